/*
 * Inflates the top_bar layout into this RelativeLayout and keeps the four child views for the
 * setters and getters to work on. The show flags from XML are read once in the constructor; after
 * that, visibility, texts and click listeners change only through the methods. The getters hand
 * out the buttons themselves for anything the setters don't cover.
 */
package com.welnerel.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnerel.commonlibrary.R;

/**
 * Title bar: a left image button, the title, a right text button and a right image button.
 * Attributes (styleable TobBar): showLeftButton (default true), showRightButton (default true),
 * showRightImgButton (default false).
 */
public class TopBar extends RelativeLayout {

    private ImageButton leftBtn;
    private Button rightBtn;
    private ImageButton rightImgBtn;
    private TextView titleTxt;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's views its children, which the findViewById
        // calls below need; they must come after the inflate.
        LayoutInflater.from(context).inflate(R.layout.top_bar, this, true);
        leftBtn = (ImageButton) findViewById(R.id.topBarLeftBtn);
        rightBtn = (Button) findViewById(R.id.topBarRightBtn);
        rightImgBtn = (ImageButton) findViewById(R.id.topBarRightImgBtn);
        titleTxt = (TextView) findViewById(R.id.topBarTitle);

        // The styleable is named TobBar in the resources, and the attribute indexes carry the same
        // prefix.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TobBar);
        boolean showLeft = a.getBoolean(R.styleable.TobBar_showLeftButton, true);
        boolean showRight = a.getBoolean(R.styleable.TobBar_showRightButton, true);
        boolean showRightImg = a.getBoolean(R.styleable.TobBar_showRightImgButton, false);
        // All three values are read before the TypedArray goes back to the pool.
        a.recycle();

        // GONE, not INVISIBLE, so a hidden button frees its space for the title. The left button
        // has no visibility setter; only XML decides it.
        leftBtn.setVisibility(showLeft ? View.VISIBLE : View.GONE);
        // Uses the same setters callers use later, so XML and code give the same result.
        setShowRightBtn(showRight);
        setShowRightImgBtn(showRightImg);
    }

    public ImageButton getLeftButton() {
        return leftBtn;
    }

    public Button getRightBtn() {
        return rightBtn;
    }

    public ImageButton getRightImgBtn() {
        return rightImgBtn;
    }

    public void setLeftBtnClickListener(View.OnClickListener listener) {
        leftBtn.setOnClickListener(listener);
    }

    public void setRightBtnClickListener(View.OnClickListener listener) {
        rightBtn.setOnClickListener(listener);
    }

    public void setRightBtnText(int resId) {
        rightBtn.setText(resId);
    }

    public void setShowRightBtn(boolean show) {
        rightBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowRightImgBtn(boolean show) {
        rightImgBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The int overload treats its argument as a string resource id, so passing a number to show
     * would look up a resource.
     */
    public void setTitle(int resId) {
        titleTxt.setText(resId);
    }

    public void setTitle(String title) {
        titleTxt.setText(title);
    }
}
