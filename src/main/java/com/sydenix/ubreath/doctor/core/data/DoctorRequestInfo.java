/*
 * Holds one friend request from another doctor: the sender's id, name, department, hospital,
 * message and photo URL. The request id goes to BaseRequestInfo through the constructor, and the
 * other fields are filled one at a time through the setters.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 医生发来的好友请求
 *
 * Extends BaseRequestInfo directly, never PatientRequestInfo: FriendManager tells the request
 * kinds apart with instanceof PatientRequestInfo first.
 */
public class DoctorRequestInfo extends BaseRequestInfo {
    private String doctorId; //发出请求的医生id
    private String name;
    private String department;
    private String hospital;
    private String description; //请求附言
    private String photo; //头像URL

    /**
     * Only the request id is set here. Every other field stays null until its setter runs, so a
     * display must cope with a null name, hospital or photo.
     */
    public DoctorRequestInfo(String id) {
        super(id);
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * This is a URL, so a caller has to load the picture itself.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getName() {
        return name;
    }

    public String getDepartment() {
        return department;
    }

    public String getHospital() {
        return hospital;
    }

    public String getPhoto() {
        return photo;
    }
}
