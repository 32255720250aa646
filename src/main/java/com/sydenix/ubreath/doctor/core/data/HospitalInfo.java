/*
 * Holds one hospital as its id, name and province; the id comes only through the constructor and
 * has no setter.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 医院
 */
public class HospitalInfo {
    private String id;
    private String name;
    private String province; //省份

    public HospitalInfo(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
