/*
 * A LinearLayout with no behavior of its own. Each of its three constructors passes its arguments
 * unchanged to the matching LinearLayout constructor, so it can be inflated from XML or built in
 * code.
 */
package com.lanmevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CollectBarView extends LinearLayout {

	public CollectBarView(Context context) {
		super(context);
	}

	public CollectBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollectBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
