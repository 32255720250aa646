package com.sydenix.ubreath.doctor.core.data;

/**
 * 医生自己的注册(认证)信息，即个人名片
 *
 * The id may be null for a card that is still being filled in. Every field but sex and the
 * verified flag is a String, so clone() gives an independent copy.
 */
public class DoctorRegisterInfo implements Cloneable {
    private String id;
    private String name;
    /**
     * -1 until set, so an unset sex matches neither label.
     */
    private int sex = -1; //0:男；1:女
    private String hospital;
    private String hospitalId;
    private String department;
    private String departmentId;
    private String position; //职称
    private String positionId;
    private String goodAt; //擅长
    private boolean isVerified; //是否已认证
    private String introduce; //个人简介
    private String photo; //头像URL

    public DoctorRegisterInfo(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setGoodAt(String goodAt) {
        this.goodAt = goodAt;
    }

    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public String getHospital() {
        return hospital;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getDepartment() {
        return department;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getPosition() {
        return position;
    }

    public String getPositionId() {
        return positionId;
    }

    public String getGoodAt() {
        return goodAt;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * The fields are Strings and primitives, so the field-by-field copy already shares nothing
     * that can change: setters on the copy leave this card untouched.
     */
    @Override
    public DoctorRegisterInfo clone() {
        try {
            return (DoctorRegisterInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
