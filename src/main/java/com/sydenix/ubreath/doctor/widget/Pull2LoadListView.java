package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新, 上拉加载更多的列表
 * A ListView with a pull-down header (always list position 0, so adapter row = position - 1) and,
 * unless the pull mode turns it off, a pull-up footer after the last row. Releasing a full pull
 * calls the listener; the header or footer then shows a spinner until finishLoadingHeader /
 * finishLoadingFooter.
 */
public class Pull2LoadListView extends ListView {

    public static final int PULL_MODE_NONE = 0;
    public static final int PULL_MODE_FOOTER = 1;   // 仅上拉加载
    public static final int PULL_MODE_HEADER = 2;   // 仅下拉刷新
    public static final int PULL_MODE_BOTH = 3;     // 默认

    private final Pull2LoadHelper mHelper = new Pull2LoadHelper(this);
    private Pull2LoadHelper.ListTouchHandler mTouchHandler = new Pull2LoadHelper.ListTouchHandler() {
        @Override
        public boolean superOnTouchEvent(MotionEvent ev) {
            return Pull2LoadListView.super.onTouchEvent(ev);
        }
    };

    public Pull2LoadListView(Context context) {
        super(context);
    }

    public Pull2LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Pull2LoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * One of the PULL_MODE_* values; the default is PULL_MODE_BOTH.
     */
    public void setPullMode(int mode) {
        mHelper.setPullMode(mode);
    }

    public void setOnPull2RefreshListener(OnPull2RefreshListener listener) {
        mHelper.setListener(listener);
    }

    /**
     * Closes the header after a refresh; does nothing if it is not refreshing.
     */
    public void finishLoadingHeader() {
        mHelper.finishHeader();
    }

    /**
     * Closes the footer after a load; does nothing if it is not loading.
     */
    public void finishLoadingFooter() {
        mHelper.finishFooter();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mHelper.onInterceptTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mHelper.onTouchEvent(ev, mTouchHandler)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnPull2RefreshListener {
        /**
         * The header was pulled down far enough and released.
         */
        void onPullHeaderReleased();

        /**
         * The footer was pulled up far enough and released.
         */
        void onPullFooterReleased();
    }
}
