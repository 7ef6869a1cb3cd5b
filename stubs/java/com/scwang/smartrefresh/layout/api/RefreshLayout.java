/*
 * Stand-in for the SmartRefreshLayout library's refresh layout interface
 * (com.scwang.smartrefresh.layout.api.RefreshLayout). No registry serves that library. This is what
 * the refresh and load-more listeners are handed; SmartRefreshLayout implements it.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Starts a refresh as if the user had pulled; false when one is already running. */
    boolean autoRefresh();

    /** Ends the running refresh. */
    RefreshLayout finishRefresh();

    /** Ends the running load of more items. */
    RefreshLayout finishLoadMore();
}
