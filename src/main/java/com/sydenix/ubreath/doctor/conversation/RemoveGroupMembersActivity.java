/*
 * Lets the user pick members of a chat group and asks ClientManager to remove them from it. On
 * creation it looks up the group from the "group_id" extra, splits its members into sorted doctor
 * and patient lists that leave out the current user, and shows them in one list with a header per
 * section. Tapping a row toggles its check; checked members go into mSelectedMembers, which feeds
 * a horizontal strip where tapping an entry unchecks it. The search bar opens
 * SearchGroupMembersActivity, and an id it returns is checked here. The OK button sends the
 * selected ids and type codes, and on success the activity finishes with RESULT_OK.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.utils.FirstLetterUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RemoveGroupMembersActivity extends BaseActivity
{
    /**
     * Request code for the search screen; onActivityResult matches on it to know the returned
     * intent carries a "huanxin_id" extra.
     */
    private static final int REQ_CODE_SEARCH = 1;
    /**
     * Selected members, newest at index 0 because addSelectedMember uses addFirst. It holds the
     * same objects as mDoctors and mPatients, so a member's isChecked flag matches whether it is
     * in this list.
     */
    private LinkedList<SelectableMember> mSelectedMembers;
    /**
     * Members split by kind and rebuilt by setUpGroupMembers; MembersAdapter shows all doctors
     * first, then all patients, as one continuous list.
     */
    private List<SelectableMember> mDoctors;
    private List<SelectableMember> mPatients;
    /**
     * Guards the member lists: selection changes and list rebuilds take the write lock, while
     * lookup by id takes the read lock.
     */
    private ReentrantReadWriteLock mLock;
    private ReentrantReadWriteLock.WriteLock mWriteLock;
    private ReentrantReadWriteLock.ReadLock mReadLock;
    private TextView cancelTextView;
    private TextView okTextView;
    private TextView emptyTextView;
    private HorizontalListView selectedListView;
    private ListView membersListView;
    private ProgressBar waittingProgressBar;
    private View searchBarView;
    private GroupInfo mGroup;
    private MembersAdapter mMembersAdapter;
    private SelectedMembersAdapter mSelectedAdapter;

    public RemoveGroupMembersActivity()
    {
        super();
        // The collections and locks are created in the constructor, so they already exist when
        // onCreate binds the adapters and calls setUpView.
        this.mSelectedMembers = new LinkedList<SelectableMember>();
        this.mDoctors = new ArrayList<SelectableMember>();
        this.mPatients = new ArrayList<SelectableMember>();
        this.mLock = new ReentrantReadWriteLock();
        this.mWriteLock = mLock.writeLock();
        this.mReadLock = mLock.readLock();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_group_members);
        // The order matters: initOnAction attaches listeners to views found by initView, and
        // initData ends in setUpView, which needs okTextView and both adapters to exist.
        initView();
        initOnAction();
        initData();
    }

    private void initView()
    {
        this.cancelTextView = (TextView)findViewById(R.id.tv_ignore);
        this.okTextView = (TextView)findViewById(R.id.tv_ok);
        this.emptyTextView = (TextView)findViewById(R.id.tv_empty);
        this.selectedListView = (HorizontalListView)findViewById(R.id.lv_selected);
        this.membersListView = (ListView)findViewById(R.id.lv_members);
        this.waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
        this.searchBarView = findViewById(R.id.v_search_bar);
        // Neither adapter takes data; both read the outer lists directly, so notifyDataSetChanged
        // is all they need after a change.
        mMembersAdapter = new MembersAdapter();
        this.membersListView.setAdapter(mMembersAdapter);
        mSelectedAdapter = new SelectedMembersAdapter();
        this.selectedListView.setAdapter(mSelectedAdapter);
    }

    private void initOnAction()
    {
        this.cancelTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
                RemoveGroupMembersActivity.this.finish();
                RemoveGroupMembersActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        this.searchBarView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mGroup is null only when initData could not find the group and has already
                // called finish; the check keeps getGroupId from being called on null.
                if (mGroup != null)
                {
                    Intent intent = new Intent(getBaseContext(), SearchGroupMembersActivity.class);
                    intent.putExtra("group_id", mGroup.getGroupId());
                    startActivityForResult(intent, REQ_CODE_SEARCH);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
            }
        });
        this.selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The visible progress bar marks a pending delete request, and taps are ignored
                // while it runs so the selection cannot change mid-request.
                if (waittingProgressBar.getVisibility() != View.VISIBLE)
                {
                    // Strip positions map one-to-one onto mSelectedMembers, because
                    // SelectedMembersAdapter.getItem reads that list by the same index.
                    SelectableMember selectableMember = mSelectedMembers.get(position);
                    removeSelectedMember(selectableMember);
                }
            }
        });
        this.okTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With nothing selected the user gets a toast and no request is sent.
                if (mSelectedMembers.size() == 0)
                {
                    Toast.makeText(getBaseContext(), "至少选择一个群成员", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    deleteChatGroupMembers();
                }
            }
        });
        this.membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (waittingProgressBar.getVisibility() != View.VISIBLE)
                {
                    // getItem turns the combined list position into an entry of mDoctors or
                    // mPatients.
                    SelectableMember selectableMember = (SelectableMember)mMembersAdapter.getItem(position);
                    if (selectableMember != null)
                    {
                        if (selectableMember.isChecked)
                        {
                            removeSelectedMember(selectableMember);
                        }
                        else
                        {
                            addSelectedMember(selectableMember);
                        }
                    }
                }
            }
        });
    }

    private void initData()
    {
        // The group comes from ClientManager's local data by id; if the id is missing or unknown
        // the screen closes before any member is shown.
        String groupId = getIntent().getStringExtra("group_id");
        this.mGroup = ClientManager.getInstance().getChatGroup(groupId);
        if (mGroup == null)
        {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        }
        else
        {
            setUpGroupMembers(mGroup.getGroupMembers());
        }
    }

    /**
     * Does nothing if the member is already checked, so picking the same person twice, for example
     * once from search and once from the list, never adds a duplicate. The new entry goes to the
     * front of the strip, and the strip scrolls to its start so the entry is visible.
     */
    private void addSelectedMember(SelectableMember selectableMember)
    {
        mWriteLock.lock();
        try
        {
            if (selectableMember.isChecked)
                return;

            mSelectedMembers.addFirst(selectableMember);
            selectableMember.isChecked = true;
            setUpView();
            selectedListView.scrollToFirst();
        }
        finally
        {
            mWriteLock.unlock();
        }
    }

    /**
     * Does nothing if the member is not checked. LinkedList.remove uses equals, and
     * SelectableMember does not override it, so only that exact instance is removed.
     */
    private void removeSelectedMember(SelectableMember selectableMember)
    {
        mWriteLock.lock();
        try
        {
            if (!selectableMember.isChecked)
                return;

            mSelectedMembers.remove(selectableMember);
            selectableMember.isChecked = false;
            setUpView();
        }
        finally
        {
            mWriteLock.unlock();
        }
    }

    /**
     * The id's prefix decides which list is searched: "doctor_…" scans mDoctors and "user_…" scans
     * mPatients. A null id, an id with neither prefix, or an id not in the list gives null. For
     * example, "user_15" is only compared against patients.
     */
    private SelectableMember getSelectableMember(String huanxinId)
    {
        mReadLock.lock();
        try
        {
            if (huanxinId == null)
                return null;

            if (huanxinId.startsWith("doctor_"))
            {
                for (int i = 0; i < mDoctors.size(); i++)
                {
                    if (huanxinId.equals(mDoctors.get(i).member.getHuanxinId()))
                    {
                        return mDoctors.get(i);
                    }
                }

                return null;
            }
            else if (huanxinId.startsWith("user_"))
            {
                for (int i = 0; i < mPatients.size(); i++)
                {
                    if (huanxinId.equals(mPatients.get(i).member.getHuanxinId()))
                    {
                        return mPatients.get(i);
                    }
                }
            }

            return null;
        }
        finally
        {
            mReadLock.unlock();
        }
    }

    /**
     * Rebuilds both lists from the group's member info, then refreshes the views. Members that are
     * DoctorMemberInfo go to mDoctors and all others to mPatients; the member whose id equals the
     * current user's id is skipped, so users cannot select themselves.
     */
    private synchronized void setUpGroupMembers(List<GroupInfo.GroupMemberInfo> info)
    {
        mWriteLock.lock();
        try
        {
            mDoctors.clear();
            mPatients.clear();
            for (int i = 0; i < info.size(); i++)
            {
                GroupInfo.GroupMemberInfo member = info.get(i);
                if (member.getHuanxinId().equals(ClientManager.getInstance().getHuanxinId()))
                {
                    continue;
                }

                SelectableMember selectableMember = new SelectableMember();
                selectableMember.member = member;
                if (member instanceof GroupInfo.DoctorMemberInfo)
                {
                    mDoctors.add(selectableMember);
                }
                else
                {
                    mPatients.add(selectableMember);
                }
            }

            // Sorts by the index FirstLetterUtils gives for each name's first letter; for example
            // l = 2 and r = 5 returns -1, so lhs comes first. Collections.sort is stable, so names
            // with the same index keep the group's order.
            Collections.sort(mDoctors, new Comparator<SelectableMember>()
            {
                @Override
                public int compare(SelectableMember lhs, SelectableMember rhs)
                {
                    int l = FirstLetterUtils.getFirstLetterIndex(lhs.member.getName());
                    int r = FirstLetterUtils.getFirstLetterIndex(rhs.member.getName());
                    return l < r ? -1 :
                    (l > r ? 1 : 0);
                }
            });
            Collections.sort(mPatients, new Comparator<SelectableMember>()
            {
                @Override
                public int compare(SelectableMember lhs, SelectableMember rhs)
                {
                    int l = FirstLetterUtils.getFirstLetterIndex(lhs.member.getName());
                    int r = FirstLetterUtils.getFirstLetterIndex(rhs.member.getName());
                    return l < r ? -1 :
                    (l > r ? 1 : 0);
                }
            });
        }
        finally
        {
            mWriteLock.unlock();
        }

        // Called after the write lock is released; setUpView only reads the selection size and
        // notifies the adapters.
        setUpView();
    }

    /**
     * Updates the OK label with the current count, for example "确定(3)" when three are selected,
     * and shows the empty hint only when nothing is selected. Both adapters are notified because
     * the list's checkmarks and the strip both depend on the selection.
     */
    private synchronized void setUpView()
    {
        okTextView.setText("确定(" + mSelectedMembers.size() + ")");
        if (mSelectedMembers.size() == 0)
        {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyTextView.setVisibility(View.GONE);
        }
        mMembersAdapter.notifyDataSetChanged();
        mSelectedAdapter.notifyDataSetChanged();
    }

    private synchronized void deleteChatGroupMembers()
    {
        // The progress bar doubles as the busy flag: a second tap during a pending request shows a
        // busy toast and sends nothing.
        if (waittingProgressBar.getVisibility() == View.VISIBLE)
        {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        waittingProgressBar.setVisibility(View.VISIBLE);

        // Two parallel lists: entry i of memberIds pairs with entry i of memberTypes. Doctors send
        // type 1 and everyone else sends type 0.
        List<String> memberIds = new ArrayList<String>();
        List<Integer> memberTypes = new ArrayList<Integer>();
        for (int i = 0; i < mSelectedMembers.size(); i++)
        {
            SelectableMember selectableMember = mSelectedMembers.get(i);
            // strip the "doctor_" / "user_" prefix to get the plain member id
            if (selectableMember.member instanceof GroupInfo.DoctorMemberInfo)
            {
                // For example "doctor_42".substring(7) gives "42", and "user_15".substring(5)
                // gives "15".
                memberIds.add(selectableMember.member.getHuanxinId().substring(7));
                memberTypes.add(1);
            }
            else
            {
                memberIds.add(selectableMember.member.getHuanxinId().substring(5));
                memberTypes.add(0);
            }
        }

        // On success the progress bar is hidden, a success toast is shown, and RESULT_OK tells the
        // opener that the group changed. On error only the progress bar is hidden, so the
        // selection stays and the user can retry, and the state code goes to StateCodeUtils.alert.
        ClientManager.getInstance().deleteChatGroupMembers(mGroup.getGroupId(), memberIds, memberTypes, new CommonCallback()
        {
            @Override
            public void onSuccess()
            {
                waittingProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }

            @Override
            public void onError(String state)
            {
                waittingProgressBar.setVisibility(View.GONE);
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    /**
     * Wraps a group member with its check state. Both adapters and the selection list share one
     * instance per member, so flipping isChecked updates every view that shows that member.
     */
    private class SelectableMember
    {
        public GroupInfo.GroupMemberInfo member;
        public boolean isChecked;
    }

    private class MembersAdapter extends BaseAdapter
    {
        /**
         * Two view types let the ListView recycle doctor and patient rows separately, so a
         * convertView passed to getDoctorView was inflated from the doctor layout, and likewise
         * for patients.
         */
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_PATIENT = 1;
        private static final int TYPE_COUNT = 2;

        @Override
        public int getCount()
        {
            return mDoctors.size() + mPatients.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Example with 3 doctors and 4 patients: position 1 is a doctor and returns
            // mDoctors.get(1); position 5 is a patient and returns mPatients.get(5 - 3), which is
            // mPatients.get(2).
            switch (getItemViewType(position))
            {
                case TYPE_DOCTOR:
                    return mDoctors.get(position);
                case TYPE_PATIENT:
                    return mPatients.get(position - mDoctors.size());
            }

            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // SelectableMember does not override hashCode, so the id is the wrapper object's
            // identity hash.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount()
        {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position)
        {
            return position < mDoctors.size() ? TYPE_DOCTOR :
            TYPE_PATIENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            switch (getItemViewType(position))
            {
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
         * Inflates the doctor row once and caches its child views in the tag; recycled rows only
         * need rebinding.
         */
        private View getDoctorView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_doctor_selectable, null);
                viewHolder = new ViewHolder();
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_group);
                viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.tv_title);
                viewHolder.checkImageView = (ImageView)convertView.findViewById(R.id.iv_check);
                viewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            SelectableMember selectableMember = (SelectableMember)getItem(position);
            // The cast holds because setUpGroupMembers puts only DoctorMemberInfo instances into
            // mDoctors.
            GroupInfo.DoctorMemberInfo doctorMemberInfo = (GroupInfo.DoctorMemberInfo)selectableMember.member;
            // The name and avatar come from UserNickandAvatarLoader, keyed by the member's id, not
            // from the member info's name field.
            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient()).key(doctorMemberInfo.getHuanxinId()).avatar(viewHolder.avatarImageView).into(viewHolder.nameTextView);
            StringBuilder contentBuilder = new StringBuilder();
            // Joins department, position and hospital, each followed by a space, and skips any
            // that are null. A doctor with only a department and a hospital gets "department
            // hospital ", with no gap left for the missing position.
            if (doctorMemberInfo.getDepartment() != null)
            {
                contentBuilder.append(doctorMemberInfo.getDepartment()).append(" ");
            }
            if (doctorMemberInfo.getPosition() != null)
            {
                contentBuilder.append(doctorMemberInfo.getPosition()).append(" ");
            }
            if (doctorMemberInfo.getHospital() != null)
            {
                contentBuilder.append(doctorMemberInfo.getHospital()).append(" ");
            }
            viewHolder.contentTextView.setText(contentBuilder.toString());
            // The checkmark is set on every bind, because a recycled row still shows the check
            // state of the member it showed before.
            if (selectableMember.isChecked)
            {
                viewHolder.checkImageView.setImageResource(R.drawable.checkblue);
            }
            else
            {
                viewHolder.checkImageView.setImageResource(R.drawable.unchecked);
            }
            // Only the last row of the whole list gets the end divider; every other row gets the
            // middle one.
            if (getCount() - 1 == position)
            {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            // A row shows its section header when it is at position 0 or when the row above is of
            // the other type. With 3 doctors, the doctor header appears at position 0 and the
            // patient header at position 3.
            if (position != 0 && getItemViewType(position - 1) == getItemViewType(position))
            {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.titleTextView.setText("群组医生(" + mDoctors.size() + ")");
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Same binding steps as getDoctorView but with the patient layout. The layout change is
         * made only at inflation time, so recycled rows keep it.
         */
        private View getPatientView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patient_selectable, null);
                viewHolder = new ViewHolder();
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_group);
                viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.tv_title);
                viewHolder.checkImageView = (ImageView)convertView.findViewById(R.id.iv_check);
                viewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView)convertView.findViewById(R.id.tv_content);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                RelativeLayout.LayoutParams avatarLayoutParams = (RelativeLayout.LayoutParams)viewHolder.nameTextView.getLayoutParams();

                // patients have no content line, so center the name vertically
                avatarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                viewHolder.nameTextView.setLayoutParams(avatarLayoutParams);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            SelectableMember selectableMember = (SelectableMember)getItem(position);
            GroupInfo.GroupMemberInfo patientMemberInfo = selectableMember.member;
            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient()).key(patientMemberInfo.getHuanxinId()).avatar(viewHolder.avatarImageView).into(viewHolder.nameTextView);
            // Cleared on every bind, since patient rows show no department or hospital line.
            viewHolder.contentTextView.setText("");
            if (selectableMember.isChecked)
            {
                viewHolder.checkImageView.setImageResource(R.drawable.checkblue);
            }
            else
            {
                viewHolder.checkImageView.setImageResource(R.drawable.unchecked);
            }
            if (getCount() - 1 == position)
            {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            if (position != 0 && getItemViewType(position - 1) == getItemViewType(position))
            {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }
            else
            {
                // The header count is the size of the whole patient section, not the number of
                // rows visible.
                viewHolder.titleTextView.setText("群组成员(" + mPatients.size() + ")");
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder
        {
            public SelectableMember member;
            public View titleLayout;
            public TextView titleTextView;
            public ImageView checkImageView;
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView contentTextView;
            public View splitMiddleView;
            public View splitEndView;
        }
    }

    /**
     * Backs the horizontal strip, using the order of mSelectedMembers, so the most recently added
     * member is at position 0.
     */
    private class SelectedMembersAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mSelectedMembers.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mSelectedMembers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_friend_selected, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView)convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Only name and avatar are shown, loaded the same way as in the main list so both
            // places look alike.
            GroupInfo.GroupMemberInfo member = mSelectedMembers.get(position).member;
            UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient()).key(member.getHuanxinId()).avatar(viewHolder.avatarImageView).into(viewHolder.nameTextView);
            return convertView;
        }

        private class ViewHolder
        {
            public ImageView avatarImageView;
            public TextView nameTextView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled search, are ignored, and the returned
        // intent is only read in the OK case.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQ_CODE_SEARCH:
                    // The returned id is matched against the local lists. The current user is
                    // never in them and unknown ids give null, so those results select nothing.
                    SelectableMember mem = getSelectableMember(data.getStringExtra("huanxin_id"));
                    if (mem != null)
                    {
                        addSelectedMember(mem);
                    }
                    break;
            }
        }
    }
}
