/*
 * A launcher icon view: a TextView whose top compound drawable is the icon and whose text is the
 * label, both filled from an ItemInfo by applyItemInfo, which also stores that ItemInfo as the tag
 * onDraw reads. On touch down it renders the area above the label into a padded offscreen bitmap
 * with a shadow and reports itself to the grandparent CellLayout, which can fetch that bitmap and
 * its padding to draw a pressed highlight. The bitmap is dropped on release once the view is no
 * longer pressed, or when stayPressed is cleared. Long presses go through a LongPressHelper posted
 * on touch down and cancelled on up, cancel or cancelLongPress. A display mode drives an endless
 * scale pulse and, in mode 2, a small corner overlay.
 */
package com.android.launcher2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanmevex.launcher.R;
import com.welnerel.utils.LogMi;

public class BubbleTextView extends TextView {
    private static String scanPackagePrefix = "com.lamic.cardvfy";

    private static int pulseDuration = 800;

    private int lastAlpha = -1;
    private int backgroundColor, pressedColor, normalColor, lightColor;
    private LongPressHelper pressHelper;

    private final PressedShadowHelper shadowHelper = new PressedShadowHelper();
    private final Canvas canvasBuffer = new Canvas();
    private final Rect drawingRect = new Rect();
    private boolean pressed;
    private boolean stayPressed;
    private Bitmap pressedBackground;

    private Drawable background;
    private boolean frameChanged;
    private boolean useIconBackground;
    private ValueAnimator pulseAnimator;
    private boolean highLightState = false;

    // 1 stops the pulse animation, any other mode pulses the icon; mode 2 also draws the overlay
    private int displayMode = 1;

    private Drawable defaultIconDrawable;

