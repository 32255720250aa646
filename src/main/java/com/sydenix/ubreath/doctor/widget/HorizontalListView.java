/*
 * Keeps one child view per adapter position, in order, so a child's index is its adapter position.
 * A data change only sets mDataChanged and requests layout; the next measure or layout pass
 * rebuilds the children through populate and records their total width in mContentWidth. Scrolling
 * moves the whole view with scrollTo, bounded by that width less the inner width. Drags become
 * scrolls, and releases become OverScroller flings that computeScroll advances frame by frame.
 */
package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表
 * An AdapterView that lays every adapter item out in one row, left to right, vertically centred,
 * and scrolls it sideways by dragging or flinging. Items keep the width they ask for (wrap content
 * when they have no layout params). A tap on an item calls the OnItemClickListener with the
 * adapter position. On a data change the old item views are handed back to getView as
 * convertView.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set by setAdapter and the data observer and cleared by populate; true means the current
     * children no longer reflect the adapter.
     */
    private boolean mDataChanged = false;
    /**
     * Sum of the items' measured widths, written by measureItems and read by getMaxScrollX.
     */
    private int mContentWidth = 0;

    private OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private float mDownX;
    private float mLastX;
    /**
     * True once the finger has moved past the touch slop, or when a touch lands on a running
     * fling; shared by onInterceptTouchEvent and onTouchEvent.
     */
    private boolean mDragging = false;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    private OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Child index equals adapter position because populate adds exactly one child per
            // position in order; the bounds check skips positions the adapter no longer has.
            int position = indexOfChild(v);
            if (position >= 0 && mAdapter != null && position < mAdapter.getCount()) {
                performItemClick(v, position, mAdapter.getItemId(position));
            }
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mScroller = new OverScroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Old children are dropped here, so populate finds no scrap and nothing from the previous
        // adapter is passed back as convertView.
        removeAllViewsInLayout();
        mDataChanged = true;
        scrollToFirst();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // A position with no child does nothing; otherwise the view scrolls so the item's left
        // edge meets the left padding, clamped so the end of the row leaves no blank space.
        View child = getChildAt(position);
        if (child != null) {
            scrollTo(clampScrollX(child.getLeft() - getPaddingLeft()), 0);
        }
    }

    /**
     * Scrolls back to the first item at once, stopping any fling.
     */
    public void scrollToFirst() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        scrollTo(0, 0);
    }

    /**
     * Rebuilds the item views from the adapter, reusing the old views as convertView when the
     * adapter has a single view type.
     */
    private void populate() {
        List<View> scrap = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            scrap.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        mDataChanged = false;
        if (mAdapter == null) {
            return;
        }
        // convertView is reused only with a single view type, since with several types the old
        // view at index i could be of the wrong kind; old views are matched to positions by index.
        boolean reuse = mAdapter.getViewTypeCount() == 1;
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View convertView = reuse && i < scrap.size() ? scrap.get(i) : null;
            View child = mAdapter.getView(i, convertView, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            }
            child.setOnClickListener(mItemClickListener);
            // addViewInLayout with preventRequestLayout true adds the child without requesting
            // another layout while this measure or layout pass is running.
            addViewInLayout(child, -1, lp, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            populate();
        }
        int maxChildHeight = measureItems(heightMeasureSpec);
        int width = mContentWidth + getPaddingLeft() + getPaddingRight();
        int height = maxChildHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * Measures every item at its own width and returns the highest item's height.
     */
    private int measureItems(int heightMeasureSpec) {
        int maxChildHeight = 0;
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed layout width is measured EXACTLY; WRAP_CONTENT and MATCH_PARENT, both
            // negative, get UNSPECIFIED, so each item takes its own desired width and the row can
            // be wider than the view.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
            contentWidth += child.getMeasuredWidth();
        }
        mContentWidth = contentWidth;
        return maxChildHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            // 数据在测量后变化
            populate();
            // Covers a data change between measure and layout; the new children are measured to
            // the height already given to this view, while this view's own measured size stays as
            // it was.
            measureItems(MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Centres each item in the inner height: 100px inner height and a 60px child give top
            // = padding top + 20.
            int top = getPaddingTop() + (innerHeight - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // 内容变短后不留空白
        int clamped = clampScrollX(getScrollX());
        if (clamped != getScrollX()) {
            scrollTo(clamped, 0);
        }
    }

    private int getMaxScrollX() {
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Example: content 1000 wide and a view 400 wide with 20px padding on each side leave 360
        // inner, so scrollX runs from 0 to 640; content narrower than the inner width gives 0, so
        // no scrolling.
        return Math.max(0, mContentWidth - innerWidth);
    }

    private int clampScrollX(int x) {
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A touch that lands on a running fling stops it and counts as a drag at once, so
                // the event is intercepted and the stopping tap does not reach an item as a click.
                mDragging = !mScroller.isFinished();
                if (mDragging) {
                    mScroller.abortAnimation();
                }
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                recycleVelocityTracker();
                break;
        }
        // Returning true moves the rest of the gesture to onTouchEvent and sends the child a
        // cancel, so a dragged item is not clicked.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                trackVelocity(ev, true);
                // Claiming the down event makes the later move and up events arrive here when no
                // child took the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float x = ev.getX();
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = x;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    // A finger moving left (x falling) increases scrollX, so the content follows
                    // the finger; mLastX is updated on each move, so only the step since the
                    // previous event is applied.
                    scrollTo(clampScrollX(getScrollX() + (int) (mLastX - x)), 0);
                    mLastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocityTracker != null) {
                    trackVelocity(ev, false);
                    // Velocity is in pixels per second, capped at the system maximum; it is
                    // negated for the fling because a rightward finger velocity means scrolling
                    // toward smaller scrollX.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinimumVelocity) {
                        // Limits of 0 and getMaxScrollX keep the fling inside the content;
                        // postInvalidateOnAnimation starts the computeScroll loop.
                        mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                mDragging = false;
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                recycleVelocityTracker();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Runs on each draw while the scroller is active, applying the next position and
            // posting another frame until the fling ends.
            scrollTo(clampScrollX(mScroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    private void trackVelocity(MotionEvent ev, boolean restart) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (restart) {
            // A new gesture starts from an empty history, so speeds from the previous gesture do
            // not leak into the next fling.
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
