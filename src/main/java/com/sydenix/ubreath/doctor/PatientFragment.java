/*
 * Shows the doctor's contacts as an expandable list: a search row, a bar with friend-request,
 * chat-group and group-management entries, the doctor team, the important patients, then each
 * patient group, with the default group (id "0") last. setUpFriends copies the cached groups,
 * patients and doctors from ClientManager into the fragment's own lists and tells the adapter to
 * redraw. refreshFriends and refreshFriendRequest ask ClientManager to reload and call back into
 * the setUp methods on success. Redraws are also triggered by pull-to-refresh, by FriendManager's
 * change listener, by onStart and by OK results from activities started here. Row taps open
 * ChatActivity with a "doctor_" or "user_" prefixed id, and the slide-out delete button removes a
 * patient from the important list or from a custom group.
 */
package com.sydenix.ubreath.doctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.conversation.SearchFriendsAndGroupsActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.FriendManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.patients.ChatGroupsActivity;
import com.sydenix.ubreath.doctor.patients.FriendRequestActivity;
import com.sydenix.ubreath.doctor.patients.PatientGroupManageActivity;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.Pull2LoadExpandableListView;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PatientFragment extends Fragment {
	/**
	 * Request codes for startActivityForResult; onActivityResult maps each one to the refresh it
	 * needs when the started activity returns RESULT_OK.
	 */
	private static final int REQ_CODE_PATIENT_GROUP_MANAGE = 1;
	private static final int REQ_CODE_CHAT = 2;
	private static final int REQ_CODE_FRIEND_REQUEST = 3;
	private static final int REQ_CODE_SEARCH = 4;
	
	private Pull2LoadExpandableListView patientsListView;
	private PatientsAdapter mAdapter;
	private View mView;
	/**
	 * These four views belong to the manager bar row and are only assigned when the adapter
	 * inflates that row in getManagerBarView; until then untreatFriendRequestTextView stays null.
	 */
	private TextView untreatFriendRequestTextView;
	private View myChatGroupLayout;
	private View friendRequestLayout;
	private View groupManageLayout;
	
	/**
	 * The adapter reads these lists directly, so setUpFriends clears and refills them in place
	 * rather than replacing them.
	 */
	private List<DoctorInfo> mDoctors = new ArrayList<DoctorInfo>();
	private List<PatientInfo> mImportantPatients = new ArrayList<PatientInfo>();
	/**
	 * Custom groups in ClientManager's order, followed by the default group; adapter group
	 * position p from 4 upward maps to index p − 4 here.
	 */
	private List<PatientGroup> mGroups = new ArrayList<PatientGroup>();
	/**
	 * Held so the same instance can be removed in onDestroy; non-null means it is currently
	 * registered with FriendManager.
	 */
	private FriendManager.OnFriendsChangedListener mOnFriendsChangedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order below matters: initView creates mAdapter, which setUpFriends in initData
		// redraws through setUpView, and the list view must exist before initOnAction attaches its
		// listeners.
		mView = inflater.inflate(R.layout.fragment_patient, container, false);
		initView();
		initOnAction();
		initData();
		initListeners();

		// 状态栏
		View v = mView.findViewById(R.id.v_status);
		// The placeholder's params are cast to LinearLayout.LayoutParams, so it must sit in a
		// LinearLayout; on API 19 and up it takes the height of the system's status_bar_height
		// dimension, and on older versions it is hidden.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= 19) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			lp.height = getResources().getDimensionPixelSize(resourceId);
			v.setLayoutParams(lp);
		} else {
			v.setVisibility(View.GONE);
		}

		return mView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Re-reads the cached data whenever the fragment starts, so changes made while another
		// screen was in front show without a network reload.
		setUpView();
		setUpFriendRequest();
		setUpFriends();
	}
	
	@Override
	public void onDestroy() {
		// Unregistering here keeps FriendManager from calling setUpFriends on a destroyed
		// fragment.
		releaseListeners();
		super.onDestroy();
	}
	
	/**
	 * 设置listener
	 */
	private void initListeners() {
		// The null check registers the listener only once, even if onCreateView runs again for a
		// new view.
		if (mOnFriendsChangedListener == null) {
			mOnFriendsChangedListener = new FriendManager.OnFriendsChangedListener() {
				@Override
				public void onFriendChanged() {
					// Rebuilds from ClientManager's cache only; nothing is fetched from the server
					// here.
					setUpFriends();
				}
			};
			
			FriendManager.getInstance().addOnFriendsChangedListener(mOnFriendsChangedListener);
		}
	}
	
	/**
	 * 释放listener
	 */
	private void releaseListeners() {
		if (mOnFriendsChangedListener != null) {
			FriendManager.getInstance().removeOnFriendsChangedListener(mOnFriendsChangedListener);
			mOnFriendsChangedListener = null;
		}
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initView() {
		patientsListView = (Pull2LoadExpandableListView)mView.findViewById(R.id.lv_patients);
		patientsListView.setPullMode(2);
		mAdapter = new PatientsAdapter();
		patientsListView.setAdapter(mAdapter);
	}
	
	/**
	 * 绑定点击等事件各事件
	 */
	private void initOnAction() {
		patientsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// getChildType picks the id prefix: doctor rows open a chat keyed "doctor_<id>",
				// patient rows "user_<id>"; returning true marks the click as handled.
				switch (mAdapter.getChildType(groupPosition, childPosition)) {
				case PatientsAdapter.CHILD_TYPE_DOCTOR:
					DoctorInfo doctor = (DoctorInfo) mAdapter.getChild(groupPosition, childPosition);
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("userId", "doctor_" + doctor.getId());
					startActivity(intent);
					break;
				case PatientsAdapter.CHILD_TYPE_PATIENT:
					PatientInfo patient = (PatientInfo) mAdapter.getChild(groupPosition, childPosition);
					intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("userId", "user_" + patient.getId());
					startActivity(intent);
					break;
				}
				return true;
			}
		});
		
		patientsListView.setOnPull2RefreshListener(new Pull2LoadExpandableListView.OnPull2RefreshListener() {
			@Override
			public void onPullHeaderReleased() {
				// Pulling the header reloads both the friends and the request count;
				// refreshFriends ends the header's loading state in either of its callbacks.
				refreshFriends();
				refreshFriendRequest();
			}
			
			@Override
			public void onPullFooterReleased() {}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Shows whatever ClientManager already caches first, then requests fresh data that redraws
		// again once it arrives.
		setUpFriends();
		refreshFriends();
		refreshFriendRequest();
	}
	
	/**
	 * 刷新好友列表
	 */
	private void refreshFriends() {
		ClientManager.getInstance().loadAllFriends(new CommonCallback() {
			@Override
			public void onSuccess() {
				// finishLoadingHeader is called on success and on error alike, so the pull header
				// never stays in its loading state after a refresh.
				patientsListView.finishLoadingHeader();
				setUpFriends();
			}
			
			@Override
			public void onError(String state) {
				patientsListView.finishLoadingHeader();
				// StateCodeUtils.alert is given the returned state code and the host activity to
				// report the failure.
				StateCodeUtils.alert(state, getActivity());
			}
		});
	}
	
	/**
	 * 刷新好友申请
	 */
	private void refreshFriendRequest() {
		ClientManager.getInstance().loadUntreatedFriendRequestCount(new CommonCallback() {
			@Override
			public void onSuccess() {
				// Only the badge is updated; setUpFriendRequest reads the count back from
				// ClientManager.
				setUpFriendRequest();
			}
			
			@Override
			public void onError(String state) {
				StateCodeUtils.alert(state, getActivity());
			}
		});
	}
	
	/**
	 * 更新好友列表
	 */
	synchronized private void setUpFriends() {
		/**
		 * 显示出的顺序
		 * 用户自定义组
		 * 用户自定义组
		 * ...
		 * 默认组（无分组）
		 */
		mGroups.clear();
		// Every group except id "0" is added in the order ClientManager returns it, each paired
		// with its patient list from getPatients.
		List<PatientGroupInfo> groupInfos = ClientManager.getInstance().getPatientGroups();
		for (int i = 0; i < groupInfos.size(); i++) {
			if (!"0".equals(groupInfos.get(i).getId())) {
				PatientGroup patientGroup = new PatientGroup();
				patientGroup.groupInfo = groupInfos.get(i);
				patientGroup.patients = ClientManager.getInstance().getPatients(patientGroup.groupInfo.getId());
				mGroups.add(patientGroup);
			}
		}
		
		// 默认组（无分组），ID=0
		PatientGroup patientGroup = new PatientGroup();
		// The default group is appended last, and only when ClientManager knows a group with id
		// "0"; with three custom groups plus the default, mGroups holds four entries and the list
		// shows 4 + 4 = 8 group rows.
		patientGroup.groupInfo = ClientManager.getInstance().getPatientGroup("0");
		patientGroup.patients = ClientManager.getInstance().getPatients("0");
		if (patientGroup.groupInfo != null) {
			mGroups.add(patientGroup);
		}
		
		// Important patients and doctor friends are copied into the fragment's own lists, so the
		// adapter keeps the same list objects across rebuilds.
		mImportantPatients.clear();
		mImportantPatients.addAll(ClientManager.getInstance().getImportantPatients());
		
		mDoctors.clear();
		mDoctors.addAll(ClientManager.getInstance().getDoctorFriends());
		
		// The redraw happens only after all four lists are rebuilt, so the adapter never draws a
		// half-filled state from this call.
		setUpView();
	}
	
	/**
	 * The three synchronized setUp methods share the fragment's monitor, so a list rebuild and a
	 * redraw can't run at once from two threads.
	 */
	synchronized private void setUpView() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 更新好友申请信息
	 */
	synchronized private void setUpFriendRequest() {
		// Does nothing until the manager bar row has been inflated; getManagerBarView calls this
		// again right after it assigns the badge view.
		if (untreatFriendRequestTextView != null) {
			int untreatFriendRequestCount = ClientManager.getInstance().getUntreatFriendRequestCount();
			// Example: 150 shows "99+", 7 shows "7", and 0 or a negative count hides the badge.
			if (untreatFriendRequestCount > 99) {
				untreatFriendRequestTextView.setText("99+");
				untreatFriendRequestTextView.setVisibility(View.VISIBLE);
			} else if (untreatFriendRequestCount > 0) {
				untreatFriendRequestTextView.setText(String.format("%d", untreatFriendRequestCount));
				untreatFriendRequestTextView.setVisibility(View.VISIBLE);
			} else {
				untreatFriendRequestTextView.setVisibility(View.GONE);
			}
			
			// The same count is handed to MainActivity; the host activity must be a MainActivity
			// for this cast to succeed.
			if (getActivity() != null) {
				((MainActivity)getActivity()).setUntreatFriendRequestCount(untreatFriendRequestCount);
			}
		}
	}
	
	/**
	 * 设置是否为重点患者
	 * @param patientId 患者ID
	 * @param important 是否是重点患者
	 */
	private void setPatientImportant(String patientId, boolean important) {
		// On success the whole friend list is reloaded, so the patient's place in the important
		// group updates on screen.
		ClientManager.getInstance().setPatientImportant(patientId, important, new CommonCallback() {
			@Override
			public void onSuccess() {
				refreshFriends();
			}
			
			@Override
			public void onError(String state) {
				StateCodeUtils.alert(state, getActivity());
			}
		});
	}
	
	/**
	 * 从患者组中删除患者
	 * @param groupId 患者组ID
	 * @param patientId 患者ID
	 */
	private void deleteFromPatientGroup(String groupId, String patientId) {
		// On success the friend list is reloaded, so the patient disappears from that group's row
		// count and children.
		ClientManager.getInstance().deleteFromPatientGroup(groupId, patientId, new CommonCallback() {
			@Override
			public void onSuccess() {
				refreshFriends();
			}
			
			@Override
			public void onError(String state) {
				StateCodeUtils.alert(state, getActivity());
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK returns are acted on; cancelled screens change nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		case REQ_CODE_PATIENT_GROUP_MANAGE:
			// Group management and chat only change data ClientManager already holds, so a local
			// rebuild is enough, while a handled friend request needs both the count and the
			// friend list fetched again.
			setUpFriends();
			break;
		case REQ_CODE_CHAT:
			setUpFriends();
			break;
		case REQ_CODE_FRIEND_REQUEST:
			refreshFriendRequest();
			refreshFriends();
			break;
		case REQ_CODE_SEARCH:
			// The search screen returns the chat id in "huanxin_id" and, for a group, type
			// "group", which opens the chat with chatType 2.
			String huanxinId = data.getStringExtra("huanxin_id");
			String type = data.getStringExtra("type");
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("userId", huanxinId);
			if ("group".equals(type)) {
				intent.putExtra("chatType", 2);
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
		}
	}
	
	/**
	 * Pairs a group's info with its patients; groupInfo gives the header name and the group id
	 * sent when a patient is deleted from it.
	 */
	private class PatientGroup {
		private PatientGroupInfo groupInfo;
		private List<PatientInfo> patients = new ArrayList<PatientInfo>();
	}

	/**
	 * Group rows 0 to 3 are fixed (search, manager bar, doctors, important patients) and every
	 * position from 4 upward is mGroups.get(position − 4); only the doctor, important and patient
	 * group rows have children.
	 */
	private class PatientsAdapter extends BaseExpandableListAdapter {
		/**
		 * Group view types run 0 to 4, one per kind of group row, and GROUP_TYPE_COUNT reports
		 * five of them for view recycling.
		 */
		private static final int GROUP_TYPE_SEARCH = 0;
		private static final int GROUP_TYPE_MANAGER = 1;
		private static final int GROUP_TYPE_DOCTORS = 2;
		private static final int GROUP_TYPE_IMPORTANT = 3;
		private static final int GROUP_TYPE_COMMON = 4;
		private static final int GROUP_TYPE_COUNT = 5;
		
		/**
		 * getChildType returns 5 for doctors, 6 for patients and 0 otherwise; getChildTypeCount
		 * reports 7.
		 */
		private static final int CHILD_TYPE_DOCTOR = 5;
		private static final int CHILD_TYPE_PATIENT = 6;
		private static final int CHILD_TYPE_COUNT = 7;
		
		/**
		 * One instance of each listener is shared by all rows; tags on the clicked view tell it
		 * which item was hit.
		 */
		private View.OnClickListener mSlideViewClickListener = new OnSlideViewClickListener();
		private View.OnClickListener mDeleteClickListener = new OnDeleteClickListener();

		@Override
		public int getGroupCount() {
			// Four fixed rows plus one per patient group, e.g. two groups give 6.
			return mGroups.size() + 4;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTORS:
				return mDoctors.size();
			case GROUP_TYPE_IMPORTANT:
				return mImportantPatients.size();
			case GROUP_TYPE_COMMON:
				// Position 4 is mGroups.get(0), position 5 is mGroups.get(1), and so on.
				PatientGroup patientGroup = mGroups.get(groupPosition - 4);
				return patientGroup.patients.size();
			default:
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_SEARCH:
				// The search and manager rows have no data object, so fixed strings are returned
				// and getGroupId still has something to hash.
				return "search";
			case GROUP_TYPE_MANAGER:
				return "manager";
			case GROUP_TYPE_DOCTORS:
				return mDoctors;
			case GROUP_TYPE_IMPORTANT:
				return mImportantPatients;
			case GROUP_TYPE_COMMON:
				return mGroups.get(groupPosition - 4);
			}
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTORS:
				return mDoctors.get(childPosition);
			case GROUP_TYPE_IMPORTANT:
				return mImportantPatients.get(childPosition);
			case GROUP_TYPE_COMMON:
				PatientGroup patientGroup = mGroups.get(groupPosition - 4);
				return patientGroup.patients.get(childPosition);
			}
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
		    // Ids come from the item's hashCode; with hasStableIds false the list doesn't count on
		    // them staying the same across data changes.
		    return getGroup(groupPosition).hashCode();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
		    return getChild(groupPosition, childPosition).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getGroupTypeCount() {
			return GROUP_TYPE_COUNT;
		}
		
		@Override
		public int getGroupType(int groupPosition) {
			// Positions 0 to 3 are the fixed rows; everything else is a custom or default patient
			// group.
			switch (groupPosition) {
			case 0:return GROUP_TYPE_SEARCH;
			case 1:return GROUP_TYPE_MANAGER;
			case 2:return GROUP_TYPE_DOCTORS;
			case 3:return GROUP_TYPE_IMPORTANT;
			default:
				return GROUP_TYPE_COMMON;
			}
		}
		
		@Override
		public int getChildTypeCount() {
			return CHILD_TYPE_COUNT;
		}
		
		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Important and patient group children are both PatientInfo and share the patient row
			// layout.
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTORS:
				return CHILD_TYPE_DOCTOR;
			case GROUP_TYPE_COMMON:
			case GROUP_TYPE_IMPORTANT:
				return CHILD_TYPE_PATIENT;
			default:
				return 0;
			}
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_SEARCH:
				return getSearchView(groupPosition, isExpanded, convertView, parent);
			case GROUP_TYPE_MANAGER:
				return getManagerBarView(groupPosition, isExpanded, convertView, parent);
			case GROUP_TYPE_DOCTORS:
				return getDoctorGroupView(groupPosition, isExpanded, convertView, parent);
			case GROUP_TYPE_IMPORTANT:
				return getImportantGroupView(groupPosition, isExpanded, convertView, parent);
			case GROUP_TYPE_COMMON:
				return getPatientGroupView(groupPosition, isExpanded, convertView, parent);
			}
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Only doctor and patient children exist; the fallback covers child types that have no
			// row layout.
			switch (getChildType(groupPosition, childPosition)) {
			case CHILD_TYPE_DOCTOR:
				return getDoctorChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			case CHILD_TYPE_PATIENT:
				return getPatientChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for ExpandableListView to deliver onChildClick.
			return true;
		}
		
		/**
		 * Holders are kept as each row's tag so recycled rows skip findViewById.
		 */
		private class GroupViewHolder {
			private TextView titleTextView;
			private ImageView expandIconImageView;
		}
		
		private class DoctorViewHolder {
			private ImageView avatarImageView;
			private TextView nameTextView;
			private TextView contentTextView;
			private View contentLayout;
			private View splitEndView;
			private View splitMiddleView;
		}
		
		private class PatientViewHolder {
			private ImageView avatarImageView;
			private TextView nameTextView;
			private TextView contentTextView;
			private View contentLayout;
			private View splitEndView;
			private View splitMiddleView;
			private TextView deleteTextView;
		}
		
		private View getSearchView(int groupPostion, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The search row has no changing content, so it is only set up on first inflation
				// and a recycled view keeps its click listener.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.groupitem_search, null);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), SearchFriendsAndGroupsActivity.class);
						startActivityForResult(intent, REQ_CODE_SEARCH);
						getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					}
				});
			}
			return convertView;
		}
		
		private View getManagerBarView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.groupitem_friends_manage, null);
				// The bar's views are stored on the fragment so setUpFriendRequest can update the
				// badge later from outside the adapter.
				friendRequestLayout = convertView.findViewById(R.id.ll_friend_request);
				myChatGroupLayout = convertView.findViewById(R.id.ll_my_chat_group);
				groupManageLayout = convertView.findViewById(R.id.ll_group_manage);
				untreatFriendRequestTextView = (TextView)convertView.findViewById(R.id.tv_untreat_friend_request);
				
				friendRequestLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), FriendRequestActivity.class);
						// Started for result, so an OK return reloads both the request count and
						// the friend list.
						startActivityForResult(intent, REQ_CODE_FRIEND_REQUEST);
					}
				});
				
				myChatGroupLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ChatGroupsActivity.class);
						startActivity(intent);
					}
				});
				
				groupManageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), PatientGroupManageActivity.class);
						// Started for result, so an OK return rebuilds the list through
						// setUpFriends.
						startActivityForResult(intent, REQ_CODE_PATIENT_GROUP_MANAGE);
					}
				});
				
				// The badge view was null until now, so any count loaded earlier is shown here.
				setUpFriendRequest();
			}
			return convertView;
		}
		
		private View getDoctorGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.groupitem_patient_group, null);
				holder = new GroupViewHolder();
				holder.titleTextView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.expandIconImageView = (ImageView)convertView.findViewById(R.id.iv_expand_icon);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			// The title carries the group size, e.g. three doctors give "医生团队 (3)".
			holder.titleTextView.setText("医生团队 (" + mDoctors.size() + ")");
			if (isExpanded) {
				holder.expandIconImageView.setImageResource(R.drawable.icon_expanded);
			} else {
				holder.expandIconImageView.setImageResource(R.drawable.icon_unexpanded);
			}
			
			return convertView;
		}
		
		private View getImportantGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.groupitem_patient_group, null);
				holder = new GroupViewHolder();
				holder.titleTextView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.expandIconImageView = (ImageView)convertView.findViewById(R.id.iv_expand_icon);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			holder.titleTextView.setText("重点患者 (" + mImportantPatients.size() + ")");
			if (isExpanded) {
				holder.expandIconImageView.setImageResource(R.drawable.icon_expanded);
			} else {
				holder.expandIconImageView.setImageResource(R.drawable.icon_unexpanded);
			}
			
			return convertView;
		}
		
		private View getPatientGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.groupitem_patient_group, null);
				holder = new GroupViewHolder();
				holder.titleTextView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.expandIconImageView = (ImageView)convertView.findViewById(R.id.iv_expand_icon);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			// Position p maps to mGroups index p − 4; the title is the group name followed by its
			// patient count in brackets.
			PatientGroup patientGroup = mGroups.get(groupPosition - 4);
			Log.e("PatientF", "group = " + patientGroup.groupInfo);
			holder.titleTextView.setText(patientGroup.groupInfo.getName() + " (" + patientGroup.patients.size() + ")");
			if (isExpanded) {
				holder.expandIconImageView.setImageResource(R.drawable.icon_expanded);
			} else {
				holder.expandIconImageView.setImageResource(R.drawable.icon_unexpanded);
			}
			
			return convertView;
		}
		
		private View getDoctorChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			DoctorViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_doctor, null);
				holder = new DoctorViewHolder();
				holder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
				holder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
				holder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
				holder.splitEndView = (View)convertView.findViewById(R.id.v_split_end);
				holder.splitMiddleView = (View)convertView.findViewById(R.id.v_split_middle);
				holder.contentLayout = convertView.findViewById(R.id.rl_content);
				// Doctor rows take clicks on the content area, whose tag is set below to
				// "doctor_<id>".
				holder.contentLayout.setOnClickListener(mSlideViewClickListener);
				convertView.setTag(holder);
			} else {
				holder = (DoctorViewHolder)convertView.getTag();
			}
			
			DoctorInfo doctorInfo = mDoctors.get(childPosition);
			
			// UserNickandAvatarLoader is given the prefixed id as its key and fills the avatar
			// view and the name view.
			UserNickandAvatarLoader
				.with(getActivity())
				.client(HttpClientManager.getInstance().getClient())
				.key("doctor_" + doctorInfo.getId())
				.avatar(holder.avatarImageView)
				.into(holder.nameTextView);
			
			StringBuilder sb = new StringBuilder();
			// The subtitle is department, position and hospital separated by single spaces.
			sb.append(doctorInfo.getDepartment()).append(" ").append(doctorInfo.getPosition())
				.append(" ").append(doctorInfo.getHospital());
			holder.contentTextView.setText(sb.toString());
			// OnSlideViewClickListener reads this tag to open the chat.
			holder.contentLayout.setTag("doctor_" + doctorInfo.getId());
			
			// The end divider shows under the group's last child and the middle one under every
			// other child.
			if (isLastChild) {
				holder.splitEndView.setVisibility(View.VISIBLE);
				holder.splitMiddleView.setVisibility(View.GONE);
			} else {
				holder.splitEndView.setVisibility(View.GONE);
				holder.splitMiddleView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		private View getPatientChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			PatientViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_patient, null);
				holder = new PatientViewHolder();
				holder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
				holder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
				holder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
				holder.splitEndView = (View)convertView.findViewById(R.id.v_split_end);
				holder.splitMiddleView = (View)convertView.findViewById(R.id.v_split_middle);
				holder.deleteTextView = (TextView)convertView.findViewById(R.id.tv_delete);
				holder.contentLayout = (View)convertView.findViewById(R.id.rl_content);
				// Patient rows take clicks on the whole row, which is a SlideView; the listener
				// then reaches the id through the holder's contentLayout tag.
				convertView.setOnClickListener(mSlideViewClickListener);
				holder.deleteTextView.setOnClickListener(mDeleteClickListener);
				convertView.setTag(holder);
			} else {
				holder = (PatientViewHolder)convertView.getTag();
			}
			
			PatientInfo patientInfo;
			// Important patients can always slide; rows of the default group (id "0") have sliding
			// turned off, and rows of custom groups have it on.
			switch (getGroupType(groupPosition)) {
			case PatientsAdapter.GROUP_TYPE_IMPORTANT:
				patientInfo = mImportantPatients.get(childPosition);
				((SlideView)convertView).setSlidable(true);
				break;
			default:
				PatientGroup patientGroup = mGroups.get(groupPosition - 4);
				patientInfo = patientGroup.patients.get(childPosition);
				if ("0".equals(patientGroup.groupInfo.getId())) {
					((SlideView)convertView).setSlidable(false);
				} else {
					((SlideView)convertView).setSlidable(true);
				}
				break;
			}
			
			UserNickandAvatarLoader
				.with(getActivity())
				.client(HttpClientManager.getInstance().getClient())
				.key("user_" + patientInfo.getId())
				.avatar(holder.avatarImageView)
				.into(holder.nameTextView);
			
			StringBuilder sb = new StringBuilder();
			// Sex 0 is shown as 男; 1 and any other value as 女.
			switch (patientInfo.getSex()) {
			case 0:
				sb.append("男").append(" ");
				break;
			case 1:
			default:
				sb.append("女").append(" ");
				break;
			}
			
			Calendar birth = Calendar.getInstance();
			// getBirth is treated as seconds and multiplied as a long to get milliseconds.
			birth.setTimeInMillis(patientInfo.getBirth() * 1000L);
			// Age counts the birth year as 1: born in the current year gives 1, born the year
			// before gives 2, and a result of 0 or less, as for a birth year ahead of the current
			// one, is raised to 1.
			int age = Calendar.getInstance().get(Calendar.YEAR) - birth.get(Calendar.YEAR) + 1;
			if (age <= 0) {
				age = 1;
			}
			sb.append(age).append("岁").append(" ");
			
			// The history is appended only when present, so a patient without one shows sex and
			// age only.
			if (patientInfo.getIllness() != null) {
				sb.append("患病史: ").append(patientInfo.getIllness());
			}
			
			holder.contentTextView.setText(sb.toString());
			holder.contentLayout.setTag("user_" + patientInfo.getId());
			// Positions are written as "group,child", e.g. "5,2", for OnDeleteClickListener to
			// parse; they are rewritten on every bind because rows are recycled.
			holder.deleteTextView.setTag(String.format("%d,%d", groupPosition, childPosition));
			
			if (isLastChild) {
				holder.splitEndView.setVisibility(View.VISIBLE);
				holder.splitMiddleView.setVisibility(View.GONE);
			} else {
				holder.splitEndView.setVisibility(View.GONE);
				holder.splitMiddleView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		/**
		 * Handles the slide-out delete button: it hides the slide, parses the "group,child" tag
		 * and removes the patient according to the group type.
		 */
		private class OnDeleteClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				((SlideView)v.getParent()).hideSlide();
				String str = (String)v.getTag();
				String[] strs = str.split(",");
				// Example: tag "5,2" gives group position 5, which is mGroups.get(1), and the
				// patient at index 2 in it.
				int groupPosition = Integer.valueOf(strs[0]);
				int childPosition = Integer.valueOf(strs[1]);
				
				// Group types other than important and patient groups are ignored.
				switch (getGroupType(groupPosition)) {
				case GROUP_TYPE_IMPORTANT:
					removeFromImportant(groupPosition, childPosition);
					break;
				case GROUP_TYPE_COMMON:
					removeFromPatientGroup(groupPosition, childPosition);
					break;
				}
			}
			
			private void removeFromImportant(int groupPosition, int childPosition) {
				PatientInfo patientInfo = (PatientInfo) getChild(groupPosition, childPosition);
				// Sends false for this patient; the list is reloaded once the server confirms.
				setPatientImportant(patientInfo.getId(), false);
			}
			
			private void removeFromPatientGroup(int groupPosition, int childPosition) {
				PatientGroup patientGroup = (PatientGroup) getGroup(groupPosition);
				PatientInfo patientInfo = patientGroup.patients.get(childPosition);
				// The group id comes from the group's groupInfo and is sent together with the
				// patient id.
				deleteFromPatientGroup(patientGroup.groupInfo.getId(), patientInfo.getId());
			}
		}
		
		private class OnSlideViewClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				String huanxinId;
				// Patient rows deliver the SlideView itself, whose tag is the holder; doctor rows
				// deliver contentLayout, whose tag is the id string.
				if (v instanceof SlideView) {
					PatientViewHolder holder = (PatientViewHolder) v.getTag();
					huanxinId = (String) holder.contentLayout.getTag();
				} else {
					huanxinId = (String) v.getTag();
				}
				// Nothing opens when no id has been set on the clicked view.
				if (huanxinId != null) {
					Log.e("FriendsFragment", "huanxinId = " + huanxinId);
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("userId", huanxinId);
					// Started for result, so an OK return rebuilds the list from the cache.
					startActivityForResult(intent, REQ_CODE_CHAT);
				}
			}
		}
	}
}
