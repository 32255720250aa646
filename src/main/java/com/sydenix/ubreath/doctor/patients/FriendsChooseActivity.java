/*
 * Lets the user pick doctor friends and patients from an expandable list, then creates a chat
 * group, adds them to an existing group, or hands their chat IDs back to the caller, depending on
 * the "from" extra. onCreate runs initView, initOnAction and initData in that order, and
 * refreshSelectableFriends then builds selectable wrappers around the objects ClientManager
 * returns. A wrapper is reused whenever the same PatientInfo object shows up again, so one
 * patient's rows share a single isChecked flag. Both adapters read the shared lists directly, and
 * every selection change goes through addSelectedFriend or removeSelectedFriend, which then call
 * setUpView to redraw. While a network request runs, the visible progress bar works as a busy flag
 * that blocks taps.
 */
package com.sydenix.ubreath.doctor.patients;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.conversation.SearchFriendsAndGroupsActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.HorizontalListView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessage.ChatType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 * Reads the intent extras group_id, from, unselectable_doctors and unselectable_patients. Also
 * reads the type and id extras returned by the search screen.
 */
public class FriendsChooseActivity extends BaseActivity{
	/**
	 * Request code matched in onActivityResult to pick up a friend chosen on the search screen.
	 */
	private static final int REQ_CODE_SEARCH=1;
	private TextView cancelTextView;
	private TextView okTextView;
	private View searchBarLayout;
	private ExpandableListView friendsListView;
	private HorizontalListView selectedListView;
	private TextView emptyTextView;
	private ProgressBar waittingProgressBar;
	private FriendsAdapter mAdapter;
	private SelectedFriendsAdapter mSelectedFriendsAdapter;
	//所有已选择的联系人
	private LinkedList<SelectableFriend> mSelectedFriends=new LinkedList<SelectableFriend>();
	//所有患者分组
	private List<PatientGroup> mPatientGroups=new ArrayList<FriendsChooseActivity.PatientGroup>();
	/**
	 * Holds every patient wrapper built in one refresh, one per distinct PatientInfo instance.
	 * Lookups and search results resolve against this list.
	 */
	private List<SelectablePatient> mAllSelectablePatients=new ArrayList<FriendsChooseActivity.SelectablePatient>();
	/**
	 * Holds every doctor wrapper, used by both getSelectableDoctor overloads.
	 */
	private List<SelectableDoctor> mAllSelectableDoctors=new ArrayList<FriendsChooseActivity.SelectableDoctor>();
	/**
	 * Children of list group 0.
	 */
	private List<SelectableDoctor> mDoctorFriends=new ArrayList<FriendsChooseActivity.SelectableDoctor>();
	/**
	 * Children of list group 1; these may be the same wrapper objects that also sit in the patient
	 * groups.
	 */
	private List<SelectablePatient> mImportantPatients=new ArrayList<FriendsChooseActivity.SelectablePatient>();
	/**
	 * Reassigned from the intent on every refresh and becomes null when the extra is absent. The
	 * isUnselectable checks treat null as "nothing excluded".
	 */
	private List<String> mUnSelectableDoctorIds=new ArrayList<String>();	
	private List<String> mUnselectablePatientIds=new ArrayList<String>();
	
	/**
	 * When null, the OK button creates a new group; otherwise it adds members to this group.
	 */
	private String mGroupId;
	/**
	 * Target of the welcome message; it stays null if ClientManager has no group for mGroupId.
	 */
	private GroupInfo mGroup;
	/**
	 * "group" sends the selection to the server; "select" returns it to the caller. Any other
	 * value makes the OK button do nothing.
	 */
	private String mFrom="group";
	
