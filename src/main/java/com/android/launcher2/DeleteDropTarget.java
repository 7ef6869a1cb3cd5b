/*
 * A drop target that deletes dragged items and shows a trash icon. onFinishInflate must run first,
 * because it finds the label, records its colours and hover tint, and takes the first compound
 * drawable as trashDrawable, which the enter and exit handlers use. Entering a drag sets the
 * parent's delete background and starts the trash transition. Leaving clears that background and
 * either resets the transition or, if the drag has completed, keeps the hover tint. A fling
 * (onDragMove) animates the drag view through the DragLayer with a fling listener, and onDrop
 * hands off to animateToTrashAndCompleteDrop.
 */
package com.android.launcher2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanmevex.launcher.Launcher;
import com.lanmevex.launcher.R;
import com.welnerel.utils.LogMi;

public class DeleteDropTarget extends ButtonDropTarget {

    private static int flingDuration = 285; 
    private static int deleteDuration = 350; 
    /**
     * Passed to FlingUpdateListener by createFlingListener.
     */
    private static float shrinkFactor = 0.035f; 

    // Drawables
    public TransitionDrawable trashDrawable;
    public ColorStateList textColors;
    public TransitionDrawable deleteDrawable;
    public TransitionDrawable flingDrawable; 
    public TransitionDrawable acceptDrawable; 
    public TransitionDrawable rejectDrawable; 

    protected int orientation;
    private static int MODE_DIRECT = 0;
    private static int MODE_ANIMATED = 1;
    /**
     * Fixed to MODE_ANIMATED, so onDragMove builds its update listener with createFlingListener.
     */
    private final int animationMode = MODE_ANIMATED; 

    public DeleteDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    
    private ValueAnimator.AnimatorUpdateListener createFlingListener(
            DragLayer dragLayer, final DragObject dragObject, PointF vel, long startTime,
            int duration, ViewConfiguration configuration) {
        Rect from = new Rect();
        // The starting rect is the drag view's bounds in drag-layer coordinates.
        dragLayer.getViewRectRelativeToSelf(dragObject.dragView, from);
        return new FlingUpdateListener(dragLayer, vel, from, startTime, shrinkFactor);
    }

    private ValueAnimator.AnimatorUpdateListener createTrashFlingListener(
            final DragLayer dragLayer, final DragObject dragObject, final PointF vel,
            ViewConfiguration configuration) {
        Rect to = com.common.DropTargetUtils.getIconRect(dragObject.dragView.getMeasuredWidth(),
        		dragObject.dragView.getMeasuredHeight(), 
                    trashDrawable.getIntrinsicWidth(), trashDrawable.getIntrinsicHeight(),
                    this);
        final Rect from = new Rect();
        dragLayer.getViewRectRelativeToSelf(dragObject.dragView, from);

        // yPos is the fling speed as a fraction of half the maximum fling velocity, capped at 1,
        // and endY moves up by that fraction of the distance to the top. Example: max 8000, speed
        // 2000 gives 0.5; with from.top 600, endY is -300, and with velocity (100,-400) the slope
        // is -4, so endX is 75.
        float yPos = Math.min(1.0f, Math.abs(vel.length()) / (configuration.getScaledMaximumFlingVelocity() / 2.0f));
        int endY = (int) (-1 * yPos * from.top);
        // With vel.x 0 the float slope is infinite and endX becomes 0; with a zero velocity it is
        // NaN, which the int cast also turns into 0.
        int endX = (int) (endY / (vel.y / vel.x));

        FlingAnimationListener listener = new FlingAnimationListener(this);
        return new TrashFlingListener(
            this,
            dragLayer,
            listener,
            from.left, from.left + endX, to.left, from.top, from.top + endY, to.top);
    }

    private void enableCrossFade() {
        // Nothing in this class assigns these, so an unset one is skipped.
        if (flingDrawable != null) flingDrawable.setCrossFadeEnabled(true);
        if (deleteDrawable != null) deleteDrawable.setCrossFadeEnabled(true);
        if (rejectDrawable != null) rejectDrawable.setCrossFadeEnabled(true);
        if (acceptDrawable != null) acceptDrawable.setCrossFadeEnabled(true);
    }

