/*
 * Holds one checkout-history summary as plain mutable fields. It has a period-wide total pair,
 * then a double amount and an int count for each payment channel, most with a second pair on the
 * ret side, followed by recharge and coupon figures and a time range. No value is computed here:
 * each getter returns what the last setter stored, and nothing checks that channel figures add up
 * to the totals. Because it extends DataInfo, an instance can be passed wherever that base type is
 * expected.
 */
package com.lanmevex.http;

import com.common.DataInfo;

/**
 * Relies on the implicit no-argument constructor, so DataInfo must offer an accessible no-argument
 * constructor for this to compile; unlike CompensationDTO, no tag is passed up. Every number
 * starts at 0 or 0.0 and each string starts at null until its setter runs.
 */
public class CheckoutHisDetailResultDTO extends DataInfo
{
    /**
     * num stands apart from totalnum: nothing here ties them together, so a caller may set one and
     * not the other, and readers get 0 for whichever was never set.
     */
    private int num;
    /**
     * The explicit 0.0 and 0 initialisers on this and the next groups equal the defaults Java
     * already gives double and int fields, so fields without them, such as yipaymoney or
     * cupwalletNum, start at the same values.
     */
    private double totalmoney =0.0;
    private int totalnum = 0;
    /**
     * totalremoney and totalrenum are stored as given and not derived from aliretmoney, wxretmoney
     * or the other Ret fields, so the caller keeps them consistent. For example, setting
     * aliretmoney to 3.5 and wxretmoney to 1.5 leaves totalremoney at 0.0 until
     * setTotalremoney(5.0) is called.
     */
    private double totalremoney = 0.0;
    private int totalrenum = 0;

    /**
     * Each channel follows one layout: a double money amount and an int count, then the same pair
     * on the ret side. Amounts are binary doubles, so adding channel figures can show rounding;
     * 0.1 + 0.2 gives 0.30000000000000004. Round before display or comparison.
     */
    private double alimoney = 0.0;
    private int alinum = 0;
    private double wxmoney = 0.0;
    private int wxnum = 0;

    /**
     * In this group the count wxretnum is declared before wxretmoney, the reverse of the ali
     * order. Field order has no effect on behaviour, only on reading.
     */
    private double aliretmoney = 0.0;
    private int aliretnum = 0;
    private int wxretnum = 0;
    private double wxretmoney = 0.0;

    private double yipaymoney;
    private int yipaynum;
    private double yipayretmoney;
    private int yipayretnum;

    private double qqpaymoney;
    private int qqpaynum;
    private double qqpayretmoney;
    private int qqpayretnum;

    /**
     * The cupwallet group puts the count before the money and spells its ret pair Retnum/Retmoney.
     * Its accessors are therefore getCupwalletRetnum and getCupwalletRetmoney, not the RetNum
     * style the online groups use.
     */
    private int cupwalletNum;
    private double cupwalletMoney;
    private int cupwalletRetnum;
    private double cupwalletRetmoney;

    /**
     * coupenmoney and coupennum have no ret pair. onlineCouponMoney further down does have one, in
     * onlineCouponRetMoney and onlineCouponRetNum.
     */
    private double coupenmoney;
    private int coupennum;

    //电商平台交易数据
    private double onlineAliMoney;
    /**
     * The onlineAli and onlineWx fields are kept apart from alimoney and wxmoney. A value set on
     * one is not copied to or added into the other, nor into totalmoney.
     */
    private int onlineAliNum;
    private double onlineAliRetMoney;
    private int onlineAliRetNum;

    private double onlineWxMoney;
    private int onlineWxNum;
    private double onlineWxRetMoney;
    private int onlineWxRetNum;

    //仁创交易数据
    private double rongchuangMoney;
    /**
     * The rongchuang fields use the same four-field layout as the online groups, in the same
     * money, count, ret money, ret count order.
     */
    private int rongchuangNum;
    private double rongchuangRetMoney;
    private int rongchuangRetNum;

    //商户充值总金额、总支付金额、总赠送金额、手动充值笔数、自动充值笔数、礼品卡充值笔数
    private String v_begintime;
    /**
     * Both time bounds are plain strings with no format parsed or checked here. They stay null
     * until set, so code that formats or compares them must handle null.
     */
    private String v_endtime;

