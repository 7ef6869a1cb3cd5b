/*
 * Holds one invoice subject read from JSON and can write part of it back.
 */
package com.lanmevex.http;

import com.common.DataInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceItemDTO extends DataInfo {

    private String subjectId;
    private String subjectName;
    private String subjectRate;
    private String subjectNameJc;

    /**
     * getString throws JSONException when any of the four keys is missing, so a partial object
     * aborts construction with no instance made.
     */
    public InvoiceItemDTO(JSONObject jo) throws JSONException {
        subjectId = jo.getString("subject_id");
        subjectName = jo.getString("subject_name");
        subjectRate = jo.getString("subject_rate");
        subjectNameJc = jo.getString("subject_name_jc");

    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectRate() {
        return subjectRate;
    }

    public void setSubjectRate(String subjectRate) {
        this.subjectRate = subjectRate;
    }

    public String getSubjectNameJc() {
        return subjectNameJc;
    }

    public void setSubjectNameJc(String subjectNameJc) {
        this.subjectNameJc = subjectNameJc;
    }

    /**
     * Writes only subject_id and subject_name, so a round trip through this object drops
     * subject_rate and subject_name_jc. If a setter has stored null, put removes that key rather
     * than writing a null value.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("subject_id", subjectId);
        json.put("subject_name", subjectName);
        return json;
    }
}
