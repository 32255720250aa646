/*
 * Hosts four fragments in one container and switches between them by hiding the current one and
 * showing or adding the next, so a fragment keeps its state while hidden. Indices 0 to 2 match the
 * three bottom tabs; index 3, the article list, has no tab. Fragments are added under the tags
 * "tab0" to "tab3", which is how onCreate finds them again after the activity is recreated. A
 * settings result with "quit" set sends the user back to login.
 */
package com.sydenix.ubreath.doctor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenix.ubreath.doctor.login.LoginActivity;

/**
 * @function 主页面: 首页, 患者, 我的 三个标签, 以及由首页 "更多文章" 打开的文章列表(序号 3)
 */
public class MainActivity extends BaseActivity
{
    /**
     * Request code MeFragment uses when it opens SettingActivity through this activity;
     * onActivityResult matches on it.
     */
    public static final int REQ_CODE_SETTING = 1;

    private TextView[] tabTextViews;
    private TextView untreatCountTextView;
    /**
     * Slots indexed 0 to 3 as in createFragment; a slot stays null until that page is first shown
     * or restored.
     */
    private Fragment[] mFragments = new Fragment[4];
    /**
     * -1 means nothing is shown yet, so the first setCurrentFragment call hides nothing.
     */
    private int mCurrentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 各标签页面自己在顶部留出状态栏高度
        if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        tabTextViews = new TextView[]{
                (TextView) findViewById(R.id.tv_tab_home),
                (TextView) findViewById(R.id.tv_tab_patients),
                (TextView) findViewById(R.id.tv_tab_me)};
        untreatCountTextView = (TextView) findViewById(R.id.tv_untreat_count);
        for (int i = 0; i < tabTextViews.length; i++)
        {
            final int index = i;
            tabTextViews[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setCurrentFragment(index);
                }
            });
        }
        // After recreation the FragmentManager has already re-added the old fragments; picking
        // them up by tag before any setCurrentFragment call keeps createFragment from adding a
        // second copy, and hiding them all lets the calls below show just one.
        if (savedInstanceState != null)
        {
            FragmentTransaction restoreTransaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < mFragments.length; i++)
            {
                mFragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
                if (mFragments[i] != null)
                {
                    restoreTransaction.hide(mFragments[i]);
                }
            }
            restoreTransaction.commitAllowingStateLoss();
        }
        // 患者页面一开始就建立: 它加载联系人 (群发等选择联系人时使用) 和未处理的好友请求数
        setCurrentFragment(1);
        // Ends with home shown and the patient page added but hidden: the call above hides
        // nothing, and this one hides index 1.
        setCurrentFragment(0);
    }

    private Fragment createFragment(int index)
    {
        switch (index)
        {
            case 0:
                return new HomeFragment();
            case 1:
                return new PatientFragment();
            case 2:
                return new MeFragment();
            case 3:
                return new ArticlesFragment();
            default:
                return null;
        }
    }

    /**
     * 切换页面; 0 首页, 1 患者, 2 我的, 3 文章列表
     */
    public void setCurrentFragment(int index)
    {
        if (index == mCurrentIndex)
        {
            return;
        }
        // index must be 0 to 3; any other value gets null from createFragment.
        if (mFragments[index] == null)
        {
            mFragments[index] = createFragment(index);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentIndex >= 0)
        {
            transaction.hide(mFragments[mCurrentIndex]);
        }
        if (mFragments[index].isAdded())
        {
            transaction.show(mFragments[index]);
        }
        else
        {
            transaction.add(R.id.fl_content, mFragments[index], "tab" + index);
        }
        // Allows a switch even after the activity state has been saved, at the cost of that change
        // possibly being lost.
        transaction.commitAllowingStateLoss();
        mCurrentIndex = index;
        // Only three tab views exist, so index 3 leaves every tab unselected.
        for (int i = 0; i < tabTextViews.length; i++)
        {
            tabTextViews[i].setSelected(i == index);
        }
    }

    /**
     * 标签页面顶部的占位视图设为状态栏的高度 (API 19 起状态栏透明), 更早的版本隐藏
     */
    public static void fitStatusBar(View v_status)
    {
        if (Build.VERSION.SDK_INT >= 19)
        {
            int resourceId = v_status.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // The cast requires v_status to sit directly inside a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v_status.getLayoutParams();
            params.height = v_status.getResources().getDimensionPixelSize(resourceId);
            v_status.setLayoutParams(params);
        }
        else
        {
            v_status.setVisibility(View.GONE);
        }
    }

    /**
     * 底部 "患者" 标签上的未处理好友请求数
     */
    public void setUntreatFriendRequestCount(int count)
    {
        // Example: 150 shows "99+", 7 shows "7", and 0 or any negative count hides the badge.
        if (count > 99)
        {
            untreatCountTextView.setText("99+");
            untreatCountTextView.setVisibility(View.VISIBLE);
        }
        else if (count > 0)
        {
            untreatCountTextView.setText(String.valueOf(count));
            untreatCountTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            untreatCountTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SETTING && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("quit", false))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            // Clearing the task removes MainActivity and anything above it, so pressing back on
            // the login screen does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
