/*
 * Lets the list be dragged past its top or bottom by half the finger distance, then springs back
 * on release. onTouchEvent tracks the drag in mDistance, and run, posted on release, steps it back
 * to zero. A value of 0 in mLastDownY means no drag is being tracked.
 */
package com.teltedex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class LogListView extends ListView implements Runnable{
	
	private float mLastDownY = 0;
	private int mDistance = 0;
	
	private int mStep = 10;
	private boolean mPositive = false;
	
	public LogListView(Context context) {
        super(context);
    }
	
	public LogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LogListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			if (mLastDownY == 0 && mDistance == 0) {
				mLastDownY = ev.getY();
				
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastDownY != 0) {
				mDistance = (int) (mLastDownY - ev.getY());
				
				// overscroll at the top or bottom of the list
				if ((mDistance < 0 && getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() == 0)
						||(mDistance > 0 && getLastVisiblePosition() == getCount()-1)) {
					
					// A 100 px pull down at the top gives mDistance -100, which is scrolled as
					// -50.
					mDistance /= 2;
					scrollTo(0, mDistance);
					
					return true;
				}
			}
			mDistance = 0;
			break;
		case MotionEvent.ACTION_UP:
			if (mDistance != 0) {
				mStep = 1;
				mPositive = mDistance >= 0;
				
				post(this);
				
				return true;
			} else {
				mLastDownY = 0;
				mDistance = 0;
			}
			break;
		}
		
		return super.onTouchEvent(ev);
	}

	// springs the list back to its rest position
	@Override
	public void run() {
		// The step grows by one each 10 ms, so -50 goes -49, -47, -44 and snaps to 0 on the tenth
		// call.
		mDistance += mDistance > 0 ? -mStep : mStep;
		scrollTo(0, mDistance);
		
		if ((mPositive && mDistance <= 0) || (!mPositive && mDistance >= 0)) {
			scrollTo(0, 0);
			
			mDistance = 0;
			mLastDownY = 0;
		} else {
			mStep ++;
			
			postDelayed(this, 10);
		}
	}
	
}
