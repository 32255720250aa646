/*
 * Shows a static "verification under review" page whose only control is a back area that closes
 * the page with the backward transition animation.
 */
package com.sydenix.ubreath.doctor.login;

import android.os.Bundle;
import android.view.View;

import com.sydenix.ubreath.doctor.BaseActivity;
import com.sydenix.ubreath.doctor.R;

/**
 * 审核中提示页面
 */
public class VerifyInProgressActivity extends BaseActivity {

    // View 定义
    // 左上角返回按钮
    private View backLayout;

    /**
     * 构造函数
     */
    public VerifyInProgressActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_in_progress);

        initView();
        initOnAction();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 获取控件对象
        backLayout = (View) findViewById(R.id.ll_back);
    }

    /**
     * 事件处理
     */
    private void initOnAction() {
        // 返回按钮
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same exit animation pair as the cancel button on the verification page.
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
    }
}
