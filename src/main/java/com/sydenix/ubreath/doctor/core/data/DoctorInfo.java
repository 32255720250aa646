/*
 * Carries a doctor's profile as a mutable bean: the id comes from the constructor and has no
 * setter, while name, workplace, contact, phone-advisory settings and introduction are stored
 * through setters, most of them read back unchanged by a matching getter. Getters return null for
 * any string field that was never set, and numeric fields read 0 until assigned.
 */
package com.sydenix.ubreath.doctor.core.data;

import android.support.annotation.NonNull;

public class DoctorInfo {
	private String id;
	private String name;
	private String hospital;
	private String department;
	private String position;
	/**
	 * Sex, authentication, advisory repeat, open flag and price are plain ints stored exactly as
	 * given, with no mapping or range check in this class.
	 */
	private int sex;
	private String good_at;
	private int is_authenticate;
	private String avatar;
	private String phone;
	private String clinicHours;
	private int phoneAdvisoryRepeat;
	private int phoneAdvisoryOpen;
	private int phoneAdvisoryPrice;
	private long phoneAdvisoryTime;
	private long phoneAdvisoryTimeStart;
	private long phoneAdvisorytimeEnd;
	private String introduce;
	/**
	 * isMyDoctor() reports false until setIsMyDoctor(true) is called.
	 */
	private boolean isMyDoctor = false;
	
	public DoctorInfo(@NonNull String userId) {
		this.id = userId;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getHospital() {
		return this.hospital;
	}
	
	public String getDepartment() {
		return this.department;
	}
	
	public String getPosition() {
		return this.position;
	}
	
	public int getSex() {
		return this.sex;
	}
	
	public String getGood_at() {
		return this.good_at;
	}
	
	public int getIs_authenticate() {
		return this.is_authenticate;
	}
	
	public String getAvatar() {
		return this.avatar;
	}
	
	public String getPhone() {
		return this.phone;
	}
	
	public String getClinicHours() {
		return this.clinicHours;
	}
	
	public int getPhoneAdvisoryRepeat() {
		return this.phoneAdvisoryRepeat;
	}
	
	public int getPhoneAdvisoryOpen() {
		return this.phoneAdvisoryOpen;
	}
	
	public int getPhoneAdvisoryPrice() {
		return this.phoneAdvisoryPrice;
	}
	
	public String getIntroduce() {
		return this.introduce;
	}
	
	public boolean isMyDoctor() {
		return this.isMyDoctor;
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
	
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public void setGood_at(String good_at) {
		this.good_at = good_at;
	}
	
	public void setIs_authenticate(int isAuth) {
		this.is_authenticate = isAuth;
	}
	
	public void setAvatar(String avatarUrl) {
		this.avatar = avatarUrl;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setClinicHours(String hours) {
		this.clinicHours = hours;
	}
	
	public void setPhoneAdvisoryRepeat(int repeat) {
		this.phoneAdvisoryRepeat = repeat;
	}
	
	public void setPhoneAdvisoryOpen(int open) {
		this.phoneAdvisoryOpen = open;
	}
	
	public void setPhoneAdvisoryPrice(int price) {
		this.phoneAdvisoryPrice = price;
	}
	
	public void setPhoneAdvisoryTime(long time) {
		this.phoneAdvisoryTime = time;
	}
	
	public void setPhoneAdvisoryTimeStart(long time) {
		this.phoneAdvisoryTimeStart = time;
	}
	
	public void setPhoneAdvisorytimeEnd(long time) {
		this.phoneAdvisorytimeEnd = time;
	}
	
	public void setIntroduce(String description) {
		this.introduce = description;
	}
	
	public void setIsMyDoctor(boolean isMyDoctor) {
		this.isMyDoctor = isMyDoctor;
	}
}
