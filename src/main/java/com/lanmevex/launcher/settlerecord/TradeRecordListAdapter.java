/*
 * Supplies BsumModel rows to a RecyclerView. The owner adds or clears models and then refreshes
 * the view. Each row is inflated from the platform's two-line list layout and bound by
 * BclienViewHolder, which also receives the click callback.
 */
package com.lanmevex.launcher.settlerecord;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanmevex.launcher.settlerecord.model.BsumModel;
import com.lanmevex.launcher.settlerecord.view.BclienViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows of merchant summaries. addAll and clear only change the list; the caller calls
 * notifyDataSetChanged.
 */
public class TradeRecordListAdapter extends RecyclerView.Adapter<BclienViewHolder> {

    private final Context context;
    private final BclienViewHolder.HLOnclickCallback callback;
    /**
     * Owned by the adapter. addAll copies the element references in, so later changes to the
     * caller's collection do not show up here.
     */
    private final List<BsumModel> items = new ArrayList<BsumModel>();

    public TradeRecordListAdapter(Context context, BclienViewHolder.HLOnclickCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void addAll(Collection<BsumModel> models) {
        items.addAll(models);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public BclienViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself. parent is still
        // passed so that its layout params apply.
        return new BclienViewHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false), callback);
    }

    @Override
    public void onBindViewHolder(BclienViewHolder holder, int position) {
        // position is within getItemCount, provided every change to the list is followed by a
        // notify before the next bind.
        holder.setData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
