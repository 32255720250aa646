/*
 * Holds one group-chat message that mentions the current doctor: sender, group, text, time and an
 * unread flag. The message id is fixed at construction, and the other fields are set afterwards.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 群聊中@我的消息
 */
public class RemindMessageInfo {
    private String messageId;
    /**
     * Milliseconds, unlike the seconds that GroupNoticeInfo and KnowledgeInfo store, so don't
     * multiply by 1000 again.
     */
    private long time; //毫秒
    private String text;
    private String userId; //发送者环信id
    private String userNick;
    /**
     * A chat-service id, not the server group id that GroupNoticeInfo keeps, so the two must not
     * be compared directly.
     */
    private String groupId; //群环信id
    private String groupName;
    private String photo;
    /**
     * Starts false, so a caller has to call setUnread(true) to mark a new mention.
     */
    private boolean unread;

    public RemindMessageInfo(String messageId) {
        this.messageId = messageId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNick() {
        return userNick;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isUnread() {
        return unread;
    }
}
