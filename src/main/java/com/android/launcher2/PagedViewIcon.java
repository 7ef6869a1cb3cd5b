/*
 * A launcher icon view that is also a Checkable: its alpha, background and corner badges follow a
 * numeric display mode, a checked flag and an IconInfo held in the view tag. Checking goes through
 * setCheckedWithAnimation, which fades alpha toward mCheckedAlpha and, outside modes 1 and 10,
 * swaps the background by the tag's highLighted flag. drawableStateChanged dims the view while
 * pressed and restores the checked alpha on release. onDraw paints an optional rounded highlight
 * behind the text, then a mode-dependent corner badge and an optional top-right checked or
 * unchecked badge.
 */
package com.android.launcher2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.lanmevex.launcher.R;

public class PagedViewIcon extends TextView implements Checkable {
    /**
     * Nothing shown sets this to true; while false, releasing a press restores the checked alpha
     * instead of 1.
     */
    private boolean mFixedAlpha = false;
    private boolean mChecked;
    private ObjectAnimator mAlphaAnimator;
    /**
     * Alpha used while checked; stays 1.0 unless the fade-alpha config integer is positive.
     */
    private float mCheckedAlpha = 1.0f;
    private static String ACTION_CARD_VERIFY = "com.lamic.cardvfy";
    private OnPressListener mPressListener;
    private int mFadeInDuration;
    private int mFadeOutDuration;
    
    /**
     * Mode 1 and 10 mean no background; mode 9 shows check badges and leaves alpha alone; mode 2
     * shows the folder badge.
     */
    private int mDisplayMode = 1; 
    private boolean mHighLight = false;
    private Context mContext;
    private String mExtraTag = null;
    private int mDefaultPaddingTop; 
    private boolean mFolderStatus = false;
   
    private Drawable mFolderDrawable; 
    private Drawable mShortCutDrawable; 
    private Drawable mCheckedDrawable; 
    private Drawable mUnCheckedDrawable; 
    private boolean mWallPaper2013BothIcon = false;
    private boolean mWallpaperBothIconChecked = false;
    
    public PagedViewIcon(Context context) {
        this(context, null);
    }

