/*
 * Holds an id, a name, a photo and a refresh time for one user, doctor or patient.
 */
package com.sydenix.ubreath.doctor.core.data;

public class SimpleUserInfo{
    private String huanxinId;
    private String name;
    private String photo;
    private long refreshTime;

    /**
     * The constructor stores the id as given, while setDoctorId and setPatientId rebuild it with a
     * prefix: setPatientId("42") yields "user_42", and setDoctorId("42") yields "doctor_42".
     */
    public SimpleUserInfo(String huanxinId) {
        this.huanxinId = huanxinId;
    }

    public void setDoctorId(String doctorId){
        this.huanxinId = "doctor_" + doctorId;
    }

    public void setPatientId(String patientId){
        this.huanxinId = "user_" + patientId;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPhoto(String photo){
        this.photo = photo;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public String getHuanxinId(){
        return huanxinId;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public long getRefreshTime() {
        return refreshTime;
    }
}
