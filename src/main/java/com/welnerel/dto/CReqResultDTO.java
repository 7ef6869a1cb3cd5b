/*
 * Reads the common library's extra reply keys from a server JSON reply on top of what ReqResultDTO
 * reads. The super constructor parses the reply and calls the overridden initProperties, which
 * first lets the base class read its keys and then reads these. Each key is read only when
 * present.
 */
package com.welnerel.dto;

import com.lanmevex.http.ReqResultDTO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common library's reply envelope: ReqResultDTO's keys plus the optional payment, login and
 * result-object keys (merfav, feeMoney, alifav, money, payType, orderId, terminalNo, privateKey,
 * resultObject).
 */
public class CReqResultDTO extends ReqResultDTO {
    // No initializers: the super constructor fills these through initProperties.
    private double merfav;
    /**
     * Without an initializer the values set during super() survive. Even "= 0" or "= null" here
     * would run after super() returns and wipe them. A key absent from the reply leaves 0 or null,
     * so 0 cannot be told apart from a missing number.
     */
    private double feeMoney;
    private double alifav;
    private String money;
    private String payType;
    private String orderId;
    private String terminalNo;
    private String privateKey;
    private String resultObject;

    public CReqResultDTO() {
        super();
    }

    public CReqResultDTO(String resultFromServer) throws JSONException {
        super(resultFromServer);
    }

    @Override
    protected void initProperties(JSONObject jsonObject) throws JSONException {
        // The base keys are read first, before the extra keys below.
        super.initProperties(jsonObject);

        if (jsonObject.has("merfav"))
            merfav = jsonObject.getDouble("merfav");

        if (jsonObject.has("feeMoney"))
            feeMoney = jsonObject.getDouble("feeMoney");

        if (jsonObject.has("alifav"))
            alifav = jsonObject.getDouble("alifav");

        if (jsonObject.has("money"))
            money = jsonObject.getString("money");

        if (jsonObject.has("payType"))
            payType = jsonObject.getString("payType");

        if (jsonObject.has("orderId"))
            orderId = jsonObject.getString("orderId");

        if (jsonObject.has("terminalNo"))
            terminalNo = jsonObject.getString("terminalNo");

        if (jsonObject.has("privateKey"))
            privateKey = jsonObject.getString("privateKey");

        if (jsonObject.has("resultObject"))
            resultObject = jsonObject.getString("resultObject");
    }

    public double getMerfav() {
        return merfav;
    }

    public double getFeeMoney() {
        return feeMoney;
    }

    public void setFeeMoney(double feeMoney) {
        this.feeMoney = feeMoney;
    }

    public double getAlifav() {
        return alifav;
    }

    public String getMoney() {
        return money;
    }

    public String getPayType() {
        return payType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * The resultObject value as JSON text (an object's text, or "true"/"false").
     */
    public String getResultObject() {
        return resultObject;
    }

    public boolean getResultObjectByBoolean() {
        // parseBoolean is true only for "true" in any letter case; null, "false" and an object's
        // text all give false.
        return Boolean.parseBoolean(resultObject);
    }
}
