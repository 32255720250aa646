/*
 * Shows a patient's request to join a chat group and lets the doctor accept or ignore it. The
 * request is looked up by the "request_id" extra and must be a GroupRequestInfo, and the note
 * field shows a line naming the group. Both actions send the request through ClientManager's
 * acceptFriendRequest and refuseFriendRequest calls, with the progress bar's visibility acting as
 * a busy flag shared between them. Success returns RESULT_OK and closes the screen, while failure
 * leaves it open for another try.
 */
package com.sydenix.ubreath.doctor.patients;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.data.BaseRequestInfo;
import com.sydenix.ubreath.doctor.core.data.GroupRequestInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.sydenix.ubreath.doctor.utils.UserNickandAvatarLoader;

public class GroupRequestDetailsActivity extends BaseActivity{
	/** 头像 */
	private ImageView avatarImgView;
	/** 名字 */
	private TextView nameTextView;
	/** 性别 */
	private TextView sexTextView;
	/** 身高 */
	private TextView heightTextView;
	/** 体重 */
	private TextView weightTextView;
	/** 过敏源 */
	private TextView allergyTextView;
	/** 求助病症 */
	private TextView illnessTextView;
	/** 描述 */
	private TextView noteTextView;
	/** 拒绝 */
	private TextView ignoreTextView;
	/** 接受 */
	private TextView acceptTextView;
	/** 返回 */
	private View backLayout;
	/** 等待操作 */
	private ProgressBar waittingProgressBar;
	/** 操作布局 */
	private View operationLayout;
	/** 群请求 */
	private GroupRequestInfo mRequest;
	/** 系统繁忙 */
	private String busyStr = "系统繁忙,请稍后再试";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_request_details);
		// initView has to run first, since the click wiring and the data loading both use the
		// views it finds.
		initView();
		initOnAction();
		initData();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		backLayout = findViewById(R.id.ll_back);
		avatarImgView = (ImageView) findViewById(R.id.iv_avatar);
		nameTextView = (TextView) findViewById(R.id.tv_name);
		sexTextView = (TextView) findViewById(R.id.tv_sex);
		heightTextView = (TextView) findViewById(R.id.tv_height);
		weightTextView = (TextView) findViewById(R.id.tv_weight);
		allergyTextView = (TextView) findViewById(R.id.tv_allergy);
		illnessTextView = (TextView) findViewById(R.id.tv_illness);
		noteTextView = (TextView) findViewById(R.id.tv_note);
		ignoreTextView = (TextView) findViewById(R.id.tv_ignore);
		acceptTextView = (TextView) findViewById(R.id.tv_accept);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
		operationLayout = findViewById(R.id.ll_operation);
	}

	/**
	 * 设置点击事件
	 */
	private void initOnAction() {
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});

		ignoreTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ignoreGroupRequest();
			}
		});

		acceptTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptGroupRequest();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The cast below expects the cached request for this id to be a GroupRequestInfo, and a
		// request of any other type throws ClassCastException; a null result passes the cast and
		// is handled by the check that follows.
		String requestId = getIntent()
				.getStringExtra("request_id");
		// 通过id得到请求对象
		mRequest = (GroupRequestInfo) ClientManager
                .getInstance().getFriendRequest(requestId);
		if (mRequest == null) {
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
		} else {
			setUpView();
		}
	}

	/**
	 * 向view中填数据
	 */
	private synchronized void setUpView() {
		if (mRequest != null) {

			// Keyed "user_" plus the requester's id, e.g. "user_42", and given the avatar view and
			// the name view to fill.
			UserNickandAvatarLoader
					.with(getBaseContext())
					.client(HttpClientManager.getInstance().getClient())
					.key("user_" + mRequest.getUserId()).avatar(avatarImgView)
					.into(nameTextView);

			// A code of 0 shows 男, 1 shows 女, and any other code blanks the field.
			switch (mRequest.getSex()) {
			case 0:
				sexTextView.setText("男");
				break;
			case 1:
				sexTextView.setText("女");
				break;
			default:
				sexTextView.setText("");
				break;
			}

			heightTextView.setText(mRequest.getHeight() + " cm");
			weightTextView.setText(mRequest.getWeight() + " kg");
			allergyTextView.setText(mRequest.getAllergy());
			illnessTextView.setText(mRequest.getIllness());
			// For a group named "Asthma" this shows 请求加入"Asthma"群组, with the escaped quotes
			// wrapping the group name.
			noteTextView.setText("请求加入\"" + mRequest.getChatGroupName()
					+ "\"群组");

			// The buttons appear only while the request is in the WAITTING state.
			if (mRequest.getState() == BaseRequestInfo.RequestState.WAITTING) {
				operationLayout.setVisibility(View.VISIBLE);
			} else {
				operationLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 忽略群请求
	 */
	private synchronized void ignoreGroupRequest() {
		// A visible bar means an accept or ignore call is already pending, so this tap only toasts
		// busyStr, and one pending call blocks both buttons.
		if (waittingProgressBar.getVisibility() == View.VISIBLE) {
			Toast.makeText(getBaseContext(), busyStr, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Marked busy before the call, so taps made during the request hit the guard.
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().refuseFriendRequest(mRequest,
					new CommonCallback() {

						@Override
						public void onSuccess() {
							waittingProgressBar.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "已忽略",
									Toast.LENGTH_SHORT).show();
							// Setting RESULT_OK before finish tells the launching activity that
							// the request was handled.
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(R.anim.backin,
									R.anim.backout);
						}

						@Override
						public void onError(String state) {
							// Clearing the bar ends the busy state so the doctor can retry, and
							// the activity stays open.
							waittingProgressBar.setVisibility(View.GONE);
							StateCodeUtils.alert(state, getBaseContext());
						}
					});

		}

	}

	/**
	 * 接受群请求
	 */
	private synchronized void acceptGroupRequest() {
		if (waittingProgressBar.getVisibility() == View.VISIBLE) {
			Toast.makeText(getBaseContext(), busyStr, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Same flow as ignoreGroupRequest, but it goes through acceptFriendRequest and toasts
			// 已接受 on success.
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().acceptFriendRequest(mRequest,
					new CommonCallback() {
						
						@Override
						public void onSuccess() {
							waittingProgressBar.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "已接受",
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(R.anim.backin,
									R.anim.backout);
						}

						@Override
						public void onError(String state) {
							waittingProgressBar.setVisibility(View.GONE);
							StateCodeUtils.alert(state, getBaseContext());
						}
					});
		}
	}
}
