/*
 * Static screen that shows the about layout and closes itself when the back icon is tapped.
 */
package com.sydenix.ubreath.doctor.selfinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;

public class AboutUsActivity extends BaseActivity {

    private ImageView backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initView();
        initAction();
    }

    private void initView() {
        backView = (ImageView) findViewById(R.id.iv_back);
    }

    private void initAction() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish, so the close plays the backin/backout animation
                // instead of the default one.
                AboutUsActivity.this.overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }
}
