/*
 * Renders a list of shift records with total and refund lines, and passes each shift's
 * per-payment-type breakdown to a nested adapter held by the view holder. The row at adapter
 * position 0 is treated as the open shift: it uses the current clock time as its end time, shows a
 * print button wired as a child click and clears its container background. Every other row shows
 * its stored end time, a styled history label and a tinted background.
 */
package com.lanmevex.account;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.android.launcher2.LauncherApplication;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.common.StringUtils;
import com.lanmevex.launcher.R;
import com.lanmevex.utils.TimeUtils;

public class ShiftAdapter extends BaseQuickAdapter<PayBillListModel, PayBillListViewHolder> {
    /**
     * Resolved once, when the adapter is created, so LauncherApplication.context must already be
     * set by then.
     */
    private ForegroundColorSpan colorSpan = new ForegroundColorSpan(LauncherApplication.context.getResources().getColor(com.dtr.zbar.scan.R.color.lamic_collect_money_color));
    private StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    protected SpannableStringBuilder spannableString = new SpannableStringBuilder();

    public ShiftAdapter() {
        super(R.layout.shift_list_cell);
    }

    @Override
    protected void convert(PayBillListViewHolder viewHolder, PayBillListModel item) {

        // The nested list's data is replaced on every bind because the holder may have shown
        // another shift before.
        viewHolder.getPaybillInfoAdapter().setNewData(item.getPayBills());
        viewHolder.setText(R.id.total_amount, LauncherApplication.context.getResources().getString(R.string.total_amount1, item.getTotalmoney(),
                item.getTotalnum() + ""));
        viewHolder.setText(R.id.total_number, LauncherApplication.context.getResources().getString(R.string.total_return1, item.getTotalremoney(),
                item.getTotalrenum() + ""));

        // The first row is the current, still open shift
        if (viewHolder.getAdapterPosition() == 0) {
            viewHolder.setText(R.id.shift_start_time, item.getBegintime() + " - " + TimeUtils.getCurTimeString());
            SpannableStringBuilder builder = StringUtils.getColorFormatString(LauncherApplication.context.getString(R.string.current_shift_number) + " " + item.getNum(), 5, colorSpan);
            // Offset 5 is passed both to getColorFormatString and to the bold span, so the label
            // text before that index stays unstyled. Changing the length of the
            // current_shift_number string moves this boundary. The history branch uses offset 2 in
            // the same way.
            builder.setSpan(boldSpan, 5, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.setText(R.id.current_shift1, builder);
            viewHolder.getView(R.id.current_shift_number).setVisibility(View.INVISIBLE);
            viewHolder.getView(R.id.print_ticket).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.closing_account_container).setBackgroundResource(0);
            // Only the open shift registers the print click. Each branch sets the visibility of
            // both the print button and the number view, so a reused holder does not keep the
            // other branch's state.
            viewHolder.addOnClickListener(R.id.print_ticket);
        } else {
            viewHolder.setText(R.id.shift_start_time, item.getBegintime() + " - " + item.getEndtime());
            SpannableStringBuilder builder = StringUtils.getColorFormatString(LauncherApplication.context.getString(R.string.history_shift_number) + " " + item.getNum(), 2, colorSpan);
            builder.setSpan(boldSpan, 2, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.setText(R.id.current_shift1, builder);
            viewHolder.getView(R.id.current_shift_number).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.print_ticket).setVisibility(View.GONE);
            viewHolder.getView(R.id.closing_account_container).setBackgroundResource(R.color.lamic_dark_white);
        }
    }
}
