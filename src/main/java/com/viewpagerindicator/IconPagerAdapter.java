/*
 * Lets TabPageIndicator ask a pager's adapter for one icon resource per page.
 */
package com.viewpagerindicator;

/**
 * A pager adapter that gives each page an icon as well as its title.
 */
public interface IconPagerAdapter {

    /**
     * Drawable resource of the icon of the page at index (0 = no icon).
     */
    int getIconResId(int index);

    int getCount();
}
