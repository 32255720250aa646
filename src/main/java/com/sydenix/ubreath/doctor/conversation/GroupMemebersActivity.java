/*
 * Shows a group's members as one list, doctors first and then patients, each part sorted by the
 * first-letter index of the name, and lets the user open a member, add members or remove one. The
 * activity owns mDoctors and mPatients, and MembersAdapter reads both lists directly. Every change
 * goes through setUpGroupMembers, which rebuilds both lists from mGroup and refreshes the title
 * and adapter. The group comes from ClientManager using the group_id extra. After removing a
 * member or adding members, the list is read again from the same group object. The progress bar
 * also serves as a busy flag, so only one delete request runs at a time.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo.DoctorMemberInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo.GroupMemberInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo.PatientMemberInfo;
import com.sydenix.ubreath.doctor.healthrecord.HealthRecordActivity;
import com.sydenix.ubreath.doctor.patients.DoctorDetailsActivity;
import com.sydenix.ubreath.doctor.patients.FriendsChooseActivity;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.FirstLetterUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.Pull2LoadListView;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemebersActivity extends BaseActivity {
    /**
     * Request code used to recognise the FriendsChooseActivity result in onActivityResult.
     */
    private static final int REQ_CODE_ADD_MEMBERS = 1;
    
    private View backLayout;
    private TextView titleTextView;
    private TextView addMemeberTextView;
    private Pull2LoadListView membersListView;
    private ProgressBar waittingProgressBar;

    private GroupInfo mGroup;
    private MembersAdapter mAdapter;
    /**
     * The adapter reads the doctors as positions 0 to mDoctors.size()-1 and the patients after
     * them, so both lists must change only through setUpGroupMembers.
     */
    private List<DoctorMemberInfo> mDoctors = new ArrayList<DoctorMemberInfo>();
    /**
     * Typed as GroupMemberInfo, but setUpGroupMembers only adds PatientMemberInfo instances, which
     * getPatientView relies on when it casts.
     */
    private List<GroupMemberInfo> mPatients = new ArrayList<GroupMemberInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView creates mAdapter and the views that initOnAction wires up and
        // that initData's setUpGroupMembers updates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_memebers);
        initView();
        initOnAction();
        initData();
    }

    private void initView(){
        backLayout = findViewById(R.id.ll_back);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        addMemeberTextView = (TextView) findViewById(R.id.tv_add_member);
        membersListView = (Pull2LoadListView) findViewById(R.id.lv_members);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        mAdapter = new MembersAdapter();
        membersListView.setAdapter(mAdapter);
    }
    
    private void initOnAction() {
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupMemebersActivity.this.finish();
                GroupMemebersActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });
        addMemeberTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current members are passed as unselectable ids, so the chooser can keep them
                // from being picked again.
                Intent intent = new Intent(GroupMemebersActivity.this.getBaseContext(), FriendsChooseActivity.class);
                List<String> unselectableDoctors = new ArrayList<String>();
                List<String> unselectablePatients = new ArrayList<String>();
                // strip the id prefixes from the huanxin ids
                for (int i = 0; i < mDoctors.size(); i++) {
                    // Doctor ids are assumed to carry a seven-character prefix and patient ids a
                    // five-character one; the same offsets are used in the item click and delete
                    // paths.
                    unselectableDoctors.add(mDoctors.get(i).getHuanxinId().substring(7));
                }
                for (int i = 0; i < mPatients.size(); i++) {
                    unselectablePatients.add(mPatients.get(i).getHuanxinId().substring(5));
                }
                intent.putExtra("group_id", mGroup.getGroupId());
                // These casts hold because both lists were created as ArrayList just above, which
                // is the type putExtra needs here.
                intent.putExtra("unselectable_doctors", (ArrayList<String>)unselectableDoctors);
                intent.putExtra("unselectable_patients", (ArrayList<String>)unselectablePatients);
                startActivityForResult(intent, REQ_CODE_ADD_MEMBERS);
            }
        });
        membersListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // adapter items start at list position 1
                if (position==0) {
                    return;
                }
                int index = position-1;
                // Positions past the last adapter item give an index of getCount() or more and are
                // ignored.
                if (index<mAdapter.getCount()) {
                    GroupMemberInfo groupMemberInfo = (GroupMemberInfo) mAdapter.getItem(index);
                    if (groupMemberInfo instanceof DoctorMemberInfo) {
                        Intent intent = new Intent(GroupMemebersActivity.this.getBaseContext(),
                                DoctorDetailsActivity.class);
                        // The prefix is dropped so the details screen gets the bare doctor id.
                        intent.putExtra("doc_id", groupMemberInfo.getHuanxinId().substring(7));
                        startActivity(intent);
                    } else if (groupMemberInfo instanceof PatientMemberInfo) {
                        Intent intent = new Intent(GroupMemebersActivity.this.getBaseContext(),
                                HealthRecordActivity.class);
                        intent.putExtra("user_id", groupMemberInfo.getHuanxinId().substring(5));
                        // The from_group flag tells HealthRecordActivity that it was opened from a
                        // group member list.
                        intent.putExtra("from_group", true);
                        startActivity(intent);
                    }
                }
            }
        });
    }
    
    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        // If no cached group matches the id, the activity finishes at once and the member list is
        // never filled.
        mGroup = ClientManager.getInstance().getChatGroup(groupId);
        
        if (mGroup == null) {
            finish();
            overridePendingTransition(R.anim.backin,R.anim.backout);
        } else {
            setUpGroupMembers(mGroup.getGroupMembers());
        }
    }

    /**
     * Sorts and partitions the members into doctors and patients. Members of any other subtype are
     * dropped and are neither counted nor shown.
     */
    private synchronized void setUpGroupMembers(List<GroupMemberInfo> members) {
        mDoctors.clear();
        mPatients.clear();
        for (int i = 0; i < members.size(); i++) {
            GroupMemberInfo member = members.get(i);
            if (member instanceof DoctorMemberInfo) {
                mDoctors.add((DoctorMemberInfo) member);
            } else if (member instanceof PatientMemberInfo) {
                mPatients.add(member);
            }
        }
        // Only the first-letter index is compared, so names with the same index give 0.
        // Collections.sort is stable, so those keep the order the group returned them in.
        Collections.sort(mDoctors, new Comparator<DoctorMemberInfo>() {
            @Override
            public int compare(DoctorMemberInfo lhs, DoctorMemberInfo rhs) {
                int lletterIndex = FirstLetterUtils.getFirstLetterIndex(lhs
                        .getName());
                int rletterIndex = FirstLetterUtils.getFirstLetterIndex(rhs
                        .getName());
                return (lletterIndex < rletterIndex ? -1 : (lletterIndex > rletterIndex ? 1 : 0));
            }
        });
        Collections.sort(mPatients, new Comparator<GroupMemberInfo>() {
            @Override
            public int compare(GroupMemberInfo lhs, GroupMemberInfo rhs) {
                int lletterIndex = FirstLetterUtils.getFirstLetterIndex(lhs.getName());
                int rletterIndex = FirstLetterUtils.getFirstLetterIndex(rhs.getName());
                return (lletterIndex < rletterIndex ? -1 : (lletterIndex > rletterIndex ? 1 : 0));
            }
        });
        // The title shows the combined count, for example 3 doctors and 5 patients give 8 in the
        // parentheses.
        titleTextView.setText("全部成员(" + (mDoctors.size() + mPatients.size()) + ")");
        // Must run after both lists are rebuilt, because getCount and getItem read them directly.
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Removes one member on the server. A visible progress bar means a request is already in
     * flight, so a second tap only gets a busy toast instead of a second request.
     */
    private synchronized void deleteGroupMember(String huanxinId) {
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);
            String memberId;
            int type;
            // 0 = patient, 1 = doctor
            if (huanxinId.startsWith("user_")) {
                memberId = huanxinId.substring(5);
                type = 0;
            } else {
                memberId = huanxinId.substring(7);
                type = 1;
            }
            ClientManager.getInstance().deleteChatGroupMember(mGroup.getGroupId(), memberId, type, new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    // The member lists are rebuilt from the group object after a successful
                    // delete, so the removed row and the count in the title are refreshed.
                    setUpGroupMembers(mGroup.getGroupMembers());
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    // On failure the bar is hidden so the user can try again, and the state code
                    // is shown through StateCodeUtils.
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the list untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQ_CODE_ADD_MEMBERS:
            // Reloads the members and passes RESULT_OK on, so the screen that opened this one also
            // knows the group changed.
            setUpGroupMembers(mGroup.getGroupMembers());
            setResult(RESULT_OK);
            break;
        }
    }
    
    /**
     * Maps the two shared lists onto one list with two row layouts. Doctor rows come before
     * patient rows, and a section title and divider style are chosen from the neighbouring rows.
     */
    private class MembersAdapter extends BaseAdapter {
        private static final int TYPE_COUNT = 2;
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_PATIENT = 1;
        
        private OnDeleteClickedListener mOnDeleteClickedListener;
        
        public MembersAdapter() {
            mOnDeleteClickedListener = new OnDeleteClickedListener();
        }
        @Override
        public int getCount() {
            return mDoctors.size() + mPatients.size();
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            int type = getItemViewType(position);
            switch (type) {
            case TYPE_DOCTOR:
                // For example, with 2 doctors and 3 patients, positions 0 and 1 map to mDoctors[0]
                // and mDoctors[1], and position 3 maps to mPatients[3-2] = mPatients[1].
                object = mDoctors.get(position);
                break;
            case TYPE_PATIENT:
                object = mPatients.get(position - mDoctors.size());
                break;
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            // The id is the item's hashCode, not its position, so it follows the object and is not
            // promised to be unique.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // With two view types the ListView only hands back a recycled view of the same type,
            // so the holder cast in getDoctorView and getPatientView matches the layout.
            return TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) {
            return (position < mDoctors.size() ? TYPE_DOCTOR : TYPE_PATIENT);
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

        /**
         * Binds one doctor row, inflating it and caching its child views in a DoctorViewHolder
         * when nothing is recycled.
         */
        private View getDoctorView(int position, View convertView, ViewGroup parent) {
            DoctorViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_doctor_member, null);
                viewHolder = new DoctorViewHolder();
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.avatarImageView = (ImageView) convertView
                        .findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView
                        .findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView
                        .findViewById(R.id.tv_content);
                viewHolder.deleteTextView = (TextView) convertView
                        .findViewById(R.id.tv_delete);
                // One shared listener serves every row. It finds the member through the tag set on
                // the delete view at each bind.
                viewHolder.deleteTextView.setOnClickListener(mOnDeleteClickedListener);
                // The root of this layout must be a SlideView. Rows stay slidable only when the
                // current user is the group owner, so only the owner can reach the delete button.
                if (!mGroup.getOwnerId().equals(ClientManager.getInstance().getUserId())) {
                    ((SlideView)convertView).setSlidable(false);
                }
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DoctorViewHolder) convertView.getTag();
            }

            DoctorMemberInfo doctor = (DoctorMemberInfo) getItem(position);
            // The tag is reset on every bind because recycled rows change members.
            viewHolder.deleteTextView.setTag(doctor);
            
            // Name and avatar are loaded by the loader, keyed on the member's prefixed id.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(doctor.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            StringBuilder contentBuilder = new StringBuilder();
            // Department and position are each optional. With both present the text is the
            // department, a space, then the position.
            if (doctor.getDepartment() != null) { 
                contentBuilder.append(doctor.getDepartment()).append(" ");
            }
            if (doctor.getPosition() != null) {
                contentBuilder.append(doctor.getPosition());
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());
            
            // The section title shows on the first row of each type. For 2 doctors and 3 patients
            // it shows at positions 0 and 2. The position==0 test comes first so position-1 is
            // never -1.
            if (position==0 || getItemViewType(position-1)!=getItemViewType(position)) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }
            // The end divider marks the last row of each type, positions 1 and 4 in the same
            // example. The count test is checked first, so the last row never looks at position+1.
            if (getCount()-1 == position || getItemViewType(position+1)!=getItemViewType(position)) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        
        /**
         * Binds one patient row in the same way as getDoctorView, with a PatientViewHolder and a
         * summary built from the patient's profile.
         */
        private View getPatientView(int position, View convertView, ViewGroup parent) {
            PatientViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_patient_member, null);
                viewHolder = new PatientViewHolder();
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
                viewHolder.deleteTextView.setOnClickListener(mOnDeleteClickedListener);
                if (!mGroup.getOwnerId().equals(ClientManager.getInstance().getUserId())) {
                    ((SlideView)convertView).setSlidable(false);
                }
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PatientViewHolder) convertView.getTag();
            }

            PatientMemberInfo patient = (PatientMemberInfo) getItem(position);
            viewHolder.deleteTextView.setTag(patient);
            
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(patient.getHuanxinId()).avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            StringBuilder builder = new StringBuilder();
            // Sex 0 and 1 each get a label, and any other value adds nothing before the age.
            switch (patient.getSex()) {
            case 0:
                builder.append("男 ");
                break;
            case 1:
                builder.append("女 ");
                break;
            }
            // The birth value is multiplied by 1000 as a long, turning seconds into the
            // milliseconds that getAge takes. The long literal keeps the product from overflowing
            // int.
            int age = CommonUtils.getAge(patient.getBirth() *1000l);
            builder.append(age).append("岁 ");
            // Allergy and illness parts are added only when they are non-null and non-empty.
            if (patient.getAllergy() != null && patient.getAllergy().length() > 0) {
                builder.append("过敏源: ").append(patient.getAllergy()).append(" ");
            }
            if (patient.getIllness() != null && patient.getIllness().length() > 0) {
                builder.append("患病史: ").append(patient.getIllness()).append(" ");
            }
            viewHolder.contentTextView.setText(builder.toString());

            if (position==0 || getItemViewType(position-1)!=getItemViewType(position)) {
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }
            if (getCount()-1 == position || getItemViewType(position+1)!=getItemViewType(position)) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        
        /**
         * Holds the child views of one doctor row so rebinding needs no findViewById.
         */
        private class DoctorViewHolder {
            public View titleLayout;
            public TextView contentTextView;
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView deleteTextView;
            public View splitMiddleView;
            public View splitEndView;
        }
        
        /**
         * Holds the child views of one patient row. It matches DoctorViewHolder field for field
         * but is cast separately per view type.
         */
        private class PatientViewHolder {
            public View titleLayout;
            public TextView contentTextView;
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView deleteTextView;
            public View splitMiddleView;
            public View splitEndView;
        }

        private class OnDeleteClickedListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                ((SlideView) v.getParent()).hideSlide();
                GroupMemberInfo member = (GroupMemberInfo)v.getTag();
                // The tag holds the member bound at the last getView call for this row.
                deleteGroupMember(member.getHuanxinId());
            }
        }
    }
}