    private void startTrashTransition() {
        // Precondition: trashDrawable was set in onFinishInflate, or this throws.
        trashDrawable.startTransition(mTransitionDuration);
    }

    private void resetTrashTransition() {
        trashDrawable.resetTransition();
        // Restores the label colours captured in onFinishInflate.
        mText.setTextColor(textColors);
    }

    private void animateToTrashAndCompleteDrop(final DragObject d) {
        LogMi.i("DeleteDropTarget", "enter animateToTrashAndCompleteDrop");
        Launcher launcher = getLauncher();
        final DragLayer dragLayer = launcher.getDragLayer();

        Rect from = new Rect();
        dragLayer.getViewRectRelativeToSelf(d.dragView, from);

        // to is where the trash icon sits, sized by getIconRect from the drag view and the trash
        // drawable; it is then shifted right by half this view's width.
        Rect to = com.common.DropTargetUtils.getIconRect(d.dragView.getMeasuredWidth(),
        		d.dragView.getMeasuredHeight(), 
                    trashDrawable.getIntrinsicWidth(), trashDrawable.getIntrinsicHeight(),
                    this);

        // Manipulate the bounds
        to.offset(getWidth() / 2, 0);
        float scale = (float) to.width() / from.width();
       
    }

	@Override
	public void onDragMove(DragObject d, int x, int y, PointF dropDeltaCallback) {
        LogMi.i("DeleteDropTarget", "enter onFlingToDelete");
        // Clears any hover tint before the fling starts.
        d.dragView.setColor(0);
        d.dragView.prepareForFling();

        // getLauncher() is cast to Context, so the Launcher it returns must be a Context.
        ViewConfiguration config = ViewConfiguration.get((Context) getLauncher());
        final DragLayer dragLayer = getLauncher().getDragLayer();
        int duration = deleteDuration;

        // Create and start the animation
        long startTime = AnimationUtils.currentAnimationTimeMillis();
        // FlingEndAction serves as the interpolator, built with the same start time and duration
        // given to animateView.
        FlingEndAction interpolator = new FlingEndAction(this, startTime, duration);

        ValueAnimator.AnimatorUpdateListener updateCb = null;
        if (animationMode == MODE_DIRECT) {
            updateCb = createTrashFlingListener(dragLayer, d, dropDeltaCallback, config);
        } else if (animationMode == MODE_ANIMATED) {
            updateCb = createFlingListener(dragLayer, d, dropDeltaCallback,
                                        startTime, duration, config);
        }

        dragLayer.animateView(d.dragView, updateCb, duration, interpolator,
            null, 0, null);
	}

    @Override
    public boolean acceptsDrop(DragObject d) {
        return true;
    }

    @Override
    public void resetDropState() {
        super.resetDropState();
        // Marks the target inactive, so isDropEnabled returns false until something sets mActive
        // again.
        mActive = false;
    }

    @Override
    public void onDrop(DragObject d) {
        animateToTrashAndCompleteDrop(d);
    }

    @Override
    public void onDragEnter(DragObject d) {
        super.onDragEnter(d);

        ((View) getParent()).setBackgroundResource(R.drawable.delete_target_bg);
        startTrashTransition();
    }

    @Override
    public void onDragExit(DragObject d) {
        super.onDragExit(d);

        // View.setBackground exists only from API 16, so older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		    ((ViewGroup) getParent()).setBackground(null);
		}else{
		    ((ViewGroup) getParent()).setBackgroundDrawable(null);
		}

	    // A completed drag keeps the hover tint on the drag view instead of resetting the trash
	    // transition and label colour.
	    if (!d.dragComplete) {
	        resetTrashTransition();
	    } else {
	        d.dragView.setColor(mHoverColor);
	    }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Get the text view
	    mText = (TextView) findViewById(R.id.delete_target_text);
	    // Saved so resetTrashTransition can restore the label colours after a drag leaves.
	    textColors = mText.getTextColors();
	    mHoverColor = getResources().getColor(R.color.delete_target_hover_tint);

        // Get the drawables
        enableCrossFade();
	    // Whichever compound drawable comes first on the label becomes trashDrawable, and it must
	    // be a TransitionDrawable or the cast fails.
	    trashDrawable = (TransitionDrawable) getCurrentDrawable();
        orientation = getResources().getConfiguration().orientation;
    }
}
