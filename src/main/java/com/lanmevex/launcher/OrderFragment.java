/*
 * Shows a paged list of shop orders, lets staff search and filter them by status and time range,
 * and runs per-order actions: accept, cancel, depart, complete, reprint, reassign and redeem
 * pre-purchase codes. Every server call goes through startTask, which creates a CHttpAsyncTask.
 * Its callbacks are onRequestBegin, onTaskExecuting, which builds and posts the request, and
 * onRequestComplete, which applies the result to the list. Row buttons carry their order as a view
 * tag, and onClick copies it into curNewOrderDTO for the later task callbacks to read. Paging
 * lives in pageCommonDTO and is reset by clearPageInfo before each fresh load, while currentModel
 * decides whether scrolling fetches more plain results or more search results.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;
import alert.HuzAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.android.launcher2.LauncherApplication;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.lanmevex.code2d.Code2dPayActivity;
import com.lanmevex.http.GoodsDTO;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.NewOrderDTO;
import com.lanmevex.http.NewOrderResultDTO;
import com.lanmevex.http.NewOrderTypeEnum;
import com.lanmevex.http.PageCommonDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checkbox, HTTP and pager listener. Row buttons, the select-all and accept
 * buttons and the async tasks all route back into the switch statements of this class, chosen by
 * view id or task id.
 */
