/*
 * Lays out a horizontal row whose children after the first are revealed by dragging left; the row
 * then snaps open or shut when the finger lifts, and it works as a ListView item. onTouchEvent
 * records the touch-down point. Once sideways travel passes a threshold, it moves the scroll
 * offset with the finger. On lift it picks the nearer end and passes it to autoSlideTo, which runs
 * an AutoSlideTask on a worker thread that posts stepped offsets back through the clamped
 * setScrollX. When the parent is a ListView, touch-down closes and locks every other SlideView
 * row, and lift unlocks them; a lift with little travel becomes the list's item click.
 * requestDisallowInterceptTouchEvent calls decide when the list may take over vertical scrolling.
 */
package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.concurrent.Executor;

/**
 * 侧滑工具类
 * 1.实现侧滑效果
 * 2.自适应屏幕
 *
 */
public class SlideView extends LinearLayout {
    /**
     * Touch-down position in this view's coordinates, used as the origin for both drag distances.
     */
    private int startX,startY;
    /**
     * Scroll offset at touch-down; a drag adds finger travel to it, so dragging an open row
     * continues from where it was.
     */
    private int startScrollX;
    /**
     * Shared thread pool of AsyncTask, used here only to run AutoSlideTask.
     */
    private Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    private int minScrollWidthX = 30;//滑动阈值，超过则认为是滑动事件（像素）
    private int minScrollWidthY = 10;//滑动阈值，超过则认为是滑动事件（像素）
    private int maxScrollX = 0;//可滑动的最大宽度
    /**
     * Largest distance on either axis since the last down; on lift a value under minScrollWidthY
     * (10) marks the gesture as a tap, e.g. a wobble of 6 px sideways and 4 px down gives 6, a
     * tap.
     */
    private int maxMovingDistance = 0 ;

    private boolean slidable = true; //是否可以滑动
    private boolean slideLock = false; //是否处于侧滑状态，各个侧滑之间互斥
    private boolean clickable = true; //是否允许点击


