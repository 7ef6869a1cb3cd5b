/*
 * Binds a BsumModel to one list row and turns taps on the row into adapter positions. The
 * constructor finds the two text views once and installs the click listener. After that, setData
 * is called on every bind and only rewrites the texts, so a recycled holder keeps its listener and
 * callback.
 */
package com.lanmevex.launcher.settlerecord.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanmevex.launcher.R;
import com.lanmevex.launcher.settlerecord.model.BsumModel;

/**
 * One merchant row (android.R.layout.simple_list_item_2): the name, and under it the balance.
 * A tap reports the row's position to the callback.
 */
public class BclienViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameTxt;
    private final TextView sumTxt;

    public BclienViewHolder(View itemView, final HLOnclickCallback callback) {
        super(itemView);
        nameTxt = (TextView) itemView.findViewById(android.R.id.text1);
        sumTxt = (TextView) itemView.findViewById(android.R.id.text2);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives NO_POSITION while the item is being removed or a layout
                // is pending, so such taps are dropped instead of reporting -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    callback.onSelected(position);
                }
            }
        });
    }

    public void setData(BsumModel bsumModel) {
        nameTxt.setText(bsumModel.getCVNAME());
        // The sum is the format argument of the clien_b_money string, so the resource decides how
        // the balance reads.
        sumTxt.setText(itemView.getContext().getString(R.string.clien_b_money, bsumModel.getSUM()));
    }

    public interface HLOnclickCallback {
        void onSelected(int position);
    }
}
