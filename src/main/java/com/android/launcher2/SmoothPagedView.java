/*
 * A paged view that picks its scroll style once, when initScroller runs: mode 1 hands every snap
 * and scroll to BGPagedView, while mode 0 installs a Scroller driven by a ScrollInterpolator. In
 * the smooth style, snaps go through smoothScrollToPage, which sizes the duration from the page
 * distance and fling speed. computeScroll then eases currentX toward targetX after the finger
 * lifts. Subclasses choose the style by overriding getScrollMode.
 */
package com.android.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.lanmevex.launcher.BGPagedView;
import com.welnerel.utils.LogMi;

public abstract class SmoothPagedView extends BGPagedView {
    /**
     * Makes exp(elapsed / decayFactor) equal 0.75 raised to (elapsed / 0.016), so one 16 ms frame
     * gives 0.75.
     */
    private static final float decayFactor =  (float) (0.016 / Math.log(0.75));

    int scrollMode;
    private float velocityBase;
    private float velocityFactor;
    private Interpolator scrollInterpolator;

    public SmoothPagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothPagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loopEnabled = false;
        // Page cycling is on only when scrollMode, as it stands when this line runs, is not 1.
        cycleEnabled = scrollMode != 1;
        LogMi.i("SmoothPagedView", "SmoothPagedView 0000 cycleScreen=" + this.cycleScreen);
    }

    private void smoothScrollToPage(int pageNum, int velocity, boolean settle) {
        // The page is clamped to the children, and delta is at least 1 so the base duration is
        // never below 200 ms. Going from page 0 to page 3 gives delta 3 and duration 400.
        pageNum = Math.max(0, Math.min(pageNum, getChildCount() - 1));
        int delta = Math.max(1, Math.abs(pageNum - currentPage));
        int end = getChildOffset(pageNum) - getChildScrollOffset(pageNum);
        int duration = (delta + 1) * 100;
        int start = currentX;
        // end becomes a distance relative to currentX rather than an absolute position.
        end = end - start;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        
        // A settling scroll tells the interpolator how many pages it covers; a plain snap resets
        // it. This cast works only when initScroller installed a ScrollInterpolator, which it does
        // in mode 0.
        if (settle) {
            ((ScrollInterpolator)scrollInterpolator).setDistance(delta);
        } else {
            ((ScrollInterpolator)scrollInterpolator).reset();
        }

        velocity = Math.abs(velocity);
        if (velocity > 0) {
            // A faster fling adds less time. At 5000 px/s with base 2500, 400 / 2 * 0.4 adds 80,
            // giving 480 ms; a velocity of 0 adds a flat 100, giving 500.
            duration += (duration / (velocity / velocityBase)) * velocityFactor;
        } else {
            duration += 100;
        }
        scrollToPage(pageNum, end, duration);
    }

    @Override
    protected void napToPageWithVelocity(int pageIndex, int velocity) {
        LogMi.i("SmoothPagedView", "napToPageWithVelocity mScrollMode=" + this.scrollMode);
        // In the smooth style the velocity is dropped: every snap goes through smoothScrollToPage
        // with velocity 0.
        if (scrollMode == 1) {
            super.napToPageWithVelocity(pageIndex, velocity);
        } else {
            smoothScrollToPage(pageIndex, 0, true);
        }
    }

    @Override
    public void computeScroll() {
        if (scrollMode == 1) {
            super.computeScroll();
        } else {
            // The base class runs the scroller, which snaps to a page; then this only eases toward
            // targetX after the finger is up with touchState 1, and keeps redrawing until within 1 px.
            super.computeScroll();
            if (!isTouching() && touchState == 1) {
                float currentTime = System.nanoTime() / 1e9f;
                // After one 16 ms frame decay is 0.75, so a 40 px gap moves the view 30 px;
                // lastTime is then updated for the next frame.
                float decay = (float) Math.exp((currentTime - this.lastTime) / decayFactor);
                float delta = targetX - currentX;
                scrollTo(Math.round(currentX + (decay * delta)), getScrollY());
                this.lastTime = currentTime;
                if (delta > 1 || delta < -1) {
                    invalidate();
                }
            }
        }
    }

    @Override
    protected void initScroller() {
        super.initScroller();
        scrollMode = getScrollMode();
        // Only mode 0 swaps in the interpolated scroller and the velocity tuning; any other mode
        // keeps the base scroller.
        if (scrollMode == 0) {
            velocityBase = 2500.0f;
            velocityFactor = 0.4f;
            scrollInterpolator = new ScrollInterpolator();
            scroller = new Scroller(getContext(), scrollInterpolator);
        }
    }

    protected int getScrollMode() {
        // 1 keeps the base-class scrolling; an override returning 0 turns on the smooth scroller.
        return 1;
    }
    
    @Override
    protected void snapToPage(int whichPage) {
        if (scrollMode == 1) {
            super.snapToPage(whichPage);
        } else {
            smoothScrollToPage(whichPage, 0, false);
        }
    }

    @Override
    protected void snapToNearestPage() {
        if (scrollMode == 1) {
            super.snapToNearestPage();
        } else {
            // Goes through napToPageWithVelocity, so the page nearest the screen center is reached
            // with a settling scroll.
            napToPageWithVelocity(getPageNearestToCenterOfScreen(), 0);
        }
    }
}
