/*
 * Holds a doctor title's id, fixed at construction, and its name, which stays null until setName
 * is called.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 职称
 */
public class DoctorPositionInfo {
    private String id;
    private String name;

    public DoctorPositionInfo(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
