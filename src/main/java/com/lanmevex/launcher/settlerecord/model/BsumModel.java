/*
 * Holds one merchant's name, id and unpaid total, with upper-case fields named after the server's
 * keys.
 */
package com.lanmevex.launcher.settlerecord.model;

/**
 * An ERP merchant's unpaid total: name (CVNAME), id (CVID) and sum (SUM) as text.
 */
public class BsumModel {

    private String CVNAME;

    private String CVID;

    /**
     * The sum is text, so parse it before any arithmetic. CVID can be set but not read back here.
     */
    private String SUM;

    public String getCVNAME() {
        return CVNAME;
    }

    public void setCVNAME(String CVNAME) {
        this.CVNAME = CVNAME;
    }

    public void setCVID(String CVID) {
        this.CVID = CVID;
    }

    public String getSUM() {
        return SUM;
    }

    public void setSUM(String SUM) {
        this.SUM = SUM;
    }
}
