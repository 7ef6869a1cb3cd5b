/*
 * Base of stored rows that gives each new row a random UUID string and its creation time in
 * milliseconds.
 */
package com.lanmevex.db;

import com.common.DataInfo;

import java.util.UUID;

/**
 * A stored row: a text uuid and the time it was made, both set when it is created.
 */
public class CommonDomain extends DataInfo {

    private String uuid;

    private long timeStamp;

    public CommonDomain() {
        uuid = UUID.randomUUID().toString();
        timeStamp = System.currentTimeMillis();
    }

    /**
     * Gives the row a new uuid, e.g. before it is first inserted.
     */
    public void generateNewUuid() {
        // Replaces only the uuid, while timeStamp keeps the original creation time.
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * These setters let a row read back from storage keep its stored id and time instead of the
     * fresh ones.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
