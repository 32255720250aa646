/*
 * Shows the service agreement in a WebView. initData loads a fixed path joined to
 * HttpClientManager.URL, and the back area finishes the activity with the back animation.
 */
package com.sydenix.ubreath.doctor.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;

/**
 * 服务协议
 */
public class ServiceAgreementActivity extends BaseActivity {

    private WebView wb_service_agreement;

    private View backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_agreement);

        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backLayout = findViewById(R.id.ll_back);
        wb_service_agreement = (WebView) findViewById(R.id.wb_service_agreement);
    }

    private void initOnAction() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceAgreementActivity.this.finish();
                ServiceAgreementActivity.this.overridePendingTransition(R.anim.backin,
                        R.anim.backout);
            }
        });
    }

    private void initData() {
        // The page is fetched from the server on every open, and it moves along with any change to
        // HttpClientManager.URL.
        String url = HttpClientManager.URL + "/index.php/Home/Index/fuwuxieyi.html";
        wb_service_agreement.loadUrl(url);
    }
}
