package com.chad.library.adapter.base.provider;

import android.content.Context;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Base for one kind of row, typed by item T and holder V. Subclasses bind the row in convert and
 * handle the clicks registered there.
 */
public abstract class BaseItemProvider<T, V extends BaseViewHolder> {
    /**
     * These fields are public and never set in this class. They stay null until something outside
     * assigns them.
     */
    public Context mContext;
    public List<T> mData;

    /**
     * @param helper A fully initialized helper.
     * @param item   The item that needs to be displayed.
     */
    public abstract void convert(V helper, T item, int position);

    /**
     * click event should use helper.addOnClickListener(id) in convert at first
     *
     * @param helper
     * @param data
     * @param position
     */
    public abstract void onClick(V helper, T data, int position);

    /**
     * long click event should use helper.addOnLongClickListener(id) in convert at first
     *
     * @param helper
     * @param data
     * @param position
     * @return true if you have consumed the long click operation
     */
    public abstract boolean onLongClick(V helper, T data, int position);
}
