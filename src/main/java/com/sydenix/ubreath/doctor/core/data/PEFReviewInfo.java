/*
 * Holds one PEF review: six symptom answers coded 1 to 3, the patient's height, birth and sex, and
 * brief PEF readings kept in insertion order. Callers fill it through the setters and addPEF.
 * getPEFs hands out a snapshot of the readings, and getLastPEF walks them backwards to find the
 * newest one that carries a value.
 */
package com.sydenix.ubreath.doctor.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * PEF评估信息
 *
 */
public class PEFReviewInfo {
    /**
     * Each answer stays 0 until its setter runs, which is outside the coded range 1 to 3; no
     * setter checks the range.
     */
    private int wakeup;//1:从不；2:有时；3:经常
    private int emergencyMedicine;//1:从不；2:有时；3:经常
    private int activityLimited;//1:完全没有限制；2:有些限制；3:非常受限
    private int breathing;//1:不明显；2:有力；3:非常喘气
    private int cough;//1:从不；2:有时；3:经常
    private int dyspnea;//1:不明显；2:有力；3:非常
    private int height;
    private long birth;
    /**
     * An unset sex reads as 0, the same as the code for female.
     */
    private int sex;//0:女；1:男
    private List<BriefPEFInfo> mPEFs;

    public PEFReviewInfo(){
        mPEFs = new ArrayList<BriefPEFInfo>();
    }

    public void setWakeup(int wakeup) {
        this.wakeup = wakeup;
    }

    public void setEmergencyMedicine(int emergencyMedicine) {
        this.emergencyMedicine = emergencyMedicine;
    }

    public void setActivityLimited(int activityLimited) {
        this.activityLimited = activityLimited;
    }

    public void setBreathing(int breathing) {
        this.breathing = breathing;
    }

    public void setCough(int cough) {
        this.cough = cough;
    }

    public void setDyspnea(int dyspnea) {
        this.dyspnea = dyspnea;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void addPEF(BriefPEFInfo pef){
        mPEFs.add(pef);
    }

    public int getWakeup() {
        return wakeup;
    }

    public int getEmergencyMedicine() {
        return emergencyMedicine;
    }

    public int getActivityLimited() {
        return activityLimited;
    }

    public int getBreathing() {
        return breathing;
    }

    public int getCough() {
        return cough;
    }

    public int getDyspnea() {
        return dyspnea;
    }

    public int getHeight() {
        return height;
    }

    public long getBirth() {
        return birth;
    }

    public int getSex() {
        return sex;
    }

    public List<BriefPEFInfo> getPEFs(){
        // Builds a new list on each call, so changes to it don't reach mPEFs, but the BriefPEFInfo
        // objects themselves are shared.
        List<BriefPEFInfo> pefs = new ArrayList<BriefPEFInfo>();
        pefs.addAll(mPEFs);
        return pefs;
    }

    public BriefPEFInfo getLastPEF(){
        // "Last" means last added, not latest time, and entries whose pef1 and pef2 are both 0 are
        // skipped. For readings added as (300,0) then (0,0), the second is skipped and the first
        // is returned; an empty list or all-zero readings give null.
        for (int i = mPEFs.size() - 1; i >= 0; i--){
            BriefPEFInfo info = mPEFs.get(i);
            if (info.getPef1() != 0 || info.getPef2() != 0){
                return info;
            }
        }

        return null;
    }

    /**
     * Both values and the time default to 0 until set; getLastPEF skips an entry whose two values
     * are both 0.
     */
    public static class  BriefPEFInfo{
        private int pef1;
        private int pef2;
        private long time;

        public void setTime(long time) {
            this.time = time;
        }

        public void setPef1(int pef) {
            this.pef1 = pef;
        }

        public void setPef2(int pef) {
            this.pef2 = pef;
        }

        public long getTime() {
            return time;
        }

        public int getPef1() {
            return pef1;
        }

        public int getPef2() {
            return pef2;
        }
    }
}
