/*
 * Models a chat group: its identity, display data, a list of doctor ids, and a list of member
 * objects that are either patient or doctor entries sharing the GroupMemberInfo base. The member
 * list is read and written only inside synchronized methods, and setGroupMembers also rewrites
 * memberCount, which setCapacity sets too, so whichever of the two runs last decides the count.
 * Readers of either list get copies rather than the internal lists.
 */
package com.sydenix.ubreath.doctor.core.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {
	/**
	 * Abstract base for group members; lookups in GroupInfo match members by huanxinId.
	 */
	public static abstract class GroupMemberInfo {
		private String huanxinId;
		private String name;
		
		public void setHuanxinId(String huanxinId) {
			this.huanxinId = huanxinId;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getHuanxinId() {
			return this.huanxinId;
		}
		
		public String getName() {
			return this.name;
		}
	}
	
	public static class PatientMemberInfo extends GroupMemberInfo {
		private int sex;
		private long birth;
		private String illness;
		private String allergy;
		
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
		
		public int getSex() {
			return this.sex;
		}
		
		public long getBirth() {
			return this.birth;
		}
		
		public String getIllness() {
			return this.illness;
		}
		
		public String getAllergy() {
			return this.allergy;
		}
	}
	
	public static class DoctorMemberInfo extends GroupMemberInfo {
		private String hospital;
		private String department;
		private String position;
		
		public void setPosition(String position) {
			this.position = position;
		}
		
		public void setDepartment(String department) {
			this.department = department;
		}
		
		public void setHospital(String hospital) {
			this.hospital = hospital;
		}
		
		public String getPosition() {
			return this.position;
		}
		
		public String getDepartment() {
			return this.department;
		}
		
		public String getHospital() {
			return this.hospital;
		}
	}
	
	private String groupId;
	private String groupName;
	private String img;
	private String huanxin_id;
	private int type;
	private String hospital;
	private boolean isEnter;
	private List<String> doctorList = new ArrayList<String>();
	private List<GroupMemberInfo> groupMembers = new ArrayList<GroupMemberInfo>();
	/**
	 * The array passed to setPhotos is kept and returned by the same reference, so writes to it by
	 * any holder are seen here.
	 */
	private String[] photos;
	private String photoKey;
	private boolean isMyDoctorsGroup;
	private String ownerId;
	private String ownerName;
	private int maxCount;
	private int memberCount;
	
	public GroupInfo(@NonNull String groupId) {
		this.groupId = groupId;
	}
	
	public String getGroupId() {
		return this.groupId;
	}
	
	/**
	 * Returns an empty string rather than null when no name was set.
	 */
	public String getGroupName() {
		return this.groupName == null ? "" : this.groupName;
	}
	
	public String getImage() {
		return this.img;
	}
	
	public String getHuanxin_id() {
		return this.huanxin_id;
	}
	
	public String getHospital() {
		return this.hospital;
	}
	
	public boolean isEnter() {
		return this.isEnter;
	}
	
	public void setGroupName(String name) {
		this.groupName = name;
	}
	
	public void setImage(String img) {
		this.img = img;
	}
	
	public void setHuanxin_id(String huanxin_id) {
		this.huanxin_id = huanxin_id;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setHospital(String hospital) {
		this.hospital = hospital;
	}
	
	public void setEnter(boolean enter) {
		this.isEnter = enter;
	}
	
	/**
	 * Sets capacity and current count together; a later setGroupMembers overwrites the count with
	 * the list size.
	 */
	public void setCapacity(int capacity, int current) {
		this.maxCount = capacity;
		this.memberCount = current;
	}
	
	public void setPhotos(String[] photos) {
		this.photos = photos;
	}
	
	public void setPhotoKey(String key) {
		this.photoKey = key;
	}
	
	public void setIsMyDoctorsGroup(boolean isMydoctors) {
		this.isMyDoctorsGroup = isMydoctors;
	}
	
	public void clearDoctors() {
		this.doctorList.clear();
	}
	
	public void setOwnerId(String id) {
		this.ownerId = id;
	}
	
	public void setOwnerName(String name) {
		this.ownerName = name;
	}
	
	public void addDoctor(String doctorId) {
		this.doctorList.add(doctorId);
	}
	
	public int getDoctorCount() {
		return this.doctorList.size();
	}
	
	/**
	 * Reads the list directly, so an index below 0 or at getDoctorCount() or above throws
	 * IndexOutOfBoundsException.
	 */
	public String getDoctor(int index) {
		return this.doctorList.get(index);
	}
	
	/**
	 * A null list is ignored and leaves members and count as they were; otherwise the contents are
	 * replaced, so an empty list clears all members and sets memberCount to 0. The caller's
	 * entries are copied in; the caller's list object itself is not kept.
	 */
	public synchronized void setGroupMembers(List<GroupMemberInfo> list) {
		if (list != null) {
			this.groupMembers.clear();
			this.groupMembers.addAll(list);
			this.memberCount = this.groupMembers.size();
		}
	}
	
	/**
	 * Scans in insertion order and returns the first member whose huanxinId equals the argument;
	 * null input or no match gives null, and members with a null huanxinId never match.
	 */
	public synchronized GroupMemberInfo getGroupMember(String huanxinId) {
		if (huanxinId != null) {
			for (int i = 0; i < this.groupMembers.size(); i++) {
				GroupMemberInfo info = this.groupMembers.get(i);
				if (huanxinId.equals(info.getHuanxinId())) {
					return info;
				}
			}
			
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns a new list holding the same member objects, so adding or removing entries does not
	 * touch the group, though edits to a member object do.
	 */
	public synchronized List<GroupMemberInfo> getGroupMembers() {
		List<GroupMemberInfo> groupMembers = new ArrayList<GroupMemberInfo>();
		groupMembers.addAll(this.groupMembers);
		return groupMembers;
	}
	
	public int getType() {
		return this.type;
	}
	
	/**
	 * Like getGroupMembers, hands back a fresh copy of the doctor ids.
	 */
	public List<String> getDoctors() {
		List<String> doctors = new ArrayList<String>();
		doctors.addAll(doctorList);
		return doctors;
	}
	
	public String[] getPhotos() {
		return this.photos;
	}
	
	public String getPhotoKey() {
		return this.photoKey;
	}
	
	public boolean isMyDoctorsGroup() {
		return this.isMyDoctorsGroup;
	}
	
	public String getOwnerId() {
		return this.ownerId;
	}
	
	public String getOwnerName() {
		return this.ownerName;
	}
	
	public int getMaxCount() {
		return this.maxCount;
	}
	
	public int getMemberCount() {
		return this.memberCount;
	}
}
