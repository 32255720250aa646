/*
 * Extends the basic patient record with a nickname, three record lists and an optional PEF review.
 * Records are appended through the add methods and read either by index or as a copied list. The
 * index getters return null instead of throwing when the index is outside 0 to count minus 1. The
 * PEF review stays null until setPEFReview is called.
 */
package com.sydenix.ubreath.doctor.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户详细信息
 */
public class PatientDetailsInfo extends PatientInfo{
    private String nickName;
    private List<HealthRecordInfo.DiagnosisRecordInfo> diagnosisRecords;
    private List<DesensitizationInfo> desensitizations;
    private List<MedicineRecordInfo> medicineRecords;

    private PEFReviewInfo pefReviewInfo;

    /**
     * The id goes to PatientInfo, and the three lists are created here so the add, count and get
     * methods never meet a null list.
     */
    public PatientDetailsInfo(String id){
        super(id);
        diagnosisRecords = new ArrayList<HealthRecordInfo.DiagnosisRecordInfo>();
        desensitizations = new ArrayList<DesensitizationInfo>();
        medicineRecords = new ArrayList<MedicineRecordInfo>();
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void addDiagnosisRecord(HealthRecordInfo.DiagnosisRecordInfo diagnosisRecord){
        diagnosisRecords.add(diagnosisRecord);
    }

    public void addDesensitization(DesensitizationInfo desensitization){
        desensitizations.add(desensitization);
    }

    public void addMedicineRecord(MedicineRecordInfo medicineRecord){
        medicineRecords.add(medicineRecord);
    }

    public void setPEFReview(PEFReviewInfo pefReview){
        pefReviewInfo = pefReview;
    }

    public String getNickName() {
        return nickName;
    }

    public int getDiagnosisRecordCount(){
        return diagnosisRecords.size();
    }

    /**
     * With 3 records, indexes 0 to 2 return entries while -1 or 3 return null, so a null result
     * can mean a bad index or a null record that was added.
     */
    public HealthRecordInfo.DiagnosisRecordInfo getDiagnosisRecord(int index){
        if (index >= 0 && index < diagnosisRecords.size()){
            return diagnosisRecords.get(index);
        }

        return null;
    }

    /**
     * Each call builds a new list, so callers can reorder or clear it without touching the stored
     * records; the record objects themselves are shared.
     */
    public List<HealthRecordInfo.DiagnosisRecordInfo> getDiagnosisRecords(){
        List<HealthRecordInfo.DiagnosisRecordInfo> records = new ArrayList<HealthRecordInfo.DiagnosisRecordInfo>();
        records.addAll(diagnosisRecords);
        return records;
    }

    public int getDesensitizationCount(){
        return desensitizations.size();
    }

    public DesensitizationInfo getDesensitization(int index){
        if (index >= 0 && index < desensitizations.size()){
            return desensitizations.get(index);
        }

        return null;
    }

    public List<DesensitizationInfo> getDesensitizations(){
        List<DesensitizationInfo> records = new ArrayList<DesensitizationInfo>();
        records.addAll(desensitizations);
        return records;
    }

    public int getMedicineRecordCount(){
        return medicineRecords.size();
    }

    public MedicineRecordInfo getMedicineRecord(int index){
        if (index >= 0 && index < medicineRecords.size()){
            return medicineRecords.get(index);
        }

        return null;
    }

    public List<MedicineRecordInfo> getMedicineRecords(){
        List<MedicineRecordInfo> records = new ArrayList<MedicineRecordInfo>();
        records.addAll(medicineRecords);
        return records;
    }

    public PEFReviewInfo getPefReviewInfo(){
        return pefReviewInfo;
    }
}