	/**
	 * The read lock guards the wrapper lookups, and the write lock guards changes to isChecked and
	 * mSelectedFriends.
	 */
	private ReentrantReadWriteLock mLock=new ReentrantReadWriteLock();
	private ReadLock mReadLock=mLock.readLock();
	private WriteLock mWriteLock=mLock.writeLock();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_friends_choose);
		
		// initView must come first, because initData ends in setUpView, which uses the adapters
		// and views created there.
		initView();
		initOnAction();
		initData();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		cancelTextView=(TextView) findViewById(R.id.tv_ignore);
		okTextView=(TextView) findViewById(R.id.tv_ok);
		searchBarLayout=findViewById(R.id.v_search_bar);
		emptyTextView=(TextView) findViewById(R.id.tv_empty);
		selectedListView=(HorizontalListView) findViewById(R.id.lv_selected);
		friendsListView=(ExpandableListView) findViewById(R.id.lv_friends);
		waittingProgressBar=(ProgressBar) findViewById(R.id.pb_waitting);
		
		mAdapter=new FriendsAdapter();
		friendsListView.setAdapter(mAdapter);
		
		mSelectedFriendsAdapter=new SelectedFriendsAdapter();
		selectedListView.setAdapter(mSelectedFriendsAdapter);
		
		// Hidden until something is selected; addSelectedFriend shows it with the count.
		okTextView.setVisibility(View.GONE);
	}
	
	/**
	 * 设置控件点击事件
	 */
	private void initOnAction(){
		cancelTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the closing uses the back animations.
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		searchBarLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(), SearchFriendsAndGroupsActivity.class);
				intent.putExtra("search_group", false);
				
				// The result arrives in onActivityResult under REQ_CODE_SEARCH.
				startActivityForResult(intent, REQ_CODE_SEARCH);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		friendsListView.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes group taps, so groups cannot be collapsed; setUpView
				// keeps them all expanded.
				return true;
			}
		});
		
		friendsListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A visible progress bar means a create or add request is in flight, so taps are
				// ignored until it ends.
				if(waittingProgressBar.getVisibility()!=View.VISIBLE){
					SelectableFriend friend=(SelectableFriend) mAdapter.getChild(groupPosition, childPosition);
					
					// Tapping a row toggles it. Rows marked unselectable are skipped, and so are
					// null children.
					if(friend!=null&&friend.isSelectable){
						if(friend.isChecked){
							removeSelectedFriend(friend);
						}else{
							addSelectedFriend(friend);
						}
					}
				}
				return true;
			}
		});
		
		selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long itemId) {
				if(waittingProgressBar.getVisibility()!=View.VISIBLE){
					// Positions in the horizontal strip match indexes in mSelectedFriends, because
					// that adapter reads this list directly.
					removeSelectedFriend(mSelectedFriends.get(position));
				}
			}
		});
		
		okTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelectedFriends.size()==0){
					Toast.makeText(getBaseContext(), "至少选择一个联系人", Toast.LENGTH_SHORT).show();
				}else if("group".equals(mFrom)){
					// With no group_id a new group is created; otherwise the selection is added to
					// the existing group.
					if(mGroupId==null){
						if(mSelectedFriends.size()>0){
							createChatGroup();
						}
					}else{
						addGroupMembers();
					}
				}else if("select".equals(mFrom)){
					returnSelected();
				}
			}
		});
	}
	
	/**
	 * 获取所有联系人
	 */
	private void initData(){
		mGroupId=getIntent().getStringExtra("group_id");
		// A missing "from" extra falls back to the default group behaviour.
		mFrom=getIntent().getStringExtra("from");
		if(mFrom==null){
			mFrom="group";
		}
		if(mGroupId!=null){
			// The cached group supplies the chat id for sendWelcomeMessage.
			mGroup=ClientManager.getInstance().getChatGroup(mGroupId);
		}
		
		// Builds the wrappers and draws the list.
		refreshSelectableFriends();
	}
	
	/**
	 * 刷新所有联系人
	 */
	private synchronized void refreshSelectableFriends(){
		// Clears selection as well, so a refresh starts with nothing checked and leaves the OK
		// button as it was.
		mAllSelectableDoctors.clear();
		mAllSelectablePatients.clear();
		mSelectedFriends.clear();
		mImportantPatients.clear();
		mDoctorFriends.clear();
		mPatientGroups.clear();
		
		mUnSelectableDoctorIds=getIntent().getStringArrayListExtra("unselectable_doctors");
		mUnselectablePatientIds=getIntent().getStringArrayListExtra("unselectable_patients");
		
		List<DoctorInfo> doctors=ClientManager.getInstance().getDoctorFriends();
		SelectableDoctor doctor;
		for(int i=0;i<doctors.size();i++){
			// Matches by object identity, so a DoctorInfo instance already wrapped in this pass is
			// skipped. Each instance therefore appears once in the doctor group.
			doctor=getSelectableDoctor(doctors.get(i));
			if(doctor==null){
				doctor=new SelectableDoctor();
				doctor.doctor=doctors.get(i);
				// Doctors whose ID is in the excluded list get a grey check mark and ignore taps.
				doctor.isSelectable=!isUnselectableDoctor(doctor.doctor.getId());
				doctor.isChecked=false;
			}else{
				continue;
			}
			mDoctorFriends.add(doctor);
			mAllSelectableDoctors.add(doctor);
		}
		SelectablePatient patient;
		List<PatientInfo> patients=ClientManager.getInstance().getImportantPatients();
		for(int i=0;i<patients.size();i++){
			// Unlike the doctor loop, a repeated instance is added to the important list again,
			// but it points at the same wrapper.
			patient=getSelectablePatient(patients.get(i));
			if(patient!=null){
				mImportantPatients.add(patient);
			}else{
				patient=new SelectablePatient();
				patient.patient=patients.get(i);
				patient.isSelectable=!isUnselectablePatient(patient.patient.getId());
				patient.isChecked=false;
				
				mImportantPatients.add(patient);
				mAllSelectablePatients.add(patient);
			}
		}
		
		List<PatientGroupInfo> groups=ClientManager.getInstance().getPatientGroups();
		PatientGroup group;
		for(int i=0;i<groups.size();i++){
			group=new PatientGroup();
			group.group=groups.get(i);
			// Patients are fetched per group. If a returned PatientInfo is already wrapped, for
			// example as an important patient, that wrapper is reused. Checking patient P under
			// "important" then also shows P checked in group A.
			patients=ClientManager.getInstance().getPatients(group.group.getId());
			for(int n=0;n<patients.size();n++){
				patient=getSelectablePatient(patients.get(n));
				if(patient!=null){
					Log.e("CreateChatGroup", "patient is exists");
					group.patients.add(patient);
					continue;
				}
				patient=new SelectablePatient();
				patient.patient=patients.get(n);
				patient.isSelectable=!isUnselectablePatient(patient.patient.getId());
				patient.isChecked=false;
				
				mAllSelectablePatients.add(patient);
				group.patients.add(patient);
			}
			mPatientGroups.add(group);
		}
		
		//刷新界面
		setUpView();
	}
	
	/**
	 * 刷新界面
	 */
	private synchronized void setUpView(){
		// The empty hint in the selected strip shows only while nothing is picked.
		if(mSelectedFriends.size()==0){
			emptyTextView.setVisibility(View.VISIBLE);
		}else{
			emptyTextView.setVisibility(View.GONE);
		}
		
		mAdapter.notifyDataSetChanged();
		mSelectedFriendsAdapter.notifyDataSetChanged();
		
		// Re-expands every group after each change, because group taps are consumed and nothing
		// else expands them.
		for(int i=0;i<mAdapter.getGroupCount();i++){
			friendsListView.expandGroup(i);
		}
	}
	
	/**
	 * 患者是否不可选
	 * @param patientId
	 * @return true false
	 */
	private boolean isUnselectablePatient(String patientId){
		// Linear scan; a null ID list means every patient is selectable.
		if(mUnselectablePatientIds!=null){
			for(int i=0;i<mUnselectablePatientIds.size();i++){
				if(patientId.equals(mUnselectablePatientIds.get(i))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 医生是否不可选
	 * @param doctorId
	 * @return true false
	 */
	private boolean isUnselectableDoctor(String doctorId){
		if(mUnSelectableDoctorIds!=null){
			for(int i=0;i<mUnSelectableDoctorIds.size();i++){
				if(doctorId.equals(mUnSelectableDoctorIds.get(i))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取医生
	 * @param doctorId
	 * @return
	 */
	private SelectableDoctor getSelectableDoctor(String doctorId){
		// Used for search results, which come back as plain ID strings.
		if(doctorId==null){
			return null;
		}
		SelectableDoctor doctor;
		try {
			mReadLock.lock();
			
			for(int i=0;i<mAllSelectableDoctors.size();i++){
				doctor=mAllSelectableDoctors.get(i);
				// Compares by ID value, unlike the DoctorInfo overload below, which compares
				// references.
				if(doctorId.equals(doctor.doctor.getId())){
					return doctor;
				}
			}
		} finally {
			mReadLock.unlock();
		}
		return null;
	}
	
	/**
	 * 获取患者
	 * @param patientId
	 * @return
	 */
	private SelectablePatient getSelectablePatient(String patientId){
		if(patientId==null){
			return null;
		}
		SelectablePatient patient;
		try {
			mReadLock.lock();
			
			for(int i=0;i<mAllSelectablePatients.size();i++){
				patient=mAllSelectablePatients.get(i);
				if(patientId.equals(patient.patient.getId())){
					return patient;
				}
			}
		} finally {
			mReadLock.unlock();
		}
		return null;
	}
	
	/**
	 * 获取医生
	 * @param doctor
	 * @return
	 */
	private SelectableDoctor getSelectableDoctor(DoctorInfo doctor){
		SelectableDoctor tmp;
		try {
			mReadLock.lock();
			
			for(int i=0;i<mAllSelectableDoctors.size();i++){
				 tmp=mAllSelectableDoctors.get(i);
				 // Reference comparison: two DoctorInfo objects with the same ID would produce two
				 // separate wrappers.
				 if(tmp.doctor==doctor){
					 return tmp;
				 }
			}
		} finally {
			mReadLock.unlock();
		}
		return null;
	}
	
	/**
	 * 获取患者
	 * @param patient
	 * @return
	 */
	private SelectablePatient getSelectablePatient(PatientInfo patient){
		SelectablePatient tmp;
		try {
			mReadLock.lock();
			
			for(int i=0;i<mAllSelectablePatients.size();i++){
				 tmp=mAllSelectablePatients.get(i);
				 if(tmp.patient==patient){
					 return tmp;
				 }
			}
		} finally {
			mReadLock.unlock();
		}
		return null;
	}
	
	/**
	 * 添加已选择的联系人
	 * @param friend
	 * @return true false
	 */
	private boolean addSelectedFriend(SelectableFriend friend){
		// Unselectable or already-checked friends are rejected with false, and nothing on screen
		// changes.
		if(!friend.isSelectable){
			return false;
		}
		if(friend.isChecked){
			return false;
		}
		
		//添加已选择联系人
		try {
			mWriteLock.lock();
			
			friend.isChecked=true;
			// addFirst puts the newest pick at index 0 so scrollToFirst shows it. For example,
			// picking A then B gives [B, A] and the label "确定(2)".
			mSelectedFriends.addFirst(friend);
			//设置确定数量
			okTextView.setVisibility(View.VISIBLE);
			okTextView.setText("确定("+mSelectedFriends.size()+")");
		} finally {
			mWriteLock.unlock();
		}
		
		//刷新列表
		setUpView();
		
		//滚动到第一个Item
		selectedListView.scrollToFirst();
		
		return true;
	}
	
	/**
	 * 移除选择的联系人
	 * @param friend
	 * @return
	 */
	private boolean removeSelectedFriend(SelectableFriend friend){
		if(!friend.isSelectable){
			return false;
		}
		if(!friend.isChecked){
			return false;
		}
		
		try {
			mWriteLock.lock();
			
			friend.isChecked=false;
			// The wrappers do not override equals, so removal is by identity and clears the one
			// shared wrapper for every row of that friend.
			mSelectedFriends.remove(friend);
			// The OK button disappears when the last selection is removed, which matches its
			// hidden state at start.
			if(mSelectedFriends.size()==0){
				okTextView.setVisibility(View.GONE);
			}else{
				//设置确定数量
				okTextView.setText("确定("+mSelectedFriends.size()+")");
				okTextView.setVisibility(View.VISIBLE);
			}
		} finally {
			mWriteLock.unlock();
		}
		
		//刷新列表项
		setUpView();
		
		return true;
	}
	
	/**
	 * 发送单聊天
	 */
	private void toSingleChat(){
		// Opens a one-to-one chat with the most recent pick, using "user_" for patients and
		// "doctor_" for doctors, the same keys the avatar loader uses. The finish call closes this
		// screen afterwards.
		if(mSelectedFriends.size()==0){
			return;
		}
		SelectableFriend friend=mSelectedFriends.get(0);
		Intent intent=new Intent(getBaseContext(), ChatActivity.class);
		if(friend instanceof SelectablePatient){
			intent.putExtra("userId", "user_"+((SelectablePatient)friend).patient.getId());
		}else if(friend instanceof SelectableDoctor){
			intent.putExtra("userId", "doctor_"+((SelectableDoctor)friend).doctor.getId());
		}
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		finish();
	}
	
	/**
	 * 创建群组
	 */
	private synchronized void createChatGroup(){
		// The progress bar doubles as an in-flight flag, so a second tap only shows the busy
		// toast.
		if(waittingProgressBar.getVisibility()==View.VISIBLE){
			Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		waittingProgressBar.setVisibility(View.VISIBLE);
		
		//封装创建参数
		List<String> patientIds=new ArrayList<String>();
		List<String> doctorIds=new ArrayList<String>();
		SelectableFriend friend;
		for(int i=0;i<mSelectedFriends.size();i++){
			friend=mSelectedFriends.get(i);
			//将参数进行分类
			if(friend instanceof SelectablePatient){
				patientIds.add(((SelectablePatient)friend).patient.getId());
			}else if(friend instanceof SelectableDoctor){
				doctorIds.add(((SelectableDoctor)friend).doctor.getId());
			}
		}
		
		//请求创建群组
		ClientManager.getInstance().createChatGroup(null, patientIds, doctorIds, new ParametersCallback<GroupInfo>() {
			
			@Override
			public void onSuccess(GroupInfo group) {
				//缓存群组
				mGroup=group;
				
				//发送欢迎语
				sendWelcomeMessage();
				
				//取消正在对话框
				waittingProgressBar.setVisibility(View.GONE);
				
				//提示成功
				Toast.makeText(getApplicationContext(), "创建聊天群成功", Toast.LENGTH_SHORT).show();
				
				//跳转聊天页面
				Intent intent=new Intent(getBaseContext(), ChatActivity.class);
				intent.putExtra("userId", group.getHuanxin_id());
				intent.putExtra("chatType", 2);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				
				//关闭当前页面
				finish();
			}
			
			@Override
			public void onError(String state) {
				//取消正在加载对话框
				waittingProgressBar.setVisibility(View.GONE);
				
				// Passes the server state string to StateCodeUtils to show an alert.
				StateCodeUtils.alert(state, getBaseContext());
			}
		});
	}
	
	/**
	 * 添加群组成员
	 */
	private synchronized void addGroupMembers(){
		// Same busy guard as createChatGroup.
		if(waittingProgressBar.getVisibility()==View.VISIBLE){
			Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		waittingProgressBar.setVisibility(View.VISIBLE);
		
		//封装添加成员参数
		List<String> memberIds=new ArrayList<String>();
		// A list parallel to memberIds: 0 marks a patient and 1 a doctor. For example, a selection
		// of [doctor D, patient P] sends IDs [D, P] with types [1, 0].
		List<Integer> memberTypes=new ArrayList<Integer>();
		SelectableFriend friend;
		for(int i=0;i<mSelectedFriends.size();i++){
			friend=mSelectedFriends.get(i);
			//将参数分类
			if(friend instanceof SelectablePatient){
				memberIds.add(((SelectablePatient)friend).patient.getId());
				memberTypes.add(0);
			}else if(friend instanceof SelectableDoctor){
				memberIds.add(((SelectableDoctor)friend).doctor.getId());
				memberTypes.add(1);
			}
		}
		
		ClientManager.getInstance().addChatGroupMembers(mGroupId, memberIds, memberTypes, new CommonCallback() {
			
			@Override
			public void onSuccess() {
				//发送提示留言
				sendWelcomeMessage();
				//取消正在加载框
				waittingProgressBar.setVisibility(View.GONE);
				
				// RESULT_OK with no data tells the caller the members were added.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
			
			@Override
			public void onError(String state) {
				//取消正在对话框
				waittingProgressBar.setVisibility(View.GONE);
				
				StateCodeUtils.alert(state, getBaseContext());
			}
		});
	}
	
	/**
	 * 返回已选择的好友
	 */
	private void returnSelected(){
		ArrayList<String> selected=new ArrayList<String>();
		SelectableFriend friend;
		for(int i=0;i<mSelectedFriends.size();i++){
			friend=mSelectedFriends.get(i);
			if(friend instanceof SelectableDoctor){
				// Builds chat-style IDs in selection order. For example, doctor 7 and patient 3
				// give ["doctor_7", "user_3"] under the "selected" extra.
				selected.add("doctor_"+((SelectableDoctor)friend).doctor.getId());
			}else if(friend instanceof SelectablePatient){
				selected.add("user_"+((SelectablePatient)friend).patient.getId());
			}
		}
		
		Intent data=new Intent();
		data.putExtra("selected", selected);
		setResult(RESULT_OK, data);
		
		finish();
		overridePendingTransition(R.anim.backin, R.anim.backout);
	}
	
	/**
	 * 发送创建、添加成员留言
	 */
	private void sendWelcomeMessage(){
		if(mGroup==null){
			return;
		}
		//构造提示留言内容
		StringBuilder message=new StringBuilder();
		// Builds "<my name> 邀请:" followed by each name, adds "(医生)" after doctors, and ends with "
		// 加入群聊". For example, [doctor A, patient B] gives "X 邀请:A(医生)、B 加入群聊".
		message.append(ClientManager.getInstance().getMyName()).append(" 邀请:");
		SelectableFriend friend;
		for(int i=0;i<mSelectedFriends.size();i++){
			friend=mSelectedFriends.get(i);
			if(friend instanceof SelectableDoctor){
				message.append(((SelectableDoctor)friend).doctor.getName()).append("(医生)");
			}else if(friend instanceof SelectablePatient){
				message.append(((SelectablePatient)friend).patient.getName());
			}
			// The separator goes only between names, never after the last one.
			if(i+1!=mSelectedFriends.size()){
				message.append("、");
			}
		}
		message.append(" 加入群聊");
		//创建消息
		EMMessage msg=EMMessage.createTxtSendMessage(message.toString(), mGroup.getHuanxin_id());
		msg.setChatType(ChatType.GroupChat);		
		EMClient.getInstance().chatManager().sendMessage(msg);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search leaves the selection unchanged.
		if(resultCode!=RESULT_OK){
			return;
		}
		
		switch (requestCode) {
		case REQ_CODE_SEARCH:
			// The search screen returns a type and an ID. An ID with no wrapper, or an unknown
			// type, leaves friend null and nothing is added. A friend who is already checked stays
			// as is, because addSelectedFriend rejects it.
			String type=data.getStringExtra("type");
			String id=data.getStringExtra("id");
			SelectableFriend friend=null;
			if("doctor".equals(type)){
				friend=getSelectableDoctor(id);
			}else if("patient".equals(type)){
				friend=getSelectablePatient(id);
			}
			if(friend!=null){
				addSelectedFriend(friend);
			}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * 已选择的好友列表适配器
	 */
	private class SelectedFriendsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mSelectedFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return mSelectedFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The object hash stands in for an item id.
			return mSelectedFriends.get(position).hashCode();
		}

		@Override
		public View getView(int positon, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			if(convertView==null){
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_friend_selected, null);
				
				viewholder=new ViewHolder();
				viewholder.avatarImageView=(ImageView) convertView.findViewById(R.id.iv_avatar);
				viewholder.nameTextView=(TextView) convertView.findViewById(R.id.tv_name);
				
				convertView.setTag(viewholder);
			}else{
				viewholder=(ViewHolder) convertView.getTag();
			}
			
			SelectableFriend friend=mSelectedFriends.get(positon);
			String huanxinId;
			// Anything that is not a doctor is treated as a patient.
			if(friend instanceof SelectableDoctor){
				huanxinId="doctor_"+((SelectableDoctor)friend).doctor.getId();
			}else{
				huanxinId="user_"+((SelectablePatient)friend).patient.getId();
			}
			
			// The loader fills the avatar and name asynchronously from the chat-style key.
			UserNickandAvatarLoader.with(getBaseContext()).
			client(HttpClientManager.getInstance().getClient()).
			key(huanxinId).avatar(viewholder.avatarImageView).
			into(viewholder.nameTextView);
			
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView avatarImageView;
			public TextView nameTextView;
		}
	}
	
	/**
	 * 好友列表适配器
	 */
	private class FriendsAdapter extends BaseExpandableListAdapter{
		/**
		 * Group types are 0–2. Child types use 3 and 4, and CHILD_TYPE_COUNT is 5, so both child
		 * values stay below the count the list view checks against.
		 */
		private static final int GROUP_TYPE_DOCTOR=0;
		private static final int GROUP_TYPE_IMPORTANT=1;
		private static final int GROUP_TYPE_PATIENT=2;
		private static final int GROUP_TYPE_COUNT=3;
		private static final int CHILD_TYPE_DOCTOR=3;
		private static final int CHILD_TYPE_PATIENT=4;
		private static final int CHILD_TYPE_COUNT=5;
		
		@Override
		public int getGroupCount() {
			// Two fixed groups come first, then one per patient group; position n≥2 maps to
			// mPatientGroups[n-2]. For example, 3 patient groups give 5 groups, and position 4 is
			// mPatientGroups[2].
			return mPatientGroups.size()+2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count=0;
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTOR:
				count=mDoctorFriends.size();
				break;
			case GROUP_TYPE_IMPORTANT:
				count=mImportantPatients.size();
				break;
			case GROUP_TYPE_PATIENT:
				// The offset of 2 skips the doctor and important groups.
				count=mPatientGroups.get(groupPosition-2).patients.size();
				break;
			}
			
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			Object result=null;
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTOR:
				result=mDoctorFriends;
				break;
			case GROUP_TYPE_IMPORTANT:
				result=mImportantPatients;
				break;
			case GROUP_TYPE_PATIENT:
				result=mPatientGroups.get(groupPosition-2);
				break;
			}
			
			return result;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object result=null;
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTOR:
				result=mDoctorFriends.get(childPosition);
				break;
			case GROUP_TYPE_IMPORTANT:
				result=mImportantPatients.get(childPosition);
				break;
			case GROUP_TYPE_PATIENT:
				result=mPatientGroups.get(groupPosition-2).patients.get(childPosition);
				break;
			}
			
			return result;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids come from hash codes and are declared unstable below.
			return getGroup(groupPosition).hashCode();
		}

		@Override
		public long getChildId(int groupPositon, int childPosition) {
			return getChild(groupPositon, childPosition).hashCode();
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
			int type=0;
			switch (groupPosition) {
			// Position alone decides the type: 0 is doctors, 1 is important patients, and
			// everything else is a patient group.
			case 0:
				type=GROUP_TYPE_DOCTOR;
				break;
			case 1:
				type=GROUP_TYPE_IMPORTANT;
				break;
			default:
				type=GROUP_TYPE_PATIENT;
				break;
			}
			return type;
		}

		@Override
		public int getChildTypeCount() {
			return CHILD_TYPE_COUNT;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			int childType=0;
			// Doctor rows and patient rows use different layouts. Separate child types stop the
			// list from recycling a doctor view into a patient row.
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTOR:
				childType=CHILD_TYPE_DOCTOR;
				break;
			default:
				childType=CHILD_TYPE_PATIENT;
				break;
			}
			return childType;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpaned,
				View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder;
			if(convertView==null){
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.groupitem_single_textview, null);
				
				viewHolder=new GroupViewHolder();
				viewHolder.titleTextView=(TextView) convertView.findViewById(R.id.tv_title);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(GroupViewHolder) convertView.getTag();
			}
			
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_DOCTOR:
				viewHolder.titleTextView.setText("医生好友"+"("+mDoctorFriends.size()+")");
				break;
			case GROUP_TYPE_IMPORTANT:
				viewHolder.titleTextView.setText("重点患者"+"("+mImportantPatients.size()+")");
				break;
			default:
				PatientGroup group=mPatientGroups.get(groupPosition-2);
				viewHolder.titleTextView.setText(group.group.getName()+"("+group.patients.size()+")");
				break;
			}
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Dispatches on child type, so the recycled view passed in always matches the layout
			// its builder inflated.
			switch (getChildType(groupPosition, childPosition)) {
			case CHILD_TYPE_DOCTOR:
				convertView=getDoctorChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
			case CHILD_TYPE_PATIENT:
				convertView=getPatientChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * 获取医生项视图
		 * @param groupPosition
		 * @param childPosition
		 * @param isLastChild
		 * @param convertView
		 * @param parent
		 * @return
		 */
		private View getDoctorChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent){
			ChildViewHolder viewHolder;
			if(convertView==null){
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_doctor_selectable, null);
				
				viewHolder=new ChildViewHolder();
				viewHolder.checkImageView=(ImageView) convertView.findViewById(R.id.iv_check);
				viewHolder.avatarImageView=(ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView=(TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.contentTextView=(TextView) convertView.findViewById(R.id.tv_content);
				
				viewHolder.splitEndView=convertView.findViewById(R.id.v_split_end);
				viewHolder.splitMiddleView=convertView.findViewById(R.id.v_split_middle);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ChildViewHolder) convertView.getTag();
			}
			
			// Uses the list directly, which is valid only for group 0; getChildType routes just
			// that group here.
			SelectableDoctor doctor=mDoctorFriends.get(childPosition);
			UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
					.key("doctor_"+doctor.doctor.getId())
					.avatar(viewHolder.avatarImageView)
					.into(viewHolder.nameTextView);
			StringBuilder contentBuilder=new StringBuilder();
			// Department, position and hospital are joined with no separators.
			contentBuilder.append(doctor.doctor.getDepartment())
					.append(doctor.doctor.getPosition())
					.append(doctor.doctor.getHospital());
			viewHolder.contentTextView.setText(contentBuilder);
			
			// Grey marks a disabled row, blue a checked one, and the plain icon an unchecked one.
			if(doctor.isSelectable){
				if(doctor.isChecked){
					viewHolder.checkImageView.setImageResource(R.drawable.checkblue);
				}else{
					viewHolder.checkImageView.setImageResource(R.drawable.unchecked);
				}
			}else{
				viewHolder.checkImageView.setImageResource(R.drawable.checkgray);
			}
			
			// The last row shows the end divider and the others show the middle divider, so a
			// recycled view needs both set each time.
			if(isLastChild){
				viewHolder.splitEndView.setVisibility(View.VISIBLE);
				viewHolder.splitMiddleView.setVisibility(View.GONE);
			}else{
				viewHolder.splitEndView.setVisibility(View.GONE);
				viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		/**
		 * 获取患者项视图
		 * @param groupPosition
		 * @param childPosition
		 * @param isLastChild
		 * @param convertView
		 * @param parent
		 * @return
		 */
		private View getPatientChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent){
			ChildViewHolder viewHolder;
			if(convertView==null){
				convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patient_selectable, null);
				
				viewHolder=new ChildViewHolder();
				viewHolder.checkImageView=(ImageView) convertView.findViewById(R.id.iv_check);
				viewHolder.avatarImageView=(ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView=(TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.contentTextView=(TextView) convertView.findViewById(R.id.tv_content);
				
				viewHolder.splitEndView=convertView.findViewById(R.id.v_split_end);
				viewHolder.splitMiddleView=convertView.findViewById(R.id.v_split_middle);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ChildViewHolder) convertView.getTag();
			}
			
			SelectablePatient patient=null;
			// Important patients come from their own list; patient-group rows use the same n-2
			// offset as getChild.
			switch (getGroupType(groupPosition)) {
			case GROUP_TYPE_IMPORTANT:
				patient=mImportantPatients.get(childPosition);
				break;
			default:
				patient=mPatientGroups.get(groupPosition-2).patients.get(childPosition);
				break;
			}
			
			UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
					.key("user_"+patient.patient.getId())
					.avatar(viewHolder.avatarImageView)
					.into(viewHolder.nameTextView);
			StringBuilder contentBuilder=new StringBuilder();
			// Only 0 and 1 add a sex label; any other value adds nothing.
			switch (patient.patient.getSex()) {
			case 0:
				contentBuilder.append("男 ");
				break;
			case 1:
				contentBuilder.append("女 ");
				break;
			}
			// The birth value is multiplied by 1000L in long arithmetic before getAge; a large
			// value would overflow int.
			int age=CommonUtils.getAge(patient.patient.getBirth()*1000L);
			contentBuilder.append(age).append("岁 ");
			// Allergy and illness text is appended only when the field is non-null.
			if(patient.patient.getAllergy()!=null){
				contentBuilder.append("过敏源: ").append(patient.patient.getAllergy()).append(" ");
			}
			if(patient.patient.getIllness()!=null){
				contentBuilder.append("患病史: ").append(patient.patient.getIllness());
			}
			viewHolder.contentTextView.setText(contentBuilder.toString());
			
			if(patient.isSelectable){
				if(patient.isChecked){
					viewHolder.checkImageView.setImageResource(R.drawable.checkblue);
				}else{
					viewHolder.checkImageView.setImageResource(R.drawable.unchecked);
				}
			}else{
				viewHolder.checkImageView.setImageResource(R.drawable.checkgray);
			}
			
			if(isLastChild){
				viewHolder.splitEndView.setVisibility(View.VISIBLE);
				viewHolder.splitMiddleView.setVisibility(View.GONE);
			}else{
				viewHolder.splitEndView.setVisibility(View.GONE);
				viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		/**
		 * 组项视图类
		 */
		private class GroupViewHolder{
			public TextView titleTextView;
		}
		/**
		 * 成员项试图类
		 */
		private class ChildViewHolder{
			public ImageView checkImageView;
			public ImageView avatarImageView;
			public TextView nameTextView;
			public TextView contentTextView;
			
			public View splitMiddleView;
			public View splitEndView;
		}
	}
	
	/**
	 * 患者分组
	 */
	private class PatientGroup{
		/**
		 * One patient-group header together with its wrapped patients, built fresh on each
		 * refresh.
		 */
		public PatientGroupInfo group;
		public List<SelectablePatient> patients=new ArrayList<FriendsChooseActivity.SelectablePatient>();
	}
	
	/**
	 * 可选择联系人
	 */
	private abstract class SelectableFriend{
		//是否处于可选择状态
		public boolean isSelectable=true;
		//是否被选择
		public boolean isChecked;
	}
	/**
	 * 可选患者
	 */
	private class SelectablePatient extends SelectableFriend{
		public PatientInfo patient;
	}
	/**
	 * 可选医生
	 */
	private class SelectableDoctor extends SelectableFriend{
		public DoctorInfo doctor;
	}
}
