/*
 * Shows one questionnaire's page in a WebView and lets the doctor either add it to their own list
 * or, if it is already theirs, send it to several chosen patients at once. initData looks the
 * questionnaire up by the intent's ID and closes the screen when nothing is found. The button
 * click branches on isMine. Adding calls the server and then returns RESULT_OK. Sending opens
 * PatientChooseActivity, reads the selected patient IDs in onActivityResult, asks the server for
 * one questionnaire ID per patient, and then a background task sends each patient a chat message.
 * The progress bar's visibility serves as a busy flag for both paths, so only one request runs at
 * a time.
 */
package com.sydenix.ubreath.doctor.questionnaire;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.core.HttpClientManager;
import com.sydenix.ubreath.doctor.core.ParametersCallback;
import com.sydenix.ubreath.doctor.core.data.QuestionnaireModel;
import com.sydenix.ubreath.doctor.patients.PatientChooseActivity;
import com.sydenix.ubreath.doctor.utils.StateCodeUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.List;

public class QuestionnaireDetailsActivity extends BaseActivity{

	//请求码---多个发送向导
	private static final int REQ_CODE_MULTI_SEND = 1;
	
	//响应返回按钮
	private ImageView backImageView;

	//响应网页显示控件
	private WebView questionnaireWebView;
	
	//响应添加我的问卷按钮
	private View addMyQuestionnaireLayout;
	private TextView addMyQuestionnaireTextView;
	
	//响应预加载进度条
	private ProgressBar waittingProgressBar;
	
