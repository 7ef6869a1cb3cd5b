/*
 * A LinearLayout that turns horizontal swipes longer than a snap distance, read from resources,
 * into page-change calls on a registered listener.
 */
package com.lanmevex.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PayContentContainer extends LinearLayout{

	private int snapDis;
	private float downX;
	private switchListener listener;

	public PayContentContainer(Context context) {
		this(context, null);
	}

	public void setListener(switchListener listener) {
		this.listener = listener;
	}

	public PayContentContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public PayContentContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		snapDis = getResources().getDimensionPixelOffset(R.dimen.snap_dis);
	}

	public interface switchListener{
		/**
		 * dir is 1 when the finger moved left and 0 when it moved right.
		 */
		public void onPageChanged(int dir);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Masking drops the pointer-index bits, so multi-touch action codes still compare as DOWN
		// or UP.
		int eventType = (ev.getAction() & MotionEvent.ACTION_MASK);
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:

			float distance = Math.abs(downX - ev.getX());
			// With snapDis 100, a touch down at 300 and up at 150 gives distance 150 and dir 1. A
			// distance of exactly 100 is ignored.
			if(distance > snapDis && listener != null){
				if(downX > ev.getX()){
					listener.onPageChanged(1);
				}else {
					listener.onPageChanged(0);
				}
			}
			break;

	}
		// Returning true without calling super consumes every event, so child views get no touches
		// through this path.
		return true;
}
}
