/*
 * Base drop target for a button-like FrameLayout that holds a TextView in mText, which a subclass
 * must assign before getCurrentDrawable is called. It accepts drops only while mActive is set and
 * the view is shown. Entering a drag tints the dragged view with mHoverColor and leaving resets
 * the tint to 0. Its hit rectangle reaches mDragPadding pixels below the view. As a
 * DropTargetDelegate it accepts nothing and offers no delegate, and the drop and drag-over hooks
 * are empty for subclasses to override.
 */
package com.android.launcher2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmevex.launcher.Launcher;
import com.lanmevex.launcher.R;

public class ButtonDropTarget extends FrameLayout implements DropTarget, DropTargetDelegate {
    protected TextView mText;

    protected boolean mActive;

    protected int mHoverColor = 0;

    // Drag padding for larger touch targets
    private int mDragPadding;

    // Animation
    protected final int mTransitionDuration;

    public ButtonDropTarget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources r = getResources();
        // mTransitionDuration is final and read once here, so subclasses use it as the length of
        // their background transitions.
        mTransitionDuration = r.getInteger(R.integer.config_dropTargetBgTransitionDuration);

        mDragPadding = r.getDimensionPixelSize(R.dimen.drop_target_drag_padding);
    }

    @Override
    public void onDragMove(DragObject d, int x, int y, PointF dropDeltaCallback) {

    }

    @Override
    public void getLocationInDragLayer(int[] loc) {
        getLauncher().getDragLayer().getLocationInDragLayer(this, loc);
    }

    @Override
    public boolean isDropEnabled() {
        // Both conditions are needed: an active target that is hidden, or a visible one that is
        // not active, takes no drops.
        return mActive && isShown();
    }

    // DropTargetDelegate implementation
    @Override
    public boolean acceptsDrop(DragObject d) {
        return false;
    }

    @Override
    public void resetDropState() {

    }

    @Override
    public void onDrop(DragObject d) {

    }

    @Override
    public void onDragEnter(DragObject d) {
        // mHoverColor stays 0 unless a subclass sets it, and 0 is also the value onDragExit
        // restores.
        d.dragView.setColor(mHoverColor);
    }

    @Override
    public void onDragOver(DragObject d) {

    }

    @Override
    public void onDragExit(DragObject d) {
        d.dragView.setColor(0);
    }

    @Override
    public DropTargetDelegate getDropTargetDelegate(DragObject d) {
        return null;
    }

    protected Drawable getCurrentDrawable() {
        // Return the first compound drawable that is set
        Drawable[] drawables = mText.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right, bottom, so a left drawable wins over a
        // top one; null comes back when none is set.
        for (int i = 0; i < drawables.length; ++i) {
            if (drawables[i] != null) {
                return drawables[i];
            }
        }
        return null;
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Only the bottom edge grows, so a drag slightly below the button still counts as over it.
        outRect.bottom += mDragPadding;
    }

    public Launcher getLauncher() {
        return LauncherApplication.getLauncher();
    }
}
