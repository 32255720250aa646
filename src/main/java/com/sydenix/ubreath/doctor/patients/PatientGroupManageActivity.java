/*
 * Shows and manages the doctor's patient groups as one list: a "new group" row, one row per
 * editable group read from ClientManager, then three fixed rows for the doctor team, important
 * patients and ungrouped patients, each with a count. onCreate finds the views, attaches
 * listeners, shows the groups ClientManager already holds, then asks the server to reload them and
 * redraws when the load succeeds. Tapping the new row or an editable row opens
 * PatientGroupEditActivity for a result, and an OK result redraws the list. Sliding a row open
 * exposes a delete button that removes the group remotely. Each change also sets RESULT_OK, so the
 * screen that opened this one knows groups changed.
 */
package com.sydenix.ubreath.doctor.patients;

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
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：患者分组管理
 */
public class PatientGroupManageActivity extends BaseActivity{
    private ListView groupsListView;
    private GroupsAdapter mAdapter;
    private ImageView backImageView;
    /**
     * Backing list for the adapter's editable rows; it holds the groups from ClientManager minus
     * the ungrouped entry with id "0", and setUpView clears and refills it in place so the adapter
     * keeps the same reference.
     */
    private List<PatientGroupInfo> mPatientGroups = new ArrayList<PatientGroupInfo>();
    private int mImportantCount = 0;
    private int mDoctorCount = 0;
    private int mOtherGroupCount = 0; //未分组
    private ProgressBar waittingProgressBar;

