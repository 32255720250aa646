/*
 * One questionnaire sent to a user, with the user's summary data copied in, its template id and
 * its timing. isWritten and isUnread derive state from the two timestamps. A questionnaire counts
 * as answered once writeTime is later than createTime. Its unread flag is reported only while it
 * is unanswered and no older than seven days.
 */
package com.sydenix.ubreath.doctor.core.data;

import java.util.Calendar;

/**
 * 问卷类
 *
 */
public class QuestionnaireInfo {
    private String id;
    private long createTime;//问卷创建时间
    private long writeTime;//生成时间
    private int score;//总分
    private String userId;
    public String userName;
    private int userSex;//0:女；1:男
    private long userBirth;
    private String userIllness;
    private boolean isImportantUser;//是否为重要患者
    private String modelId;//问卷模板id
    private boolean unread;//是否显示未答卷Badge

    public QuestionnaireInfo(String id){
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserSex(int sex) {
        this.userSex = sex;
    }

    public void setUserBirth(long birth) {
        this.userBirth = birth;
    }

    public void setUserIllness(String userIllness) {
        this.userIllness = userIllness;
    }

    public void setIsImportantUser(boolean important) {
        isImportantUser = important;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setCreateTime(long time){
        createTime = time;
    }

    public void setWriteTime(long time){
        writeTime = time;
    }

    public void setScore(int score){
        this.score = score;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getId() {
        return id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getWriteTime() {
        return writeTime;
    }

    public int getScore() {
        return score;
    }

    public boolean isWritten(){
        // Equal times, including both left at 0, count as unanswered.
        return writeTime > createTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserSex() {
        return userSex;
    }

    public long getUserBirth() {
        return userBirth;
    }

    public String getUserIllness() {
        return userIllness;
    }

    public boolean isImportantUser() {
        return isImportantUser;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isUnread(){
        // The clock is turned into seconds, so createTime must be in seconds; 60 * 60 * 24 * 7 is
        // 604800 seconds. If createTime is now minus 700000, the age exceeds 604800 and the result
        // is false whatever unread holds.
        if (isWritten() || Calendar.getInstance().getTimeInMillis() / 1000 - createTime > 60 * 60 * 24 * 7){
            return false;
        }

        return unread;
    }
}
