package com.sydenix.ubreath.doctor.core.data;

/**
 * 患者分组
 *
 * Id "0" is the ungrouped pseudo-group. The id may be null for a group that the server has not
 * created yet.
 */
public class PatientGroupInfo {
    private String id;
    private String name;

    public PatientGroupInfo(String id) {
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
