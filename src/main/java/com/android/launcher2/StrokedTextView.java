/*
 * Draws its text with an outline by painting into a bitmap the size of the view and copying that
 * bitmap to the screen. onSizeChanged creates the bitmap and marks it dirty, onTextChanged marks
 * it dirty, and onDraw repaints the bitmap only while dirty, so unchanged frames reuse it. When
 * the view has no area the bitmap is null and plain TextView drawing is used.
 */
package com.android.launcher2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmevex.launcher.R;

public class StrokedTextView extends TextView {
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    private Bitmap bitmap;
    private final Canvas bitmapCanvas = new Canvas();
    private final Paint strokePaint = new Paint();
    private boolean dirty;

    public StrokedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextView, defStyle, 0);
        // Styleable index 0 is the stroke color (black by default), index 2 the stroke width (0 by
        // default) and index 1 the fill color (white by default).
        this.strokeColor = a.getColor(0, Color.BLACK);
        this.strokeWidth = a.getFloat(2, 0.0f);
        this.fillColor = a.getColor(1, Color.WHITE);
        a.recycle();
        this.dirty = true;
        this.strokePaint.setAntiAlias(true);
        // FILL_AND_STROKE makes the first, wide pass paint each glyph grown by the stroke width,
        // which the fill pass then covers, leaving only the outline showing.
        this.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            Drawable[] drawables;
            if (dirty) {
                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                String text = getText().toString();
                Rect bound = new Rect();
                Paint paint = getPaint();
                int textWidth = (int) (paint.measureText(text));
                paint.getTextBounds("x", 0, 1, bound);
                // The text is right-aligned inside the right padding, and the baseline is placed
                // by the height of "x": with h 40 and an x height of 10 it is y 25, which centers
                // lowercase letters.
                int x = w - getPaddingRight() - textWidth;
                int y = (bound.height() + h) / 2;
                bitmapCanvas.setBitmap(bitmap);
                // Clearing first keeps text and drawables from earlier repaints out of the new
                // image.
                bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                int left = getPaddingLeft();
                int top = getPaddingTop();
                drawables = getCompoundDrawables();
                // Every compound drawable is drawn at the top-left padding corner at its intrinsic
                // size, whichever side it was set on.
                for (int i = 0; i < drawables.length; i++) {
                    if (drawables[i] != null) {
                        drawables[i].setBounds(left, top, left + drawables[i].getIntrinsicWidth(), top + drawables[i].getIntrinsicHeight());
                        drawables[i].draw(bitmapCanvas);
                    }
                }

                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setColor(strokeColor);
                strokePaint.setTextSize(getTextSize());
                // This stroke pass uses the configured width; the fill pass below uses width 0 at
                // the same position and covers the glyph interiors.
                bitmapCanvas.drawText(text, x, y, strokePaint);

                strokePaint.setStrokeWidth(0);
                strokePaint.setColor(fillColor);
                bitmapCanvas.drawText(text, x, y, strokePaint);
                dirty = false;
            }
            // Only the cached bitmap is copied here, so drawing after the first dirty frame costs
            // one bitmap copy.
            canvas.drawBitmap(bitmap, 0, 0, this.strokePaint);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new bitmap matching the new size is made each time; a size of zero in either direction
        // gives null, which makes onDraw fall back to the plain TextView drawing.
        if (width > 0 && height > 0) {
            dirty = true;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = null;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // The cache is marked stale so the next onDraw repaints it with the new text.
        dirty = true;
    }
}
