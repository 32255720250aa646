/*
 * Shows a patient's basic profile: names, sex, age, height, weight, illness, allergy and
 * diagnosis. The patient is looked up by the "user_id" intent extra through PatientDetailsManager.
 * If none is found the screen closes with the back transition; otherwise the patient is stored and
 * setUpView writes each field into its TextView. initView must run before initData because
 * setUpView writes into the views it finds.
 */
package com.sydenix.ubreath.doctor.healthrecord;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.PatientDetailsManager;
import com.sydenix.ubreath.doctor.core.data.PatientDetailsInfo;
import com.sydenix.ubreath.doctor.utils.CommonUtils;

public class PatientBaseInfoActivity extends BaseActivity {

    private LinearLayout backLayout;

    private TextView nickNameTextView;

    private TextView realNameTextView;

    private TextView sexTextView;

    private TextView ageTextView;

    private TextView heightTextView;

    private TextView weightTextView;

    private TextView illnessTextView;

    private TextView allergyTextView;

    private TextView diagnosesTextView;

    private TextView diagnosedDetailsTextView;

    private PatientDetailsInfo mPatientDetailsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_base_info);
        initView();
        initAction();
        initData();
    }

    private void initData() {
        String patientId = getIntent().getStringExtra("user_id");
        PatientDetailsInfo patient = PatientDetailsManager.getInstance().getPatientInfo(patientId);
        // A missing patient closes the screen immediately, so setUpView never runs with a null
        // patient from this path.
        if (patient == null) {
            finish();
            overridePendingTransition(R.anim.backin, R.anim.backout);
        } else {
            mPatientDetailsInfo = patient;
            setUpView();
        }
    }

    private void initView() {
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        nickNameTextView = (TextView) findViewById(R.id.tv_nick_name);
        realNameTextView = (TextView) findViewById(R.id.tv_name);
        sexTextView = (TextView) findViewById(R.id.tv_sex);
        ageTextView = (TextView) findViewById(R.id.tv_age);
        heightTextView = (TextView) findViewById(R.id.tv_height);
        weightTextView = (TextView) findViewById(R.id.tv_weight);
        illnessTextView = (TextView) findViewById(R.id.tv_illness);
        allergyTextView = (TextView) findViewById(R.id.tv_allergy);
        diagnosesTextView = (TextView) findViewById(R.id.tv_diagnosed);
        diagnosedDetailsTextView = (TextView) findViewById(R.id.tv_diagnosedDetails);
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

    private void setUpView() {
        // Guard for a null patient; from initData it is always set when this runs.
        if (mPatientDetailsInfo != null) {
            nickNameTextView.setText(mPatientDetailsInfo.getNickName());
            realNameTextView.setText(mPatientDetailsInfo.getName());
            StringBuilder sexBuilder = new StringBuilder();
            // Sex code 0 shows 男 and 1 shows 女. Any other value leaves the text as the layout
            // defines it.
            switch (mPatientDetailsInfo.getSex()) {
                case 0:
                    sexTextView.setText(sexBuilder.append("男"));
                    break;
                case 1:
                    sexTextView.setText(sexBuilder.append("女"));
                    break;
                default:
                    break;
            }
            // Birth is stored in seconds, so it is scaled to milliseconds before CommonUtils
            // computes the age.
            int age = CommonUtils.getAge(mPatientDetailsInfo.getBirth() * 1000L);
            ageTextView.setText(age + "岁");

            // Height and weight are concatenated with their unit, so they show whatever string
            // form the getter's value has.
            heightTextView.setText(mPatientDetailsInfo.getHeight() + " cm");
            weightTextView.setText(mPatientDetailsInfo.getWeight() + " kg");
            // A null illness, allergy or diagnosis shows a single space instead. The diagnosis
            // details on the last line are passed through without this substitution.
            illnessTextView.setText(mPatientDetailsInfo.getIllness() != null ? mPatientDetailsInfo.getIllness()
                    : " ");
            allergyTextView.setText(mPatientDetailsInfo.getAllergy() != null ? mPatientDetailsInfo.getAllergy()
                    : " ");

            diagnosesTextView.setText(mPatientDetailsInfo.getDiagnosed() != null ? mPatientDetailsInfo.getDiagnosed()
                    : " ");
            diagnosedDetailsTextView.setText(mPatientDetailsInfo.getDiagnosedDetails());

        }
    }
}
