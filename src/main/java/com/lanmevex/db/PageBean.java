/*
 * Holds one page of rows with the page size and the total row count, and derives from them how
 * many pages there are.
 */
package com.lanmevex.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ERP rows: the rows, the page size (pageCount) and the number of rows in all.
 */
public class PageBean<T> {

    /**
     * Starts as an empty list, so getPageData is not null unless setPageData(null) is called.
     */
    private List<T> pageData = new ArrayList<T>();

    private int pageCount;

    private Integer totalCount;

    public List<T> getPageData() {
        return pageData;
    }

    public void setPageData(List<T> pageData) {
        this.pageData = pageData;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * The number of pages: all rows divided by the page size, rounded up; 0 with no rows.
     */
    public int getTotalPage() {
        // An unset total or a page size of 0 or less returns 0 instead of dividing by zero.
        if (totalCount == null || pageCount <= 0) {
            return 0;
        }
        // Ceiling division in ints: 25 rows at 10 per page gives (25+9)/10 = 3, and 20 rows give
        // 2.
        return (totalCount + pageCount - 1) / pageCount;
    }
}
