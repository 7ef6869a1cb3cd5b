/*
 * Stand-in for the SmartRefreshLayout library's refresh listener
 * (com.scwang.smartrefresh.layout.listener.OnRefreshListener). No registry serves that library.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    /** The user pulled the content down (or autoRefresh ran); call finishRefresh when done. */
    void onRefresh(RefreshLayout refreshLayout);
}
