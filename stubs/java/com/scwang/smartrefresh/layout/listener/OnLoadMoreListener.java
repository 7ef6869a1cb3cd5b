/*
 * Stand-in for the SmartRefreshLayout library's load-more listener
 * (com.scwang.smartrefresh.layout.listener.OnLoadMoreListener). No registry serves that library.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {

    /** The user pulled the content up past its end; call finishLoadMore when done. */
    void onLoadMore(RefreshLayout refreshLayout);
}
