/*
 * One log record. The constructor stamps a random uuid, the time in milliseconds and a readable
 * copy of that time, and the caller fills in uid, token, class, operation, data and extra.
 * toString renders the record as one text line ending in a newline.
 */
package com.lanmevex.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * One row of the app_log table: who did what in which screen, with its data. A new row gets its
 * uuid and time when it is created.
 */
public class LogDomain {

    private String uuid;
    private long timeStamp;
    private String time;
    private String uid;
    private String token;
    private String className;
    private String operationType;
    private String data;
    private String extra;

    public LogDomain() {
        uuid = UUID.randomUUID().toString();
        timeStamp = System.currentTimeMillis();
        // HH is the 24-hour clock, so an afternoon entry shows 15 rather than 03. The text uses
        // the device's default time zone and locale.
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeStamp));
    }

    /**
     * One line of the uploaded log.
     */
    @Override
    public String toString() {
        // token is left out of the line, and null fields print as the word null. The trailing
        // newline lets lines be appended one after another.
        return time + " uid=" + uid + " class=" + className + " operation=" + operationType
                + " data=" + data + " extra=" + extra + "\n";
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Changes only the text, not timeStamp, so the two can disagree unless both are set.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
