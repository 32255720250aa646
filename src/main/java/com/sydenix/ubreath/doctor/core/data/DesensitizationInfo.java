/*
 * Describes one desensitization injection entry whose bottle number is computed from the injection
 * number, whose completion is judged against the current clock, and whose dose and note read back
 * as empty strings when unset.
 */
package com.sydenix.ubreath.doctor.core.data;

import java.util.Calendar;

public class DesensitizationInfo {
	private String id;
	private int injectNumber;
	private int bottleNumber;
	private String dose;
	private long time;
	private boolean notice;
	private String note;
	private int alertId;
	
	public DesensitizationInfo(String id) {
		this.id = id;
	}
	
	public void setInjectNumber(int number) {
		this.injectNumber = number;
	}
	
	public void setBottleNumber(int number) {
		this.bottleNumber = number;
	}
	
	public void setDose(String dose) {
		this.dose = dose;
	}
	
	public void setTime(long m) {
		this.time = m;
	}
	
	public void setNotice(boolean isEnabled) {
		this.notice = isEnabled;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setAlertId(int id) {
		this.alertId = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	public int getInjectNumber() {
		return this.injectNumber;
	}
	
	/**
	 * Examples: injectNumber 5 falls in 4 to 6 and gives 2; 0 gives 0; 10, 25 or any negative
	 * value reaches default and gives 4.
	 */
	public int getBottleNumber() {
		// derived from the injection number, three injections per bottle
		int bottleNumber = 0;
		switch (injectNumber) {
		case 0:
			bottleNumber = 0;
			break;
		case 1:
		case 2:
		case 3:
			bottleNumber = 1;
			break;
		case 4:
		case 5:
		case 6:
			bottleNumber = 2;
			break;
		case 7:
		case 8:
		case 9:
			bottleNumber = 3;
			break;
		default:
			bottleNumber = 4;
			break;
		}
		return bottleNumber;
	}
	
	public String getDose() {
		return dose == null ? "" : dose;
	}
	
	public long getTime() {
		return this.time;
	}
	
	public boolean isNotice() {
		return this.notice;
	}
	
	public String getNote() {
		return note == null ? "" : note;
	}
	
	public int getAlertId() {
		return this.alertId;
	}
	
	/**
	 * The stored time is treated as seconds: one day is added, the sum is turned into milliseconds
	 * and cut back to midnight in the default time zone. For a time at 10:00 on one day this gives
	 * the midnight that starts the next day, so the entry counts as completed only once that
	 * midnight has passed.
	 */
	public boolean isCompleted() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((getTime() + (24*3600)) * 1000);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() < Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Returns a separate instance with the same id, so later setter calls on either object leave
	 * the other unchanged.
	 */
	public DesensitizationInfo copy() {
		DesensitizationInfo des = new DesensitizationInfo(id);
		des.injectNumber = this.injectNumber;
		des.bottleNumber = this.bottleNumber;
		des.dose = this.dose;
		des.time = this.time;
		des.notice = this.notice;
		des.note = this.note;
		return des;
	}
}
