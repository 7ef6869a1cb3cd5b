/*
 * Shows a paged list of card records from the server and lets the user look up one record by a pay
 * id that is typed in or scanned. Both requests go through CHttpAsyncTask. onRequestBegin shows a
 * waiting dialog, onTaskExecuting builds and posts the request, and onRequestComplete parses the
 * reply into the shared adapter. The page counter in pageCommonDTO and the page count in
 * cardHistoryResultDTO together decide when the loading footer is shown and when a scroll to the
 * bottom fetches another page. A successful search replaces the rows and sets the page count to 1.
 */
package com.lanmevex.card;

import alert.CDialogHelper;
import alert.HuzAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.launcher2.LauncherApplication;
import com.dtr.zbar.scan.ScanInforActivity;
import com.lanmevex.http.CardHistoryResultDTO;
import com.lanmevex.http.CardVerDetail;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.PageCommonDTO;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.AbstractTaskActivity;
import com.lanmevex.launcher.R;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.ui.CCommonListAdapter;
import com.welnerel.ui.CDataInfo;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CardListActivity extends AbstractTaskActivity implements CHttpCallback, CCommonListAdapter.ListViewCallBacks, AdapterView.OnItemClickListener {
    private static final String TAG = "LamicTag";
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    private static final int REQ_SCAN_CODE = 3000;

    private static final int REQ_4_CARD_PRINT = 0x4353;
    /**
     * Request codes that CHttpAsyncTask hands back to onRequestBegin, onTaskExecuting and
     * onRequestComplete, so each callback can tell the paged list request apart from the pay id
     * search.
     */
    private static final int REQ_4_CARD_LIST = 0x4354;
    private static final int REQ_4_CARD_HISTORY_SEARCH = 0x4355;
    private ListView accountList;
    private CCommonListAdapter accountListAdapter;
    private AlertDialog progressDialog;
    private LinearLayout loadLayout;
    /**
     * Holds the page number and the uid and token sent with each list request. nextPage() moves it
     * forward before a request, and it is stepped back by one whenever that request fails.
     */
    private PageCommonDTO pageCommonDTO = new PageCommonDTO();
    /**
     * Last parsed list reply, or the page count 1 forced after a search. The scroll listener
     * compares its page count with the current page, and it stays null until one of those two
     * replies arrives.
     */
    private CardHistoryResultDTO cardHistoryResultDTO = null;


    private ImageButton scanBtn;
    private EditText searchText;
    private Button searchBtn;
    //current search id.
    private String currentSearchId;

    // 0 history, 1 search.
    private int currentModel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_list_record);
        setupViews();
    }

    private void setupViews() {
        topBar = (TopBar) findViewById(com.viewpagerindicator.R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        initTopBar(getString(R.string.app_card_list));

        accountList = (ListView) findViewById(R.id.card_list);
        accountListAdapter = new CCommonListAdapter(this);
        accountListAdapter.setListViewCallBacks(this);
        accountList.setAdapter(accountListAdapter);
        accountList.setOnItemClickListener(null);
        // Fetches the next page once the list comes to rest with its last row showing.
        accountList.setOnScrollListener(new AutoLoadListener());

        // Shown while the adapter holds no rows, for example before the first page arrives or
        // after an empty first reply.
        accountList.setEmptyView(findViewById(R.id.emptyView));

        // Loads the first page. onTaskExecuting calls nextPage() before every list request, so
        // each call fetches the page after the last one.
        request4CardList();


        scanBtn = (ImageButton) findViewById(R.id.scan_btn);

        scanBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startScanForResult();

            }
        });


        searchText = (EditText) findViewById(R.id.search_number);
        // Only the keyboard's Go action starts a search. Returning true consumes every editor
        // action, so the keyboard's default handling never runs for this field.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                LogMi.w(TAG, "onEditorAction actionId:" + actionId + " 6");
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (StringUtils.hasText(searchText.getText().toString())) {
                        request4PayById();
                    } else {
                        // Empty input shows a toast instead of sending a request with a blank pay
                        // id.
                        Toast.makeText(CardListActivity.this, R.string.search_null, 1000).show();
                    }
                }
                return true;
            }
        });

    }


    /**
     * request for search id.
     */
    private void request4PayById() {
        // Copies the text into currentSearchId here because onTaskExecuting reads that field, not
        // the EditText.
        currentModel = 1;
        currentSearchId = searchText.getText().toString();
        CHttpAsyncTask task = new CHttpAsyncTask(REQ_4_CARD_HISTORY_SEARCH,
                this);
        addAsyncTask(task);
        task.execute();
    }

    private void startScanForResult() {

        Intent intent = new Intent();
        intent.setClass(this, ScanInforActivity.class);
        // Title extra that the scanner screen reads for its label.
        intent.putExtra("title", getString(com.dtr.zbar.scan.R.string.scan_btn));
        this.startActivityForResult(intent, REQ_SCAN_CODE);

    }


    private void request4CardList() {
        currentModel = 0;
        final CHttpAsyncTask task = new CHttpAsyncTask(REQ_4_CARD_LIST, this);
        addAsyncTask(task);
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan triggers a search. The scanned text is written into the field
        // first, so request4PayById reads it just as it would read typed input. This relies on the
        // result intent carrying a "scan_result" extra.
        if (requestCode == REQ_SCAN_CODE && resultCode == Activity.RESULT_OK) {
            String scanCode = data.getExtras().getString("scan_result");
            searchText.setText(scanCode);
            request4PayById();
        } else {
            LogMi.i(TAG, "no refreash data again.......");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestBegin(int requestCode) {
        switch (requestCode) {
            case REQ_4_CARD_LIST:
            case REQ_4_CARD_HISTORY_SEARCH:
                // Each request builds a new dialog and stores it in this field, so
                // onRequestComplete hides the one shown most recently.
                progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating).create();
                progressDialog.setMessage(getString(R.string.please_wating));
                progressDialog.show();
                break;
        }
    }

    @Override
    public Object onTaskExecuting(int requestCode) {
        // Stays null for any other request code.
        CResultBlockDTO resultBlockDTO = null;
        if (REQ_4_CARD_LIST == requestCode) {
            // This advances the page before the request. A failed request steps it back in
            // onRequestComplete, so the next scroll asks for the same page again.
            pageCommonDTO.nextPage();
            // Signs the list request with the current user's uid and token, which are set on the
            // same pageCommonDTO that carries the page number.
            UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
            pageCommonDTO.setUid(userDTO.getUid());
            pageCommonDTO.setToken(userDTO.getToken());
            resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.REQ_4_CARD_LIST,
                    pageCommonDTO.toSignPageCommonPara());

        } else if (REQ_4_CARD_HISTORY_SEARCH == requestCode) {
            UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
            // The search sends the user's signed login parameters plus payId, taken from
            // currentSearchId.
            Map<String, String> params = userDTO.toSignLoginPara();
            params.put("payId", currentSearchId);
            LogMi.w(TAG, "currentSearchId:" + currentSearchId);
            resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.REQ_4_CARD_INFO, params);
        }
        return resultBlockDTO;
    }

    /**
     * when is complete
     *
     */
    @Override
    public void onRequestComplete(int requestCode, CResultBlockDTO resultBlock) {
        // Hides the waiting dialog before either result is handled, whether it succeeded or
        // failed.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        if (REQ_4_CARD_LIST == requestCode) {// loading...
            // A false value here means the HTTP call itself failed. That case goes to
            // handleHttpException below, not to JSON parsing.
            if (resultBlock.isRequestResult()) {
                LogMi.w(TAG, "card history result:" + resultBlock.getResultFromServer());
                try {
                    CReqResultDTO reqResultDTO = new CReqResultDTO(resultBlock.getResultFromServer());
                    LogMi.w(TAG, reqResultDTO + "");
                    if (reqResultDTO.isResultTrue()) {
                        // The result message is itself JSON and is parsed into the list and page
                        // count.
                        cardHistoryResultDTO = JSON.parseObject(reqResultDTO.getResultMsg(), CardHistoryResultDTO.class);
                        if (StringUtils.hasChildren(cardHistoryResultDTO.getList())) {
                            handleConfuseDatas(cardHistoryResultDTO);
                        }
                        // Appends to the existing rows rather than replacing them, so pages build
                        // up as the user scrolls.
                        accountListAdapter.getItems().addAll(cardHistoryResultDTO.getList());
                        accountListAdapter.notifyDataSetChanged();
                        // more data.
                        if (cardHistoryResultDTO.getPagecount() > 1 &&
                                cardHistoryResultDTO.getPagecount() > pageCommonDTO.getPage()) {
                            // Shows the footer only while pages remain. With pagecount 3 and page
                            // 1, the footer appears; with pagecount 3 and page 3, it does not.
                            // initProgressLayout adds it at most once.
                            initProgressLayout();
                        }
                    } else {
                        // The server rejected the request, so the page is stepped back and the
                        // next scroll asks for the same page again. The server's message is shown.
                        pageCommonDTO.setPage(pageCommonDTO.getPage() - 1);
                        CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
                    }
                } catch (JSONException e) {
                    // A reply that can't be parsed also steps the page back and shows the generic
                    // server-link error.
                    pageCommonDTO.setPage(pageCommonDTO.getPage() - 1);
                    CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                    e.printStackTrace();
                }
            } else {
                // A transport failure steps the page back as well, then shows a message chosen by
                // error type.
                pageCommonDTO.setPage(pageCommonDTO.getPage() - 1);
                handleHttpException(resultBlock);
            }
        } else if (REQ_4_CARD_HISTORY_SEARCH == requestCode) {// search
            if (resultBlock.isRequestResult()) {
                LogMi.d(TAG, "card search result:" + resultBlock.getResultFromServer());
                try {
                    CReqResultDTO reqResultDTO = new CReqResultDTO(resultBlock.getResultFromServer());
                    LogMi.w(TAG, "" + reqResultDTO);
                    if (reqResultDTO.isResultTrue()) {
                        CardHistoryResultDTO searchResultDTO = JSON.parseObject(reqResultDTO.getResultMsg(), CardHistoryResultDTO.class);
                        if (StringUtils.hasChildren(searchResultDTO.getList())) {
                            handleConfuseDatas(searchResultDTO);
                            // Clears every row, including any history pages already loaded, before
                            // showing the search hits.
                            accountListAdapter.clearItems();
                            accountListAdapter.getItems().addAll(searchResultDTO.getList());
                            accountListAdapter.notifyDataSetChanged();
                            // remove more data flag (the history's first page may not have
                            // arrived yet).
                            if (cardHistoryResultDTO == null) {
                                cardHistoryResultDTO = new CardHistoryResultDTO();
                            }
                            cardHistoryResultDTO.setPagecount(1);
                            try{
                                // Any exception from removing the footer is logged and swallowed,
                                // so the search rows still show.
                                accountList.removeFooterView(loadLayout);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            // When the search finds nothing, the current rows are left as they are
                            // and only a toast is shown.
                            Toast.makeText(getBaseContext(), R.string.search_result_null, 1000).show();
                        }
                    } else {
                        CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
                    }
                } catch (JSONException e) {
                    CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                    e.printStackTrace();
                }
            } else {
                handleHttpException(resultBlock);
            }
        }

    }

    /**
     * The enhanced for loop casts each element to CardVerDetail. If the parsed list holds other
     * objects, that cast throws ClassCastException, and the catch block re-parses the list from
     * its string form into CardVerDetail and stores it back. Callers then cast adapter items to
     * CardVerDetail in updateViewInfo.
     */
    private void handleConfuseDatas(CardHistoryResultDTO searchResultDTO) {
        List<CardVerDetail> detailResultDTOs;
        try {
            for (CardVerDetail detailResultDTO : searchResultDTO.getList()) {
            }
            LogMi.i(TAG, "searchResultDTO=" + searchResultDTO.getList().size());
        } catch (ClassCastException e) {
            e.printStackTrace();
            if (StringUtils.hasChildren(searchResultDTO.getList())) {
                detailResultDTOs = JSON.parseArray(searchResultDTO.getList().toString(), CardVerDetail.class);
                LogMi.i(TAG, "detailResultDTOs=" + (StringUtils.hasChildren(detailResultDTOs) ? detailResultDTOs.size() : 0));
                searchResultDTO.setList(detailResultDTOs);
            }
        }
    }

    private void initProgressLayout() {
        // Checking for zero footers keeps repeated calls from stacking several loading footers.
        // loadLayout keeps the inflated view so it can be removed later.
        if (accountList.getFooterViewsCount() == 0) {
            loadLayout = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.progress_layout, null, false);
            try {
                accountList.addFooterView(loadLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public View updateViewInfo(CDataInfo _info, int _position,
                               View _convertView, ViewGroup parent) {
        // The cast assumes every adapter item is a CardVerDetail. The holder kept in the view's
        // tag lets recycled rows skip the findViewById lookups.
        final CardVerDetail item = (CardVerDetail) _info;
        CardHolder holder = null;
        if (_convertView == null) {
            _convertView = getLayoutInflater().inflate(R.layout.card_history_item, parent, false);
            holder = new CardHolder();
            holder.payId = (TextView) _convertView.findViewById(R.id.pay_id);
            holder.cardInfo = (TextView) _convertView.findViewById(R.id.card_info);
            holder.cardCode = (TextView) _convertView.findViewById(R.id.card_code);
            holder.merchant = (TextView) _convertView.findViewById(R.id.merchant);
            holder.payTime = (TextView) _convertView.findViewById(R.id.pay_time);
            _convertView.setTag(holder);
        } else {
            holder = (CardHolder) _convertView.getTag();
        }
        holder.payId.setText(item.getPayid());
        // The formatted strings put each field's value into the placeholder of its label resource.
        holder.cardCode.setText(getString(R.string.print_card_code, item.getCode()));
        holder.merchant.setText(getString(R.string.print_merchant, item.getMerchantname()));
        holder.payTime.setText(item.getDelivertime());
        holder.cardInfo.setText(getString(R.string.print_card_info, item.getSell()));
        return _convertView;
    }


    /**
     * Caches one row's text views. It is stored as the tag of a recycled row view.
     */
    private class CardHolder {
        private TextView payId;
        private TextView cardInfo;
        private TextView cardCode;
        private TextView merchant;
        private TextView payTime;
    }

    /**
     * base adapter's click event of item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * handle request http exceptions.
     */
    @Override
    protected void handleHttpException(CResultBlockDTO resultDTO) {
        // Turns the error type into a dialog message. Any other error type shows nothing.
        if (resultDTO.getErrorType() == HttpUtils.CONNECT_ERROR) {
            CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.network_error));
        } else if (resultDTO.getErrorType() == HttpUtils.SERVER_ERROR) {
            CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.server_stata_error));
        } else if (resultDTO.getErrorType() == HttpUtils.URL_PARA_ERROR) {
            CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.server_para_error));
        }
    }

    public class AutoLoadListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // getCount includes the footer, so this fires when the row after the last data row is
            // visible. With a footer present, that row is the footer itself.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount() - 1) {
                // When no pages remain, the footer is removed and a toast is shown. For example,
                // pagecount 2 and page 2 stop here, while page 1 requests page 2.
                if (cardHistoryResultDTO.getPagecount() <= pageCommonDTO.getPage()) {
                    try{
                        accountList.removeFooterView(loadLayout);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Toast.makeText(view.getContext(), getString(R.string.no_more_datas), 500).show();
                } else {
                    request4CardList();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

}
