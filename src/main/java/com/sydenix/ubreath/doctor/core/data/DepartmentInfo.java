/*
 * Holds a department's id, fixed at construction, and its name, which stays null until setName is
 * called.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 科室
 */
public class DepartmentInfo {
    private String id;
    private String name;

    public DepartmentInfo(String id) {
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
