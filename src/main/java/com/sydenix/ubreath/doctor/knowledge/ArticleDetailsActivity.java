/*
 * Displays an article in a WebView. The "article_id" intent extra is appended to the server's
 * article URL, and the back icon finishes the activity with a slide animation.
 */
package com.sydenix.ubreath.doctor.knowledge;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;
import com.sydenix.ubreath.doctor.core.HttpClientManager;

public class ArticleDetailsActivity extends BaseActivity {

    private ImageView backImageView;

    private WebView articleWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);
        initView();
        initOnAction();
        initData();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.iv_back);
        articleWebView = (WebView) findViewById(R.id.wv_article);
    }

    private void initOnAction(){
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }

    private void initData(){
        String articleId = getIntent().getStringExtra("article_id");
        // If the extra is absent, string concatenation puts the text "null" in the id parameter.
        String url = HttpClientManager.URL + "/Home/Index/article?id=" + articleId;
        articleWebView.loadUrl(url);
    }

}
