/*
 * Shows the members of one chat group, found by the "group_id" intent extra, and returns the
 * chosen member's id to the caller. Rows list doctors first, then patients, and the logged-in
 * doctor is left out. Each section is sorted by the first-letter index of the name. initData
 * renders from the group already held, starts an async member load, and calls setUpView again on
 * success. setUpView rebuilds both backing lists that MembersAdapter reads. Tapping a row sets
 * RESULT_OK with the member's id under "huanxin_id" and closes; cancel closes without a result.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.utils.FirstLetterUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群成员选择界面
 *
 */
public class GroupMemberChooseActivity extends BaseActivity {

    /**
     * These two lists are the adapter's only data, and setUpView clears and refills both of them.
     * Doctors take the first positions, then patients.
     */
    private List<GroupInfo.GroupMemberInfo> mPatients = new ArrayList<>();
    private List<GroupInfo.DoctorMemberInfo> mDoctors = new ArrayList<>();
    private MembersAdapter mAdapter;
    private GroupInfo mGroup;

    private ListView groupMembersListView;
    private TextView cancelTextView;
    private ProgressBar waittingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_choose);

        // This order is required. initData can call setUpView, which uses mAdapter and the
        // progress bar that initView creates.
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        cancelTextView = (TextView) findViewById(R.id.tv_cancel);
        groupMembersListView = (ListView) findViewById(R.id.lv_group_members);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        mAdapter = new MembersAdapter();
        groupMembersListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
        groupMembersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Doctor and patient items are both read as GroupMemberInfo here, so one cast
                // serves either section.
                GroupInfo.GroupMemberInfo member = (GroupInfo.GroupMemberInfo) mAdapter.getItem(position);

                Intent data = new Intent();
                data.putExtra("huanxin_id", member.getHuanxinId());
                setResult(RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.backupin, R.anim.backupout);
            }
        });
    }

    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");

        // If no group is found, the activity closes without calling setResult. The caller
        // therefore gets Android's default RESULT_CANCELED.
        mGroup = ClientManager.getInstance().getChatGroup(groupId);
        if (mGroup == null) {
            finish();
            overridePendingTransition(R.anim.backupin, R.anim.backupout);
        } else {
            // Members already held are shown at once; the load below only refreshes them.
            setUpView();

            waittingProgressBar.setVisibility(View.VISIBLE);
            // On success, setUpView rereads mGroup.getGroupMembers(). The refreshed members appear
            // only through that same group object.
            ClientManager.getInstance().loadChatGroupMembers(mGroup.getGroupId(), new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    setUpView();
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    // On error the first render stays on screen; only the spinner is hidden.
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    /**
     * Clearing both lists first means repeated calls replace the rows and never duplicate them.
     */
    private synchronized void setUpView() {
        mPatients.clear();
        mDoctors.clear();

        List<GroupInfo.GroupMemberInfo> members = mGroup.getGroupMembers();
        for (int i=0; i<members.size(); i++) {
            GroupInfo.GroupMemberInfo member = members.get(i);
            if (member instanceof GroupInfo.DoctorMemberInfo) {
                // The logged-in doctor is filtered out by id, so they never appear as a choice.
                // Patients are not filtered.
                if (!member.getHuanxinId().equals(ClientManager.getInstance().getHuanxinId())) {
                    mDoctors.add((GroupInfo.DoctorMemberInfo) member);
                }
            } else {
                mPatients.add(member);
            }
        }

        // Comparing first-letter indexes by subtraction sorts ascending. For example, indexes 0
        // and 2 give -2, so the first name sorts ahead. Names with the same index keep their prior
        // order, because Collections.sort is stable.
        Collections.sort(mPatients, new Comparator<GroupInfo.GroupMemberInfo>() {
            @Override
            public int compare(GroupInfo.GroupMemberInfo lhs, GroupInfo.GroupMemberInfo rhs) {
                int lIndex = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                int rIndex = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                return lIndex - rIndex;
            }
        });

        Collections.sort(mDoctors, new Comparator<GroupInfo.DoctorMemberInfo>() {
            @Override
            public int compare(GroupInfo.DoctorMemberInfo lhs, GroupInfo.DoctorMemberInfo rhs) {
                int lIndex = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                int rIndex = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                return lIndex - rIndex;
            }
        });

        // This triggers getView for every visible position against the rebuilt lists.
        mAdapter.notifyDataSetChanged();
    }

    private class MembersAdapter extends BaseAdapter {

        /**
         * There are two view types so the ListView recycles doctor and patient rows separately. A
         * recycled view is then always of the matching layout.
         */
        private static final int TYPE_COUNT = 2;
        private static final int TYPE_PATIENT = 0;
        private static final int TYPE_DOCTOR = 1;

        @Override
        public int getCount() {
            // Positions are laid out as doctors at 0..d-1 and patients at d..d+p-1. With 2 doctors
            // and 3 patients the count is 5.
            return mDoctors.size() + mPatients.size();
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            switch (getItemViewType(position)) {
                case TYPE_PATIENT:
                    // Patient positions are offset by the doctor count. With 2 doctors, position 3
                    // maps to mPatients.get(1).
                    item = mPatients.get(position - mDoctors.size());
                    break;

                case TYPE_DOCTOR:
                    item = mDoctors.get(position);
                    break;
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the item's hashCode, so it depends on how the member classes
            // define it.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position below the doctor count is a doctor row. When there are no doctors,
            // every row is a patient row.
            return position < mDoctors.size() ? TYPE_DOCTOR : TYPE_PATIENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_PATIENT:
                    convertView = getPatientView(position, convertView, parent);
                    break;

                case TYPE_DOCTOR:
                    convertView = getDoctorView(position, convertView, parent);
                    break;
            }
            return convertView;
        }

        private View getDoctorView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder viewHolder = null;

            if (convertView == null) {
                // Inflating with a null parent ignores the layout's root layout params.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_doctor_member, null);
                viewHolder = new DoctorViewHolder();
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);

                ((SlideView) convertView).setSlidable(false);
                convertView.setTag(viewHolder);
            } else {
                // The tag cast holds because the ListView only hands back views of the same type,
                // as reported by getItemViewType.
                viewHolder = (DoctorViewHolder) convertView.getTag();
            }

            GroupInfo.DoctorMemberInfo doctor = (GroupInfo.DoctorMemberInfo) getItem(position);

            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                            .key(doctor.getHuanxinId()).avatar(viewHolder.avatarImageView)
                            .into(viewHolder.nameTextView);

            // The text is "department position" joined by a space. A null position leaves a
            // trailing space, and both null give an empty string.
            StringBuilder contentBuilder = new StringBuilder();
            if (doctor.getDepartment() != null) {
                contentBuilder.append(doctor.getDepartment()).append(" ");
            }
            if (doctor.getPosition() != null) {
                contentBuilder.append(doctor.getPosition());
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());
            // title
            if (position != 0 && getItemViewType(position - 1) == getItemViewType(position)) {
                viewHolder.titleLayout.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            }
            // split view
            if ((getCount() - 1) != position && getItemViewType(position + 1) == getItemViewType(position)) {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private View getPatientView(int position, View convertView, ViewGroup parent) {
            PatientViewHolder viewHolder = null;

            if (convertView == null) {
                // The patient layout has no content line, so only name, avatar, title and dividers
                // are looked up.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patient_member, null);
                viewHolder = new PatientViewHolder();
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);

                ((SlideView) convertView).setSlidable(false);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder) convertView.getTag();
            }

            GroupInfo.GroupMemberInfo patient = (GroupInfo.GroupMemberInfo) getItem(position);

            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .key(patient.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            // title
            if (position != 0 && getItemViewType(position - 1) == getItemViewType(position)) {
                viewHolder.titleLayout.setVisibility(View.GONE);
            } else {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            }
            // split view
            if ((getCount() - 1) != position && getItemViewType(position + 1) == getItemViewType(position)) {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the lookups made on inflation so recycled doctor rows skip findViewById.
         */
        private class DoctorViewHolder {
            public View titleLayout;
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView contentTextView;
            public TextView deleteTextView;

            public View splitMiddleView;
            public View splitEndView;

        }

        /**
         * Caches the lookups made on inflation for recycled patient rows.
         */
        private class PatientViewHolder {
            public View titleLayout;
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView deleteTextView;

            public View splitMiddleView;
            public View splitEndView;

        }
    }

}
