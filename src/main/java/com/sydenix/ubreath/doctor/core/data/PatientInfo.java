/*
 * Base patient record holding identity, contact and body data, plus a list of group ids guarded by
 * the object's lock. containsGroupId, addGroupId and removeGroupId share one rule: "0" means
 * ungrouped, is never stored, and counts as contained only while the list is empty. Any other id
 * is stored at most once, in insertion order.
 */
package com.sydenix.ubreath.doctor.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息
 *
 */
public class PatientInfo {
    private String id;
    private String name;
    private String phone;
    private int sex;//0:女；1:男
    private long birth;//秒
    private String illness;
    private String allergy;
    private boolean isImportant;//是否为重要关注对象
    private List<String> groupIds;
    private String photo;//头像URL
    //肺功能用户数据
    private int weight; //体重(单位：kg)
    private int height; //身高(单位：cm)
    private String diagnosed;//诊断
    private String diagnosedDetails;//详细诊断

    public PatientInfo(String id){
        this.id = id;
        groupIds = new ArrayList<String>();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public void setImportant(boolean isImportant) {
        this.isImportant = isImportant;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setDiagnosed(String diagnosed) {
        this.diagnosed = diagnosed;
    }

    public void setDiagnosedDetails(String diagnosedDetails) {
        this.diagnosedDetails = diagnosedDetails;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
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

    public boolean isImportant() {
        return isImportant;
    }

    public String getPhoto() {
        return photo;
    }

    public int getWeight() {
        return weight;
    }

    public int getHeight() {
        return height;
    }

    public String getDiagnosed() {
        return diagnosed;
    }

    public String getDiagnosedDetails() {
        return diagnosedDetails;
    }

    /**
     * The copy is taken under the lock, so iterating it can't clash with a concurrent add or
     * remove.
     */
    public synchronized List<String> getGroupIds(){
        List<String> groupIds = new ArrayList<String>();
        groupIds.addAll(this.groupIds);
        return groupIds;
    }

    public synchronized boolean containsGroupId(String groupId){
        // Any non-null id is searched for by equals, except "0" with an empty list, which returns
        // true at once. So containsGroupId("0") is true for [] and false for ["5"], and null is
        // always false.
        if (groupId != null && (!"0".equals(groupId) || groupIds.size() != 0)){
            for (int i = 0; i < groupIds.size(); i++) {
                if (groupId.equals(groupIds.get(i))){
                    return true;
                }
            }
        }else if (groupId != null){
            // "0" 表示未分组，仅在没有任何分组时成立
            return true;
        }
        return false;
    }

    public synchronized void clearGroupIds(){
        groupIds.clear();
    }

    public synchronized void addGroupId(String groupId){
        // Null, "0" and duplicates are rejected; the nested containsGroupId call re-enters the
        // lock already held, which Java allows.
        if (groupId != null && !containsGroupId(groupId) && !"0".equals(groupId)){
            removeGroupId("0");
            groupIds.add(groupId);
        }
    }

    /**
     * Not synchronized itself: each id takes the lock separately, so another thread may see a
     * batch half added. A null list or null entries are skipped.
     */
    public void addGroupIds(List<String> groupIds){
        if (groupIds != null){
            for (int i = 0; i < groupIds.size(); i++) {
                addGroupId(groupIds.get(i));
            }
        }
    }

    public synchronized void removeGroupId(String groupId){
        // Only the first match is removed, which is enough because addGroupId keeps ids unique;
        // null and "0" are ignored.
        if (groupId != null && !"0".equals(groupId)){
            for (int i = 0; i < groupIds.size(); i++) {
                String  oldGroupId = groupIds.get(i);
                if (groupId.equals(oldGroupId)){
                    groupIds.remove(oldGroupId);
                    return;
                }
            }
        }
    }
}
