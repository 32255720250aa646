package com.sydenix.ubreath.doctor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可左右滑动切换的图片
 * A horizontal swipe drags the current image aside and shows the neighbour beside it. When the
 * swipe starts, the listener is asked for the neighbour (beforeRequestPrevious for a swipe to the
 * right, beforeRequestNext for one to the left) and answers with setNextBitmap. On release, a
 * swipe of more than a quarter of the width with a neighbour slides the neighbour in and then
 * calls afterRequestPrevious / afterRequestNext, which should show it; any other swipe springs
 * back.
 */
public class MyImageView extends ImageView {

    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_PREVIOUS = 1;   // 向右滑, 上一张
    private static final int DIRECTION_NEXT = 2;       // 向左滑, 下一张

    private OnRequestImageListener mListener;
    private Bitmap mNextBitmap;
    private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private RectF mNextRect = new RectF();

    private float mDownX;
    private float mOffset = 0;      // 当前图片的水平偏移
    private int mDirection = DIRECTION_NONE;
    private int mTouchSlop;
    private ValueAnimator mAnimator;

    public MyImageView(Context context) {
        super(context);
        init();
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setOnRequestImageListener(OnRequestImageListener listener) {
        mListener = listener;
    }

    /**
     * The neighbour shown beside the current image during a swipe; null means there is none, and
     * the swipe then springs back.
     */
    public void setNextBitmap(Bitmap bmp) {
        mNextBitmap = bmp;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAnimator != null) {
            // 动画中不响应
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDirection = DIRECTION_NONE;
                mOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (mDirection == DIRECTION_NONE && Math.abs(dx) > mTouchSlop) {
                    mNextBitmap = null;
                    mDirection = dx > 0 ? DIRECTION_PREVIOUS : DIRECTION_NEXT;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (mListener != null) {
                        if (mDirection == DIRECTION_PREVIOUS) {
                            mListener.beforeRequestPrevious();
                        } else {
                            mListener.beforeRequestNext();
                        }
                    }
                }
                if (mDirection == DIRECTION_PREVIOUS) {
                    mOffset = Math.max(0, dx);
                } else if (mDirection == DIRECTION_NEXT) {
                    mOffset = Math.min(0, dx);
                }
                if (mDirection != DIRECTION_NONE) {
                    // 没有相邻图片时只能拖动一小段
                    if (mNextBitmap == null) {
                        mOffset = mOffset / 3;
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDirection != DIRECTION_NONE) {
                    boolean turn = event.getActionMasked() == MotionEvent.ACTION_UP
                            && mNextBitmap != null && Math.abs(mOffset) > getWidth() / 4f;
                    if (turn) {
                        animateTo(mDirection == DIRECTION_PREVIOUS ? getWidth() : -getWidth(), mDirection);
                    } else {
                        animateTo(0, DIRECTION_NONE);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Slides to the given offset; on arrival the offset returns to 0 and, for a completed turn,
     * the matching after* callback runs.
     */
    private void animateTo(float target, final int turnDirection) {
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                mOffset = 0;
                mDirection = DIRECTION_NONE;
                mNextBitmap = null;
                if (mListener != null) {
                    if (turnDirection == DIRECTION_PREVIOUS) {
                        mListener.afterRequestPrevious();
                    } else if (turnDirection == DIRECTION_NEXT) {
                        mListener.afterRequestNext();
                    }
                }
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOffset == 0) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.translate(mOffset, 0);
        super.onDraw(canvas);
        canvas.restore();

        if (mNextBitmap != null && !mNextBitmap.isRecycled()) {
            // 相邻图片紧贴在当前图片一侧, 等比缩放居中
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            float scale = Math.min((float) width / mNextBitmap.getWidth(),
                    (float) height / mNextBitmap.getHeight());
            float bmpWidth = mNextBitmap.getWidth() * scale;
            float bmpHeight = mNextBitmap.getHeight() * scale;
            float left = getPaddingLeft() + (width - bmpWidth) / 2
                    + mOffset + (mOffset > 0 ? -getWidth() : getWidth());
            float top = getPaddingTop() + (height - bmpHeight) / 2;
            mNextRect.set(left, top, left + bmpWidth, top + bmpHeight);
            canvas.drawBitmap(mNextBitmap, null, mNextRect, mBitmapPaint);
        }
    }

    /**
     * Asked for the neighbour when a swipe starts and told when a swipe has turned to it.
     */
    public interface OnRequestImageListener {
        void beforeRequestPrevious();

        void afterRequestPrevious();

        void beforeRequestNext();

        void afterRequestNext();
    }
}
