/*
 * Shows a list of recommended doctors that the signed-in doctor can send friend requests to. On
 * creation it renders the recommendations cached by ClientManager, then reloads them from the
 * server, and a header pull repeats that reload. setUpView is the one place that copies, filters
 * and sorts the shared mDoctors list and redraws DoctorsAdapter, which reads mDoctors directly.
 * Tapping a row opens DoctorDetailsActivity. Tapping a row's add button sends a friend request
 * through requestDoctorFriend, with the progress bar serving as the busy flag.
 */
package com.sydenix.ubreath.doctor.patients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.utils.FirstLetterUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;
import com.sydenix.ubreath.doctor.widget.popwindow.RemindPopwindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddDoctorFriendsActivity extends BaseActivity {

	private Pull2LoadListView doctorsListView;
	private View backLayout;
	private DoctorsAdapter mAdapter;
	private ProgressBar waittingProgressBar;
	/**
	 * Backing list owned by this activity and read directly by DoctorsAdapter. setUpView changes
	 * its contents in place and the field is never reassigned, so the adapter always sees the
	 * current data.
	 */
	private List<DoctorInfo> mDoctors = new ArrayList<DoctorInfo>();
	private RemindPopwindow remindPop;

	/**
	 * Request code for DoctorDetailsActivity; onActivityResult re-renders only when this code
	 * comes back with RESULT_OK.
	 */
	private static final int REQ_CODE_DOCTOR_DETAILS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_doctor_friends);
		// initView must run first because initOnAction and initData use the list view and adapter
		// it creates.
		initView();
		initOnAction();
		initPop();
		initData();
	}

	private void initView() {
		backLayout = findViewById(R.id.ll_back);
		doctorsListView = (Pull2LoadListView) findViewById(R.id.lv_doctors);
		doctorsListView.setPullMode(2);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		mAdapter = new DoctorsAdapter();
		doctorsListView.setAdapter(mAdapter);
	}

	private void initOnAction() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});

		// A header pull reloads the recommendations; both callbacks of refreshRecommendDoctors
		// call finishLoadingHeader to end the pull state.
		doctorsListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
			@Override
			public void onPullHeaderReleased() {
				refreshRecommendDoctors();
			}

			@Override
			public void onPullFooterReleased() {

			}
		});

		doctorsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Listener positions are one ahead of mDoctors indexes: position 0 is ignored and
				// tapping position 3 opens mDoctors.get(2).
				if (position != 0) {
					DoctorInfo doctor = mDoctors.get(position - 1);
						Intent intent = new Intent(getBaseContext(), DoctorDetailsActivity.class);
						intent.putExtra("doc_id", doctor.getId());
						// Started for a result so that a RESULT_OK return re-renders the list.
						startActivityForResult(intent, REQ_CODE_DOCTOR_DETAILS);
				}
			}
		});
	}

	private void initPop() {
		remindPop = new RemindPopwindow(getBaseContext());
	}

	private void initData() {
		// 先读取一遍本地
		setUpView(ClientManager.getInstance().getRecommendDoctors());
		refreshRecommendDoctors();
	}

	/**
	 * Asks ClientManager to reload recommendations. On success the updated cache is read back
	 * through getRecommendDoctors and rendered, and on error the state code is shown as an alert.
	 */
	private synchronized void refreshRecommendDoctors() {
		ClientManager.getInstance().loadRecommendDoctors(new CommonCallback() {
			@Override
			public void onSuccess() {
				doctorsListView.finishLoadingHeader();
				setUpView(ClientManager.getInstance().getRecommendDoctors());
			}

			@Override
			public void onError(String state) {
				doctorsListView.finishLoadingHeader();
				StateCodeUtils.alert(state, getBaseContext());
			}
		});
	}

	private synchronized void setUpView(List<DoctorInfo> doctors) {

		// When called with mDoctors itself, after a friend request or a details return, the copy
		// and self-filter are skipped. Clearing mDoctors first would also empty the source, so
		// only the sort and redraw run.
		if (doctors != mDoctors) {
			mDoctors.clear();
			mDoctors.addAll(doctors);

			// 过滤掉自己
			for (int i = 0; i < mDoctors.size(); i++) {
				if (ClientManager.getInstance().getUserId().equals(mDoctors.get(i).getId())) {
					mDoctors.remove(i);
					break;
				}
			}
		}

		// 排序
		Collections.sort(mDoctors, new Comparator<DoctorInfo>() {
			@Override
			public int compare(DoctorInfo lhs, DoctorInfo rhs) {
				int lIndex = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
				int rIndex = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
				return lIndex > rIndex ? 1 : (lIndex < rIndex ? -1 : 0);
			}
		});

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The progress bar's visibility is the in-flight flag, so while a request is pending a second
	 * tap only shows a busy toast. A null doctor is ignored. On success a popup confirms the
	 * request and the list is re-rendered from mDoctors.
	 */
	private synchronized void requestDoctorFriend(DoctorInfo doctor) {
		if (doctor != null) {
			if (waittingProgressBar.getVisibility() == View.VISIBLE) {
				Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				waittingProgressBar.setVisibility(View.VISIBLE);
				ClientManager.getInstance().addDoctorRequest(doctor.getId(), new CommonCallback() {
					@Override
					public void onSuccess() {
						waittingProgressBar.setVisibility(View.GONE);
						remindPop.update("请求已发送", getWindow().getDecorView());
						// 更新界面
						setUpView(mDoctors);
					}

					@Override
					public void onError(String state) {
						waittingProgressBar.setVisibility(View.GONE);
						StateCodeUtils.alert(state, getBaseContext());
					}
				});
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case Activity.RESULT_OK: {
			switch (requestCode) {
			case REQ_CODE_DOCTOR_DETAILS: {
				// Re-sorts and redraws the existing list without reloading it.
				setUpView(mDoctors);
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * 列表适配
	 */
	private class DoctorsAdapter extends BaseAdapter {

		/**
		 * One shared listener serves every row, and the row's doctor is read from the button's tag
		 * at click time.
		 */
		private OnAddClickListener mOnAddClickListener = new OnAddClickListener();

		@Override
		public int getCount() {
			return mDoctors.size();
		}

		@Override
		public Object getItem(int position) {
			return mDoctors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled through the ViewHolder tag, so every per-row value below must be
			// set on each call, including the visibility toggles.
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_add_doctor, null);
				viewHolder = new ViewHolder();
				viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.departmentPositionTextView = (TextView) convertView.findViewById(R.id.tv_department_position);
				viewHolder.hospitalTextView = (TextView) convertView.findViewById(R.id.tv_hospital);
				viewHolder.addFriendTextView = (TextView) convertView.findViewById(R.id.tv_add_friend);
				viewHolder.addedTextView = (TextView) convertView.findViewById(R.id.tv_added);
				viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
				viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
				viewHolder.addFriendTextView.setOnClickListener(mOnAddClickListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DoctorInfo doctor = mDoctors.get(position);
			// The tag is reset on each bind, because a recycled row's button would otherwise still
			// point at the doctor it showed before.
			viewHolder.addFriendTextView.setTag(doctor);
			// Avatar and name are filled by UserNickandAvatarLoader under the key "doctor_" plus
			// the id, not from the DoctorInfo fields.
			UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
					.key("doctor_" + doctor.getId()).avatar(viewHolder.avatarImageView)
					.into(viewHolder.nameTextView);

			// Builds "position department". A null position drops both the position and its
			// trailing space, and a null department leaves only the position and a trailing space.
			StringBuilder builder = new StringBuilder();
			if (doctor.getPosition() != null) {
				builder.append(doctor.getPosition()).append(" ");
			}
			if (doctor.getDepartment() != null) {
				builder.append(doctor.getDepartment());
			}
			viewHolder.departmentPositionTextView.setText(builder.toString());
			viewHolder.hospitalTextView.setText(doctor.getHospital());

			// Doctors already linked show the added label instead of the add button.
			if (doctor.isMyDoctor()) {
				viewHolder.addedTextView.setVisibility(View.VISIBLE);
				viewHolder.addFriendTextView.setVisibility(View.GONE);
			} else {
				viewHolder.addedTextView.setVisibility(View.GONE);
				viewHolder.addFriendTextView.setVisibility(View.VISIBLE);
			}

			// 顶端列表加标题
			if (position == 0) {
				viewHolder.titleLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.titleLayout.setVisibility(View.GONE);
			}

			// 底部分割线
			if (position + 1 == getCount()) {
				viewHolder.splitEndView.setVisibility(View.VISIBLE);
				viewHolder.splitMiddleView.setVisibility(View.GONE);
			} else {
				viewHolder.splitEndView.setVisibility(View.GONE);
				viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView avatarImageView;
			public TextView nameTextView;
			public TextView departmentPositionTextView;
			public TextView hospitalTextView;
			public TextView addFriendTextView;
			public TextView addedTextView;
			public View titleLayout;
			public View splitMiddleView;
			public View splitEndView;
		}

		/** 点击添加好友 */
		private class OnAddClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				DoctorInfo user = (DoctorInfo) v.getTag();
				requestDoctorFriend(user);
			}
		}
	}
}
