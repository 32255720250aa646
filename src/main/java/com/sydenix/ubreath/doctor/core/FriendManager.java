/*
 * Keeps the signed-in doctor's contacts in memory and in a per-user SQLite database, and syncs
 * them with the server. The contacts are patient groups, patients, doctor friends, recommended
 * doctors and incoming patient, doctor and chat-group requests. Each public load or change method
 * starts an AsyncTask on HttpClientManager.httpExecutor. Its doInBackground calls a /Home/Doctor
 * endpoint, parses the JSON, updates the lists under one read/write lock and rewrites the matching
 * table. Its onPostExecute hands the server's state string to the callback: "0" is success, and
 * null means a non-200 reply or an exception. Composite tasks call other tasks' doInBackground
 * directly, so their steps run in order on one worker thread.
 */
package com.sydenix.ubreath.doctor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo;
import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo.RequestState;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.DoctorRequestInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupRequestInfo;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.core.data.PatientRequestInfo;
import com.sydenix.ubreath.doctor.core.data.SimpleUserInfo;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友管理
 */
public class FriendManager {
	/**
	 * Also serves as the monitor that getInstance and releaseInstance synchronize on when creating
	 * or dropping the single instance.
	 */
	private static final String TAG = "FriendManager";
	
	/**
	 * Handle from DatabaseManager for mUserId. Every database helper returns early when it is
	 * null, so the manager then works from memory alone and nothing is persisted.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Only these three tables are created by initDB and read or written in this class. The group,
	 * patient and doctor rows are written positionally by the generate*InsertSql methods.
	 */
	private static final String TABLE_GROUPS = "patient_groups"; // 医生的患者分组
	private static final String TABLE_PATIENTS = "patients"; // 医生的患者
	private static final String TABLE_DOCTORS = "doctors"; // 医生的医生好友

	// 好友请求表
	private static final String TABLE_PATIENT_REQUEST = "patient_request"; // 患者请求表
	private static final String TABLE_CHAT_GROUP_REQUEST = "chat_group_request"; // 群请求表
	private static final String TABLE_DOCTOR_REQUEST = "doctor_request"; // 医生请求表

	/**
	 * Volatile, so a thread that sees a non-null reference on the unsynchronized fast path of
	 * getInstance also sees the fields the constructor set.
	 */
	private static volatile FriendManager mManager;

	/** 我的组 */
	private List<PatientGroupInfo> mPatientGroups = new ArrayList<>();

	/** 我的患者 */
	private List<PatientInfo> mPatients = new ArrayList<>();

	/** 我的医生 */
	private List<DoctorInfo> mDoctors = new ArrayList<>();

	/** 好友请求 */
	private List<BaseRequestInfo> mFriendRequests = new ArrayList<>();
	/**
	 * Server-reported number of untreated requests, set only by LoadUntreatFriendRequestCountTask.
	 * It stays 0 until that task succeeds, and getUntreatFriendRequestCount falls back to a local
	 * scan while it is 0.
	 */
	private int mUntreatedFriendRequestCount = 0;

	/** 推荐医生列表 */
	private List<DoctorInfo> mRecommendDoctors = new ArrayList<>();

	/**
	 * One lock guards all six lists, including mListeners. Because it is reentrant, a thread
	 * holding the write lock may also take the read lock, which is how the private mutators call
	 * the public getters. A thread holding only the read lock cannot take the write lock.
	 */
	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private ReadLock mReadLock = mLock.readLock();
	private WriteLock mWriteLock = mLock.writeLock();

	/** 当前的用户ID（即登录者ID） */
	private String mUserId;

	// /////////////////////////////////////////////////////////////////////////

	public static interface OnFriendsChangedListener {
		/** 好友信息变更回调 */
		public void onFriendChanged();
	}

	/**
	 * Registered listeners, changed only under the write lock and called only by
	 * publishFriendChanged.
	 */
	private List<OnFriendsChangedListener> mListeners = new ArrayList<>();

	// //////////////////////////////////////////////////////////////////////////

	/**
	 * 获取单例对象
	 * 
	 * @return 单例对象
	 */
	public static FriendManager getInstance() {
		// Fast path without locking once the instance exists.
		if (null != mManager) {
			return mManager;
		}
		// The second check inside the lock stops two threads that both passed the first check from
		// each building an instance.
		synchronized (TAG) {
			if (null != mManager) {
				return mManager;
			}
			// The constructor opens the user's database and reads all cached rows, so the first
			// call does disk work on the calling thread.
			mManager = new FriendManager();
			return mManager;
		}
	}

	/**
	 * 释放单例对象
	 */
	public static void releaseInstance() {
		// After this, the next getInstance builds a fresh manager for whatever user LoginManager
		// then reports. Tasks already running keep working on the old instance through their
		// outer-class reference.
		synchronized (TAG) {
			mManager = null;
		}
	}

	/**
	 * Runs when the garbage collector reclaims an unreachable instance, for example after
	 * releaseInstance, and hands this user's database back to DatabaseManager. The timing is up to
	 * the collector.
	 */
	public void finalize() {
		DatabaseManager.getInstance().releaseDatabase(mUserId);
	}

