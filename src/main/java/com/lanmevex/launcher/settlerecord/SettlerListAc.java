/*
 * Shows a paged, searchable list of merchant summary records and hands the one the user taps back
 * through EventBus before closing. Rows come from BksqlTool.reqClientSumRecord on background
 * threads, and results are applied on the UI thread. Pull-to-refresh and the scan button reload
 * page 1 with the search text, replacing bClientList. Load-more appends the next page while
 * currentPage stays within pageSum. refreshDataList always rebuilds the adapter from bClientList,
 * which keeps adapter positions equal to list indexes.
 */
package com.lanmevex.launcher.settlerecord;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.lanmevex.db.PageBean;
import com.lanmevex.db.bclienTool.BksqlTool;
import com.lanmevex.launcher.AbstractTaskActivity;
import com.lanmevex.launcher.R;
import com.lanmevex.launcher.settlerecord.model.BsumModel;
import com.lanmevex.launcher.settlerecord.view.BclienViewHolder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.welnerel.commonlibrary.views.TopBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettlerListAc extends AbstractTaskActivity {
    @BindView(R.id.trade_list)
    EasyRecyclerView tradeList;
    @BindView(R.id.refresh_layout)
    SmartRefreshLayout refreshLayout;
    private TradeRecordListAdapter tradeRecordListAdapter;
    private AlertDialog progressDialog;
    /**
     * The single source of rows. Fetches change it only on the UI thread, and refreshDataList
     * copies it into the adapter after each change.
     */
    private List<BsumModel> bClientList = new ArrayList<BsumModel>();
    /**
     * Starts at 1; load-more increments it and rolls it back on any failure.
     */
    private Integer currentPage = 1;
    /**
     * Stays 0 until a first page arrives, so a load-more before that stops at once: currentPage
     * becomes 2, which is greater than 0, and is put back to 1.
     */
    private Integer pageSum = 0;
    @BindView(R.id.search_number)
    EditText searchNumber;
    @BindView(R.id.search_lyt)
    LinearLayout searchLyt;
    @BindView(R.id.scan_btn)
    ImageButton scanBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settler_list_ac);
        ButterKnife.bind(this);
        initAdapter();
        refreshInit();
        topBar = (TopBar) findViewById(R.id.main_topbar);
        initTopBar("收款商户");
        // The refresh listeners are set in refreshInit first, so this programmatic refresh runs
        // onRefreshLoad for the initial load.
        refreshLayout.autoRefresh();

    }

    private void initAdapter() {
        tradeRecordListAdapter = new TradeRecordListAdapter(this, new BclienViewHolder.HLOnclickCallback() {
            @Override
            public void onSelected(int position) {
                // position indexes bClientList. The adapter is always rebuilt from this list, so the
                // positions line up.
                BsumModel bsumModel = bClientList.get(position);
                EventBus.getDefault().post(bsumModel);
                finish();
            }


        });
        // bClientList is still empty here; rows arrive with the first refresh.
        tradeRecordListAdapter.addAll(bClientList);
        tradeList.setAdapter(tradeRecordListAdapter);
        tradeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void refreshInit() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                onRefreshLoad();
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                onloadMore();
            }
        });
    }


    public void onRefreshLoad() {
        currentPage = 1;
        // The search text is read on the UI thread before the worker starts, and the same keyword
        // is used for the whole request.
        final String keyword = searchNumber.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Always page 1; the page count from this result becomes the limit for
                    // load-more.
                    final PageBean<BsumModel> page = BksqlTool.reqClientSumRecord(1, 0, 0,
                            keyword);
                    Log.i("", String.valueOf(page));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                            // Safe when the refresh did not come from the scan button:
                            // hideProgressDialog does nothing while the dialog was never created.
                            hideProgressDialog();
                            // On a failed request bClientList and pageSum stay as they were, so
                            // the old rows remain visible.
                            if (page == null) {
                                Toast.makeText(SettlerListAc.this, "请求失败", Toast.LENGTH_SHORT).show();
                            } else if (page.getPageData().size() == 0) {
                                Toast.makeText(SettlerListAc.this, "无更多数据", Toast.LENGTH_SHORT).show();
                                // An empty first page (no merchant matches): the old rows and page count go.
                                bClientList.clear();
                                pageSum = 0;
                                refreshDataList();
                            } else {
                                // The list is cleared only after a result, so a failed refresh
                                // never blanks it.
                                bClientList.clear();
                                pageSum = page.getTotalPage();
                                bClientList.addAll(page.getPageData());
                                refreshDataList();
                            }
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefresh();
                            hideProgressDialog();
                        }
                    });
                }
            }
        }).start();
    }

    public void onloadMore() {
        final String keyword = searchNumber.getText().toString();
        // Increment-then-check: with pageSum 3 and currentPage 3, it becomes 4, which exceeds 3,
        // so it goes back to 3 and no request is made.
        currentPage++;
        if (currentPage > pageSum) {
            currentPage--;
            Toast.makeText(SettlerListAc.this, "无更多数据", Toast.LENGTH_SHORT).show();
            refreshLayout.finishLoadMore();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for the page number currentPage holds when this worker runs.
                        final PageBean<BsumModel> page = BksqlTool.reqClientSumRecord(currentPage, 0,
                                0, keyword);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.finishLoadMore();
                                if (page == null) {
                                    Toast.makeText(SettlerListAc.this, "请求失败", Toast.LENGTH_SHORT).show();
                                    // Rolling back means the next load-more asks for the same page
                                    // again instead of skipping it.
                                    currentPage--;
                                } else if (page.getPageData().size() == 0) {
                                    Toast.makeText(SettlerListAc.this, "无更多数据", Toast.LENGTH_SHORT).show();
                                    currentPage--;
                                } else {
                                    bClientList.addAll(page.getPageData());
                                    refreshDataList();
                                }
                            }
                        });
                    } catch (SQLException e) {
                        e.printStackTrace();
                        currentPage--;
                        // Toast and layout calls must run on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettlerListAc.this, "请求失败", Toast.LENGTH_SHORT).show();
                                refreshLayout.finishLoadMore();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * The adapter is cleared and refilled from the whole of bClientList rather than appended to,
     * so its positions always match indexes into bClientList.
     */
    private void refreshDataList() {

        tradeRecordListAdapter.clear();
        tradeRecordListAdapter.addAll(bClientList);
        tradeRecordListAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.scan_btn)
    public void onViewClicked() {
        // The dialog is shown before the refresh starts, so the refresh's completion callback can
        // hide it.
        showLoading();
        onRefreshLoad();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();

        }
    }

    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = new HuzAlertDialog.Builder(SettlerListAc.this).setMessage(R.string.please_wating).create();
        }
        // The dialog is built once and reused; its message is set again each time it is shown.
        progressDialog.setMessage(getString(R.string.please_wating));
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing it here, before super, takes the dialog's window down with the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
