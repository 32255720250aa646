package com.sydenix.ubreath.doctor.core.data;

/**
 * 群公告
 *
 * The id is null for a notice that has not been published yet. equals and hashCode stay the
 * identity ones: ChatGroupManager removes an old snapshot with removeAll after adding fresh copies
 * that carry the same ids.
 */
public class GroupNoticeInfo {
    private String id;
    private String title;
    private String content;
    private long time; //秒
    private String doctorId; //发布公告的医生id
    private String doctorName;
    private String groupId; //群id(服务器)
    private boolean unread;

    public GroupNoticeInfo(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isUnread() {
        return unread;
    }
}
