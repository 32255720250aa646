/*
 * Lets the user pick one member of a chat group by name and hands that member's huanxin id back to
 * the calling screen. On start it reads the "group_id" extra and looks the group up through
 * ClientManager. It splits the group's members, minus the current user, into doctors and patients.
 * Each edit of the search box rebuilds mSearchResult, doctors first and then patients.
 * MembersAdapter draws that list with a section title and divider style that depend on where a
 * doctor block and a patient block meet. Tapping a row returns RESULT_OK with the member's
 * "huanxin_id" and closes the screen.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo.DoctorMemberInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo.GroupMemberInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo.PatientMemberInfo;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class SearchGroupMembersActivity extends Activity {

	private EditText searchEditText;
	private ListView membersListView;
	private TextView cancelTextView;
	
	private GroupInfo mGroup;
	/**
	 * Doctors and patients are kept in separate lists so every result puts all doctors ahead of
	 * all patients. The adapter's title and divider logic relies on that grouping.
	 */
	private List<GroupMemberInfo> mPatients = new ArrayList<>();
	private List<DoctorMemberInfo> mDoctors = new ArrayList<>();
	
	/**
	 * Rows currently on screen. The adapter and the item click both index into this list by
	 * position, so any change to it must be followed by notifyDataSetChanged.
	 */
	private List<GroupMemberInfo> mSearchResult = new ArrayList<>();
	private MembersAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_group_members);
		
		// initView must run before initData, because initData ends in refreshSearchResult, which
		// calls notifyDataSetChanged on the mAdapter created in initView.
		initView();
		initOnAction();
		initData();
	}
	
	
	private void initView(){
		searchEditText = (EditText) findViewById(R.id.et_search);
		membersListView = (ListView) findViewById(R.id.lv_members);
		cancelTextView = (TextView) findViewById(R.id.tv_cancel);
		
		mAdapter = new MembersAdapter();
		membersListView.setAdapter(mAdapter);
	}
	
	private void initOnAction(){
		cancelTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so input made only of spaces counts as empty and brings
				// back the full member list.
				refreshSearchResult(s.toString().trim());
			}
		});
		
		membersListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes mSearchResult directly, since the list adds no header rows.
				GroupMemberInfo member = mSearchResult.get(position);
				Intent data = new Intent();
				// The caller reads the chosen member from the "huanxin_id" extra of this RESULT_OK
				// result.
				data.putExtra("huanxin_id", member.getHuanxinId());
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	
	private void initData(){
		String groupId = getIntent().getStringExtra("group_id");
		mGroup = ClientManager.getInstance().getChatGroup(groupId);
		// For an unknown group id the screen closes at once and the member lists stay empty.
		if (mGroup == null) {
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
			return;
		}
		String selfHuanxinId = ClientManager.getInstance().getHuanxinId();
		List<GroupMemberInfo> members = mGroup.getGroupMembers();
		for (int i = 0; i < members.size(); i++) {
			GroupMemberInfo member = members.get(i);
			// The current user is left out by comparing huanxin ids, so they cannot pick
			// themselves.
			if (member.getHuanxinId().equals(selfHuanxinId)){
				continue;
			}
			// A member that is neither a DoctorMemberInfo nor a PatientMemberInfo goes into
			// neither list and never shows up.
			if (member instanceof DoctorMemberInfo) {
				mDoctors.add(((DoctorMemberInfo) member));
			} else if (member instanceof PatientMemberInfo) {
				mPatients.add(member);
			}
		}
		// Null takes the empty-condition branch, so the screen opens showing every other member.
		refreshSearchResult(null);
	}
	
	
	/**
	 * Rebuilds mSearchResult from scratch each time. A null or empty condition lists all doctors,
	 * then all patients. Otherwise a member is kept when its lowercased name contains the
	 * lowercased condition; for example "LI" becomes "li" and matches a member named "Alice".
	 */
	private void refreshSearchResult(String searchCondition){
		mSearchResult.clear();
		if (searchCondition == null || searchCondition.length() == 0) {
			mSearchResult.addAll(mDoctors);
			mSearchResult.addAll(mPatients);
			mAdapter.notifyDataSetChanged();
		} else {
			searchCondition = searchCondition.toLowerCase();
			
			int i;
			for (i = 0; i < mDoctors.size(); i++) {
				DoctorMemberInfo member = mDoctors.get(i);
				if (member.getName().toLowerCase().contains(searchCondition)){
					mSearchResult.add(member);
				}
			}
			
			for (i = 0; i < mPatients.size(); i++) {
				GroupMemberInfo member = mPatients.get(i);
				if (member.getName().toLowerCase().contains(searchCondition)){
					mSearchResult.add(member);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Renders mSearchResult with one layout for doctor rows and another for patient rows, picked
	 * by the item's runtime type.
	 */
	private class MembersAdapter extends BaseAdapter{
		private static final int TYPE_PATIENT = 0;
		private static final int TYPE_DOCTOR = 1;
		
		private static final int TYPE_COUNT = 2;
		
		
		@Override
		public int getCount() {
			return mSearchResult.size();
		}

		@Override
		public Object getItem(int position) {
			return mSearchResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the member object's hashCode, not from its position in the list.
			return getItem(position).hashCode();
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			return (getItem(position) instanceof DoctorMemberInfo)?TYPE_DOCTOR:TYPE_PATIENT;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (getItemViewType(position)) {
			case TYPE_DOCTOR:
				convertView = getDoctorView(position, convertView, parent);
				break;
			case TYPE_PATIENT:
				convertView = getPatientView(position, convertView, parent);
				break;
			}
			return convertView;
		}
		
		
		private View getDoctorView(int position, View convertView, ViewGroup parent){
			DoctorViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_doctor_member, null);
				viewHolder = new DoctorViewHolder();
				viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
				viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
				viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
				
				((SlideView)convertView).setSlidable(false);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DoctorViewHolder) convertView.getTag();
			}
			
			DoctorMemberInfo doctor = (DoctorMemberInfo) getItem(position);
			
			// The loader is keyed on the member's huanxin id and bound to the avatar and name
			// views. The name text is never set from getName here.
			UserNickandAvatarLoader.with(getBaseContext())
			.client(HttpClientManager.getInstance().getClient())
			.key(doctor.getHuanxinId())
			.avatar(viewHolder.avatarImageView)
			.into(viewHolder.nameTextView);
			
			StringBuilder contentBuilder = new StringBuilder();
			// Either part may be missing. Department "A" with position "B" gives "A B", and
			// department "A" alone gives "A " with a trailing space.
			if (doctor.getDepartment() != null) {
				contentBuilder.append(doctor.getDepartment()).append(" ");
			}
			if (doctor.getPosition() != null) {
				contentBuilder.append(doctor.getPosition());
			}
			
			viewHolder.contentTextView.setText(contentBuilder.toString());
			
			// A row shows the section title when it starts a block of its type. For results [D1,
			// D2, P1], D1 gets a title (position 0), D2 does not, and P1 does because the type
			// changes.
			if (position == 0 || (getItemViewType(position - 1) != getItemViewType(position))) {
				viewHolder.titleLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.titleLayout.setVisibility(View.GONE);
			}
			
			// The last-row test short-circuits, so position + 1 is checked only when a next row
			// exists. For [D1, D2, P1], D1 gets the middle divider, D2 the end divider (a patient
			// follows), and P1 the end divider (last row).
			if (getCount() - 1 == position || (getItemViewType(position + 1) != getItemViewType(position))) {
				viewHolder.splitEndView.setVisibility(View.VISIBLE);
				viewHolder.splitMiddleView.setVisibility(View.GONE);
			} else {
				viewHolder.splitEndView.setVisibility(View.GONE);
				viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		
		private View getPatientView(int position, View convertView, ViewGroup parent){
			PatientViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patient_member, null);
				viewHolder = new PatientViewHolder();
				viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);

				viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
				viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
				
				((SlideView)convertView).setSlidable(false);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (PatientViewHolder) convertView.getTag();
			}
			
			GroupMemberInfo patient = (GroupMemberInfo) getItem(position);
			
			UserNickandAvatarLoader.with(getBaseContext())
			.client(HttpClientManager.getInstance().getClient())
			.key(patient.getHuanxinId())
			.avatar(viewHolder.avatarImageView)
			.into(viewHolder.nameTextView);
			
			// Patient rows follow the same title and divider rules as doctor rows, so the two
			// blocks line up.
			if (position == 0 || (getItemViewType(position - 1) != getItemViewType(position))) {
				viewHolder.titleLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.titleLayout.setVisibility(View.GONE);
			}
			
			if (getCount() - 1 == position || (getItemViewType(position + 1) != getItemViewType(position))) {
				viewHolder.splitEndView.setVisibility(View.VISIBLE);
				viewHolder.splitMiddleView.setVisibility(View.GONE);
			} else {
				viewHolder.splitEndView.setVisibility(View.GONE);
				viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		/**
		 * Holds the views found once at inflation, so recycled rows skip findViewById.
		 */
		private class PatientViewHolder{
			public View titleLayout;
			public ImageView avatarImageView;
			public TextView nameTextView;
			public TextView deleteTextView;
			public View splitMiddleView;
			public View splitEndView;
		}
		
		private class DoctorViewHolder{
			public View titleLayout;
			public ImageView avatarImageView;
			public TextView nameTextView;
			public TextView contentTextView;
			public TextView deleteTextView;
			public View splitMiddleView;
			public View splitEndView;
		}
	}
	
	
	
}
