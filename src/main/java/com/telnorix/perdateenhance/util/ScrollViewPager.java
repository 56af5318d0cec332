/*
 * Lets horizontal drags pass through to child views and reports the vertical scroll position to a
 * listener. The interception test adds up the absolute x and y travel since the finger went down.
 * Touch events report the position at once, and a release starts polling that keeps reporting
 * until the position stops changing, which covers fling motion.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

@SuppressWarnings("unused")
public class ScrollViewPager extends ScrollView{

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private float lastX;
	private float lastY;
	private float totalDx;
	private float totalDy;
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			totalDy = totalDx = 0;
			lastX = event.getX();
			lastY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			float curX = event.getX();
			float curY = event.getY();
			totalDx += Math.abs(curX - lastX);
			totalDy += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;
			// With moves of dx 10 and 12 and dy 3 and 4, the totals are 22 and 7, so the event is
			// left to the child.
			if (totalDx > totalDy) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(event);
	}
	
	private OnScrollListener listener;
	private int lastScrollY;
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.listener = onScrollListener;
	}
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null) {
			lastScrollY = getScrollY();
			listener.onScrollChanged(lastScrollY);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// The first check comes 20 ms after release; handleMessage then polls every 5 ms.
			scrollHandler.sendMessageDelayed(
					scrollHandler.obtainMessage(), 20);

			break;
		}
		return super.onTouchEvent(event);
	}
	public interface OnScrollListener {

		void onScrollChanged(int y);
	}
	
	private Handler scrollHandler = new Handler(){
		public void handleMessage(android.os.Message msg) { 
			int scrollY = getScrollY();
			// Polling stops once two reads in a row give the same position, and that final value
			// is still reported below.
			if(lastScrollY != scrollY){
				
				lastScrollY = scrollY;
				scrollHandler.sendMessageDelayed(
						scrollHandler.obtainMessage(), 5);
			}  
			if(listener != null){
				listener.onScrollChanged(scrollY);
			}
		}; 
	};
}