    /**
     * The recharge figures hold three counts here and three matching amounts below, for manual,
     * auto and giftcard. Nothing here checks that rechargeTotalMoney equals their sum, nor relates
     * it to rechargePayMoney or rechargeGiveMoney.
     */
    private double rechargeTotalMoney;
    private double rechargePayMoney;
    private double rechargeGiveMoney;
    private int manualRechargeNum;
    private int autoRechargeNum;
    private int giftcardRechargeNum;

    //手工充值总金额、自动充值总金额、礼品卡充值总金额
    private double manualRechargeMoney;
    private double autoRechargeMoney;
    private double giftcardRechargeMoney;

    //lamic消费、退款、线下支付、线下支付退款、电商平台优惠券消费、退款
    private double lamicMoney;
    private int lamicNum;
    private double lamicRetMoney;
    private int lamicRetNum;

    /**
     * The lamicOfflinePay pair is separate from lamicMoney and lamicNum above. A sale recorded in
     * one does not appear in the other unless the caller sets both.
     */
    private double lamicOfflinePayMoney;
    private int lamicOfflinePayNum;
    private double lamicOfflinePayRetMoney;
    private int lamicOfflinePayRetNum;

    /**
     * The onlineCoupon group also follows the money, count, ret money, ret count layout.
     */
    private double onlineCouponMoney;
    private int onlineCouponNum;
    private double onlineCouponRetMoney;
    private int onlineCouponRetNum;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getTotalmoney() {
        return totalmoney;
    }

    /**
     * Setters here and throughout store the value unchanged. Negative amounts, NaN, or a count
     * that does not match its amount are all accepted.
     */
    public void setTotalmoney(double totalmoney) {
        this.totalmoney = totalmoney;
    }

    public int getTotalnum() {
        return totalnum;
    }

    public void setTotalnum(int totalnum) {
        this.totalnum = totalnum;
    }

    public double getAlimoney() {
        return alimoney;
    }

    public void setAlimoney(double alimoney) {
        this.alimoney = alimoney;
    }

    public int getAlinum() {
        return alinum;
    }

    public void setAlinum(int alinum) {
        this.alinum = alinum;
    }

    public double getWxmoney() {
        return wxmoney;
    }

    public void setWxmoney(double wxmoney) {
        this.wxmoney = wxmoney;
    }

    public int getWxnum() {
        return wxnum;
    }

    public void setWxnum(int wxnum) {
        this.wxnum = wxnum;
    }

    public double getAliretmoney() {
        return aliretmoney;
    }

    public void setAliretmoney(double aliretmoney) {
        this.aliretmoney = aliretmoney;
    }

    public int getAliretnum() {
        return aliretnum;
    }

    public void setAliretnum(int aliretnum) {
        this.aliretnum = aliretnum;
    }

    public int getWxretnum() {
        return wxretnum;
    }

    public void setWxretnum(int wxretnum) {
        this.wxretnum = wxretnum;
    }

    public double getWxretmoney() {
        return wxretmoney;
    }

    public void setWxretmoney(double wxretmoney) {
        this.wxretmoney = wxretmoney;
    }

    public String getV_begintime() {
        return v_begintime;
    }

    public void setV_begintime(String v_begintime) {
        this.v_begintime = v_begintime;
    }

    public String getV_endtime() {
        return v_endtime;
    }

    public void setV_endtime(String v_endtime) {
        this.v_endtime = v_endtime;
    }

    public double getYipaymoney() {
        return yipaymoney;
    }

    public void setYipaymoney(double yipaymoney) {
        this.yipaymoney = yipaymoney;
    }

    public int getYipaynum() {
        return yipaynum;
    }

    public void setYipaynum(int yipaynum) {
        this.yipaynum = yipaynum;
    }

    public double getYipayretmoney() {
        return yipayretmoney;
    }

    public void setYipayretmoney(double yipayretmoney) {
        this.yipayretmoney = yipayretmoney;
    }

    public int getYipayretnum() {
        return yipayretnum;
    }

    public void setYipayretnum(int yipayretnum) {
        this.yipayretnum = yipayretnum;
    }

    public double getQqpaymoney() {
        return qqpaymoney;
    }

    public void setQqpaymoney(double qqpaymoney) {
        this.qqpaymoney = qqpaymoney;
    }

    public int getQqpaynum() {
        return qqpaynum;
    }

    public void setQqpaynum(int qqpaynum) {
        this.qqpaynum = qqpaynum;
    }

    public double getQqpayretmoney() {
        return qqpayretmoney;
    }

    public void setQqpayretmoney(double qqpayretmoney) {
        this.qqpayretmoney = qqpayretmoney;
    }

