/*
 * Serves as both the add and the edit screen for a single quick reply. If the "response_id" extra
 * resolves to a reply in ClientManager, its text is preloaded and a submit edits it; otherwise a
 * submit adds the content as a new reply. Submits must have non-empty trimmed text and are guarded
 * by the progress bar as a busy flag. Every success path sets RESULT_OK and finishes, which makes
 * QuickResponseActivity re-render its list.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.data.QuickResponseInfo;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickResponseEditActivity extends BaseActivity {

	private ImageView backImageView;
	private TextView okTextView;
	private EditText contentEditText;
	private ProgressBar waittingProgressBar;
	
	/**
	 * Null means add mode; set once in initData, it decides the branch taken in
	 * submitQuickResponse.
	 */
	private QuickResponseInfo mQuickResponse;
	private List<QuickResponseInfo> mQuickResponses = new ArrayList<QuickResponseInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_response_edit);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		okTextView = (TextView) findViewById(R.id.tv_ok);
		contentEditText = (EditText) findViewById(R.id.et_content);
		waittingProgressBar = (ProgressBar) findViewById(R.id.pb_waitting);
	}
	
	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
		
		okTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitQuickResponse();
			}
		});
	}
	
	private void initData() {
		String responseId = getIntent().getStringExtra("response_id");
		// When the screen is opened from the add button no extra is set, so responseId is null
		// here.
		mQuickResponse = ClientManager.getInstance().getQuickResponse(responseId);
		setUpView();
	}
	
	/**
	 * 界面渲染
	 */
	private synchronized void setUpView() {
		if (mQuickResponse != null) {
			contentEditText.setText(mQuickResponse.getContent());
		}
	}
	
	/**
	 * 提交快捷回复修改
	 */
	private synchronized void submitQuickResponse() {
		// A tap while a request is pending is ignored without a toast.
		if (waittingProgressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		
		String content = contentEditText.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(getBaseContext(), "快捷回复内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Shown before branching; the add and edit callbacks hide it again.
		waittingProgressBar.setVisibility(View.VISIBLE);
		
		if (mQuickResponse == null) {
			addQuickResponse(content);
		} else {
			editQuickResponse(mQuickResponse.getId(), content);
		}
	}
	
	/**
	 * 添加快捷回复
	 * 
	 * @param content
	 */
	private void addQuickResponse(String content) {
		ClientManager.getInstance().addQuickResponse(content, new CommonCallback() {
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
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
	
	/**
	 * 编辑快捷回复
	 * 
	 * @param responseId
	 * @param content
	 */
	private void editQuickResponse(String responseId, String content) {
		// Unchanged text skips the server call but still reports success with RESULT_OK, so the
		// caller re-renders just as after a real edit.
		if (content.equals(mQuickResponse.getContent())) {
			Toast.makeText(getBaseContext(), "修改成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
			return;
		}
		
		ClientManager.getInstance().editQuickResponse(responseId, content, new CommonCallback() {
			@Override
			public void onSuccess() {
				waittingProgressBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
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
