/*
 * Lists the chat groups the signed-in doctor belongs to, with the groups they own first and the
 * groups they joined after. Data comes from two caches: ClientManager's groups on creation and
 * ChatGroupManager's groups on every onStart. refreshChatGroups reloads from the server after
 * creation, on a header pull, and three seconds after any group change event reported by the
 * EMClient group manager. setUpView splits the data into the two lists that MyGroupAdapter reads,
 * and tapping a row opens a group chat in ChatActivity. The listener and any pending refresh
 * messages are removed in onDestroy.
 */
package com.sydenix.ubreath.doctor.patients;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.conversation.ChatActivity;
import com.sydenix.ubreath.doctor.core.ChatGroupManager;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.utils.GroupImageViewLoader;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupsActivity extends BaseActivity {

	/**
	 * Message code posted to mHandler by the group change listener to trigger a delayed reload.
	 */
	private static final int MSG_TYPE_GROUP_REFRESHED = 1;

	private ImageView createChatGroupImageView;
	private LinearLayout backLayout;
	private ProgressBar waittingProgressBar;
	private Pull2LoadListView groupsListView;
	private MyGroupAdapter mAdapter;

	private EMGroupChangeListener mGroupchangeListener;

	/**
	 * Both lists are filled only by setUpView and read directly by MyGroupAdapter, owned groups
	 * first and joined groups after them.
	 */
	private List<GroupInfo> mOwnedChatGroups = new ArrayList<GroupInfo>();
	private List<GroupInfo> mOtherChatGroups = new ArrayList<GroupInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_groups);
		initView();
		initAction();
		initData();
		initListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-renders on every return to the screen, for example on coming back from
		// FriendsChooseActivity, and reads ChatGroupManager's groups rather than ClientManager's.
		setUpView(ChatGroupManager.getInstance().getChatGroups());
	}

	@Override
	public void onDestroy() {
		// The listener is unregistered and queued refresh messages are dropped before destruction,
		// so no delayed message reaches refreshChatGroups after the activity is gone.
		releaseListeners();
		mHandler.removeMessages(MSG_TYPE_GROUP_REFRESHED);
		super.onDestroy();
	}

	private void initView() {
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		createChatGroupImageView = (ImageView) findViewById(R.id.iv_create_chatgroup);
		groupsListView = (Pull2LoadListView) findViewById(R.id.lv_groups);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		groupsListView.setPullMode(2);
		mAdapter = new MyGroupAdapter();
		groupsListView.setAdapter(mAdapter);
	}

	private void initAction() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});

		createChatGroupImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开选人界面
				Intent intent = new Intent(getBaseContext(), FriendsChooseActivity.class);
				startActivity(intent);
			}
		});

		groupsListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {

			@Override
			public void onPullHeaderReleased() {
				refreshChatGroups();
			}

			@Override
			public void onPullFooterReleased() {

			}
		});

		groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is skipped and later positions are shifted down by one before
				// indexing the adapter. With 2 owned groups, tapping position 3 gives getItem(2),
				// which is the first joined group.
				if (position != 0) {
					GroupInfo group = (GroupInfo) mAdapter.getItem(position - 1);
					Intent intent = new Intent(getBaseContext(), ChatActivity.class);
					// Opens the chat with chatType 2 and the group's getHuanxin_id value as the
					// userId extra.
					intent.putExtra("chatType", 2);
					intent.putExtra("userId", group.getHuanxin_id());
					startActivity(intent);
				}
			}

		});
	}

	private void initData() {
		// 载入缓存数据
		setUpView(ClientManager.getInstance().getChatGroups());
		// 拉取网络数据
		refreshChatGroups();
	}

	/**
	 * Registers one listener with the EMClient group manager, and the null check keeps a second
	 * call from adding a duplicate. Every event, whatever its kind, only schedules a reload and
	 * never edits the lists directly.
	 */
	private void initListeners() {
		if (mGroupchangeListener == null) {
			mGroupchangeListener = new EMGroupChangeListener() {
				@Override
				public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
					sendGroupChangedMessage();
				}

				@Override
				public void onApplicationReceived(String groupId, String groupName, String applicant, String reason)
				{
					sendGroupChangedMessage();
				}

				@Override
				public void onApplicationAccept(String groupId, String groupName, String accepter) {
					sendGroupChangedMessage();
				}

				@Override
				public void onApplicationDeclined(String groupId, String groupName, String decliner,
						String reason) {
					// 用户申请加入群，群主拒绝了你的群申请
					sendGroupChangedMessage();
				}

				@Override
				public void onInvitationAccepted(String groupId, String inviter, String reason) {
					sendGroupChangedMessage();
				}

				@Override
				public void onInvitationDeclined(String groupId, String invitee, String reason) {
					sendGroupChangedMessage();
				}

				@Override
				public void onUserRemoved(String groupId, String groupName) {
					sendGroupChangedMessage();
				}

				@Override
				public void onGroupDestroyed(String groupId, String groupName) {
					// 群被解散
					sendGroupChangedMessage();
				}

				@Override
				public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
					// 接收邀请时自动加入到群聊
					sendGroupChangedMessage();
				}

				// Each event posts its own message three seconds later. Several events close
				// together queue several messages, but refreshChatGroups ignores any that arrive
				// while a load is still showing the progress bar.
				private void sendGroupChangedMessage() {
					Message msg = new Message();
					msg.what = MSG_TYPE_GROUP_REFRESHED;
					mHandler.sendMessageDelayed(msg, 3000);
				}
			};
			EMClient.getInstance().groupManager().addGroupChangeListener(mGroupchangeListener);
		}
	}

	/**
	 * Clearing the field after removal lets initListeners register again and makes a second
	 * release do nothing.
	 */
	private void releaseListeners() {
		if (mGroupchangeListener != null) {
			EMClient.getInstance().groupManager().removeGroupChangeListener(mGroupchangeListener);
			mGroupchangeListener = null;
		}
	}

	/**
	 * The progress bar's visibility is the in-flight flag, so while a load is pending, further
	 * calls from pulls or group events return without sending another request. Both callbacks
	 * clear the flag and the pull header. Success renders ClientManager's refreshed groups, and an
	 * error shows the state code as an alert.
	 */
	private synchronized void refreshChatGroups() {
		if (waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadChatGroups(new CommonCallback() {
				@Override
				public void onSuccess() {
					groupsListView.finishLoadingHeader();
					waittingProgressBar.setVisibility(View.GONE);
					setUpView(ClientManager.getInstance().getChatGroups());
				}

				@Override
				public void onError(String state) {
					groupsListView.finishLoadingHeader();
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, getBaseContext());
				}
			});
		}

	}

	/**
	 * Rebuilds both lists from scratch on each call. A group whose owner id equals the signed-in
	 * doctor's id goes to mOwnedChatGroups and any other goes to mOtherChatGroups, keeping the
	 * source order within each list.
	 */
	private synchronized void setUpView(List<GroupInfo> groups) {

		String selfDoctorId = ClientManager.getInstance().getUserId();

		mOwnedChatGroups.clear();
		mOtherChatGroups.clear();
		for (int i = 0; i < groups.size(); i++) {
			GroupInfo group = groups.get(i);
			if (selfDoctorId.equals(group.getOwnerId())) {
				mOwnedChatGroups.add(group);
			} else {
				mOtherChatGroups.add(group);
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Created with the no-argument constructor while the activity is constructed, so messages are
	 * handled on the looper of that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_GROUP_REFRESHED:
				refreshChatGroups();
				break;
			}
		}
	};

	private class MyGroupAdapter extends BaseAdapter {

		/**
		 * Two view types let the list recycle owned-group rows and joined-group rows separately,
		 * though both inflate the same layout.
		 */
		private static final int TYPE_COUNT = 2;
		private static final int TYPE_CREATED_GROUP = 0;
		private static final int TYPE_JOINED_GROUP = 1;

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getCount() {
			return mOwnedChatGroups.size() + mOtherChatGroups.size();
		}

		@Override
		public Object getItem(int position) {
			// Indexes the two lists as if joined end to end. With 2 owned and 3 joined groups,
			// position 1 is mOwnedChatGroups.get(1) and position 4 is mOtherChatGroups.get(2).
			return position < mOwnedChatGroups.size() ? mOwnedChatGroups.get(position) : mOtherChatGroups
					.get(position - mOwnedChatGroups.size());
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			// Uses the same boundary as getItem, so the type marks which section a position
			// belongs to.
			return position < mOwnedChatGroups.size() ? TYPE_CREATED_GROUP : TYPE_JOINED_GROUP;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_chat_group, null);
				viewHolder = new GroupViewHolder();
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.peopleNumTextView = (TextView) convertView.findViewById(R.id.tv_people);
				viewHolder.ownerTextView = (TextView) convertView.findViewById(R.id.tv_owner);
				viewHolder.doctorTextView = (TextView) convertView.findViewById(R.id.tv_doctors);
				viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
				viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
				viewHolder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GroupViewHolder) convertView.getTag();
			}

			GroupInfo groupInfo = (GroupInfo) getItem(position);

			GroupImageViewLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
					.key(groupInfo.getPhotoKey()).avatars(groupInfo.getGroupId(), groupInfo.getPhotos())
					.into(viewHolder.avatarImageView);
			viewHolder.nameTextView.setText(groupInfo.getGroupName());
			// Shown as member count over maximum, for example "12/50".
			viewHolder.peopleNumTextView.setText(String.valueOf(groupInfo.getMemberCount()) + "/"
					+ String.valueOf(groupInfo.getMaxCount()));
			viewHolder.ownerTextView.setText(groupInfo.getOwnerName());

			StringBuilder doctorsBuilder = new StringBuilder();
			// Each doctor entry is followed by a space, including the last one.
			for (int i = 0; i < groupInfo.getDoctorCount(); i++) {
				doctorsBuilder.append(groupInfo.getDoctor(i)).append(" ");
			}
			viewHolder.doctorTextView.setText(doctorsBuilder.toString());

			int itemViewtype = getItemViewType(position);
			// A section title appears on the first row and on the first row whose type differs
			// from the row before it. With 2 owned and 3 joined groups, positions 0 and 2 show
			// titles.
			if (position == 0 || getItemViewType(position - 1) != getItemViewType(position)) {
				if (itemViewtype == TYPE_CREATED_GROUP) {
					viewHolder.titleTextView.setText("您创建的群组");
				} else {
					viewHolder.titleTextView.setText("您加入的群组");
				}
				viewHolder.titleLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.titleLayout.setVisibility(View.GONE);
			}

			// The end divider closes each section, so a row gets it when the next position has a
			// different type or when it is the last row. For the last row,
			// getItemViewType(position + 1) only compares the index with the owned count and reads
			// no list, so it cannot go out of range. With 2 owned and 3 joined groups, positions 1
			// and 4 get end dividers.
			if (itemViewtype != getItemViewType(position + 1) || position == getCount() - 1) {
				viewHolder.splitMiddleView.setVisibility(View.GONE);
				viewHolder.splitEndView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.splitEndView.setVisibility(View.GONE);
				viewHolder.splitMiddleView.setVisibility(View.VISIBLE);

			}

			return convertView;
		}

		private class GroupViewHolder {
			public LinearLayout titleLayout;
			public TextView titleTextView;
			public ImageView avatarImageView;
			public TextView nameTextView;
			public TextView peopleNumTextView;
			public TextView ownerTextView;
			public TextView doctorTextView;
			public View splitEndView;
			public View splitMiddleView;
		}
	}

}
