/*
 * Performs the second step of password recovery: takes the phone number and verified code from the
 * first step, checks the new password locally and asks the server to reset it. All of this happens
 * in resetPassword, and the screen closes only after the server reports success.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.CommonUtils;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

public class FindPasswdSecondStepActivity extends BaseActivity {
	private TextView cancelTextView;
	private DeleteEditText passwordEditText;
	private TextView finishTextView;
	private ProgressBar waittingProgressBar;
	private String mPassword;
	private String mPhoneCode;
	private String mPhone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_passwd_second_step);
		initView();
		initOnAction();
		initData();
	}
	/**
	 * 初始化视图
	 */
	private void initView(){
		cancelTextView = (TextView) findViewById(R.id.tv_ignore);
		passwordEditText = (DeleteEditText) findViewById(R.id.det_password);
		finishTextView = (TextView) findViewById(R.id.tv_finish);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
	}
	
	/**
	 * 初始化事件
	 */
	private void initOnAction(){
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FindPasswdSecondStepActivity.this.finish();
				FindPasswdSecondStepActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		finishTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}
	private void initData(){
		Intent intent = getIntent();
		// Keys match the extras set by FindPasswdFirstStepActivity; if an extra is absent,
		// getStringExtra leaves the field null.
		mPhone = intent.getStringExtra("phone");
		mPhoneCode = intent.getStringExtra("phonecode");
	}
	
	/**
	 * 重置密码
	 */
	private void resetPassword(){
		if(waittingProgressBar.getVisibility() == View.VISIBLE){
			Toast.makeText(this.getBaseContext(), "系统繁忙,请稍后", Toast.LENGTH_SHORT).show();
		}else{
			mPassword = passwordEditText.getText().trim();
			// Checks run in order, empty first, then CommonUtils.checkPassword, so each attempt
			// shows at most one toast and sends nothing.
			if(mPassword.length() == 0){
				Toast.makeText(this.getBaseContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				if(! CommonUtils.checkPassword(mPassword)){
					Toast.makeText(this.getBaseContext(), "密码必需是6-20位的字母或数字", Toast.LENGTH_SHORT).show();
				}else{
					waittingProgressBar.setVisibility(View.VISIBLE);
					// The value sent is what CommonUtils.generatePassword returns, not the typed
					// text; phone and code pass through unchanged from the intent.
					ClientManager.getInstance().resetPasswd(mPhone,CommonUtils.generatePassword(mPassword),mPhoneCode, new CommonCallback() {
						@Override
						public void onSuccess() {
							waittingProgressBar.setVisibility(View.GONE);
							// The application context is used because the activity finishes on the
							// next line and the toast must outlive it.
							Toast.makeText(getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
							FindPasswdSecondStepActivity.this.finish();
							FindPasswdSecondStepActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
						}
						
						@Override
						public void onError(String state) {
							// On error the screen stays open with the typed password, so the user
							// can retry.
							waittingProgressBar.setVisibility(View.GONE);
							StateCodeUtils.alert(state,getBaseContext());
						}
					});
				}
			}
		}
	}
}
