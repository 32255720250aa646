/*
 * Handles the first step of password recovery: requesting an SMS code for a phone number, then
 * verifying it before moving on. Both server calls go through ClientManager and use the progress
 * bar as a busy flag, so a click while a request is pending only shows a toast. After a code is
 * sent, a Timer thread counts down once per second and posts messages to mHandler, which updates
 * the resend button on the main thread. On successful verification the phone and code go to
 * FindPasswdSecondStepActivity and this screen finishes; onDestroy stops any running countdown.
 */
package com.sydenix.ubreath.doctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.widget.DeleteEditText;

import java.util.Timer;
import java.util.TimerTask;

public class FindPasswdFirstStepActivity extends BaseActivity {
	private final static int MSG_TYPE_TIME_COUNT = 1;
	private TextView cancelTextView;
	private DeleteEditText phoneEditText;
	private EditText phoneCodeEditText;
	private TextView getPhoneCodeTextView;
	private TextView nextTextView;
	private ProgressBar waittingProgressBar;
	private String mPhone;
	private String mPhoneCode;
	/**
	 * Seconds left before another code may be requested; the timer thread writes it and the
	 * handler reads it, hence volatile. Zero means the button is active.
	 */
	private volatile int mTimeCount = 0;
	/**
	 * Non-null only while a countdown runs; startTimeCounter checks it to avoid starting a second
	 * one.
	 */
	private volatile Timer mTimer;
	/**
	 * Created with the no-argument constructor, so it is bound to the thread that builds the
	 * activity; the timer thread only posts messages and all view changes happen here.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case MSG_TYPE_TIME_COUNT:{
					// At zero the button is re-enabled with its normal label and colour; any other
					// count disables it and shows the seconds left, e.g. 42 followed by the resend
					// text.
					if(mTimeCount == 0){
						getPhoneCodeTextView.setEnabled(true);
						getPhoneCodeTextView.setTextColor(getResources().getColor(R.color.wordblue));
						getPhoneCodeTextView.setText("获取验证码");
					}else{
						getPhoneCodeTextView.setEnabled(false);
						getPhoneCodeTextView.setTextColor(getResources().getColor(R.color.wordgray));
						getPhoneCodeTextView.setText(mTimeCount + "秒后重发");
					}
					break;
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_passwd_first_step);
		initView();
		initOnAction();
		initData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from posting to the handler once the activity is gone.
		if(mTimer != null){
			mTimer.cancel();
		}
		mTimer = null;
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		cancelTextView = (TextView) findViewById(R.id.tv_ignore);
		phoneEditText = (DeleteEditText) findViewById(R.id.det_phone);
		phoneCodeEditText = (EditText) findViewById(R.id.et_phone_code);
		getPhoneCodeTextView = (TextView) findViewById(R.id.tv_get_phonecode);
		nextTextView = (TextView) findViewById(R.id.tv_next);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		phoneEditText.setHint("请输入手机号码");
		phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
	}
	
	/**
	 * 初始化事件
	 */
	private void initOnAction(){
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FindPasswdFirstStepActivity.this.finish();
				FindPasswdFirstStepActivity.this.overridePendingTransition(R.anim.backin,R.anim.backout);
			}
		});
		getPhoneCodeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhoneCode();
			}
		});
		nextTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPhoneCode();

			}
		});
	}
	
	private void initData(){
		
	}
	
	/**
	 * 获取手机验证码
	 */
	private void getPhoneCode(){
		if(waittingProgressBar.getVisibility() == View.VISIBLE){
			Toast.makeText(this.getBaseContext(), "系统繁忙,请稍后", Toast.LENGTH_SHORT).show();
		}else{
			mPhone = phoneEditText.getText().trim();
			mPhoneCode = phoneCodeEditText.getText().toString().trim();
			if(mPhone.length() == 0){
				Toast.makeText(this.getBaseContext(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				waittingProgressBar.setVisibility(View.VISIBLE);
				ClientManager.getInstance().getPhoneCodePasswd(mPhone, new CommonCallback() {
					
					@Override
					public void onSuccess() {
						waittingProgressBar.setVisibility(View.GONE);
						// The countdown starts only after the server confirms sending; on error
						// the button stays usable.
						startTimeCounter();
						Toast.makeText(FindPasswdFirstStepActivity.this.getBaseContext(), "验证码已发送,请注意查收", Toast.LENGTH_SHORT).show();
						
						
					}
					@Override
					public void onError(String state) {
						waittingProgressBar.setVisibility(View.GONE);
						StateCodeUtils.alert(state,getBaseContext());
					}
				});
			}
		}
	}
	
	/**
	 * 校验验证码
	 */
	private void checkPhoneCode(){
		if(waittingProgressBar.getVisibility() == View.VISIBLE){
			Toast.makeText(this.getBaseContext(), "系统繁忙,请稍后", Toast.LENGTH_SHORT).show();
		}else{
			mPhone = phoneEditText.getText().trim();
			mPhoneCode = phoneCodeEditText.getText().toString().trim();
			if(mPhone.length() == 0){
				Toast.makeText(this.getBaseContext(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
			}else if(mPhoneCode.length() == 0){
				Toast.makeText(this.getBaseContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				waittingProgressBar.setVisibility(View.VISIBLE);
				ClientManager.getInstance().checkPhoneCodePasswd(mPhone, mPhoneCode,new CommonCallback() {
					@Override
					public void onSuccess() {
						waittingProgressBar.setVisibility(View.GONE);
						Intent intent = new Intent(getBaseContext(),FindPasswdSecondStepActivity.class);
						// These extra keys must match the ones FindPasswdSecondStepActivity reads
						// in initData.
						intent.putExtra("phone", mPhone);
						intent.putExtra("phonecode", mPhoneCode);
						FindPasswdFirstStepActivity.this.startActivity(intent);
						FindPasswdFirstStepActivity.this.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
						// Finishing removes this step from the back stack, so leaving the second
						// step does not return here.
						FindPasswdFirstStepActivity.this.finish();
					}
					@Override
					public void onError(String state) {
						waittingProgressBar.setVisibility(View.GONE);
						StateCodeUtils.alert(state,getBaseContext());
					}
				});
			}
		}
	}
	
	/**
	 * 倒计时
	 */
	private void startTimeCounter(){
		// While a countdown runs, a further successful request leaves the current count untouched.
		if(mTimer == null){
			final Timer timer = new Timer();
			mTimer = timer;
			//倒计时60秒
			mTimeCount = 60;
			final Message msg = new Message();
			msg.what = MSG_TYPE_TIME_COUNT;
			// The first message goes out immediately so the button shows 60 without waiting a
			// second.
			mHandler.sendMessage(msg);
			// First tick after 1000 ms, then every 1000 ms: 60 ticks bring mTimeCount from 60 to
			// 0, about a minute.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mTimeCount--;
					// At zero the timer cancels itself and clears mTimer so a later request can
					// start a fresh countdown; the message below still goes out to re-enable the
					// button.
					if(mTimeCount == 0){
						timer.cancel();
						mTimer = null;
					}
					Message msg = new Message();
					msg.what = MSG_TYPE_TIME_COUNT;
					mHandler.sendMessage(msg);
				}
			}, 1000,1000);
		}
	}
}
