/*
 * Shows the signed-in user's payment records in a paged list, with search by pay id (typed or
 * scanned), row links to a detail screen and a refund screen, and refund requests. Every server
 * call runs through HttpAsyncTask under an integer task id. onRequestBegin shows the shared
 * progress dialog, onTaskExecuting builds and posts the signed request, and onRequestComplete
 * parses the reply and updates the list, the total or a dialog. Two request DTOs keep separate
 * page counters, and currentModel chooses which one AutoLoadListener advances when the list is
 * scrolled to its end. A successful refund, or a RESULT_OK return from the detail or refund
 * screen, clears the adapter and reloads history from the first page.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;
import alert.BottomInputDialog;
import alert.BottomInputMoreDialog;
import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.dtr.zbar.scan.ScanInforActivity;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.OrderDTO;
import com.lanmevex.http.OrderHistoryDTO;
import com.lanmevex.http.OrderHistoryResultDTO;
import com.lanmevex.http.PayDetailDTO;
import com.lanmevex.http.PayTypeEnum;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.lanmevex.utils.EmptyUtils;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.HnStringUtils;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.util.Map;

import org.json.JSONException;

/**
 * The activity is its own HttpCallback for every task it starts. It also binds rows for
 * CommonListAdapter through updateViewInfo and handles row clicks through onItemClick.
 */
