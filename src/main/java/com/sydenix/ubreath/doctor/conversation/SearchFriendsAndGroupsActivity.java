/*
 * Lets the user filter their doctor friends, patients and chat groups by a case-insensitive name
 * substring, shows the matches in one list split into sections, and returns the tapped entry to
 * the caller as an activity result. initData copies each enabled source list from ClientManager
 * once, according to the intent flags. refreshSearchResult then rebuilds mSearchResult on every
 * text change. The adapter and the click handler both read mSearchResult by position. Doctors are
 * always added before patients and patients before groups, and the section headers and dividers
 * depend on each kind staying contiguous in that order.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DoctorInfo;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.GroupImageViewLoader;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 搜索医生,用户,分组
 */
public class SearchFriendsAndGroupsActivity extends BaseActivity {
    private EditText searchEditText;
    private TextView cancelTextView;
    private ListView searchResultListView;

    private SearchResultAdapter mAdapter;
    /**
     * Local copies of the source lists, filled once in initData; searches scan these rather than
     * asking ClientManager again.
     */
    private List<PatientInfo> mPatients = new ArrayList<>();
    private List<DoctorInfo> mDoctors = new ArrayList<>();
    private List<GroupInfo> mGroups = new ArrayList<>();

    /**
     * Flat, ordered list of mixed DoctorInfo, PatientInfo and GroupInfo objects; list positions in
     * the adapter and the click handler map one-to-one onto its indexes, with no extra header
     * rows.
     */
    private List<Object> mSearchResult = new ArrayList<>();

