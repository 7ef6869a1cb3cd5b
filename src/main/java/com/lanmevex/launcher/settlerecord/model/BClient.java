/*
 * Plain holder for one ERP row, with upper-case fields named after the columns. Every column has a
 * setter, but only PAY_STATUS, the three amounts and LINK_BILL can be read back.
 */
package com.lanmevex.launcher.settlerecord.model;

/**
 * One row of BEKTEST.XINEPAY, with its column names; money as text.
 */
public class BClient {

    private String CVID;
    private String CVNAME;
    /**
     * PAY_STATUS and POST_STATUS are int codes, unlike the text fields, so they default to 0 when
     * never set.
     */
    private int PAY_STATUS;
    private String LM_NAME;
    private int POST_STATUS;
    /**
     * The three amounts are text, so parse them before doing arithmetic. Compared as strings,
     * "10.00" sorts before "9.50".
     */
    private String THISRECEIVABLE;
    private String PAYED;
    private String NOTPAY;
    private String CT;
    private String LINK_BILL;

    public void setCVID(String CVID) {
        this.CVID = CVID;
    }

    public void setCVNAME(String CVNAME) {
        this.CVNAME = CVNAME;
    }

    public int getPAY_STATUS() {
        return PAY_STATUS;
    }

    public void setPAY_STATUS(int PAY_STATUS) {
        this.PAY_STATUS = PAY_STATUS;
    }

    public void setLM_NAME(String LM_NAME) {
        this.LM_NAME = LM_NAME;
    }

    public void setPOST_STATUS(int POST_STATUS) {
        this.POST_STATUS = POST_STATUS;
    }

    public String getTHISRECEIVABLE() {
        return THISRECEIVABLE;
    }

    public void setTHISRECEIVABLE(String THISRECEIVABLE) {
        this.THISRECEIVABLE = THISRECEIVABLE;
    }

    public String getPAYED() {
        return PAYED;
    }

    public void setPAYED(String PAYED) {
        this.PAYED = PAYED;
    }

    public String getNOTPAY() {
        return NOTPAY;
    }

    public void setNOTPAY(String NOTPAY) {
        this.NOTPAY = NOTPAY;
    }

    public void setCT(String CT) {
        this.CT = CT;
    }

    public String getLINK_BILL() {
        return LINK_BILL;
    }

    public void setLINK_BILL(String LINK_BILL) {
        this.LINK_BILL = LINK_BILL;
    }
}
