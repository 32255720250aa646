package com.sydenix.ubreath.doctor;

import android.support.v4.app.FragmentActivity;

/**
 * @function 所有页面的基类; 主页和聊天页面承载 support-v4 的 Fragment
 */
public class BaseActivity extends FragmentActivity
{
}
