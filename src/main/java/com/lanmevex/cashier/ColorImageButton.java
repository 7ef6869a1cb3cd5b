/*
 * An ImageButton that passes its clicks to a listener taken from the hosting activity and runs a
 * timed click-feedback redraw loop. Releasing the button while it is still pressed records a start
 * time and invalidates the view. onDraw then passes the elapsed milliseconds to drawMagicFlame and
 * queues redraws at ColorLinearLayout's interval until its duration has passed. A value of -1 in
 * mAnimStart means no animation is running, and touch down or cancel reset it to -1.
 */
package com.lanmevex.cashier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.dtr.zbar.scan.R;
import com.lanmevex.launcher.LanmeVexActivity;

class ColorImageButton extends ImageButton implements View.OnClickListener {
    int CLICK_FEEDBACK_COLOR;
    Paint mFeedbackPaint;
    /**
     * Holds the wall-clock start time in milliseconds, or -1 when no feedback animation is
     * running.
     */
    long mAnimStart;
    View.OnClickListener mListener;
    
    public ColorImageButton(Context context, AttributeSet attr) {
        super(context, attr);
        
        // The context must be LanmeVexActivity. Inflating this view anywhere else throws
        // ClassCastException.
        LanmeVexActivity activity = (LanmeVexActivity) context;
        init();
        mListener = activity.mListener;
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity's listener receives this button as the clicked view, whatever view
        // triggered the callback.
        mListener.onClick(this);
    }

    private void init() {
        CLICK_FEEDBACK_COLOR = getResources().getColor(R.color.magic_flame);
        mFeedbackPaint = new Paint();
        mFeedbackPaint.setStyle(Paint.Style.STROKE);
        mFeedbackPaint.setStrokeWidth(2);
        mAnimStart = -1L;
    }

    private void drawMagicFlame(int timeElapsedSinceClick, Canvas c) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAnimStart != -1L) {
            // If the start was 100 ms ago and the duration is longer, drawMagicFlame gets 100 and
            // another redraw is queued.
            int elapsed = (int) (System.currentTimeMillis() - mAnimStart);
            if (elapsed >= ColorLinearLayout.CLICK_FEEDBACK_DURATION) {
                mAnimStart = -1L;
            } else {
                drawMagicFlame(elapsed, canvas);
                postInvalidateDelayed(ColorLinearLayout.CLICK_FEEDBACK_INTERVAL);
            }
        } else if (isPressed()) {
            // While the button is held with no animation running, feedback is drawn at time zero.
            drawMagicFlame(0, canvas);
        }
    }

    public void animateClickFeedback() {
        mAnimStart = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
                mAnimStart = -1L;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Only a release that still counts as pressed starts the animation; otherwise a
                // plain redraw removes the held-state feedback.
                if (isPressed()) {
                    animateClickFeedback();
                } else {
                    invalidate();
                }
                break;
        }
        return result;
    }
}
