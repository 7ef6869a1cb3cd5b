/*
 * Binds one payment-type summary (PayBillModel) to each row of a list: a title, the overall amount
 * and count, up to four optional subsidy or gift rows, then the user-paid and refund rows. Each
 * amount gets a currency-unit suffix and each count a transaction-count suffix. The framework
 * calls convert once per row and reuses holders.
 */
package com.lanmevex.account;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanmevex.launcher.R;
import com.lanmevex.utils.EmptyUtils;

public class PaybillInfoAdapter extends BaseQuickAdapter<PayBillModel, BaseViewHolder> {

    public PaybillInfoAdapter() {
        // Every row inflates this one cell layout, so every view id used in convert must exist in
        // it.
        super(R.layout.shift_bill_info_cell);
    }

    @Override
    protected void convert(BaseViewHolder holder, PayBillModel item) {
        holder.setText(R.id.title_label, item.getTypename());
        holder.setText(R.id.top_money_label, item.getAlwaysmoney() + "元");
        holder.setText(R.id.top_num_label, item.getAlwaysnum() + "笔");

        // An optional row is shown only when its money string is non-empty according to
        // EmptyUtils. Its count is never checked, so a row with money but no count still shows.
        // The else branch must set VISIBLE again because a reused holder may still be GONE from an
        // earlier item.
        if (EmptyUtils.checkStringEmpty(item.getOfficialSubsidyMoney())) {
            holder.getView(R.id.line1).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.line1).setVisibility(View.VISIBLE);
            holder.setText(R.id.office_label, "官方补贴");
            holder.setText(R.id.office_money_label, item.getOfficialSubsidyMoney() + "元");
            holder.setText(R.id.office_num_label, item.getOfficialSubsidyNum() + "笔");
        }

        if (EmptyUtils.checkStringEmpty(item.getMerchantSubsidyMoney())) {
            holder.getView(R.id.line2).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.line2).setVisibility(View.VISIBLE);
            holder.setText(R.id.shoper_label, "商家补贴");
            holder.setText(R.id.shoper_money_label, item.getMerchantSubsidyMoney() + "元");
            holder.setText(R.id.shoper_num_label, item.getMerchantSubsidyNum() + "笔");
        }
        if (EmptyUtils.checkStringEmpty(item.getOtherSubsidyMoney())) {
            holder.getView(R.id.line3).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.line3).setVisibility(View.VISIBLE);
            holder.setText(R.id.other_label, "其他补贴");
            holder.setText(R.id.other_money_label, item.getOtherSubsidyMoney() + "元");
            holder.setText(R.id.other_num_label, item.getOtherSubsidyNum() + "笔");
        }
        if (EmptyUtils.checkStringEmpty(item.getRechargeGiveMoney())) {
            holder.getView(R.id.line4).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.line4).setVisibility(View.VISIBLE);
            holder.setText(R.id.give_label, "赠送金额");
            holder.setText(R.id.give_money_label, item.getRechargeGiveMoney() + "元");
            holder.setText(R.id.give_num_label, item.getRechargeGiveNum() + "笔");
        }

        holder.setText(R.id.user_label, "用户实付");
        holder.setText(R.id.user_money_label, item.getTotalmoney() + "元");
        holder.setText(R.id.user_num_label, item.getTotalnum() + "笔");

        holder.setText(R.id.refund_label, "退款");
        // Unlike the other rows, refund values pass through EmptyUtils.checkNumToEmptyStr before
        // the unit suffix is added. Refund rows are set on every item, with no visibility check.
        holder.setText(R.id.refund_money_label, EmptyUtils.checkNumToEmptyStr(item.getTotalremoney()) + "元");
        holder.setText(R.id.refund_num_label, EmptyUtils.checkNumToEmptyStr(item.getTotalrenum()) + "笔");
    }
}
