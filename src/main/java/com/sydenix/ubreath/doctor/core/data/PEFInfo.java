/*
 * Holds one PEF entry for a user: an id fixed at construction, a uid and time, two PEF readings
 * and six further int fields named wakeup through activitylimit, all stored and returned
 * unchanged.
 */
package com.sydenix.ubreath.doctor.core.data;

public class PEFInfo {
	private String id;
	private String uid;
	private long time;
	/**
	 * Both readings are plain ints with no range check; until set they read 0, which callers
	 * cannot tell apart from a recorded 0.
	 */
	private int pef1;
	private int pef2;
	/**
	 * Each of these values is likewise an int kept exactly as given and 0 until its setter runs.
	 */
	private int wakeup;
	private int emergencymedicine;
	private int cough;
	private int breathing;
	private int dyspnea;
	private int activitylimit;
	
	public PEFInfo(String id) {
		this.id = id;
	}
	
	public void setUId(String uid) {
		this.uid = uid;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setPEF1(int pef1) {
		this.pef1 = pef1;
	}
	
	public void setPEF2(int pef2) {
		this.pef2 = pef2;
	}
	
	public void setWakeup(int wakeup) {
		this.wakeup = wakeup;
	}
	
	public void setEmergencymedicine(int emergencymedicine) {
		this.emergencymedicine = emergencymedicine;
	}
	
	public void setCough(int cough) {
		this.cough = cough;
	}
	
	public void setBreathing(int breathing) {
		this.breathing = breathing;
	}
	
	public void setDyspnea(int dyspnea) {
		this.dyspnea = dyspnea;
	}
	
	public void setActivitylimit(int activitylimit) {
		this.activitylimit = activitylimit;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getUId() {
		return this.uid;
	}
	
	public long getTime() {
		return this.time;
	}
	
	public int getPEF1() {
		return this.pef1;
	}
	
	public int getPEF2() {
		return this.pef2;
	}
	
	public int getWakeup() {
		return this.wakeup;
	}
	
	public int getEmergencymedicine() {
		return this.emergencymedicine;
	}
	
	public int getCough() {
		return this.cough;
	}
	
	public int getBreathing() {
		return this.breathing;
	}
	
	public int getDyspnea() {
		return this.dyspnea;
	}
	
	public int getActivitylimit() {
		return this.activitylimit;
	}
}