	/**
	 * Filled by initData from the "questionnaire_id" extra; the click handler reads it without a
	 * null check because initData has already closed the screen when the lookup fails.
	 */
	private QuestionnaireModel mQuestionnaire;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_details);
		
		initView();
		initOnAction();
		// Order matters: initView must fill the view fields before initOnAction attaches listeners
		// to them and initData writes to them.
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		
		questionnaireWebView = (WebView) findViewById(R.id.wv_questionnaire);
		
		addMyQuestionnaireLayout = findViewById(R.id.rl_add_myquestionnaire);
		addMyQuestionnaireTextView = (TextView) findViewById(R.id.tv_add_myquestionnaire);
		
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
		
		addMyQuestionnaireTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A questionnaire that is already the doctor's goes to the bulk-send flow; any
				// other is added to the doctor's list.
				if(mQuestionnaire.isMine()) {
					synchronized (this) {
						// A visible progress bar means an add or send request is still running, so
						// the patient picker is not opened a second time.
						if(waittingProgressBar.getVisibility() == View.VISIBLE) {
							Toast.makeText(getBaseContext(), "系统繁忙,请稍后再试", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
					Intent intent = new Intent(getBaseContext(), PatientChooseActivity.class);
					Log.e("QuestionnaireDetails", "before choose patients");
					// The chosen patient IDs come back in onActivityResult under the "selected"
					// extra.
					startActivityForResult(intent, REQ_CODE_MULTI_SEND);
					
				}else {
					addMyQuestionnaire();
				}
			}
		});
	}

	private void initData() {
		
		String id = getIntent().getStringExtra("questionnaire_id");
		mQuestionnaire = ClientManager.getInstance().getQuestionnaireFromRepertory(id);
		// A missing or unknown ID leaves nothing to show, so the screen closes with the back
		// animation.
		if(mQuestionnaire == null) {
			finish();
			overridePendingTransition(R.anim.backin, R.anim.backout);
		}else {
			setUpView();
		}
	}

	private synchronized void setUpView() {
		if(mQuestionnaire != null) {
			if(mQuestionnaire.isMine()) {
				// Relabels the button for the bulk-send action; otherwise it keeps the text set by
				// the layout.
				addMyQuestionnaireTextView.setText("群发问卷");
			} 
			
			// For example, ID 42 loads HttpClientManager.URL followed by
			// /Home/Index/interview?id=42.
			String url = HttpClientManager.URL + "/Home/Index/interview?id=" + mQuestionnaire.getId();
			questionnaireWebView.loadUrl(url);
		}
	}

	private synchronized void addMyQuestionnaire() {
		// The busy flag is set here before the request and cleared in both callbacks, so repeated
		// taps while the bar is visible do nothing.
		if(waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().addMyQuestionnaire(mQuestionnaire.getId(), new CommonCallback() {
				
				@Override
				public void onSuccess() {
					waittingProgressBar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the caller that a questionnaire was added;
					// QuestionnaireRepertoryActivity passes it on to its own caller.
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.backin, R.anim.backout);
				}
				
				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, QuestionnaireDetailsActivity.this.getBaseContext());
				}
			});
		}
	}
		
	private synchronized void multiSendQuestionnaires(final List<String> userIds) {
		// Same busy flag; it is cleared on error here, or by
		// MultiSendQuestionnairesTask.onPostExecute once the messages have been handed to the chat
		// client.
		if(waittingProgressBar.getVisibility() != View.VISIBLE) {
			waittingProgressBar.setVisibility(View.VISIBLE);
			ClientManager.getInstance().multiSendQuestionnaire(mQuestionnaire, userIds, new ParametersCallback<List<String>>() {
				
				@Override
				public void onSuccess(List<String> result) {
					// result holds one questionnaire ID per patient and is read by the same index
					// as userIds, so it must be at least as long; the chat sends run off the main
					// thread on the HTTP executor.
					new MultiSendQuestionnairesTask(userIds, result).executeOnExecutor(HttpClientManager.httpExecutor);
				}
				
				@Override
				public void onError(String state) {
					waittingProgressBar.setVisibility(View.GONE);
					StateCodeUtils.alert(state, QuestionnaireDetailsActivity.this.getBaseContext());
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("QuestionnaireDetails", "resultCode = " + resultCode);
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_MULTI_SEND:
				List<String> userIds = data.getStringArrayListExtra("selected");
				Log.e("QuestionnaireDetails", "multi send userIds = " + userIds);
				// An empty or missing selection sends nothing and leaves the busy flag untouched.
				if(userIds == null || userIds.size() == 0) {
					break;
				}
				multiSendQuestionnaires(userIds);
				break;
			}
		}
	}
	
	/**
	 * Sends one chat text message per patient, each carrying a link to that patient's own
	 * questionnaire instance.
	 */
	private class MultiSendQuestionnairesTask extends AsyncTask<String, Void, String>{

		private List<String> userIds;
		private List<String> questionnaireIds;
		
		public MultiSendQuestionnairesTask(List<String> userIds, List<String> questionnaireIds) {
			this.userIds = userIds;
			this.questionnaireIds = questionnaireIds;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String content;
			// Falls back to a generic title when no questionnaire is loaded.
			if(mQuestionnaire == null) {
				 content = "问卷调查";
			}else {
				content = mQuestionnaire.getName();
			}
			for(int i = 0; i < userIds.size(); ++i) {
				// For example, with userIds ["7","8"] and questionnaireIds ["a","b"], the second
				// message goes to user_8 with a survey_wenjuan link ending in
				// interview_write?id=b.
				String huanxinId = "user_" + userIds.get(i);
				String url = HttpClientManager.URL + "/Home/Index/interview_write?id=" + questionnaireIds.get(i);
				EMMessage message = EMMessage.createTxtSendMessage(
						content, 
						"user_" + userIds.get(i));
				message.setAttribute("survey_wenjuan", url);
				message.setTo(huanxinId);
				EMClient.getInstance().chatManager().sendMessage(message);
			}
			// onPostExecute ignores this value and always reports success.
			return "0";
		}
		
		@Override
		public void onPostExecute(String result) {
			waittingProgressBar.setVisibility(View.GONE);
			Toast.makeText(getBaseContext(), "发送成功", Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
