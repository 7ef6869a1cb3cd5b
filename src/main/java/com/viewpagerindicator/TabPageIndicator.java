/*
 * Builds one weighted TextView tab per pager page inside a horizontally scrolling row and keeps
 * the tabs' selected state in step with the pager. setViewPager registers the bar as the pager's
 * page listener and builds the tabs from the pager's adapter. Page changes reach selectTab and are
 * then passed on to the listener given through setOnPageChangeListener. Tabs are built only when
 * setViewPager or setTitlePosition is called, so the pager must already have its adapter, and
 * later changes to the page count show only after one of those calls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab bar for a ViewPager: one tab per page, showing the page's icon (when the adapter is an
 * IconPagerAdapter) and its title. Tapping a tab selects its page; the tab of the current page is
 * in the selected state (icon selectors and the title colour follow it).
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Holds exactly one tab per page in page order, so a child's index is its page number;
     * selectTab relies on this.
     */
    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Gets every pager callback after the bar has handled it, because the bar itself takes the
     * pager's listener slot.
     */
    private ViewPager.OnPageChangeListener mListener;
    /** 0 left, 1 top, 2 right, 3 bottom: see setTitlePosition. */
    private int mTitlePosition = 2;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to the view's width, which is what gives the zero-width, weight-1
        // tabs their equal shares.
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Where each tab's title sits beside its icon, numbered like TextView's compound drawables:
     * 0 left, 1 top, 2 right (the default), 3 bottom (title under the icon). The icon takes the
     * opposite side.
     */
    public void setTitlePosition(int titlePosition) {
        mTitlePosition = titlePosition;
        // The rebuild reads mViewPager's adapter, so before a pager is attached the new position
        // is only stored and used later.
        if (mViewPager != null) {
            notifyDataSetChanged();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaches from the old pager so that its page changes no longer move this bar's
            // selection.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        // With a plain PagerAdapter the tabs get text only.
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        // The first state set that matches wins: selected tabs take the clicked colour, and the
        // empty set catches every other state. With the order swapped, the empty set would always
        // match.
        ColorStateList textColor = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{getResources().getColor(com.welnerel.commonlibrary.R.color.bottom_bar_text_clicked_color),
                        getResources().getColor(com.welnerel.commonlibrary.R.color.black_666)});
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(textColor);
            tab.setText(adapter.getPageTitle(i));
            // An id of 0 means the page has no icon, and the tab stays text only.
            if (iconAdapter != null && iconAdapter.getIconResId(i) != 0) {
                Drawable[] drawables = new Drawable[4];
                // The icon goes opposite the title. Title 2 (right) puts it in slot (2+2)%4 = 0,
                // the left; title 3 (bottom) puts it in slot 1, the top. The other three slots
                // stay null.
                drawables[(mTitlePosition + 2) % 4] = getResources().getDrawable(iconAdapter.getIconResId(i));
                tab.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
            // Each listener captures its own final copy of the loop index, so every tab selects
            // its own page.
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // The rebuild dropped all selected states, so the current page's tab is marked again.
        selectTab(mViewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        // Exactly one tab ends up selected; a position past the last tab leaves none selected.
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            mTabLayout.getChildAt(i).setSelected(i == position);
        }
        if (position < mTabLayout.getChildCount()) {
            View tab = mTabLayout.getChildAt(position);
            // Centres the tab in the view. A tab at left 400 and width 200 in a 600-wide bar
            // scrolls to 400 - (600-200)/2 = 200; smoothScrollTo clamps values outside the scroll
            // range.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab selection updates before the outside listener hears about the page.
        selectTab(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
