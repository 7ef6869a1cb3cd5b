/*
 * Holds one payment record and turns it into the forms other code needs. A record is built either
 * from a server JSON object, whose optional attach text is parsed again for the bank issue and
 * card number, or from an Android Parcel written by writeToParcel. Amounts are kept as strings.
 * They are turned into numbers only when a caller asks for the paid amount, adds a refund or
 * checks whether a refund is still possible, and decimalFormat formats the results.
 * toBankRefundParas packages the trade number and amount for a refund request.
 */
package com.lanmevex.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.common.DataInfo;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.lanmevex.utils.EmptyUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDetailDTO extends DataInfo implements Parcelable
{
    private String cashierName;

    private String tradeno;

    /**
     * 某笔支付id
     */
    private String id;

    /**
     * 支付金额
     */
    private String money;

    private String nickName;

    /**
     * 支付单号
     */
    private String payId;

    private String payState;

    private String time;

    /**
     * 支付类型
     */
    private String payType;

    /**
     * 商家手续费
     */
    private double merfav;

    /**
     * 商户退款的金额
     */
    private String reMoney;

    /**
     * 第三方订单号
     */
    private String outTradeNo;

    /**
     * 银行编号
     */
    private String bkIssue;

    /**
     * 卡号
     */
    private String cardNo;

    /**
     * 返回消费者实际付款的钱
     */
    private String realMoney;

    /**
     * 原始消费者付钱的金额
     */
    private String orderMoney;

    /**
     * attach, alifav, otherfav, usedDiscount, lamicDiscountInfo and lamicCouponCode are set only
     * by the JSON constructor and by setters. writeToParcel does not write them, so a record
     * rebuilt from a Parcel has them null or false.
     */
    private String attach;
    
    private String alifav;
    
    private String otherfav;
    
    private boolean usedDiscount;
    
    /**
     * 优惠券折扣信息，用于显示
     */
    private String lamicDiscountInfo;
    
    private String lamicCouponCode;

    /**
     * The pattern "0.00" always gives two decimals. The US symbols keep '.' as the separator
     * whatever the device locale, so strings it produces, such as reMoney in addReMoney, can be
     * read back by Double.parseDouble and BigDecimal. Rounding is DecimalFormat's default
     * half-even, so 0.125 becomes "0.12".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    public PayDetailDTO()
    {
        super();
    }

    /**
     * Reads sixteen values in exactly the order writeToParcel writes them, with merfav as the only
     * double. Adding or moving a field means changing both methods the same way; otherwise every
     * later value lands in the wrong field.
     */
    public PayDetailDTO(Parcel in)
    {
        this.id = in.readString();
        this.money = in.readString();
        this.nickName = in.readString();
        this.payId = in.readString();
        this.payState = in.readString();
        this.time = in.readString();
        this.payType = in.readString();
        this.merfav = in.readDouble();
        this.reMoney = in.readString();
        this.outTradeNo = in.readString();
        this.bkIssue = in.readString();
        this.cardNo = in.readString();
        this.realMoney = in.readString();
        this.orderMoney = in.readString();
        this.cashierName = in.readString();
        this.tradeno = in.readString();
    }

    /**
     * The keys money, payid, paystate, time and paytype are required: getString throws
     * JSONException when any of them is missing, and the whole record fails. Every other key is
     * read only if present, so its field otherwise stays null, false or 0.0.
     */
    public PayDetailDTO(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject.has("id"))
            this.id = jsonObject.getString("id");

        this.money = jsonObject.getString("money");

        this.payId = jsonObject.getString("payid");
        this.payState = jsonObject.getString("paystate");
        this.time = jsonObject.getString("time");
        this.payType = jsonObject.getString("paytype");

        if (jsonObject.has("nickname"))
            this.nickName = jsonObject.getString("nickname");

        if (jsonObject.has("alifav"))
        {
            alifav = jsonObject.getString("alifav");
        }
        if (jsonObject.has("otherfav"))
        {
            otherfav = jsonObject.getString("otherfav");
        }

        if (jsonObject.has("merfav"))
            this.merfav = jsonObject.getDouble("merfav");

        if (jsonObject.has("remoney"))
            reMoney = jsonObject.getString("remoney");

        if (jsonObject.has("realmoney"))
            this.realMoney = jsonObject.getString("realmoney");

        if (jsonObject.has("ordermoney"))
            orderMoney = jsonObject.getString("ordermoney");

        if (jsonObject.has("out_trade_no"))
        {
            outTradeNo = jsonObject.getString("out_trade_no");
        }
        
        if (jsonObject.has("usedDiscount"))
        {
            usedDiscount = jsonObject.getBoolean("usedDiscount");
        }
        if (jsonObject.has("lamicDiscountInfo"))
        {
            lamicDiscountInfo = jsonObject.getString("lamicDiscountInfo");
        }
        
        if (jsonObject.has("lamicCouponCode"))
        {
            lamicCouponCode = jsonObject.getString("lamicCouponCode");
        }
        
        // initBankInfo reads the attach field, so it must run after this assignment. Without an
        // attach key, bkIssue and cardNo stay null.
        if (jsonObject.has("attach"))
        {
            attach = jsonObject.getString("attach");
            initBankInfo();
        }
        if (jsonObject.has("cashierName"))
        {
            cashierName = jsonObject.getString("cashierName");
        }
        
        if (jsonObject.has("tradeno"))
        {
            tradeno = jsonObject.getString("tradeno");
        }
    }
    
    @Override
    public String toString()
    {
        return "id="+id+" money="+money+" nickName="+nickName+" payId="+payId+" payState="+payState+" payType="+payType;
    }

    /**
     * Treats attach as nested JSON text and copies its issue and cardNo keys into bkIssue and
     * cardNo. Text that is not valid JSON is logged and skipped, so the record still builds with
     * those two fields unset. A blank attach skips parsing altogether.
     */
    private void initBankInfo()
    {
        if (StringUtils.hasText(attach))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(attach);
                if (jsonObject.has("issue"))
                    this.bkIssue = jsonObject.getString("issue");
    
                if (jsonObject.has("cardNo"))
                    this.cardNo = jsonObject.getString("cardNo");

                Log.e("LamicTag", "bkIssue="+bkIssue+" cardNo="+getCardNoFormat());
            }
            catch (JSONException e)
            {
                Log.e("LamicTag", "initBankInfo ex=", e);
            }
        }
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getMoney()
    {
        return money;
    }
    
    public String getCardNo()
    {
        return cardNo;
    }
    
    /**
     * Keeps the first and last four characters with five asterisks between them, so
     * 6222021234567890 becomes 6222*****7890. Values of eight characters or fewer, and null or
     * blank ones, give the text "Unkown" instead.
     */
    public String getCardNoFormat()
    {
        String cardNoStr = cardNo;
        
        if (StringUtils.hasText(cardNo) && cardNo.length()>8)
        {
            cardNoStr = cardNo.substring(0,4)+"*****"+cardNo.subSequence(cardNo.length()-4, cardNo.length());
        }
        else
        {
            cardNoStr = "Unkown";
        }
        
        return cardNoStr;
    }

    public void setCardNo(String cardNo)
    {
        this.cardNo = cardNo;
    }

    public String getBkIssue()
    {
        return bkIssue;
    }

    public void setBkIssue(String bkIssue)
    {
        this.bkIssue = bkIssue;
    }

    public void setMoney(String money)
    {
        this.money = money;
    }

    public String getNickName()
    {
        return nickName;
    }

    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public String getPayId()
    {
        return payId;
    }

    public void setPayId(String payId)
    {
        this.payId = payId;
    }

    public String getPayState()
    {
        return payState;
    }

    public void setPayState(String payState)
    {
        this.payState = payState;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    /**
     * Returns the payType code mapped through SharedPrefHelper.transPayType, not the raw value
     * given to setPayType. writeToParcel still writes the raw field.
     */
    public String getPayType()
    {
        return SharedPrefHelper.transPayType(payType);
    }

    public void setPayType(String payType)
    {
        this.payType = payType;
    }

    public double getMerfav()
    {
        return merfav;
    }

    public void setMerfav(double merfav)
    {
        this.merfav = merfav;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getReMoney()
    {
        return reMoney;
    }

    public void setReMoney(String reMoney)
    {
        this.reMoney = reMoney;
    }

    public String getOutTradeNo()
    {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo)
    {
        this.outTradeNo = outTradeNo;
    }

    public String getAttach()
    {
        return attach;
    }

    public void setAttach(String attach)
    {
        this.attach = attach;
    }

    public String getRealMoney()
    {
        return realMoney;
    }

    public void setRealMoney(String realMoney)
    {
        this.realMoney = realMoney;
    }

    public String getOrderMoney()
    {
        return orderMoney;
    }

    public void setOrderMoney(String orderMoney)
    {
        this.orderMoney = orderMoney;
    }

    public boolean isUsedDiscount()
    {
        return usedDiscount;
    }

    public void setUsedDiscount(boolean usedDiscount)
    {
        this.usedDiscount = usedDiscount;
    }

    public String getLamicDiscountInfo()
    {
        return lamicDiscountInfo;
    }

    public String getAlifav()
    {
        return alifav;
    }

    public void setAlifav(String alifav)
    {
        this.alifav = alifav;
    }

    public String getOtherfav()
    {
        return otherfav;
    }

    public void setOtherfav(String otherfav)
    {
        this.otherfav = otherfav;
    }

    public void setLamicDiscountInfo(String lamicDiscountInfo) 
    {
        this.lamicDiscountInfo = lamicDiscountInfo;
    }
  
    public String getLamicCouponCode() 
    {
        return lamicCouponCode;
    }

    public void setLamicCouponCode(String lamicCouponCode) 
    {
        this.lamicCouponCode = lamicCouponCode;
    }

    /**
     * Only null gives the placeholder "无"; an empty string is returned as is.
     */
    public String getCashierName()
    {
        return cashierName == null ? "无" : cashierName;
    }

    public void setCashierName(String cashierName)
    {
        this.cashierName = cashierName;
    }

    public String getTradeno()
    {
        return tradeno == null ? "无" : tradeno;
    }

    public void setTradeno(String tradeno)
    {
        this.tradeno = tradeno;
    }

    /**
     * 获得真正支付的钱
     * @return
     */
    public String getPayMoney()
    {
        // Subtracts the refunded total from orderMoney with BigDecimal, then formats to two
        // decimals: orderMoney "100.00" and reMoney "30.5" give "69.50". Both strings first go
        // through EmptyUtils.checkNullToEmptyStr. Text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal all_money = new BigDecimal(EmptyUtils.checkNullToEmptyStr(orderMoney));
        BigDecimal re_money = new BigDecimal(EmptyUtils.checkNullToEmptyStr(reMoney));
        
        return decimalFormat.format(all_money.subtract(re_money).doubleValue());
    }

    /**
     * Adds rebatesMoney to the refund total so far and stores the sum back as a two-decimal
     * string: reMoney "10.00" plus "5.5" gives "15.50". rebatesMoney must be numeric text, because
     * Double.parseDouble throws on anything else, including null.
     */
    public void addReMoney(String rebatesMoney)
    {
        this.reMoney = decimalFormat.format(Double.parseDouble(rebatesMoney) + Double.parseDouble(EmptyUtils.checkNullToEmptyStr(reMoney)));
    }
    

    /**
     * True while the refunded total is still below orderMoney. For example, 100 and 30.5 leave
     * 69.5, so the result is true; 100 and 100 leave 0, so it is false. This uses double
     * arithmetic rather than the BigDecimal path of getPayMoney.
     */
    public boolean canRefundMoney()
    {
        Log.e("LamicTag", "orderMoney="+orderMoney+" reMoney="+reMoney+"---"+(Double.parseDouble(EmptyUtils.checkNullToEmptyStr(orderMoney))-Double.parseDouble(EmptyUtils.checkNullToEmptyStr(reMoney))));
        return (Double.parseDouble(EmptyUtils.checkNullToEmptyStr(orderMoney))-Double.parseDouble(EmptyUtils.checkNullToEmptyStr(reMoney)))>0;
    }

    /**
     * The order here must match PayDetailDTO(Parcel). payType is written raw, before any
     * transPayType mapping.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeString(this.money);
        dest.writeString(this.nickName);
        dest.writeString(this.payId);
        dest.writeString(this.payState);
        dest.writeString(this.time);
        dest.writeString(this.payType);
        dest.writeDouble(this.merfav);
        dest.writeString(this.reMoney);
        dest.writeString(this.outTradeNo);
        dest.writeString(this.bkIssue);
        dest.writeString(this.cardNo);
        dest.writeString(this.realMoney);
        dest.writeString(this.orderMoney);
        dest.writeString(this.cashierName);
        dest.writeString(this.tradeno);
    }

    /**
     * Lets Android rebuild a record, or size an array of them, when a PayDetailDTO is read back
     * from a Parcel, such as an Intent extra.
     */
    public static final Parcelable.Creator<PayDetailDTO> CREATOR = new Parcelable.Creator<PayDetailDTO>() {

        public PayDetailDTO createFromParcel(Parcel in)
        {
            return new PayDetailDTO(in);
        }

        public PayDetailDTO[] newArray(int size)
        {
            return new PayDetailDTO[size];
        }
    };

    
    /**
     * Uses the money field, not getPayMoney, as the refund amount, and passes the password as
     * given. String concatenation turns a null money into the text "null", while a null outTradeNo
     * is stored as a null value, which HashMap accepts.
     */
    public Map<String, String> toBankRefundParas(String retPassword)
    {
        Map<String, String> params = new HashMap<String, String>();

        params.put("out_trade_no", outTradeNo);
        params.put("refund_amount", (""+getMoney()));
        params.put("refund_pwd", retPassword);

        return params;
    }
}