    /**
     * Shared by the create and edit launches, so onActivityResult handles both the same way.
     */
    private static final int REQ_CODE_EDIT_PATIENT_GROUP  = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_group_manage);

        // Order matters: initOnAction attaches listeners to views that initView looks up, and
        // initData calls notifyDataSetChanged on the adapter that initView creates.
        initView();
        initOnAction();
        initData();
    }

    private void initView(){
        backImageView = (ImageView) findViewById(R.id.iv_back);
        groupsListView = (ListView) findViewById(R.id.lv_groups);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        mAdapter = new GroupsAdapter();
        groupsListView.setAdapter(mAdapter);
    }

    private void initOnAction(){
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatientGroupManageActivity.this.finish();
                // Plays the backin/backout animation in place of the default exit transition.
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });

        //分组点击事件
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row type, not the raw position, decides the action, because editable rows
                // sit between the new row and the fixed rows. Fixed rows do nothing when tapped.
                switch (mAdapter.getItemViewType(position)){
                    case GroupsAdapter.TYPE_NEW_GROUP:
                        //新建分组
                        Intent intent = new Intent(getBaseContext(), PatientGroupEditActivity.class);
                        // No "group_id" extra is passed, unlike the edit case below.
                        startActivityForResult(intent, REQ_CODE_EDIT_PATIENT_GROUP);
                        break;

                    case GroupsAdapter.TYPE_COMMON:
                        // getItem maps position to mPatientGroups.get(position - 1), so this is
                        // the group shown in the tapped row.
                        PatientGroupInfo group = (PatientGroupInfo)mAdapter.getItem(position);
                        Intent intent1 = new Intent(getBaseContext(), PatientGroupEditActivity.class);
                        intent1.putExtra("group_id", group.getId());
                        startActivityForResult(intent1, REQ_CODE_EDIT_PATIENT_GROUP);
                        break;

                    case GroupsAdapter.TYPE_DOCTOR:
                    case GroupsAdapter.TYPE_IMPORTANT:
                    case GroupsAdapter.TYPE_OTHERS:
                    default:
                        break;
                }
            }
        });
    }

    private void initData(){
        // Draws whatever groups ClientManager already holds before the network reload, so the list
        // is not empty while waiting.
        setUpView();
        refreshPatientGroups();
    }

    /**
     * 刷新分组数据
     */
    private synchronized void refreshPatientGroups(){
        // The progress bar's visibility doubles as an in-flight flag: while a load is running the
        // bar is visible and a second call starts no new request. Both callbacks hide it, so a
        // later call can load again.
        if(waittingProgressBar.getVisibility() != View.VISIBLE){
            waittingProgressBar.setVisibility(View.VISIBLE);
            ClientManager.getInstance().loadPatientGroups(new CommonCallback() {
                @Override
                public void onSuccess() {
                    waittingProgressBar.setVisibility(View.GONE);
                    // On success the list is rebuilt from ClientManager.getPatientGroups(), which
                    // this code reads after the load completes.
                    setUpView();
                }

                @Override
                public void onError(String state) {
                    waittingProgressBar.setVisibility(View.GONE);
                    StateCodeUtils.alert(state, PatientGroupManageActivity.this.getBaseContext());
                }
            });
        }
    }

    /**
     * 更新View
     */
    private synchronized void setUpView(){
        List<PatientGroupInfo> groups = ClientManager.getInstance().getPatientGroups();

        //去除未分组
        for(int i = 0; i < groups.size(); i++){
            // Only the first entry with id "0" is removed, because of the break. It is shown
            // instead as the fixed "未分组" row with its own count. The removal acts on the list
            // returned by ClientManager before its entries are added to mPatientGroups.
            if("0".equals(groups.get(i).getId())){
                groups.remove(i);
                break;
            }
        }

        mPatientGroups.clear();
        mPatientGroups.addAll(groups);
        mAdapter.notifyDataSetChanged();
    }

    private void deletePatientGroup(String id){
        ClientManager.getInstance().deletePatientGroup(id, new CommonCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getBaseContext(), "删除成功", Toast.LENGTH_SHORT).show();
                // Marks the result OK so the opening screen learns that groups changed even if
                // nothing else is edited.
                setResult(RESULT_OK);
                // Rebuilds the rows from ClientManager's current groups.
                setUpView();
            }

            @Override
            public void onError(String state) {
                StateCodeUtils.alert(state, PatientGroupManageActivity.this.getBaseContext());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed edits leave the list as it is.
        if(resultCode != RESULT_OK){
            return;
        }

        switch (requestCode) {
            //有分组信息更改
            case REQ_CODE_EDIT_PATIENT_GROUP:
                setUpView();
                // Passes the change on to this screen's own caller.
                setResult(RESULT_OK);
                break;
        }
    }

    private class GroupsAdapter extends BaseAdapter{
        /**
         * A single listener is shared by every delete button; it finds its group through the
         * button's tag, which is set each time a row is bound.
         */
        private OnDeleteClickListener mDeleteClickListener = new OnDeleteClickListener();

        private class NewGroupViewHolder{
            public View patientGroupLayout;
        }

        private class ViewHolder{
            public TextView titleTextView;
            public TextView deleteTextView;
            public View splitMiddleView;
            public View splitEndView;
        }

        /**
         * Must stay in 0..TYPE_COUNT-1, as ListView requires. ListView reuses a recycled view only
         * for a row of the same type, so each getXxxView can cast convertView's tag to its own
         * holder class.
         */
        private static final int TYPE_NEW_GROUP = 0;
        private static final int TYPE_COMMON = 1;
        private static final int TYPE_DOCTOR = 2;
        private static final int TYPE_IMPORTANT = 3;
        private static final int TYPE_OTHERS = 4;
        private static final int TYPE_COUNT = 5;

        @Override
        public int getCount() {
            // The extra 4 rows are the new-group row plus the three fixed rows. For example, with
            // 2 groups the count is 6: position 0 is new, 1–2 are groups, 3 is doctor, 4 is
            // important and 5 is ungrouped.
            return mPatientGroups.size() + 4;
        }

        @Override
        public Object getItem(int position) {
            Object obj;
            switch (getItemViewType(position)){
                case TYPE_NEW_GROUP:
                    obj = "new";
                    break;
                case TYPE_COMMON:
                    // Editable rows start at position 1, after the new row, hence the offset.
                    obj = mPatientGroups.get(position - 1);
                    break;
                case TYPE_DOCTOR:
                    obj = "doctor";
                    break;
                case TYPE_IMPORTANT:
                    obj = "important";
                    break;
                case TYPE_OTHERS:
                    obj = "others";
                    break;
                default:
                    obj = "others";
                    break;
            }

            return obj;
        }

        @Override
        public long getItemId(int position) {
            // Fixed rows return the hash of a constant string, and editable rows return their
            // group object's hashCode.
            return getItem(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            int result;

            if(position == 0){
                result = TYPE_NEW_GROUP;
            }else{
                // Subtracting the group count puts the three fixed rows at offsets 1, 2 and 3.
                // With 2 groups, position 3 gives 1 (doctor) and position 2 gives 0 (default,
                // editable). With no groups, positions 1–3 map straight to the fixed rows.
                switch (position - mPatientGroups.size()){
                    case 1:
                        result = TYPE_DOCTOR;
                        break;

                    case 2:
                        result = TYPE_IMPORTANT;
                        break;

                    case 3:
                        result = TYPE_OTHERS;
                        break;

                    default:
                        result = TYPE_COMMON;
                        break;
                }
            }

            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)){
                case TYPE_NEW_GROUP:
                    convertView = getNewGroupView(position, convertView, parent);
                    break;

                case TYPE_COMMON:
                    convertView = getCommonGroupView(position, convertView, parent);
                    break;

                case TYPE_DOCTOR:
                case TYPE_IMPORTANT:
                case TYPE_OTHERS:
                    convertView = getFixedGroupView(position, convertView, parent);
                    break;
            }

            return convertView;
        }

        private View getNewGroupView(int position, View convertView, ViewGroup parent){
            NewGroupViewHolder viewHolder;
            if(convertView == null){
                // Inflated with a null parent, so the layout's own root layout params are not
                // applied by the inflater.
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_new_patientgroup, null);
                viewHolder = new NewGroupViewHolder();
                viewHolder.patientGroupLayout = convertView.findViewById(R.id.ll_patient_group);
                convertView.setTag(viewHolder);

            }else{
                viewHolder = (NewGroupViewHolder) convertView.getTag();
            }

            //若没有分组信息，隐藏分组信息层
            if(mPatientGroups.size() == 0){
                viewHolder.patientGroupLayout.setVisibility(View.GONE);
            }else{
                viewHolder.patientGroupLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private View getCommonGroupView(int position, View convertView, ViewGroup parent){
            ViewHolder viewHolder;
            if(convertView == null){
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_patientgroup, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.deleteTextView = (TextView) convertView.findViewById(R.id.tv_delete);
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);

                // Set once at inflation. The button's tag is refreshed on every bind below, so a
                // recycled row deletes its current group.
                viewHolder.deleteTextView.setOnClickListener(mDeleteClickListener);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PatientGroupInfo group = (PatientGroupInfo)getItem(position);
            // The count comes from ClientManager per group id, and it is read again each time the
            // row is bound.
            int count = ClientManager.getInstance().getGroupPatientCount(group.getId());

            viewHolder.titleTextView.setText(group.getName() + " (" + count + ")");
            viewHolder.deleteTextView.setTag(group);

            //item列表中最后一个添加分割标识
            if(position == mPatientGroups.size()){
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }else{
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private View getFixedGroupView(int position, View convertView, ViewGroup parent){
            int type = getItemViewType(position);

            ViewHolder viewHolder;
            if(convertView == null){
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.listitem_patientgroup, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                // The extra divider is set only at inflation. This works because recycled
                // doctor-type views go back only to the doctor row.
                if(type == TYPE_DOCTOR){
                    convertView.findViewById(R.id.v_split).setVisibility(View.VISIBLE);
                }
                viewHolder.splitEndView = convertView.findViewById(R.id.v_split_end);
                viewHolder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);

                ((SlideView)convertView).setSlidable(false);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            switch (type){
                case TYPE_DOCTOR:
                    int doctorCount = ClientManager.getInstance().getDoctorCount();
                    viewHolder.titleTextView.setText("医生团队 (" + doctorCount + ")");
                    break;
                case TYPE_IMPORTANT:
                    int importantCount = ClientManager.getInstance().getImportantPatientCount();
                    viewHolder.titleTextView.setText("重点患者 (" + importantCount + ")");
                    break;
                case TYPE_OTHERS:
                    // The ungrouped count uses the same id "0" that setUpView strips from the
                    // group list.
                    int otherCount = ClientManager.getInstance().getGroupPatientCount("0");
                    viewHolder.titleTextView.setText("未分组 (" + otherCount + ")");
                    break;
            }

            // Only the final row, the ungrouped row, gets the end divider.
            if(position + 1 == getCount()){
                viewHolder.splitEndView.setVisibility(View.VISIBLE);
                viewHolder.splitMiddleView.setVisibility(View.GONE);
            }else{
                viewHolder.splitEndView.setVisibility(View.GONE);
                viewHolder.splitMiddleView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class OnDeleteClickListener implements View.OnClickListener{
            @Override
            public void onClick(View v) {
                ((SlideView)v.getParent()).hideSlide();
                PatientGroupInfo group = (PatientGroupInfo) v.getTag();
                // Skips the request if the row was never bound to a group.
                if(group != null){
                    deletePatientGroup(group.getId());
                }
            }
        }
    }
}
