/*
 * Shows a paged list of the signed-in user's invoice orders and lets the user filter it with a top
 * tab: all requests, by status with a sub-filter, or by a picked year and month. Each query change
 * writes its criteria into the shared invoiceReqListDTO, empties dataInfos through clearAndRefresh
 * and starts a list task. onTaskExecuting builds the request from that DTO, and onRequestComplete
 * passes the reply to parseInvoiceDatas, which appends rows that the adapter draws through
 * updateViewInfo. Scrolling to the bottom loads the next page into the same list. A row's
 * operation button either opens an input dialog whose reason is sent as a second request kind, or
 * passes the order to another screen.
 */
package com.lanmevex.launcher;

import alert.BottomInputDialog;
import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher2.LauncherApplication;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.StringUtils;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.InvoiceOrderDTO;
import com.lanmevex.http.InvoicePageDTO;
import com.lanmevex.http.InvoiceResultDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class InvoiceFragment extends AbstractTaskFragment implements
        CHttpCallback, CommonListAdapter.ListViewCallBacks {
    private static final String TAG = "LamicTag";
    /**
     * Task ids that the request callbacks switch on to tell a list-page request from the request
     * sent by the row input dialog.
     */
    private static final int REQ_3_INVOICE_LIST = 400;
    private static final int REQ_3_HC = 401;
    private View rootView;
    private AlertDialog progressDialog;
    private ListView invoiceList;
    private TextView emptyView;
    private CommonListAdapter invoiceListAdapter;
    /**
     * Holds the current query (page, date, find type, credentials). The listeners change it and
     * every list request reads it, so it alone decides what the next page request asks for.
     */
    private InvoicePageDTO invoiceReqListDTO = new InvoicePageDTO();
    /**
     * Rows of all pages loaded for the current query. The adapter is given this same list, so the
     * list view changes when this list is appended to or cleared and notifyDataSetChanged is
     * called.
     */
    private List<DataInfo> dataInfos = new ArrayList<DataInfo>();
    private RadioGroup radioGroup, radioGroupFilter;
    private int currentModel = 0;
    RadioButton requestBtn = null, statusBtn = null, dateBtn = null;
    private View filterArea;
    /**
     * Reused for every row's amount text and cleared before each use in updateViewInfo.
     */
    SpannableStringBuilder spannableString = new SpannableStringBuilder();
    ForegroundColorSpan colorSpan = new ForegroundColorSpan(
            Color.parseColor("#0099EE"));
    /**
     * Reply of the most recent list page. AutoLoadListener reads its page count and
     * operationListener reads its invoice items.
     */
    private InvoiceResultDTO invoiceResultDTO;
    String dateStr = "";
    private DatePickerDialog datePickerDialog;
    /**
     * currentHcDTO and hcReason are set by the input dialog's confirm button and read by
     * onTaskExecuting for REQ_3_HC.
     */
    private InvoiceOrderDTO currentHcDTO;
    private String hcReason;
    /**
     * Last list task started, kept so clearAndRefresh can cancel it.
     */
    private CHttpAsyncTask listTask;

    public static InvoiceFragment newInstance() {
        return new InvoiceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorSpan = new ForegroundColorSpan(Color.parseColor("#7FFF0000"));
    }

    private void loadInvoices() {
        // Each call starts a new task, which calls back into onRequestBegin, onTaskExecuting and
        // onRequestComplete with REQ_3_INVOICE_LIST.
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(REQ_3_INVOICE_LIST,
                this);
        listTask = httpAsyncTask;
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }

    private void initViews() {
        filterArea = rootView.findViewById(R.id.invoice_status);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.top_bar_area);
        radioGroupFilter = (RadioGroup) rootView
                .findViewById(R.id.filter_bar_area);
        requestBtn = (RadioButton) rootView.findViewById(R.id.request_btn);
        statusBtn = (RadioButton) rootView.findViewById(R.id.status_btn);
        dateBtn = (RadioButton) rootView.findViewById(R.id.date_btn);
        radioGroup.setOnCheckedChangeListener(outerListener);
        radioGroupFilter.setOnCheckedChangeListener(innerListener);

        invoiceList = (ListView) rootView.findViewById(R.id.invoice_list);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        // The empty view shows whenever the adapter has no rows, including the gap after
        // clearAndRefresh and before a page arrives.
        invoiceList.setEmptyView(emptyView);
        invoiceListAdapter = new CommonListAdapter(getActivity());
        invoiceListAdapter.setListViewCallBacks(this);
        invoiceList.setAdapter(invoiceListAdapter);
        invoiceListAdapter.setItems(dataInfos);
        invoiceList.setOnScrollListener(new AutoLoadListener());
    }

    private void clearAndRefresh() {
        // A list request of the previous query that is still running would add its rows to the
        // new query's list, so it is cancelled.
        if (listTask != null) {
            listTask.cancel(true);
        }
        dataInfos.clear();
        invoiceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        commonUserDTO = LauncherApplication.getDefaultApplication()
                .getUserInfo();
        // When the screen resumes, rows that are already loaded are handed to the adapter again
        // instead of being fetched anew; an empty list is left as it is.
        if (StringUtils.hasChildren(dataInfos) && invoiceListAdapter != null) {
            invoiceListAdapter.setItems(dataInfos);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.invoice_top_bar, container, false);
        TopBar topBar = (TopBar) rootView.findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.setTitle(R.string.invoice);

        initViews();
        commonUserDTO = LauncherApplication.getDefaultApplication()
                .getUserInfo();
        // onTaskExecuting dereferences commonUserDTO, so nothing is loaded until user info exists.
        // A hidden fragment also does not load here.
        if (commonUserDTO != null && !isHidden()) {
            clearAndRefresh();
            loadInvoices();
        }
        // These listeners are also set in initViews. onDestroyView sets both to null, so the
        // groups of a destroyed view stop calling them.
        radioGroup.setOnCheckedChangeListener(outerListener);
        radioGroupFilter.setOnCheckedChangeListener(innerListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        radioGroup.setOnCheckedChangeListener(null);
        radioGroupFilter.setOnCheckedChangeListener(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // The dialog is built only on the first call and reused afterwards, so its starting date
        // and maximum date come from that first call.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based, so a picked month index of 3 gives the
                            // year followed by "-4"; no zero padding is added.
                            dateStr = year + "-" + (monthOfYear + 1);
                            Log.d(TAG, "dateStr=" + dateStr);
                            // A picked month starts a fresh query from page 0 with find type
                            // "10000" and the chosen month.
                            invoiceReqListDTO.setPage(0);
                            invoiceReqListDTO.setInvoiceDate(dateStr);
                            invoiceReqListDTO.setFindtype("10000");
                            clearAndRefresh();
                            loadInvoices();
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE));
            // Dates after the moment the dialog was created cannot be picked.
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTime().getTime());
            datePickerDialog.setCanceledOnTouchOutside(false);
            datePickerDialog.show();

            // Hide the day column so that only year and month can be picked
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // Below Honeycomb the day spinner is reached as the third child of the picker's first
            // child; above Ice Cream Sandwich it sits one level deeper. For Honeycomb through Ice
            // Cream Sandwich neither branch runs, and the day column stays visible.
            if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                ((ViewGroup) datePickerDialog.getDatePicker()
                        .getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
            } else if (sdkVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                View childView = ((ViewGroup) ((ViewGroup) datePickerDialog
                        .getDatePicker().getChildAt(0)).getChildAt(0))
                        .getChildAt(2);
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
            }
        } else {
            datePickerDialog.show();
        }

    }

    RadioGroup.OnCheckedChangeListener outerListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Switching to the request or status tab resets the query to page 0 with no date and
            // reloads. The date tab only opens the picker and leaves the reload to onDateSet. Only
            // the checked tab gets onClickListener, because tapping an already checked radio
            // button does not fire this listener again.
            switch (checkedId) {
                case R.id.request_btn:
                    currentModel = 0;
                    invoiceReqListDTO.setPage(0);
                    invoiceReqListDTO.setInvoiceDate("");
                    invoiceReqListDTO.setFindtype("-1");
                    filterArea.setVisibility(View.GONE);

                    requestBtn.setOnClickListener(onClickListener);
                    statusBtn.setOnClickListener(null);
                    dateBtn.setOnClickListener(null);
                    clearAndRefresh();
                    loadInvoices();
                    break;
                case R.id.status_btn:
                    currentModel = 1;
                    invoiceReqListDTO.setPage(0);
                    invoiceReqListDTO.setInvoiceDate("");
                    invoiceReqListDTO.setFindtype("10000");
                    filterArea.setVisibility(View.VISIBLE);
                    statusBtn.setOnClickListener(onClickListener);
                    dateBtn.setOnClickListener(null);
                    requestBtn.setOnClickListener(null);
                    clearAndRefresh();
                    // RadioGroup.check does nothing when the id is already checked, so if "all" is
                    // already selected the load starts here. Otherwise checking it fires
                    // innerListener, which resets and loads, so the load must not be repeated
                    // here.
                    if (radioGroupFilter.getCheckedRadioButtonId() == R.id.filter_btn_all) {
                        loadInvoices();
                    } else {
                        radioGroupFilter.check(R.id.filter_btn_all);
                    }
                    break;
                case R.id.date_btn:
                    currentModel = 2;
                    filterArea.setVisibility(View.GONE);
                    Log.d(TAG, "showDatePicker");
                    showDatePicker();
                    statusBtn.setOnClickListener(null);
                    dateBtn.setOnClickListener(onClickListener);
                    requestBtn.setOnClickListener(null);
                    break;
            }
        }
    };

    RadioGroup.OnCheckedChangeListener innerListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any sub-filter change starts over at page 0 with no date, and the find type chosen
            // below tells the queries apart. For example, picking btn_fail sends find type "5".
            invoiceReqListDTO.setPage(0);
            invoiceReqListDTO.setInvoiceDate("");
            switch (checkedId) {
                case R.id.btn_doing:
                    invoiceReqListDTO.setFindtype("0");
                    break;
                case R.id.btn_done:
                    invoiceReqListDTO.setFindtype("1");
                    break;
                case R.id.btn_fail:
                    invoiceReqListDTO.setFindtype("5");
                    break;
                case R.id.filter_btn_all:
                    invoiceReqListDTO.setFindtype("10000");
                    break;
            }
            clearAndRefresh();
            loadInvoices();
        }

    };

    /**
     * Handles taps on the tab that is already checked. The date tab reopens the picker if it is
     * not showing, and the status tab shows the sub-filter area again if it is hidden.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d("BankPayTag", "v click=" + v.getId());
            switch (v.getId()) {
                case R.id.date_btn:
                    if (datePickerDialog != null && !datePickerDialog.isShowing()) {
                        datePickerDialog.show();
                    }
                    break;
                case R.id.status_btn:
                    if (filterArea.getVisibility() == View.GONE
                            || filterArea.getVisibility() == View.INVISIBLE) {
                        filterArea.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    View.OnClickListener operationListener = new View.OnClickListener() {

        @Override
        public void onClick(View btn) {
            // The tag holds the order of this button's row, set in updateViewInfo.
            final InvoiceOrderDTO invoiceOrderDTO = (InvoiceOrderDTO) btn
                    .getTag();
            // Orders in state "1" open the reason dialog. For any other state, the order and the
            // item list of the latest loaded page are stored in LamicModel and InvoiceAcitivity is
            // started.
            if ("1".equals(invoiceOrderDTO.getInvoiceState())) {
                showHcDlg(invoiceOrderDTO);
            } else {
                Intent intent = new Intent(getActivity(), InvoiceAcitivity.class);
                LamicModel.getLamicModel().setCurrentInvoiceOrderDTO(invoiceOrderDTO);
                LamicModel.getLamicModel().setInvoiceItems(invoiceResultDTO.getInvItemDTOs());
                startActivity(intent);
            }
        }
    };

    @Override
    public void onRequestBegin(int taskId) {
        // The progress dialog shows only while the fragment is visible to the user. It is built
        // once and its message is updated for each request, with a different text for REQ_3_HC.
        if (getUserVisibleHint()) {
            int msgId = R.string.loading;
            if (taskId == REQ_3_HC) {
                msgId = R.string.please_wating;
            }
            if (progressDialog == null) {
                progressDialog = new HuzAlertDialog.Builder(getActivity())
                        .setMessage(msgId).create();
            }
            progressDialog.setMessage(getString(msgId));
            progressDialog.show();
        }
    }

    @Override
    public Object onTaskExecuting(int taskId) {
        CResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_3_INVOICE_LIST:
                // Credentials are copied from the current user before each request. nextPage
                // advances the page held in invoiceReqListDTO, which each query change resets to 0
                // first.
                invoiceReqListDTO.setUid(commonUserDTO.getUid());
                invoiceReqListDTO.setToken(commonUserDTO.getToken());
                invoiceReqListDTO.nextPage();
                resultBlockDTO = HttpUtils.postRequestCommonNoSign(
                        HttpUtils.REQ_4_INVOICE_LIST, invoiceReqListDTO.toInvoicePara());
                break;
            case REQ_3_HC:
                // With no selected order or an empty reason, no request is sent and null is
                // returned.
                if (currentHcDTO != null && StringUtils.hasText(hcReason)) {
                    Map<String, String> map = commonUserDTO.toNewLoginPara();
                    map.put("id", currentHcDTO.getId());
                    map.put("reason", hcReason);
                    resultBlockDTO = HttpUtils.postRequestCommonNoSign(HttpUtils.REQ_4_INVOICE_HC, map);
                }
                break;
        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
        if (progressDialog != null) {
            // The same dialog object is hidden here and shown again by onRequestBegin. Replies
            // that fail isrequestUriOk are dropped without any message.
            progressDialog.hide();
        }
        Log.d(TAG, "blockDTO=" + blockDTO + " " + (taskId == REQ_3_INVOICE_LIST));
        if (isrequestUriOk(blockDTO)) {
            switch (taskId) {
                case REQ_3_INVOICE_LIST:
                    parseInvoiceDatas(blockDTO.getResultFromServer());
                    break;
                case REQ_3_HC:
                    parseHcDatas(blockDTO.getResultFromServer());
                    // The reason is cleared after every reply that passes isrequestUriOk, whether
                    // or not the server accepted it. currentHcDTO is cleared only on success, in
                    // parseHcDatas.
                    hcReason = null;
                    break;
            }
        }
    }

    private void parseHcDatas(String resultFromServer) {
        try {
            CReqResultDTO reqResultDTO = new CReqResultDTO(resultFromServer);
            if (reqResultDTO.isResultTrue()) {
                DialogHelper.showSimpleMessageDialog(getActivity(), "",
                        reqResultDTO.getResultMsg());
                // The order came from the button tag, which is the same object held in dataInfos.
                // Setting state "3" and notifying the adapter therefore redraws the row without
                // reloading the list.
                currentHcDTO.setInvoiceState("3");
                invoiceListAdapter.notifyDataSetChanged();
                currentHcDTO = null;
            } else {
                DialogHelper.showSimpleMessageDialog(getActivity(), "",
                        getString(R.string.hc_failure_tip));
            }
        } catch (JSONException e) {
            DialogHelper.showSimpleMessageDialog(getActivity(), "",
                    getString(R.string.error_3_link_server));
            Log.e(TAG, "parseEPiaoDatas e=", e);
        } catch (Exception e) {
            DialogHelper.showSimpleMessageDialog(getActivity(), "",
                    getString(R.string.error_3_link_server));
            Log.e(TAG, "parseEPiaoDatas e=", e);
        }
    }

    private void parseInvoiceDatas(String resultFromServer) {
        try {
            invoiceResultDTO = new InvoiceResultDTO(resultFromServer);
            // Rows are appended, not replaced, so successive pages pile up in dataInfos until
            // clearAndRefresh empties it. invoiceResultDTO is overwritten with the newest page.
            dataInfos.addAll(invoiceResultDTO.getInvOrderDTOs());
            invoiceListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            DialogHelper.showSimpleMessageDialog(getActivity(), "",
                    getString(R.string.error_3_link_server));
            Log.e(TAG, "parseEPiaoDatas e=", e);
        } catch (Exception e) {
            DialogHelper.showSimpleMessageDialog(getActivity(), "",
                    getString(R.string.error_3_link_server));
            Log.e(TAG, "parseEPiaoDatas e=", e);
        }
    }

    @Override
    public View updateViewInfo(DataInfo listItem, int position, View convertView, ViewGroup parent) {
        InvoiceViewHolder viewHolder;
        // New rows are inflated and their child views cached in the tag, while recycled rows reuse
        // the cached holder. Every field below must therefore be set on every call, or a reused
        // row keeps the previous row's values.
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(
                    R.layout.invoice_item, parent, false);
            assert convertView != null;
            viewHolder = new InvoiceViewHolder();
            viewHolder.invoiceIcon = (ImageView) convertView
                    .findViewById(R.id.invoice_icon);
            viewHolder.invoiceTime = (TextView) convertView
                    .findViewById(R.id.invoice_time);
            viewHolder.invoiceStatus = (TextView) convertView
                    .findViewById(R.id.invoice_status);
            viewHolder.invoicePayer = (TextView) convertView
                    .findViewById(R.id.invoice_payer);
            viewHolder.invoiceCode = (TextView) convertView
                    .findViewById(R.id.invoice_code);
            viewHolder.operationBtn = (Button) convertView
                    .findViewById(R.id.operation_btn);
            viewHolder.invoiceCount = (TextView) convertView
                    .findViewById(R.id.invoice_count);
            viewHolder.failureReason = (TextView) convertView
                    .findViewById(R.id.invoice_failure_reason);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (InvoiceViewHolder) convertView
                    .getTag();
        }
        InvoiceOrderDTO invoiceOrderDTO = (InvoiceOrderDTO) listItem;
        // Customer type "0" gets the company icon and tax code text; any other value gets the
        // personal ones.
        if ("0".equals(invoiceOrderDTO.getCustType())) {
            viewHolder.invoiceIcon.setImageResource(R.drawable.invoice_cmpy);
            viewHolder.invoiceCode.setText(getString(R.string.tax_code,
                    invoiceOrderDTO.getCustomerCode()));
        } else {
            viewHolder.invoiceIcon.setImageResource(R.drawable.invoice_person);
            viewHolder.invoiceCode.setText(getString(
                    R.string.tax_code_person, invoiceOrderDTO.getCustomerCode()));
        }
        viewHolder.invoiceTime.setText(invoiceOrderDTO.getInvoiceDate());
        // State "10000" hides the status label. State "5" colors it and shows the failure reason,
        // using an empty string when the order has no message.
        if ("10000".equals(invoiceOrderDTO.getInvoiceState())) {
            viewHolder.invoiceStatus.setVisibility(View.GONE);
        } else {
            viewHolder.invoiceStatus.setVisibility(View.VISIBLE);
            if ("5".equals(invoiceOrderDTO.getInvoiceState())) {
                viewHolder.invoiceStatus.setTextColor(getResources().getColor(
                        R.color.navigation_bg_color_noroom));
                viewHolder.failureReason.setVisibility(View.VISIBLE);
                viewHolder.failureReason.setText(getString(R.string.invoice_failure_reason,
                        StringUtils.hasText(invoiceOrderDTO.getMessage()) ? invoiceOrderDTO.getMessage() : ""));
            } else {
                viewHolder.invoiceStatus.setTextColor(getResources().getColor(
                        R.color.bottom_bar_text_clicked_color));
                viewHolder.failureReason.setVisibility(View.GONE);
            }
            viewHolder.invoiceStatus.setText(invoiceOrderDTO.getInvoiceStateWord());
        }

        // The amount line shows only for states "0" through "5"; other states hide it.
        if ("1".equals(invoiceOrderDTO.getInvoiceState())
                || "5".equals(invoiceOrderDTO.getInvoiceState())
                || "0".equals(invoiceOrderDTO.getInvoiceState())
                || "2".equals(invoiceOrderDTO.getInvoiceState())
                || "3".equals(invoiceOrderDTO.getInvoiceState())
                || "4".equals(invoiceOrderDTO.getInvoiceState())) {
            viewHolder.invoiceCount.setVisibility(View.VISIBLE);
            spannableString.clear();
            spannableString.append(getString(R.string.payer_money_count,
                    invoiceOrderDTO.getTotalAmount()));
            if (colorSpan == null) {
                colorSpan = new ForegroundColorSpan(getResources().getColor(
                        R.color.navigation_bg_color_noroom));
            }
            // The color span runs from character offset 5 to the end of the formatted amount text.
            spannableString.setSpan(colorSpan, 5, spannableString.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.invoiceCount.setText(spannableString);
        } else {
            viewHolder.invoiceCount.setVisibility(View.GONE);
        }
        viewHolder.invoicePayer.setText(getString(R.string.payer,
                invoiceOrderDTO.getCustomerName()));
        // The operation button appears only when the order supplies operation text. Its tag
        // carries the order for operationListener, and state "1" gets the red background.
        if (StringUtils.hasText(invoiceOrderDTO.getInvoiceStateOperation())) {
            viewHolder.operationBtn.setVisibility(View.VISIBLE);
            viewHolder.operationBtn.setText(invoiceOrderDTO
                    .getInvoiceStateOperation());
            viewHolder.operationBtn.setTag(invoiceOrderDTO);
            viewHolder.operationBtn
                    .setOnClickListener(operationListener);
            if ("1".equals(invoiceOrderDTO.getInvoiceState())) {
                viewHolder.operationBtn
                        .setBackgroundResource(R.drawable.red_btn_bg);
            } else {
                viewHolder.operationBtn
                        .setBackgroundResource(R.drawable.common_btn_bg);
            }
        } else {
            viewHolder.operationBtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    private final class InvoiceViewHolder {
        ImageView invoiceIcon;
        TextView invoiceTime, invoiceStatus, invoicePayer, invoiceCode, invoiceCount, failureReason;
        Button operationBtn;
    }

    public class AutoLoadListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // A new page is requested only when scrolling stops with the last row visible.
            // hasLastPage compares the latest reply's page count to the page in invoiceReqListDTO:
            // with a page count of 3 and page 3 reached, the no-more-data toast shows instead of a
            // load.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount() - 1) {
                boolean hasLastPage = invoiceResultDTO.getPageCount() <= invoiceReqListDTO
                        .getPage();
                if (hasLastPage) {
                    Toast.makeText(view.getContext(),
                            getString(R.string.no_more_datas), 500).show();
                } else {
                    loadInvoices();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

    }

    /**
     * Asks for a reason in a bottom input dialog before sending REQ_3_HC for the given order.
     */
    private void showHcDlg(final InvoiceOrderDTO invoiceOrderDTO) {
        final BottomInputDialog dialog = new BottomInputDialog(getActivity(),
                getString(R.string.confirm_hc_tip));
        dialog.setInputTxtEnable(true);
        dialog.setInputTxt("");
        dialog.setInputType(InputType.TYPE_CLASS_TEXT);
        String btnText = getString(R.string.confirm);
        dialog.setConfirmBtn(btnText, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The order and reason are stored in fields because onTaskExecuting reads them
                // there rather than taking them as arguments. An empty reason shows a hint toast
                // and sends nothing, and the dialog closes in both cases.
                currentHcDTO = invoiceOrderDTO;
                hcReason = dialog.getInputMsg();
                if (StringUtils.hasText(hcReason)) {
                    CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(REQ_3_HC,
                            InvoiceFragment.this);
                    addAsyncTask(httpAsyncTask);
                    httpAsyncTask.execute();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.hc_reason_tip), 1000).show();
                }
                dialog.dismiss();
            }
        });

        String btnCancel = getString(R.string.cancel);
        dialog.setCancelBtn(btnCancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
