/*
 * Holds one education-knowledge entry for a list: title, publish time, use count, and the author's
 * name, hospital, department and position. The id is fixed at construction, and every other field
 * is filled by a setter.
 */
package com.sydenix.ubreath.doctor.core.data;

/**
 * 宣教知识
 */
public class KnowledgeInfo {
    private String id;
    private String title;
    /**
     * Seconds since the epoch: multiply by 1000L before formatting it with a Date-based formatter.
     */
    private long time; //秒
    /**
     * 0 until setUsedTimes is called, so a fresh entry shows as never used.
     */
    private int usedTimes; //使用次数
    private String name; //作者
    private String hospital;
    private String department;
    private String position;
    /**
     * Defaults to false and is set through setIsMine, which the list can use to separate the
     * doctor's own entries from shared ones.
     */
    private boolean mine; //是否为自己的知识

    public KnowledgeInfo(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUsedTimes(int usedTimes) {
        this.usedTimes = usedTimes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setIsMine(boolean mine) {
        this.mine = mine;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getTime() {
        return time;
    }

    public int getUsedTimes() {
        return usedTimes;
    }

    public String getName() {
        return name;
    }

    public String getHospital() {
        return hospital;
    }

    public String getDepartment() {
        return department;
    }

    public String getPosition() {
        return position;
    }

    public boolean isMine() {
        return mine;
    }
}