    public SlideView(Context context) {
        super(context);
        init();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Forces horizontal layout; if children already exist, the first is stretched to the parent's
     * width so the others lie past the right edge and show only when scrolled.
     */
    private void init(){
        //设置位横向滑动
        super.setOrientation(LinearLayout.HORIZONTAL);
        //设置内容区域的宽度为屏幕宽度。那么第二个view则会在屏幕之外，可滑动。
        if(super.getChildCount() != 0){
            View contentView = super.getChildAt(0);
            ViewGroup.LayoutParams param = contentView.getLayoutParams();
            param.width = ViewGroup.LayoutParams.FILL_PARENT;
            contentView.setLayoutParams(param);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //如果不可滑动或者处于侧滑状态，即无侧滑事件处理。
        if(!slidable || slideLock){
            return false;
        }
        //如果侧滑区域没有宽度，则用其他地方的宽度代替
        if(maxScrollX == 0){
            for(int i = 1; i < super.getChildCount(); i++){
                maxScrollX += super.getChildAt(i).getWidth();
            }
        }
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_DOWN:
                startX = (int) event.getX();
                startY = (int) event.getY();
                startScrollX = super.getScrollX();
                autoHideOthers();//自动关闭其他SlideView点开的侧滑区域
                // Keeps the ListView from intercepting this gesture so horizontal moves reach the
                // row.
                getParent().requestDisallowInterceptTouchEvent(true);
                maxMovingDistance = 0;
                clickable = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int disX = Math.abs(startX - (int)event.getX());
                int disY = Math.abs(startY - (int)event.getY());
                //记录最大移动距离，以便判断是不是点击事件
                maxMovingDistance = Math.max(disX,maxMovingDistance);
                maxMovingDistance = Math.max(disY,maxMovingDistance);
                //如果Y轴移动超过阈值，且X轴移动不满足，则认为在意图上下滑动listView，此时把事件传递给listView处理
                if(super.getScrollX() == 0 && disY >= minScrollWidthY && disX < minScrollWidthX){
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // While an auto slide is animating, moves are consumed without dragging, so the
                // finger does not fight the task.
                if(mAutoSlideTask != null && !mAutoSlideTask.mStop){
                    return true;
                }
                //Touch事件移动阈值大于一定值，真正触发侧滑动作，
                if( disX > minScrollWidthX){
                    setScrollX(startX - (int)event.getX() + startScrollX);
                }

                break;
            // Covers ACTION_UP, ACTION_CANCEL and any other action: unlocks the other rows, then
            // snaps to the nearer end; with maxScrollX 200 a release at 90 closes, at 100 opens.
            default:
                releaseOtherSlides();//通知其他SlideView侧滑完成
                getParent().requestDisallowInterceptTouchEvent(false);
                if(getScrollX() < (maxScrollX / 2)){
                    autoSlideTo(0);
                }else{
                    autoSlideTo(maxScrollX);
                }
                // A tap is dispatched at most once per gesture, and false is returned after it.
                if(maxMovingDistance < minScrollWidthY && clickable){ //锁定后不再触发点击事件
                    clickable = false;
                    onParentTouchEvent(event);
                    return false;
                }
                break;

        }
        return true;
    }

    /**
     * Negative values are ignored, leaving the offset where it was, and values above maxScrollX
     * are clamped (250 with max 200 becomes 200); both drags and animation frames pass through
     * here.
     */
    @Override
    public void setScrollX(int value) {
        if(value < 0){
            return;
        }
        value = value > maxScrollX ? maxScrollX : value;
        super.setScrollX(value);
    }

    //Parentview实现触摸事件
    private void onParentTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if(parent instanceof ListView){
            ListView rootView = (ListView)parent;
            hideSlide(); //隐藏侧滑区域
            if(rootView.getOnItemClickListener() != null){
                int position = rootView.getPositionForView(this); //获得item位置
                long id = rootView.getItemIdAtPosition(position); //获得id
                rootView.getOnItemClickListener().onItemClick(rootView,this,position,id);
            }else{
                this.callOnClick();
            }

        }
    }

    //自动隐藏其他侧滑选中框
    private void autoHideOthers(){
        ViewParent parent = this.getParent();
        if(parent instanceof ListView){
            ListView listView = (ListView)parent;
            for(int i = 0 ; i < listView.getChildCount(); i++){
                View view = listView.getChildAt(i);
                if(view != this && view instanceof SlideView){
                    ((SlideView) view).slideLock = true;
                    ((SlideView) view).autoSlideTo(0);
                }
            }
        }
    }

    //释放其他侧滑
    private void releaseOtherSlides(){
        ViewParent parent = this.getParent();
        if(parent instanceof ListView){
            ListView listView = (ListView)parent;
            for(int i = 0 ; i < listView.getChildCount(); i++){
                View view = listView.getChildAt(i);
                if(view != this && view instanceof SlideView){
                    ((SlideView) view).slideLock = false;
                }
            }
        }
    }

    //外部调用，自动隐藏侧滑区域
    public void hideSlide(){
        autoSlideTo(0);
    }

    // 设置是否可滑动
    public void setSlidable(boolean value){
        slidable = value;
    }

    private AutoSlideTask mAutoSlideTask = null;
    //自动滑动
    private synchronized void autoSlideTo(int x){
        if(mAutoSlideTask != null){
            mAutoSlideTask.stopTask();
        }
        if(getScrollX() != x){
            mAutoSlideTask = new AutoSlideTask(x);
            mAutoSlideTask.executeOnExecutor(mExecutor);
        }
    }
    //异步自动滑动器
    private class AutoSlideTask extends AsyncTask<String, Integer, String> {
        int mTargetScrollX;
        int mScrollX;
        volatile boolean mStop = false;
        public AutoSlideTask(int targetScrollX){
            mTargetScrollX = targetScrollX;
            mScrollX = getScrollX();
        }
        public void stopTask(){
            mStop = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // Step size shrinks near the target (30, then 10, 5, 1 px) and never exceeds the
            // remaining gap, so the loop lands exactly; 0 to 47 goes 30, 40, 45, 46, 47 with 15 ms
            // sleeps.
            while (!mStop){
                int dis = mTargetScrollX - mScrollX;
                int absDis = Math.abs(dis);
                int step = 30;
                if(absDis < 5){
                    step = 1;
                }else if(absDis < 10){
                    step = 5;
                }else if(absDis < 30){
                    step = 10;
                }
                if(dis < 0){
                    step = -step;
                }
                mScrollX +=step;
                publishProgress(mScrollX);
                if(mScrollX == mTargetScrollX){
                    break;
                }

                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Marks the task finished so the check in onTouchEvent lets drags resume.
            mStop = true;
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread and applies each frame through the clamped setScrollX.
            SlideView.this.setScrollX(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }

}
