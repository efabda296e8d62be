/*
 * An ImageView that stays clickable while also recognising flings. Each touch event goes first to
 * a GestureDetectorCompat and then to the normal ImageView handling, so taps still produce clicks.
 * When the detector reports a fling, the inner listener logs it and forwards both motion events
 * and the velocities to the listener given to setOnFlingListener. That listener must be set before
 * the first fling arrives.
 */
package com.fentalix.abeautifulmess;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FlingableImageButton extends ImageView {

	private GestureDetectorCompat mFlingDetector;
	private onFlingListener mFlingListener;

	public FlingableImageButton(Context context) {
		super(context);
		init(context);
	}

	public FlingableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FlingableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		this.setClickable(true);
		
		mFlingDetector = new GestureDetectorCompat(context, new FlingGestureListener());
	}
	
	public interface onFlingListener{		
		public void onFlingDetected(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}
	
	public void setOnFlingListener(onFlingListener listener){
		mFlingListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's return value is ignored and the result comes from super, so fling
		// detection leaves click handling unchanged.
		mFlingDetector.onTouchEvent(event);
	    return super.onTouchEvent(event);
	}
	
	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.d("flingable", "onFling: " + e1.toString()+e2.toString());
			Log.d("flingable", "onFling: velocity = " + velocityX + ", " + velocityY);
			mFlingListener.onFlingDetected(e1, e2, velocityX, velocityY);
			
			return true;
		}
	}
}
