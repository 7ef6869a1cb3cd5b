/*
 * Adapts a list of DataInfo items for an AdapterView and hands each row's view building to a
 * ListViewCallBacks, which setListViewCallBacks must supply before the first getView. Every
 * mutating method changes the held list in place or swaps it, then notifies observers so the view
 * redraws.
 */
package com.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonListAdapter extends BaseAdapter {

    public interface ListViewCallBacks {
        View updateViewInfo(DataInfo commonDTO, int pos, View itemView, ViewGroup parent);
    }

    private ListViewCallBacks listViewCallBacks;

    Context mContext;

    List<DataInfo> listItems;

    /**
     * Keeps the caller's list itself, not a copy; when StringUtils.isObjNotNull rejects it, an
     * empty ArrayList is used instead.
     */
    public CommonListAdapter(Context context, List<DataInfo> objects) {
        this.listItems = objects;
        if (StringUtils.isObjNotNull(objects)) {
            this.mContext = context;
        } else {
            listItems = new ArrayList<DataInfo>();
        }
    }

    public CommonListAdapter(Context context) {
        this.mContext = context;
        listItems = new ArrayList<DataInfo>();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return listViewCallBacks.updateViewInfo(getItem(position), position, convertView, parent);
    }

    public int getCount() {
        return StringUtils.hasChildren(listItems) ? listItems.size() : 0;
    }

    public DataInfo getItem(int position) {
        return listItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void removeItem(int position) {
        listItems.remove(position);
        notifyDataSetChanged();
    }

    public boolean hasStableIds() {
        // Ids are positions, which move to other items when the list changes.
        return false;
    }

    public void setListViewCallBacks(ListViewCallBacks listViewCallBacks) {
        this.listViewCallBacks = listViewCallBacks;
    }

    /**
     * Stores the given reference as is, so later changes the caller makes show up here; a null
     * list is replaced lazily by addItem or addItems.
     */
    public void setItems(List<DataInfo> items) {
        listItems = items;

        // 最终传递的参数是告诉adapter，数据源有变化，更新列表UI
        notifyDataSetChanged();
    }

    public void clearItems() {
        if (this.listItems != null) {
            this.listItems.clear();
            // Uses invalidated rather than changed, telling observers the old data is no longer
            // available rather than merely updated.
            this.notifyDataSetInvalidated();
        }
    }

    public void addItems(List<DataInfo> items) {
        if (this.listItems == null) {
            this.listItems = new ArrayList<DataInfo>();
        }
        this.listItems.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(DataInfo dto) {
        if (this.listItems == null) {
            this.listItems = new ArrayList<DataInfo>();
        }
        this.listItems.add(dto);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so edits made through it skip the notify calls above.
     */
    public List<DataInfo> getItems() {
        return listItems;
    }
}
