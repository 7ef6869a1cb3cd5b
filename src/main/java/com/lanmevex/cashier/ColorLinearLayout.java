/*
 * A LinearLayout that sends its own clicks to the host activity's shared EventListener and passes
 * itself as the view, so the listener routes by this layout's id. animateClickFeedback records the
 * start time and requests a redraw.
 */
package com.lanmevex.cashier;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmevex.launcher.LanmeVexActivity;

class ColorLinearLayout extends LinearLayout implements View.OnClickListener {

    static final int CLICK_FEEDBACK_DURATION = 350;
    static final int CLICK_FEEDBACK_INTERVAL = 10;
    int CLICK_FEEDBACK_COLOR;

    View.OnClickListener mListener;
    long mAnimStart;
    Paint mFeedbackPaint;

    float mTextX;
    float mTextY;

    public ColorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be LanmeVexActivity, or this cast throws.
        LanmeVexActivity activity = (LanmeVexActivity) context;
        mListener = activity.mListener;

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The layout itself is passed rather than v.
        mListener.onClick(this);
    }

    public void animateClickFeedback() {
        mAnimStart = System.currentTimeMillis();
        invalidate();
    }
}
