/*
 * Hands every row of the list to one ListViewCallBacks, which builds or reuses the row view for a
 * CDataInfo item.
 */
package com.welnerel.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.common.CommonListAdapter;

/**
 * A CommonListAdapter whose rows come from callbacks taking CDataInfo items.
 */
public class CCommonListAdapter extends CommonListAdapter {

    public interface ListViewCallBacks {
        View updateViewInfo(CDataInfo commonDTO, int pos, View itemView, ViewGroup parent);
    }

    private ListViewCallBacks cListViewCallBacks;

    public CCommonListAdapter(Context context) {
        super(context);
    }

    public void setListViewCallBacks(ListViewCallBacks listViewCallBacks) {
        this.cListViewCallBacks = listViewCallBacks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The callbacks must be set before the list draws rows, or this throws
        // NullPointerException. Every item must be a CDataInfo, or the cast fails. The convertView
        // passed on is a recycled row or null, so the callback must handle both.
        return cListViewCallBacks.updateViewInfo((CDataInfo) getItem(position), position, convertView, parent);
    }
}
