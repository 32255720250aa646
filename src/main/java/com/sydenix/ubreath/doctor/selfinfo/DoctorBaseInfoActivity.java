/*
 * Shows the signed-in doctor's profile card, read-only. It fills the views at once from
 * ClientManager's cached card, then asks ClientManager to reload it and fills them again if that
 * succeeds. Avatar and display name come from UserNickandAvatarLoader using a "doctor_" key built
 * from the card's id, while the other fields are set straight from the card. The progress bar's
 * visibility marks a reload in progress.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.DoctorRegisterInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;

public class DoctorBaseInfoActivity extends BaseActivity{
	private ProgressBar waittingProgressBar;
	private ImageView backImageView;
	private ImageView avatarImageView;
	private TextView nameTextView;
	private TextView sexTextView;
	private TextView hospitalTextView;
	private TextView departmentTextView;
	private TextView positionTextView;
	private TextView goodAtTextView;
	private TextView introduceTextView;
	/**
	 * Card last read from ClientManager; stays null until a card is cached.
	 */
	private DoctorRegisterInfo mDoctorRegister;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_base_info);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView(){
		backImageView = (ImageView)findViewById(R.id.iv_back);
		avatarImageView = (ImageView)findViewById(R.id.iv_avatar);
		nameTextView = (TextView)findViewById(R.id.tv_name);
		sexTextView = (TextView)findViewById(R.id.tv_sex);
		hospitalTextView = (TextView)findViewById(R.id.tv_hospital);
		departmentTextView = (TextView)findViewById(R.id.tv_department);
		positionTextView = (TextView)findViewById(R.id.tv_position);
		goodAtTextView = (TextView)findViewById(R.id.tv_good_at);
		introduceTextView = (TextView)findViewById(R.id.tv_introduce);
		waittingProgressBar = (ProgressBar)findViewById(R.id.pb_waitting);
	}
	
	private void initOnAction(){
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DoctorBaseInfoActivity.this.finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}
	
	private void initData(){
		// The first render uses the cached card so the screen is not blank while refreshEcard
		// runs.
		setUpView();
		refreshEcard();
	}
	
	private synchronized void refreshEcard(){
		// Skips the request if one is already running, judged only by the progress bar's
		// visibility.
		if(waittingProgressBar.getVisibility() != View.VISIBLE){
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().loadMyDoctorEcard( new CommonCallback() {
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					setUpView();
				}

				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, getBaseContext());
				}
			});
		}
	}
	
	private synchronized void setUpView(){
		mDoctorRegister = ClientManager.getInstance().getMyDoctorEcard();
		// With no cached card, every view keeps its layout default.
		if(mDoctorRegister != null){
			// Name and avatar are not read from the card's fields; the loader is given the key
			// "doctor_" plus the card id and fills both views itself.
			UserNickandAvatarLoader.with(getBaseContext()).client(HttpClientManager.getInstance().getClient())
			.key("doctor_" + mDoctorRegister.getId()).avatar(avatarImageView).into(nameTextView);
			// Only codes 0 and 1 are mapped to text; any other value leaves the sex view as it
			// was.
			switch(mDoctorRegister.getSex()){
			case 0:sexTextView.setText("男");break;
			case 1:sexTextView.setText("女");break;
			}
			
			hospitalTextView.setText(mDoctorRegister.getHospital());
			departmentTextView.setText(mDoctorRegister.getDepartment());
			positionTextView.setText(mDoctorRegister.getPosition());
			goodAtTextView.setText(mDoctorRegister.getGoodAt());
			introduceTextView.setText(mDoctorRegister.getIntroduce());
		}
	}
}