public class PayHistoryActivity extends AbstractTaskActivity implements HttpCallback,
		CommonListAdapter.ListViewCallBacks, AdapterView.OnItemClickListener {

	private static final String TAG = "LamicTag";
	private static final String TAG_BANK_PAY = "BankPayTag";

	/**
	 * Message code for refreshHandler. It is posted 3000 ms after a successful refund and removed
	 * in onDestroy.
	 */
	private static final int REFRESH_LIST = 8484;

	/**
	 * Task ids passed to HttpAsyncTask. The same id comes back to onRequestBegin, onTaskExecuting
	 * and onRequestComplete, where it picks the branch to run.
	 */
	private static final int REQ_3_PAY_HISTORY = 0x7d0;
	/**
	 * Request code for PayDetailActivity. A RESULT_OK reply reloads the history.
	 */
	private static final int REQ_CODE_DETAIL = 0x7d1;
	private static final int REQ_3_PAY_REFUND = 0x7d2;
	private static final int REQ_3_PAY_REFUND_PASS_CHECK = 0x7d3;
	private static final int REQ_3_PAY_HISTORY_SEARCH = 0x7d4;
	/**
	 * Request code for the scanner. Its result becomes the search text and starts a search.
	 */
	private static final int REQ_SCAN_CODE = 0xbb8;
	private static final int REQ_4_SYNC_REFUND = 0xbb9;

	/**
	 * Request code for RefundActivity. RESULT_OK reloads the history, the same as the detail
	 * screen.
	 */
	private static final int REQ_4_REFUND_ACTIVITY = 0xbba;

	private CommonListAdapter payListAdapter;
	/**
	 * Latest parsed history page. It stays null until a history reply parses, and AutoLoadListener
	 * treats null as nothing more to load.
	 */
	private OrderHistoryResultDTO curOrderResultDTO = null;

	private Drawable wxIcon, zfbIcon, qqIcon, ylIcon, lamicIcon, tfyhIcon;
	private Drawable xjzfIcon, kqIcon, yzfIcon, qtIcon, faceIcon, ylskIcon,
			rcIcon, jyIcon;
	private LinearLayout loadLayout;
	/**
	 * Record picked by a row's refund button. The refund tasks in onTaskExecuting read it.
	 */
	private PayDetailDTO curRefundPayDetailDTO;
	private TextView emptyView, totalCount;
	private UserDTO userDTO;
	private AlertDialog progressDialog;
	private ListView payList;
	/**
	 * Filled from an input dialog before a refund task starts and read inside onTaskExecuting, so
	 * it must be set before the task runs.
	 */
	private String refundPassword;
	private String rebatesMoney;

	/**
	 * Paging state of the full history. Each REQ_3_PAY_HISTORY run advances its page, so
	 * setPage(0) before a request makes that request fetch page 1.
	 */
	private OrderHistoryDTO pageHistoryDTO = new OrderHistoryDTO();
	/**
	 * Latest parsed search page. AutoLoadListener reads its page count while the screen is in
	 * search mode.
	 */
	private OrderHistoryResultDTO searchResultDTO;
	/**
	 * One listener is shared by all rows. It finds its record from the tag on the clicked button.
	 */
	private RefundListener refundListener = new RefundListener();
	/**
	 * Paging and query state of a pay-id search. Uid and token are set once in initPageDTO, and
	 * the pay id is set on each run.
	 */
	private OrderDTO searchOrderDTO = new OrderDTO();

	private EditText searchText;
	private Button searchBtn;
	private ImageButton	scanBtn;

	private int currentModel = 0; // 0,list 1:search

	private LauncherApplication launcherApplication;

	ForegroundColorSpan colorSpan = null;
	ForegroundColorSpan blackSpan = null;
	ForegroundColorSpan redSpan = null;
	ForegroundColorSpan yellowSpan = null;

	/**
	 * Copied from the search box by request4PayById and sent by onTaskExecuting. The box is read
	 * again on every call, including the calls that scrolling makes for later pages.
	 */
	private String currentSearchId;

	{
		// Fetched while the activity is being constructed, so onCreate can read the user info and
		// bank-pay support from it.
		launcherApplication = LauncherApplication.getDefaultApplication();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pay_history);

		// A caller may hand over an already fetched search reply as "record". It is shown directly
		// instead of requesting history, and currentModel stays 0.
		String resultFromServer = getIntent().getStringExtra("record");
		userDTO = launcherApplication.getUserInfo();

		// Colour spans used to tint parts of the total label and of each row's labels.
		colorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.bottom_bar_text_clicked_color));
		blackSpan = new ForegroundColorSpan(getResources().getColor(R.color.black_666));
		redSpan = new ForegroundColorSpan(getResources().getColor(R.color.red_refund));
		yellowSpan = new ForegroundColorSpan(getResources().getColor(R.color.yello_card));

		// initEvent must come first because the list, adapter and total label it creates are used
		// by both reply paths below. initPageDTO needs the userDTO read above.
		initEvent();
		initPageDTO();

		if (StringUtils.hasText(resultFromServer)) {
			// Synchronous path: the passed reply is parsed and added to the adapter now, and no
			// request is sent.
			handleSearchSuccess(resultFromServer);
		} else {
			// Asynchronous path: the first history page arrives later in onRequestComplete.
			request4PayHistory();
		}
		// Icons are loaded after the data, but rows are bound only at a later layout pass after
		// onCreate returns, so getIconByType finds them loaded.
		initDrawables();
	}

	private void initDrawables() {
		qtIcon = getResources().getDrawable(R.drawable.icon_qt);
		faceIcon = getResources().getDrawable(R.drawable.icon_sl);
		wxIcon = getResources().getDrawable(R.drawable.icon_wx);
		ylskIcon = getResources().getDrawable(R.drawable.icon_ylsk);
		zfbIcon = getResources().getDrawable(R.drawable.icon_zfb);
		qqIcon = getResources().getDrawable(R.drawable.icon_qq);
		yzfIcon = getResources().getDrawable(R.drawable.icon_yizhifu);
		ylIcon = getResources().getDrawable(R.drawable.icon_yinlian);
		lamicIcon = getResources().getDrawable(R.drawable.icon_lmqb);
		tfyhIcon = getResources().getDrawable(R.drawable.icon_tfyh);
		kqIcon = getResources().getDrawable(R.drawable.icon_kq);
		xjzfIcon = getResources().getDrawable(R.drawable.icon_xjzf);
		rcIcon = getResources().getDrawable(R.drawable.trading_record_screen_rongchuangpay_icon);
		jyIcon = getResources().getDrawable(R.drawable.jy_icon);
	}

	/**
	 * Checks run in order and the first match wins, mixing exact equals with substring contains.
	 * For example, a type containing both the R.string.zifubao and R.string.wechat texts gets
	 * zfbIcon. An empty type, a null type or one that matches nothing gets the fallback qtIcon.
	 */
	private Drawable getIconByType(String type) {
		if (!StringUtils.hasText(type)) {
			return qtIcon;
		} else if (type.equals(getString(R.string.face_pay))) {
			return faceIcon;
		} else if (type.contains(getString(R.string.zifubao))) {
			return zfbIcon;
		} else if (type.contains(getString(R.string.wechat))) {
			return wxIcon;
		} else if (getString(R.string.bank_channel1).equals(type)) {
			return ylskIcon;
		} else if (getString(R.string.bank_channel2).equals(type)) {
			return ylIcon;
		} else if (getString(R.string.qqpay).equals(type)) {
			return qqIcon;
		} else if (type.contains(getString(R.string.yipay))) {
			return yzfIcon;
		} else if (type.equals(getString(R.string.pay_lmqb)) || type.equals(SharedPrefHelper.getLamicWalletAlias())) {
			return lamicIcon;
		} else if (type.equals(getString(R.string.pay_tfyh))) {
			return tfyhIcon;
		} else if (type.equals(getString(R.string.pay_kqzf))) {
			return kqIcon;
		} else if (type.equals(getString(R.string.pay_xjzf))) {
			return xjzfIcon;
		} else if(type.equals(getString(R.string.pay_rongchuang))) {
			return rcIcon;
		} else if(type.contains("聚优")) {
			return jyIcon;
		} else {
			return qtIcon;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initPageDTO() {
		// Both DTOs carry the user's uid and token for signing. History asks for every pay type
		// through PayTypeEnum.all.
		pageHistoryDTO.setUid(userDTO.getUid());
		pageHistoryDTO.setToken(userDTO.getToken());
		pageHistoryDTO.setFindtype(PayTypeEnum.all.name());

		searchOrderDTO.setUid(userDTO.getUid());
		searchOrderDTO.setToken(userDTO.getToken());
	}

	private void initEvent() {
		topBar = (TopBar) findViewById(R.id.main_topbar);
		initTopBar(getString(R.string.pay_records));

		payList = (ListView) findViewById(R.id.pay_list);
		emptyView = (TextView) findViewById(R.id.emptyView);
		emptyView.setVisibility(View.GONE);
		payListAdapter = new CommonListAdapter(this);
		payListAdapter.setListViewCallBacks(this);
		payList.setAdapter(payListAdapter);
		payList.setOnItemClickListener(this);
		// Scrolling drives paging: reaching the end loads the next page of whichever mode is
		// active.
		payList.setOnScrollListener(new AutoLoadListener());

		scanBtn = (ImageButton) findViewById(R.id.scan_btn);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScanForResult();
			}
		});

		searchText = (EditText) findViewById(R.id.search_number);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action starts a search. It resets the page so the request fetches
				// page 1 and handleSearchSuccess clears the old rows. The listener returns true
				// for every action, so each action is consumed here.
				if(actionId == EditorInfo.IME_ACTION_GO) {
					if(StringUtils.hasText(searchText.getText().toString())) {
						searchOrderDTO.setPage(0);
						request4PayById();
					} else {
						Toast.makeText(PayHistoryActivity.this, R.string.search_null,
								1000).show();
					}
				}
				return true;
			}
		});

		totalCount = (TextView) findViewById(R.id.total_amount);
		// Shows zero until a history reply supplies the real total.
		totalCount.setText(getColorFormatString(
				getString(R.string.total_amount_history, "0"), 5, colorSpan));
	}

	/**
	 * Switches to search mode, so later scroll loads page through search results and not the
	 * history.
	 */
	private void request4PayById() {
		// Switching here also means AutoLoadListener now checks searchResultDTO and
		// searchOrderDTO.
		currentModel = 1;

		currentSearchId = searchText.getText().toString();
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_PAY_HISTORY_SEARCH, this);
		addAsyncTask(httpAsyncTask);
		httpAsyncTask.execute();
	}

	/**
	 * The scanner's reply comes back through onActivityResult under REQ_SCAN_CODE.
	 */
	private void startScanForResult() {
		Intent intent = new Intent();
		intent.setClass(PayHistoryActivity.this, ScanInforActivity.class);
		intent.putExtra("title", getString(R.string.scan_btn));
		startActivityForResult(intent, REQ_SCAN_CODE);
	}

	private void initProgressLayout() {
		int cnt = payList.getFooterViewsCount();
		if (cnt == 0) {
			loadLayout = (LinearLayout) getLayoutInflater().inflate(
					R.layout.progress_layout, null, false);
			try {
				payList.addFooterView(loadLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestBegin(int taskId) {
		// One dialog is created lazily and reused by every task; only its message changes with the
		// task id. Task ids not listed below start without showing it.
		if(progressDialog == null){
			progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.loading).create();
		}
		switch (taskId) {
		case REQ_3_PAY_HISTORY:
		case REQ_3_PAY_HISTORY_SEARCH:
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			break;
		case REQ_3_PAY_REFUND:
			progressDialog.setMessage(getString(R.string.refund_doing));
			progressDialog.show();
			break;
		case REQ_3_PAY_REFUND_PASS_CHECK:
			progressDialog.setMessage(getString(R.string.refund_pass_checked));
			progressDialog.show();
			break;
		case REQ_4_SYNC_REFUND: //bank refund
			progressDialog.setMessage(getString(R.string.please_wating));
			progressDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public Object onTaskExecuting(int taskId) {
		// Stays null when the task id is not listed or a guard below is not met; otherwise it
		// holds the server reply.
		ResultBlockDTO resultBlockDTO = null;
		switch (taskId) {
		case REQ_3_PAY_HISTORY:
			// The page moves before the params are built, so the request asks for the next page.
			// Right after setPage(0) it asks for page 1.
			pageHistoryDTO.nextPage();
			resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_HISTORY_URL, pageHistoryDTO.toSignPageCommonPara());
			break;
		case REQ_3_PAY_REFUND:
			// Built from the row saved by RefundListener, with rebatesMoney and refundPassword
			// filled in before the task started.
			if (curRefundPayDetailDTO != null) {
				OrderDTO curOrderDTO = new OrderDTO();
				curOrderDTO.setUid(userDTO.getUid());
				curOrderDTO.setToken(userDTO.getToken());
				curOrderDTO.setOrderId(curRefundPayDetailDTO.getPayId());
				curOrderDTO.setRebatesMoney(rebatesMoney);
				curOrderDTO.setRetmoneypwd(refundPassword);
				resultBlockDTO = HttpUtils.postRequest(
						HttpUtils.PAY_REFUND_PART_URL,
						curOrderDTO.toSignPayRefundParaPart());
				// Recorded without the refund password.
				Map<String, String> refundParas = curOrderDTO.toSignPayRefundParaPart();
				refundParas.remove("retmoneypwd");
				persistDomains.add(LauncherHelper.generateOperationDomain(
						"REQ_3_PAY_REFUND", getClass().getName(),
						"Start rebates",
						refundParas.toString()));
			}
			break;
		case REQ_3_PAY_REFUND_PASS_CHECK:
			if (HnStringUtils.hasText(refundPassword)) {
				resultBlockDTO = HttpUtils.postRequest(
						HttpUtils.PAY_REFUND_URL_P_CHECK,
						userDTO.toSignRefundCheckPara(refundPassword));
			}
			break;
		case REQ_3_PAY_HISTORY_SEARCH:
			// As with history, the page moves first. A search reset to 0 asks for page 1, and the
			// scroll listener's next call asks for page 2.
			searchOrderDTO.nextPage();
			searchOrderDTO.setPayId(currentSearchId);
			resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_HISTORY_SEARCH_URL, searchOrderDTO.toSignFindPara());
			break;
			case REQ_4_SYNC_REFUND: //bank refund
				if (curRefundPayDetailDTO != null) {
					// The bank refund sends the chosen record's own refund parameters together
					// with refundPassword.
					resultBlockDTO = HttpUtils.postRequest(HttpUtils.SYNC_BANK_REFUND_URL, curRefundPayDetailDTO.toBankRefundParas(refundPassword));
				}
				break;
		}
		return resultBlockDTO;
	}

	@Override
	public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
		// Hidden before any branch runs, so every outcome closes it. hide keeps the dialog for
		// reuse, and onDestroy dismisses it.
		if (progressDialog != null) {
			progressDialog.hide();
		}
		switch (taskId) {
		case REQ_3_PAY_HISTORY:
			if (blockDTO.isRequestResult()) {
				LogMi.w(TAG, "pay history result:"
						+ blockDTO.getResultFromServer());
				try {
					curOrderResultDTO = new OrderHistoryResultDTO(
							blockDTO.getResultFromServer());
					LogMi.w(TAG, curOrderResultDTO + "");
					if (curOrderResultDTO.isResultTrue()) {
						// Rows are appended, so pages pile up. Code that reloads from page 1
						// clears the adapter itself.
						payListAdapter.addItems(curOrderResultDTO
								.getPayDetailDTOs());
						// The empty view depends on the page just returned, not on the number of
						// rows already in the adapter.
						if (curOrderResultDTO.getPayDetailDTOs().size() <= 0) {

							emptyView.setVisibility(View.VISIBLE);
						}
						// The total label is replaced with the total reported by each page reply.
						totalCount
								.setText(getColorFormatString(
										getString(
												R.string.total_amount_history,
												curOrderResultDTO
														.getTotalMoney()), 5,
										colorSpan));

					} else {
						DialogHelper.showSimpleMessageDialog(this, "",
								curOrderResultDTO.getResultMsg());
					}
				} catch (JSONException e) {
					DialogHelper.showSimpleMessageDialog(this, "",
							getString(R.string.error_3_link_server));
					e.printStackTrace();
				}
			} else {
				// A failed HTTP call, as opposed to a rejected request, goes to the inherited
				// handleHttpException.
				handleHttpException(blockDTO);
			}
			break;
		case REQ_3_PAY_REFUND:
			if (blockDTO.isRequestResult()) {
				LogMi.w(TAG, "refund result:" + blockDTO.getResultFromServer());
				try {
					ReqResultDTO orderResultDTO = new ReqResultDTO(
							blockDTO.getResultFromServer());
					LogMi.w(TAG, orderResultDTO + "");
					if (orderResultDTO.isResultTrue()) {
						// On success the server's message is shown, and the list reloads 3000 ms
						// later through refreshHandler whether or not the dialog is confirmed.
						final BottomDialog dialog = new BottomDialog(this, orderResultDTO.getResultMsg());
						dialog.setConfirmBtn(getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LogMi.i(TAG, "refreash data again.......");
								dialog.dismiss();
							}
						});

						dialog.setCancelCallback(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
						dialog.show();
						refreshHandler.sendEmptyMessageDelayed(REFRESH_LIST, 3000);
					} else {
						DialogHelper.showSimpleMessageDialog(this, "",
								orderResultDTO.getResultMsg());
					}
					// An operation record is added for both accepted and rejected refunds. The
					// parse-failure and network-failure paths below add their own records.
					persistDomains.add(LauncherHelper.generateOperationDomain(
							"REQ_3_PAY_REFUND", getClass().getName(),
							blockDTO.getResultFromServer(), ""));
				} catch (JSONException e) {
					DialogHelper.showSimpleMessageDialog(this, "",
							getString(R.string.error_3_link_server));
					LogMi.w(TAG, "rebates end result=json parse error! "
							+ e.getMessage());
					persistDomains
							.add(LauncherHelper.generateOperationDomain(
									"REQ_3_PAY_REFUND failure",
									getClass().getName(), blockDTO.toString(),
									e.getMessage()));
				}
			} else {
				handleHttpException(blockDTO);
				persistDomains.add(LauncherHelper
						.generateOperationDomain("REQ_3_PAY_REFUND failure",
								getClass().getName(), blockDTO.toString(),
								"network error"));
			}
			break;
				case REQ_4_SYNC_REFUND: //bank refund
					if (blockDTO.isRequestResult()) {
						LogMi.w(TAG, "refund bank result:" + blockDTO.getResultFromServer());
						// Parsed with fastjson instead of ReqResultDTO. A null parse, or an
						// isResultTrue that is missing or false, counts as failure, and the
						// server's resultMsg is appended to the message when the key is present.
						JSONObject jsonObject = JSON.parseObject(blockDTO.getResultFromServer());
						if (jsonObject != null && jsonObject.getBooleanValue("isResultTrue")) {
							DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.req_3_refund_sucess));
							Log.d(TAG_BANK_PAY, "bank refund success");
							refreshHandler.sendEmptyMessageDelayed(REFRESH_LIST, 3000);
						} else {
							if (jsonObject != null && jsonObject.containsKey("resultMsg")) {
								Log.i(TAG_BANK_PAY, "bank record failure");
								DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.req_3_refund_failure)+"\n"+jsonObject.getString("resultMsg"));
							} else {
								Log.i(TAG_BANK_PAY, "bank record failure");
								DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.req_3_refund_failure));
							}
						}
					} else {
						handleHttpException(blockDTO);
						persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_BANK_REFUND failure", getClass().getName(), blockDTO.toString() , "network error"));
					}
					break;
		case REQ_3_PAY_REFUND_PASS_CHECK:
			if (blockDTO.isRequestResult()) {
				LogMi.w(TAG, "refund result:" + blockDTO.getResultFromServer());
				try {
					ReqResultDTO orderResultDTO = new ReqResultDTO(
							blockDTO.getResultFromServer());
					LogMi.w(TAG, orderResultDTO + "");
					if (orderResultDTO.isResultTrue()) {
						LogMi.i(TAG, "refund password check success!");
						// A correct password leads straight into the refund task, which reuses the
						// same refundPassword.
						refundMoney();
					} else {
						DialogHelper.showSimpleMessageDialog(this, "",
								orderResultDTO.getResultMsg());
					}
				} catch (JSONException e) {
					DialogHelper.showSimpleMessageDialog(this, "",
							getString(R.string.error_3_link_server));
					e.printStackTrace();
				}
			} else {
				handleHttpException(blockDTO);
			}
			break;
		case REQ_3_PAY_HISTORY_SEARCH:
			// Parsing is shared with onCreate's "record" path through handleSearchSuccess.
			handleSearchResult(blockDTO);
			break;
		default:
			break;
		}

	}

	private void handleSearchResult(ResultBlockDTO blockDTO) {
		if (blockDTO.isRequestResult()) {
			handleSearchSuccess(blockDTO.getResultFromServer());
		} else {
			handleHttpException(blockDTO);
		}
	}

	/**
	 * Rows are replaced only on page 1; later pages are appended. For example, a new search (page
	 * reset to 0, then advanced to 1) clears the history rows before adding its matches. An empty
	 * result shows a toast and leaves the current rows in place.
	 */
	private void handleSearchSuccess(String resultFromServer) {
		LogMi.d(TAG, "pay history search result:" + resultFromServer);
		try {
			searchResultDTO = new OrderHistoryResultDTO(resultFromServer);
			LogMi.d(TAG, "findResultList=" + searchResultDTO);
			if (searchResultDTO.isResultTrue()) {
				if (StringUtils.hasChildren(searchResultDTO.getPayDetailDTOs())) {
					if (searchOrderDTO.getPage() == 1) {
						payListAdapter.clearItems();
					}
					LogMi.d(TAG, "findResultList="
							+ searchResultDTO.getPayDetailDTOs());
					payListAdapter.addItems(searchResultDTO.getPayDetailDTOs());
					payListAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getBaseContext(), R.string.search_result_null,
							1000).show();
				}

			} else {
				DialogHelper.showSimpleMessageDialog(this, "",
						searchResultDTO.getResultMsg());
			}
		} catch (JSONException e) {
			DialogHelper.showSimpleMessageDialog(this, "",
					getString(R.string.error_3_link_server));
			e.printStackTrace();
		}
	}

	/**
	 * curRefundPayDetailDTO must already be set, since it is logged here and read again in
	 * onTaskExecuting.
	 */
	private void refundMoney() {
		LogMi.i(TAG, curRefundPayDetailDTO.toString());
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_PAY_REFUND, this);
		addAsyncTask(httpAsyncTask);
		httpAsyncTask.execute();

	}

	/**
	 * Returns to list mode, so scroll loads page through the history again.
	 */
	private void request4PayHistory() {
		currentModel = 0;
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_PAY_HISTORY, this);
		addAsyncTask(httpAsyncTask);
		httpAsyncTask.execute();
	}

	/**
	 * Created as a field, so it binds to the looper of the thread constructing the activity, and
	 * handleMessage runs there.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				LogMi.d(TAG, "refreash data again.......");
				// The page is reset before the request because onTaskExecuting advances it. The
				// adapter is cleared right after the request starts, and new rows are added later
				// in onRequestComplete.
				pageHistoryDTO.setPage(0);
				request4PayHistory();
				payListAdapter.clearItems();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Drops a pending delayed reload so no request starts after the screen is gone.
		refreshHandler.removeMessages(REFRESH_LIST);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public View updateViewInfo(DataInfo listItem, int position, View itemView,
			ViewGroup parent) {
		// View-holder reuse: the lookups run once per inflated view, and recycled views get their
		// holder back from the tag.
		HistoryViewHolder holder = null;
		if (itemView == null) {
			itemView = getLayoutInflater().inflate(
					R.layout.pay_history_item, parent, false);
			holder = new HistoryViewHolder();
			assert (itemView != null);
			holder.payId = (TextView) itemView.findViewById(R.id.pay_id_lbl);
			holder.payMoney = (TextView) itemView.findViewById(R.id.pay_money);
			holder.orderMoney = (TextView) itemView.findViewById(R.id.order_money);
			holder.refundMoney = (TextView) itemView.findViewById(R.id.refund_money);
			holder.payTime = (TextView) itemView.findViewById(R.id.pay_time);
			holder.payTypeIcon = (ImageView) itemView.findViewById(R.id.pay_type_icon);
			holder.payType = (TextView) itemView.findViewById(R.id.pay_type);
			holder.refundBtn = (Button) itemView.findViewById(R.id.refund_btn);
			holder.cardDiscount = (TextView) itemView.findViewById(R.id.card_discount);
			holder.cardInfo = (TextView) itemView.findViewById(R.id.card_info);
			holder.payStatus = (TextView) itemView.findViewById(R.id.pay_status);
			itemView.setTag(holder);
		} else {
			holder = (HistoryViewHolder) itemView.getTag();
		}

		// Adapter items are PayDetailDTO objects, added by both reply handlers.
		PayDetailDTO payDetailDTO = (PayDetailDTO) listItem;
		holder.payId.setText(payDetailDTO.getPayId());
		holder.payMoney.setText(getString(R.string.x_yuan, payDetailDTO.getMoney()));
		holder.orderMoney.setText(getColorFormatString(
				getString(R.string.order_money, payDetailDTO.getOrderMoney()),
				5, blackSpan));
		holder.refundMoney.setText(getColorFormatString(
				getString(R.string.refund_money, payDetailDTO.getReMoney()), 5,
				redSpan));
		// Rows that used a discount show the discount value; all other rows show the "no" text.
		if (payDetailDTO.isUsedDiscount()) {
			holder.cardDiscount.setText(getColorFormatString(
					getString(R.string.card_discount, EmptyUtils.checkNumToEmptyStr(payDetailDTO.getLamicDiscountInfo())),5, yellowSpan));
		} else {
			holder.cardDiscount.setText(getColorFormatString(
					getString(R.string.card_discount,  getString(R.string.no)),5, yellowSpan));
		}
		holder.payTime.setText(payDetailDTO.getTime());
		holder.payType.setText(getColorFormatString(
				getString(R.string.pay_type_lbl, payDetailDTO.getPayType()), 5,
				blackSpan));
		holder.payTypeIcon
				.setImageDrawable(getIconByType(payDetailDTO.getPayType()));
		// The tag ties the shared RefundListener to this row's record. It is set on every bind, so
		// a recycled view points at its current record.
		holder.refundBtn.setTag(payDetailDTO);
		holder.payStatus.setText(payDetailDTO.getPayState());
		// The refund button appears only when the state is success or partly refunded and money is
		// above zero. For example, a success row with money "0.00" hides the button. getMoney must
		// hold a number here, because Float.parseFloat is applied to it.
		if (!(getString(R.string.pay_money_success).equals(payDetailDTO.getPayState()) || getString(R.string.pay_money_refund_part).equals(payDetailDTO
				.getPayState())) || !(Float.parseFloat(payDetailDTO.getMoney()) > 0.0f)) {
			holder.refundBtn.setOnClickListener(null);
			holder.refundBtn.setEnabled(false);
			holder.refundBtn.setVisibility(View.GONE);
		} else {
			holder.refundBtn.setOnClickListener(refundListener);
			holder.refundBtn.setText(getString(R.string.req_3_refund));
			// Rows on bank channel 1 also show the formatted card number, and their refund button
			// depends on isSupportBankPay.
			if (getString(R.string.bank_channel1).equals(payDetailDTO.getPayType())) {
				if(!launcherApplication.isSupportBankPay()) {
					holder.refundBtn.setEnabled(false);
					holder.refundBtn.setVisibility(View.GONE);
				} else {
					holder.refundBtn.setEnabled(true);
					holder.refundBtn.setVisibility(View.VISIBLE);
				}
				holder.cardInfo.setVisibility(View.VISIBLE);
				holder.cardInfo.setText(payDetailDTO.getCardNoFormat());
			} else {
				holder.cardInfo.setVisibility(View.GONE);
				holder.refundBtn.setEnabled(true);
				holder.refundBtn.setVisibility(View.VISIBLE);
			}
		}
		return itemView;
	}

	/**
	 * Saves the row before opening RefundActivity. onActivityResult reloads the history when
	 * RefundActivity returns RESULT_OK.
	 */
	private class RefundListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			curRefundPayDetailDTO = (PayDetailDTO) v.getTag();
			Intent intent = new Intent(PayHistoryActivity.this, RefundActivity.class);
			intent.putExtra("datas", curRefundPayDetailDTO);
			startActivityForResult(intent, REQ_4_REFUND_ACTIVITY);
		}
	}

	private void showPasswordDlg() {
		final BottomInputDialog dialog = new BottomInputDialog(
				PayHistoryActivity.this, getString(R.string.refund_password_tip));
		dialog.setInputTxtEnable(true);
		dialog.setInputTxt("");
		String btnText = getString(R.string.confirm);
		dialog.setConfirmBtn(btnText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refundPassword = dialog.getInputMsg();
				if (HnStringUtils.hasText(refundPassword)) {
					HttpAsyncTask httpAsyncTask = new HttpAsyncTask(
							REQ_3_PAY_REFUND_PASS_CHECK, PayHistoryActivity.this);
					addAsyncTask(httpAsyncTask);
					httpAsyncTask.execute();
					dialog.dismiss();
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.refund_password_null),
							500).show();
				}
			}
		});
		dialog.show();
	}

	private void showPasswordDlgPart(final PayDetailDTO payDetailDTO) {
		final BottomInputMoreDialog dialog = new BottomInputMoreDialog(
				PayHistoryActivity.this, getString(R.string.req_3_refund1));
		dialog.setAreaInput1(getString(R.string.refund_password_tip1), "",
				InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		String inputArea2 = getString(R.string.refund_password_tip2);
		String title = getString(R.string.req_3_refund1);
		dialog.setTitle(title);
		dialog.setAreaInput2(
				inputArea2,
				"",
				InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		dialog.getInput2().setText(payDetailDTO.getPayMoney());
		String btnText = getString(R.string.confirm);
		dialog.setConfirmBtn(btnText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refundPassword = dialog.getInputMsg1();
				if (HnStringUtils.hasText(refundPassword)) {
					if (HnStringUtils.hasText(dialog.getInputMsg2())) {
						rebatesMoney = dialog.getInputMsg2();
						LogMi.d(TAG, "rebatesMoney=" + rebatesMoney);
						// The refund amount must satisfy 0 < amount <= the record's money. For
						// example, with money "50.00", an entry of "50" passes, while "50.01",
						// "0" and "." are rejected.
						if (LauncherHelper.parseMoney(rebatesMoney) > 0.0f
								&& LauncherHelper.parseMoney(rebatesMoney) <= Float
										.parseFloat(payDetailDTO.getMoney())) {
							refundMoney();
							dialog.dismiss();
						} else {
							Toast.makeText(getBaseContext(),
									getString(R.string.refund_money_error),
									500).show();
						}
					} else {
						Toast.makeText(getBaseContext(),
								getString(R.string.refund_password_null), 500)
								.show();
					}
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.refund_password_null), 500)
							.show();
				}
			}
		}, false);
		dialog.show();
	}

	/**
	 * Holds a row's views so that rebinding skips findViewById.
	 */
	private final class HistoryViewHolder {
		TextView payId;
		TextView orderMoney;
		TextView payMoney;
		TextView payTime;
		TextView payType;
		TextView refundMoney;
		ImageView payTypeIcon;
		Button refundBtn;
		TextView cardDiscount;
		TextView cardInfo;
		TextView payStatus;
	}

	/**
	 * Runs when scrolling stops with the last position visible. getCount includes any footer view.
	 */
	public class AutoLoadListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				boolean hasLoad = true;
				// true when the last page has already been loaded
				if(currentModel == 0) {
					// Loading is finished once the server's page count is no greater than the last
					// page requested. For example, with pageCount 3 and page 3, no further request
					// is sent. It is also finished when no page has come back (the screen was opened
					// with a record, or the first request failed).
					hasLoad = curOrderResultDTO == null || curOrderResultDTO.getPageCount() <= pageHistoryDTO
							.getPage();
				} else {
					hasLoad = searchResultDTO == null || searchResultDTO.getPageCount() <= searchOrderDTO
							.getPage();
				}

				// When loading is finished, any footer is removed and a toast is shown. Otherwise
				// the next page of the current mode is requested, and both task branches advance
				// their page before sending.
				if (hasLoad) {
					try {
						payList.removeFooterView(loadLayout);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(view.getContext(), getString(R.string.no_more_datas), 500).show();
				} else {
					if(currentModel == 0) {
						request4PayHistory();
					} else {
						request4PayById();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogMi.i(TAG, "onItemClick.......");
		// Opens the detail screen for the clicked record. A RESULT_OK reply from it reloads the
		// history.
		PayDetailDTO payDetailDTO = (PayDetailDTO) payListAdapter.getItem(position);
		Intent intent = new Intent(getApplicationContext(),
				PayDetailActivity.class);
		intent.putExtra("datas", payDetailDTO);
		startActivityForResult(intent, REQ_CODE_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// && binds tighter than ||, so this matches either request code together with RESULT_OK.
		if (REQ_CODE_DETAIL == requestCode && resultCode == RESULT_OK
				|| (requestCode == REQ_4_REFUND_ACTIVITY && resultCode == RESULT_OK)) {
			LogMi.i(TAG, "refreash data again.......");
			// The same reset as refreshHandler: page 0 so the request fetches page 1, then the old
			// rows are cleared while the request runs.
			pageHistoryDTO.setPage(0);
			request4PayHistory();
			payListAdapter.clearItems();
		} else if(requestCode == REQ_SCAN_CODE && resultCode == RESULT_OK) {
			// Expects the scanner to return extras holding "scan_result". The value is put into
			// the box because request4PayById reads the id from there.
			String result = data.getExtras().getString("scan_result");
			searchText.setText(result);
			searchOrderDTO.setPage(0);
			request4PayById();
		} else {
			LogMi.i(TAG, "no refreash data again.......");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