    /**
     * Defaults are replaced in initData by intent extras; a false flag leaves its list empty and
     * skips it in every refresh.
     */
    private boolean mSearchDoctor = true;
    private boolean mSearchPatient = true;
    private boolean mSearchGroup = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friends_and_groups);
        // Order matters: initView creates mAdapter, initOnAction needs the views it finds, and
        // initData ends with refreshSearchResult, which calls mAdapter.notifyDataSetChanged.
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        searchEditText = (EditText)findViewById(R.id.et_search);
        cancelTextView = (TextView)findViewById(R.id.tv_cancel);
        searchResultListView = (ListView)findViewById(R.id.lv_friends);
        mAdapter = new SearchResultAdapter();
        searchResultListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        /**
         * 取消按键
         */
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFriendsAndGroupsActivity.this.finish();
                // Closing without a result leaves the caller with the default canceled result; the
                // transition applies the same back animation as a selection.
                SearchFriendsAndGroupsActivity.this.overridePendingTransition(
                        R.anim.backin, R.anim.backout);
            }
        });

        /**
         * 根据条件进行搜索
         */
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased here so matching is case-insensitive, e.g. "
                // Li " becomes "li"; input that is only spaces becomes empty and shows every entry
                // again.
                refreshSearchResult(s.toString().trim().toLowerCase());
            }
        });

        /**
         * 处理被选定的对象
         */
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position indexes mSearchResult directly, which holds because each row is one
                // list entry and section titles live inside the rows.
                Object obj = mSearchResult.get(position);
                if (obj instanceof DoctorInfo) {
                    DoctorInfo doctor = (DoctorInfo)obj;
                    data.putExtra("type", "doctor");
                    data.putExtra("id", doctor.getId());
                    // Doctors and patients get a chat id built from a prefix plus their id; the
                    // adapter uses the same "doctor_"/"user_" keys to load names and avatars.
                    // Groups carry their own stored value instead.
                    data.putExtra("huanxin_id", "doctor_" + doctor.getId());
                } else if (obj instanceof PatientInfo) {
                    PatientInfo patient = (PatientInfo)obj;
                    data.putExtra("type", "patient");
                    data.putExtra("id", patient.getId());
                    data.putExtra("huanxin_id", "user_" + patient.getId());
                } else if (obj instanceof GroupInfo) {
                    GroupInfo group = (GroupInfo)obj;
                    data.putExtra("type", "group");
                    data.putExtra("id", ((GroupInfo) obj).getGroupId());
                    data.putExtra("huanxin_id", group.getHuanxin_id());
                }

                // RESULT_OK is set even if the object matched none of the three kinds, in which
                // case the intent has no extras.
                SearchFriendsAndGroupsActivity.this.setResult(Activity.RESULT_OK, data);
                SearchFriendsAndGroupsActivity.this.finish();
                SearchFriendsAndGroupsActivity.this.overridePendingTransition(
                        R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData() {
        // A missing extra counts as true, so a caller that passes no flags searches all three
        // kinds.
        mSearchDoctor = getIntent().getBooleanExtra("search_doctor", true);
        mSearchPatient = getIntent().getBooleanExtra("search_patient", true);
        mSearchGroup = getIntent().getBooleanExtra("search_group", true);

        if (mSearchDoctor) {
            mDoctors.clear();
            mDoctors.addAll(ClientManager.getInstance().getDoctorFriends());
        }

        if (mSearchPatient) {
            mPatients.clear();
            mPatients.addAll(ClientManager.getInstance().getPatients(null));
        }

        if (mSearchGroup) {
            mGroups.clear();
            mGroups.addAll(ClientManager.getInstance().getChatGroups());
        }

        // Null takes the show-everything branch, so the screen opens listing every enabled entry.
        refreshSearchResult(null);
    }

    /**
     * Clears and refills mSearchResult in place, then notifies the adapter once. An empty or null
     * condition adds whole lists; otherwise each enabled kind is filtered. Either way the order is
     * doctors, patients, groups, which keeps each kind in one contiguous block.
     */
    private synchronized void refreshSearchResult(String searchCondigion) {
        mSearchResult.clear();

        if (searchCondigion == null || searchCondigion.length() == 0) {
            if (mSearchDoctor) {
                mSearchResult.addAll(mDoctors);
            }

            if (mSearchPatient) {
                mSearchResult.addAll(mPatients);
            }

            if (mSearchGroup) {
                mSearchResult.addAll(mGroups);
            }

            mAdapter.notifyDataSetChanged();
        } else {
            if (mSearchDoctor) {
                searchDoctor(searchCondigion);
            }

            if (mSearchPatient) {
                searchPatient(searchCondigion);
            }

            if (mSearchGroup) {
                searchGroup(searchCondigion);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    private void searchDoctor(String searchCondition) {
        for (int i = 0; i < mDoctors.size(); ++i) {
            DoctorInfo doctor = mDoctors.get(i);

            // The condition arrives already lowercased, so lowercasing the name gives a
            // case-insensitive substring test, e.g. name "Zhang Wei" matches "wei" and "ang w".
            if (doctor.getName().toLowerCase().contains(searchCondition)) {
                mSearchResult.add(doctor);
            }
        }
    }

    private void searchPatient(String searchCondition) {
        for (int i = 0; i < mPatients.size(); ++i) {
            PatientInfo patient = mPatients.get(i);

            if (patient.getName().toLowerCase().contains(searchCondition)) {
                mSearchResult.add(patient);
            }
        }
    }

    private void searchGroup(String searchCondition) {
        for (int i = 0; i < mGroups.size(); ++i) {
            GroupInfo group = mGroups.get(i);

            if (group.getGroupName().toLowerCase().contains(searchCondition)) {
                mSearchResult.add(group);
            }
        }
    }

    /**
     *
     * 搜索结果适配器
     */
    private class SearchResultAdapter extends BaseAdapter {
        /**
         * Row kinds for getItemViewType; TYPE_COUNT tells the ListView to keep three recycle
         * pools, so a recycled convertView always comes from a row of the same kind.
         */
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_PATIENT = 1;
        private static final int TYPE_GROUP = 2;
        private static final int TYPE_COUNT = 3;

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
            // Ids come from the item's hashCode, so they are not guaranteed unique across rows.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            if (obj instanceof DoctorInfo) {
                return TYPE_DOCTOR;
            } else if (obj instanceof PatientInfo) {
                return TYPE_PATIENT;
            } else if (obj instanceof GroupInfo) {
                return TYPE_GROUP;
            }

            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Dispatches on the row kind; because recycling is split by view type, each helper
            // only receives a convertView it inflated itself and can trust its ViewHolder tag.
            switch (getItemViewType(position)) {
                case TYPE_DOCTOR:
                    convertView = getDoctorView(position, convertView, parent);
                    break;

                case TYPE_PATIENT:
                    convertView = getPatientView(position, convertView, parent);
                    break;

                case TYPE_GROUP:
                    convertView = getGroupView(position, convertView, parent);
                    break;
            }

            return convertView;
        }

        private View getDoctorView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // A new row is inflated without a parent and its child views are looked up once and
            // cached in the tag; recycled rows reuse the cached holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchFriendsAndGroupsActivity.this.getBaseContext())
                        .inflate(R.layout.listitem_doctor_member, null);

                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DoctorInfo doctor = (DoctorInfo)getItem(position);
            // The name text is not set from doctor.getName(): the loader is keyed by "doctor_"
            // plus the id and fills both the avatar and the name view.
            UserNickandAvatarLoader.with(SearchFriendsAndGroupsActivity.this.getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("doctor_" + doctor.getId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            StringBuilder builder = new StringBuilder();
            // Content reads "department position hospital", separated by single spaces.
            builder.append(doctor.getDepartment()).append(" ");
            builder.append(doctor.getPosition()).append(" ");
            builder.append(doctor.getHospital());
            viewHolder.contentTextView.setText(builder.toString());

            // The last row of a section shows the end divider and the others the middle divider.
            // For [doctor, doctor, patient], row 0 gets middle, row 1 gets end because row 2 is a
            // patient, and row 2 gets end because it is last.
            if (position + 1 == getCount() || getItemViewType(position + 1) != TYPE_DOCTOR) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            // The section title shows only on the first row of a run of doctors, e.g. row 0
            // always, and row 1 only if row 0 is not a doctor; the title is set or hidden on every
            // bind because recycled rows keep old state.
            if (position == 0 || getItemViewType(position - 1) != TYPE_DOCTOR) {
                viewHolder.titleTextView.setText("医生");
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }

            return convertView;
        }


        private View getPatientView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(SearchFriendsAndGroupsActivity.this.getBaseContext())
                        .inflate(R.layout.listitem_patient_member, null);

                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PatientInfo patient = (PatientInfo)getItem(position);
            // As with doctors, the displayed name comes from the loader, keyed by "user_" plus the
            // patient id.
            UserNickandAvatarLoader.with(SearchFriendsAndGroupsActivity.this.getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("user_" + patient.getId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            StringBuilder builder = new StringBuilder();
            // Only sex codes 0 and 1 add a label; any other value leaves the label out and the age
            // comes first.
            switch (patient.getSex()) {
                case 0:
                    builder.append("男 ");
                    break;

                case 1:
                    builder.append("女 ");
                    break;
            }

            // The l suffix makes the multiply by 1000 happen in long arithmetic, so a large birth
            // value cannot overflow int before it reaches getAge.
            int age = CommonUtils.getAge(patient.getBirth() * 1000l);
            builder.append(age).append("岁 ");

            // Allergy and illness are appended only when non-null, directly after each other
            // without a separator.
            if (patient.getAllergy() != null) {
                builder.append("过敏源:").append(patient.getAllergy());
            }

            if (patient.getIllness() != null) {
                builder.append("患病史:").append(patient.getIllness());
            }

            viewHolder.contentTextView.setText(builder);

            if (position + 1 == getCount() || getItemViewType(position + 1) != TYPE_PATIENT) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            if (position == 0 || getItemViewType(position - 1) != TYPE_PATIENT) {
                viewHolder.titleTextView.setText("患者");
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private View getGroupView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(SearchFriendsAndGroupsActivity.this.getBaseContext())
                        .inflate(R.layout.listitem_patient_member, null);

                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.titleLayout = convertView.findViewById(R.id.ll_title);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupInfo group = (GroupInfo)getItem(position);
            // The group image is built by GroupImageViewLoader from the group's photo key, id and
            // photo list, rather than from a single user key.
            GroupImageViewLoader.with(SearchFriendsAndGroupsActivity.this.getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(group.getPhotoKey())
                    .avatars(group.getGroupId(), group.getPhotos())
                    .into(viewHolder.avatarImageView);

            // Unlike doctor and patient rows, the group name is set directly from the object.
            viewHolder.nameTextView.setText(group.getGroupName());

            StringBuilder builder = new StringBuilder();
            // Lists each doctor entry of the group separated by spaces, leaving a trailing space;
            // a group with zero doctors gets empty content.
            for (int i = 0; i < group.getDoctorCount(); ++i) {
                builder.append(group.getDoctor(i)).append(" ");
            }

            viewHolder.contentTextView.setText(builder);

            if (position + 1 == getCount() || getItemViewType(position + 1) != TYPE_GROUP) {
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            } else {
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            if (position == 0 || getItemViewType(position - 1) != TYPE_GROUP) {
                viewHolder.titleTextView.setText("群组");
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         *
         * 单个项目组件缓存
         */
        private class ViewHolder {
            /**
             * One holder type serves all three row kinds, so each inflated layout must provide
             * every one of these view ids.
             */
            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView contentTextView;
            public TextView titleTextView;
            public View titleLayout;
            public View splitEndView;
            public View splitMiddleView;
        }
    }
}