    public PagedViewIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedViewIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.PagedViewIcon, defStyle, 0);
        
        // The four badge drawables come from styleable indices 0 to 3; any may be null, and each
        // draw helper skips a null one.
        mFolderDrawable = a.getDrawable(0);
        mShortCutDrawable = a.getDrawable(1);
        mCheckedDrawable = a.getDrawable(2);
        mUnCheckedDrawable = a.getDrawable(3);
        // Index 15 gives the top padding, or -1 when absent; it is kept so later background swaps
        // can restore it.
        mPaddingTop = a.getDimensionPixelSize(15, -1);
        mDefaultPaddingTop = mPaddingTop;
        a.recycle();
        Resources r = context.getResources();
        // The config value is on a 0 to 256 scale: 128 gives alpha 0.5. When it is 0 or less,
        // alpha stays 1.0 and both fade durations stay 0.
        if (r.getInteger(R.integer.config_dragAppsCustomizeIconFadeAlpha) > 0) {
            mCheckedAlpha = r.getInteger(R.integer.config_dragAppsCustomizeIconFadeAlpha) / 256f;
            mFadeInDuration = r.getInteger(R.integer.config_dragAppsCustomizeIconFadeInDuration);
            mFadeOutDuration = r.getInteger(R.integer.config_dragAppsCustomizeIconFadeOutDuration);
        }
    }
    
    private void drawHighLight(Canvas canvas) {
        // The rounded rectangle fills the whole view and is drawn before the text, so the label
        // and icon paint over it.
        if (mHighLight) {
            
            RectF rect = new RectF(0, 0, getWidth(), getHeight());
            
            Paint paint = new Paint();
            Resources resource = mContext.getResources();
            paint.setColor(resource.getColor(R.color.high_light_bg));
            
            float radius = (float) resource.getDimensionPixelSize(R.dimen.high_light_bg_radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

    }
    
    /**
     * Places the badge so its vertical center sits at the height of the top compound drawable,
     * flush with the right edge. With a 48 px top drawable and a 20 px badge, it spans y 38 to 58.
     * The top compound drawable must be set, since its height is read directly.
     */
    private void drawTopRight(Drawable drawable, Canvas canvas) {
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            int topPadding = getCompoundDrawables()[1].getIntrinsicHeight() - drawable.getIntrinsicHeight() / 2;
            
            
            int left = getScrollX() + getCompoundPaddingLeft() + getWidth() - drawable.getIntrinsicWidth();
            
            drawable.setBounds(left, topPadding, drawable.getIntrinsicWidth() + left, topPadding + drawableHeight);
            drawable.draw(canvas);
        }
    }
    
    /**
     * Pins the badge to the top, inset from the right edge by a quarter of its width. With width
     * 100, badge width 24, scrollX 0 and left padding 0, it spans x 70 to 94.
     */
    private void drawCorner(Drawable drawable, Canvas canvas) {
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            int topPadding = 0;
            
            int left = getScrollX() + getCompoundPaddingLeft() + getWidth() - drawable.getIntrinsicWidth() - drawable.getIntrinsicWidth() / 4;
            
            drawable.setBounds(left, topPadding, drawable.getIntrinsicWidth() + left, topPadding + drawableHeight);
            drawable.draw(canvas);
        }
        
    }
    
    /**
     * Modes 1 and 10 drop the background entirely; every other mode gets the edit-line background
     * and gets the saved top padding back, because a background can change the padding.
     */
    private void setDisplayModeHelper(int mode) {
     
        mDisplayMode = mode;
        
        if (mDisplayMode == 1 || mDisplayMode == 10) {
            setBackgroundDrawable(null);
        } else {
            setBackgroundResource(R.drawable.edit_line_bg);
            mPaddingTop = mDefaultPaddingTop;
        }
    
    }
    
    public void setCheckedWithAnimation(boolean checked, boolean animate) {
        // Repeating the current state does nothing, not even a redraw.
        if (mChecked != checked) {
            mChecked = checked;
            // In mode 9 the checked state is shown only by the badge that onDraw picks, so alpha
            // and background stay as they are and only the invalidate below runs.
            if (mDisplayMode != 9) {
                float destinationAlpha;
                int duration;
                // The tag must be an IconInfo here; its highLighted flag picks the background
                // outside modes 1 and 10.
                IconInfo info = (IconInfo) getTag();
                
                if (mChecked) {
                    destinationAlpha = mCheckedAlpha;
                    duration = mFadeInDuration;
                } else {
                    destinationAlpha = 1f;
                    duration = mFadeOutDuration;
                }
                
                if (info.highLighted && mDisplayMode != 1 && mDisplayMode != 10){
                    setBackgroundResource(R.drawable.high_light_bg);
                    mPaddingTop = mDefaultPaddingTop;
                } else if (!info.highLighted && mDisplayMode != 1 && mDisplayMode != 10) {
                    setBackgroundResource(R.drawable.edit_line_bg);
                    mPaddingTop = mDefaultPaddingTop;
                }
                
                // Any running fade is cancelled first so two animators never drive alpha at once;
                // the new one starts from the current alpha, so an interrupted fade carries on
                // without a jump.
                if (mAlphaAnimator != null) {
                    mAlphaAnimator.cancel();
                }
                
                if (animate) {
                    mAlphaAnimator = ObjectAnimator.ofFloat(this, "alpha", getAlpha(),
                            destinationAlpha).setDuration(duration);
                    mAlphaAnimator.start();                    
                } else {
                    setAlpha(destinationAlpha);
                }
            }
            // This redraw runs in every mode, so mode 9 repaints its checked or unchecked badge.
            invalidate();
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        
        super.drawableStateChanged();
        // A pressed icon drops to 0.4 alpha whatever its checked state. The listener is told on
        // every state change that finds the view pressed, not only once per press.
        if (isPressed()) {
            setAlpha(0.4f);
            if (mPressListener != null) {
                mPressListener.onPress(this);
            }
        } else {
            if (!mFixedAlpha) {
                // On release the alpha goes back to mCheckedAlpha when checked, or 1 when
                // unchecked. Mode 9 always gets 1.
                setAlpha(mDisplayMode != 9 ? (mChecked ? mCheckedAlpha : 1f) : 1f);
            } else {
                setAlpha(1f);
            }
        }

    }
    
    public String getExtraTag() {
        return mExtraTag;
    }
    
    @Override
    public boolean isChecked() {
        return mChecked;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the highlight sits under the text and compound drawables.
        drawHighLight(canvas);
        super.onDraw(canvas);
        Object tag = getTag();
        
        
        // Badges need an IconInfo tag; any other tag, or none, gives a plain icon.
        if (tag instanceof IconInfo) {
            
            IconInfo info = (IconInfo)tag;                 
            if (mDisplayMode == 1) {
                if (info.shortcut) {
                    drawCorner(mShortCutDrawable, canvas);
                }
            } else if (mDisplayMode == 2) {
                // Bit 0 of flags selects the folder badge, and setFolderStatus(true) hides it.
                if (((info.flags & 1) > 0) && !mFolderStatus) {
                    drawCorner(mFolderDrawable, canvas);
                }
            } else if (mDisplayMode == 9) {
                if (mChecked) {
                    drawCorner(mCheckedDrawable, canvas);
                } else {
                    drawCorner(mUnCheckedDrawable, canvas);
                }
            }
            
            
            
            // This badge is independent of the display mode and sits over the top drawable instead
            // of in the corner.
            if (mWallPaper2013BothIcon) {
                if (mWallpaperBothIconChecked) {
                    drawTopRight(mCheckedDrawable, canvas);
                } else {
                    drawTopRight(mUnCheckedDrawable, canvas);
                }
            }
        }
    }
    
    @Override
    public void setChecked(boolean checked) {
        // Checkable callers always get the animated fade.
        setCheckedWithAnimation(checked, true);
    }
    
    /**
     * Setting the mode it already has does nothing, so a background or padding set elsewhere is
     * kept.
     */
    public void setDisplayMode(int mode) {
        if (mDisplayMode != mode) {
            setDisplayModeHelper(mode);
        }
    }
    
    public void setExtraTag(String tag) {
        mExtraTag = tag;
    }
    
    /**
     * No invalidate here; the folder badge changes on the next draw.
     */
    public void setFolderStatus(boolean folderStatus) {
        mFolderStatus = folderStatus;
    }
    
    public void setWallPaperBothIconChecked(boolean checked) {
        mWallpaperBothIconChecked = checked;
        invalidate();
    }
    
    /**
     * No invalidate here, unlike setWallPaperBothIconChecked; the badge appears on the next draw.
     */
    public void setWallPaperBothIcon(boolean bothIcon) {
        mWallPaper2013BothIcon = bothIcon;
    }
    
    public void setupHighLightState(boolean highLight) {
        mHighLight = highLight;
        invalidate();
    }
    
    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
    
}
