package com.sydenix.ubreath.doctor.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.doctor.BaseActivity;

/**
 * @function 聊天界面, 承载 ChatFragment
 * 调用方传入 "userId"(环信id) 和 "chatType"(1 单聊, 2 群聊, 默认 1), 原样作为 fragment 的参数
 */
public class ChatActivity extends BaseActivity {
    private ChatFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            chatFragment = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("userId", getIntent().getStringExtra("userId"));
            args.putInt("chatType", getIntent().getIntExtra("chatType", 1));
            chatFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, chatFragment).commit();
        } else {
            chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * fragment 自己发起的请求(startActivityForResult) 由 super 交给 fragment
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ChatFragment 以 activity 的名义申请相机权限, 结果只到 activity, 这里转给 fragment,
     * 授权后相机才会打开; fragment 自己申请的(高位带 fragment 序号)由 super 转交
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (((requestCode >> 8) & 0xff) == 0 && chatFragment != null) {
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
