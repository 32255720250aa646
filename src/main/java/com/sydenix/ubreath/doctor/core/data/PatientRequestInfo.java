/*
 * Carries the fields of a request to add a patient: identity, body data, a description text, a
 * doctor id and a photo URL, with the constructor's id passed to BaseRequestInfo. It is a plain
 * holder. No setter checks or converts its value, so sex codes, units and nulls are kept exactly
 * as given.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 前端添加新用户请求信息
 *
 */
public class PatientRequestInfo extends BaseRequestInfo {
    /**
     * Stored apart from the id given to the constructor; nothing here ties the two together.
     */
    private String userId;
    private String name;
    /**
     * Unset numeric fields read as 0, and for sex that equals the code for female.
     */
    private int sex;//0:女；1:男
    private long birth;//秒
    private String illness;
    private String allergy;
    private int weight; //体重(单位：kg)
    private int height; //身高(单位：cm)
    private String description; //病情描述内容
    private String doctorId; //医生id

    /**头像URL
     * */
    private String photo;

    public PatientRequestInfo(String id){
        super(id);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    public void setIllness(String illness) {
        this.illness = illness;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public long getBirth() {
        return birth;
    }

    public String getIllness() {
        return illness;
    }

    public String getAllergy() {
        return allergy;
    }

    public int getWeight() {
        return weight;
    }

    public int getHeight() {
        return height;
    }

    public String getDescription() {
        return description;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getPhoto() {
        return photo;
    }
}
