/*
 * Shows the splash layout while an auto-login attempt runs, then opens the main screen on success
 * or the login screen on failure. initData starts the attempt and queues a fallback success
 * message for 8000 ms. The login callback replaces that message with one delayed so the splash
 * stays up at least 1000 ms. Every outcome goes through mHandler, and handleLoginSuccess uses
 * mLoginSuccess so MainActivity starts at most once. mExpired records that the next screen has
 * been launched, so the splash finishes when it becomes visible again, and onDestroy drops any
 * queued messages.
 */
package com.sydenix.ubreath.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sydenix.ubreath.doctor.core.ClientManager;
import com.sydenix.ubreath.doctor.core.CommonCallback;
import com.sydenix.ubreath.doctor.login.LoginActivity;

/**
 * @function 启动页面
 */
public class SplashActivity extends BaseActivity
{
    //默认登陆应答成功
    private static final int MSG_TYPE_LOGIN_SUCCESS = 1;
    //登陆应答失败
    private static final int MSG_TYPE_LOGIN_FAILED = 2;

    //登陆请求开始时间
    private long mLoginStartTime;

    //应答处理标志，保证只能处理一次应答
    private boolean mLoginSuccess = false;

    //最小显示时间 1000ms，最大显示时间 8000ms
    private long MIN_WAITTING_TIME = 1000;
    private long MAX_WAITTING_TIME = 8000;
    //活动是否过期
    private boolean mExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 已有任务被带到前台时直接关闭
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            finish();
            return;
        }
        initData();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // mExpired is set once another screen has been launched, so returning here (for example by
        // pressing back from the login screen) ends the splash rather than showing it again.
        if (mExpired)
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Drops queued success or failure messages so a destroyed splash does not launch a screen
        // afterwards.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initData()
    {
        // Both callbacks subtract this start time from the current time to work out how much of
        // the 1000 ms minimum is left.
        mLoginStartTime = System.currentTimeMillis();
        boolean ret = ClientManager.getInstance().tryAutoLogin(new CommonCallback()
        {
            @Override
            public void onSuccess()
            {
                long now = System.currentTimeMillis();
                long cost = now - mLoginStartTime;
                // Past 8000 ms the fallback success message has already been delivered, so nothing
                // more is queued.
                if (cost <= MAX_WAITTING_TIME)
                {
                    mHandler.removeMessages(MSG_TYPE_LOGIN_SUCCESS);
                    // For example, if login answers after 300 ms, the wait is 1000 - 300 = 700 ms
                    // more; if it answers after 1500 ms, the result is -500, which is raised to 1
                    // ms.
                    long waittingTime = MIN_WAITTING_TIME - cost;
                    if (waittingTime <= 0)
                    {
                        waittingTime = 1;
                    }
                    sendLoginSuccessMessage(waittingTime);
                }
            }

            @Override
            public void onError(String state)
            {
                // Cancels the 8 s fallback success. Null schedules a success; "10007" and any
                // other state schedule the login screen.
                mHandler.removeMessages(MSG_TYPE_LOGIN_SUCCESS);
                long now = System.currentTimeMillis();
                long cost = now - mLoginStartTime;
                long waittingTime = MIN_WAITTING_TIME - cost;
                if (waittingTime <= 0)
                {
                    waittingTime = 1;
                }
                if ("10007".equals(state))
                {
                    sendLoginFailedMessage(waittingTime);
                }
                else if (state == null)
                {
                    sendLoginSuccessMessage(waittingTime);
                }
                else
                {
                    sendLoginFailedMessage(waittingTime);
                }
            }
        });

        // false means no auto-login was started, so the login screen follows after the 1000 ms
        // minimum; otherwise success is assumed if no callback replaces the message within 8000
        // ms.
        if (!ret)
        {
            sendLoginFailedMessage(MIN_WAITTING_TIME);
        }
        else
        {
            sendLoginSuccessMessage(MAX_WAITTING_TIME);
        }
    }

    /**
     * Built without a looper argument, so it runs on the thread that constructs the activity; both
     * login callbacks reach the UI only through this handler.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case MSG_TYPE_LOGIN_SUCCESS:
                    handleLoginSuccess();
                    break;
                case MSG_TYPE_LOGIN_FAILED:
                    // The login screen is started without clearing the task, so the splash stays
                    // beneath it until onStart sees mExpired.
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(intent);
                    mExpired = true;
                    break;
                default:
                    break;
            }
        }

    };

    private void sendLoginSuccessMessage(long time)
    {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOGIN_SUCCESS;
        mHandler.sendMessageDelayed(msg, time);
    }

    private void sendLoginFailedMessage(long time)
    {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOGIN_FAILED;
        mHandler.sendMessageDelayed(msg, time);
    }


    /**
     * The synchronized check-and-set of mLoginSuccess turns any later success message into a
     * no-op. For example, a callback that fires before tryAutoLogin returns is still followed by
     * the queued 8000 ms fallback.
     */
    private synchronized void handleLoginSuccess()
    {
        if (!mLoginSuccess)
        {
            mLoginSuccess = true;

            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            // Clearing the task removes the splash, so pressing back from the main screen does not
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            mExpired = true;
        }
    }

}
