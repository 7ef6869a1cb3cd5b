/*
 * Holds the fields of one bank-card transaction and turns them into display strings and signed
 * request-parameter maps. The amount is stored in hundredths and shown with two decimals. The
 * date, time and card-number getters reformat the raw strings only when they are long enough.
 * toBankPayParas and toBankRefundParas read the current user from the application, build their
 * fields and put the signature in last.
 */
package com.lanmevex.bank;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.common.SignUtils;
import com.common.StringUtils;
import com.lanmevex.db.CommonDomain;
import com.lanmevex.http.UserDTO;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 银联支付统一数据结构
 */
public class BankPayDomain extends CommonDomain {

    private String transId; // 交易编号
    private long amount; //金额
    private String voucherNo; //交易凭证号
    private String referenceNo; //参考号
    private String cardNo; //银行卡号
    private int paymentType; //交易类型
    private String transDate; //交易日期 MMDD
    private String transTime; //交易时间 HHMMSS
    private JSONObject otherInfo; //扩展信息，以json 格式保存
    private String extra; //扩展信息
    private String issueBK; //发卡行
    private int transactionType; //交易类型

    /**
     * The pattern 0.00 always gives two decimals and at least one integer digit, so an amount of 5
     * becomes 0.05 after the division by 100.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public long getAmount() {
        return amount;
    }

    public String getAmountFormat() {
        // Divides the stored amount by 100 as a double, so 12345 gives 123.45 and 100 gives 1.00.
        return decimalFormat.format(getAmount() / 100d);
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardNoFormat() {
        String temCardNo = cardNo;
        // Only numbers longer than 8 characters are masked, keeping the first four and last four:
        // 1234567890123456 becomes 1234*****3456. Shorter, empty or null numbers are returned as
        // stored.
        if ((StringUtils.hasText(cardNo) && cardNo.length() > 8)) {
            temCardNo = cardNo.substring(0, 4) + "*****" + cardNo.subSequence(cardNo.length() - 4, cardNo.length());
        }

        return temCardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransDateFormat() {
        String temTransDate = transDate;
        // Expects MMDD, so 0315 becomes 03-15. Characters after the fourth are dropped, and
        // shorter values are returned unchanged.
        if (StringUtils.hasText(transDate) && transDate.length() >= 4) {
            temTransDate = transDate.substring(0, 2) + "-" + transDate.substring(2, 4);
        }
        return temTransDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getTransTimeFormat() {
        String temTransTime = transTime;
        // Expects HHMMSS, so 142530 becomes 14:25:30. Shorter values are returned unchanged.
        if (StringUtils.hasText(transTime) && transTime.length() >= 6) {
            temTransTime = transTime.substring(0, 2) + ":" + transTime.substring(2, 4) + ":" + transTime.substring(4, 6);
        }
        return temTransTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public JSONObject getOtherInfo() {
        return otherInfo;
    }

    public String getOtherInfos() {
        // Never returns null: when otherInfo is missing, the result is an empty JSON object
        // string, {}.
        return otherInfo != null ? otherInfo.toString() : new JSONObject().toString();
    }

    public void setOtherInfo(JSONObject otherInfo) {
        this.otherInfo = otherInfo;
    }

    public void setOtherInfos(String otherInfo) {
        // Parses the string with fastjson and replaces the whole otherInfo object.
        this.otherInfo = JSON.parseObject(otherInfo);
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getIssueBK() {
        return issueBK;
    }

    public void setIssueBK(String issueBK) {
        this.issueBK = issueBK;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public Map<String, String> toBankPayParas() {
        // The uid and the signing key both come from the application's current user info.
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("uid", userDTO.getUid());
        queryMap.put("signType", "RSA");
        queryMap.put("total_amount", getAmountFormat());
        queryMap.put("discountable_amount", "" + getAmountFormat());
        // The trade number joins the voucher and reference numbers with an underscore, so 000123
        // and 456789 give 000123_456789. The refund map builds it the same way, so both requests
        // name the same trade.
        queryMap.put("out_trade_no", voucherNo + "_" + referenceNo);
        queryMap.put("pay_type", "12");
        queryMap.put("goods_detail", "[]");
        queryMap.put("attach", getOtherInfos());
        Log.i("LamicTag", "other= " + getOtherInfos());
        // The sign entry must be put last: SignUtils.sign receives the map as it stands at this
        // point, so any parameter added after this line would not be covered by the signature.
        queryMap.put("sign", SignUtils.sign(userDTO.getSignKey(), queryMap));
        return queryMap;
    }

    public Map<String, String> toBankRefundParas() {
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("uid", userDTO.getUid());
        queryMap.put("signType", "RSA");
        queryMap.put("out_trade_no", voucherNo + "_" + referenceNo);
        // The refund amount is always the full stored amount, formatted the same way as the
        // payment total.
        queryMap.put("refund_amount", "" + getAmountFormat());
        queryMap.put("refund_pwd", "");
        queryMap.put("sign", SignUtils.sign(userDTO.getSignKey(), queryMap));
        return queryMap;
    }
}
