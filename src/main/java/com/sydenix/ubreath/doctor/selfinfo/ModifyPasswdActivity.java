/*
 * Lets a signed-in user change their password. Two input fields are checked locally, and only a
 * pair that passes is sent to ClientManager. The visible progress bar doubles as the in-flight
 * flag, so a second tap while a request is pending is refused; both callbacks hide it again. On
 * success the screen closes with the back animation. On failure the state code goes to
 * StateCodeUtils and the user stays on the screen to retry.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class ModifyPasswdActivity extends BaseActivity {

	private TextView cancelTextView;
	private DeleteEditText oldPasswdEditText;
	private DeleteEditText newPasswdEditText;
	private ProgressBar waittingProgressBar;
	private TextView okTextView;

	@Override
	@Nullable
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_passwd);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		cancelTextView = (TextView) findViewById(R.id.tv_ignore);
		oldPasswdEditText = (DeleteEditText) findViewById(R.id.det_old_passwd);
		newPasswdEditText = (DeleteEditText) findViewById(R.id.det_new_passwd);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		okTextView = (TextView) findViewById(R.id.tv_ok);
		
		oldPasswdEditText.setHint("请输入原密码(6-20位,数字或字母)");
		newPasswdEditText.setHint("请输入新密码(6-20位,数字或字母)");
	}
	
	private void initOnAction() {
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePasswd();
			}
		});
	}
	
	private void initData() {
		
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, each with its own toast: busy,
	 * empty old, empty new, identical, then the format rule. Only the new password goes through
	 * CommonUtils.checkPassword; the old one only has to be non-empty.
	 */
	private synchronized void changePasswd() {
		if (waittingProgressBar.getVisibility() == View.VISIBLE) {
			Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Both values are trimmed, so whitespace-only input counts as empty. For example, old
		// "abc123" and new " abc123 " are equal after trimming and are rejected as identical.
		String oldPasswd = oldPasswdEditText.getText().trim();
		String newPasswd = newPasswdEditText.getText().trim();
		
		if (oldPasswd.length() == 0) {
			Toast.makeText(getBaseContext(), "原密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (newPasswd.length() == 0) {
			Toast.makeText(getBaseContext(), "新官码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (oldPasswd.equals(newPasswd)) {
			Toast.makeText(getBaseContext(), "新密码与原密码不能相同", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (!CommonUtils.checkPassword(newPasswd)) {
			Toast.makeText(getBaseContext(), "密码为6-20位字母或数字", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Set before the call so a repeated tap hits the busy check above; each callback resets it
		// to GONE.
		waittingProgressBar.setVisibility(View.VISIBLE);
		// Neither raw password is passed on: each goes through CommonUtils.generatePassword first,
		// old then new.
		ClientManager.getInstance().changePasswd(CommonUtils.generatePassword(oldPasswd), CommonUtils.generatePassword(newPasswd), new CommonCallback() {
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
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
	
}
