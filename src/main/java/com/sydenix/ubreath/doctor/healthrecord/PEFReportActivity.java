/*
 * Shows a patient's PEF review: six symptom values as text plus a chart against a predicted PEF
 * value. The patient is found by the "user_id" intent extra. If none is found the screen closes at
 * once; otherwise the patient is stored and setUpView fills the views. setUpView relies on
 * mPatientDetailsInfo being set, which is why it is called only from the found branch.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.PatientDetailsManager;
import com.sydenix.ubreath.doctor.core.data.PEFReviewInfo;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.widget.PEFChartView;

public class PEFReportActivity extends BaseActivity {

    private PatientDetailsInfo mPatientDetailsInfo;

    private LinearLayout backLayout;

    private TextView coughTextView;

    private TextView wakeUpTextView;

    private TextView dyspneaTextView;

    private TextView breathTextView;

    private TextView emergencyMedicineTextView;

    private TextView actLimitTextView;

    private PEFChartView pefChartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pefreport);
        initView();
        initAction();
        initData();
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        coughTextView = (TextView) findViewById(R.id.tv_cough);
        wakeUpTextView = (TextView) findViewById(R.id.tv_wake_up);
        dyspneaTextView = (TextView) findViewById(R.id.tv_dyspnea);
        breathTextView = (TextView) findViewById(R.id.tv_breath);
        emergencyMedicineTextView = (TextView) findViewById(R.id.tv_emergency_medicine);
        actLimitTextView = (TextView) findViewById(R.id.tv_act_limit);
        pefChartView = (PEFChartView) findViewById(R.id.cv_pef);
    }

    private void initAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData() {
        String userId = getIntent().getStringExtra("user_id");
        PatientDetailsInfo patient = PatientDetailsManager.getInstance().getPatientInfo(userId);
        // An unknown patient closes the screen with the same transition as the back button.
        if (patient == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            mPatientDetailsInfo = patient;
            setUpView();
        }
    }

    private synchronized void setUpView() {
        // Assumes the patient carries a non-null PEF review, since every line below reads from it.
        PEFReviewInfo param = mPatientDetailsInfo.getPefReviewInfo();
        coughTextView.setText(String.valueOf(param.getCough()));
        wakeUpTextView.setText(String.valueOf(param.getWakeup()));
        dyspneaTextView.setText(String.valueOf(param.getDyspnea()));
        breathTextView.setText(String.valueOf(param.getBreathing()));
        emergencyMedicineTextView.setText(String.valueOf(param.getEmergencyMedicine()));
        actLimitTextView.setText(String.valueOf(param.getActivityLimited()));
        // The predicted value is computed by CommonUtils from the patient's details and is set on
        // the chart before the review data.
        pefChartView.setPredictedValue(CommonUtils.calculatePEF(mPatientDetailsInfo));
        pefChartView.setPEFReview(mPatientDetailsInfo.getPefReviewInfo());
    }
}
