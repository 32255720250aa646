/*
 * Holds one patient's request to join a doctor's chat group. It carries the applicant's profile
 * (sex, birth, height, weight, illness, allergy, photo) and the target group's id and name. The
 * request id goes to BaseRequestInfo, and the other fields are filled through the setters after
 * construction.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 患者申请加入群聊的请求
 *
 * Extends BaseRequestInfo directly, never PatientRequestInfo: FriendManager tells the request
 * kinds apart with instanceof PatientRequestInfo first.
 */
public class GroupRequestInfo extends BaseRequestInfo {
    private String userId; //申请人(患者)id
    private String name;
    /**
     * Unlike DoctorRegisterInfo, this has no -1 default, so an unset sex reads as 0 and looks like
     * 男.
     */
    private int sex; //0:男；1:女
    /**
     * Seconds, not milliseconds: multiply by 1000 before passing it to a millisecond API such as
     * CommonUtils.getAge. For example, 946684800 becomes 946684800000L.
     */
    private long birth; //秒
    /**
     * 0 until set. A consumer such as a PEF calculation should treat 0 as unknown, not as a real
     * height.
     */
    private int height; //身高(单位：cm)
    private int weight; //体重(单位：kg)
    private String illness;
    private String allergy;
    /**
     * A group id that belongs to the group, not to the applicant; userId identifies the applicant.
     */
    private String chatGroupId; //申请加入的群id
    private String chatGroupName;
    private String doctorId; //群所属医生id
    private String photo; //头像URL

    public GroupRequestInfo(String id) {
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

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setIllness(String illness) {
        this.illness = illness;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }

    public void setChatGroupId(String chatGroupId) {
        this.chatGroupId = chatGroupId;
    }

    public void setChatGroupName(String chatGroupName) {
        this.chatGroupName = chatGroupName;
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

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public String getIllness() {
        return illness;
    }

    public String getAllergy() {
        return allergy;
    }

    public String getChatGroupId() {
        return chatGroupId;
    }

    public String getChatGroupName() {
        return chatGroupName;
    }

    public String getPhoto() {
        return photo;
    }
}
