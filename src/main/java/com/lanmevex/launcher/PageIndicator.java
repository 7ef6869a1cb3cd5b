/*
 * Tracks pages: sets the current page, adds one, or sets the total.
 */
package com.lanmevex.launcher;

public interface PageIndicator {
    void setCurrentPage(int page);
    void addPage();
    void setPageCount(int pageCount);
}
