/*
 * Shows a looping carousel on a ViewPager, fed by a BaseAdapter-style BaseCarouselsAdapter. The
 * inner CarouselsAdapter reports two more pages than the data has: page 0 repeats the last item
 * and page n+1 repeats the first. When a scroll settles on either of these, the page change
 * listener posts a jump without animation to the matching real page. A Timer advances the pages by
 * posting to mHandler, and this is held off while the user drags and for 4 s after the pager goes
 * idle. Page changes update an optional CarouselsIndicator, and removed pages are pooled and
 * handed back to getView as convertView.
 */
package com.sydenix.ubreath.doctor.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CarouselsView extends ViewPager{

	private String TAG = "CarouselsView";
	
	private static final int MSG_TYPE_SET_CURRENT_ITEM	= 1;
	private static final int MSG_TYPE_RELEASE_DRAG	= 2;
	
	private BaseCarouselsAdapter mAdapter;					//数据适配器
	private DataSetObserver mDataSetObserver;				//监听适配器接口
	private CarouselsAdapter mPagerAdapter;					//内部适配器
	
	private CarouselsIndicator mIndicator;					//位置指示器
	
	private OnClickListener mOnClickListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;		
	
	private Timer mTimer;									//定时器（实现自动滚动效果）
	
	private List<View>				mRecycleViews	= new ArrayList<View>();	//缓存的view，在使用listView的适配器的时候使用缓存来提高效率
	private Map<Integer, View>		mItemViews		= new HashMap<Integer, View>();		//正在被使用的item，位置、view
	
	private boolean mDragging	= false;	//是否正在拖动

	
	public CarouselsView(Context context) {
		super(context);
		init();
	}

	public CarouselsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		try{
			// Replaces ViewPager's private scroller by reflection so that every page change
			// animates for 800 ms. If the field can't be set, the error is printed and the default
			// scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");    
			mScroller.setAccessible(true);    
			FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());  
			mScroller.set(this, scroller);    
		}catch(Exception e){
			e.printStackTrace();
		}
		
		mPagerAdapter = new CarouselsAdapter();
		// super is needed because the public setAdapter(PagerAdapter) here ignores its argument.
		super.setAdapter(mPagerAdapter);
		
		
		mOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mAdapter == null || mAdapter.getCount() == 0){
					return ;
				}
				
				int pos = getRealPosition(getCurrentItem());
				if(mOnItemClickListener != null){
					// The real data index is passed both as position and as id, with a null parent
					// view.
					mOnItemClickListener.onItemClick(null, mItemViews.get(pos), pos, pos);
				}
			}
		};
		
		super.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				if(mAdapter == null || mAdapter.getCount() == 0){
					return ;
				}
				
				if(mIndicator != null){
					mIndicator.setCurrentIndex(getRealPosition(pos));
				}
			}
			
			// With 3 items, settling on page 4 jumps to page 1 and settling on page 0 jumps to
			// page 3, each showing the same item. arg2 = 1 selects the jump without animation, and
			// the jump is posted to the handler rather than made inside this callback.
			@Override
			public void onPageScrolled(int pos, float arg1, int posOffsetPix) {
				//当正在前往假的页面，那么变化到一个正常的页面
				if(pos == mAdapter.getCount() + 1 && posOffsetPix == 0) {	
					Message msg = new Message();
					msg.what	= MSG_TYPE_SET_CURRENT_ITEM;
					msg.arg1	= 1;
					msg.arg2	= 1;
					mHandler.sendMessageDelayed(msg, 10);
				}else if(pos == 0 && posOffsetPix == 0) {
					Message msg = new Message();
					msg.what	= MSG_TYPE_SET_CURRENT_ITEM;
					msg.arg1	= mAdapter.getCount();
					msg.arg2	= 1;
					mHandler.sendMessageDelayed(msg, 10);
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {	
					case ViewPager.SCROLL_STATE_DRAGGING:
						// A pending release is dropped, so the 4 s pause counts again from the
						// next idle.
						mHandler.removeMessages(MSG_TYPE_RELEASE_DRAG);
						requestDrag();
						break;
					case ViewPager.SCROLL_STATE_IDLE:
						Message msg = new Message();
						msg.what	= MSG_TYPE_RELEASE_DRAG;
						// Auto-advance resumes 4 s after the pager settles.
						mHandler.sendMessageDelayed(msg, 4000);
						break;
					case ViewPager.SCROLL_STATE_SETTLING:
						break;
				}
			}
		});
	}
	
	/**
	 * Ignores any PagerAdapter, so the looping inner adapter can't be replaced from outside.
	 */
	@Override
	@Deprecated
	public void setAdapter(PagerAdapter adapter) {
	};
	
	/**
	 * 设置适配器
	 * @param adapter
	 */
	public synchronized void setAdapter(BaseCarouselsAdapter adapter){
		// The observer leaves the previous adapter first, so setting one again does not register it twice.
		if(mAdapter != null && mDataSetObserver != null){
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		this.mAdapter = adapter;
		if(mAdapter != null){
			if(mDataSetObserver == null){
				mDataSetObserver = new DataSetObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
						releaseDrag();		
						// Dragging is released so the timer may page again at once; then the
						// pager's page count and the indicator's dot count follow the new size.
						mPagerAdapter.notifyDataSetChanged();
						if(mIndicator != null){
							mIndicator.setCount(mAdapter.getCount());
						}
					}

					@Override
					public void onInvalidated() {
						super.onInvalidated();
					}
				};
			}
			mAdapter.registerDataSetObserver(mDataSetObserver);
			// Fires onChanged at once, so the pager and the indicator are filled as soon as an
			// adapter is set.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 设置指示器
	 * @param indicator
	 */
	public void setIndicator(CarouselsIndicator indicator){
		this.mIndicator = indicator;
	}
	
	/**
	 * 设置当点击图片的时候的监听器
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		this.mOnItemClickListener = listener;
	}
	
	//开启自动轮询
	public synchronized void setAutoFlow(boolean start){
		if(start){
			if(mTimer == null){
				mTimer	= new Timer();
				// Fires immediately and then every 4 s on the timer thread. It skips when there is
				// no adapter yet, at most one item, or when on page 0. Paging goes through mHandler,
				// and arg2 = 0 means animated and only when not dragging.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (this) {
							if(mAdapter == null || mAdapter.getCount() <= 1 || getCurrentItem() == 0){
								return ;
							}
							int cur	= CarouselsView.this.getCurrentItem();
							cur++;
							
							Message msg	= new Message();
							msg.what	= MSG_TYPE_SET_CURRENT_ITEM;
							msg.arg1	= cur;
							mHandler.sendMessage(msg);
						}
					}
				}, 0, 4000);	
			}	
		}else{
			if(mTimer != null){
				// A cancelled Timer can't take new tasks, so it is dropped and setAutoFlow(true)
				// builds a fresh one.
				mTimer.cancel();
			}
			mTimer	= null;
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		setAutoFlow(false);
		if(mAdapter != null){
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		// With the observer cleared, a later setAdapter creates and registers a new one; until
		// then, data changes after reattaching are not observed.
		mDataSetObserver = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// requestDisallowInterceptTouchEvent passes up through every ancestor, so swipes inside a
		// scrolling parent stay with the pager.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}
	
	
	/**
	 * 加入废弃的viewToRecycle
	 * @param view
	 */
	private synchronized void addViewToRecycle(View view){
		// The pool holds at most 4 views, because a view is added only while the pool has 0 to 3.
		if(mRecycleViews.size() > 3){
			//如果废弃的view的个数大于3，就不在添加view
			return ;
		}
		
		mRecycleViews.add(view);
	}
	
	/**
	 * 从废弃的view列表中取见第一个view用来使用
	 * @return
	 */
	private synchronized View getViewFromRecycle(){
		// An empty pool gives null, which reaches getView as convertView, the usual BaseAdapter
		// sign to build a new view.
		if(mRecycleViews.size() == 0){
			return null;
		}
		
		View view	= mRecycleViews.get(0);
		mRecycleViews.remove(view);
		
		return view;
	}
	
	/**
	 * 开始屏幕拖动
	 */
	private synchronized void requestDrag(){
		mDragging	= true;
	}
	
	/**
	 * 判断是否正在拖动
	 * @return
	 */
	private synchronized boolean isDraging(){
		return mDragging;
	}
	
	private synchronized void releaseDrag(){
		mDragging	= false;
	}
	
	/**
	 * 转换为真实的位置（用来解决轮询的时候需要把各两页加高）
	 * @param pos
	 * @return
	 */
	private int getRealPosition(int pos){
		// With 3 items, page 1 gives 0, page 3 gives 2, page 4 gives 0, and page 0 gives -1 % 3 =
		// -1, which is mapped to 2. The adapter must be non-empty, since its count is the divisor.
		int res	= (pos - 1) % mAdapter.getCount();
		if(res < 0){
			res	= mAdapter.getCount() - 1;
		}
		
		return res;
	}
	
	/**
	 * The Handler binds to the looper of the thread that constructs the view, so timer and scroll
	 * messages change pages on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_RELEASE_DRAG:
				releaseDrag();
				break;
			case MSG_TYPE_SET_CURRENT_ITEM:
				if(mAdapter == null || mAdapter.getCount() == 0){
					break;
				}
				
				if(msg.arg2 == 0){
					if(!isDraging()){
						// arg1 wraps around the pager count: with 3 items there are 5 pages, so a
						// request for page 5 goes to page 0.
						setCurrentItem(msg.arg1 % mPagerAdapter.getCount());
					}
				}else if(msg.arg2 == 1){
					setCurrentItem(msg.arg1 % mPagerAdapter.getCount(), false);
				}

				break;
			}
		};
	};
	
	/**
	 * 内部适配器，继承Viewpager的view，用来写入
	 *
	 */
	private class CarouselsAdapter extends PagerAdapter{
		private int mChildCount	= 0;

		@Override
		public int getCount() {
			// There are zero pages when the data is absent or empty, and n + 2 otherwise.
			return mAdapter != null && mAdapter.getCount() != 0 ? mAdapter.getCount() + 2 : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		// Every page is rebuilt on a data change, so pages already shown pick up the new data.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		//注销
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object == null){
				return ;
			}
			
			View  convertView	= (View) object;
			container.removeView(convertView);
			if(mAdapter != null){
				// This position is the pager position, 0 to n + 1, unlike getView, which receives
				// the real data index.
				mAdapter.releaseView(position, convertView, container);
			}
			
			// After removal the view is pooled for reuse by instantiateItem.
			addViewToRecycle(convertView);
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			if(mAdapter == null || mAdapter.getCount() == 0){
				return null;
			}
			
			position	= getRealPosition(position);
			View recycleView = getViewFromRecycle();
			
			View convertView	= mAdapter.getView(position, recycleView, container);
			container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Every page shares one click listener, which reports the current page's real index
			// rather than the clicked view's.
			convertView.setOnClickListener(mOnClickListener);
			return convertView;
		}
		
	}
	
	/**
	 * 固定滚动时长的Scroller，用于控制页面切换的动画时间
	 *
	 */
	private class FixedSpeedScroller extends Scroller {

	    private int mDuration = 800;

	    public FixedSpeedScroller(Context context) {
	        super(context);
	    }

	    public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }

		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
	        super(context, interpolator, flywheel);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}
	
	/**
	 * 利用baseAdapter封装的 用于轮播图片
	 *
	 */
	public abstract static class BaseCarouselsAdapter extends BaseAdapter{
		/**
		 * Called for each page the pager removes, after the view leaves the container and before
		 * it is pooled.
		 */
		public abstract void releaseView(int position, View convertView, ViewGroup parent);
	};
	
}
