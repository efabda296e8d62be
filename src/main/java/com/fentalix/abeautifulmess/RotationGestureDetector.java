/*
 * Every touch event of a view should be fed to onTouchEvent. It follows pointer ids rather than
 * indexes, so pointers may be reordered between events. The second finger down fixes the start
 * angle and zeroes mAngle. Each later move with both fingers present recomputes mAngle against
 * that start and calls the listener, which reads the value through getAngle.
 */
package com.fentalix.abeautifulmess;

import android.view.MotionEvent;

/**
 * Tracks the line between the first two pointers and reports how far it has turned, in degrees,
 * since the second pointer went down. Clockwise is positive, as with Canvas.rotate.
 */
public class RotationGestureDetector {

	/**
	 * Pointer ids are never negative, so -1 marks an empty slot.
	 */
	private static final int INVALID_POINTER_ID = -1;
	private float mStartAngle;
	private float mAngle;
	private int mPointerId1 = INVALID_POINTER_ID;
	private int mPointerId2 = INVALID_POINTER_ID;
	private OnRotationGestureListener mListener;

	public interface OnRotationGestureListener {
		public void OnRotation(RotationGestureDetector rotationDetector);
	}

	public RotationGestureDetector(OnRotationGestureListener listener) {
		mListener = listener;
	}

	public float getAngle() {
		return mAngle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPointerId1 = event.getPointerId(event.getActionIndex());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A third finger is ignored while two are already tracked.
				if (mPointerId2 == INVALID_POINTER_ID) {
					mPointerId2 = event.getPointerId(event.getActionIndex());
					mStartAngle = lineAngle(event);
					mAngle = 0;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Both ids must still be in this event; findPointerIndex returns -1 for a pointer
				// that has gone.
				if (mPointerId1 != INVALID_POINTER_ID && mPointerId2 != INVALID_POINTER_ID
						&& event.findPointerIndex(mPointerId1) >= 0 && event.findPointerIndex(mPointerId2) >= 0) {
					// Kept within -180..180 so a turn across the +-180 line does not jump.
					float angle = lineAngle(event) - mStartAngle;
					// Both atan2 angles lie in -180..180, so the difference lies in -360..360, and
					// adding 540 keeps the operand positive for Java's %. A raw -350 gives 190 %
					// 360 - 180 = 10, and a raw 190 gives 730 % 360 - 180 = -170.
					mAngle = ((angle + 540f) % 360f) - 180f;
					if (mListener != null) {
						mListener.OnRotation(this);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int id = event.getPointerId(event.getActionIndex());
				// When the first finger lifts, the second becomes the first and the slot opens for
				// a new second finger. That next second finger resets the start angle.
				if (id == mPointerId1) {
					mPointerId1 = mPointerId2;
					mPointerId2 = INVALID_POINTER_ID;
				} else if (id == mPointerId2) {
					mPointerId2 = INVALID_POINTER_ID;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPointerId1 = INVALID_POINTER_ID;
				mPointerId2 = INVALID_POINTER_ID;
				break;
		}
		// Always returns true, whatever the event.
		return true;
	}

	/**
	 * Screen y grows downward, so atan2 on screen coordinates already turns clockwise for a positive
	 * angle.
	 */
	private float lineAngle(MotionEvent event) {
		// Both ids must be set and present; onTouchEvent calls this only right after setting the
		// second id or after checking both indexes.
		int i1 = event.findPointerIndex(mPointerId1);
		int i2 = event.findPointerIndex(mPointerId2);
		return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1),
				event.getX(i2) - event.getX(i1)));
	}
}
