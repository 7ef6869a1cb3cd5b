/*
 * A plain holder of one string tag, which stays null when the no-argument constructor is used and
 * setDataTag is never called.
 */
package com.common;

/**
 * Base type of list items (CommonListAdapter), with a text tag.
 */
public class DataInfo {

    private String dataTag;

    public DataInfo() {
    }

    public DataInfo(String tag) {
        this.dataTag = tag;
    }

    public String getDataTag() {
        return dataTag;
    }

    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }
}
