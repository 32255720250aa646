package com.sydenix.ubreath.doctor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新, 上拉加载的公共实现
 * Shared by Pull2LoadListView and Pull2LoadExpandableListView. It adds one header view (always,
 * so list position 0 is the header) and, while the pull mode allows pulling up, one footer view;
 * neither is selectable, so neither reaches an OnItemClickListener. Both are 0 high until pulled.
 * Pulling down at the top of the list reveals the header, pulling up at the bottom the footer, at
 * half the finger's speed. Released beyond the full height, the view stays open showing a spinner
 * and the released listener runs; otherwise it closes. finishHeader / finishFooter close it
 * again.
 */
class Pull2LoadHelper {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;     // 拉动中, 未到松开刷新的高度
    private static final int STATE_RELEASABLE = 2;  // 松开即刷新
    private static final int STATE_LOADING = 3;

    private static final float PULL_RATIO = 2f;

    private final ListView mListView;
    private Pull2LoadListView.OnPull2RefreshListener mListener;
    private final PullView mHeader;
    private final PullView mFooter;
    private int mPullMode = Pull2LoadListView.PULL_MODE_BOTH;
    private boolean mFooterAdded = false;

    private float mLastY;
    private PullView mPulling = null;   // 当前手势正在拉动的视图

    Pull2LoadHelper(ListView listView) {
        mListView = listView;
        Context context = listView.getContext();
        mHeader = new PullView(context, true);
        mFooter = new PullView(context, false);
        mListView.addHeaderView(mHeader, null, false);
        updateFooter();
    }

    void setListener(Pull2LoadListView.OnPull2RefreshListener listener) {
        mListener = listener;
    }

    void setPullMode(int mode) {
        mPullMode = mode;
        updateFooter();
    }

    private boolean headerEnabled() {
        return (mPullMode & Pull2LoadListView.PULL_MODE_HEADER) != 0;
    }

    private boolean footerEnabled() {
        return (mPullMode & Pull2LoadListView.PULL_MODE_FOOTER) != 0;
    }

    private void updateFooter() {
        if (footerEnabled() && !mFooterAdded) {
            mListView.addFooterView(mFooter, null, false);
            mFooterAdded = true;
        } else if (!footerEnabled() && mFooterAdded) {
            mListView.removeFooterView(mFooter);
            mFooterAdded = false;
        }
    }

    void finishHeader() {
        if (mHeader.state == STATE_LOADING) {
            mHeader.setState(STATE_IDLE);
            mHeader.animateTo(0);
        }
    }

    void finishFooter() {
        if (mFooter.state == STATE_LOADING) {
            mFooter.setState(STATE_IDLE);
            mFooter.animateTo(0);
        }
    }

