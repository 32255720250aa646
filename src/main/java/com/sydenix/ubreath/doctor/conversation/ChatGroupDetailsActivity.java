/*
 * Shows the details of one group chat and lets the user edit, mute, clear or leave it. The group
 * is looked up by the "group_id" intent extra through ClientManager and held in mGroup. Its
 * members are split into doctors and patients, each shown in its own grid that ends with an "add"
 * cell. Members are reloaded from the server once on open, and the progress bar's visibility
 * serves as a busy flag shared by that load and by quitting. Other screens are opened for results,
 * and any RESULT_OK reply simply redraws the page from mGroup.
 */
package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.SingleLineSubmitActivity;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.GroupInfo;
import com.sydenix.ubreath.doctor.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.doctor.healthrecord.HealthRecordActivity;
import com.sydenix.ubreath.doctor.patients.DoctorDetailsActivity;
import com.sydenix.ubreath.doctor.patients.FriendsChooseActivity;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.popwindow.BasePopwindow;
import com.sydenix.ubreath.doctor.widget.popwindow.MessageBoxPop;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊详情页面
 */

public class ChatGroupDetailsActivity extends BaseActivity {

    /**
     * The members request code is shared by the all-members, remove-members and add-members
     * screens, because each of them needs the same response: a redraw.
     */
    private static final int REQ_CODE_GROUP_MEMBERS = 1;
    private static final int REQ_CODE_GROUP_NOTICES = 2 ;
    private static final int REQ_CODE_GROUP_NAME = 3;

    private View backLayout;

    private TextView titleTextView;
    private TextView groupNameTextView;
    private TextView groupNoticeTextView;
    private TextView allMembersTextView;


    private GridView doctorsGridView;
    private GridView patientsGridView;

    private View groupNameLayout;
    private View groupNoticeLayout;
    private View qrcodeLayout;
    private View allMembersLayout;
    private View removeMembersLayout;
    private View patientsLayout;
    private View searchMsgLayout;
    private View deleteConversationLayout;
    private View deleteAndQuitLayout;
    private CheckBox silenceCheckBox;

    /**
     * Rebuilt only in setUpGroupMemebers. Both adapters read these lists directly, so every change
     * must be followed by notifyDataSetChanged.
     */
    private List<GroupInfo.DoctorMemberInfo> mDoctors = new ArrayList<>();
    private List<GroupInfo.GroupMemberInfo> mPatients = new ArrayList<>();

    /**
     * Its visibility also marks a network call in progress. loadChatGroupMemebers and
     * deleteAndQuitChatGroup refuse to start while it is shown.
     */
    private ProgressBar waittingProgressBar;

    private DoctorsAdapter mDoctorsAdapter;
    private PatientsAdapter mPatientsAdapter;

    /**
     * Created in initPop and shown by the delete-conversation row; the actual deletion happens in
     * its "ok" handler.
     */
    private MessageBoxPop mClearConversationPop;

