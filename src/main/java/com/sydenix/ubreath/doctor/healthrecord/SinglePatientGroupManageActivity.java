/*
 * Lets the user pick which patient groups one patient belongs to, and optionally name a new group,
 * then sends that choice to the server. initData builds one SelectablePatientGroup per group from
 * ClientManager's cached list. setUpView turns each one into a tappable chip inside the FlowLayout
 * and ends with a shared EditText for the new group's name. Tapping a chip flips its isChecked
 * flag and restyles it. submit gathers the checked groups and the trimmed new name and passes them
 * to modifyPatientGroup. While that request runs, the progress bar's visibility acts as the busy
 * flag that both submit and the chip listener check.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.PatientGroupInfo;
import com.sydenix.ubreath.doctor.core.data.PatientInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class SinglePatientGroupManageActivity extends BaseActivity {

    /**
     * Pixel sizes computed once in initView from density-independent values, then reused for every
     * chip's padding, height and margins.
     */
    private int DIMEN_8DP;
    private int DIMEN_10DP;
    private int DIMEN_11DP;
    private int DIMEN_20DP;
    private int DIMEN_44DP;

    private int mWordblueColor;
    private int mWordgrayColor;

    private PatientInfo mPatient;
    /**
     * Backs the chips in the same order as ClientManager's group list; each chip's tag points at
     * its entry here, so toggling a chip edits this list directly.
     */
    private List<SelectablePatientGroup> mSelectGroups = new ArrayList<SelectablePatientGroup>();
    /**
     * A single listener instance serves every chip; it finds the chip's group through the view tag
     * rather than by position.
     */
    private OnCheckClickListener mOnCheckClickedListener = new OnCheckClickListener();

    private LinearLayout backLayout;
    private TextView saveTextView;
    private FlowLayout flowLayout;
    private EditText newGroupEditText;
    private ProgressBar waittingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_patient_group_manage);
        initView();
        initAction();
        initData();
    }

    private void initView() {
        DIMEN_8DP = dip2px(8);
        DIMEN_10DP = dip2px(10);
        DIMEN_11DP = dip2px(11);
        DIMEN_20DP = dip2px(20);
        DIMEN_44DP = dip2px(44);

        mWordblueColor = getResources().getColor(R.color.wordblue);
        mWordgrayColor = getResources().getColor(R.color.wordgray);

        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        saveTextView = (TextView) findViewById(R.id.tv_save);
        flowLayout = (FlowLayout) findViewById(R.id.flow_Layout);
        waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);

        // The EditText is built in code and kept as a field, so setUpView can add the same
        // instance back after its chips and submit can read its text.
        newGroupEditText = new EditText(getBaseContext());
        newGroupEditText.setPadding(dip2px(11), dip2px(10), dip2px(11), dip2px(10));
        newGroupEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wordbig));
        newGroupEditText.setBackgroundResource(R.drawable.shape_rround_blue_stroke_7);
        newGroupEditText.setTextColor(mWordblueColor);
        newGroupEditText.setHintTextColor(getResources().getColor(R.color.wordlightgray));
        newGroupEditText.setHint("创建新分组");
        // Three chip heights wide, for example 3 × 44dp = 132dp, so the empty field with its hint
        // is not narrower than a typical chip.
        newGroupEditText.setMinWidth(DIMEN_44DP * 3);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void initData() {
        String patientId = getIntent().getStringExtra("user_id");
        // The patient is looked up in ClientManager's cache using the id passed in the launching
        // intent.
        mPatient = ClientManager.getInstance().getPatient(patientId);

        List<PatientGroupInfo> groups = ClientManager.getInstance().getPatientGroups();
        for (int i = 0; i < groups.size(); i++) {
            PatientGroupInfo group = groups.get(i);
            // The group whose id is "0" gets no chip, so it can never be sent in submit's checked
            // list.
            if ("0".equals(group.getId())) {
                continue;
            }

            SelectablePatientGroup selectGroup = new SelectablePatientGroup();
            selectGroup.group = group;
            // isPatientsGroup keeps the patient's membership at load time, and isChecked starts
            // equal to it; only isChecked changes after that and only isChecked is read by submit.
            selectGroup.isPatientsGroup = mPatient.containsGroupId(group.getId());
            selectGroup.isChecked = selectGroup.isPatientsGroup;

            mSelectGroups.add(selectGroup);
        }

        setUpView();
    }

    private synchronized void setUpView() {
        // The views must be cleared first, because newGroupEditText is re-added on every rebuild
        // and Android throws if a view that already has a parent is added again.
        flowLayout.removeAllViews();

        for (SelectablePatientGroup selectablePatientGroup : mSelectGroups) {
            // Each chip is 44dp tall and as wide as its text, with 20dp margins on the left and
            // bottom only, which sets the spacing between chips in the flow.
            ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, DIMEN_44DP);
            mp.setMargins(DIMEN_20DP, 0, 0, DIMEN_20DP);

            TextView textView = new TextView(getBaseContext());
            textView.setPadding(DIMEN_11DP, DIMEN_10DP, DIMEN_11DP, DIMEN_10DP);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wordbig));
            textView.setGravity(Gravity.CENTER);
            setUpPatient(textView, selectablePatientGroup);
            textView.setOnClickListener(mOnCheckClickedListener);

            flowLayout.addView(textView, mp);
        }
        createNewGroupTextView();
    }

    private void setUpPatient(TextView textView, SelectablePatientGroup group) {
        textView.setText(group.group.getName());
        // The tag links the view to its model object; OnCheckClickListener depends on it to cast
        // back to SelectablePatientGroup.
        textView.setTag(group);
        if (group.isChecked) {
            textView.setTextColor(mWordblueColor);
            textView.setBackgroundResource(R.drawable.shape_rround_blue_stroke_7);
        } else {
            textView.setTextColor(mWordgrayColor);
            textView.setBackgroundResource(R.drawable.shape_rround_gray_stroke_7);
        }
    }

    private void createNewGroupTextView() {
        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, DIMEN_44DP);
        mp.setMargins(DIMEN_20DP, 0, 0, DIMEN_20DP);
        flowLayout.addView(newGroupEditText, mp);
    }

    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, at density 2.0,
        // 8dp gives 16.5 and becomes 16; at density 1.5, 11dp gives 17.0 and becomes 17.
        return (int) (dpValue * scale + 0.5f);
    }

    private synchronized void submit() {
        // A visible progress bar means a save is already running, so a second tap only shows a
        // toast and sends nothing.
        if (waittingProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            waittingProgressBar.setVisibility(View.VISIBLE);

            // The full set of checked groups is sent, not the changes from the starting state, so
            // a group that was unchecked is left out of the list.
            List<PatientGroupInfo> groups = new ArrayList<PatientGroupInfo>();
            for (int i = 0; i < mSelectGroups.size(); i++) {
                SelectablePatientGroup group = mSelectGroups.get(i);
                if (group.isChecked) {
                    groups.add(group.group);
                }
            }

            String newGroupName = newGroupEditText.getText().toString().trim();
            // A blank or whitespace-only name becomes null, so an empty field is passed on as null
            // rather than as an empty name.
            if (newGroupName.length() == 0) {
                newGroupName = null;
            }

            ClientManager.getInstance().modifyPatientGroup(mPatient.getId(), groups, newGroupName,
                    new CommonCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                            // RESULT_OK lets the calling screen know the groups changed. The
                            // progress bar is left visible here, so chips and save stay blocked
                            // until the activity closes.
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(R.anim.backin, R.anim.backout);
                        }

                        @Override
                        public void onError(String state) {
                            // Hiding the bar clears the busy flag, which lets the user change
                            // chips and save again after the error alert.
                            waittingProgressBar.setVisibility(View.GONE);
                            StateCodeUtils.alert(state, getBaseContext());
                        }
                    });
        }
    }

    private class OnCheckClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps are ignored while a save is running, so the selection cannot change after
            // submit has already built its list.
            if (waittingProgressBar.getVisibility() != View.VISIBLE) {
                SelectablePatientGroup selectablePatientGroup = (SelectablePatientGroup) v.getTag();
                selectablePatientGroup.isChecked = !selectablePatientGroup.isChecked;

                setUpPatient((TextView) v, selectablePatientGroup);
            }
        }
    }

    /**
     * Pairs a group with the patient's starting membership and the current on-screen selection.
     */
    private class SelectablePatientGroup {
        public PatientGroupInfo group;
        public boolean isPatientsGroup;
        public boolean isChecked;
    }
}
