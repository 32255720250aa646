/*
 * A settings menu that routes to the password-change and about screens, clears ClientManager's
 * caches, and logs the user out. Logout is the only call here that waits on a callback. The
 * progress bar marks it as pending so repeat taps are refused. On success the screen returns
 * RESULT_OK with a "quit" extra set to true, so the caller can react to the logout.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

public class SettingActivity extends BaseActivity {

	private ImageView backImageView;
	private View modifyPasswdLayout;
	private View clearCacheLayout;
	private View aboutUsLayout;
	private View quitLayout;
	private ProgressBar waittingProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		modifyPasswdLayout = findViewById(R.id.rl_modify_passwd);
		clearCacheLayout = findViewById(R.id.rl_clear_cache);
		aboutUsLayout = findViewById(R.id.rl_about_us);
		quitLayout = findViewById(R.id.rl_quit);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
	}
	
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		modifyPasswdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ModifyPasswdActivity.class);
				startActivity(intent);
				// Forward navigation uses the zoom animations; closing a screen uses backin and
				// backout.
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		clearCacheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Called without a callback, and the success toast follows unconditionally.
				ClientManager.getInstance().clearCaches();
				
				Toast.makeText(getBaseContext(), "清除成功", Toast.LENGTH_SHORT).show();
			}
		});
		
		aboutUsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), AboutUsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		quitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}
	
	private void initData() {
		
	}
	
	/**
	 * 退出
	 */
	private synchronized void logout() {
		if (waittingProgressBar.getVisibility() == View.VISIBLE) {
			Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		
		waittingProgressBar.setVisibility(View.VISIBLE);
		// On error the progress bar is hidden and the state code is shown; the screen stays open
		// with no result set.
		ClientManager.getInstance().logout(new CommonCallback() {
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "退出成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("quit", true);
				setResult(RESULT_OK, intent);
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
