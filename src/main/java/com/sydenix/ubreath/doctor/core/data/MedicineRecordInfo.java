/*
 * Stores one medication record; string getters other than id, uid and medicine return empty
 * strings for null, and two copy methods let a record take another's contents with or without its
 * id.
 */
package com.sydenix.ubreath.doctor.core.data;

public class MedicineRecordInfo {
	private String id;
	private String uid;
	private long startTime;
	private long endTime;
	private String medicine;
	private String dose;
	private String unit;
	private String times;
	private String rate;
	private String note;
	
	public MedicineRecordInfo(String id) {
		this.id = id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setUId(String uid) {
		this.uid = uid;
	}
	
	public void setStartTime(long time) {
		this.startTime = time;
	}
	
	public void setEndTime(long time) {
		this.endTime = time;
	}
	
	public void setMedicine(String medicine) {
		this.medicine = medicine;
	}
	
	public void setDose(String dose) {
		this.dose = dose;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setTimes(String times) {
		this.times = times;
	}
	
	public void setRate(String rate) {
		this.rate = rate;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getUId() {
		return this.uid;
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getEndTime() {
		return this.endTime;
	}
	
	public String getMedicine() {
		return this.medicine;
	}
	
	public String getDose() {
		return this.dose == null ? "" : this.dose;
	}
	
	public String getUnit() {
		return this.unit == null ? "" : this.unit;
	}
	
	public String getTimes() {
		return this.times == null ? "" : this.times;
	}
	
	public String getRate() {
		return this.rate == null ? "" : this.rate;
	}
	
	public String getNote() {
		return this.note == null ? "" : this.note;
	}
	
	/**
	 * Any non-zero end time counts as stopped, including negative values; only 0, the default,
	 * means not stopped.
	 */
	public boolean isStopped() {
		if (this.endTime != 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Takes the other record's id as well, then copies the rest through copyNew.
	 */
	public void copyFrom(MedicineRecordInfo record) {
		this.id = record.id;
		copyNew(record);
	}
	
	/**
	 * Copies every field except id, so the target keeps its own identity: a record built with id
	 * "b" still has id "b" after copying from record "a".
	 */
	public void copyNew(MedicineRecordInfo record) {
		this.uid = record.uid;
		this.startTime = record.startTime;
		this.endTime = record.endTime;
		this.medicine = record.medicine;
		this.dose = record.dose;
		this.unit = record.unit;
		this.times = record.times;
		this.rate = record.rate;
		this.note = record.note;
	}
}
