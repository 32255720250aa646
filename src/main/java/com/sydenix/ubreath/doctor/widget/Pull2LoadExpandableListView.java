package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 下拉刷新, 上拉加载更多的可展开列表
 * An ExpandableListView with the pull behaviour of Pull2LoadListView: a pull-down header at flat
 * list position 0 and, unless the pull mode turns it off, a pull-up footer. It sets no
 * OnItemClickListener of its own.
 */
public class Pull2LoadExpandableListView extends ExpandableListView {

    private final Pull2LoadHelper mHelper = new Pull2LoadHelper(this);
    private Pull2LoadHelper.ListTouchHandler mTouchHandler = new Pull2LoadHelper.ListTouchHandler() {
        @Override
        public boolean superOnTouchEvent(MotionEvent ev) {
            return Pull2LoadExpandableListView.super.onTouchEvent(ev);
        }
    };

    public Pull2LoadExpandableListView(Context context) {
        super(context);
    }

    public Pull2LoadExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Pull2LoadExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * One of the Pull2LoadListView.PULL_MODE_* values; the default is PULL_MODE_BOTH.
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

    /** The same two calls as Pull2LoadListView's listener. */
    public interface OnPull2RefreshListener extends Pull2LoadListView.OnPull2RefreshListener {
    }
}