	/** 清除所有数据 */
	public void clearCaches() {
		// Empties all five data lists and the groups, patients and doctors tables under the write
		// lock, so no reader sees a half-cleared state. Listeners and mUntreatedFriendRequestCount
		// are left as they are.
		try {
			mWriteLock.lock();
			mPatientGroups.clear();
			mPatients.clear();
			mDoctors.clear();
			mRecommendDoctors.clear();
			mFriendRequests.clear();

			clearPatientGroupDB();
			clearPatientsDB();
			clearDoctorFriendsDB();
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 获取患者组
	 * 
	 * @param groupId
	 *            组ID
	 * @return 患者组，或null
	 */
	public PatientGroupInfo getPatientGroup(String groupId) {
		// A null id returns null before the lock is taken.
		if (null == groupId) {
			return null;
		}

		try {
			mReadLock.lock();
			// Linear scan that returns the first match. The add and remove helpers also call it
			// while they hold the write lock.
			for (int i = 0; i < mPatientGroups.size(); ++i) {
				if (groupId.equals(mPatientGroups.get(i).getId())) {
					return mPatientGroups.get(i);
				}
			}
			return null;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取复制的患者组列表
	 * 
	 * @return 患者组列表
	 */
	public List<PatientGroupInfo> getPatientGroups() {
		try {
			mReadLock.lock();
			// The list is new, but its elements are the cached objects themselves. Callers may add
			// or remove items freely, but a change to an element changes the manager's record.
			List<PatientGroupInfo> groupList = new ArrayList<>();
			groupList.addAll(mPatientGroups);
			return groupList;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取患者
	 * 
	 * @param patientId
	 *            患者ID
	 * @return 患者，或null
	 */
	public PatientInfo getPatient(String patientId) {
		if (null == patientId) {
			return null;
		}

		try {
			mReadLock.lock();
			for (int i = 0; i < mPatients.size(); ++i) {
				if (patientId.equals(mPatients.get(i).getId())) {
					return mPatients.get(i);
				}
			}
			return null;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取复制的患者列表
	 * 
	 * @param groupId
	 *            组ID，若为null则返回所有患者
	 * @return 患者列表
	 */
	public List<PatientInfo> getPatients(String groupId) {
		try {
			mReadLock.lock();
			List<PatientInfo> list = new ArrayList<>();
			// A null group id means every cached patient, in cache order.
			if (null == groupId) {
				list.addAll(mPatients);
				return list;
			}

			for (int i = 0; i < mPatients.size(); ++i) {
				PatientInfo info = mPatients.get(i);
				// Membership is stored on each patient as a list of group ids, not on the group. A
				// patient in two groups therefore appears in both results.
				if (info.containsGroupId(groupId)) {
					list.add(info);
				}
			}
			return list;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取医生
	 * 
	 * @param doctorId
	 *            医生ID
	 * @return 医生，或null
	 */
	public DoctorInfo getDoctor(String doctorId) {
		if (null == doctorId) {
			return null;
		}

		try {
			mReadLock.lock();
			for (int i = 0; i < mDoctors.size(); ++i) {
				DoctorInfo info = mDoctors.get(i);
				if (doctorId.equals(info.getId())) {
					return info;
				}
			}
			return null;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取复制的医生好友列表
	 * 
	 * @return 医生好友列表
	 */
	public List<DoctorInfo> getDoctorFriends() {
		try {
			mReadLock.lock();
			List<DoctorInfo> list = new ArrayList<>();
			list.addAll(mDoctors);
			return list;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取复制的推荐医生列表
	 * 
	 * @return 推荐医生列表
	 */
	public List<DoctorInfo> getRecommendDoctors() {
		try {
			mReadLock.lock();
			List<DoctorInfo> list = new ArrayList<>();
			list.addAll(mRecommendDoctors);
			return list;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取复制的重点关注患者列表
	 * 
	 * @return 重点关注患者列表
	 */
	public List<PatientInfo> getImportantPatients() {
		try {
			mReadLock.lock();
			List<PatientInfo> list = new ArrayList<>();
			for (int i = 0; i < mPatients.size(); ++i) {
				PatientInfo info = mPatients.get(i);
				if (info.isImportant()) {
					list.add(info);
				}
			}

			return list;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取患者组中的成员数
	 * 
	 * @return 患者数
	 */
	public int getGroupPatientCount(String groupId) {
		// Uses the same containsGroupId test as getPatients. For example, with patient A in {g1,
		// g2} and patient B in {g2}, the count for g2 is 2 and for g1 is 1.
		if (null == groupId) {
			return 0;
		}

		try {
			mReadLock.lock();
			int count = 0;
			for (int i = 0; i < mPatients.size(); ++i) {
				PatientInfo info = mPatients.get(i);
				if (info.containsGroupId(groupId)) {
					++count;
				}
			}
			return count;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取重点关注患者数
	 * 
	 * @return 重点关注患者数
	 */
	public int getImportantPatientCount() {
		try {
			mReadLock.lock();
			int count = 0;
			for (int i = 0; i < mPatients.size(); ++i) {
				PatientInfo info = mPatients.get(i);
				if (info.isImportant()) {
					++count;
				}
			}

			return count;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取医生数
	 * 
	 * @return 医生数
	 */
	public int getDoctorCount() {
		// Counts doctor friends only; recommended doctors are kept in a separate list.
		return mDoctors.size();
	}

	/**
	 * 获取好友请求
	 * 
	 * @param requestId
	 *            请求ID
	 * @return 好友请求
	 */
	public BaseRequestInfo getFriendRequest(String requestId) {
		try {
			mReadLock.lock();
			// requestId must not be null, because equals is called on it for each entry.
			for (int i = 0; i < mFriendRequests.size(); ++i) {
				BaseRequestInfo info = mFriendRequests.get(i);
				if (requestId.equals(info.getId())) {
					return info;
				}
			}
			return null;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取未处理的好友请求数
	 * 
	 * @return 未处理的好友请求数
	 */
	public int getUntreatFriendRequestCount() {
		// A positive server count wins without scanning: if the server last reported 3, the result
		// is 3. Otherwise it counts the local requests in WAITTING state; for [WAITTING, SUCCESS,
		// WAITTING] that gives 2.
		if (mUntreatedFriendRequestCount > 0) {
			return mUntreatedFriendRequestCount;
		}

		try {
			mReadLock.lock();
			int count = 0;
			for (int i = 0; i < mFriendRequests.size(); ++i) {
				BaseRequestInfo info = mFriendRequests.get(i);
				if (info.getState() == RequestState.WAITTING) {
					++count;
				}
			}

			return count;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 获取复制的请求列表
	 * 
	 * @return 请求列表
	 */
	public List<BaseRequestInfo> getFriendRequests() {
		try {
			mReadLock.lock();
			List<BaseRequestInfo> list = new ArrayList<>();
			list.addAll(mFriendRequests);
			return list;
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * 从网络中加载所有好友
	 * 
	 * @param callback
	 */
	public void loadAllFriends(@NonNull CommonCallback callback) {
		// Runs the patient load and then the doctor-friend load on one worker thread, and reports
		// once through the callback on the main thread.
		new LoadAllFriendsTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor);
	}

	/**
	 * 加载所有的患者
	 * 
	 * @param callback
	 */
	public void loadAllPatients(@NonNull CommonCallback callback) {
		// Reloads groups and then each group's members. On failure it falls back to the patients
		// stored in the database; see LoadAllPatientsTask.
		new LoadAllPatientsTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor);
	}

	/**
	 * 加载我的医生列表
	 * 
	 * @param callback
	 */
	public void loadMyDoctorFriends(@NonNull CommonCallback callback) {
		new LoadMyDoctorFriendsTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor);
	}

	/**
	 * 加载推荐医生
	 * 
	 * @param callback
	 */
	public void loadRecommendDoctors(@NonNull CommonCallback callback) {
		// Recommended doctors are kept in memory only; no table stores them.
		new LoadRecommendDoctorsTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor);
	}

	/**
	 * 加载我的患者组
	 * 
	 * @param callback
	 */
	public void loadPatientGroups(@NonNull CommonCallback callback) {
		new LoadPatientGroupsTask(callback).executeOnExecutor(
				HttpClientManager.httpExecutor);
	}

	/**
	 * 获取指定组中的患者
	 * 
	 * @param groupId
	 *            组ID
	 */
	public void loadGroupPatients(@NonNull String groupId,
			@NonNull CommonCallback callback) {
		// Replaces the given group's membership in the cache with the server's list and rewrites
		// the patients table.
		new LoadPatientsByGroupIdTask(groupId, callback).executeOnExecutor(
				HttpClientManager.httpExecutor);
	}

	/**
	 * 加载好友请求
	 * 
	 * @param page
	 *            页索引
	 * @param number
	 *            页面大小
	 * @param callback
	 */
	public void loadFriendRequests(int page, int number,
			@NonNull CommonCallback callback) {
		// page and number are sent as form fields. The results are merged into mFriendRequests,
		// which this call never clears, so successive pages add up and an entry with the same id
		// replaces the older one.
		new LoadFriendRequestTask(page, number, callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 加载未处理的好友请求数
	 * 
	 * @param callback
	 */
	public void loadUntreatedFriendRequestCount(
			@NonNull CommonCallback callback) {
		new LoadUntreatFriendRequestCountTask(callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 同意好友请求（包括好友请求、群请求、医生请求）
	 * 
	 * @param request
	 *            请求信息
	 * @param callback
	 *            回调
	 */
	public void acceptFriendRequest(@NonNull BaseRequestInfo request,
			@NonNull CommonCallback callback) {
		// 0 is the "type" form value that all three modify tasks treat as accept. On success they
		// mark the request SUCCESS and send a welcome message.
		int type = 0;
		// Dispatch is on the request's runtime subclass. A request of any other subclass starts no
		// task, so the callback is never called.
		if (request instanceof PatientRequestInfo) {
			new ModifyPatientRequestTask(request.getId(), type, callback)
					.executeOnExecutor(HttpClientManager.httpExecutor);
		} else if (request instanceof GroupRequestInfo) {
			Log.e("FriendManager", "chat group request = " + ((GroupRequestInfo) request).getName());
			
			new ModifyChatGroupRequestTask(request.getId(), type, callback)
					.executeOnExecutor(HttpClientManager.httpExecutor);
		} else if (request instanceof DoctorRequestInfo) {
			new ModifyDoctorRequestTask(request.getId(), type, callback)
					.executeOnExecutor(HttpClientManager.httpExecutor);
		}
	}

	/**
	 * 拒绝好友请求（包括好友请求、群请求、医生请求）
	 * 
	 * @param request
	 *            请求信息
	 * @param callback
	 *            回调
	 */
	public void refuseFriendRequest(@NonNull BaseRequestInfo request,
			@NonNull CommonCallback callback) {
		// 1 is the "type" value for refusal. On success each modify task removes the request from
		// mFriendRequests.
		int type = 1;
		if (request instanceof PatientRequestInfo) {
			new ModifyPatientRequestTask(request.getId(), type, callback)
					.executeOnExecutor(HttpClientManager.httpExecutor);
		} else if (request instanceof GroupRequestInfo) {
			new ModifyChatGroupRequestTask(request.getId(), type, callback)
					.executeOnExecutor(HttpClientManager.httpExecutor);
		} else if (request instanceof DoctorRequestInfo) {
			new ModifyDoctorRequestTask(request.getId(), type, callback)
					.executeOnExecutor(HttpClientManager.httpExecutor);
		}
	}

	/**
	 * 添加医生请求
	 * 
	 * @param doctorId
	 *            医生ID
	 * @param callback
	 *            回调
	 */
	public void addDoctorRequest(@NonNull String doctorId,
			@NonNull CommonCallback callback) {
		// The note is null, so AddDoctorRequestTask sends only doctor_id.
		new AddDoctorRequestTask(doctorId, null, callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 创建或编辑患者组
	 * 
	 * @param groupId
	 *            组ID，若为null则为创建
	 * @param groupName
	 *            组名
	 * @param patientIds
	 *            新的患者列表（由于这个组其他成员将移出）
	 * @param callback
	 *            回调
	 */
	public void createOrEditPatientGroup(@NonNull String groupId,
			@NonNull String groupName, @NonNull List<String> patientIds,
			@NonNull CommonCallback callback) {
		// When groupId is null, CreateOrModifyPatientGroupTask calls createGroup and reads the new
		// id from the reply. Otherwise it calls editMember with the id.
		new CreateOrModifyPatientGroupTask(groupId, groupName, patientIds,
				callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 删除患者组
	 * 
	 * @param groupId
	 *            组ID
	 * @param callback
	 *            回调
	 */
	public void deletePatientGroup(@NonNull String groupId,
			@NonNull CommonCallback callback) {
		new DeletePatientGroupTask(groupId, callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 从一个组中删除指定患者
	 * 
	 * @param groupId
	 *            组ID
	 * @param patientId
	 *            希望删除的患者ID
	 * @param callback
	 *            回调
	 */
	public void deleteFromPatientGroup(@NonNull String groupId,
			@NonNull String patientId, @NonNull CommonCallback callback) {
		new DeleteFromPatientGroupTask(groupId, patientId, callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 修改指定用户的患者组（将患者加入一个组）
	 * 
	 * @param patientId
	 * @param patientGroups
	 * @param newGroupName
	 *            若非null则将创建新组
	 * @param callback
	 */
	public void modifyPatientGroup(@NonNull String patientId,
			@NonNull List<PatientGroupInfo> patientGroups, String newGroupName,
			@NonNull CommonCallback callback) {
		// When newGroupName is non-null, a new group holding only this patient is created after
		// the assignment succeeds.
		new ModifyPatientGroupTask(patientId, patientGroups, newGroupName,
				callback).executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 关注指定用户
	 * 
	 * @param patientId
	 * @param important
	 *            是否重点关注，true则是，反之则否
	 * @param callback
	 */
	public void setPatientImportant(@NonNull String patientId,
			boolean important, @NonNull CommonCallback callback) {
		// The boolean travels as "set" = 1 or 0. SetPatientImportantTask turns it back with set ==
		// 1 when it updates the cached patient.
		int i = (important == true ? 1 : 0);
		new SetPatientImportantTask(patientId, i, callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 加载医生详细信息
	 * 
	 * @param doctorId
	 * @param callback
	 */
	public void loadDoctorDetails(@NonNull String doctorId,
			@NonNull ParametersCallback<DoctorInfo> callback) {
		new LoadDoctorInfoTask(doctorId, callback)
				.executeOnExecutor(HttpClientManager.httpExecutor);
	}

	/**
	 * 注册好友变更监听器
	 * 
	 * @param listener
	 *            注册监听器
	 */
	public void addOnFriendsChangedListener(OnFriendsChangedListener listener) {
		// Null listeners are ignored. Adding the same listener twice registers it twice, and it is
		// then called twice per change.
		if (null == listener) {
			return;
		}

		try {
			mWriteLock.lock();
			mListeners.add(listener);
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 注销好友变更监听器
	 * 
	 * @param listener
	 *            注销监听器
	 */
	public void removeOnFriendsChangedListener(OnFriendsChangedListener listener) {
		if (null == listener) {
			return;
		}

		try {
			mWriteLock.lock();
			mListeners.remove(listener);
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 发布好友变更消息
	 */
	private void publishFriendChanged() {
		// Listeners run while the read lock is held. A listener must not add or remove listeners
		// from inside onFriendChanged on this thread, because a read-lock holder cannot take the
		// write lock.
		try {
			mReadLock.lock();
			for (int i = 0; i < mListeners.size(); ++i) {
				mListeners.get(i).onFriendChanged();
			}
		} finally {
			mReadLock.unlock();
		}
	}

	/**
	 * Composite loader. Its steps are other tasks' doInBackground bodies, run one after another on
	 * this task's worker thread.
	 */
	private class LoadAllFriendsTask extends AsyncTask<String, Void, String> {
		private CommonCallback mCallback;

		public LoadAllFriendsTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			// Calling doInBackground directly runs the work synchronously, here and now. A null
			// callback is fine because the inner task's onPostExecute never runs.
			String result = new LoadAllPatientsTask(null)
					.doInBackground(new String[] {});
			// Stops at the first failure without loading doctor friends. For example, a patient
			// load that returns null makes this task report onError(null).
			if (!"0".equals(result)) {
				return result;
			}

			result = new LoadMyDoctorFriendsTask(null)
					.doInBackground(new String[] {});
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			// publishFriendChanged is not called on this path: the inner doctor task's
			// onPostExecute never runs, and this method does not call it either.
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/** 加载所有的患者 */
	private class LoadAllPatientsTask extends AsyncTask<String, Void, String> {
		private CommonCallback mCallback;

		public LoadAllPatientsTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			clearPatients(); // 因为清除后，任何异常都可以要求重新加载一次
			// 先加载组，然后顺序加载组内的患者
			String state = new LoadPatientGroupsTask(null)
					.doInBackground(new String[] {});
			// Only when groups load do the per-group member loads run. Group rows are already
			// rewritten in memory and in the table at this point, even if a later member load
			// fails.
			if ("0".equals(state)) {
				// Iterates over a copy, so changes to mPatientGroups during the loop do not affect
				// it.
				List<PatientGroupInfo> groups = getPatientGroups();
				for (int i = 0; i < groups.size(); ++i) {
					LoadPatientsByGroupIdTask task = new LoadPatientsByGroupIdTask(
							groups.get(i).getId(), null);
					// With saveResult left true, every group's member load would clear and rewrite
					// the whole patients table. The table would then be written once per group and
					// would hold a partial set until the last group finished.
					task.saveResult = false;
					state = task.doInBackground(new String[] {});
					// Breaks at the first group that fails, and state keeps that group's result
					// for the return value.
					if (!"0".equals(state)) {
						break;
					}
				}
				// The table is rewritten only once every group has loaded.
				if ("0".equals(state)) {
					// Rewrites the table from mPatients, which now holds the union of all groups'
					// members.
					savePatientsToDB();
				}
			}
			// 出错时从本地加载所有患者
			if (!"0".equals(state)) {
				// The rows read here go through addPatient, which replaces any patient with the
				// same id. For example, if group 1 loaded and group 2 failed, the database copy
				// replaces group 1's patients that have rows, and patients from group 1 that have
				// no row stay. If the group load itself failed, mPatients is empty here, so the
				// database contents come back in full.
				loadPatientsFromDB();
			}
			return state;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/** 加载我的好友 */
	private class LoadMyDoctorFriendsTask extends
			AsyncTask<String, Void, String> {
		/**
		 * Built only on the background thread, then copied into mDoctors by refreshDoctorFriends.
		 */
		private List<DoctorInfo> doctors;
		private CommonCallback mCallback;

		public LoadMyDoctorFriendsTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			// A plain GET with no parameters; the server decides whose friends to return.
			String url = HttpClientManager.URL
					+ "/Home/Doctor/getMyDoctorList";
			Request request = new Request.Builder().url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				// A non-200 reply skips parsing and falls through to closing the body and
				// returning null.
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					// Each element of my_doctors carries its fields under "detail", which is read
					// as JSON text and parsed again.
					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						JSONArray ja_doctors = js.getJSONArray("my_doctors");
						doctors = new ArrayList<>();
						for (int i = 0; i < ja_doctors.length(); ++i) {
							SupportJSONObject js_doctor = new SupportJSONObject(
									ja_doctors.getString(i));
							SupportJSONObject js_details = new SupportJSONObject(
									js_doctor.getString("detail"));

							DoctorInfo doctor = new DoctorInfo(
									js_details.getString("id"));
							doctor.setName(js_details.getString("name"));
							doctor.setSex(js_details.getInt("sex"));
							doctor.setHospital(js_details.getString("hospital"));
							doctor.setDepartment(js_details
									.getString("department"));
							doctor.setPosition(js_details.getString("position"));
							doctor.setGood_at(js_details.getString("good_at"));
							doctor.setIntroduce(js_details
									.getString("introduce"));
							doctor.setClinicHours(js_details
									.getString("clinichours"));

							// "img" is itself JSON text holding a "url". When it is null or empty,
							// the avatar is left unset.
							String imgStr = js_details.getString("img");
							if(imgStr != null && imgStr.length() > 0){
								SupportJSONObject js_img = new SupportJSONObject(
										imgStr);
								doctor.setAvatar(js_img.getString("url"));
							}

							// Everything returned by this endpoint is a friend, so the flag is set
							// unconditionally.
							doctor.setIsMyDoctor(true);

							// Records the doctor id, name, avatar and fetch time with
							// SimpleUserInfoManager, so other code can look up a name or photo by
							// doctor id.
							SimpleUserInfo simpleUser = new SimpleUserInfo(null);
							simpleUser.setDoctorId(doctor.getId());
							simpleUser.setName(doctor.getName());
							simpleUser.setPhoto(doctor.getAvatar());
							simpleUser.setRefreshTime(System
									.currentTimeMillis());
							SimpleUserInfoManager.getInstance()
									.addSimpleUserInfo(simpleUser);

							doctors.add(doctor);
						}

						// The cache must be replaced before the save, because
						// saveDoctorFriendsToDB writes whatever mDoctors holds. The table is
						// cleared and rewritten in full.
						refreshDoctorFriends(doctors);

						saveDoctorFriendsToDB();
					}

					// A non-"0" state is returned unchanged, with the cache and the table
					// untouched.
					return state;
				}
				// The 200 path consumes the body through string(); only the non-200 path closes it
				// here.
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-200 reply or any exception, and reported to the callback as
			// onError(null).
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();

				// Listeners are told only after the callback, and only on success.
				publishFriendChanged();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/** 加载推荐医生 */
	private class LoadRecommendDoctorsTask extends
			AsyncTask<String, Void, String> {
		private List<DoctorInfo> doctors;
		private CommonCallback mCallback;

		public LoadRecommendDoctorsTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			// The field names in this reply differ from the friend list (hospital_name,
			// department_name, positon_name). The result lives in mRecommendDoctors only.
			String url = HttpClientManager.URL + "/Home/Doctor/getAllDoctors";
			Request request = new Request.Builder().url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();
					Log.e(TAG, "get recommend doctors = " + result);

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						JSONArray ja_doctors = js.getJSONArray("doctor");
						doctors = new ArrayList<>();
						for (int i = 0; i < ja_doctors.length(); ++i) {
							SupportJSONObject js_doctor = new SupportJSONObject(
									ja_doctors.getString(i));

							DoctorInfo doctor = new DoctorInfo(
									js_doctor.getString("id"));
							doctor.setName(js_doctor.getString("name"));
							doctor.setPhone(js_doctor.getString("phone"));
							doctor.setHospital(js_doctor
									.getString("hospital_name"));
							doctor.setDepartment(js_doctor
									.getString("department_name"));
							doctor.setPosition(js_doctor
									.getString("positon_name"));
							// A per-doctor flag from the server saying whether this doctor is
							// already a friend.
							doctor.setIsMyDoctor(js_doctor
									.getBoolean("is_relationship"));
							doctor.setGood_at(js_doctor.getString("good_at"));
							doctor.setSex(js_doctor.getInt("sex"));

							SimpleUserInfo simpleUser = new SimpleUserInfo(null);
							simpleUser.setDoctorId(doctor.getId());
							simpleUser.setName(doctor.getName());
							simpleUser.setPhoto(doctor.getAvatar());
							simpleUser.setRefreshTime(System
									.currentTimeMillis());
							SimpleUserInfoManager.getInstance()
									.addSimpleUserInfo(simpleUser);

							doctors.add(doctor);
						}

						refreshRecommendDoctors(doctors);
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/** 加载医生详细信息 */
	private class LoadDoctorInfoTask extends AsyncTask<String, Void, String> {
		private String doctorId;
		private ParametersCallback<DoctorInfo> mCallback;

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
		 * to the main thread. It stays null whenever the state is not "0".
		 */
		private DoctorInfo mDoctor;

		public LoadDoctorInfoTask(String doctorId,
				ParametersCallback<DoctorInfo> callback) {
			this.doctorId = doctorId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/getDoctorInfo";
			// POSTs doctor_id as a form field; the reply's "doctor" object carries the full
			// profile.
			RequestBody body = new FormEncodingBuilder().add("doctor_id",
					doctorId).build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						JSONObject js_doctor = js.getJSONObject("doctor");
						DoctorInfo doctor = new DoctorInfo(
								js_doctor.getString("id"));
						doctor.setName(js_doctor.getString("name"));
						doctor.setGood_at(js_doctor.getString("good_at"));
						doctor.setPosition(js_doctor.getString("position"));
						doctor.setDepartment(js_doctor.getString("department"));
						doctor.setHospital(js_doctor.getString("hospital"));
						doctor.setClinicHours(js_doctor
								.getString("clinichours"));
						doctor.setIntroduce(js_doctor.getString("introduce"));

						// Unlike the friend list, "img" here is stored directly as the avatar
						// string and is not parsed as JSON.
						doctor.setAvatar(js_doctor.getString("img"));

						// Reads the phone-advisory open flag, repeat, price, time and time window
						// from the same doctor object.
						doctor.setPhoneAdvisoryOpen(js_doctor
								.getInt("phone_advisory_open"));
						doctor.setPhoneAdvisoryRepeat(js_doctor
								.getInt("phone_advisory_repeat"));
						doctor.setPhoneAdvisoryPrice(js_doctor
								.getInt("phone_advisory_price"));
						doctor.setPhoneAdvisoryTime(js_doctor
								.getLong("phone_advisory_time"));
						doctor.setPhoneAdvisoryTimeStart(js_doctor
								.getLong("phone_advisory_time_start"));
						doctor.setPhoneAdvisorytimeEnd(js_doctor
								.getLong("phone_advisory_time_end"));

						// The friendship flag is read from the top level of the reply, not from
						// the doctor object.
						doctor.setIsMyDoctor(js.getBoolean("is_relationship"));

						SimpleUserInfo simpleUser = new SimpleUserInfo(null);
						simpleUser.setDoctorId(doctor.getId());
						simpleUser.setName(doctor.getName());
						simpleUser.setPhoto(doctor.getAvatar());
						simpleUser.setRefreshTime(System.currentTimeMillis());
						SimpleUserInfoManager.getInstance().addSimpleUserInfo(
								simpleUser);

						mDoctor = doctor;
					}

					// The loaded doctor goes only to the callback; it is not added to mDoctors or
					// mRecommendDoctors.
					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess(mDoctor);
			} else {
				mCallback.onError(result);
			}
		}
	}
	
	/** 加载所有分组 */
	private class LoadPatientGroupsTask extends AsyncTask<String, Void, String> {
		private CommonCallback mCallback;

		public LoadPatientGroupsTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			// GET of every group for the current doctor; each element of "data" has an id and a
			// name.
			String url = HttpClientManager.URL + "/Home/Doctor/getAllGroup";
			Request request = new Request.Builder().url(url).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();
					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					// On success the in-memory group list is replaced and then the whole groups
					// table is rewritten from it. Patients' stored group ids are not changed here.
					if ("0".equals(state)) {
						ArrayList<PatientGroupInfo> groups = new ArrayList<PatientGroupInfo>();

						JSONArray ja_groups = js.getJSONArray("data");
						groups.ensureCapacity(ja_groups.length());
						for (int i = 0; i < ja_groups.length(); ++i) {
							SupportJSONObject js_group = new SupportJSONObject(
									ja_groups.getString(i));
							PatientGroupInfo group = new PatientGroupInfo(
									js_group.getString("id"));
							group.setName(js_group.getString("name"));

							groups.add(group);
						}

						// 更新群
						refreshPatientGroup(groups);
						
						// 保存
						savePatientGroupsToDB();
					}
					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String s) {
			if ("0".equals(s)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(s);
			}
		}
	}

	/** 获取指定组里的用户 */
	private class LoadPatientsByGroupIdTask extends
			AsyncTask<String, Void, String> {
		private String groupId;
		private CommonCallback mCallback;
		/**
		 * True by default, so a standalone load saves the patients table. LoadAllPatientsTask sets
		 * it to false and saves once after all groups.
		 */
		private boolean saveResult = true;

		public LoadPatientsByGroupIdTask(String groupId, CommonCallback callback) {
			this.groupId = groupId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctor/getGroupMember";
			// POSTs the group id as "id". Each element of "data" describes one member with user_*
			// fields.
			RequestBody body = new FormEncodingBuilder().add("id", groupId)
					.build();
			Request request = new Request.Builder().url(url).post(body).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();
					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						// 清空指定患者组中的患者
						clearPatientGroup(groupId);
						// clearPatientGroup has already removed this id from every cached patient,
						// so afterwards the group holds exactly the patients in this reply. A
						// patient who is no longer listed keeps its other groups and stays in
						// mPatients.
						JSONArray ja_patients = js.getJSONArray("data");
						for (int i = 0; i < ja_patients.length(); ++i) {
							SupportJSONObject js_patient = new SupportJSONObject(
									ja_patients.getString(i));
							PatientInfo patient = new PatientInfo(
									js_patient.getString("user_id"));
							patient.setName(js_patient.getString("user_name"));
							patient.setPhone(js_patient.getString("user_phone"));
							patient.setSex(js_patient.getInt("user_sex"));
							patient.setBirth(js_patient.getLong("user_birth"));
							patient.setIllness(js_patient.getString("illness"));
							patient.setImportant(js_patient
									.getBoolean("is_important"));
							patient.setPhoto(js_patient.getString("photo"));
							// The new object carries only this group. appendPatient merges it into
							// an existing record when there is one.
							patient.addGroupId(groupId);

							// For an already cached patient only the group ids are merged; name,
							// phone and other fields keep their earlier values. For example, A
							// cached in {g1} and listed again in g2 ends as {g1, g2} with A's old
							// name.
							appendPatient(patient);
							
							// 更新简单用户信息
							SimpleUserInfo simpleUser = new SimpleUserInfo(null);
							simpleUser.setPatientId(patient.getId());
							simpleUser.setName(patient.getName());
							simpleUser.setPhoto(patient.getPhoto());
							simpleUser.setRefreshTime(System.currentTimeMillis());
							SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);
							
						}
						
						// 保存结果
						if (saveResult) {
							savePatientsToDB();
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String state) {
			if ("0".equals(state)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(state);
			}
		}

		/**
		 * 清空患者组
		 * 
		 * @param groupId
		 *            组ID
		 */
		private void clearPatientGroup(String groupId) {
			// Takes the write lock so group ids change on no patient while a reader iterates.
			try {
				mWriteLock.lock();
				for (int i = 0; i < mPatients.size(); ++i) {
					mPatients.get(i).removeGroupId(groupId);
				}
			} finally {
				mWriteLock.unlock();
			}
		}

		/**
		 * 添加一个患者，若该患者已存在则合并其组ID
		 * 
		 * @param patient
		 *            患者信息
		 */
		private void appendPatient(PatientInfo patient) {
			try {
				mWriteLock.lock();
				// getPatient takes the read lock while this thread holds the write lock, which the
				// reentrant lock allows.
				PatientInfo oldPatient = getPatient(patient.getId());
				if (null != oldPatient) {
					oldPatient.addGroupIds(patient.getGroupIds());
				} else {
					mPatients.add(patient);
				}
			} finally {
				mWriteLock.unlock();
			}
		}
	}

	/**
	 * 获取好友请求（包括患者请求、医生请求和群请求）
	 */
	private class LoadFriendRequestTask extends AsyncTask<String, Void, String> {
		private int page;
		private int number;
		private CommonCallback mCallback;

		public LoadFriendRequestTask(int page, int number,
				CommonCallback callback) {
			this.page = page;
			this.number = number;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/getMyRequestList";
			RequestBody body = new FormEncodingBuilder()
					.add("page", String.valueOf(page))
					.add("number", String.valueOf(number)).build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();
					Log.e(TAG, "get friend request [" + page + ", " + number
							+ "] = " + result);

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						JSONArray ja_requests = js.getJSONArray("list");
						for (int i = 0; i < ja_requests.length(); ++i) {
							SupportJSONObject js_request = new SupportJSONObject(
									ja_requests.getString(i));
							// 0 means a patient request, 1 a doctor request and 2 a chat-group
							// request. Each record type is read from different JSON keys.
							int requestType = js_request.getInt("record_type");
							BaseRequestInfo requestRecord = null;
							switch (requestType) {
							case 0:
								requestRecord = generatePatientRequest(js_request);
								break;
							case 1:
								requestRecord = generateDoctorRequest(js_request);
								break;
							case 2:
								requestRecord = generateGroupRequest(js_request);
								break;
							}

							// Any other record_type leaves requestRecord null, and
							// addFriendRequest ignores null.
							addFriendRequest(requestRecord);
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}

		/**
		 * Builds a patient request with the applicant's health fields and description, and records
		 * the applicant with SimpleUserInfoManager under the patient id.
		 */
		private BaseRequestInfo generatePatientRequest(
				JSONObject js_request) throws JSONException {
			Log.e(TAG, "friend request = " + js_request.toString());
			
			PatientRequestInfo request = new PatientRequestInfo(
					js_request.getString("id"));
			request.setUserId(js_request.getString("user_id"));
			request.setName(js_request.getString("user_name"));
			request.setSex(js_request.getInt("sex"));
			request.setBirth(js_request.getLong("birth"));
			request.setHeight(js_request.getInt("height"));
			request.setWeight(js_request.getInt("weight"));
			request.setIllness(js_request.getString("illness"));
			request.setAllergy(js_request.getString("allergy"));
			request.setState(js_request.getInt("state"));
			request.setDoctorId(js_request.getString("doctor_id"));
			request.setPhoto(js_request.getString("user_photo"));
			request.setTime(js_request.getLong("apply_time"));
			request.setDescription(js_request.getString("description"));

			SimpleUserInfo simpleUser = new SimpleUserInfo(null);
			simpleUser.setPatientId(request.getUserId());
			simpleUser.setName(request.getName());
			simpleUser.setPhoto(request.getPhoto());
			simpleUser.setRefreshTime(System.currentTimeMillis());
			SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);

			return request;
		}

		/**
		 * Same fields as a patient request, without the description but with the target chat
		 * group's id and name. The applicant is recorded under the patient id.
		 */
		private BaseRequestInfo generateGroupRequest(
				JSONObject js_request) throws JSONException {
			Log.e(TAG, "friend request = " + js_request.toString());
			
			GroupRequestInfo request = new GroupRequestInfo(
					js_request.getString("id"));
			request.setUserId(js_request.getString("user_id"));
			request.setName(js_request.getString("user_name"));
			request.setSex(js_request.getInt("sex"));
			request.setBirth(js_request.getLong("birth"));
			request.setHeight(js_request.getInt("height"));
			request.setWeight(js_request.getInt("weight"));
			request.setIllness(js_request.getString("illness"));
			request.setAllergy(js_request.getString("allergy"));
			request.setState(js_request.getInt("state"));

			request.setChatGroupId(js_request.getString("chatgroup_id"));
			request.setChatGroupName(js_request.getString("chatgroup_name"));
			request.setDoctorId(js_request.getString("doctor_id"));
			request.setPhoto(js_request.getString("user_photo"));
			request.setTime(js_request.getLong("apply_time"));

			SimpleUserInfo simpleUser = new SimpleUserInfo(null);
			simpleUser.setPatientId(request.getUserId());
			simpleUser.setName(request.getName());
			simpleUser.setPhoto(request.getPhoto());
			simpleUser.setRefreshTime(System.currentTimeMillis());
			SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);

			return request;
		}

		/**
		 * The requesting doctor's id comes from req_doctor_id and the photo from doctor_photo. The
		 * requester is recorded with SimpleUserInfoManager under that doctor id.
		 */
		private BaseRequestInfo generateDoctorRequest(
				JSONObject js_request) throws JSONException {
			DoctorRequestInfo request = new DoctorRequestInfo(
					js_request.getString("id"));
			request.setDoctorId(js_request.getString("req_doctor_id"));
			request.setName(js_request.getString("name"));
			request.setDepartment(js_request.getString("department"));
			request.setHospital(js_request.getString("hospital"));
			request.setState(js_request.getInt("state"));
			request.setDescription(js_request.getString("description"));
			request.setPhoto(js_request.getString("doctor_photo"));
			request.setTime(js_request.getLong("apply_time"));

			SimpleUserInfo simpleUser = new SimpleUserInfo(null);
			simpleUser.setDoctorId(request.getDoctorId());
			simpleUser.setName(request.getName());
			simpleUser.setPhoto(request.getPhoto());
			simpleUser.setRefreshTime(System.currentTimeMillis());
			SimpleUserInfoManager.getInstance().addSimpleUserInfo(simpleUser);

			return request;
		}
	}

	/**
	 * 获取未处理好友请求数量
	 */
	private class LoadUntreatFriendRequestCountTask extends
			AsyncTask<String, Void, String> {
		private CommonCallback mCallback;

		public LoadUntreatFriendRequestCountTask(CommonCallback callback) {
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/getNewRequestCount";
			Request request = new Request.Builder().url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						// Overwrites the cached count. A count of 0 makes
						// getUntreatFriendRequestCount fall back to counting local WAITTING
						// requests.
						mUntreatedFriendRequestCount = js.getInt("count");
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 同意或拒绝群请求
	 */
	private class ModifyChatGroupRequestTask extends
			AsyncTask<String, Void, String> {
		private String requestId;
		private int type;
		private CommonCallback mCallback;

		public ModifyChatGroupRequestTask(String requestId, int type,
				CommonCallback callback) {
			this.requestId = requestId;
			this.type = type;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/modifyChatGroupRequest";
			// POSTs the request id and type (0 accept, 1 refuse) to the chat-group endpoint.
			RequestBody body = new FormEncodingBuilder().add("id", requestId)
					.add("type", String.valueOf(type)).build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						switch (type) {
						case 0:
							// On accept the request stays in the list, now marked SUCCESS. A
							// request not in the cache changes only on the server, and no message
							// is sent.
							BaseRequestInfo oldRequest = getFriendRequest(requestId);
							if (null != oldRequest) {
								oldRequest.setState(RequestState.SUCCESS);
								// The chat group comes from ChatGroupManager by the request's chat
								// group id. When that group is not cached, no welcome message is
								// sent, although the task still reports success.
								GroupInfo group = ChatGroupManager.getInstance().getChatGroup(
										((GroupRequestInfo)oldRequest).getChatGroupId());
								if (null != group) {
									// The welcome text names the applicant; the message goes to
									// the group's huanxin id, which takes the group-chat branch of
									// sendWelcomeMessage.
									Log.e(TAG, "accept requet = " + ((GroupRequestInfo)oldRequest).getName());
									// 发送一个欢迎消息
									sendWelcomeMessage(group.getHuanxin_id(), ((GroupRequestInfo)oldRequest).getName());
								}
							}
							break;
						case 1:
							removeFriendRequest(requestId);
							break;
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 同意或拒绝医生请求
	 */
	private class ModifyDoctorRequestTask extends
			AsyncTask<String, Void, String> {
		private String requestId;
		private int type;
		private CommonCallback mCallback;

		public ModifyDoctorRequestTask(String requestId, int type,
				CommonCallback callback) {
			this.requestId = requestId;
			this.type = type;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/modifyDoctorRequest";
			RequestBody body = new FormEncodingBuilder().add("id", requestId)
					.add("type", String.valueOf(type)).build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						switch (type) {
						case 0:
							BaseRequestInfo oldRequest = getFriendRequest(requestId);
							if (null != oldRequest) {
								oldRequest.setState(RequestState.SUCCESS);
								// 发送一个欢迎消息
								String huanxinId = "doctor_"
										+ ((DoctorRequestInfo) oldRequest)
												.getDoctorId();
								// The doctor_ prefix selects the single-chat friend text in
								// sendWelcomeMessage.
								sendWelcomeMessage(huanxinId, null);
							}
							break;
						case 1:
							removeFriendRequest(requestId);
							break;
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 同意或拒绝患者请求
	 */
	private class ModifyPatientRequestTask extends
			AsyncTask<String, Void, String> {
		private String requestId;
		private int type;
		private CommonCallback mCallback;

		public ModifyPatientRequestTask(String requestId, int type,
				CommonCallback callback) {
			this.requestId = requestId;
			this.type = type;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/modifyPatientRequest";
			RequestBody body = new FormEncodingBuilder().add("id", requestId)
					.add("type", String.valueOf(type)).build();
			Request request = new Request.Builder().post(body).url(url).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						switch (type) {
						case 0:
							BaseRequestInfo oldRequest = getFriendRequest(requestId);
							if (null != oldRequest) {
								oldRequest.setState(RequestState.SUCCESS);
								// 发送一个欢迎消息
								String huanxinId = "user_"
										+ ((PatientRequestInfo) oldRequest)
												.getUserId();
								// The user_ prefix likewise selects the single-chat friend text,
								// sent to the patient's user id.
								sendWelcomeMessage(huanxinId, null);
							}
							break;
						case 1:
							removeFriendRequest(requestId);
							break;
						}

						// 刷新未处理请求数量
						new LoadUntreatFriendRequestCountTask(null)
								.doInBackground(new String[] {});
					}
					// The returned state is this request's own. The nested count refresh runs only
					// for patient requests, and its result is ignored.
					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 添加认识医生请求
	 */
	private class AddDoctorRequestTask extends AsyncTask<String, Void, String> {
		private String doctorId;
		private String note;
		private CommonCallback mCallback;

		public AddDoctorRequestTask(String doctorId, String note,
				CommonCallback callback) {
			this.doctorId = doctorId;
			this.note = note;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/addDoctorRequest";
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("doctor_id", doctorId);
			// The note form field is sent only when it is non-empty.
			if (null != note && note.length() > 0) {
				builder.add("note", note);
			}

			Request request = new Request.Builder().url(url)
					.post(builder.build()).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					// Success changes nothing locally; the doctor appears only once a later friend
					// load returns it.
					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 创建或编辑患者组
	 */
	private class CreateOrModifyPatientGroupTask extends
			AsyncTask<String, Void, String> {
		private String groupId;
		private String groupName;
		private List<String> patientIds;
		private CommonCallback mCallback;

		public CreateOrModifyPatientGroupTask(String groupId,
				String groupName, List<String> patientIds,
				CommonCallback callback) {
			this.groupId = groupId;
			this.groupName = groupName;
			this.patientIds = patientIds;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			// 兼容有id和无id两种
			String url = null;
			// A null group id chooses createGroup. Otherwise editMember is called, and the id is
			// also added to the form.
			if (groupId == null) {
				// 创建新组
				url = HttpClientManager.URL + "/Home/Doctor/createGroup";
			} else {
				// 编辑该组
				url = HttpClientManager.URL + "/Home/Doctor/editMember";
			}
			FormEncodingBuilder builder = new FormEncodingBuilder();
			if (groupId != null) {
				builder.add("id", groupId);
			}

			builder.add("name", groupName);

			// Patient ids travel as one JSON array string in the patient_id field, for example
			// ["7","9"].
			JSONArray ja_patients = new JSONArray();
			for (int i = 0; i < patientIds.size(); ++i) {
				ja_patients.put(patientIds.get(i));
			}
			builder.add("patient_id", ja_patients.toString());

			Request request = new Request.Builder().post(builder.build())
					.url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						// 更新组列表
						new LoadPatientGroupsTask(null)
								.doInBackground(new String[] {});

						// The group list has already been reloaded, replacing the list and the
						// table. For a new group, the reply's id is then added through
						// addPatientGroup, which replaces any same-id entry the reload already
						// brought, and that single row is written again.
						if (groupId == null) {
							// 更新目标组
							groupId = js.getString("id");
							PatientGroupInfo group = new PatientGroupInfo(
									groupId);
							group.setName(groupName);

							addPatientGroup(group);
							
							savePatientGroupToDB(group);
						}

						// 更新目标组中的患者
						new LoadPatientsByGroupIdTask(groupId, null)
								.doInBackground(new String[] {});

					}

					// The state reported is the create or edit call's own. The outcomes of the
					// nested group and member reloads are ignored, although the member reload also
					// rewrites the patients table.
					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 删除患者组
	 */
	private class DeletePatientGroupTask extends AsyncTask<String, Void, String> {
		private String groupId;
		private CommonCallback mCallback;

		public DeletePatientGroupTask(String groupId, CommonCallback callback) {
			this.groupId = groupId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctor/deleteGroup";
			RequestBody body = new FormEncodingBuilder().add("id", groupId)
					.build();
			Request request = new Request.Builder().post(body).url(url).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						// The group is dropped from memory and then its row from the table.
						deletePatientGroup(groupId);
						deletePatientGroupFromDB(groupId);
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 从患者组中删除患者
	 */
	private class DeleteFromPatientGroupTask extends
			AsyncTask<String, Void, String> {
		private String groupId;
		private String patientId;
		private CommonCallback mCallback;

		public DeleteFromPatientGroupTask(String groupId, String patientId,
				CommonCallback callback) {
			this.groupId = groupId;
			this.patientId = patientId;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL + "/Home/Doctor/deleteMember";
			RequestBody body = new FormEncodingBuilder().add("id", groupId)
					.add("patient_id", patientId).build();
			Request request = new Request.Builder().post(body).url(url).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						// A patient not in the cache changes only on the server.
						PatientInfo patient = getPatient(patientId);
						if (null != patient) {
							patient.removeGroupId(groupId);
							
							// REPLACE overwrites only this patient's row, so the rest of the table
							// is untouched.
							savePatientToDB(patient);
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/**
	 * 修改患者组
	 */
	private class ModifyPatientGroupTask extends AsyncTask<String, Void, String> {
		private String patientId;
		private List<PatientGroupInfo> patientGroups;
		private String newGroupName;
		private CommonCallback mCallback;

		public ModifyPatientGroupTask(String patientId,
				List<PatientGroupInfo> patientGroups, String newGroupName,
				CommonCallback callback) {
			this.patientId = patientId;
			this.patientGroups = patientGroups;
			this.newGroupName = newGroupName;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/modifyPatientGroup";

			// The chosen group ids are sent as one JSON array string in the "group" field.
			JSONArray ja_group_ids = new JSONArray();
			for (int i = 0; i < patientGroups.size(); ++i) {
				ja_group_ids.put(patientGroups.get(i).getId());
			}
			RequestBody body = new FormEncodingBuilder()
					.add("user_id", patientId)
					.add("group", ja_group_ids.toString()).build();
			Request request = new Request.Builder().post(body).url(url).build();

			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						PatientInfo patient = getPatient(patientId);
						if (null != patient) {
							// The cached patient's groups are reset to exactly the chosen list,
							// matching what was sent.
							patient.clearGroupIds();
							for (int i = 0; i < patientGroups.size(); ++i) {
								patient.addGroupId(patientGroups.get(i).getId());
							}

							if (patientId != null) {
								List<String> userIds = new ArrayList<String>();
								userIds.add(patientId);
								// The new group holds only this patient, and its state replaces
								// the assignment's. For example, an assignment that succeeds
								// followed by a create that fails reports the create's error.
								if (null != newGroupName) {
									state = new CreateOrModifyPatientGroupTask(
											null, newGroupName, userIds, null)
											.doInBackground(new String[] {});
								}
								
								// Saved after the create because that create's member reload
								// merges the new group id into this same cached patient, so the
								// stored row includes it. When the patient is not cached, neither
								// the create nor the save happens.
								savePatientToDB(patient);
							}
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	/** 设置患者重点关注 */
	private class SetPatientImportantTask extends
			AsyncTask<String, Void, String> {
		private String patientId;
		private int set;
		private CommonCallback mCallback;

		public SetPatientImportantTask(String patientId, int set,
				CommonCallback callback) {
			this.patientId = patientId;
			this.set = set;
			mCallback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = HttpClientManager.URL
					+ "/Home/Doctor/setPatientFocus";
			RequestBody body = new FormEncodingBuilder()
					.add("user_id", patientId)
					.add("set", String.valueOf(set)).build();
			Request request = new Request.Builder().post(body).url(url).build();
			try {
				Response response = HttpClientManager.getInstance()
						.getClient().newCall(request).execute();
				if (HttpURLConnection.HTTP_OK == response.code()) {
					String result = response.body().string();

					SupportJSONObject js = new SupportJSONObject(result);
					String state = js.getString("state");
					if ("0".equals(state)) {
						PatientInfo patient = getPatient(patientId);
						if (null != patient) {
							// Only a patient found in the cache is updated and rewritten in the
							// table.
							patient.setImportant(set == 1 ? true : false);
							
							savePatientToDB(patient);
						}
					}

					return state;
				}
				response.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ("0".equals(result)) {
				mCallback.onSuccess();
			} else {
				mCallback.onError(result);
			}
		}
	}

	// ------------------------------------------------------------------------------

	/**
	 * 刷新患者组
	 * 
	 * @param groups
	 *            患者组列表
	 */
	private void refreshPatientGroup(List<PatientGroupInfo> groups) {
		// Replaces the whole list under the write lock, so readers see either the old groups or
		// the new ones.
		try {
			mWriteLock.lock();

			mPatientGroups.clear();
			mPatientGroups.addAll(groups);
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 添加一个患者组
	 * 
	 * @param group
	 *            患者组
	 */
	private void addPatientGroup(PatientGroupInfo group) {
		try {
			mWriteLock.lock();
			// A group with the same id is removed first, so the new object ends up last and ids
			// stay unique.
			PatientGroupInfo oldGroup = getPatientGroup(group.getId());
			if (null != oldGroup) {
				mPatientGroups.remove(oldGroup);
			}
			mPatientGroups.add(group);
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 删除患者组
	 * 
	 * @param groupId
	 *            患者组ID
	 */
	private void deletePatientGroup(String groupId) {
		try {
			mWriteLock.lock();
			PatientGroupInfo group = getPatientGroup(groupId);
			if (null != group) {
				mPatientGroups.remove(group);
			}
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 添加一个患者，已存在的同ID患者将被替换
	 * 
	 * @param patient
	 *            患者信息
	 */
	private void addPatient(PatientInfo patient) {
		try {
			mWriteLock.lock();
			// A patient with the same id is replaced whole, unlike appendPatient, which merges
			// group ids. The new object goes to the end.
			PatientInfo oldPatient = getPatient(patient.getId());
			if (null != oldPatient) {
				mPatients.remove(oldPatient);
			}
			mPatients.add(patient);
		} finally {
			mWriteLock.unlock();
		}
	}

	/** 清空所有的患者 */
	private void clearPatients() {
		// Clears memory only; the patients table is left as is until the next save.
		try {
			mWriteLock.lock();
			mPatients.clear();
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 刷新医生好友
	 * 
	 * @param doctors
	 *            医生列表
	 */
	private void refreshDoctorFriends(List<DoctorInfo> doctors) {
		try {
			mWriteLock.lock();

			mDoctors.clear();
			mDoctors.addAll(doctors);
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 刷新推荐医生列表
	 * 
	 * @param doctors
	 *            医生列表
	 */
	private void refreshRecommendDoctors(List<DoctorInfo> doctors) {
		try {
			mWriteLock.lock();

			mRecommendDoctors.clear();
			mRecommendDoctors.addAll(doctors);
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 添加好友请求
	 * 
	 * @param request
	 *            好友请求
	 */
	private void addFriendRequest(BaseRequestInfo request) {
		// Null requests, for example from an unknown record_type, are skipped.
		if (null == request) {
			return;
		}

		try {
			mWriteLock.lock();
			// Replaces a same-id request, so reloading a page does not duplicate entries; the
			// fresh copy moves to the end.
			BaseRequestInfo oldRequest = getFriendRequest(request.getId());
			if (null != oldRequest) {
				mFriendRequests.remove(oldRequest);
			}
			mFriendRequests.add(request);
		} finally {
			mWriteLock.unlock();
		}
	}

	private void removeFriendRequest(String requestId) {
		try {
			mWriteLock.lock();
			BaseRequestInfo oldRequest = getFriendRequest(requestId);
			if (null != oldRequest) {
				mFriendRequests.remove(oldRequest);
			}
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 设置重要关注关系（不带服务设置）
	 * 
	 * @param patientId
	 *            患者ID
	 * @param important
	 *            是否重点关注
	 */
	private void setPatientImportant(String patientId, boolean important) {
		// Changes only the cached flag, with no server call and no database write.
		try {
			mWriteLock.lock();
			PatientInfo patient = getPatient(patientId);
			if (null != patient) {
				patient.setImportant(important);
			}
		} finally {
			mWriteLock.unlock();
		}
	}

	/**
	 * 构造
	 */
	private FriendManager() {
		// The user id comes from LoginManager at construction time, so a manager belongs to the
		// user logged in when it was built.
		setCurrentUserId(LoginManager.getInstance().getUserId());
	}

	private void setCurrentUserId(String userId) {
		mUserId = userId;

		// The database is opened per user id; the cached tables of different users are therefore
		// kept apart.
		mDatabase = DatabaseManager.getInstance().getOrCreateDatabase(mUserId);

		// Tables must exist before the loads below query them.
		initDB();

		// 首先加载一次群信息，并更新群列表
		loadPatientGroupsFromDB();

		// 然后加载成员信息，并将其加入到群成员列表中
		loadPatientsFromDB();
		
		// The cached doctor friends are loaded last; no listener is told about these loads.
		loadDoctorFriendsFromDB();
	}

	private void initDB() {
		if (mDatabase == null) {
			return;
		}

		String sql = null;

		// 创建群表
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUPS
				+ " (id TEXT PRIMARY KEY,name TEXT)";
		// IF NOT EXISTS leaves an existing table unchanged, so added columns never reach an
		// installed database. The positional REPLACE statements depend on these column orders.
		mDatabase.execSQL(sql);

		// 创建群成员表
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_PATIENTS
				+ " (id TEXT PRIMARY KEY,name TEXT,phone TEXT,sex INTEGER"
				+ ",birth INTEGER,height INTEGER,weight INTEGER"
				+ ",diagnosed TEXT,diagnosed_details TEXT,illness TEXT"
				+ ",allergy TEXT,is_important INTEGER,photo TEXT"
				+ ",group_ids TEXT)";
		mDatabase.execSQL(sql);

		// 医生表
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DOCTORS
				+ " (id TEXT PRIMARY KEY,name TEXT,hospital TEXT"
				+ ",department TEXT,position TEXT,sex INTEGER,good_at TEXT"
				+ ",is_authenticate INTEGER,avatar TEXT,introduce TEXT"
				+ ",phone TEXT,clinic_hours TEXT)";
		mDatabase.execSQL(sql);
	}
	
	/** 转义SQL字符串字面量中的单引号 */
	private String escapeSql(Object value) {
		// Doubles single quotes so a value cannot end the SQL literal early: O'Brien becomes
		// O''Brien. A null becomes the text "null", which the generators then turn into SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}
	
	// --------------------------------------------------------------------------------------
	
	private void loadPatientGroupsFromDB() {
		if (mDatabase == null) {
			return;
		}
		
		final String sql = "SELECT * FROM " + TABLE_GROUPS;
		// Reads every stored group. Each one goes through addPatientGroup, which takes the write
		// lock and replaces any group with the same id.
		Cursor cursor = mDatabase.rawQuery(sql, null);
		Log.e(TAG, "load groups = " + cursor.getCount());
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex("id"));
			PatientGroupInfo group = new PatientGroupInfo(id);
			group.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			
			addPatientGroup(group);
			Log.e(TAG, "group = " + group.getName());

		}
		cursor.close();
	}
	
	private String generateGroupInsertSql(PatientGroupInfo group) {
		String sql = "REPLACE INTO "
				+ TABLE_GROUPS
				+ " VALUES('" + escapeSql(group.getId())
				+ "','" + escapeSql(group.getName())
				+ "')";
		// A null field, escaped as 'null', becomes a bare NULL: a group with a null name gives
		// VALUES('5',null). A name whose text is exactly null is stored as NULL too.
		sql = sql.replace("'null'", "null");
		
		return sql;
	}
	
	private void savePatientGroupsToDB() {
		if (mDatabase == null) {
			return;
		}

		try {
			// Holds the read lock so mPatientGroups cannot change mid-write. The table is cleared
			// first, so it ends up matching the list exactly.
			mReadLock.lock();
			clearPatientGroupDB();

			String sql = null;
			for (int i = 0; i < mPatientGroups.size(); ++i) {
				PatientGroupInfo group = mPatientGroups.get(i);
				sql = generateGroupInsertSql(group);
				Log.e(TAG, "sql = " + sql);
				mDatabase.execSQL(sql);
			}
		} finally {
			mReadLock.unlock();
		}
	}
	
	private void savePatientGroupToDB(PatientGroupInfo group) {
		if (mDatabase == null) {
			return;
		}
		
		String sql = generateGroupInsertSql(group);
		mDatabase.execSQL(sql);
	}
	
	private void deletePatientGroupFromDB(String groupId) {
		if (mDatabase == null) {
			return;
		}
		
		// Deletes by id, with the id escaped inside the quoted literal.
		String sql = "DELETE FROM " + TABLE_GROUPS + " WHERE id = '" + escapeSql(groupId) + "'";
		mDatabase.execSQL(sql);
	}
	
	private void clearPatientGroupDB() {
		if (mDatabase == null) {
			return;
		}

		String sql = "DELETE FROM " + TABLE_GROUPS;
		Log.e(TAG, "sql = " + sql);
		mDatabase.execSQL(sql);
	}
	
	// --------------------------------------------------------------------------------------
	
	private void loadPatientsFromDB() {
		if (mDatabase == null) {
			return;
		}
		
		try {
			// Holds the write lock for the whole load. addPatient re-enters it for each row, and
			// getPatient takes the read lock inside it.
			mWriteLock.lock();
			final String sql = "SELECT * FROM " + TABLE_PATIENTS;
			Cursor cursor = mDatabase.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				PatientInfo patient = new PatientInfo(id);
				patient.setName(cursor.getString(cursor.getColumnIndex("name")));
				patient.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
				patient.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
				patient.setBirth(cursor.getLong(cursor.getColumnIndex("birth")));
				patient.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
				patient.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
				patient.setDiagnosed(cursor.getString(cursor.getColumnIndex("diagnosed")));
				patient.setDiagnosedDetails(cursor.getString(cursor.getColumnIndex("diagnosed_details")));
				patient.setIllness(cursor.getString(cursor.getColumnIndex("illness")));
				patient.setAllergy(cursor.getString(cursor.getColumnIndex("allergy")));
				// is_important is stored as 1 or 0; any other value reads as false.
				patient.setImportant(cursor.getInt(cursor.getColumnIndex("is_important")) == 1);
				patient.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
				// group_ids holds a JSON array of ids. A row that fails to parse ends the loop
				// through the catch, so the rows after it are not loaded.
				JSONArray ja_groups = new JSONArray(cursor.getString(cursor.getColumnIndex("group_ids")));
				for (int i = 0; i < ja_groups.length(); ++i) {
					patient.addGroupId(ja_groups.getString(i));
				}
				
				addPatient(patient);

			}
			cursor.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			mWriteLock.unlock();
		}
	}
	
	/**
	 * Builds 14 quoted values in the exact column order of the patients table; the group ids are
	 * stored as JSON array text.
	 */
	private String generatePatientInsertSql(PatientInfo patient) {
		JSONArray ja_groups = new JSONArray();
		List<String> groups = patient.getGroupIds();
		for (int i = 0; i < groups.size(); ++i) {
			ja_groups.put(groups.get(i));
		}
		String sql = "REPLACE INTO "
				+ TABLE_PATIENTS
				+ " VALUES('" + escapeSql(patient.getId())
				+ "','" + escapeSql(patient.getName())
				+ "','" + escapeSql(patient.getPhone())
				+ "','" + patient.getSex()
				+ "','" + patient.getBirth()
				+ "','" + patient.getHeight()
				+ "','" + patient.getWeight()
				+ "','" + escapeSql(patient.getDiagnosed())
				+ "','" + escapeSql(patient.getDiagnosedDetails())
				+ "','" + escapeSql(patient.getIllness())
				+ "','" + escapeSql(patient.getAllergy())
				+ "','" + (patient.isImportant() ? "1" : "0")
				+ "','" + escapeSql(patient.getPhoto())
				+ "','" + escapeSql(ja_groups.toString())
				+ "')";
		sql = sql.replace("'null'", "null");
		
		return sql;
	}
	
	private void savePatientToDB(PatientInfo patient) {
		if (mDatabase == null) {
			return;
		}
		
		String sql = generatePatientInsertSql(patient);
		mDatabase.execSQL(sql);
	}
	
	private void savePatientsToDB() {
		if (mDatabase == null) {
			return;
		}

		try {
			mReadLock.lock();
			// Clears the table first, so patients dropped from memory also disappear from the
			// database.
			clearPatientsDB();
			
			String sql = null;
			for (int i = 0; i < mPatients.size(); ++i) {
				PatientInfo patient = mPatients.get(i);
				sql = generatePatientInsertSql(patient);
				mDatabase.execSQL(sql);
			}
		} finally {
			mReadLock.unlock();
		}
	}
	
	private void clearPatientsDB() {
		if (mDatabase == null) {
			return;
		}

		String sql = "DELETE FROM " + TABLE_PATIENTS;
		mDatabase.execSQL(sql);
	}
	
	// --------------------------------------------------------------------------------------
	
	private void loadDoctorFriendsFromDB() {
		if (mDatabase == null) {
			return;
		}
		
		final String sql = "SELECT * FROM " + TABLE_DOCTORS;
		Cursor cursor = mDatabase.rawQuery(sql, null);
		// Collects all the rows first and then replaces mDoctors in one locked step.
		List<DoctorInfo> doctors = new ArrayList<>();
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex("id"));
			DoctorInfo doctor = new DoctorInfo(id);
			doctor.setName(cursor.getString(cursor.getColumnIndex("name")));
			doctor.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
			doctor.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
			doctor.setPosition(cursor.getString(cursor.getColumnIndex("position")));
			doctor.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			doctor.setGood_at(cursor.getString(cursor.getColumnIndex("good_at")));
			doctor.setIs_authenticate(cursor.getInt(cursor.getColumnIndex("is_authenticate")));
			doctor.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
			doctor.setIntroduce(cursor.getString(cursor.getColumnIndex("introduce")));
			doctor.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			doctor.setClinicHours(cursor.getString(cursor.getColumnIndex("clinic_hours")));

			doctors.add(doctor);
		}
		
		refreshDoctorFriends(doctors);
		
		cursor.close();
	}
	
	/**
	 * Builds 12 values in the doctors table's column order; sex and is_authenticate are quoted
	 * numbers.
	 */
	private String generateDoctorFriendInsertSql(DoctorInfo doctor) {
		String sql = "REPLACE INTO "
				+ TABLE_DOCTORS
				+ " VALUES('" + escapeSql(doctor.getId())
				+ "','" + escapeSql(doctor.getName())
				+ "','" + escapeSql(doctor.getHospital())
				+ "','" + escapeSql(doctor.getDepartment())
				+ "','" + escapeSql(doctor.getPosition())
				+ "','" + doctor.getSex()
				+ "','" + escapeSql(doctor.getGood_at())
				+ "','" + doctor.getIs_authenticate()
				+ "','" + escapeSql(doctor.getAvatar())
				+ "','" + escapeSql(doctor.getIntroduce())
				+ "','" + escapeSql(doctor.getPhone())
				+ "','" + escapeSql(doctor.getClinicHours())
				+ "')";
		sql = sql.replace("'null'", "null");
		
		return sql;
	}
	
	private void saveDoctorFriendsToDB() {
		if (mDatabase == null) {
			return;
		}

		try {
			mReadLock.lock();
			// Holds the read lock while writing, so mDoctors stays stable; the table is cleared
			// first and then refilled.
			clearDoctorFriendsDB();
			
			String sql = null;
			for (int i = 0; i < mDoctors.size(); ++i) {
				DoctorInfo doctor = mDoctors.get(i);
				sql = generateDoctorFriendInsertSql(doctor);
				mDatabase.execSQL(sql);
			}
		} finally {
			mReadLock.unlock();
		}
	}
	
	private void clearDoctorFriendsDB() {
		if (mDatabase == null) {
			return;
		}

		String sql = "DELETE FROM " + TABLE_DOCTORS;
		mDatabase.execSQL(sql);
	}
	
	// --------------------------------------------------------------------------------------
	
	private void sendWelcomeMessage(String huanxinId, String name) {
		// The id prefix decides the kind of message: doctor_ or user_ means a new friend in a
		// single chat, and anything else is treated as a chat group id.
		String content = null;
		boolean isChatGroup = false;
		// 发送一个欢迎消息
		if (huanxinId.startsWith("doctor_") || huanxinId.startsWith("user_")) {
			content = "我已经通过您的医生验证信息！" + "可以开启在线问诊啦~";
		} else {
			// The group notice names both this doctor and the accepted applicant.
			content = SelfInfoManager.getInstance().getMyName() + " 同意了 " + name + " 的加群申请";
			isChatGroup = true;
		}
		// The message is created for a single chat; it is switched to group chat only for group
		// ids.
		EMMessage message = EMMessage.createTxtSendMessage(content, huanxinId);
		if (isChatGroup) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		// Every welcome message carries the newFriend attribute, so receivers can tell it apart
		// from ordinary chat.
		message.setAttribute("newFriend", "newFriend");
		EMClient.getInstance().chatManager()
				.sendMessage(message);
	}
	

}
