/*
 * Draws a horizontal row of gray dots, with one white dot marking the selected page. Dot diameter
 * and gap are both 8 dp. The white dot's x is held in mCurrentX, which setCurrentIndex sets at
 * once and the animation task moves toward the selected dot in small steps. setCount changes how
 * many dots are drawn and asks for a new layout, because the measured width depends on the count.
 */
package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

public class CarouselsIndicator extends View {

	private int	mCount          = 0;
	private int mCurrentIndex;
	private int mCurrentX;					//当前位置
	
    private float			 dotSize;//圆点直径  
    private float			 dotTab;//点距  
    private int		 currentItem;  
      
	private AnimationTask mAnimationTask = null;
	
	public CarouselsIndicator(Context context) {
		super(context);
		init();
	}
	
	public CarouselsIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CarouselsIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		dotSize = dp2Px(8);
		// dp2Px adds 0.5, so at density 2 each value is 16.5 px and one dot pitch is 33 px.
		dotTab = dp2Px(8);
	}
	
	public void setCurrentIndex(int index){
		mCurrentIndex = index;
		
		// Index 3 at density 2 gives 3 * 33 = 99 px.
		mCurrentX = (int) (mCurrentIndex * (dotSize + dotTab));
		
		invalidate();
	}
	
	public void setCount(int count){
		mCount = count;

		mCurrentX = (int) (mCurrentIndex * (dotSize + dotTab));
		
		invalidate();
		super.requestLayout();
		// Requires the view to have a parent, because the parent is asked for a new layout as
		// well.
		getParent().requestLayout();
	}
	
    @Override  
    public void onDraw(Canvas canvas)  
    {		
                int curr = 0; // 定义当前圆点中心坐标  
                Paint p1 = new Paint();  
                p1.setAntiAlias(true);  
                p1.setStyle(Paint.Style.FILL);  
                p1.setColor(Color.GRAY);
                
                // The radius is truncated, so 16.5 px gives 8 px; every dot is centered at y =
                // radius.
                int radius = (int) (dotSize * 0.5f);
  
                 // curr is truncated at each step, so with a 33 px pitch and radius 8 the centers
                 // fall at 8, 41, 74 and so on.
                 for (int i = 0; i < mCount; i++)  
                 {  
                     //画出未选定圆点  
                     canvas.drawCircle(curr+ radius, radius, radius, p1);  
                     //移动到下一个圆点位置  
                     curr = (int) (curr + (dotSize + dotTab));  
                 }  
                

                p1.setColor(Color.WHITE);
                // Drawn last so the white dot covers the gray dot beneath it.
                canvas.drawCircle(mCurrentX + 1 + radius, radius, radius, p1);
    }  
      
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // With no count yet it sizes for 9 dots. At density 2 that is 8 * 16.5 + 9 * 16.5 = 280.5,
        // truncated to 280 px wide and 16 px high. The measure specs from the parent are not
        // applied.
        int count = mCount>0?mCount:9;
        float w = (count - 1) * dotTab + count * dotSize;  
        setMeasuredDimension((int) w, (int) dotSize);  
    }  
        
    private float dp2Px(float dp)
    {  
        final float scale = getContext().getResources().getDisplayMetrics().density;  
         return (dp * scale + 0.5f);  
     }
    
    //--------------------动画--------------------
	//开始动画监听
	private synchronized void startAnimationTask(){
		// An AsyncTask can run only once, so each start makes a new one; onPostExecute clears the
		// field so the next start can create another.
		if(mAnimationTask == null){
			mAnimationTask = new AnimationTask();
			mAnimationTask.execute();
		}
	}

	//停止动画监听
	private synchronized void stopAnimationTask(){
		mAnimationTask = null;
	}
	
	/**
	 * 动画效果异步管理类
	 *
	 */
	private class AnimationTask extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			while(true){
            // Each pass measures the gap from mCurrentX to the selected dot and picks a step by
            // its size: over 10 px moves 10, over 5 moves 5, over 2 moves 2, otherwise 1.
            int X = mCurrentX;            	
            int  dx = (int) (mCurrentIndex * (dotSize + dotTab) - X);
            int absDX = Math.abs(dx);
            int step = 1;
            
            if(absDX>10){
            	step = 10;
            }else if(absDX>5){
            	step = 5;
            }else if(absDX>2){
            	step = 2;
            }
            
            if(dx > 0){
            	X += step;
            }else{
            	X -= step;
            }
            // publishProgress hands X to onProgressUpdate on the UI thread, which stores it in
            // mCurrentX and redraws; the loop sleeps 30 ms between passes.
            publishProgress(X);
            
            if(dx == 0){
            	break;
            }
            
            try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			}
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... progress) {
			mCurrentX = progress[0];
			invalidate();
		}
		
		@Override
		public void onPostExecute(String result){
			stopAnimationTask();
		}
	}
}
