/*
 * Creates a new patient group or edits an existing one on a single list screen: row 0 is a header
 * with the group name, patient count and an add entry, and each later row is one member patient
 * with a slide-out delete button. The group name and member list live in mGroupName and mPatients.
 * The name-input and patient-chooser activities change them, and so do the delete buttons, and
 * each change is followed by setUpView to redraw. The ok button sends the group id, name and
 * member ids to ClientManager, and a null group id means a new group is created.
 */
package com.sydenix.ubreath.doctor.patients;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.FriendManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.login.SingleLineTextInputActivity;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * 病人分组编辑类，用于编辑或新建病人分组
 * 在编辑时，应传入一个病人分组的ID
 */
public class PatientGroupEditActivity extends BaseActivity {
    /**
     * Request codes tell onActivityResult which child activity a result came from.
     */
    private static final int REQ_CODE_CHOOSE_PATIENTS = 1;
    private static final int REQ_CODE_INPUT_NAME = 2;

    /**
     * Placeholder group with a null id; initData replaces it only when an existing group is found,
     * and a null id both selects the create-mode title and makes the save request a creation.
     */
    private PatientGroupInfo mGroup = new PatientGroupInfo(null);

    // 要保存的病人分组名称
    private String mGroupName = "";
    // 要保存的病人列表
    private List<PatientInfo> mPatients = new ArrayList<>();