    /**
     * Called from the list's onInterceptTouchEvent, so the last y is known even for gestures that
     * began on a child.
     */
    void onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            mLastY = ev.getY();
        }
    }

    /**
     * Called from the list's onTouchEvent. Returns true when the event was used for pulling, so
     * the list must not handle it; the list's own handling is cancelled when a pull starts and
     * restarted when a pull is pushed back to nothing.
     */
    boolean onTouchEvent(MotionEvent ev, ListTouchHandler list) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = y;
                mPulling = null;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dy = y - mLastY;
                mLastY = y;
                if (mPulling == null) {
                    if (dy > 0 && headerEnabled() && mHeader.state == STATE_IDLE && atTop()) {
                        mPulling = mHeader;
                    } else if (dy < 0 && footerEnabled() && mFooterAdded && mFooter.state == STATE_IDLE
                            && atBottom()) {
                        mPulling = mFooter;
                    }
                    if (mPulling != null) {
                        cancelList(ev, list);
                    }
                }
                if (mPulling == null) {
                    return false;
                }
                PullView pulling = mPulling;
                float delta = (pulling == mHeader ? dy : -dy) / PULL_RATIO;
                pulling.pullTo(pulling.visibleHeight + delta);
                pulling.setState(pulling.visibleHeight >= pulling.contentHeight ? STATE_RELEASABLE : STATE_PULLING);
                if (pulling == mHeader) {
                    mListView.setSelection(0);
                } else {
                    keepFooterInView();
                }
                if (pulling.visibleHeight <= 0) {
                    // 推回去了, 交还给列表滚动
                    pulling.setState(STATE_IDLE);
                    mPulling = null;
                    restartList(ev, list);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mPulling == null) {
                    return false;
                }
                PullView pulling = mPulling;
                mPulling = null;
                if (pulling.state == STATE_RELEASABLE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    pulling.setState(STATE_LOADING);
                    pulling.animateTo(pulling.contentHeight);
                    if (mListener != null && pulling == mHeader) {
                        mListener.onPullHeaderReleased();
                    } else if (mListener != null) {
                        mListener.onPullFooterReleased();
                    }
                } else {
                    pulling.setState(STATE_IDLE);
                    pulling.animateTo(0);
                }
                return true;
            }
        }
        return false;
    }

    private boolean atTop() {
        if (mListView.getFirstVisiblePosition() != 0) {
            return false;
        }
        return mListView.getChildCount() == 0
                || mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }

    private boolean atBottom() {
        int count = mListView.getCount();
        if (mListView.getLastVisiblePosition() != count - 1) {
            return false;
        }
        int childCount = mListView.getChildCount();
        return childCount == 0 || mListView.getChildAt(childCount - 1).getBottom()
                <= mListView.getHeight() - mListView.getPaddingBottom();
    }

    /**
     * A growing footer would reach below the list's bottom edge when the rows fill the list, so
     * the list is scrolled to keep the footer's bottom on that edge.
     */
    private void keepFooterInView() {
        int childCount = mListView.getChildCount();
        if (childCount == 0) {
            return;
        }
        int end = mListView.getHeight() - mListView.getPaddingBottom();
        View first = mListView.getChildAt(0);
        View last = mListView.getChildAt(childCount - 1);
        int contentBottom = last == mFooter
                ? last.getTop() + (int) mFooter.visibleHeight : last.getBottom();
        if (mListView.getFirstVisiblePosition() > 0 || first.getTop() < mListView.getPaddingTop()
                || contentBottom > end) {
            mListView.setSelectionFromTop(mListView.getCount() - 1, end - (int) mFooter.visibleHeight);
        }
    }

    private void cancelList(MotionEvent ev, ListTouchHandler list) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        list.superOnTouchEvent(cancel);
        cancel.recycle();
    }

    private void restartList(MotionEvent ev, ListTouchHandler list) {
        MotionEvent down = MotionEvent.obtain(ev);
        down.setAction(MotionEvent.ACTION_DOWN);
        list.superOnTouchEvent(down);
        down.recycle();
    }

    /**
     * Gives the helper the list's inherited onTouchEvent.
     */
    interface ListTouchHandler {
        boolean superOnTouchEvent(MotionEvent ev);
    }

    /**
     * The header or footer: an outer box that wraps an inner box whose height is the visible
     * height; the content row (spinner and text) has a fixed height and sits at the inner box's
     * bottom (header) or top (footer), so pulling uncovers the edge nearest the rows first.
     */
    private static class PullView extends LinearLayout {
        private final boolean mIsHeader;
        private final FrameLayout mInner;
        private final ProgressBar mProgressBar;
        private final TextView mTextView;
        final int contentHeight;
        float visibleHeight = 0;
        int state = STATE_IDLE;
        private ValueAnimator mAnimator;

        PullView(Context context, boolean isHeader) {
            super(context);
            mIsHeader = isHeader;
            setOrientation(VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            float density = context.getResources().getDisplayMetrics().density;
            contentHeight = (int) (50 * density + 0.5f);

            mInner = new FrameLayout(context);
            addView(mInner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            mInner.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    contentHeight, isHeader ? Gravity.BOTTOM : Gravity.TOP));

            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgressBar.setVisibility(View.GONE);
            int size = (int) (20 * density + 0.5f);
            LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(size, size);
            pbParams.rightMargin = (int) (8 * density + 0.5f);
            content.addView(mProgressBar, pbParams);

            mTextView = new TextView(context);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mTextView.setTextColor(0xFF999999);
            content.addView(mTextView);
            setState(STATE_IDLE);
        }

        /**
         * Follows the finger: stops any closing or opening animation first.
         */
        void pullTo(float height) {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            setVisibleHeight(height);
        }

        void setVisibleHeight(float height) {
            visibleHeight = Math.max(0, height);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mInner.getLayoutParams();
            lp.height = (int) visibleHeight;
            mInner.setLayoutParams(lp);
        }

        void setState(int newState) {
            state = newState;
            mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
            switch (state) {
                case STATE_RELEASABLE:
                    mTextView.setText(mIsHeader ? "松开刷新" : "松开加载更多");
                    break;
                case STATE_LOADING:
                    mTextView.setText(mIsHeader ? "正在刷新..." : "正在加载...");
                    break;
                default:
                    mTextView.setText(mIsHeader ? "下拉刷新" : "上拉加载更多");
                    break;
            }
        }

        void animateTo(float height) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            if (visibleHeight == height) {
                return;
            }
            mAnimator = ValueAnimator.ofFloat(visibleHeight, height);
            mAnimator.setDuration(200);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setVisibleHeight((Float) animation.getAnimatedValue());
                }
            });
            mAnimator.start();
        }
    }
}
