/*
 * Shows a doctor-side summary of one patient's health record: base info, the latest
 * desensitization injections, a PEF chart, medicine records and the latest diagnosis record. Each
 * part has a remind action that sends a chat text message to the patient. onCreate binds views,
 * attaches listeners and then calls initData. initData reads the "user_id" and "from_group"
 * extras, renders any cached details, then requests fresh details and re-renders on success. Each
 * list section uses a BaseAdapter whose DataSetObserver copies getView results into a
 * LinearLayout, and "from_group" mode hides the remind controls and the group row.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.FriendManager;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.PatientDetailsManager;
import com.sydenix.ubreath.doctor.core.data.DesensitizationInfo;
import com.sydenix.ubreath.doctor.core.data.HealthRecordInfo;
import com.sydenix.ubreath.doctor.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.ImageViewLoader;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;
import com.sydenix.ubreath.doctor.widget.PEFChartView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HealthRecordActivity extends BaseActivity{

    /**
     * Toast text shown after a remind tap; it is shown right after the send call is made, without
     * waiting for any send result.
     */
    private static final String remindSuccessStr="提醒成功";
    /**
     * Request code for the group-management screen, matched in onActivityResult to trigger a
     * refresh.
     */
    private static final int REQ_CODE_PATIENT_GROUP=1;

    /**
     * Chat recipient id, built in initData as "user_" plus the user_id extra; a null extra gives
     * "user_null" through string concatenation.
     */
    private String mHuanxinId;

    private View backLayout;
    private ProgressBar waittingProgressBar;

    private View baseInfoLayout;
    private View patientGroupLayout;
    private ImageView avatarImageView;
    private TextView realNameTextView;
    private TextView nickNameTextView;
    private TextView sexTextView;
    private TextView ageTextView;
    private TextView diagnosedTextView;
    private TextView groupTextView;
    private TextView remindAllTextView;
    /**
     * Each section pairs a remind row with its remind text: the section's setUp method sets the
     * row's visibility, and initData sets the text's visibility.
     */
    private View remindHealthRecordLayout;private TextView remindHealthRecordTextView;

    private View moreDesensiLayout;
    private LinearLayout desensiLayout;
    private View remindDesensiLayout;private TextView remindDesensiTextView;
    private TextView withoutDesensiTextView;
    private View morePEFLayout;

    private PEFChartView pefChartView;
    private View remindPEFLayout;private TextView remindPEFTextView;
    private TextView withoutPEFTextView;
    private View moreMedicineLayout;
    private LinearLayout medicineRecordsLayout;
    private View remindMedicineRecordLayout;private TextView remindMedicineRecordTextView;
    private TextView withoutMedicineRecordTextView;
    private View moreDiagnosisLayout;
    private LinearLayout diagnosisLayout;
    private View remindDiagnosisRecordLayout;private TextView remindDiagnosisTextView;
    private TextView withoutDiagnosisTextView;

    /**
     * Current patient details; null until the cache or the network load supplies them, which is
     * why every navigation click checks it first.
     */
    private PatientDetailsInfo mPatientDetails;
    private DesensisAdapter mDesensisAdapter;
    /**
     * Sorted copies of the patient's lists, refilled by the setUp methods; the adapters read only
     * these copies, never the patient object directly.
     */
    private List<DesensitizationInfo> mDesensis = new ArrayList<>();
    private MedicinesAdapter mMedicinesAdapter;
    private List<MedicineRecordInfo> mMedicineRecords = new ArrayList<>();
    private DiagnosisAdapter mDiagnosisAdapter;
    private List<HealthRecordInfo.DiagnosisRecordInfo> mDiagnosisRecords = new ArrayList<>();

    /**
     * Read-only mode flag from the "from_group" extra; it hides remind controls and makes remind
     * and group clicks do nothing.
     */
    private boolean mFromGroup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView calls findViewById, or every lookup returns null.
        setContentView(R.layout.activity_health_record);

        initView();
        initOnAction();
        // initData runs last because setUpView calls notifyDataSetChanged on adapters that
        // initView creates; calling it earlier would dereference null adapters.
        initData();
    }

    private void initView() {
        backLayout = (View)findViewById(R.id.ll_back);
        waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);

        baseInfoLayout = (View)findViewById(R.id.rl_baseinfo);
        patientGroupLayout = (View)findViewById(R.id.rl_patient_group);
        avatarImageView = (ImageView)findViewById(R.id.iv_avatar);
        nickNameTextView = (TextView)findViewById(R.id.tv_nick_name);
        realNameTextView = (TextView)findViewById(R.id.tv_realname);
        sexTextView = (TextView)findViewById(R.id.tv_sex);
        ageTextView = (TextView)findViewById(R.id.tv_age);
        diagnosedTextView = (TextView)findViewById(R.id.tv_diagnosed);
        groupTextView = (TextView)findViewById(R.id.tv_patient_groups);
        remindAllTextView = (TextView)findViewById(R.id.tv_remind_all);
        remindHealthRecordLayout = (View)findViewById(R.id.ll_remind_health_record);
        remindHealthRecordTextView = (TextView)findViewById(R.id.tv_remind_healthrecord);

        moreDesensiLayout = (View)findViewById(R.id.rl_more_desensitizations);
        desensiLayout = (LinearLayout)findViewById(R.id.ll_desensitization);
        remindDesensiLayout = (View)findViewById(R.id.rl_remind_desensitization);
        remindDesensiTextView = (TextView)findViewById(R.id.tv_remind_desensitization);
        withoutDesensiTextView = (TextView)findViewById(R.id.tv_without_desensitization);

        morePEFLayout = (View)findViewById(R.id.rl_more_pef);
        pefChartView = (PEFChartView)findViewById(R.id.cv_pef);
        remindPEFLayout = (View)findViewById(R.id.rl_remind_pef);
        remindPEFTextView = (TextView)findViewById(R.id.tv_remind_pef);
        withoutPEFTextView = (TextView)findViewById(R.id.tv_without_pef_record);

        moreMedicineLayout = (View)findViewById(R.id.rl_more_medicine);
        medicineRecordsLayout = (LinearLayout)findViewById(R.id.ll_medicine_records);
        remindMedicineRecordLayout = (View)findViewById(R.id.rl_remind_medicine);
        remindMedicineRecordTextView = (TextView)findViewById(R.id.tv_remind_medicine);
        withoutMedicineRecordTextView = (TextView)findViewById(R.id.tv_without_medicine_record);

        moreDiagnosisLayout = (View)findViewById(R.id.rl_more_diagnosis);
        diagnosisLayout = (LinearLayout)findViewById(R.id.ll_diagnosis);
        remindDiagnosisRecordLayout = (View)findViewById(R.id.rl_remind_diagnosis);
        remindDiagnosisTextView = (TextView)findViewById(R.id.tv_remind_diagnosis);
        withoutDiagnosisTextView = (TextView)findViewById(R.id.tv_without_diagnosis);

        mDesensisAdapter = new DesensisAdapter();
        mMedicinesAdapter = new MedicinesAdapter();
        mDiagnosisAdapter = new DiagnosisAdapter();
    }

    private void initOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HealthRecordActivity.this.finish();
                // The transition override runs after finish so the back animation replaces the
                // default exit animation.
                HealthRecordActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });

        baseInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPatientDetails!=null){
                    Intent intent = new Intent(getBaseContext(), PatientBaseInfoActivity.class);
                    intent.putExtra("user_id",mPatientDetails.getId());
                    startActivity(intent);
                }
            }
        });

        patientGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group editing is blocked in read-only mode; startActivityForResult lets
                // onActivityResult refresh the groups when the user returns.
                if (!mFromGroup&&mPatientDetails!=null){
                    Intent intent = new Intent(getBaseContext(), SinglePatientGroupManageActivity.class);
                    intent.putExtra("user_id",mPatientDetails.getId());
                    startActivityForResult(intent,REQ_CODE_PATIENT_GROUP);
                }
            }
        });

        moreDesensiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPatientDetails!=null){
                    Intent intent = new Intent(getBaseContext(), DesensitizationsActivity.class);
                    intent.putExtra("user_id",mPatientDetails.getId());
                    startActivity(intent);
                }
            }
        });

        morePEFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPatientDetails!=null){
                    Intent intent = new Intent(getBaseContext(), PEFReportActivity.class);
                    intent.putExtra("user_id",mPatientDetails.getId());
                    startActivity(intent);
                }
            }
        });

        moreMedicineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPatientDetails!=null){
                    Intent intent = new Intent(getBaseContext(), MedicineRecordsActivity.class);
                    intent.putExtra("user_id",mPatientDetails.getId());
                    startActivity(intent);
                }
            }
        });

        moreDiagnosisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPatientDetails!=null){
                    Intent intent = new Intent(getBaseContext(), DiagnosisRecordsActivity.class);
                    intent.putExtra("user_id",mPatientDetails.getId());
                    startActivity(intent);
                }
            }
        });

        remindAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reminders are ignored in read-only mode, so no message or toast appears even if
                // the view was tapped.
                if (!mFromGroup) {
                    remindAll();
                    Toast.makeText(getBaseContext(), remindSuccessStr, Toast.LENGTH_SHORT).show();
                }
            }
        });

        remindHealthRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFromGroup) {
                    remindHealthRecord();
                    Toast.makeText(getBaseContext(), remindSuccessStr, Toast.LENGTH_SHORT).show();
                }
            }
        });

        remindDesensiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFromGroup) {
                    remindDesensitization();
                    Toast.makeText(getBaseContext(), remindSuccessStr, Toast.LENGTH_SHORT).show();
                }
            }
        });

        remindPEFLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFromGroup) {
                    remindPEF();
                    Toast.makeText(getBaseContext(), remindSuccessStr, Toast.LENGTH_SHORT).show();
                }
            }
        });

        remindMedicineRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFromGroup) {
                    remindMedicineRecord();
                    Toast.makeText(getBaseContext(), remindSuccessStr, Toast.LENGTH_SHORT).show();
                }
            }
        });

        remindDiagnosisRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFromGroup){
                    remindDiagnosisRecord();
                    Toast.makeText(getBaseContext(),remindSuccessStr,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initData() {
        // The mode is read before setUpView runs, because the group text, the remind rows and the
        // remind-all button all depend on it.
        mFromGroup = getIntent().getBooleanExtra("from_group",false);
        if (mFromGroup){
            // In read-only mode each section's empty-state row shows the "without" text instead of
            // the remind text; the setUp methods still toggle the row itself.
            remindAllTextView.setVisibility(View.GONE);
            remindDesensiTextView.setVisibility(View.GONE);
            withoutDesensiTextView.setVisibility(View.VISIBLE);
            remindPEFTextView.setVisibility(View.GONE);
            withoutPEFTextView.setVisibility(View.VISIBLE);
            remindMedicineRecordTextView.setVisibility(View.GONE);
            withoutMedicineRecordTextView.setVisibility(View.VISIBLE);
            remindDiagnosisTextView.setVisibility(View.GONE);
            withoutDiagnosisTextView.setVisibility(View.VISIBLE);
            patientGroupLayout.setVisibility(View.GONE);
        }

        String userId = getIntent().getStringExtra("user_id");
        // Built before any load so that reminders sent later always target this user, even if the
        // details never load.
        mHuanxinId="user_"+userId;
        // The cached details may be null; setUpView then draws nothing and the screen waits for
        // the network load.
        mPatientDetails = PatientDetailsManager.getInstance().getPatientInfo(userId);
        setUpView();
        // Loads fresh data even when the cache was found, so the cached view is shown first and
        // then replaced.
        refreshPatientDetails();
    }

    private void refreshPatientDetails() {
        // The progress bar's visibility serves as an in-flight flag: a call made while a load is
        // running is skipped rather than queued. For example, a group change returned during the
        // first load is not reloaded.
        if (waittingProgressBar.getVisibility()!=View.VISIBLE){
            String userId = getIntent().getStringExtra("user_id");
            // With no user_id extra, no request is made and the spinner is never shown.
            if (userId!=null){
                waittingProgressBar.setVisibility(View.VISIBLE);
                PatientDetailsManager.getInstance().loadPatientDetails(userId, new ParametersCallback<PatientDetailsInfo>() {
                    @Override
                    public void onSuccess(PatientDetailsInfo result) {
                        waittingProgressBar.setVisibility(View.GONE);
                        // The new result replaces the old details completely, and every section is
                        // redrawn from it.
                        mPatientDetails=result;
                        setUpView();
                    }

                    @Override
                    public void onError(String state) {
                        waittingProgressBar.setVisibility(View.GONE);
                        // On error, the earlier details, if any, stay on screen unchanged.
                        StateCodeUtils.alert(state,getBaseContext());
                    }
                });
            }
        }
    }

    /**
     * Redraws all five sections from mPatientDetails in a fixed order, and does nothing while the
     * details are null.
     */
    private synchronized void setUpView(){
        if (mPatientDetails!=null){
            setUpBaseUserInfo();
            setUpDesensitization();
            setUpPEF();
            setUpMedicineRecords();
            setUpDiagnosisRecord();
            // Remind-all appears only when at least one part of the record is missing and the
            // screen is not in read-only mode.
            if(!isAllHealthRecordComplected()&&!mFromGroup)
                remindAllTextView.setVisibility(View.VISIBLE);
            else remindAllTextView.setVisibility(View.GONE);
        }
    }

    private void setUpBaseUserInfo() {
        realNameTextView.setText(mPatientDetails.getName());
        // The avatar and nickname are loaded with the key "user_" + id, the same form used for the
        // chat recipient.
        UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                .key("user_"+mPatientDetails.getId()).avatar(avatarImageView).into(realNameTextView);
        nickNameTextView.setText(mPatientDetails.getNickName());
        // 0 maps to the first label; every other value, including unexpected ones, maps to the
        // second.
        switch (mPatientDetails.getSex()){
            case 0:
                sexTextView.setText("男");
                break;
            default:sexTextView.setText("女");
                break;
        }
        // Birth is stored in seconds. Casting to long before multiplying avoids int overflow:
        // 1,500,000,000 × 1000 would exceed the int maximum of 2,147,483,647.
        int age = CommonUtils.getAge(((long)mPatientDetails.getBirth()) * 1000);
        ageTextView.setText(age+"岁");
        // A null diagnosis shows as empty text rather than the string "null".
        diagnosedTextView.setText(mPatientDetails.getDiagnosed()!=null?mPatientDetails.getDiagnosed():"");
        StringBuilder builder = new StringBuilder();
        if (!mFromGroup){
            // Each known group name is added with a leading space. Ids that FriendManager cannot
            // resolve are skipped. For example, ids [a, b] with only a known give " NameA". If
            // none resolve, the text is empty, because the ungrouped label is used only when the
            // id list itself is empty.
            List<String> groupIds = mPatientDetails.getGroupIds();
            for (String groupId:groupIds){
                PatientGroupInfo patientGroupInfo = FriendManager.getInstance().getPatientGroup(groupId);
                if (patientGroupInfo!=null){
                    builder.append(" ").append(patientGroupInfo.getName());
                }
            }
            if (groupIds.size()==0){
                builder.append("未分组");
            }
        }else {
            // Group membership is not resolved in read-only mode, so a fixed unknown label is
            // shown.
            builder.append("未知");
        }
        groupTextView.setText(builder.toString());
        // The base-info remind row appears only when some required base field is missing and the
        // screen is not in read-only mode.
        if (!isPatientBaseInfoCompleted()&&!mFromGroup){
            remindHealthRecordLayout.setVisibility(View.VISIBLE);
        }else {
            remindHealthRecordLayout.setVisibility(View.GONE);
        }
    }

    private void setUpDesensitization() {
        List<DesensitizationInfo> desensis = mPatientDetails.getDesensitizations();
        mDesensis.clear();
        // The patient's list is copied into mDesensis, so sorting it does not reorder the patient
        // object's own list.
        mDesensis.addAll(desensis);
        Collections.sort(mDesensis, new Comparator<DesensitizationInfo>() {
            @Override
            public int compare(DesensitizationInfo lhs, DesensitizationInfo rhs) {
                // Sorts newest first by time, using comparisons rather than subtraction so that
                // large values cannot overflow.
                return lhs.getTime()>rhs.getTime()?-1:lhs.getTime()<rhs.getTime()?1:0;
            }
        });
        // An empty list shows the remind row; otherwise the adapter shows at most the two newest
        // entries.
        if (mDesensis.size()==0){
            remindDesensiLayout.setVisibility(View.VISIBLE);
        }else remindDesensiLayout.setVisibility(View.GONE);
        // Fires the adapter's observer, which rebuilds the rows inside desensiLayout.
        mDesensisAdapter.notifyDataSetChanged();
    }

    private void setUpPEF() {
        // The chart is shown only when a review exists and holds at least one PEF value; a review
        // with an empty list is treated as missing.
        if (mPatientDetails.getPefReviewInfo()!=null&&mPatientDetails.getPefReviewInfo().getPEFs().size()!=0){
            remindPEFLayout.setVisibility(View.GONE);
            // The predicted value is set before the review data, and CommonUtils derives it from
            // the patient details.
            pefChartView.setPredictedValue(CommonUtils.calculatePEF(mPatientDetails));
            pefChartView.setPEFReview(mPatientDetails.getPefReviewInfo());
            pefChartView.setVisibility(View.VISIBLE);
        }else {
            remindPEFLayout.setVisibility(View.VISIBLE);
            pefChartView.setVisibility(View.GONE);
        }
    }

    private void setUpMedicineRecords() {
        List<MedicineRecordInfo> records = mPatientDetails.getMedicineRecords();
        mMedicineRecords.clear();
        mMedicineRecords.addAll(records);
        // Active records come first, newest start first, followed by stopped records, newest end
        // first. For example, active A (start 100), active B (start 200) and stopped C (end 300)
        // sort as B, A, C.
        Collections.sort(mMedicineRecords, new Comparator<MedicineRecordInfo>() {
            @Override
            public int compare(MedicineRecordInfo lhs, MedicineRecordInfo rhs) {
                if (lhs.isStopped() == rhs.isStopped()) {
                    if (lhs.isStopped()) {//都是停止用药
                        return lhs.getEndTime()>rhs.getEndTime()?-1:
                                lhs.getEndTime()<rhs.getEndTime()?1:0;
                    } else {
                        return lhs.getStartTime()>rhs.getStartTime()?-1:
                                lhs.getStartTime()<rhs.getStartTime()?1:0;
                    }
                }else{
                    // When exactly one record is stopped, that record sorts after the active one.
                    if(lhs.isStopped()) return 1;
                    else if(rhs.isStopped()) return -1;
                    else return 0;
                }
            }
        });
        if (mMedicineRecords.size()==0){
            remindMedicineRecordLayout.setVisibility(View.VISIBLE);
        }else {
            remindMedicineRecordLayout.setVisibility(View.GONE);
        }
        mMedicinesAdapter.notifyDataSetChanged();
    }

    private void setUpDiagnosisRecord() {
        List<HealthRecordInfo.DiagnosisRecordInfo> records = mPatientDetails.getDiagnosisRecords();
        mDiagnosisRecords.clear();
        mDiagnosisRecords.addAll(records);
        Collections.sort(mDiagnosisRecords, new Comparator<HealthRecordInfo.DiagnosisRecordInfo>() {
            @Override
            public int compare(HealthRecordInfo.DiagnosisRecordInfo lhs, HealthRecordInfo.DiagnosisRecordInfo rhs) {
                // Newest first by time; the diagnosis adapter then shows only the first entry.
                return lhs.getTime()>rhs.getTime()?-1:lhs.getTime()<rhs.getTime()?1:0;
            }
        });
        if (mDiagnosisRecords.size()==0){
            remindDiagnosisRecordLayout.setVisibility(View.VISIBLE);
        }else{
            remindDiagnosisRecordLayout.setVisibility(View.GONE);
        }
        mDiagnosisAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null past the last child, and getView treats null as a signal to inflate a new row.
     */
    private View getLayoutChildView(ViewGroup layoutView,int index){
        if (index>=layoutView.getChildCount()) return null;
        else return layoutView.getChildAt(index);
    }

    /**
     * Removes children from the tail until exactly index children remain. For example, with 5
     * children and index 3, it removes positions 4 and 3 and leaves 0 to 2. If index is at least
     * the child count, nothing is removed.
     */
    private void removeLayoutChildViewAfter(ViewGroup layoutView,int index){
        while (layoutView.getChildCount()-1>=index){
            layoutView.removeViewAt(layoutView.getChildCount()-1);
        }
    }

    /**
     * This adapter is never attached to a list view; instead, its observer mirrors up to two rows
     * into desensiLayout starting at child index 1, so the layout's first child is never touched.
     */
    private class DesensisAdapter extends BaseAdapter{

        /**
         * Formats seconds-based times, converted to milliseconds, as a full date, short weekday
         * and time in the device's default locale.
         */
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日  EE  HH:mm");

        public DesensisAdapter() {
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Keeps child 0 plus getCount rows, so a count of 2 keeps children 0 to 2. The
                    // loop then rebinds existing rows in place and inflates only the missing ones.
                    removeLayoutChildViewAfter(desensiLayout,getCount()+1);
                    for (int i=0;i<getCount();i++){
                        View old = getLayoutChildView(desensiLayout,i+1);
                        View child = getView(i,old,desensiLayout);
                        // Reused rows are already attached to the layout, so only newly inflated
                        // rows are inserted, each at its own position.
                        if (old==null) desensiLayout.addView(child,i+1);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            // Caps the summary at two entries; the full list is opened through the "more" row.
            return mDesensis.size()<=2?mDesensis.size():2;
        }

        @Override
        public Object getItem(int position) {
            return mDesensis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            if (convertView==null){
                // Inflated with no parent because the observer adds the row to the layout itself.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_desensitization,null);
                holder = new ViewHolder();
                holder.numTextView = (TextView)convertView.findViewById(R.id.tv_title);
                holder.timeTextView = (TextView)convertView.findViewById(R.id.tv_time);
                holder.bottleTextView = (TextView)convertView.findViewById(R.id.tv_bottle);
                holder.doseTextView = (TextView)convertView.findViewById(R.id.tv_dosage);
                holder.splitEndView = convertView.findViewById(R.id.v_split_end);
                holder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                // The end divider is always hidden here; only the middle divider varies, and it is
                // hidden on the last row shown.
                holder.splitEndView.setVisibility(View.GONE);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            DesensitizationInfo desensi = mDesensis.get(position);
            // Times are stored in seconds and multiplied by 1000L to get milliseconds for the
            // formatter.
            holder.numTextView.setText("第"+desensi.getInjectNumber()+"针");
            holder.timeTextView.setText(mFormat.format(desensi.getTime() * 1000L));
            holder.bottleTextView.setText(desensi.getBottleNumber()+"号瓶");
            holder.doseTextView.setText(desensi.getDose()+" ml");
            if (getCount()-1==position){
                holder.splitMiddleView.setVisibility(View.GONE);
            }else {
                holder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder{
            public TextView numTextView;
            public TextView timeTextView;
            public TextView bottleTextView;
            public TextView doseTextView;
            public View splitEndView;
            public View splitMiddleView;
        }

    }

    private class MedicinesAdapter extends BaseAdapter{

        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日");

        public MedicinesAdapter() {
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Same mirroring as the desensitization adapter: child 0 of
                    // medicineRecordsLayout is kept, and rows from index 1 onward are rebound or
                    // added.
                    removeLayoutChildViewAfter(medicineRecordsLayout,getCount()+1);
                    for (int i=0;i<getCount();i++){
                        View old = getLayoutChildView(medicineRecordsLayout,i+1);
                        View child = getView(i,old,medicineRecordsLayout);
                        if (old==null) medicineRecordsLayout.addView(child,i+1);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            // Caps the summary at the first two records in sorted order, which means active ones
            // are shown first.
            return mMedicineRecords.size()<=2?mMedicineRecords.size():2;
        }

        @Override
        public Object getItem(int position) {
            return mMedicineRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView==null){
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_medicine_record,null);
                holder = new ViewHolder();
                holder.medicineTextView = (TextView)convertView.findViewById(R.id.tv_medicine);
                holder.notStoppedTextView = (TextView)convertView.findViewById(R.id.tv_not_stopped);
                holder.dosageAndTimesTextView = (TextView)convertView.findViewById(R.id.tv_dosage_and_times);
                holder.startTimeTextView = (TextView)convertView.findViewById(R.id.tv_start_time);
                holder.endTimeTextView = (TextView)convertView.findViewById(R.id.tv_end_time);
                holder.daysTextView = (TextView)convertView.findViewById(R.id.tv_days);
                holder.splitEndView = convertView.findViewById(R.id.v_split_end);
                holder.splitMiddleView = convertView.findViewById(R.id.v_split_middle);
                holder.splitEndView.setVisibility(View.GONE);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            MedicineRecordInfo record = mMedicineRecords.get(position);
            holder.medicineTextView.setText(record.getMedicine());
            StringBuilder builder = new StringBuilder("用药方式: ");
            // Dose and frequency are each added only when they are non-null; if both are null,
            // only the label prefix appears.
            if (record.getDose()!=null) builder.append(record.getDose()).append(" ml  ");
            if (record.getTimes()!=null) builder.append(record.getTimes());
            holder.dosageAndTimesTextView.setText(builder.toString());
            holder.startTimeTextView.setText("开始时间: "+mFormat.format(record.getStartTime()*1000L));
            int days = 0;
            if (record.isStopped()){
                holder.notStoppedTextView.setText("用药结束");
                holder.notStoppedTextView.setBackgroundResource(R.drawable.shape_rround_gray_stroke1);
                holder.notStoppedTextView.setTextColor(getResources().getColor(R.color.wordgray));
                holder.endTimeTextView.setText("结束时间: "+mFormat.format(record.getEndTime()*1000L));
                holder.endTimeTextView.setVisibility(View.VISIBLE);
                // Adding 1 makes the span inclusive, so a stop on the start day, where daysBetween
                // gives 0, shows as 1 day.
                days =CommonUtils.daysBetween(record.getEndTime()*1000L,record.getStartTime()*1000L)+1;
            }else {
                holder.notStoppedTextView.setText("用药中");
                holder.notStoppedTextView.setBackgroundResource(R.drawable.shape_rround_blue_stroke_1);
                holder.notStoppedTextView.setTextColor(getResources().getColor(R.color.wordblue));
                holder.endTimeTextView.setVisibility(View.GONE);
                // Active records count from the start date up to the current time, so the shown
                // value grows each day.
                days =CommonUtils.daysBetween(Calendar.getInstance().getTimeInMillis(),record.getStartTime()*1000L)+1;
            }
            // A negative span is clamped so the text never shows a negative day count.
            if (days<0) days =0;
            holder.daysTextView.setText("用药时间: "+days+"天");
            if (getCount()-1==position){
                holder.splitMiddleView.setVisibility(View.GONE);
            }else {
                holder.splitMiddleView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder{
            public TextView medicineTextView;
            public TextView notStoppedTextView;
            public TextView dosageAndTimesTextView;
            public TextView startTimeTextView;
            public TextView endTimeTextView;
            public TextView daysTextView;
            public View splitEndView;
            public View splitMiddleView;
        }

    }

    private class DiagnosisAdapter extends BaseAdapter{

        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日");
        /**
         * One listener is shared by every photo grid; it finds the clicked record through the
         * grid's own adapter, so it needs no per-row state.
         */
        private OnPhotoItemClickedListener mOnItemClickListener=new OnPhotoItemClickedListener();

        public DiagnosisAdapter() {
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Same mirroring into diagnosisLayout, which keeps child 0 and at most one
                    // record row.
                    removeLayoutChildViewAfter(diagnosisLayout,getCount()+1);
                    for (int i=0;i<getCount();i++){
                        View old = getLayoutChildView(diagnosisLayout,i+1);
                        View child = getView(i,old,diagnosisLayout);
                        if (old==null) diagnosisLayout.addView(child,i+1);
                    }
                }
            });
        }

        @Override
        public int getCount() {
            // Shows only the newest diagnosis record.
            return mDiagnosisRecords.size()<=1?mDiagnosisRecords.size():1;
        }

        @Override
        public Object getItem(int position) {
            return mDiagnosisRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView==null){
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listitem_diagnosisrecord,null);
                holder = new ViewHolder();
                holder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.hospitalTextView = (TextView)convertView.findViewById(R.id.tv_hospital);
                holder.noteTextView = (TextView) convertView.findViewById(R.id.tv_note);
                holder.photosGridView = (GridView) convertView.findViewById(R.id.gv_photo);
                holder.timeTextView = (TextView)convertView.findViewById(R.id.tv_time);
                // Each row owns its own PhotosAdapter; when a row is reused, it gets the new
                // record through setDiagnosisRecord below.
                holder.adapter = new PhotosAdapter();
                holder.photosGridView.setAdapter(holder.adapter);
                holder.photosGridView.setOnItemClickListener(mOnItemClickListener);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            HealthRecordInfo.DiagnosisRecordInfo record = mDiagnosisRecords.get(position);
            // Swapping the record refreshes the photo grid before the text fields are set.
            holder.adapter.setDiagnosisRecord(record);
            holder.titleTextView.setText(record.getIllness());
            holder.hospitalTextView.setText(record.getHospital());
            holder.noteTextView.setText(record.getText());
            holder.timeTextView.setText(mFormat.format(record.getTime()*1000L));

            return convertView;
        }

        private class OnPhotoItemClickedListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record comes from the clicked grid's PhotosAdapter, so the listener works
                // for any row.
                HealthRecordInfo.DiagnosisRecordInfo record = ((PhotosAdapter)((GridView)parent).getAdapter()).record;
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> urls = new ArrayList<>();
                // Keys and URLs are built in the same order, so the clicked position indexes both
                // lists. Each URL is HttpClientManager.URL, then "/", then the key.
                for (int i=0;i<record.getImageCount();i++){
                    images.add(record.getImage(i));
                    urls.add(HttpClientManager.URL+ "/" +record.getImage(i));
                }
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ImageActivity.class);
                intent.putStringArrayListExtra("image_keys",images);
                intent.putStringArrayListExtra("image_urls",urls);
                // The clicked position becomes the starting image, and editable false opens the
                // viewer without edit actions.
                intent.putExtra("index",position);
                intent.putExtra("editable",false);
                intent.putExtra("title","图片");
                startActivity(intent);
            }
        }

        private class ViewHolder{
            public TextView titleTextView;
            public TextView hospitalTextView;
            public TextView noteTextView;
            public GridView photosGridView;
            public TextView timeTextView;
            public PhotosAdapter adapter;
        }

    }

    private class PhotosAdapter extends BaseAdapter{

        /**
         * Null until setDiagnosisRecord is called; getCount then returns 0, so getItem and getView
         * are never reached with a null record.
         */
        private HealthRecordInfo.DiagnosisRecordInfo record;

        public void setDiagnosisRecord(HealthRecordInfo.DiagnosisRecordInfo record) {
            this.record = record;
            // Notifies the grid so a reused row redraws with the new record's images.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return record==null?0:record.getImageCount();
        }

        @Override
        public Object getItem(int position) {
            return record.getImage(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView==null){
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.griditem_photo,null);
                holder = new ViewHolder();
                holder.photoImageView = (ImageView)convertView.findViewById(R.id.iv_photo);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Each photo is loaded by its key at 200×200 with the client's token, using the same
            // key list the click listener passes on.
            ImageViewLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
                    .size(200,200).localize().withToken().key(record.getImage(position)).into(holder.photoImageView);

            return convertView;
        }

        private class ViewHolder{
            public ImageView photoImageView;
        }
    }

    /**
     * Sends each missing reminder as a separate message, using the same checks as
     * isAllHealthRecordComplected. The PEF check here looks only at whether the review object is
     * missing, while setUpPEF also treats an empty PEF list as missing.
     */
    private void remindAll() {
        if (!isPatientBaseInfoCompleted()) remindHealthRecord();
        if (mPatientDetails.getDesensitizationCount()==0) remindDesensitization();
        if (mPatientDetails.getPefReviewInfo()==null) remindPEF();
        if (mPatientDetails.getMedicineRecordCount()==0) remindMedicineRecord();
        if (mPatientDetails.getDiagnosisRecordCount()==0) remindDiagnosisRecord();
    }

    /**
     * Builds a two-line text message for the base record, addresses it to mHuanxinId, and tags it
     * with an attribute pair naming the reminder type. No status callback is attached before
     * sending.
     */
    private void remindHealthRecord(){
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        EMTextMessageBody body = new EMTextMessageBody(
                "医生提醒:请完善健康档案记录"+"\r\n"+"合适的健康指导，基于真实准确的信息。");
        message.addBody(body);
        message.setTo(mHuanxinId);
        message.setAttribute("patientInfo","remind_health_record");
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * The same message shape as remindHealthRecord, with desensitization text and its own
     * attribute key and value.
     */
    private void remindDesensitization(){
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        EMTextMessageBody body = new EMTextMessageBody(
                "医生提醒:请完善脱敏计划"+"\r\n"+"脱敏针记录可以让医生更清楚的了解到孩子的脱敏进程。");
        message.addBody(body);
        message.setTo(mHuanxinId);
        message.setAttribute("antianaphylaxis","remind_desensi");
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * The same message shape, with PEF text and the "asthma" attribute tag.
     */
    private void remindPEF(){
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        EMTextMessageBody body = new EMTextMessageBody(
                "医生提醒:请完善峰流速记录"+"\r\n"+"完善的峰流速记录可以让医生更充分的了解孩子的身体情况。");
        message.addBody(body);
        message.setTo(mHuanxinId);
        message.setAttribute("asthma","remind_pef");
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * The same message shape, with medicine-record text and the "medicationRecord" attribute tag.
     */
    private void remindMedicineRecord(){
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        EMTextMessageBody body = new EMTextMessageBody(
                "医生提醒:请完善用药记录"+"\r\n"+"准确的用药记录可以让医生更充分的了解孩子的身体情况。");
        message.addBody(body);
        message.setTo(mHuanxinId);
        message.setAttribute("medicationRecord", "remind_medicine");
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * The same message shape, with diagnosis-record text and the "illnessDiagnosesRecord"
     * attribute tag.
     */
    private void remindDiagnosisRecord(){
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        EMTextMessageBody body = new EMTextMessageBody(
                "医生提醒:请完善诊疗记录"+"\r\n"+"详细的诊疗记录可以为医生提供更高效的健康指导。");
        message.addBody(body);
        message.setTo(mHuanxinId);
        message.setAttribute("illnessDiagnosesRecord","remind_diagnosis_record");
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * Base info counts as complete only when all of these hold: details present, birth non-zero, a
     * name that does not start with the fixed default prefix, and non-empty illness and allergy
     * text.
     */
    private boolean isPatientBaseInfoCompleted(){
        return mPatientDetails!=null&&mPatientDetails.getBirth()!=0&&!mPatientDetails.getName().startsWith("优呼吸")&&
                mPatientDetails.getIllness()!=null&&mPatientDetails.getIllness().length()!=0&&mPatientDetails.getAllergy()!=null&&
                mPatientDetails.getAllergy().length()!=0;
    }

    /**
     * Requires complete base info plus at least one entry in each record type; this controls
     * whether the remind-all button is visible.
     */
    private boolean isAllHealthRecordComplected(){
        return isPatientBaseInfoCompleted()&&mPatientDetails.getDesensitizationCount()!=0&&mPatientDetails.getPefReviewInfo()!=null&&
                mPatientDetails.getMedicineRecordCount()!=0&&mPatientDetails.getDiagnosisRecordCount()!=0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the group-management result is handled, and any other request code is ignored.
        switch (requestCode){
            case REQ_CODE_PATIENT_GROUP:
                if (resultCode==RESULT_OK){
                    // The refresh goes through the same in-flight guard, so it is skipped if a
                    // load is already running.
                    refreshPatientDetails();
                    // Passes RESULT_OK back to this screen's caller so that it can also react to
                    // the group change.
                    setResult(RESULT_OK);
                }break;
        }
    }
}