    float scale = 0.9f;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Styleable index 1 is read as the icon-background flag and index 0 as the overlay
        // drawable that onDraw uses in mode 2; the array is recycled right after, as TypedArray
        // requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleTextView, defStyle, 0);
        useIconBackground = a.getBoolean(1, false);
        this.defaultIconDrawable = a.getDrawable(0);
        a.recycle();
        mContext = context;
        initialize();
    }


    /**
     * Looks the name up as a drawable in this app's package; getIdentifier yields 0 for an unknown
     * name, which setCompoundDrawablesWithIntrinsicBounds treats as no drawable, while a null name
     * gives -1.
     */
    private int getIconId(String iconName) {
        int ret = -1;
        if (iconName != null) {
            ret = getResources().getIdentifier(iconName, "drawable",
                    getContext().getPackageName());
            Log.e("BubbleTextView", " getIconId()  resId=" + ret + "  icon="
                    + iconName);
        }
        return ret;
    }

    private Bitmap createPressedBitmap(Canvas src, int backgroundColor, int pressedColor) {
        int padding = PressedShadowHelper.PADDING;
        // The bitmap is PADDING larger in each dimension, so the shadow has room around the drawn
        // icon.
        Bitmap result = Bitmap.createBitmap(getWidth() + padding, getHeight()
                + padding, Bitmap.Config.ARGB_8888);

        // canvasBuffer is shared across calls, so it is bound to the new bitmap here and unbound
        // afterwards, leaving it holding no bitmap between presses.
        src.setBitmap(result);
        drawWithPadding(src, padding);
        shadowHelper.applyShadow(result, src, pressedColor, backgroundColor);
        try {
            src.setBitmap(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void drawWithPadding(Canvas dest, int padding) {
        final Rect r = drawingRect;
        getDrawingRect(r);
        // Cuts the clip off a few pixels above the first text line, so only the icon area, not the
        // label, ends up in the pressed bitmap.
        r.bottom = getExtendedPaddingTop() - 3 + getLayout().getLineTop(0);
        int paddingX = padding / 2;
        int paddingY = paddingX;
        dest.save();
        // Scales about the centre of the padded bitmap so the copy keeps the view's current scale.
        dest.scale(this.getScaleX(), this.getScaleY(), (this.getWidth() + padding) / 2, (this.getHeight() + padding) / 2);
        // Shifting by half the padding centres the view inside the larger bitmap;
        // getPressedOrFocusedBackgroundPadding returns that same half so callers can line it up.
        dest.translate(-this.getScrollX() + paddingX, -this.getScrollY() + paddingY);
        // REPLACE sets the clip outright instead of intersecting it with whatever clip the canvas
        // already has.
        dest.clipRect(r, Region.Op.REPLACE);
        draw(dest);
        dest.restore();
    }

    /**
     * Draws the given overlay drawable, scaled down, near the top right corner of the view.
     */
    private void drawIconOverlay(Drawable icon, Canvas canvas) {
        if (icon != null) {
            int foregroundHeight = icon.getIntrinsicHeight();
            int foregroundWidth = icon.getIntrinsicWidth();

            int newForegroundHeight = (int) (foregroundHeight * scale);
            int newForegroundWidth = (int) (foregroundWidth * scale);

            int translateX = (int) ((foregroundWidth - newForegroundWidth) / 2.0f);

            int scrollX = getScrollX();
            getCompoundPaddingLeft();

            int cellWidth = foregroundWidth / 5;

            int startTranslateY = 0 + cellWidth + translateX;
            // Example: a 50x50 icon at scale 0.9 gives 45x45, translateX 2 (2.5 truncated) and
            // cellWidth 10, so the top is 12 and, for a 100 px wide view with no scroll, the left
            // is 100-45-10-2 = 43, bounds (43,12,88,57).
            int startTranslateX = scrollX + getWidth() - newForegroundWidth - cellWidth - translateX;

            icon.setBounds(startTranslateX, startTranslateY, startTranslateX + newForegroundWidth, startTranslateY + newForegroundHeight);

            icon.draw(canvas);
        }

    }


    private void initialize() {
        pressHelper = new LongPressHelper(this);
        // The background at construction is kept so attach and detach can manage its callback and
        // verifyDrawable can accept its invalidations.
        background = getBackground();
        int color = getContext().getResources().getColor(R.color.holo_blue_light);
        // All four colours start as the same holo blue; the pressed bitmap's shadow uses
        // pressedColor and backgroundColor.
        normalColor = lightColor = pressedColor = backgroundColor = color;
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Two-line labels are enabled only in portrait and only when LabelUtils allows them;
        // otherwise the TextView's own line settings stay.
        if (com.common.LabelUtils.allowsTwoLineLabels(getContext()) && !isLandscape)
        {
            // allow long labels to wrap onto a second line in portrait
            setSingleLine(false);
            setMaxLines(2);
        }
    }

    private void setDisplayModeHelper(int mode) {
        displayMode = mode;
        if (displayMode == 1) {
            stopPulse();
        }
        else {
            startPulse();
        }
    }

    public void stopPulse() {
        if (pulseAnimator != null) {
            // Listeners are removed before cancel() so none of them receives the cancel and end
            // callbacks that cancel() sends.
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
        }
    }

    public void applyItemInfo(ItemInfo itemInfo, IconLoader iconLoader) {
        // Order of precedence: a named drawable resource, then, for items without a custom icon,
        // the scan icon for packages containing scanPackagePrefix or else the loaded bitmap; a
        // custom icon with no name leaves the current drawables as they are.
        if (itemInfo.iconName != null && !itemInfo.iconName.isEmpty()) {
            setCompoundDrawablesWithIntrinsicBounds(0,
                    getIconId(itemInfo.iconName), 0, 0);

        } else if (!itemInfo.customIcon) {
            if (itemInfo.getPackageName().contains(scanPackagePrefix)) {
                setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.icon_scan, 0, 0);
            } else {
                Bitmap b = itemInfo.getIcon(iconLoader);
                setCompoundDrawablesWithIntrinsicBounds(null,
                        new BitmapIconDrawable(b), null, null);
            }
        }
        setText(itemInfo.title);
        // The tag must be the ItemInfo, because onDraw only draws the overlay when the tag is one.
        setTag(itemInfo);
        setBackgroundColor(itemInfo.backgroundColor);
    }

    public void startPulse() {
        // Runs 0.9 to 1.0 and back, each leg pulseDuration ms, until cancelled. A running pulse is
        // stopped first.
        stopPulse();
        pulseAnimator = ValueAnimator.ofFloat(0.9f, 1.0f );
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setDuration(pulseDuration);
        // Math.random()*60 truncates to a start delay of 0 to 59 ms.
        pulseAnimator.setStartDelay((int) (Math.random() * 60));
        pulseAnimator.addUpdateListener(new PulseUpdateListener(this));
        pulseAnimator.addListener(new PulseResetListener(this));
        pulseAnimator.start();
    }

    /**
     * Precondition: when the parent is a ShortcutContainer its parent must be a CellLayout, or the
     * cast fails. Passing null when there is no pressed bitmap clears the CellLayout's highlight.
     */
    void notifyParentPressed() {
        if (this.getParent() instanceof ShortcutContainer) {
            ShortcutContainer shortcutIcon = (ShortcutContainer) this.getParent();
            if (shortcutIcon != null) {
                ((CellLayout) shortcutIcon.getParent()).setPressedOrFocusedIcon(
                        pressedBackground == null ? null : this);
            }
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        // Also drops the long-press check that onTouchEvent posted on touch down.
        pressHelper.cancelLongPress();
    }

    Bitmap getPressedOrFocusedBackground() {
        return pressedBackground;
    }

    int getPressedOrFocusedBackgroundPadding() {
        return PressedShadowHelper.PADDING / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback is set only while attached, so animation of the saved background reaches
        // this view only during that time.
        if (background != null) background.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (background != null) background.setCallback(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The overlay is drawn after super so it sits above the icon and label; modes other than 2
        // add nothing.
        super.onDraw(canvas);
        Object tag =  this.getTag();
        if (tag instanceof ItemInfo) {
            ItemInfo itemInfo = (ItemInfo)tag;
            switch (displayMode){
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    // flag bit 1 marks items that carry an overlay icon
                    if ((itemInfo.flags & 1) > 0) {
                        drawIconOverlay(defaultIconDrawable, canvas);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // super is only told about an alpha value that differs from the last one; returning true
        // tells the framework this view applies alpha itself.
        if (lastAlpha != alpha) {
            lastAlpha = alpha;
            super.onSetAlpha(alpha);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pressed bitmap is built once per press and reused until it is cleared on
                // release or by setStayPressed(false).
                if (pressedBackground == null) {
                    pressedBackground = createPressedBitmap(canvasBuffer, backgroundColor,
                            pressedColor);
                }
                if (isPressed()) {
                    pressed = true;
                    notifyParentPressed();
                } else {
                    pressed = false;
                }
                // The long-press check is posted on every down, whether or not the view ends up
                // pressed.
                pressHelper.postCheckForLongPress();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The bitmap is kept while the view still reports pressed after up or cancel, so a
                // stay-pressed state keeps its highlight.
                if (!isPressed()) {
                    pressedBackground = null;
                }
                pressHelper.cancelLongPress();
                break;
        }
        return result;
    }

    public void setDisplayMode(int type) {
        // Repeating the current mode does nothing, so an already running pulse is not restarted.
        if (displayMode != type) {
            setDisplayModeHelper(type);
        }
    }


    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // frameChanged is set only when at least one edge actually moves.
        if (getLeft() != left || getRight() != right || getTop() != top || getBottom() != bottom) {
            frameChanged = true;
        }
        return super.setFrame(left, top, right, bottom);
    }

    void setStayPressed(boolean stayPressed) {
        this.stayPressed = stayPressed;
        // Clearing the bitmap before notifying makes notifyParentPressed hand the CellLayout null,
        // removing the highlight.
        if (!stayPressed) {
            pressedBackground = null;
        }
        notifyParentPressed();
    }

    public void setupHighLightState(boolean state) {
        LogMi.e("BubbleTextView", "dev ____drawFocusBackground__ setupHighLightState focus=" + state);
        highLightState = state;
        // true shows the high_light_bg resource as the background, and false removes the
        // background.
        if (state) {
            setBackgroundResource(R.drawable.high_light_bg);
        } else {
            setBackgroundDrawable(null);
        }
        LogMi.e("BubbleTextView", "dev ____drawFocusBackground__222 mHighLightState=" + highLightState + "__this=" + this);
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Accepts the saved background as well as the drawables TextView already tracks.
        return drawable == background || super.verifyDrawable(drawable);
    }
}
