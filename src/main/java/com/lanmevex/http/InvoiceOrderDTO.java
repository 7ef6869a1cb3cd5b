/*
 * Read-only view of one invoiced order, built directly from a JSON object. The constructor reads
 * seven required keys and fails on the first missing one. It also reads three optional keys that
 * stay null when absent. Only invoiceState can be changed later, so a screen can show a new state
 * without rebuilding the object.
 */
package com.lanmevex.http;

import com.common.DataInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of invoice_order: the order, its customer (custType "0" is a company) and its invoice
 * state "0".."5" with the state's label, the label of the operation offered and a message (the
 * failure reason of state "5"). The keys are the property names.
 */
public class InvoiceOrderDTO extends DataInfo {

    private String id;
    private String customerName;
    private String customerCode;
    private String custType;
    private String invoiceDate;
    private String totalAmount;
    private String invoiceState;
    private String invoiceStateWord;
    private String invoiceStateOperation;
    private String message;

    /**
     * Keys id, customerName, customerCode, custType, invoiceDate, totalAmount and invoiceState
     * are required (getString throws JSONException when one is missing); invoiceStateWord,
     * invoiceStateOperation and message are optional.
     */
    public InvoiceOrderDTO(JSONObject jo) throws JSONException {
        // getString also turns numbers into text, so a numeric id 12 is stored as "12".
        id = jo.getString("id");
        customerName = jo.getString("customerName");
        customerCode = jo.getString("customerCode");
        custType = jo.getString("custType");
        invoiceDate = jo.getString("invoiceDate");
        totalAmount = jo.getString("totalAmount");
        invoiceState = jo.getString("invoiceState");
        // has checks only that the key is present. A present key is still read with getString, so
        // its value becomes text.
        if (jo.has("invoiceStateWord"))
            invoiceStateWord = jo.getString("invoiceStateWord");
        if (jo.has("invoiceStateOperation"))
            invoiceStateOperation = jo.getString("invoiceStateOperation");
        if (jo.has("message"))
            message = jo.getString("message");
    }

    public String getId() {
        return id;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getCustType() {
        return custType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getInvoiceState() {
        return invoiceState;
    }

    /**
     * Changes only the state code, while invoiceStateWord, invoiceStateOperation and message keep
     * their old values.
     */
    public void setInvoiceState(String invoiceState) {
        this.invoiceState = invoiceState;
    }

    public String getInvoiceStateWord() {
        return invoiceStateWord;
    }

    public String getInvoiceStateOperation() {
        return invoiceStateOperation;
    }

    public String getMessage() {
        return message;
    }
}
