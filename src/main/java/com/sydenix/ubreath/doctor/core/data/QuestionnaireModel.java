/*
 * Holds one questionnaire template as its id, name, creation time in seconds and an ownership
 * flag. The id is fixed when the object is built.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 问卷模板
 */
public class QuestionnaireModel {
    private String id;
    private String name;
    private long time; //秒
    private boolean mine; //是否为自己的问卷

    public QuestionnaireModel(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The setter is named setIsMine while the getter is isMine.
     */
    public void setIsMine(boolean mine) {
        this.mine = mine;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public boolean isMine() {
        return mine;
    }
}