    /**
     * Set in initData. Every click handler and callback reads it, assuming the lookup found the
     * group.
     */
    private GroupInfo mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group_details);

        // 控件初始化
        initView();

        initOnAction();

        // finish() does not end onCreate, so initPop still runs when the group is not found here.
        initData();

        initPop();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        backLayout                  = findViewById(R.id.ll_back);
        titleTextView               = (TextView) findViewById(R.id.tv_title);

        groupNameTextView           = (TextView) findViewById(R.id.tv_group_name);
        groupNameLayout             = findViewById(R.id.ll_group_name);
        qrcodeLayout                = findViewById(R.id.ll_qrcode);

        groupNoticeTextView         = (TextView) findViewById(R.id.tv_group_notice);
        groupNoticeLayout           = findViewById(R.id.ll_group_notice);

        doctorsGridView             = (GridView) findViewById(R.id.gv_doctors);
        patientsGridView            = (GridView) findViewById(R.id.gv_patients);
        patientsLayout              = findViewById(R.id.ll_patients);
        allMembersTextView          = (TextView) findViewById(R.id.tv_all_members);
        allMembersLayout            = findViewById(R.id.ll_all_members);

        removeMembersLayout         = findViewById(R.id.ll_remove_member);
        searchMsgLayout             = findViewById(R.id.ll_search_msg);

        silenceCheckBox             = (CheckBox) findViewById(R.id.cb_group_silence);
        deleteConversationLayout    = findViewById(R.id.ll_delete_conversation);
        deleteAndQuitLayout         = findViewById(R.id.ll_delete_and_quit);

        waittingProgressBar         = (ProgressBar) findViewById(R.id.pb_waitting);

        mDoctorsAdapter       = new DoctorsAdapter();
        doctorsGridView.setAdapter(mDoctorsAdapter);

        mPatientsAdapter   = new PatientsAdapter();
        patientsGridView.setAdapter(mPatientsAdapter);
    }

    /**
     * 初始化各控件点击等事件
     */
    private void initOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });

        groupNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断当前的用户是不是该群的群主
                if (ClientManager.getInstance().getUserId().equals(mGroup.getOwnerId())) {
                    Intent intent = new Intent(getBaseContext(),SingleLineSubmitActivity.class);
                    intent.putExtra("hint","群名称");
                    intent.putExtra("default",mGroup.getGroupName());
                    // The new name is not applied here. On RESULT_OK, onActivityResult redraws the
                    // name from mGroup and marks the result as "edit".
                    intent.putExtra("from",1);
                    intent.putExtra("group_id", mGroup.getGroupId());
                    startActivityForResult(intent,REQ_CODE_GROUP_NAME);
                }
            }
        });

        qrcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(),QRCodeGroupActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }
        });

        allMembersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(),GroupMemebersActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                startActivityForResult(intent,REQ_CODE_GROUP_MEMBERS);
            }
        });

        deleteConversationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks for confirmation; nothing is deleted until "ok" is chosen in the
                // listener set up by initPop.
                mClearConversationPop.show("确定删除群聊天记录吗?",getWindow().getDecorView());
            }
        });

        removeMembersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(),RemoveGroupMembersActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                startActivityForResult(intent,REQ_CODE_GROUP_MEMBERS);
            }
        });

        groupNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), GroupNoticesActivity.class);
                intent.putExtra("group_id", mGroup.getGroupId());
                startActivityForResult(intent,REQ_CODE_GROUP_NOTICES);
            }
        });

        doctorsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                // The grid position alone decides the cell type: the last cell is "add", and every
                // earlier cell indexes mDoctors directly.
                switch (mDoctorsAdapter.getItemViewType(position)) {
                    case DoctorsAdapter.TYPE_DOCTOR:
                        GroupInfo.DoctorMemberInfo doctorInfo = mDoctors.get(position);
                        Intent intent = new Intent(getBaseContext(),
                                DoctorDetailsActivity.class);
                        // Drops the first seven characters of the Huanxin id to get the doctor id.
                        // addGroupMembers strips doctor ids the same way, so a doctor id shorter
                        // than seven characters would throw here.
                        intent.putExtra("doc_id",doctorInfo.getHuanxinId().substring(7));
                        startActivity(intent);
                        break;
                    case DoctorsAdapter.TYPE_ADD:
                        // 添加成员
                        addGroupMembers();
                        break;
                    default:
                        break;
                }
            }
        });

        patientsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                switch (mPatientsAdapter.getItemViewType(position)) {

                    case PatientsAdapter.TYPE_PATIENT:
                        // 进入患者健康档案界面
                        GroupInfo.GroupMemberInfo patient = mPatients.get(position);
                        Intent intent = new Intent(getBaseContext(), HealthRecordActivity.class);
                        // Patient ids have five characters stripped instead of seven, matching
                        // addGroupMembers.
                        intent.putExtra("user_id", patient.getHuanxinId().substring(5));
                        intent.putExtra("from_group", true);
                        startActivity(intent);
                        break;

                    case PatientsAdapter.TYPE_ADD:
                        // 添加成员
                        addGroupMembers();
                        break;

                    default:
                        break;
                }
            }
        });

        deleteAndQuitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAndQuitChatGroup();
            }
        });

        silenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setUpVew calls setChecked, and that also fires this listener when the state
                // changes. In that case it only writes back the value just read from
                // ClientManager.
                ClientManager.getInstance().setChatGroupNotNotified(mGroup.getHuanxin_id(), isChecked);
            }
        });

    }

    /**
     * 初始化数据
     */
    private void initData(){
        // The same id is passed on as "group_id" to every screen opened from here.
        String groupId = getIntent().getStringExtra("group_id");

        mGroup = ClientManager.getInstance().getChatGroup(groupId);
        if (mGroup == null) {
            finish();
            overridePendingTransition(R.anim.backin,R.anim.backout);
        } else {
            // Draws whatever member list mGroup already holds, so the page is filled at once; the
            // server load below then replaces it.
            setUpVew();

            loadChatGroupMemebers();
        }
    }

    /**
     * 初始化pop
     */
    private void initPop(){
        // 初始化清空聊天记录的提醒框
        mClearConversationPop = new MessageBoxPop(getBaseContext());
        // The dialog is given a default cancel button and an ok button labelled "清空" (clear).
        mClearConversationPop.setCancelDefault(true).setOk("清空");
        mClearConversationPop.setOnPopSelectedListener(new BasePopwindow.OnPopSelectedListener() {
            @Override
            public void onSelected(String selected) {
                // Only "ok" is handled; other selections and cancel leave the conversation
                // untouched.
                switch (selected) {
                    case "ok" :
                        // The chat conversation is keyed by the group's Huanxin id, not by the
                        // group id used for the app's own server calls.
                        EMClient.getInstance().chatManager()
                                .deleteConversation(mGroup.getHuanxin_id(), true);
                        Toast.makeText(getBaseContext(), "清除成功", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }


    /**
     * 设置界面数据
     */
    private synchronized void setUpVew() {
        // Called both from initData and from onActivityResult after another screen reports a
        // change. It redraws everything from the current mGroup without fetching anything.
        if (mGroup != null) {
            // 判断当前登录用户是不是群主
            if (!ClientManager.getInstance().getUserId().equals(mGroup.getOwnerId())) {
                removeMembersLayout.setVisibility(View.GONE);
            }

            groupNameTextView.setText(mGroup.getGroupName());

            GroupNoticeInfo lastNotice = ClientManager.getInstance()
                    .getLastGroupNotice(mGroup.getGroupId());
            // When the group has no notice, the notice field keeps whatever text it already had.
            if (lastNotice != null) {
                groupNoticeTextView.setText(lastNotice.getTitle());
            }

            setUpGroupMemebers(mGroup.getGroupMembers());

            silenceCheckBox.setChecked(ClientManager.getInstance()
                    .isChatGroupNotNotified(mGroup.getHuanxin_id()));
        }
    }

    /**
     * 设置群成员数据
     */
    private void setUpGroupMemebers(List<GroupInfo.GroupMemberInfo> memebers) {
        // Both lists are cleared first, so calling this again with a fresh member list never
        // duplicates entries.
        allMembersTextView.setText("全部成员(" + memebers.size() + ")");
        // 初始化群成员数据
        mDoctors.clear();
        mPatients.clear();

        for (int i = 0; i < memebers.size(); i++) {
            // Members are split by runtime type: any member that is not a DoctorMemberInfo is
            // treated as a patient.
            if (memebers.get(i) instanceof GroupInfo.DoctorMemberInfo) {
                mDoctors.add((GroupInfo.DoctorMemberInfo)memebers.get(i));
            } else {
                mPatients.add(memebers.get(i));
            }
        }

        // Both grids are notified only after both lists are rebuilt, so neither adapter counts a
        // half-built list.
        mDoctorsAdapter.notifyDataSetChanged();
        mPatientsAdapter.notifyDataSetChanged();

        // With no patients, the whole patient section, including its add cell, is hidden; members
        // can still be added from the doctors grid.
        if (mPatients.size() == 0) {
            patientsLayout.setVisibility(View.GONE);
        } else {
            patientsLayout.setVisibility(View.VISIBLE);
        }

        // Every member lands in exactly one list, so this equals memebers.size(). For example, 3
        // doctors and 2 patients give "群组信息 (5)" and "全部成员(5)".
        int memberCount = mDoctors.size() + mPatients.size();
        titleTextView.setText("群组信息 (" + memberCount + ")");
        allMembersTextView.setText("全部成员(" + memberCount + ")");
    }

    /**
     * 添加群成员
     */
    private void addGroupMembers() {
        Intent intent = new Intent(getBaseContext(),FriendsChooseActivity.class);
        // Current members are sent as ids the chooser must not offer again, with the same prefixes
        // stripped as in the grid click handlers (seven characters for doctors, five for
        // patients).
        ArrayList<String> unselectedDoctors = new ArrayList<>();
        ArrayList<String> unselectedPatients = new ArrayList<>();

        int i = 0;
        for (i = 0; i < mDoctors.size(); i++) {
            unselectedDoctors.add(mDoctors.get(i).getHuanxinId().substring(7));
        }

        for (i = 0; i < mPatients.size(); i++) {
            unselectedPatients.add(mPatients.get(i).getHuanxinId().substring(5));
        }

        intent.putExtra("unselectable_doctors", unselectedDoctors);
        intent.putExtra("unselectable_patients", unselectedPatients);
        intent.putExtra("group_id", mGroup.getGroupId());
        // The chooser's result uses the members request code, so a successful add only triggers a
        // redraw from mGroup.
        startActivityForResult(intent, REQ_CODE_GROUP_MEMBERS);
    }


    /**
     * 加载群组成员数据
     */
    private synchronized void loadChatGroupMemebers() {
        // If a load or a quit is already running, the call is silently skipped instead of starting
        // a second request.
        if (waittingProgressBar.getVisibility() != View.VISIBLE) {
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadChatGroupMembers(mGroup.getGroupId(), new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    // After a successful load, the members are read back from mGroup rather than
                    // from the callback, which carries no data.
                    setUpGroupMemebers(mGroup.getGroupMembers());
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    // On failure, the spinner is hidden and the state code is shown as a message;
                    // the member list already on screen stays as it was.
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    /**
     * 退出群聊天
     */
    private void deleteAndQuitChatGroup(){
        // Unlike the member load, a busy state here is reported to the user rather than ignored.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(),"系统繁忙,请稍后再试",Toast.LENGTH_SHORT)
                    .show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);

            ClientManager.getInstance().exitChatGroup(mGroup.getGroupId(), new CommonCallback() {

                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    // The application context is used for this toast because the activity finishes
                    // right after showing it.
                    Toast.makeText(getApplicationContext(),
                            "退群成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // The "exit" flag tells the opening screen that the user left the group, so it
                    // can react, for example by closing the chat.
                    intent.putExtra("exit",true);
                    setResult(RESULT_OK,intent);
                    finish();
                    overridePendingTransition(R.anim.backin,R.anim.backout);
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, getBaseContext());
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed sub-screens change nothing. Only RESULT_OK replies trigger a redraw.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_GROUP_NOTICES:
                // A name or notice change is also reported back through the "edit" extra. The
                // result is only delivered when this screen finishes, and leaving the group later
                // overwrites it with "exit".
                case REQ_CODE_GROUP_NAME:
                    setUpVew();
                    Intent intent = new Intent();
                    intent.putExtra("edit", true);
                    setResult(RESULT_OK, intent);
                    break;
                case REQ_CODE_GROUP_MEMBERS:
                    setUpVew();
                    break;
            }

        }
    }

    /**
     * 医生adapter
     */
    private class DoctorsAdapter extends BaseAdapter {

        /**
         * TYPE_COUNT tells the grid there are two view types, so recycled views are only handed
         * back to cells of the same type.
         */
        private static final int TYPE_DOCTOR = 0;
        private static final int TYPE_ADD = 1;
        private static final int TYPE_COUNT = 2;


        @Override
        public int getCount() {
            // Adds one cell for "add" and caps the grid at ten cells. For example, 12 doctors give
            // 13, capped to 10: nine doctors plus the add cell. With no doctors, only the add cell
            // is shown.
            int count = mDoctors.size()+1;
            if (count > 10) {
                count = 10;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            switch (getItemViewType(position)) {
                case TYPE_DOCTOR:
                    // Position is a direct index into mDoctors, which holds because every position
                    // before the last is a doctor.
                    return mDoctors.get(position);
                case TYPE_ADD:
                    return "add";
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the member object's hash, or the hash of the string "add" for the last
            // cell.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the add cell, even when more doctors exist than fit in
            // the grid.
            return (getCount()-1 == position)? TYPE_ADD : TYPE_DOCTOR;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_DOCTOR:
                    convertView = getDoctorView(position,convertView,parent);
                    break;
                case TYPE_ADD:
                    convertView = getAddMemberView(position,convertView,parent);
                    break;
            }

            return convertView;
        }

        private View getDoctorView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new cell is inflated only when nothing can be reused; its ViewHolder is stored as
            // the tag so reused cells skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.griditem_doctor, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView    = (TextView) convertView.findViewById(R.id.tv_user_name);
                viewHolder.positionTextView = (TextView)convertView.findViewById(R.id.tv_position);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupInfo.DoctorMemberInfo doctor = mDoctors.get(position);
            // Name and avatar are loaded asynchronously by Huanxin id into the holder's views, so
            // reused cells are rebound on every call.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(doctor.getHuanxinId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);
            // The position text comes from the member record itself rather than from the loader.
            viewHolder.positionTextView.setText(doctor.getPosition());

            return convertView;
        }

        /**
         * The add cell's icon and label are set only when it is first inflated. A reused add cell
         * already shows them, so no ViewHolder is kept as a tag.
         */
        private View getAddMemberView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.griditem_doctor, null);

                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView    = (TextView) convertView.findViewById(R.id.tv_user_name);

                viewHolder.avatarImageView.setImageResource(R.drawable.add_member);
                viewHolder.nameTextView.setText("添加");
            }

            return convertView;
        }

        /**
         * Shared by doctor and add cells; add cells fill only the avatar and the name.
         */
        private class ViewHolder {

            public ImageView avatarImageView;
            public TextView nameTextView;
            public TextView positionTextView;

        }

    }

    /**
     * 患者adapter
     */
    private class PatientsAdapter extends BaseAdapter {

        private static final int TYPE_PATIENT = 0;
        private static final int TYPE_ADD = 1;
        private static final int TYPE_COUNT = 2;


        @Override
        public int getCount() {
            // Same layout rule as the doctors grid: patients plus one add cell, at most ten cells.
            // For example, 4 patients give 5 cells with the add cell at position 4.
            int count = mPatients.size()+1;
            if(count > 10) {
                count = 10;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            switch (getItemViewType(position)) {
                case TYPE_PATIENT:
                    // Direct index into mPatients; valid because only the last position is the add
                    // cell.
                    item = mPatients.get(position);
                    break;
                case TYPE_ADD:
                    item = "add";
                    break;
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            // Uses the same hash-based id as the doctors adapter.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // The add cell is always the last visible cell; patients past the ninth are not shown
            // here.
            return (getCount()-1 == position) ? TYPE_ADD : TYPE_PATIENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case TYPE_PATIENT:
                    convertView = getPatientView(position,convertView,parent);
                    break;
                case TYPE_ADD:
                    convertView = getAddMemberView(position,convertView,parent);
                    break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Patient cells use the group-member layout, which has no position text, so only the
         * avatar and the name are bound.
         */
        private View getPatientView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.griditem_group_member, null);
                viewHolder = new ViewHolder();

                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupInfo.GroupMemberInfo patient = mPatients.get(position);
            // The name and avatar are loaded through the Huanxin id, as in the doctors grid, and
            // are reapplied on every call because cells are reused.
            UserNickandAvatarLoader.with(getBaseContext())
                    .client(HttpClientManager.getInstance().getClient())
                    .key(patient.getHuanxinId())
                    .avatar(viewHolder.avatarImageView)
                    .into(viewHolder.nameTextView);

            return convertView;
        }

        /**
         * Like the doctors grid's add cell, the icon and label are set once, when the cell is
         * first inflated.
         */
        private View getAddMemberView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.griditem_group_member, null);

                ViewHolder viewHolder = new ViewHolder();

                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);

                viewHolder.avatarImageView.setImageResource(R.drawable.add_member);
                viewHolder.nameTextView.setText("添加");
            }
            return convertView;
        }

        /**
         * Has no position field because the patient layout shows only an avatar and a name.
         */
        private class ViewHolder {

            public ImageView avatarImageView;
            public TextView nameTextView;

        }

    }
}
