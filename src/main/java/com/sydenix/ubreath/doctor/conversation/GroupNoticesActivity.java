/*
 * Shows the notices of one chat group and lets the user add, edit and delete them. The group comes
 * from the "group_id" extra. Notices already held by ClientManager are shown at once, then
 * reloaded from the server, and each reload or delete copies ClientManager's list into mNotices,
 * newest first. The adapter reads mNotices directly. The progress bar's visibility doubles as a
 * busy flag, so only one load or delete runs at a time. Adding, editing or deleting sets RESULT_OK
 * with "edit"=true, and leaving marks every notice read except one the user just posted.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupNoticesActivity extends BaseActivity {
    /**
     * Request code shared by both the add (pencil icon) and edit (row button) launches of
     * GroupNoticeEditActivity, so onActivityResult treats them alike.
     */
    private static final int REQ_CODE_ADD_NOTICE = 1;

    private ImageView backImageView;
    private ImageView editImageView;
    private Pull2LoadListView noticesListView;
    private ProgressBar waittingProgressBar;

    private GroupInfo mGroup;
    private List<GroupNoticeInfo> mNotices = new ArrayList<>();
    private NoticesAdapter mAdapter;
    /**
     * Id returned by the edit screen for the last notice posted or edited here; handleBack flags
     * that notice unread again after marking everything read.
     */
    private String mNewGroupNoticeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notices);

        // Order matters: initData calls setUpGroupNotices, which needs mAdapter from initView, and
        // refreshNotices, which needs the progress bar.
        initView();
        initOnAction();
        initData();
    }

    @Override
    public void onBackPressed() {
        // handleBack runs after the superclass has started finishing the activity; it only changes
        // ClientManager state, so this order still applies it.
        super.onBackPressed();
        handleBack();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        editImageView = (ImageView) findViewById(R.id.iv_edit);
        noticesListView = (Pull2LoadListView) findViewById(R.id.lv_notices);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        noticesListView.setPullMode(2);
        mAdapter = new NoticesAdapter();
        noticesListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), GroupNoticeEditActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                startActivityForResult(intent, REQ_CODE_ADD_NOTICE);
            }
        });

        // Only a header pull does work; it reloads from the server through refreshNotices, which
        // must end the header animation on every path.
        noticesListView.setOnPull2RefreshListener(new Pull2LoadListView.OnPull2RefreshListener() {
            @Override
            public void onPullHeaderReleased() {
                refreshNotices();
            }

            @Override
            public void onPullFooterReleased() {

            }
        });
    }

    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        // Null means ClientManager has no such group, in which case the screen closes at once with
        // the back animation and nothing else runs.
        mGroup = ClientManager.getInstance().getChatGroup(groupId);
        if (mGroup == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            // Cached notices are shown first so the list is not empty while the server request is
            // in flight.
            setUpGroupNotices(ClientManager.getInstance().getGroupNotices(mGroup.getGroupId()));
            refreshNotices();
        }
    }

    /**
     * A visible progress bar means a load or delete is already running; a second request is not
     * sent, but the pull header is still closed so it does not stay stuck.
     */
    private synchronized void refreshNotices() {
        if(waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadGroupNotices(mGroup.getGroupId(), new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    noticesListView.finishLoadingHeader();
                    // The new data is read back from ClientManager rather than from the callback,
                    // which carries none.
                    setUpGroupNotices(ClientManager.getInstance().getGroupNotices(mGroup.getGroupId()));
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    noticesListView.finishLoadingHeader();
                    StateCodeUtils.alert(state, GroupNoticesActivity.this.getBaseContext());
                }
            });
        } else {
            noticesListView.finishLoadingHeader();
        }
    }

    // order by time desc
    private synchronized void setUpGroupNotices(List<GroupNoticeInfo> notices) {
        // The contents are replaced in place because the adapter reads this same list object.
        mNotices.clear();
        mNotices.addAll(notices);
        Collections.sort(mNotices, new Comparator<GroupNoticeInfo>() {
            @Override
            public int compare(GroupNoticeInfo lhs, GroupNoticeInfo rhs) {
                // Newest first: times 200 and 100 sort as 200, 100. Comparing with > and < instead
                // of subtracting keeps the sign right for any two times, and equal times return 0.
                return lhs.getTime() > rhs.getTime() ? -1 : lhs.getTime() < rhs.getTime() ? 1 : 0;
            }
        });

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clicks while another request is running are ignored without feedback.
     */
    private synchronized void deleteGroupNotice(final GroupNoticeInfo notice) {
        if(waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().deleteGroupNotice(notice.getId(), new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "删除成功", Toast.LENGTH_SHORT).show();

                    // The list is rebuilt from ClientManager after the server confirms, and the
                    // caller is told the notices changed.
                    setUpGroupNotices(ClientManager.getInstance().getGroupNotices(mGroup.getGroupId()));

                    Intent data = new Intent();
                    data.putExtra("edit", true);
                    setResult(RESULT_OK, data);
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, GroupNoticesActivity.this.getBaseContext());
                }
            });
        }
    }

    /**
     * Shared by the back arrow and the system back key, so both exits leave the same read state.
     */
    private void handleBack() {
        // set all the group notices as read
        ClientManager.getInstance().setAllGroupNoticeUnread(mGroup.getGroupId(), false);
        // mark current newly posted message as unread, when return back to the same activity, it'll be displayed as unread
        if(mNewGroupNoticeId != null) {
            GroupNoticeInfo newNotice = ClientManager.getInstance().getGroupNotice(mNewGroupNoticeId);
            if(newNotice != null) {
                newNotice.setUnread(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_ADD_NOTICE:
                    // For both add and edit this is the id the edit screen returns; the notice is
                    // remembered so it stays marked unread on leaving.
                    mNewGroupNoticeId = data.getStringExtra("notice_id");

                    refreshNotices();
                    // tell the caller that the notices were edited
                    Intent result = new Intent();
                    result.putExtra("edit", true);
                    setResult(RESULT_OK, result);
                    break;
            }
        }
    }

    private class NoticesAdapter extends BaseAdapter {
        private OnEditClickListener mEditClickListener = new OnEditClickListener();
        private OnDeleteClickListener mDeleteClickListener = new OnDeleteClickListener();

        /**
         * Format for the author/time line; the notice time is treated as seconds.
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        @Override
        public int getCount() {
            return mNotices.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The notice's hashCode serves as the row id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                // A new row is inflated only when there is no recycled view. The view holder and
                // the two shared click listeners are attached once here.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_group_notice, null);

                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.authorAndTimeTextView = (TextView) convertView.findViewById(R.id.tv_author_and_time);
                viewHolder.editTextView = (TextView) convertView.findViewById(R.id.tv_edit);
                viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
                viewHolder.unreadView = convertView.findViewById(R.id.v_unread);

                viewHolder.editTextView.setOnClickListener(mEditClickListener);
                viewHolder.deleteTextView.setOnClickListener(mDeleteClickListener);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupNoticeInfo notice = mNotices.get(position);
            // Tags are set on every bind, not only at inflation, because a recycled row may now
            // show a different notice; the listeners read the notice back from these tags.
            viewHolder.editTextView.setTag(notice);
            viewHolder.deleteTextView.setTag(notice);

            viewHolder.titleTextView.setText(notice.getTitle());
            viewHolder.contentTextView.setText(notice.getContent());
            // The time is scaled from seconds to milliseconds before formatting, e.g. 60 becomes
            // 60000.
            viewHolder.authorAndTimeTextView.setText(notice.getDoctorName() + " " + mFormat.format(notice.getTime() * 1000l));

            if(notice.isUnread()) {
                viewHolder.unreadView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView contentTextView;
            public TextView authorAndTimeTextView;
            public TextView editTextView;
            public TextView deleteTextView;
            public View unreadView;
        }

        // edit clicked
        private class OnEditClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // The row's current notice comes from the tag set in getView, so one listener
                // instance serves every row.
                GroupNoticeInfo notice = (GroupNoticeInfo) view.getTag();

                Intent intent = new Intent(getBaseContext(), GroupNoticeEditActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                intent.putExtra("notice_id", notice.getId());
                // Passing "notice_id" puts the edit screen into editing that notice; the result
                // returns through the same request code as an add.
                startActivityForResult(intent, REQ_CODE_ADD_NOTICE);
            }
        }

        // delete clicked
        private class OnDeleteClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                GroupNoticeInfo notice = (GroupNoticeInfo) view.getTag();

                deleteGroupNotice(notice);
            }
        }
    }
}