    public int getQqpayretnum() {
        return qqpayretnum;
    }

    public void setQqpayretnum(int qqpayretnum) {
        this.qqpayretnum = qqpayretnum;
    }

    public int getCupwalletNum() {
        return cupwalletNum;
    }

    public void setCupwalletNum(int cupwalletNum) {
        this.cupwalletNum = cupwalletNum;
    }

    public double getCupwalletMoney() {
        return cupwalletMoney;
    }

    public void setCupwalletMoney(double cupwalletMoney) {
        this.cupwalletMoney = cupwalletMoney;
    }

    public double getCupwalletRetmoney() {
        return cupwalletRetmoney;
    }

    public void setCupwalletRetmoney(double cupwalletRetmoney) {
        this.cupwalletRetmoney = cupwalletRetmoney;
    }

    public int getCupwalletRetnum() {
        return cupwalletRetnum;
    }

    public void setCupwalletRetnum(int cupwalletRetnum) {
        this.cupwalletRetnum = cupwalletRetnum;
    }

    public double getCoupenmoney() {
        return coupenmoney;
    }

    public void setCoupenmoney(double coupenmoney) {
        this.coupenmoney = coupenmoney;
    }

    public int getCoupennum() {
        return coupennum;
    }

    public void setCoupennum(int coupennum) {
        this.coupennum = coupennum;
    }

    public double getTotalremoney() {
        return totalremoney;
    }

    public void setTotalremoney(double totalremoney) {
        this.totalremoney = totalremoney;
    }

    public int getTotalrenum() {
        return totalrenum;
    }

    public void setTotalrenum(int totalrenum) {
        this.totalrenum = totalrenum;
    }

    public double getOnlineAliMoney() {
        return onlineAliMoney;
    }

    public void setOnlineAliMoney(double onlineAliMoney) {
        this.onlineAliMoney = onlineAliMoney;
    }

    public int getOnlineAliNum() {
        return onlineAliNum;
    }

    public void setOnlineAliNum(int onlineAliNum) {
        this.onlineAliNum = onlineAliNum;
    }

    public double getOnlineAliRetMoney() {
        return onlineAliRetMoney;
    }

    public void setOnlineAliRetMoney(double onlineAliRetMoney) {
        this.onlineAliRetMoney = onlineAliRetMoney;
    }

    public int getOnlineAliRetNum() {
        return onlineAliRetNum;
    }

    public void setOnlineAliRetNum(int onlineAliRetNum) {
        this.onlineAliRetNum = onlineAliRetNum;
    }

    public double getOnlineWxMoney() {
        return onlineWxMoney;
    }

    public void setOnlineWxMoney(double onlineWxMoney) {
        this.onlineWxMoney = onlineWxMoney;
    }

    public int getOnlineWxNum() {
        return onlineWxNum;
    }

    public void setOnlineWxNum(int onlineWxNum) {
        this.onlineWxNum = onlineWxNum;
    }

    public double getOnlineWxRetMoney() {
        return onlineWxRetMoney;
    }

    public void setOnlineWxRetMoney(double onlineWxRetMoney) {
        this.onlineWxRetMoney = onlineWxRetMoney;
    }

    public int getOnlineWxRetNum() {
        return onlineWxRetNum;
    }

    public void setOnlineWxRetNum(int onlineWxRetNum) {
        this.onlineWxRetNum = onlineWxRetNum;
    }

    public double getRongchuangMoney() {
        return rongchuangMoney;
    }

    public void setRongchuangMoney(double rongchuangMoney) {
        this.rongchuangMoney = rongchuangMoney;
    }

    public int getRongchuangNum() {
        return rongchuangNum;
    }

    public void setRongchuangNum(int rongchuangNum) {
        this.rongchuangNum = rongchuangNum;
    }

    public double getRongchuangRetMoney() {
        return rongchuangRetMoney;
    }

    public void setRongchuangRetMoney(double rongchuangRetMoney) {
        this.rongchuangRetMoney = rongchuangRetMoney;
    }

    public int getRongchuangRetNum() {
        return rongchuangRetNum;
    }

    public void setRongchuangRetNum(int rongchuangRetNum) {
        this.rongchuangRetNum = rongchuangRetNum;
    }

    public double getRechargeTotalMoney() {
        return rechargeTotalMoney;
    }

    public void setRechargeTotalMoney(double rechargeTotalMoney) {
        this.rechargeTotalMoney = rechargeTotalMoney;
    }

