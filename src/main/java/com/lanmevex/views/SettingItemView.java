/*
 * A settings row view that inflates a fixed layout into itself and configures it from custom XML
 * attributes in one pass of the constructor. The title and right-hand text are always set. The
 * summary, right icon, right text, left icon and reminding icon are each shown or hidden by a
 * boolean attribute. The setters afterwards change text, images or the reminding icon on the
 * children bound there.
 */
package com.lanmevex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmevex.launcher.R;

public class SettingItemView extends RelativeLayout {

	private ImageView left_icon;
	private TextView item_title;
	private TextView item_summary;
	private ImageView right_icon;
	private TextView right_text;
	private ImageView reminding_icon;

	public SettingItemView(Context context) {
		this(context, null);
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
		// The caller's defStyle is not used, and the superclass always receives
		// R.style.SettingItemViewStyle.
		super(context, attrs, R.style.SettingItemViewStyle);
		// Passing attachToRoot as true places the layout's views under this RelativeLayout, so the
		// findViewById calls below find them among its children.
		LayoutInflater.from(context).inflate(R.layout.setting_item_view, this, true);

		item_title = (TextView) findViewById(R.id.item_titile);
		item_summary = (TextView) findViewById(R.id.item_summary);
		right_text = (TextView) findViewById(R.id.right_text);
		left_icon = (ImageView) findViewById(R.id.left_icon);
		right_icon = (ImageView) findViewById(android.support.v4.R.id.right_icon);
		reminding_icon = (ImageView) findViewById(R.id.reminding_icon);

		// 从属性集中获得定义的属性,与attrs.xml中的declare-styleable对应
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);
		// 设置item标题
		String titleStr = a.getString(R.styleable.SettingItemView_item_title);
		item_title.setText(titleStr);
		// 设置右边的文字
		String right_text_str = a.getString(R.styleable.SettingItemView_item_right_text);
		right_text.setText(right_text_str);

		// 设置是否显示小标题
		boolean show_summary = a.getBoolean(R.styleable.SettingItemView_is_show_summary, false);
		if (show_summary) {
			// 获得小标题文字,并给标题显示文字赋值
			String summary_str = a.getString(R.styleable.SettingItemView_item_summary);
			item_summary.setText(summary_str);
			item_summary.setVisibility(View.VISIBLE);
		} else {
			item_summary.setVisibility(View.GONE);
		}
		// 对标题右边的图标是否显示进行设置
		boolean show_switch = a.getBoolean(R.styleable.SettingItemView_is_show_switch, false);
		// If both is_show_switch and is_show_right_text are true, the later right-text block wins,
		// leaving right_text visible and right_icon gone.
		if (show_switch) {
			Drawable drawable = a.getDrawable(R.styleable.SettingItemView_switch_off_bg_res);
			if (drawable != null) {
				right_icon.setImageDrawable(drawable);
			}
			// 设置右边是否为开关的图标
			right_icon.setVisibility(View.VISIBLE);
			right_text.setVisibility(View.GONE);
		} else {
			right_icon.setVisibility(View.GONE);
		}

		// 如果set xml文件中设置了是否显示右边text文字并设置为true,则在右边显示文字内容
		boolean show_right = a.getBoolean(R.styleable.SettingItemView_is_show_right_text, false);
		if (show_right) {
			right_text.setVisibility(View.VISIBLE);
			right_icon.setVisibility(View.GONE);
		} else {
			right_text.setVisibility(View.GONE);
		}

		// Unlike the other flags, the left icon is shown by default when is_show_left_icon is
		// absent.
		boolean show_left = a.getBoolean(R.styleable.SettingItemView_is_show_left_icon, true);
		if (show_left) {
			Drawable drawable = a.getDrawable(R.styleable.SettingItemView_left_icon);
			if (drawable != null) {
				left_icon.setImageDrawable(drawable);
			}
			left_icon.setVisibility(View.VISIBLE);
		} else {
			left_icon.setVisibility(View.GONE);
		}

		boolean showRemindingIcon = a.getBoolean(R.styleable.SettingItemView_is_show_reminding_icon, false);
		if (showRemindingIcon) {
			reminding_icon.setVisibility(View.VISIBLE);
		} else {
			reminding_icon.setVisibility(View.GONE);
		}
		// 最后别忘了释放资源
		a.recycle();
	}

	public void setShowRemindingIcon(boolean set) {
		if (set) {
			reminding_icon.setVisibility(View.VISIBLE);
		} else {
			reminding_icon.setVisibility(View.GONE);
		}
	}

	public void setTitle(int resId) {
		item_title.setText(resId);
	}

	public void setTitle(CharSequence cs) {
		item_title.setText(cs);
	}

	/**
	 * Setting the summary text does not make it visible, so if is_show_summary was false it stays
	 * GONE.
	 */
	public void setSummary(int resId) {
		item_summary.setText(resId);
	}

	public void setSummary(CharSequence cs) {
		item_summary.setText(cs);
	}

	/**
	 * Changes the image only, so the icon stays hidden unless the switch attribute showed it and
	 * the right-text attribute did not.
	 */
	public void setRightIconImageResource(int resId) {
		right_icon.setImageResource(resId);
	}

	public void setRightText(int resId) {
		right_text.setText(resId);
	}

	/**
	 * Returns the bound ImageView itself, so callers can change its image or visibility directly.
	 */
	public ImageView getLeftIcon() {
		return left_icon;
	}
}
