/*
 * Shows a questionnaire's filled-in page in a WebView for the ID passed in the "questionnaire_id"
 * extra, with a back button that closes the screen using the back animation.
 */
package com.sydenix.ubreath.doctor.questionnaire;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;

public class QuestionnaireResultActivity extends BaseActivity{

	//响应返回按钮
	private ImageView backImageView;

	//响应网页显示控件
	private WebView questionnaireWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_result);
		
		initView();
		initOnAction();
		initData();
	}
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.iv_back);
		
		questionnaireWebView = (WebView) findViewById(R.id.wv_questionnaire);
	}

	private void initOnAction() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.backin, R.anim.backout);
			}
		});
	}

	private void initData() {
		
		String questionnaireId = getIntent().getStringExtra("questionnaire_id");
		// This is the interview_write page that the bulk-send chat messages link to; if the extra
		// is missing, string concatenation yields id=null.
		String url = HttpClientManager.URL + "/Home/Index/interview_write?id=" + questionnaireId;
		questionnaireWebView.loadUrl(url);
	}

}