    public double getRechargePayMoney() {
        return rechargePayMoney;
    }

    public void setRechargePayMoney(double rechargePayMoney) {
        this.rechargePayMoney = rechargePayMoney;
    }

    public double getRechargeGiveMoney() {
        return rechargeGiveMoney;
    }

    public void setRechargeGiveMoney(double rechargeGiveMoney) {
        this.rechargeGiveMoney = rechargeGiveMoney;
    }

    public int getManualRechargeNum() {
        return manualRechargeNum;
    }

    public void setManualRechargeNum(int manualRechargeNum) {
        this.manualRechargeNum = manualRechargeNum;
    }

    public int getAutoRechargeNum() {
        return autoRechargeNum;
    }

    public void setAutoRechargeNum(int autoRechargeNum) {
        this.autoRechargeNum = autoRechargeNum;
    }

    public int getGiftcardRechargeNum() {
        return giftcardRechargeNum;
    }

    public void setGiftcardRechargeNum(int giftcardRechargeNum) {
        this.giftcardRechargeNum = giftcardRechargeNum;
    }

    public double getManualRechargeMoney() {
        return manualRechargeMoney;
    }

    public void setManualRechargeMoney(double manualRechargeMoney) {
        this.manualRechargeMoney = manualRechargeMoney;
    }

    public double getAutoRechargeMoney() {
        return autoRechargeMoney;
    }

    public void setAutoRechargeMoney(double autoRechargeMoney) {
        this.autoRechargeMoney = autoRechargeMoney;
    }

    public double getGiftcardRechargeMoney() {
        return giftcardRechargeMoney;
    }

    public void setGiftcardRechargeMoney(double giftcardRechargeMoney) {
        this.giftcardRechargeMoney = giftcardRechargeMoney;
    }

    public double getLamicMoney() {
        return lamicMoney;
    }

    public void setLamicMoney(double lamicMoney) {
        this.lamicMoney = lamicMoney;
    }

    public int getLamicNum() {
        return lamicNum;
    }

    public void setLamicNum(int lamicNum) {
        this.lamicNum = lamicNum;
    }

    public double getLamicRetMoney() {
        return lamicRetMoney;
    }

    public void setLamicRetMoney(double lamicRetMoney) {
        this.lamicRetMoney = lamicRetMoney;
    }

    public int getLamicRetNum() {
        return lamicRetNum;
    }

    public void setLamicRetNum(int lamicRetNum) {
        this.lamicRetNum = lamicRetNum;
    }

    public double getLamicOfflinePayMoney() {
        return lamicOfflinePayMoney;
    }

    public void setLamicOfflinePayMoney(double lamicOfflinePayMoney) {
        this.lamicOfflinePayMoney = lamicOfflinePayMoney;
    }

    public int getLamicOfflinePayNum() {
        return lamicOfflinePayNum;
    }

    public void setLamicOfflinePayNum(int lamicOfflinePayNum) {
        this.lamicOfflinePayNum = lamicOfflinePayNum;
    }

    public double getLamicOfflinePayRetMoney() {
        return lamicOfflinePayRetMoney;
    }

    public void setLamicOfflinePayRetMoney(double lamicOfflinePayRetMoney) {
        this.lamicOfflinePayRetMoney = lamicOfflinePayRetMoney;
    }

    public int getLamicOfflinePayRetNum() {
        return lamicOfflinePayRetNum;
    }

    public void setLamicOfflinePayRetNum(int lamicOfflinePayRetNum) {
        this.lamicOfflinePayRetNum = lamicOfflinePayRetNum;
    }

    public double getOnlineCouponMoney() {
        return onlineCouponMoney;
    }

    public void setOnlineCouponMoney(double onlineCouponMoney) {
        this.onlineCouponMoney = onlineCouponMoney;
    }

    public int getOnlineCouponNum() {
        return onlineCouponNum;
    }

    public void setOnlineCouponNum(int onlineCouponNum) {
        this.onlineCouponNum = onlineCouponNum;
    }

    public double getOnlineCouponRetMoney() {
        return onlineCouponRetMoney;
    }

    public void setOnlineCouponRetMoney(double onlineCouponRetMoney) {
        this.onlineCouponRetMoney = onlineCouponRetMoney;
    }

    public int getOnlineCouponRetNum() {
        return onlineCouponRetNum;
    }

    public void setOnlineCouponRetNum(int onlineCouponRetNum) {
        this.onlineCouponRetNum = onlineCouponRetNum;
    }
}