public class OrderFragment extends AbstractTaskFragment implements View.OnClickListener,
        CommonListAdapter.ListViewCallBacks, CompoundButton.OnCheckedChangeListener,
        CHttpCallback, ViewPager.OnPageChangeListener {
    private static final String TAG = "DD_TAG";
    /**
     * Request code for the compensation screen opened from an after-sales order. onActivityResult
     * matches it next to the literal codes 6666 for the write-off scan and 7777 for
     * scan-to-search.
     */
    private static final int ACTIVITY_COMPENSATION = 10000;
    private Spinner typeSpinner;
    private Spinner timeSpinner;
    private ImageButton deleteWords;
    private EditText searchText;
    private Button selectAllBtn;
    private Button acceptBtn;
    private TextView todayCount;
    private TextView selectCount;
    private ListView orderList;
    private CommonListAdapter orderListAdapter;
    /**
     * Backs the list adapter: a first-page response replaces it and later pages append to it. Row
     * views hold these same objects as tags, so changing an order's status in place and calling
     * notifyDataSetChanged is enough to redraw it.
     */
    private List<DataInfo> orderItems = new ArrayList<>();
    /**
     * Orders ticked for bulk acceptance. Only MISSED rows show a checkbox and select-all adds only
     * MISSED orders, so this is a subset of orderItems, cleared whenever the first page is
     * reloaded.
     */
    private List<DataInfo> selectItems = new ArrayList<>();
    private NewOrderResultDTO orderResultDTO;
    /**
     * Loading dialog created on the first visible request and then reused; it is shown only for
     * the tasks listed in onRequestBegin.
     */
    private AlertDialog progressDialog;
    /**
     * Counters shown in todayCount. They start at 0 and are written only from TASK_MY_ORDER_LIST
     * results.
     */
    private int missedOrder, missedSelfOrder, receivedOrder, receivedSelfOrder;
    private AbsoluteSizeSpan sizeSpanBig = new AbsoluteSizeSpan(32);
    private AbsoluteSizeSpan sizeSpanSmall = new AbsoluteSizeSpan(24);
    /**
     * Expansion flags keyed by pay id: moreInfoMap for the detail block, goodsListMap for the
     * goods breakdown. Keying by order rather than by row position keeps the state right when rows
     * are recycled. A missing key means collapsed, and both maps are cleared on every new search.
     */
    private Map<String, Boolean> moreInfoMap = new HashMap<>();
    private Map<String, Boolean> goodsListMap = new HashMap<>();
    private BottomDialog bottomDialog;
    private ListPopupWindow listPopupWindow;

    /**
     * Single entry of the reassignment popup; clicking it runs TASK_MODIFY_ORDER_ADMIN for the
     * order whose status view anchored the popup.
     */
    private String[] popList = new String[1];

    private ArrayAdapter<String> adapter;
    /**
     * Order that the pending row action applies to. onClick and the popup set it, and
     * onTaskExecuting builds request URLs from its id. onRequestComplete and onActivityResult
     * update its status in place, so it must be assigned before the matching task or activity
     * starts.
     */
    private NewOrderDTO curNewOrderDTO;

    /**
     * Page cursor shared by plain listing and search. clearPageInfo zeroes the page and the page
     * count, each list or search request advances the page, and each response stores the total
     * page count that AutoLoadListener compares against.
     */
    private PageCommonDTO pageCommonDTO = new PageCommonDTO();
    /**
     * Maps an order's numeric pay type code to the label shown in its detail block. Codes not
     * listed here yield null, which leaves the label empty.
     */
    private Map<Integer, String> typeWrapper = new HashMap<Integer, String>() {
        {
            put(1, "支付宝");
            put(2, "微信");
            put(5, "翼支付");
            put(7, "莱米会员卡支付");
            put(9, "qq钱包");
            put(10, "银联钱包");
            put(12, "刷卡支付");
        }
    };
    private String currentSearchString;
    /**
     * Set to 1 by doSearch and back to 0 only by refreshNewestInfo. AutoLoadListener reads it to
     * fetch the next page through TASK_REQUEST_ORDER or TASK_SEARCH_ORDER, and reloads on reaching
     * the top only in mode 0.
     */
    private int currentModel = 0;//0:加载全部,1:搜索的
    /**
     * Task ids passed to CHttpAsyncTask and echoed back in each callback; the switches in
     * onRequestBegin, onTaskExecuting and onRequestComplete branch on them.
     */
    private static final int TASK_REQUEST_ORDER = 1000;
    private static final int TASK_ACCEPT_ORDER = 1001;
    private static final int TASK_CANCEL_ORDER = 1002;
    private static final int TASK_PRINT_ORDER = 1003;
    private static final int TASK_ORDER_DEPART = 1004;
    private static final int TASK_MODIFY_ORDER_ADMIN = 1005;
    private static final int TASK_SEARCH_ORDER = 1006;
    private static final int TASK_MY_ORDER_LIST = 1007;
    private static final int TASK_AGREE_CANCEL_APPLY = 1008;
    private static final int TASK_REFUSE_CANCEL_APPLY = 1009;
    private static final int TASK_WRITE_OFF = 1010;
    /**
     * Set in onRequestBegin for visible tasks that show the dialog, and cleared at the top of
     * onRequestComplete. While it is set, startTask drops every new task except
     * TASK_MY_ORDER_LIST.
     */
    private boolean isDoing = false;
    /**
     * Current indexes of the status spinner and the time spinner. selectTimeItem indexes both
     * timeList, whose label appears in the counter line, and timeWrapper, whose key is sent to the
     * server, so the two arrays must keep the same length and order.
     */
    private int selectStatusItem;
    private int selectTimeItem;
    private List<String> timeList = new ArrayList<>();
    private List<String> timeWrapper = new ArrayList<>();
    private int lastPageNo;
    /**
     * Label of the chosen status. A search turns it back into a server key with
     * NewOrderTypeEnum.getKeyByName; a label with no key sends no status filter.
     */
    private String selectSpinnerStr;
    private String changeCode;//核销码
    private String exchangeCode;//用户直接输入或者扫描的核销码

    public static OrderFragment newInstance() {
        return new OrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Popup and time data are built here because onCreate runs before onCreateView, and
        // initViews already reads timeList.get(0) for the first counter text.
        popList[0] = getActivity().getString(R.string.switch_2_me);
        timeList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.time_select_array)));
        timeWrapper.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.time_select_array_key)));
        // The popup is modal and 250 pixels wide. onClick sets its anchor on each status click,
        // and the item listener reads the order back from that anchor's tag.
        listPopupWindow = new ListPopupWindow(getActivity());
        listPopupWindow.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.new_order_pop_item, popList));
        listPopupWindow.setWidth(250);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_choose_bg));
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(popItemClickListener);
    }

    private void initViews(View parent) {
        typeSpinner = (Spinner) parent.findViewById(R.id.spinner);
        timeSpinner = (Spinner) parent.findViewById(R.id.spinner_time);
        deleteWords = (ImageButton) parent.findViewById(R.id.delete_words);
        searchText = (EditText) parent.findViewById(R.id.search_order);
        // Returns true for every editor action, so the keyboard never handles one itself. Only GO
        // searches, and an empty box shows a toast instead of sending a search with no text.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (StringUtils.hasText(searchText.getText().toString())) {
                        doSearch();
                    } else {
                        Toast.makeText(getActivity(), R.string.search_null, 1000).show();
                    }
                }
                return true;
            }
        });
        // Shows the clear button while the box has text. Deleting down to empty sets isDel, and
        // refreshNewestInfo then restores the unfiltered list. The setText("") calls inside it
        // start and end empty, so before equals count, isDel is false and the watcher does not
        // trigger again.
        searchText.addTextChangedListener(new TextWatcher() {
            boolean isDel;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // A change that removes more characters than it inserts counts as deletion; for
                // example, erasing the last character gives before 1 and count 0.
                isDel = before > count;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "editable size=" + editable.length() + " isDel=" + isDel);
                if (editable.length() > 0) {
                    deleteWords.setVisibility(View.VISIBLE);
                } else {
                    deleteWords.setVisibility(View.GONE);
                    if (isDel) {
                        refreshNewestInfo();
                    }
                }
            }
        });
        // Opens the scanner in write-off mode with request code 7777; onActivityResult copies the
        // scanned text into the search box and searches with it.
        parent.findViewById(R.id.tv_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), Code2dPayActivity.class);
                intent.putExtra("is_write_off", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 7777);
            }
        });
        deleteWords.setOnClickListener(this);
        selectAllBtn = (Button) parent.findViewById(R.id.selecct_all);
        acceptBtn = (Button) parent.findViewById(R.id.accept_order);
        selectAllBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        todayCount = (TextView) parent.findViewById(R.id.today_count);
        // Fills the counter line with the first time-range label and the current counters. Only
        // the label's characters, from 0 to its length, get the 32-pixel span.
        Spannable countStr = LauncherHelper.getFormatString(getString(R.string.today_count_tip, timeList.get(0),
                receivedSelfOrder, missedSelfOrder, receivedOrder, missedOrder),
                0, timeList.get(0).length(), sizeSpanBig);
        todayCount.setText(countStr);
        selectCount = (TextView) parent.findViewById(R.id.selecct_num);
        orderList = (ListView) parent.findViewById(R.id.order_list);
        orderListAdapter = new CommonListAdapter(getActivity(), orderItems);
        orderListAdapter.setListViewCallBacks(this);
        orderList.setAdapter(orderListAdapter);
        // The empty view appears whenever orderItems is empty. AutoLoadListener loads further
        // pages or reloads when scrolling stops.
        orderList.setEmptyView(parent.findViewById(R.id.emptyView));
        orderList.setOnScrollListener(new AutoLoadListener());
        selectItems.clear();
        orderListAdapter.notifyDataSetChanged();
        // initSpinner applies the stored indexes and attaches onItemSelectedListener, so both
        // spinners reopen on the previous choices rather than position 0.
        initSpinner(NewOrderTypeEnum.getValues(), typeSpinner);
        initSpinner(timeList, timeSpinner);
    }

    /**
     * Starts a fresh search from the first page using the box text, the chosen status label and
     * the chosen time key. The page cursor and expansion maps are reset first so the response
     * replaces the list instead of appending. currentModel becomes 1 so later scroll-to-bottom
     * loads fetch more search pages.
     */
    private void doSearch() {
        Log.d(TAG, "do search!");
        currentSearchString = searchText.getText().toString();
        clearPageInfo();
        moreInfoMap.clear();
        goodsListMap.clear();
        startTask(TASK_SEARCH_ORDER);
        LauncherHelper.hideSoftInputFromWindow(getActivity(), searchText);
        currentModel = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 核销预约单：输入或扫描的核销码与订单核销码一致时直接核销，否则打开扫码界面
     */
    private void writeOff(int taskId, String changeCode) {
        // The order's own code is kept in changeCode so onActivityResult can compare a scanned
        // code against it if the scanner has to be opened.
        this.changeCode = changeCode;
        // Text in the search box serves as the entered code, but only when no code is held from an
        // earlier scan. For example, typing 123 for an order whose code is 123 starts
        // TASK_WRITE_OFF at once.
        String typedCode = searchText.getText().toString();
        if (!TextUtils.isEmpty(typedCode) && TextUtils.isEmpty(exchangeCode)) {
            exchangeCode = typedCode;
        }
        // An order with an empty code does nothing: no task and no scanner.
        if (!TextUtils.isEmpty(this.changeCode)) {
            if (TextUtils.equals(exchangeCode, this.changeCode)) {
                startTask(taskId);
                this.changeCode = null;
            } else {
                Intent intent = new Intent();
                intent.setClass(getContext(), Code2dPayActivity.class);
                intent.putExtra("is_write_off", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 6666);
            }
        }
    }

    /**
     * Every task is registered with addAsyncTask before it runs. TASK_MY_ORDER_LIST skips the busy
     * check because it only refreshes counters and is often started right after a list request.
     * Any other task started while isDoing is true is dropped with a log line and not queued.
     */
    private void startTask(int taskId) {
        if (TASK_MY_ORDER_LIST != taskId && isDoing) {
            Log.d(TAG, "task is doing, please wait");
        } else {
            CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(taskId, this);
            addAsyncTask(httpAsyncTask);
            httpAsyncTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews must run after the layout is inflated, since it looks up every widget in it.
        View v = inflater.inflate(R.layout.main_order, container, false);
        TopBar topBar = (TopBar) v.findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.setTitle(R.string.dingdan);
        initViews(v);
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clearing the box hides the clear button and, if a search was showing, reloads the
            // plain list.
            case R.id.delete_words:
                view.setVisibility(View.GONE);
                refreshNewestInfo();
                break;
            case R.id.accept_order:
                // Accepting needs at least one ticked order; with none, getSelectItemArray would
                // return null and no request would be sent.
                if (selectItems.isEmpty()) {
                    DialogHelper.showSimpleMessageDialog(getActivity(), "", getActivity().getString(R.string.order_dont_select));
                } else {
                    startTask(TASK_ACCEPT_ORDER);
                }
                break;
            case R.id.cancel_order:
                // What the cancel button does depends on status. A pending cancel request gets an
                // agree-or-refuse dialog, and an after-sales request opens the compensation
                // screen. Any other status asks to confirm a plain cancel.
                curNewOrderDTO = (NewOrderDTO) view.getTag();
                NewOrderTypeEnum orderTypeEnum = NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus());
                if (NewOrderTypeEnum.APPLY_CANCEL.equals(orderTypeEnum)) {
                    cancelOrderApply(curNewOrderDTO);
                } else if (NewOrderTypeEnum.APPLY_AFTER_SALES.equals(orderTypeEnum)) {
                    Intent intent = new Intent(getActivity(), CompensationActivity.class);
                    // The compensation screen gets the order id; the status it returns under
                    // nextStatus is written back in onActivityResult.
                    intent.putExtra("payId", curNewOrderDTO.getId());
                    startActivityForResult(intent, ACTIVITY_COMPENSATION);
                } else {
                    cancelOrder(curNewOrderDTO);
                }
                break;
            case R.id.re_print:
                curNewOrderDTO = (NewOrderDTO) view.getTag();
                startTask(TASK_PRINT_ORDER);
                break;
            case R.id.goods_info_list_btn:
                NewOrderDTO payDetailDTO = (NewOrderDTO) view.getTag();
                // A null flag counts as collapsed, so the first click on an order's goods button
                // expands it and each later click flips it.
                Boolean showList = goodsListMap.get(payDetailDTO.getPayid());
                goodsListMap.put(payDetailDTO.getPayid(), showList == null || !showList);
                orderListAdapter.notifyDataSetChanged();
                break;
            case R.id.order_status:
                // updateViewInfo makes the status view clickable only on RECEIVED orders held by
                // another cashier. The popup item listener reads the order from this anchor's tag.
                listPopupWindow.setAnchorView(view);
                listPopupWindow.show();
                break;
            case R.id.selecct_all:
                // The button's own text holds the select-all state. In select mode it adds each
                // MISSED order not yet ticked and switches its text; otherwise it clears the whole
                // selection. Non-MISSED orders are never added, as they have no checkbox.
                String text = selectAllBtn.getText().toString();
                if (getString(R.string.ic_select_all).equals(text)) {
                    selectAllBtn.setText(R.string.ic_select_all_reverse);
                    if (StringUtils.hasChildren(orderItems)) {
                        for (DataInfo info : orderItems) {
                            payDetailDTO = (NewOrderDTO) info;
                            if (NewOrderTypeEnum.MISSED.name().equals(payDetailDTO.getOrderStatus())
                                    && !selectItems.contains(payDetailDTO)) {
                                selectItems.add(info);
                            }
                        }
                    }
                } else {
                    selectAllBtn.setText(R.string.ic_select_all);
                    selectItems.clear();
                }
                Log.d(TAG, "select size=" + selectItems.size());
                selectCount.setText("" + selectItems.size());
                orderListAdapter.notifyDataSetChanged();
                break;
            case R.id.call_btn:
                final NewOrderDTO dto = (NewOrderDTO) view.getTag();
                // Dials the full receiving phone number, while the row shows only
                // getReceivingUserTel4Show.
                LauncherHelper.callNumber(getActivity(), dto.getReceivingUserTel());
                break;
            case R.id.to_start:
                curNewOrderDTO = (NewOrderDTO) view.getTag();
                // Pre-purchase orders with purchase info are redeemed by code through writeOff.
                // Every other status that shows this button advances the order through
                // TASK_ORDER_DEPART, whose request depends on the current status.
                NewOrderTypeEnum toStartType = NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus());
                if (NewOrderTypeEnum.PRE_PURCHASE.equals(toStartType) && curNewOrderDTO.getUserPrePurchaseInfo() != null) {
                    writeOff(TASK_WRITE_OFF, curNewOrderDTO.getUserPrePurchaseInfo().getExchangeCode());
                } else {
                    startTask(TASK_ORDER_DEPART);
                }
                break;
        }
    }

    /**
     * Agree runs TASK_AGREE_CANCEL_APPLY and refuse runs TASK_REFUSE_CANCEL_APPLY, both on the
     * curNewOrderDTO that onClick set just before. Touching outside closes the dialog without any
     * request.
     */
    private void cancelOrderApply(NewOrderDTO orderDTO) {
        bottomDialog = new BottomDialog(getActivity(), getString(R.string.cancel_order_msg, orderDTO.getPayid()));
        bottomDialog.setConfirmBtn(getString(R.string.agree), agreeCancelClick);
        bottomDialog.setCancelBtn(getString(R.string.refuse), refuseCancelClick);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.show();
    }

    /**
     * Builds the message as pay id, a newline, then the name and bracketed phone when present; for
     * pay id P1, no name and phone 555 it reads P1, newline, (555). Only the confirm button sends
     * TASK_CANCEL_ORDER; the cancel button just closes the dialog.
     */
    private void cancelOrder(NewOrderDTO orderDTO) {
        StringBuilder msgs = new StringBuilder(orderDTO.getPayid() + "\n");
        if (StringUtils.hasText(orderDTO.getReceivingUserName())) {
            msgs.append(orderDTO.getReceivingUserName());
        }
        if (StringUtils.hasText(orderDTO.getReceivingUserTel())) {
            msgs.append("(").append(orderDTO.getReceivingUserTel()).append(")");
        }
        bottomDialog = new BottomDialog(getActivity(), getString(R.string.cancel_order_msg, msgs.toString()));
        bottomDialog.setConfirmBtn(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTask(TASK_CANCEL_ORDER);
                if (bottomDialog != null) {
                    bottomDialog.dismiss();
                }
            }
        });
        bottomDialog.setCancelBtn(getString(R.string.cancel), null);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.show();
    }

    /**
     * Always empties the box and hides the keyboard, but reloads only when a search was showing.
     * In that case it returns to mode 0, restarts paging, fetches the first plain page and resets
     * spinners and selection. In mode 0 nothing is fetched.
     */
    private void refreshNewestInfo() {
        searchText.setText("");
        LauncherHelper.hideSoftInputFromWindow(getActivity(), searchText);
        if (currentModel == 1) {
            currentModel = 0;
            clearPageInfo();
            deleteWords.setVisibility(View.GONE);
            searchText.setText("");
            startTask(TASK_REQUEST_ORDER);
            resetStatus();
        }
    }

    /**
     * Listeners are removed before both spinners move to position 0 and restored afterwards, so
     * the reset does not fire onItemSelected and start another search. The selection list, its
     * count and the select-all text return to their starting state.
     */
    private void resetStatus() {
        typeSpinner.setOnItemSelectedListener(null);
        timeSpinner.setOnItemSelectedListener(null);
        typeSpinner.setSelection(0);
        timeSpinner.setSelection(0);
        typeSpinner.setOnItemSelectedListener(onItemSelectedListener);
        timeSpinner.setOnItemSelectedListener(onItemSelectedListener);
        selectItems.clear();
        selectCount.setText("" + selectItems.size());
        selectAllBtn.setText(R.string.ic_select_all);
    }

    @Override
    public View updateViewInfo(DataInfo listItem, int position, View convertView, ViewGroup parent) {
        // Binds one order to a row, reusing the ViewHolder kept in a recycled view's tag. Because
        // rows are reused, each branch below sets visibility, text, tags and listeners both ways,
        // so nothing carries over from the order the row showed before.
        ViewHolder holder;
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.new_order_item, parent, false);
            holder = new ViewHolder(convertView);
            assert convertView != null;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NewOrderDTO payDetailDTO = (NewOrderDTO) listItem;
        NewOrderTypeEnum orderTypeEnum;
        // A status string with no matching enum constant falls back to UNKOWN, which hides all
        // action buttons further down.
        try {
            orderTypeEnum = NewOrderTypeEnum.valueOf(payDetailDTO.getOrderStatus());
        } catch (IllegalArgumentException e) {
            orderTypeEnum = NewOrderTypeEnum.UNKOWN;
            Log.e(TAG, "NewOrderTypeEnum ex=", e);
        }
        // Three time captions: self-mention with dine-in ordering, other self-mention, and
        // delivery. Each writes the same estimate text to tv_self and forecastTime.
        if (payDetailDTO.isSelfMention()) {
            if (OrderingType.TANG_FOOD.name().equals(payDetailDTO.getOrderingType())) {
                holder.tv_self.setText(getString(R.string.pre_to_tang_food, payDetailDTO.getEstimateTime()));
                holder.forecastTime.setText(getString(R.string.pre_to_tang_food, payDetailDTO.getEstimateTime()));
                holder.preTimeTip.setText(getString(R.string.order_self_tang_shi_time));
            } else {
                holder.tv_self.setText(getString(R.string.pre_to_self_mention, payDetailDTO.getEstimateTime()));
                holder.forecastTime.setText(getString(R.string.pre_to_self_mention, payDetailDTO.getEstimateTime()));
                holder.preTimeTip.setText(getString(R.string.order_self_mention_time));
            }
        } else {
            holder.tv_self.setText(getString(R.string.pre_to_sended, payDetailDTO.getEstimateTime()));
            holder.forecastTime.setText(getString(R.string.pre_to_sended, payDetailDTO.getEstimateTime()));
            holder.preTimeTip.setText(getString(R.string.order_appointment_time));
        }
        // For pre-purchase orders, forecastTime shows the reservation number and tv_self keeps the
        // time. Their status is grey once cancelled or complete and green otherwise. Other orders
        // hide tv_self and use one blue status color.
        if(payDetailDTO.isPrePurchase()) {
            holder.forecastTime.setText("预约号："+payDetailDTO.getPayid());
            holder.tv_self.setVisibility(View.VISIBLE);
            if(NewOrderTypeEnum.CANCEL.equals(orderTypeEnum) || NewOrderTypeEnum.COMPLETE.equals(orderTypeEnum)) {
                holder.orderStatus.setTextColor(Color.parseColor("#808080"));
            } else {
                holder.orderStatus.setTextColor(Color.parseColor("#00C8A5"));
            }
        } else {
            holder.tv_self.setVisibility(View.GONE);
            holder.orderStatus.setTextColor(Color.parseColor("#00B0EE"));
        }
        // The meal-number block shows only when a meal number exists. Table and seat appear only
        // for dine-in ordering, as table number and seat number joined by plain string addition.
        if (StringUtils.hasText(payDetailDTO.getMealNumber())) {
            holder.tangshiLayout.setVisibility(View.VISIBLE);
            holder.mealNumber.setText(getString(R.string.tang_food_meal_num, payDetailDTO.getMealNumber()));
            if (OrderingType.TANG_FOOD.name().equals(payDetailDTO.getOrderingType())) {
                holder.tableSeatNum.setText(getString(R.string.tang_food_table_seat_num, payDetailDTO.getTableNum() + payDetailDTO.getSeatNum()));
            } else {
                holder.tableSeatNum.setText("");
            }
        } else {
            holder.tangshiLayout.setVisibility(View.GONE);
        }
        // Without a name, the masked phone stands alone; otherwise it follows the name in square
        // brackets.
        if (!StringUtils.hasText(payDetailDTO.getReceivingUserName())) {
            holder.customerName.setText(payDetailDTO.getReceivingUserTel4Show());
        } else {
            holder.customerName.setText(payDetailDTO.getReceivingUserName() + "[" + payDetailDTO.getReceivingUserTel4Show() + "]");
        }
        holder.customerAddr.setText(payDetailDTO.getReceivingUserAddress());
        // The toggle and the goods button carry the order so the shared listeners can tell which
        // order was clicked.
        holder.moreInfo.setTag(payDetailDTO);
        holder.goodsInfoListBtn.setOnClickListener(this);
        holder.goodsInfoListBtn.setTag(payDetailDTO);
        // When the goods list is expanded, the area is emptied and rebuilt on every bind, so a
        // recycled row never keeps another order's items. Each goods row shows the name, the
        // quantity as X plus the number, and the price. A shopping-bag row and a shipping-fee row
        // follow with their count hidden, and a totals block comes last.
        Boolean showList = goodsListMap.get(payDetailDTO.getPayid());
        if (showList != null && showList) {
            if (StringUtils.hasText(payDetailDTO.getGoodsList())) {
                holder.goodsListArea.setVisibility(View.VISIBLE);
                holder.goodsListArea.removeAllViews();
                for (GoodsDTO goodsDTO : payDetailDTO.getGoodsList()) {
                    LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.new_goods_item, holder.goodsListArea, false);
                    setGoodsInfo(view, goodsDTO.getGoodsName(), "X" + goodsDTO.getQuantity(), "" + goodsDTO.getActual_price());
                    holder.goodsListArea.addView(view);
                }
                LinearLayout bags = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.new_goods_item, holder.goodsListArea, false);
                setGoodsInfo(bags, getString(R.string.shopping_bags), "0", "" + payDetailDTO.getShoppingbagPrice());
                bags.findViewById(R.id.goods_count).setVisibility(View.INVISIBLE);
                holder.goodsListArea.addView(bags);
                LinearLayout shoppingFee = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.new_goods_item, holder.goodsListArea, false);
                setGoodsInfo(shoppingFee, getString(R.string.shopping_fee), "0", "" + payDetailDTO.getShippingFee());
                shoppingFee.findViewById(R.id.goods_count).setVisibility(View.INVISIBLE);
                holder.goodsListArea.addView(shoppingFee);
                LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.new_goods_price, holder.goodsListArea, false);
                TextView goodsCount = (TextView) view.findViewById(R.id.goods_count);
                TextView countMoney = (TextView) view.findViewById(R.id.money_count);
                TextView discountMoney = (TextView) view.findViewById(R.id.discount_money);
                TextView realMoney = (TextView) view.findViewById(R.id.pay_money);
                TextView returnMoney = (TextView) view.findViewById(R.id.return_money);
                goodsCount.setText(getString(R.string.goods_count_tip1, payDetailDTO.getGoodsCount()));
                countMoney.setText(getString(R.string.money_count_tip, "" + payDetailDTO.getOriginalPrice()));
                discountMoney.setText(getString(R.string.money_discount_tip, payDetailDTO.getDiscountPrice()));
                realMoney.setText(getString(R.string.money_count_pay_tip, "" + payDetailDTO.getActualPrice()));
                returnMoney.setText(getString(R.string.money_return_tip, "" + payDetailDTO.getRemoney()));
                holder.goodsListArea.addView(view);
            }
            holder.goodsInfoListBtn.setText(getString(R.string.close_msg));
        } else {
            holder.goodsListArea.setVisibility(View.GONE);
            holder.goodsInfoListBtn.setText(getString(R.string.open_msg));
        }
        // Attached after the tag is set so the listener can read this row's order. The detail
        // block below follows moreInfoMap, not the toggle's own checked state.
        holder.moreInfo.setOnCheckedChangeListener(this);
        Log.d(TAG, "payDetailDTO " + payDetailDTO.getId() + " man=" + payDetailDTO.getSubcashierName() + " status=" + payDetailDTO.getOrderStatus());

        Boolean showMoreInfo = moreInfoMap.get(payDetailDTO.getPayid());
        if (showMoreInfo != null && showMoreInfo) {
            holder.orderDetailLayout.setVisibility(View.VISIBLE);
            holder.detailDivider.setVisibility(View.VISIBLE);
            holder.goodsCountTxt.setText(getString(R.string.goods_count_tip, payDetailDTO.getGoodsCount()));
            holder.orderId.setText(payDetailDTO.getPayid());
            holder.orderOther.setText(payDetailDTO.getRemark());
            // typeWrapper turns the numeric pay type into a label, and getDateTimeStr formats the
            // creation time with the given pattern.
            holder.orderFrom.setText(typeWrapper.get(payDetailDTO.getPaytype()));
            holder.orderCreateTime.setText(getDateTimeStr(payDetailDTO.getCreateTime(), "yyyy-MM-dd HH:mm"));
            holder.orderAppointmentTime.setText(payDetailDTO.getEstimateTime());
        } else {
            holder.orderDetailLayout.setVisibility(View.GONE);
            holder.detailDivider.setVisibility(View.GONE);
        }
        // The checkbox listener is removed before setChecked, so rebinding a recycled row does not
        // add or remove orders in selectItems. It is reattached only for MISSED rows.
        holder.selectBox.setOnCheckedChangeListener(null);
        // Non-MISSED orders have no checkbox. Statuses in the long list show only their name, and
        // the rest add the handling cashier in brackets. Two exceptions swap the name: a DEPARTED
        // self-mention order shows the FINISHREADY name, and a RECEIVED dine-in self-mention order
        // shows READYING, both with the cashier.
        if (!NewOrderTypeEnum.MISSED.equals(orderTypeEnum)) {
            holder.selectBox.setVisibility(View.GONE);
            holder.orderStatus.setText(orderTypeEnum.getName());
            if (NewOrderTypeEnum.PARTIAL_REFUND.equals(orderTypeEnum)
                    || NewOrderTypeEnum.FULL_REFUND.equals(orderTypeEnum)
                    || NewOrderTypeEnum.CANCEL.equals(orderTypeEnum)
                    || NewOrderTypeEnum.WAIT_DM_RECEIVE.equals(orderTypeEnum)
                    || NewOrderTypeEnum.WAIT_DM_GETGOODS.equals(orderTypeEnum)
                    || NewOrderTypeEnum.DM_IN_STORE.equals(orderTypeEnum)
                    || NewOrderTypeEnum.REASSIGNMENT.equals(orderTypeEnum)
                    || NewOrderTypeEnum.APPLY_CANCEL.equals(orderTypeEnum)
                    || NewOrderTypeEnum.APPLY_AFTER_SALES.equals(orderTypeEnum)
                    || NewOrderTypeEnum.PRE_PURCHASE.equals(orderTypeEnum)) {
                holder.orderStatus.setText(orderTypeEnum.getName());
            } else {
                if (payDetailDTO.isSelfMention() && NewOrderTypeEnum.DEPARTED.equals(orderTypeEnum)) {
                    holder.orderStatus.setText(NewOrderTypeEnum.FINISHREADY.getName() + "(" + payDetailDTO.getSubcashierName() + ")");
                } else if (payDetailDTO.isSelfMention() && NewOrderTypeEnum.RECEIVED.equals(orderTypeEnum)
                        && OrderingType.TANG_FOOD.name().equals(payDetailDTO.getOrderingType())) {
                    holder.orderStatus.setText(NewOrderTypeEnum.READYING.getName() + "(" + payDetailDTO.getSubcashierName() + ")");
                } else if (!TextUtils.isEmpty(payDetailDTO.getSubcashierName())) {
                    holder.orderStatus.setText(orderTypeEnum.getName() + "(" + payDetailDTO.getSubcashierName() + ")");
                } else {
                    holder.orderStatus.setText(orderTypeEnum.getName());
                }
            }
        } else {
            holder.selectBox.setVisibility(View.VISIBLE);
            holder.orderStatus.setText(orderTypeEnum.getName());
            if (selectItems.contains(payDetailDTO)) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }
            holder.selectBox.setTag(payDetailDTO);
            holder.selectBox.setOnCheckedChangeListener(this);
        }
        // A RECEIVED order held by a cashier other than the current user gets a trailing arrow and
        // becomes clickable, opening the reassignment popup. All other rows clear the drawable and
        // the click listener. This reads commonUserDTO, which initPage assigns from the
        // application before its first load.
        if (!commonUserDTO.getUid().equals(payDetailDTO.getSubcashierId()) && NewOrderTypeEnum.RECEIVED.equals(orderTypeEnum)) {
            // The arrow's bounds are set to a square of the dimension resource because
            // setCompoundDrawables draws with the bounds as given.
            int drawableSize = (int) getResources().getDimension(R.dimen.new_order_down_arrow_size);
            Drawable drawable = getResources().getDrawable(R.drawable.topbar_btn_selector);
            drawable.setBounds(0, 0, drawableSize, drawableSize);
            holder.orderStatus.setCompoundDrawables(null, null, drawable, null);
            holder.orderStatus.setTag(payDetailDTO);
            holder.orderStatus.setOnClickListener(this);
        } else {
            holder.orderStatus.setCompoundDrawables(null, null, null, null);
            holder.orderStatus.setOnClickListener(null);
        }
        holder.callBtn.setTag(payDetailDTO);
        holder.callBtn.setOnClickListener(this);
        // Action buttons by status. Waiting-payment, cancelled, refunded and unknown orders get
        // none, MISSED gets cancel and COMPLETE gets reprint. Cancel and after-sales requests get
        // the cancel button relabelled, and pre-purchase gets cancel plus a redeem button. Any
        // other status gets cancel, reprint and the advance button.
        if (NewOrderTypeEnum.WAITPAY.equals(orderTypeEnum)
                || NewOrderTypeEnum.CANCEL.equals(orderTypeEnum)
                || NewOrderTypeEnum.FULL_REFUND.equals(orderTypeEnum)
                || NewOrderTypeEnum.PARTIAL_REFUND.equals(orderTypeEnum)
                || NewOrderTypeEnum.REFUND.equals(orderTypeEnum)
                || NewOrderTypeEnum.UNKOWN.equals(orderTypeEnum)) {
            holder.cancelOrder.setVisibility(View.GONE);
            holder.toStart.setVisibility(View.GONE);
            holder.rePrint.setVisibility(View.GONE);
        } else if (NewOrderTypeEnum.MISSED.equals(orderTypeEnum)) {
            holder.toStart.setVisibility(View.GONE);
            holder.rePrint.setVisibility(View.GONE);
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.cancelOrder.setTag(payDetailDTO);
            holder.cancelOrder.setOnClickListener(this);
            holder.cancelOrder.setText(getString(R.string.cancel_order));
        } else if (NewOrderTypeEnum.COMPLETE.equals(orderTypeEnum)) {
            holder.cancelOrder.setVisibility(View.GONE);
            holder.toStart.setVisibility(View.GONE);
            holder.rePrint.setVisibility(View.VISIBLE);
            holder.rePrint.setTag(payDetailDTO);
            holder.rePrint.setOnClickListener(this);
        } else if (NewOrderTypeEnum.APPLY_CANCEL.equals(orderTypeEnum)) {
            holder.toStart.setVisibility(View.GONE);
            holder.rePrint.setVisibility(View.GONE);
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.cancelOrder.setTag(payDetailDTO);
            holder.cancelOrder.setOnClickListener(this);
            holder.cancelOrder.setText(getString(R.string.apply_cancel));
        } else if (NewOrderTypeEnum.APPLY_AFTER_SALES.equals(orderTypeEnum)) {
            holder.toStart.setVisibility(View.GONE);
            holder.rePrint.setVisibility(View.GONE);
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.cancelOrder.setTag(payDetailDTO);
            holder.cancelOrder.setOnClickListener(this);
            holder.cancelOrder.setText(getString(R.string.apply_after_sales));
        } else if (NewOrderTypeEnum.PRE_PURCHASE.equals(orderTypeEnum)) {
            holder.toStart.setVisibility(View.VISIBLE);
            holder.rePrint.setVisibility(View.GONE);
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.cancelOrder.setTag(payDetailDTO);
            holder.cancelOrder.setOnClickListener(this);
            holder.cancelOrder.setText("取消订单");
            holder.toStart.setTag(payDetailDTO);
            holder.toStart.setOnClickListener(this);
            holder.toStart.setText("核销");
        } else {
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.toStart.setVisibility(View.VISIBLE);
            holder.rePrint.setVisibility(View.VISIBLE);
            holder.cancelOrder.setTag(payDetailDTO);
            holder.cancelOrder.setOnClickListener(this);
            holder.cancelOrder.setText(getString(R.string.cancel_order));
            holder.rePrint.setTag(payDetailDTO);
            holder.rePrint.setOnClickListener(this);
            // The advance button's label names the next step. Received self-mention orders get
            // mark-ready, and departed self-mention orders get finish (dine-in) or picked-up.
            // Departed delivery orders get mark-delivered, and everything else gets start. In the
            // last two branches a distribution mode equal to "1" hides the button instead.
            if (payDetailDTO.isSelfMention() && NewOrderTypeEnum.RECEIVED.equals(orderTypeEnum)) {
                holder.toStart.setText(getResources().getString(R.string.status_prepared_complete));
            } else if (payDetailDTO.isSelfMention() && NewOrderTypeEnum.DEPARTED.equals(orderTypeEnum)) {
                if (OrderingType.TANG_FOOD.name().equals(payDetailDTO.getOrderingType())) {
                    holder.toStart.setText(getResources().getString(R.string.status_self_complete));
                } else {
                    holder.toStart.setText(getResources().getString(R.string.status_self_picked));
                }
            } else if (NewOrderTypeEnum.DEPARTED.equals(orderTypeEnum)) {
                if (!TextUtils.equals("1", payDetailDTO.getDistributionMode())) {
                    holder.toStart.setText(getResources().getString(R.string.to_sended));
                } else {
                    holder.toStart.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.equals("1", payDetailDTO.getDistributionMode())) {
                    holder.toStart.setText(getResources().getString(R.string.go_start));
                } else {
                    holder.toStart.setVisibility(View.GONE);
                }
            }
            holder.toStart.setTag(payDetailDTO);
            holder.toStart.setOnClickListener(this);
        }

        return convertView;
    }

    /**
     * Fills the three text fields of the goods row layout; callers hide the count field themselves
     * for the bag and fee rows.
     */
    private void setGoodsInfo(LinearLayout view, String name, String count, String money) {
        TextView goodsName = (TextView) view.findViewById(R.id.goods_name);
        TextView goodsCount = (TextView) view.findViewById(R.id.goods_count);
        TextView goodsMoney = (TextView) view.findViewById(R.id.goods_money);
        goodsName.setText(name);
        goodsCount.setText(count);
        goodsMoney.setText(money);
    }

    /**
     * Two kinds of buttons land here, told apart by view id. Row checkboxes add or remove their
     * order in selectItems and update the count. The more-info toggle records its state in
     * moreInfoMap under the pay id. Both then redraw the list, which rebinds rows from this state.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.check) {
            if (isChecked) {
                selectItems.add((DataInfo) compoundButton.getTag());
            } else {
                selectItems.remove(compoundButton.getTag());
            }
            Log.d(TAG, "selectItems size=" + selectItems.size());
            selectCount.setText("" + selectItems.size());
            orderListAdapter.notifyDataSetChanged();
        } else if (compoundButton.getId() == R.id.more_info) {
            NewOrderDTO payDetailDTO = (NewOrderDTO) compoundButton.getTag();
            moreInfoMap.put(payDetailDTO.getPayid(), isChecked);
            orderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while the fragment is hidden, so background loads neither show the dialog nor
     * set isDoing. TASK_MY_ORDER_LIST and TASK_WRITE_OFF are absent from the list and so never
     * block other tasks.
     */
    @Override
    public void onRequestBegin(int taskId) {
        if (getUserVisibleHint()) {
            if (progressDialog == null) {
                progressDialog = new HuzAlertDialog.Builder(getActivity()).create();
            }
            progressDialog.setMessage(getString(R.string.loading));
            switch (taskId) {
                case TASK_REQUEST_ORDER:
                case TASK_ACCEPT_ORDER:
                case TASK_CANCEL_ORDER:
                case TASK_ORDER_DEPART:
                case TASK_SEARCH_ORDER:
                case TASK_PRINT_ORDER:
                case TASK_MODIFY_ORDER_ADMIN:
                case TASK_REFUSE_CANCEL_APPLY:
                case TASK_AGREE_CANCEL_APPLY:
                    progressDialog.show();
                    isDoing = true;
                    break;
            }
        }
    }

    /**
     * Builds and posts the request for a task and returns the raw result block that
     * onRequestComplete later receives; a task whose inputs are missing returns null.
     */
    @Override
    public Object onTaskExecuting(int taskId) {
        CResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            // Plain listing advances the page cursor, then asks for today's orders, newest first.
            // Because clearPageInfo leaves the page at 0, the request after a reset fetches the
            // first page, which onRequestComplete treats as a replacement.
            case TASK_REQUEST_ORDER:
                pageCommonDTO.nextPage();
                JSONObject jsonObject = pageCommonDTO.toPageCommonJsonSign();
                JSONObject parameter = new JSONObject();
                try {
                    parameter.put("timeQuery", "today");
                    jsonObject.put("parameter", parameter);
                    jsonObject.put("orderBy", "createTime");
                    jsonObject.put("isorder", false);
                } catch (Exception e) {
                    Log.e(TAG, "parameter json ex=" + e.getMessage());
                }
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_ORDER_LIST, jsonObject.toString());
                break;
            case TASK_MODIFY_ORDER_ADMIN:
                // Reassigns the order to the current user; the order id is appended to the URL and
                // no body is sent.
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_MODIFY_2_ME + curNewOrderDTO.getId(), null);
                break;
            case TASK_ACCEPT_ORDER:
                // With no ticked orders the array is null, so no request is sent and the result is
                // null.
                JSONArray accepts = getSelectItemArray();
                if (accepts != null) {
                    resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_ORDERS_ACCEPT, accepts.toString());
                }
                break;
            case TASK_CANCEL_ORDER:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_2_CANCEL + curNewOrderDTO.getId(), null);
                break;
            case TASK_ORDER_DEPART:
                // The request follows the current status. DEPARTED goes to complete, RECEIVED goes
                // to depart, and a self-mention order still MISSED also goes to depart. Any other
                // status sends nothing and returns null.
                if (NewOrderTypeEnum.DEPARTED.equals(NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus()))) {
                    resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_2_COMPLETE + curNewOrderDTO.getId(), null);
                } else if (NewOrderTypeEnum.RECEIVED.equals(NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus()))) {
                    resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_DEPART + curNewOrderDTO.getId(), null);
                } else if (curNewOrderDTO.isSelfMention()
                        && NewOrderTypeEnum.MISSED.equals(NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus()))) {
                    resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_DEPART + curNewOrderDTO.getId(), null);
                }
                break;
            case TASK_PRINT_ORDER:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_2_REPRINT + curNewOrderDTO.getId(), null);
                break;
            case TASK_SEARCH_ORDER:
                // Search uses the same list endpoint with optional filters: text matched against
                // product name or phone, and a status key from the spinner label. The time key at
                // selectTimeItem is always sent.
                lastPageNo = pageCommonDTO.getPage();
                pageCommonDTO.nextPage();
                JSONObject searchJson = pageCommonDTO.toPageCommonJsonSign();
                JSONObject searchParameter = new JSONObject();
                try {

                    if (StringUtils.hasText(currentSearchString)) {
                        searchParameter.put("productNameOrTel", currentSearchString);
                    }
                    String status = NewOrderTypeEnum.getKeyByName(selectSpinnerStr);
                    Log.d(TAG, "selectSpinnerStr1=" + selectSpinnerStr);
                    if (StringUtils.hasText(status)) {
                        searchParameter.put("orderStatus", status);
                    }
                    searchParameter.put("timeQuery", timeWrapper.get(selectTimeItem));
                    searchJson.put("orderBy", "createTime");
                    searchJson.put("isorder", false);
                    searchJson.put("parameter", searchParameter);
                    Log.d(TAG, "jObj1=" + searchParameter.toString());
                } catch (Exception e) {
                    Log.e(TAG, "parameter json ex=" + e.getMessage());
                }
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_ORDER_LIST, searchJson.toString());
                break;
            case TASK_MY_ORDER_LIST:
                // Counters for the chosen time range; the key from timeWrapper is appended to the
                // URL.
                String timeQuery = timeWrapper.get(selectTimeItem);
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_MY_LIST + timeQuery, null);
                break;
            case TASK_AGREE_CANCEL_APPLY:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AGREE_CANCEL + curNewOrderDTO.getId(), null);
                break;
            case TASK_REFUSE_CANCEL_APPLY:
                // Refusing a cancel request sends a fixed remarks text as the JSON body.
                Map<String, String> remarkMap = new HashMap<>();
                remarkMap.put("remarks", "Default reason!");
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_REFUSE_CANCEL + curNewOrderDTO.getId(), JSON.toJSONString(remarkMap));
                break;
            case TASK_WRITE_OFF://核销
                // The entered or scanned code goes both in the query string and in the JSON body.
                // It is cleared right after sending, so the next write-off must supply a code
                // again.
                JSONObject json = new JSONObject();
                try {
                    json.put("exchangeCode", exchangeCode);
                } catch (Exception e) {
                    Log.e(TAG, "parameter json ex=" + e.getMessage());
                }
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_USEPREPURCHASECODE + "?exchangeCode=" + exchangeCode, json.toString());
                exchangeCode = null;
                break;
        }
        return resultBlockDTO;
    }

    /**
     * Collects the ids, not the pay ids, of the ticked orders in the order they were ticked; for
     * two orders with ids a and b it gives ["a","b"]. Returns null when nothing is selected or the
     * array cannot be built.
     */
    private JSONArray getSelectItemArray() {
        if (StringUtils.hasChildren(selectItems)) {
            String[] selects = new String[selectItems.size()];
            for (int i = 0; i < selectItems.size(); i++) {
                selects[i] = ((NewOrderDTO) selectItems.get(i)).getId();
            }
            Log.d(TAG, "getSelectItemArray =" + Arrays.toString(selects));
            try {
                return new JSONArray(selects);
            } catch (JSONException e) {
                Log.e(TAG, "getSelectItemArray ex=" + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
        // isDoing is cleared before anything else, so follow-up startTask calls below, such as the
        // reload after accepting, are not dropped by the busy check.
        isDoing = false;
        if (progressDialog != null) {
            progressDialog.hide();
        }
        Log.d(TAG, "blockDTO=" + blockDTO + "\ntaskId=" + taskId);
        // Nothing is shown when the base class rejects the result block. A non-empty body is
        // parsed: on success it is applied per task, a server failure shows the server's message,
        // and a parse error shows a connection error. An empty body shows a message only for four
        // tasks.
        if (super.isrequestUriOk(blockDTO)) {
            if (StringUtils.hasText(blockDTO.getResultFromServer())) {
                try {
                    CReqResultDTO resultDTO = new CReqResultDTO(blockDTO.getResultFromServer());
                    if (resultDTO.isResultTrue()) {
                        switch (taskId) {
                            case TASK_REQUEST_ORDER:
                                orderResultDTO = new NewOrderResultDTO(blockDTO.getResultFromServer());
                                Log.d(TAG, "pageCommonDTO.getPage()=" + pageCommonDTO.getPage());
                                // Page 1 or lower means a fresh load, so list and selection are
                                // replaced; higher pages append. The stored total page count is
                                // what AutoLoadListener compares against.
                                if (pageCommonDTO.getPage() <= 1) {
                                    orderItems.clear();
                                    selectItems.clear();
                                    selectAllBtn.setText(R.string.ic_select_all);
                                    selectCount.setText("" + selectItems.size());
                                }
                                orderItems.addAll(orderResultDTO.getOrderDTOs());
                                orderListAdapter.notifyDataSetChanged();
                                pageCommonDTO.setPageCount(orderResultDTO.getTotalPageCount());
                                Log.d(TAG, "orderResultDTO=" + orderResultDTO);
                                break;
                            case TASK_MY_ORDER_LIST:
                                JSONObject json = new JSONObject(resultDTO.getData());
                                // Each counter keeps its previous value when its key is absent or
                                // holds null or the string "null". The counters therefore never
                                // reset to zero here.
                                if (json.has("missedTakeawayOrder")
                                        && json.get("missedTakeawayOrder") != null
                                        && !"null".equals(json.get("missedTakeawayOrder").toString())) {
                                    missedOrder = json.getInt("missedTakeawayOrder");
                                }
                                if (json.has("missedSelfMentionOrder")
                                        && json.get("missedSelfMentionOrder") != null
                                        && !"null".equals(json.get("missedSelfMentionOrder").toString())) {
                                    missedSelfOrder = json.getInt("missedSelfMentionOrder");
                                }
                                if (json.has("receivedTakeawayOrder")
                                        && json.get("receivedTakeawayOrder") != null
                                        && !"null".equals(json.get("receivedTakeawayOrder").toString())) {
                                    receivedOrder = json.getInt("receivedTakeawayOrder");
                                }
                                if (json.has("receivedSelfMentionOrder")
                                        && json.get("receivedSelfMentionOrder") != null
                                        && !"null".equals(json.get("receivedSelfMentionOrder").toString())) {
                                    receivedSelfOrder = json.getInt("receivedSelfMentionOrder");
                                }
                                // The chosen time label is enlarged at the start of the counter
                                // line, as in initViews.
                                String selectStr = timeList.get(selectTimeItem);
                                Spannable countStr = LauncherHelper.getFormatString(getString(R.string.today_count_tip, selectStr, receivedSelfOrder, missedSelfOrder, receivedOrder, missedOrder),
                                        0, selectStr.length(), sizeSpanBig);
                                todayCount.setText(countStr);
                                break;
                            case TASK_SEARCH_ORDER:
                                // Search results replace the list only on exactly page 1 and
                                // append otherwise.
                                orderResultDTO = new NewOrderResultDTO(blockDTO.getResultFromServer());
                                pageCommonDTO.setPageCount(orderResultDTO.getTotalPageCount());
                                if (pageCommonDTO.getPage() == 1) {
                                    orderItems.clear();
                                    selectItems.clear();
                                    selectCount.setText("" + selectItems.size());
                                    selectAllBtn.setText(R.string.ic_select_all);
                                }
                                orderItems.addAll(orderResultDTO.getOrderDTOs());
                                orderListAdapter.notifyDataSetChanged();
                                break;
                            case TASK_ACCEPT_ORDER:
                                // After acceptance, both the list and the counters reload from the
                                // first page, since accepted orders change status and counts.
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", resultDTO.getResultMsg());
                                clearPageInfo();
                                startTask(TASK_REQUEST_ORDER);
                                startTask(TASK_MY_ORDER_LIST);
                                break;
                            case TASK_CANCEL_ORDER:
                                // The status changes on curNewOrderDTO, the same object held in
                                // orderItems, so the list redraws without a reload.
                                curNewOrderDTO.setOrderStatus(NewOrderTypeEnum.CANCEL.name());
                                orderListAdapter.notifyDataSetChanged();
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", getResources().getString(R.string.cancel_order_success));
                                break;
                            case TASK_ORDER_DEPART:
                                // The local status moves one step: DEPARTED becomes COMPLETE and
                                // refreshes the counters, and RECEIVED becomes DEPARTED. A
                                // self-mention MISSED order keeps its status locally.
                                if (NewOrderTypeEnum.DEPARTED.equals(NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus()))) {
                                    curNewOrderDTO.setOrderStatus(NewOrderTypeEnum.COMPLETE.name());
                                    startTask(TASK_MY_ORDER_LIST);
                                } else if (NewOrderTypeEnum.RECEIVED.equals(NewOrderTypeEnum.valueOf(curNewOrderDTO.getOrderStatus()))) {
                                    curNewOrderDTO.setOrderStatus(NewOrderTypeEnum.DEPARTED.name());
                                }
                                orderListAdapter.notifyDataSetChanged();
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", resultDTO.getResultMsg());
                                break;
                            case TASK_PRINT_ORDER:
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", getResources().getString(R.string.re_print_success));
                                break;
                            case TASK_MODIFY_ORDER_ADMIN:
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", resultDTO.getResultMsg());
                                break;
                            case TASK_AGREE_CANCEL_APPLY:
                                curNewOrderDTO.setOrderStatus(NewOrderTypeEnum.CANCEL.name());
                                orderListAdapter.notifyDataSetChanged();
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", resultDTO.getResultMsg());
                                break;
                            case TASK_REFUSE_CANCEL_APPLY:
                                // A refused cancel request leaves the order marked COMPLETE
                                // locally.
                                curNewOrderDTO.setOrderStatus(NewOrderTypeEnum.COMPLETE.name());
                                orderListAdapter.notifyDataSetChanged();
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", resultDTO.getResultMsg());
                                break;
                            case TASK_WRITE_OFF:
                                // A successful write-off marks the order COMPLETE locally.
                                DialogHelper.showSimpleMessageDialog(getActivity(), "", "订单核销成功");
                                curNewOrderDTO.setOrderStatus(NewOrderTypeEnum.COMPLETE.name());
                                orderListAdapter.notifyDataSetChanged();
                                break;
                        }
                    } else {
                        DialogHelper.showSimpleMessageDialog(getActivity(), "", resultDTO.getResultMsg());
                    }
                } catch (JSONException e) {
                    DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.error_3_link_server));
                }
            } else {
                // For an empty body, reassignment shows a success message and reprint, cancel and
                // write-off show their failure texts; other tasks show nothing.
                if (TASK_MODIFY_ORDER_ADMIN == taskId) {
                    DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.common_submit_success));
                } else if (TASK_PRINT_ORDER == taskId) {
                    DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.re_print_failure));
                } else if (TASK_CANCEL_ORDER == taskId) {
                    DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.cancel_order_failure));
                } else if (TASK_WRITE_OFF == taskId) {
                    DialogHelper.showSimpleMessageDialog(getActivity(), "", "核销订单失败");
                }
            }
        }
    }

    /**
     * Zeroes the page and the total page count, so the next list or search request starts at the
     * first page and its response replaces the list.
     */
    private void clearPageInfo() {
        pageCommonDTO.setPage(0);
        pageCommonDTO.setPageCount(0);
    }

    /**
     * Both dialog buttons act on the curNewOrderDTO set when the cancel button was clicked, then
     * close the dialog. On success the order becomes CANCEL for agree and COMPLETE for refuse.
     */
    private View.OnClickListener agreeCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startTask(TASK_AGREE_CANCEL_APPLY);
            if (bottomDialog != null) {
                bottomDialog.dismiss();
            }
        }
    };

    private View.OnClickListener refuseCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startTask(TASK_REFUSE_CANCEL_APPLY);
            if (bottomDialog != null) {
                bottomDialog.dismiss();
            }
        }
    };


    /**
     * Reads the order from the popup anchor, which onClick set to the clicked status view, and
     * asks the server to assign it to the current user.
     */
    AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            listPopupWindow.dismiss();
            curNewOrderDTO = (NewOrderDTO) listPopupWindow.getAnchorView().getTag();
            Log.d(TAG, "payDetailDTO=" + curNewOrderDTO);
            startTask(TASK_MODIFY_ORDER_ADMIN);
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only pager position 3 triggers a full reload through initPage; other positions are ignored.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected position=" + position);
        if (position == 3) {
            initPage();
        }
    }

    /**
     * Reloads the user from the application. A null user does nothing. A user without the
     * shopping-mall flag or a cookie message gets a no-permission dialog and no request. Otherwise
     * paging and the search box are reset, the first plain page and the counters are requested,
     * and spinners and selection return to defaults.
     */
    private void initPage() {
        commonUserDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        if (commonUserDTO != null) {
            if (!commonUserDTO.showShoppingMall() || !StringUtils.hasText(commonUserDTO.getUserCookieMsg())) {
                DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.no_perm_for_new_shopping));
            } else {
                clearPageInfo();
                deleteWords.setVisibility(View.GONE);
                searchText.setText("");
                startTask(TASK_REQUEST_ORDER);
                startTask(TASK_MY_ORDER_LIST);
                resetStatus();
            }
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Acts only when scrolling stops. At the last row it fetches the next page in the current
     * mode, or shows a no-more toast once the page reaches the page count, for example page 3 of
     * 3. At the first row in plain mode it reloads page one and the counters. A list short enough
     * to show its first and last rows together meets both conditions in the same call.
     */
    public class AutoLoadListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // For a list of 20 rows, atBottom needs the last visible position to be 19.
                boolean atBottom = view.getLastVisiblePosition() == view.getCount() - 1;
                if (atBottom) {
                    boolean hasLastPage = pageCommonDTO.getPage() >= pageCommonDTO.getPageCount();
                    if (hasLastPage) {
                        Toast.makeText(view.getContext(), getActivity().getString(R.string.no_more_datas), 500).show();
                    } else {
                        if (currentModel == 0) {
                            startTask(TASK_REQUEST_ORDER);
                        } else if (currentModel == 1) {
                            startTask(TASK_SEARCH_ORDER);
                        }
                    }
                }
                if (view.getFirstVisiblePosition() <= 0) {
                    if (currentModel == 0) {
                        clearPageInfo();
                        startTask(TASK_REQUEST_ORDER);
                        startTask(TASK_MY_ORDER_LIST);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Restores the stored index, the status index for the spinner id and the time index otherwise,
     * before attaching the shared listener.
     */
    private void initSpinner(List<String> datas, Spinner spinner) {
        ArrayAdapter<String> adapter = new OrderArrayAdapter<>(getActivity(), R.layout.spinner_checked_text, datas, spinner.getId());
        spinner.setAdapter(adapter);
        if (spinner.getId() == R.id.spinner) {
            spinner.setSelection(selectStatusItem);
        } else {
            spinner.setSelection(selectTimeItem);
        }
        spinner.setOnItemSelectedListener(onItemSelectedListener);

    }

    /**
     * Draws each drop-down row from a fresh layout and colors the row that matches this spinner's
     * stored index, so the open list marks the current choice.
     */
    class OrderArrayAdapter<T> extends ArrayAdapter {
        int spinnerId;
        private List<String> finalGradeList;

        public OrderArrayAdapter(@NonNull Context context, int resource, @NonNull List<String> objects, int spinnerId) {
            super(context, resource, objects);
            this.spinnerId = spinnerId;
            finalGradeList = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so a row is inflated anew on every call.
            View view = getActivity().getLayoutInflater().inflate(R.layout.spinner_shift_item_layout, null, false);
            TextView label = (TextView) view.findViewById(R.id.spinner_item_label);
            label.setText(finalGradeList.get(position));
            if (spinnerId == R.id.spinner && position == selectStatusItem) {
                label.setTextColor(getResources().getColor(R.color.lamic_collect_money_color));
            }
            if (spinnerId == R.id.spinner_time && position == selectTimeItem) {
                label.setTextColor(getResources().getColor(R.color.lamic_collect_money_color));
            }
            return view;
        }

    }

    /**
     * Status changes record the label every time but search only when the index changes. Time
     * changes search and also refresh the counters, which depend on the time range. Choosing the
     * same position again starts no request.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.spinner) {
                selectSpinnerStr = parent.getSelectedItem().toString();
                if (selectStatusItem != position) {
                    selectStatusItem = position;
                    doSearch();
                }
            }
            if (parent.getId() == R.id.spinner_time) {
                if (selectTimeItem != position) {
                    selectTimeItem = position;
                    doSearch();
                    startTask(TASK_MY_ORDER_LIST);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode: " + requestCode + " resultCode=" + resultCode + " data=" + data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Each request code reads its value from the returned intent. 6666 compares the
            // scanned code with the order's code and redeems only on a match, 7777 searches with
            // the scanned text, and the compensation code applies the returned status.
            switch (requestCode) {
                case 6666://扫描核销码核销
                    // Any other result, or a missing intent,
                    // goes to the superclass. Both outcomes clear changeCode, so the next
                    // write-off starts from the order's code again.
                    exchangeCode = data.getStringExtra("result");
                    if (TextUtils.equals(exchangeCode, changeCode)) {
                        startTask(TASK_WRITE_OFF);
                        changeCode = null;
                    } else {
                        DialogHelper.showSimpleMessageDialog(getActivity(), "", "扫描的核销码与商品不符");
                        changeCode = null;
                        exchangeCode = null;
                    }
                    break;
                case 7777://扫码搜索订单
                    // A search scan drops any held write-off code, so a later writeOff takes the
                    // box text instead.
                    exchangeCode = null;
                    searchText.setText(data.getStringExtra("result"));
                    doSearch();
                    break;
                case ACTIVITY_COMPENSATION:
                    String nextStatus = data.getStringExtra("nextStatus");
                    // The status is set both on curNewOrderDTO and on the list entry with the same
                    // id, then the list redraws.
                    curNewOrderDTO.setOrderStatus(nextStatus);
                    modifyNewStatusById(curNewOrderDTO.getId(), nextStatus);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Updates only the first order whose id matches, and redraws even when none does; an id not in
     * the list changes nothing.
     */
    private void modifyNewStatusById(String id, String newStatus) {
        Log.d(TAG, "modifyNewStatusById id=" + id + " newStatus=" + newStatus);
        for (DataInfo info : orderItems) {
            NewOrderDTO payDetailDTO = (NewOrderDTO) info;
            Log.d(TAG, "info id=" + payDetailDTO.getId());
            if (id.equals(payDetailDTO.getId())) {
                payDetailDTO.setOrderStatus(newStatus);
                break;
            }
        }
        orderListAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up a row's child views once per inflated row so binding avoids repeated lookups;
     * customerPhone and callBtn refer to the same call-button view.
     */
    private class ViewHolder {
        TextView tv_self;
        TextView mealNumber;
        TextView tableSeatNum;
        TextView forecastTime;
        TextView preTimeTip;
        TextView orderStatus;
        TextView customerName;
        ImageButton customerPhone;
        TextView customerAddr;
        ToggleButton moreInfo;
        TextView goodsCountTxt;
        TextView orderId;
        TextView orderCreateTime;
        TextView orderAppointmentTime;
        TextView orderFrom;
        TextView orderOther;
        View orderDetailLayout;
        Button goodsInfoListBtn;
        LinearLayout goodsListArea;
        CheckBox selectBox;
        View detailDivider;
        ImageButton callBtn;
        Button cancelOrder;
        Button rePrint;
        Button toStart;
        View tangshiLayout;

        public ViewHolder(View root) {
            tv_self = (TextView) root.findViewById(R.id.tv_self);
            mealNumber = (TextView) root.findViewById(R.id.mealNumber);
            tableSeatNum = (TextView) root.findViewById(R.id.table_seat_num);
            forecastTime = (TextView) root.findViewById(R.id.forecast_time_lbl);
            preTimeTip = (TextView) root.findViewById(R.id.pre_time_tip);
            orderStatus = (TextView) root.findViewById(R.id.order_status);
            customerName = (TextView) root.findViewById(R.id.customerName);
            customerPhone = (ImageButton) root.findViewById(R.id.call_btn);
            customerAddr = (TextView) root.findViewById(R.id.customerAddr);
            moreInfo = (ToggleButton) root.findViewById(R.id.more_info);
            goodsCountTxt = (TextView) root.findViewById(R.id.goods_count_txt);
            orderId = (TextView) root.findViewById(R.id.order_id);
            orderCreateTime = (TextView) root.findViewById(R.id.order_create_time);
            orderAppointmentTime = (TextView) root.findViewById(R.id.order_appointment_time);
            orderFrom = (TextView) root.findViewById(R.id.order_from);
            orderOther = (TextView) root.findViewById(R.id.order_other);
            orderDetailLayout = root.findViewById(R.id.order_detail_layout);
            goodsInfoListBtn = (Button) root.findViewById(R.id.goods_info_list_btn);
            goodsListArea = (LinearLayout) root.findViewById(R.id.goods_list_area);
            selectBox = (CheckBox) root.findViewById(R.id.check);
            detailDivider = root.findViewById(R.id.detail_diver);
            callBtn = (ImageButton) root.findViewById(R.id.call_btn);
            cancelOrder = (Button) root.findViewById(R.id.cancel_order);
            rePrint = (Button) root.findViewById(R.id.re_print);
            toStart = (Button) root.findViewById(R.id.to_start);
            tangshiLayout = root.findViewById(R.id.tangshi_layout);
        }
    }

    /**
     * Constant names are compared with the order's ordering-type string, so they must match its
     * spelling exactly; only TANG_FOOD is checked in this class.
     */
    enum OrderingType {
        SELF_MENTION,
        TANG_FOOD
    }
}
