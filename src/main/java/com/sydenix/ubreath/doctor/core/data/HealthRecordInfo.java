/*
 * Keeps a patient's health profile and, in the nested DiagnosisRecordInfo, individual diagnosis
 * entries with an ordered list of image keys. Most string getters of the profile turn null into an
 * empty string while ids are returned as stored, and DiagnosisRecordInfo.copyFrom lets one entry
 * take over all fields and images of another.
 */
package com.sydenix.ubreath.doctor.core.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class HealthRecordInfo {
	public static class DiagnosisRecordInfo {
		private String id;
		private String healthId;
		private long time;
		private String text;
		private String hospital;
		private String illness;
		private long in_time;
		private List<String> imgList = new ArrayList<String>();
		
		public DiagnosisRecordInfo(@NonNull String id) {
			this.id = id;
		}
		
		public void setHealthId(String healthId) {
			this.healthId = healthId;
		}
		
		public void setTime(long time) {
			this.time = time;
		}
		
		public void setText(String text) {
			this.text = text;
		}
		
		public void setHospital(String hospital) {
			this.hospital = hospital;
		}
		
		public void setIn_time(long time) {
			this.in_time = time;
		}
		
		public void setIllness(String illness) {
			this.illness = illness;
		}
		
		/**
		 * Duplicates are allowed; the same key can be added more than once.
		 */
		public void addImage(String key) {
			imgList.add(key);
		}
		
		/**
		 * Removes only the first equal entry; a key not in the list is ignored.
		 */
		public void removeImage(String url) {
			imgList.remove(url);
		}
		
		public String getId() {
			return this.id;
		}
		
		public String getHealthId() {
			return this.healthId;
		}
		
		public long getTime() {
			return this.time;
		}
		
		public String getText() {
			return this.text;
		}
		
		public String getHospital() {
			return this.hospital;
		}
		
		public String getIllness() {
			return this.illness;
		}
		
		public long getIn_time() {
			return this.in_time;
		}
		
		public String getImage(int index) {
			return imgList.get(index);
		}
		
		public int getImageCount() {
			return imgList.size();
		}
		
		/**
		 * Removes every entry equal to any element of images, including repeated ones.
		 */
		public void removeImageAll(List<String> images) {
			imgList.removeAll(images);
		}
		
		public void removeImageAll() {
			imgList.clear();
		}
		
		/**
		 * Overwrites every field including the id, and copies the image keys into this entry's own
		 * list so the two lists stay independent afterwards. Passing this same object empties its
		 * image list, because the list is cleared before being refilled from itself.
		 */
		public void copyFrom(DiagnosisRecordInfo record) {
			this.id = record.id;
			this.healthId = record.healthId;
			this.time = record.time;
			this.text = record.text;
			this.hospital = record.hospital;
			this.illness = record.illness;
			this.in_time = record.in_time;
			this.imgList.clear();
			this.imgList.addAll(record.imgList);
		}
	}
	
	private String id;
	private String name;
	/**
	 * getSex returns -1 until setSex is called, which keeps an unset value apart from 0.
	 */
	private int sex = -1;
	private long birthday;
	private int height;
	private int weight;
	private String illness;
	private String allergy;
	private String note;
	private String user_id;
	private String diagnosed;
	private String diagonosed_detail;
	
	public HealthRecordInfo(String id) {
		this.id = id;
	}
	
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public void setIllness(String illness) {
		this.illness = illness;
	}
	
	public void setAllergy(String allergy) {
		// Null is stored as an empty string, so this path never leaves allergy null.
		this.allergy = allergy == null ? "" : allergy;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	/**
	 * Both values are replaced together; a null for either reads back as an empty string.
	 */
	public void setDiagnosed(String diagnosed, String diagnosedDetail) {
		this.diagnosed = diagnosed;
		this.diagonosed_detail = diagnosedDetail;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name == null ? "" : this.name;
	}
	
	public int getSex() {
		return this.sex;
	}
	
	public long getBirthday() {
		return this.birthday;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getWeight() {
		return this.weight;
	}
	
	public String getIllness() {
		return this.illness == null ? "" : this.illness;
	}
	
	public String getAllergy() {
		return this.allergy == null ? "" : this.allergy;
	}
	
	public String getNote() {
		return this.note == null ? "" : this.note;
	}
	
	public String getUser_id() {
		return this.user_id;
	}
	
	public String getDiagnosed() {
		return this.diagnosed == null ? "" : this.diagnosed;
	}
	
	public String getDiagonosed_detail() {
		return this.diagonosed_detail == null ? "" : this.diagonosed_detail;
	}
}
