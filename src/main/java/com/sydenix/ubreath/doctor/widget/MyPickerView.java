package com.sydenix.ubreath.doctor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器
 * Draws the items as a vertical wheel: the selected one in the middle, large and dark, the others
 * smaller and fainter with their distance. Dragging moves the wheel; on release it settles on the
 * nearest item. A tap on an item above or below scrolls it to the middle.
 */
public class MyPickerView extends View {

    private static final int VISIBLE_ITEMS = 5;    // 可见行数(默认高度)
    private static final float MAX_TEXT_SP = 20;
    private static final float MIN_TEXT_SP = 13;
    private static final int SELECTED_COLOR = 0xFF333333;
    private static final int NORMAL_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    private List<String> mData = new ArrayList<String>();
    private int mSelectedIndex = 0;

    /**
     * How far the wheel is dragged from the selected item, in pixels; positive moves the items
     * down, toward the previous one.
     */
    private float mOffset = 0;
    private float mLastY;
    private float mDownY;
    private boolean mDragging = false;
    private int mTouchSlop;
    private float mItemHeight;
    private ValueAnimator mAnimator;

    private Paint mTextPaint;
    private Paint mLinePaint;

    public MyPickerView(Context context) {
        super(context);
        init();
    }

    public MyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mItemHeight = dp2Px(40);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(dp2Px(1));
    }

    /**
     * Replaces the items; the first one becomes selected. Null clears the list.
     */
    public void setData(List<String> data) {
        mData = new ArrayList<String>();
        if (data != null) {
            mData.addAll(data);
        }
        mSelectedIndex = 0;
        stopAnimation();
        mOffset = 0;
        invalidate();
    }

    /**
     * Selects the first item equal to selected; an unknown value leaves the selection alone.
     */
    public void setSelected(String selected) {
        int index = mData.indexOf(selected);
        if (index >= 0) {
            stopAnimation();
            mSelectedIndex = index;
            mOffset = 0;
            invalidate();
        }
    }

    /**
     * The selected item, or null when there are no items.
     */
    public String getSelected() {
        if (mData.isEmpty()) {
            return null;
        }
        return mData.get(mSelectedIndex);
    }

    /**
     * The index of the selected item, or -1 when there are no items.
     */
    public int getSelectedIndex() {
        if (mData.isEmpty()) {
            return -1;
        }
        return mSelectedIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mItemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // 选中框上下两条线
        canvas.drawLine(0, centerY - mItemHeight / 2, getWidth(), centerY - mItemHeight / 2, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2, getWidth(), centerY + mItemHeight / 2, mLinePaint);

        if (mData.isEmpty()) {
            return;
        }
        float halfRows = (getHeight() / mItemHeight) / 2f + 1;
        int first = (int) Math.max(0, Math.floor(mSelectedIndex - mOffset / mItemHeight - halfRows));
        int last = (int) Math.min(mData.size() - 1, Math.ceil(mSelectedIndex - mOffset / mItemHeight + halfRows));
        for (int i = first; i <= last; i++) {
            float y = centerY + (i - mSelectedIndex) * mItemHeight + mOffset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (mItemHeight * (VISIBLE_ITEMS / 2f)));
            float textSize = sp2Px(MAX_TEXT_SP - (MAX_TEXT_SP - MIN_TEXT_SP) * distance);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setColor(distance < 0.5f / (VISIBLE_ITEMS / 2f) ? SELECTED_COLOR : NORMAL_COLOR);
            mTextPaint.setAlpha((int) (255 * (1 - 0.6f * distance)));
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2;
            canvas.drawText(mData.get(i), centerX, baseline, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                mDownY = mLastY = event.getY();
                mDragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    moveBy(y - mLastY);
                    invalidate();
                }
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // 点击上下的选项, 滚到中间
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    int rows = Math.round((event.getY() - centerY) / mItemHeight);
                    int target = Math.max(0, Math.min(mData.size() - 1, mSelectedIndex + rows));
                    mOffset = (target - mSelectedIndex) * mItemHeight;
                    mSelectedIndex = target;
                }
                settle();
                break;
            case MotionEvent.ACTION_CANCEL:
                settle();
                break;
        }
        return true;
    }

    /**
     * Moves the wheel by dy pixels. Whenever the offset passes half a row the next item becomes
     * the selected one, so the selection always follows the item nearest the middle. The ends
     * stop at the first and last item.
     */
    private void moveBy(float dy) {
        mOffset += dy;
        while (mOffset > mItemHeight / 2 && mSelectedIndex > 0) {
            mSelectedIndex--;
            mOffset -= mItemHeight;
        }
        while (mOffset < -mItemHeight / 2 && mSelectedIndex < mData.size() - 1) {
            mSelectedIndex++;
            mOffset += mItemHeight;
        }
        if (mSelectedIndex == 0 && mOffset > 0) {
            mOffset = Math.min(mOffset, mItemHeight / 2);
        }
        if (mSelectedIndex == mData.size() - 1 && mOffset < 0) {
            mOffset = Math.max(mOffset, -mItemHeight / 2);
        }
    }

    /**
     * Animates the remaining offset back to 0, so the selected item ends in the middle.
     */
    private void settle() {
        mDragging = false;
        stopAnimation();
        if (mOffset == 0) {
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, 0);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private float dp2Px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float sp2Px(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }
}