    // view缓存
    private ImageView backImageView;
    private TextView titleTextView;
    private TextView okTextView;
    private ListView contentListView;
    private TextView nameTextView;
    private TextView patientsTextView;
    private View nameLayout;
    private View addLayout;
    /**
     * Its visibility doubles as a busy flag: createOrEditPatientGroup ignores taps while it is
     * VISIBLE, so one save request runs at a time.
     */
    private ProgressBar waittingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patient_group_edit);

        // initView must run first, because initData writes to titleTextView and setUpView uses
        // mAdapter, and both are created there.
        initView();
        initOnAction();
        initData();
    }


    /**
     * The adapter reads mPatients directly, so any change to that list must be followed by
     * notifyDataSetChanged, which setUpView does.
     */
    private ContentAdapter mAdapter;
    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        okTextView = (TextView) findViewById(R.id.tv_ok);

        contentListView = (ListView) findViewById(R.id.lv_content);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
        mAdapter = new ContentAdapter();
        contentListView.setAdapter(mAdapter);
    }

    private void initOnAction() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrEditPatientGroup();
            }
        });
    }


    private void initData() {
        String groupId = getIntent().getStringExtra("group_id");
        // If group_id is given but ClientManager finds no such group, mGroup stays the null-id
        // placeholder and the screen falls back to create mode.
        if (groupId == null) {
            mGroup = new PatientGroupInfo(null);
        } else {
            PatientGroupInfo group = ClientManager.getInstance().getPatientGroup(groupId);
            if (group != null) {
                mGroup = group;
            }
        }

        if (mGroup.getId() == null) {
            titleTextView.setText("新建分组");
        } else {
            titleTextView.setText("分组详情");
            mPatients.clear();
            mPatients.addAll(ClientManager.getInstance().getPatients(mGroup.getId()));
        }

        mGroupName = mGroup.getName();

        // Optional patient to preselect, for example when opened from a patient's page; addPatient
        // skips it if the group already contains that patient.
        String selectedPatient = this.getIntent().getStringExtra("patient_id");
        if (selectedPatient != null) {
            PatientInfo patient = ClientManager.getInstance().getPatient(selectedPatient);
            addPatient(patient);
        }
        setUpView();
    }

    private synchronized void setUpView() {
        // The header fields stay null until the adapter inflates the header row, so calls before
        // that only store data; getHeaderView calls this method again once the fields exist.
        if (nameTextView != null && patientsTextView != null) {
            nameTextView.setText(mGroupName);
            patientsTextView.setText("分组患者 (" + mPatients.size() + ")");

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * These fields point into the header row, so they always refer to the header view inflated
     * most recently.
     */
    private void initItemView(View convertView) {
        nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
        patientsTextView = (TextView) convertView.findViewById(R.id.tv_patients);
        addLayout = convertView.findViewById(R.id.ll_add_patient);
        nameLayout = convertView.findViewById(R.id.ll_name);
    }

    private void initItemOnAction() {
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current member ids are passed to the chooser under the "unselectable" extra.
                ArrayList<String> unselectableList = new ArrayList<>();
                for (int i = 0; i < mPatients.size(); i ++) {
                    unselectableList.add(mPatients.get(i).getId());
                }

                Intent intent = new Intent(getBaseContext(), PatientChooseActivity.class);
                intent.putExtra("unselectable", unselectableList);
                startActivityForResult(intent, REQ_CODE_CHOOSE_PATIENTS);
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SingleLineTextInputActivity.class);
                intent.putExtra("title", "分组名称");
                intent.putExtra("hint", "请输入分组名称");
                intent.putExtra("default", mGroupName);
                // Name input is capped at 10 characters through the max_length extra, and the
                // result comes back under "input".
                intent.putExtra("max_length", 10);
                startActivityForResult(intent, REQ_CODE_INPUT_NAME);
            }
        });
    }

    /**
     * Checks for duplicates by comparing ids rather than object identity, so a different
     * PatientInfo object for a patient already present is skipped; for example, with a member of
     * id "a", adding another object with id "a" leaves the list unchanged.
     */
    private void addPatient(PatientInfo patient) {
        boolean isContained = false;
        for (int i = 0; i < mPatients.size(); i ++) {
            if (mPatients.get(i).getId().equals(patient.getId())) {
                isContained = true;
                break;
            }
        }
        if (!isContained) {
            mPatients.add(patient);
        }
    }

    /**
     * 创建或编辑病人分组
     */
    private synchronized void createOrEditPatientGroup() {
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        // An empty name is rejected with a toast before any request is sent or the progress bar is
        // shown.
        if (mGroupName == null || mGroupName.length() == 0) {
            Toast.makeText(getBaseContext(), "群组名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        waittingProgressBar.setVisibility(View.VISIBLE);

        // Only patient ids are sent, in the current list order.
        List<String> patientIds = new ArrayList<>();
        for (int i = 0; i < mPatients.size(); i ++) {
            patientIds.add(mPatients.get(i).getId());
        }

        // A null group id makes this a creation, and otherwise it edits that group. The busy flag
        // is cleared in both callbacks, so after an error the user stays on the screen and can
        // retry.
        ClientManager.getInstance().createOrEditPatientGroup(mGroup.getId(), mGroupName, patientIds, new CommonCallback() {
            @Override
            public void onSuccess() {
                waittingProgressBar.setVisibility(View.GONE);
                // The success message is chosen by the same null-id test that decided create
                // versus edit.
                if (mGroup.getId() == null) {
                    Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                }

                // RESULT_OK tells the calling activity that the group changed.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }

            @Override
            public void onError(String state) {
                waittingProgressBar.setVisibility(View.GONE);
                StateCodeUtils.alert(state, getBaseContext());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled child activities leave the name and member list untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_CHOOSE_PATIENTS: {
                    List<String> selectedList = data.getStringArrayListExtra("selected");
                    if (selectedList != null) {
                        for (int i = 0; i < selectedList.size(); i ++) {
                            // Chosen ids are resolved through FriendManager and appended to the
                            // end of mPatients without the addPatient duplicate check.
                            mPatients.add(FriendManager.getInstance().getPatient(selectedList.get(i)));
                        }

                        setUpView();
                    }
                    break;
                }
                case REQ_CODE_INPUT_NAME: {
                    // The returned text replaces the name as is; an empty value is only rejected
                    // later, when saving.
                    mGroupName = data.getStringExtra("input");
                    setUpView();
                    break;
                }

            }
        }
    }

    /**
     * Maps list positions so that position 0 is the header and position i (i ≥ 1) is
     * mPatients.get(i - 1); with 3 patients, getCount returns 4.
     */
    private class ContentAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_PATIENT = 1;
        private static final int TYPE_COUNT = 2;

        /**
         * One listener is shared by every delete button, and each button's tag tells it which
         * patient to remove.
         */
        private OnDeletePatientClickListener mDeletePatientClickListener = new OnDeletePatientClickListener();

        @Override
        public int getCount() {
            return mPatients.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? "header" : mPatients.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the item's hashCode; the header row uses the hash of the string
            // "header".
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, ListView recycles header and patient rows separately, so
            // getHeaderView is only ever handed a header view and getPatientView only a patient
            // view.
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_PATIENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    convertView = getHeaderView(position, convertView, parent);
                    break;
                case TYPE_PATIENT:
                    convertView = getPatientView(position, convertView, parent);
                    break;
            }
            return convertView;
        }

        private View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Binding happens only on first inflation: fields, listeners and text are set once,
            // and a recycled header keeps them, with later text updates coming from setUpView.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patientgroup_edit_head, null);
                initItemView(convertView);
                initItemOnAction();
                setUpView();
            }

            return convertView;
        }

        private View getPatientView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_patient, null);

                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.splitEndView = (View) convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = (View) convertView.findViewById(R.id.v_split_middle);
                viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
                viewHolder.deleteTextView.setOnClickListener(mDeletePatientClickListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Position minus one skips the header row.
            PatientInfo patient = mPatients.get(position - 1);
            // Nickname and avatar are loaded asynchronously under the key "user_" plus the patient
            // id.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key("user_" + patient.getId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            // The delete button carries the PatientInfo it belongs to, and this tag is rewritten
            // each time a recycled row is rebound.
            viewHolder.deleteTextView.setTag(patient);

            StringBuilder builder = new StringBuilder();
            // A sex of 0 shows 男, while 1 and any other value show 女.
            switch (patient.getSex()) {
                case 0:
                    builder.append("男").append(" ");
                    break;
                case 1:
                default:
                    builder.append("女").append(" ");
                    break;
            }
            // The 1000L literal makes the multiplication run in long, so a large birth value
            // cannot overflow int before getAge receives it.
            int age = CommonUtils.getAge(patient.getBirth() * 1000L);
            builder.append(age).append("岁 ");
            // Missing allergy or illness parts are left out; for example, sex 0, age 30, no
            // allergy and illness "哮喘" gives "男 30岁 患病史: 哮喘".
            if (patient.getAllergy() != null) {
                builder.append("过敏源: ").append(patient.getAllergy()).append(" ");
            }
            if (patient.getIllness() != null) {
                builder.append("患病史: ").append(patient.getIllness());
            }
            viewHolder.contentTextView.setText(builder.toString());

            // The last row (position getCount() - 1) shows the end divider and every other row
            // shows the middle one; with 2 patients, getCount is 3 and position 2 is last.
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
            public TextView contentTextView;
            public TextView deleteTextView;
            public View splitMiddleView; // 中间的划分线
            public View splitEndView;    // 最末尾的划分线
        }

        /**
         * 删除病人的栏目点击
         */
        private class OnDeletePatientClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                ((SlideView) v.getParent()).hideSlide();

                PatientInfo patient = (PatientInfo) v.getTag();
                if (patient != null) {
                    // The tag is the same object held in mPatients, so remove finds it; setUpView
                    // then refreshes the count in the header and the rows.
                    mPatients.remove(patient);
                }
                setUpView();
            }
        }
    }
}
