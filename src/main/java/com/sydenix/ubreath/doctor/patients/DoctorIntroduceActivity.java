/*
 * Shows a doctor's full introduction, taken from the "doc_desc" extra set by the details screen,
 * with a back button that finishes using the same animation pair as that screen.
 */
package com.sydenix.ubreath.doctor.patients;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;

public class DoctorIntroduceActivity extends BaseActivity {
    private ImageView backImageView;
    private TextView descTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_introduce);
        initView();
        initOnAction();
        initData();
    }
    
    private void initView(){
        backImageView = (ImageView)findViewById(R.id.iv_back);
        descTextView = (TextView)findViewById(R.id.tv_desc);
    }
    
    private void initOnAction(){
        backImageView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }
    
    /**
     * The text comes only from the intent and nothing is loaded here, so the caller must put the
     * whole introduction in the extra.
     */
    private void initData(){
        descTextView.setText(getIntent().getStringExtra("doc_desc"));
    }
}
