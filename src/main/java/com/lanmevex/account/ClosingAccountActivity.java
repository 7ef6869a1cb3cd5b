/*
 * Shows a closing-account screen that pages through checkout history from the server, lists each
 * shift's sale and refund figures, and lets the latest shift be checked out. setupViews asks for
 * the first page. Each HttpAsyncTask then calls back into onRequestBegin to show the shared
 * progress dialog, onTaskExecuting to post the request, and onRequestComplete to parse the reply
 * and append rows. pageCommonDTO holds the page counter, checkoutHistoryResultDTO holds the last
 * page, and latestDetailDTO holds the newest shift; paging, printing and row layout all read them.
 * A successful checkout prints a ticket on isSunmiPos devices, resets the page to 0, and after 500
 * ms clears the rows and reloads from page 1.
 */
package com.lanmevex.account;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.launcher2.LauncherApplication;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.lanmevex.http.CheckoutHisDetailResultDTO;
import com.lanmevex.http.CheckoutHistoryResultDTO;
import com.lanmevex.http.CheckoutResultDTO;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.PageCommonDTO;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.AbstractTaskActivity;
import com.lanmevex.launcher.R;
import com.sunmi.common.AidlUtil;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.LogMi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * HttpAsyncTask reports back to this activity through HttpCallback, and CommonListAdapter builds
 * each row by calling updateViewInfo through ListViewCallBacks.
 */
public class ClosingAccountActivity extends AbstractTaskActivity implements HttpCallback, CommonListAdapter.ListViewCallBacks, OnItemClickListener {

	/**
	 * Message code for refreshHandler, sent with a 500 ms delay after a checkout succeeds.
	 */
	protected static final int REFRESH_LIST = 0x231;

	/**
	 * Log tag for LogMi; the spinner listener logs under the same literal written out by hand.
	 */
	private static final String TAG = "LamicTag";

	/**
	 * Task id for a page of checkout history. onRequestBegin, onTaskExecuting and
	 * onRequestComplete use it to tell this request from a checkout.
	 */
	private static final int REQ_4_CHECKOUT_LIST = 0x5243;

	private ListView accountList;
	/**
	 * A single dialog serves both request types. It is built on first use with whichever message
	 * comes first, and each show sets its message again.
	 */
	private AlertDialog progressDialog;
	private CommonListAdapter accountListAdapter;
	/**
	 * Page counter plus uid and token for the list request. onTaskExecuting advances it,
	 * onRequestComplete steps it back on failure, and a successful checkout resets it to 0.
	 */
	private PageCommonDTO pageCommonDTO = new PageCommonDTO();

	/**
	 * Spinner adapter, created once by initSpinner; later calls only notify it.
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * Last page parsed from the server. The scroll listener and the spinner dropdown compare its
	 * page count with pageCommonDTO's page to decide whether more pages remain.
	 */
	private CheckoutHistoryResultDTO checkoutHistoryResultDTO = null;
	/**
	 * Formats amounts to exactly two decimals, so 12.5 becomes "12.50" and 3.456 becomes "3.46".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * First entry of page 1, taken as the newest shift. initComponent, the print listener and
	 * printCheckoutTicket compare shift numbers against it.
	 */
	private CheckoutHisDetailResultDTO latestDetailDTO;
	/**
	 * Colours the sale part of each money pair and the whole of the three recharge totals.
	 */
	private ForegroundColorSpan colorPaySuccess = null;
	private ForegroundColorSpan colorSpan1;
	/**
	 * One StyleSpan instance, applied in initComponent to the shift number in each row title.
	 */
	private StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
	/**
	 * Red span passed to getColorPayString for the part after the sale amount in each money pair.
	 */
	private ForegroundColorSpan colorSpan2;
	/**
	 * Filled by constructShiftList; each call appends to this same list without clearing it first.
	 */
	private List<String> shiftList = new ArrayList<String>();
	/**
	 * initSpinner treats the last index of this list as the point to load more.
	 */
	private List<CheckoutHisDetailResultDTO> detailResultDTOS = new ArrayList<CheckoutHisDetailResultDTO>();
	/**
	 * Position last picked in the spinner; its dropdown entry is drawn in red.
	 */
	private int selectItem = 0;
	/**
	 * Footer view that initProgressLayout inflates and the scroll listener removes when no pages
	 * remain.
	 */
	private LinearLayout loadLayout;
	/**
	 * Colour for the shift-number part of each row title.
	 */
	private ForegroundColorSpan colorSpan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.closing_account_main);

		// All spans are built before setupViews, because the list request it starts ends in
		// initComponent, which applies them.
		colorSpan = new ForegroundColorSpan(this.getResources().getColor(com.dtr.zbar.scan.R.color.lamic_collect_money_color));
		colorSpan1 = new ForegroundColorSpan(this.getResources().getColor(R.color.black_666));
		colorSpan2 = new ForegroundColorSpan(this.getResources().getColor(R.color.red));
		colorPaySuccess = new ForegroundColorSpan(this.getResources().getColor(R.color.close_account_color1));
		setupViews();

		// Printer set up only when isSunmiPos() is true; printCheckoutTicket runs under the same
		// check.
		if (LauncherApplication.getDefaultApplication().isSunmiPos()) {
			AidlUtil.getInstance().initPrinter();
		}
	}

	private void setupViews() {
		topBar = (TopBar) findViewById(com.viewpagerindicator.R.id.main_topbar);
		initTopBar(getString(R.string.closing_account));

		// Rows come from accountListAdapter, which calls back into updateViewInfo;
		// AutoLoadListener drives paging after the first page.
		accountList = (ListView) findViewById(R.id.account_list);
		accountListAdapter = new CommonListAdapter(this);
		accountListAdapter.setListViewCallBacks(this);
		accountList.setAdapter(accountListAdapter);
		accountList.setOnItemClickListener(this);
		accountList.setOnScrollListener(new AutoLoadListener());

		// The first page is fetched as soon as the views exist.
		request4ChkList();
	}

	/**
	 * Registers the list task with the base activity, then starts it; its callbacks arrive with
	 * REQ_4_CHECKOUT_LIST.
	 */
	private void request4ChkList() {
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_4_CHECKOUT_LIST, this);
		addAsyncTask(httpAsyncTask);
		httpAsyncTask.execute();
	}

	/**
	 * Starts a checkout; only the print button on the latest shift's row calls this.
	 */
	private void request4CheckOut() {
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_4_CHECKOUT, this);
		addAsyncTask(httpAsyncTask);
		httpAsyncTask.execute();
	}

	/**
	 * Task id for a checkout; the callbacks branch on it separately from REQ_4_CHECKOUT_LIST.
	 */
	private static final int REQ_4_CHECKOUT = 0x5242;

	@Override
	public void onRequestBegin(int taskId) {
		// The builder's message only matters the first time; setMessage overwrites it on every
		// later show.
		if (REQ_4_CHECKOUT == taskId) {
			if (progressDialog == null) {
				progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.pay_checkout_doing).create();
			}
			progressDialog.setMessage(getString(R.string.pay_checkout_doing));
			progressDialog.show();
		} else if (REQ_4_CHECKOUT_LIST == taskId) {
			if (progressDialog == null)
				progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating).create();
			progressDialog.setMessage(getString(R.string.please_wating));
			progressDialog.show();
		}
	}

	@Override
	public Object onTaskExecuting(int taskId) {
		// Stays null for any task id other than the two handled here.
		ResultBlockDTO resultBlockDTO = null;
		if (taskId == REQ_4_CHECKOUT) {
			// A checkout posts the user's signed login parameters, and the same parameters are
			// queued into persistDomains as an operation record.
			final UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
			resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_CHECK_OUT, userDTO.toSignLoginPara());
			persistDomains.add(LauncherHelper.generateOperationDomain("REQ_4_BILL_END", getClass().getName(), "Start bill end", userDTO.toSignLoginPara()
					.toString()));
		} else if (REQ_4_CHECKOUT_LIST == taskId) {
			// The page is advanced before every list request, so the value sent is the page being
			// fetched. getPage() == 1 in onRequestComplete therefore means the first page arrived;
			// a page that fails is stepped back there, so the next scroll asks for it again.
			pageCommonDTO.nextPage();
			// uid and token are read again before every page, so the request carries the current
			// user's credentials.
			final UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
			pageCommonDTO.setUid(userDTO.getUid());
			pageCommonDTO.setToken(userDTO.getToken());
			resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_CHECK_OUT_LIST, pageCommonDTO.toSignPageCommonPara());
		}
		return resultBlockDTO;
	}

	@Override
	public void onRequestComplete(int taskId, ResultBlockDTO resultDTO) {
		// The dialog is hidden before any branch runs, so it is closed whatever the outcome.
		if (progressDialog != null)
			progressDialog.hide();

		if (taskId == REQ_4_CHECKOUT) {
			// isRequestResult false means the HTTP call itself failed; that case goes to
			// handleHttpException at the else below.
			if (resultDTO.isRequestResult()) {
				LogMi.w(TAG, "refund result:" + resultDTO.getResultFromServer());
				try {
					final ReqResultDTO reqResultDTO = new ReqResultDTO(resultDTO.getResultFromServer());
					LogMi.w(TAG, "" + reqResultDTO);

					if (reqResultDTO.isResultTrue()) {
						// An empty result message counts as a server error, and the return skips
						// the operation record written further down.
						if (!StringUtils.hasText(reqResultDTO.getResultMsg())) {
							DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
							return;
						}
						final CheckoutResultDTO checkoutResultDTO = JSON.parseObject(reqResultDTO.getResultMsg(), CheckoutResultDTO.class);
						if (LauncherApplication.getDefaultApplication().isSunmiPos()) {
							// The ticket takes its coupon figures and shift number from
							// latestDetailDTO, not from the checkout result.
							printCheckoutTicket(checkoutResultDTO);
						}
						// The page is set to 0 so that the next list request advances it to 1.
						// That lets onRequestComplete pick up the new newest shift as
						// latestDetailDTO.
						pageCommonDTO.setPage(0);
						DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.pay_checkout_success));

						// The handler clears every row and fetches again from page 1.
						refreshHandler.sendEmptyMessageDelayed(REFRESH_LIST, 500);
					} else {
						DialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
					}

					// Written for both true and false server results; only the empty-message case
					// above returns before this.
					persistDomains.add(LauncherHelper.generateOperationDomain("REQ_4_BILL_END", getClass().getName(), resultDTO.getResultFromServer(), ""));
				} catch (JSONException e) {
					DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
					LogMi.w(TAG, "bill end result=json parse error! " + e.getMessage());

					persistDomains.add(LauncherHelper.generateOperationDomain("REQ_4_BILL_END failure", getClass().getName(), resultDTO.toString(), e.getMessage()));
				}
			} else {
				handleHttpException(resultDTO);

				persistDomains.add(LauncherHelper.generateOperationDomain("REQ_4_BILL_END failure", getClass().getName(), resultDTO.toString(), "network error"));
			}
		} else if (REQ_4_CHECKOUT_LIST == taskId) {
			if (resultDTO.isRequestResult()) {
				LogMi.w(TAG, "pay history result:" + resultDTO.getResultFromServer());
				try {
					final ReqResultDTO reqResultDTO = new ReqResultDTO(resultDTO.getResultFromServer());
					LogMi.w(TAG, "" + reqResultDTO);

					if (reqResultDTO.isResultTrue()) {
						checkoutHistoryResultDTO = JSON.parseObject(reqResultDTO.getResultMsg(), CheckoutHistoryResultDTO.class);
						// If the typed iteration below throws, the catch converts the raw list to
						// a string and reparses it with JSON.parseArray into
						// CheckoutHisDetailResultDTO objects. It then swaps that list in, so the
						// later casts in this method and in initComponent succeed.
						if (StringUtils.hasChildren(checkoutHistoryResultDTO.getList())) {
							try {
								// Iterating casts every element; throws ClassCastException if the list still holds raw JSON objects
								final List<CheckoutHisDetailResultDTO> detailResultDTOs = checkoutHistoryResultDTO.getList();
								for(final CheckoutHisDetailResultDTO dto : detailResultDTOs) {

								}
								LogMi.i(TAG, "checkoutHistoryResultDTO=" + checkoutHistoryResultDTO.getList().size());
							} catch (ClassCastException e) {
								e.printStackTrace();
								if (StringUtils.hasChildren(checkoutHistoryResultDTO.getList())) {
									final List<CheckoutHisDetailResultDTO> detailResultDTOs = JSON.parseArray(checkoutHistoryResultDTO.getList().toString(),
											CheckoutHisDetailResultDTO.class);
									LogMi.i(TAG, "detailResultDTOs=" + (StringUtils.hasChildren(detailResultDTOs) ? detailResultDTOs.size() : 0));
									checkoutHistoryResultDTO.setList(detailResultDTOs);
								}
							}
						}
						// Only the first page sets latestDetailDTO, taking its first entry as the
						// latest shift; an empty or missing list adds no rows and sets nothing.
						// Printing, the print button and row highlighting all compare against this
						// value.
						if (StringUtils.hasChildren(checkoutHistoryResultDTO.getList())) {
							if (pageCommonDTO.getPage() == 1) {
								latestDetailDTO = (CheckoutHisDetailResultDTO) checkoutHistoryResultDTO.getList().get(0);
							}
							// Pages accumulate in the adapter. Only refreshHandler clears them, so
							// a reload must clear first or old rows would remain.
							accountListAdapter.getItems().addAll(checkoutHistoryResultDTO.getList());
						}
						// Called even when the page is empty, so the list redraws either way.
						accountListAdapter.notifyDataSetChanged();
					} else {
						// The server rejected this page. Stepping the counter back makes the next
						// scroll request the same page, for example page 3 becomes 2 and the next
						// request advances it to 3 again.
						pageCommonDTO.setPage(pageCommonDTO.getPage() - 1);
						DialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
					}
				} catch (JSONException e) {
					// A reply that cannot be parsed is treated like a rejected page, and the
					// counter is stepped back.
					pageCommonDTO.setPage(pageCommonDTO.getPage() - 1);
					DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
					e.printStackTrace();
				}
			} else {
				// Transport failure; the page is stepped back the same way before the error is
				// shown.
				pageCommonDTO.setPage(pageCommonDTO.getPage() - 1);
				handleHttpException(resultDTO);
			}
		}
	}

	/**
	 * Turns each shift into a label from the shift_number resource. A null or empty input leaves
	 * shiftList unchanged and returns it.
	 */
	public List<String> constructShiftList(List<CheckoutHisDetailResultDTO> checkoutHisDetailResultDTOs) {
		if (StringUtils.hasChildren(checkoutHisDetailResultDTOs)) {
			for (CheckoutHisDetailResultDTO dto : checkoutHisDetailResultDTOs) {
				shiftList.add(getString(R.string.shift_number, dto.getNum()));
			}
		}
		return shiftList;
	}

	/**
	 * Fills the pay_checkout_hy template with the merchant name, the total, and count and
	 * two-decimal amount pairs for each payment channel. It adds coupons and shift number from
	 * latestDetailDTO and the begin and end times, then prints the text at size 24.
	 */
	private void printCheckoutTicket(CheckoutResultDTO checkoutResultDTO) {
		final String printStr = getString(R.string.pay_checkout_hy, LauncherApplication.getDefaultApplication().getUserInfo().getMerchant(),
				decimalFormat.format(checkoutResultDTO.getTotalmoney()), checkoutResultDTO.getWxpaynum() + "", decimalFormat.format(checkoutResultDTO
						.getWxtotalmoney()), checkoutResultDTO.getAlipaynum() + "", decimalFormat.format(checkoutResultDTO.getAlitotalmoney()),
				checkoutResultDTO.getYipaynum() + "", decimalFormat.format(checkoutResultDTO.getYitotalmoney()), checkoutResultDTO.getQqpaynum() + "",
				decimalFormat.format(checkoutResultDTO.getQqtotalmoney()), checkoutResultDTO.getCupwalletNum() + "", decimalFormat.format(checkoutResultDTO
						.getCupwalletMoney()), latestDetailDTO.getCoupennum() + "", decimalFormat.format(latestDetailDTO.getCoupenmoney()), latestDetailDTO
						.getNum() + "", checkoutResultDTO.getBegintime(), checkoutResultDTO.getEndtime());
		AidlUtil.getInstance().printText(printStr,24F, false, false);
	}

	private void initProgressLayout() {
		// Adds the footer only when the list has none, so repeated calls do not stack footers;
		// errors from addFooterView are swallowed.
		if (accountList.getFooterViewsCount() == 0) {
			loadLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_layout, null, false);
			try {
				accountList.addFooterView(loadLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the next page when scrolling stops with the last entry visible.
	 */
	public class AutoLoadListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes footer views. With 10 rows and no footer the count is 10, so the
			// check fires once position 9 is visible.
			if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
				// When the server's page count is at or below the current page (for example 3 and
				// 3), the footer is removed and a "no more data" toast is shown instead of a
				// request.
				if (checkoutHistoryResultDTO.getPagecount() <= pageCommonDTO.getPage()) {
					try {
						accountList.removeFooterView(loadLayout);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(view.getContext(), getString(R.string.no_more_datas), 500).show();
				} else {
					request4ChkList();
				}
			}
		}

		/**
		 * Left empty; paging depends only on the idle-state check above.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * Adapter hook that hands each row to initComponent.
	 */
	@Override
	public View updateViewInfo(DataInfo listItem, int position, View convertView, ViewGroup parent) {
		return initComponent(listItem, convertView, parent);
	}

	/**
	 * Messages other than REFRESH_LIST are ignored.
	 */
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				// Rows are cleared and redrawn before the request, so page 1 is not appended after
				// the old pages.
				accountListAdapter.getItems().clear();
				accountListAdapter.notifyDataSetChanged();
				request4ChkList();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Uses the view-holder pattern: on first use it inflates the row and caches every lookup in an
	 * AccountHolder stored as the tag, and recycled rows reuse it.
	 */
	public View initComponent(DataInfo listItem, View convertView, ViewGroup parent) {
		final CheckoutHisDetailResultDTO item = (CheckoutHisDetailResultDTO) listItem;
		AccountHolder holder;
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.closing_account_item, parent, false);
			holder = new AccountHolder();
			holder.current_shift_number = (TextView) convertView.findViewById(R.id.current_shift_number);
			holder.closing_account_container = convertView.findViewById(R.id.closing_account_container);
			holder.current_shift1 = (TextView) convertView.findViewById(R.id.current_shift1);
			holder.total_amount = (TextView) convertView.findViewById(R.id.total_amount);
			holder.total_number = (TextView) convertView.findViewById(R.id.total_number);
			holder.success_number_wechat = (TextView) convertView.findViewById(R.id.success_number_wechat);
			holder.success_number_zifubao = (TextView) convertView.findViewById(R.id.success_number_zifubao);
			holder.success_money_wechat = (TextView) convertView.findViewById(R.id.success_money_wechat);
			holder.success_money_zifubao = (TextView) convertView.findViewById(R.id.success_money_zifubao);
			holder.shiftStartTime = (TextView) convertView.findViewById(R.id.shift_start_time);
			holder.print_ticket = (Button) convertView.findViewById(R.id.print_ticket);

			holder.successNumberQqPay = (TextView) convertView.findViewById(R.id.success_number_qqpay);
			holder.successMoneyQqPay = (TextView) convertView.findViewById(R.id.success_money_qqpay);
			holder.successNumberYiPay = (TextView) convertView.findViewById(R.id.success_number_yipay);
			holder.successMoneyYiPay = (TextView) convertView.findViewById(R.id.success_money_yipay);
			holder.successMoneyCard = (TextView) convertView.findViewById(R.id.success_money_card);
			holder.successNumberCard = (TextView) convertView.findViewById(R.id.success_number_card);
			holder.successNumberCupWallet = (TextView) convertView.findViewById(R.id.success_number_cupwallet);
			holder.successMoneyCupWallet = (TextView) convertView.findViewById(R.id.success_money_cupwallet);
			holder.successMoneyLamicpay = (TextView) convertView.findViewById(R.id.success_money_lamicpay);
			holder.successNumberLamicpay = (TextView) convertView.findViewById(R.id.success_number_lamicpay);

			holder.onlineAlimoneyPay = (TextView) convertView.findViewById(R.id.online_money_alipay);
			holder.onlineAliNumPay = (TextView) convertView.findViewById(R.id.online_num_alipay);
			holder.onlineWxmoneyPay = (TextView) convertView.findViewById(R.id.online_money_wxpay);
			holder.onlineWxNumPay = (TextView) convertView.findViewById(R.id.online_num_wxpay);

			holder.rongchuangMoneyPay = (TextView) convertView.findViewById(R.id.rongchuang_money);
			holder.rongchuangNumPay = (TextView) convertView.findViewById(R.id.rongchuang_num);
			holder.onlineCouponMoneyPay = (TextView) convertView.findViewById(R.id.online_coupon_money);
			holder.onlineCouponNumPay = (TextView) convertView.findViewById(R.id.online_coupon_num);
			holder.lamicOfflineMoneyPay = (TextView) convertView.findViewById(R.id.lamic_offline_money);
			holder.lamicOfflineNumPay = (TextView) convertView.findViewById(R.id.lamic_offline_num);
			holder.lamicShoppingMoneyPay = (TextView) convertView.findViewById(R.id.lamic_shopping_money);
			holder.lamicShoppingNumPay = (TextView) convertView.findViewById(R.id.lamic_shopping_num);

			holder.lamic_wallet_header = (TextView) convertView.findViewById(R.id.lamic_wallet_header);
			holder.lamic_wallet = (TextView) convertView.findViewById(R.id.lamic_wallet);
			holder.rechargeTotalMoney = (TextView) convertView.findViewById(R.id.recharge_total_money);
			holder.rechargePayMoney = (TextView) convertView.findViewById(R.id.recharge_pay_money);
			holder.rechargeGiveMoney = (TextView) convertView.findViewById(R.id.recharge_give_money);
			holder.manualRecharge = (TextView) convertView.findViewById(R.id.manual_recharge);
			holder.autoRecharge = (TextView) convertView.findViewById(R.id.auto_recharge);
			convertView.setTag(holder);
		} else {
			holder = (AccountHolder) convertView.getTag();
		}

		// Each total shows an amount with its count: sales first, then refunds.
		holder.total_amount.setText(getString(R.string.total_amount1, decimalFormat.format(item.getTotalmoney()), item.getTotalnum() + ""));
		holder.total_number.setText(getString(R.string.total_return1, decimalFormat.format(item.getTotalremoney()), item.getTotalrenum() + ""));

		// The x_x template pairs each channel's success count with its refund count.
		String tmpStr = item.getWxnum() + "";
		holder.success_number_wechat.setText(getString(R.string.x_x, tmpStr, item.getWxretnum() + ""));
		tmpStr = item.getAlinum() + "";
		holder.success_number_zifubao.setText(getString(R.string.x_x, tmpStr, item.getAliretnum() + ""));

		// The colour split assumes the y_y text begins with the sale amount. For "12.50" (length
		// 5), startPos is 6, so characters 0 to 5 get colorPaySuccess and characters from 7 onward
		// get red.
		tmpStr = decimalFormat.format(item.getWxmoney());
		SpannableStringBuilder builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getWxretmoney())), tmpStr.length() + 1,
				colorSpan2);
		holder.success_money_wechat.setText(builder);
		tmpStr = decimalFormat.format(item.getAlimoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getAliretmoney())), tmpStr.length() + 1, colorSpan2);
		holder.success_money_zifubao.setText(builder);

		tmpStr = item.getQqpaynum() + "";
		holder.successNumberQqPay.setText(getString(R.string.x_x, tmpStr, item.getQqpayretnum() + ""));

		tmpStr = decimalFormat.format(item.getQqpaymoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getQqpayretmoney())), tmpStr.length() + 1, colorSpan2);
		holder.successMoneyQqPay.setText(builder);

		tmpStr = item.getYipaynum() + "";
		holder.successNumberYiPay.setText(getString(R.string.x_x, tmpStr, item.getYipayretnum() + ""));
		tmpStr = decimalFormat.format(item.getYipaymoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getYipayretmoney())), tmpStr.length() + 1, colorSpan2);
		holder.successMoneyYiPay.setText(builder);

		tmpStr = item.getCupwalletNum() + "";
		holder.successNumberCupWallet.setText(getString(R.string.x_x, tmpStr, item.getCupwalletRetnum() + ""));
		tmpStr = decimalFormat.format(item.getCupwalletMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getCupwalletRetmoney())), tmpStr.length() + 1, colorSpan2);
		holder.successMoneyCupWallet.setText(builder);

		tmpStr = item.getLamicNum() + "";
		holder.successNumberLamicpay.setText(getString(R.string.x_x, tmpStr, item.getLamicRetNum() + ""));
		tmpStr = decimalFormat.format(item.getLamicMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getLamicRetMoney())), tmpStr.length() + 1, colorSpan2);
		holder.successMoneyLamicpay.setText(builder);

		tmpStr = item.getOnlineAliNum() + "";
		holder.onlineAliNumPay.setText(getString(R.string.x_x, tmpStr, item.getOnlineAliRetNum() + ""));
		tmpStr = decimalFormat.format(item.getOnlineAliMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getOnlineAliRetMoney())), tmpStr.length() + 1, colorSpan2);
		holder.onlineAlimoneyPay.setText(builder);

		tmpStr = item.getOnlineWxNum() + "";
		holder.onlineWxNumPay.setText(getString(R.string.x_x, tmpStr, item.getOnlineWxRetNum() + ""));
		tmpStr = decimalFormat.format(item.getOnlineWxMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getOnlineWxRetMoney())), tmpStr.length() + 1, colorSpan2);
		holder.onlineWxmoneyPay.setText(builder);

		tmpStr = item.getRongchuangNum() + "";
		holder.rongchuangNumPay.setText(getString(R.string.x_x, tmpStr, item.getRongchuangRetNum() + ""));
		tmpStr = decimalFormat.format(item.getRongchuangMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getRongchuangRetMoney())), tmpStr.length() + 1, colorSpan2);
		holder.rongchuangMoneyPay.setText(builder);

		tmpStr = item.getLamicOfflinePayNum() + "";
		holder.lamicOfflineNumPay.setText(getString(R.string.x_x, tmpStr, item.getLamicOfflinePayRetNum() + ""));
		tmpStr = decimalFormat.format(item.getLamicOfflinePayMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getLamicOfflinePayRetMoney())), tmpStr.length() + 1, colorSpan2);
		holder.lamicOfflineMoneyPay.setText(builder);

		// The lamicShopping fields are filled from the same coupon count and amount as the online
		// coupon fields.
		tmpStr = item.getOnlineCouponNum() + "";
		holder.onlineCouponNumPay.setText(getString(R.string.x_x, tmpStr, item.getOnlineCouponRetNum() + ""));
		holder.lamicShoppingNumPay.setText(getString(R.string.x_x, tmpStr, item.getOnlineCouponRetNum() + ""));
		tmpStr = decimalFormat.format(item.getOnlineCouponMoney());
		builder = getColorPayString(getString(R.string.y_y, tmpStr, decimalFormat.format(item.getOnlineCouponRetMoney())), tmpStr.length() + 1, colorSpan2);
		holder.onlineCouponMoneyPay.setText(builder);
		holder.lamicShoppingMoneyPay.setText(builder);

		// One translated wallet label is used for both the header and the value field.
		final String transLamicPayType = SharedPrefHelper.transPayType(getString(R.string.pay_lmqb));
		holder.lamic_wallet.setText(transLamicPayType);
		holder.lamic_wallet_header.setText(transLamicPayType);

		// builder is the shared buffer returned by the last getColorPayString call. Clearing it
		// removes its text and spans before it is reused for the recharge totals.
		builder.clear();
		builder.append(getString(R.string.x_yuan, decimalFormat.format(item.getRechargeTotalMoney())));
		builder.setSpan(colorPaySuccess, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.rechargeTotalMoney.setText(builder);

		builder.clear();
		builder.append(getString(R.string.x_yuan, decimalFormat.format(item.getRechargePayMoney())));
		builder.setSpan(colorPaySuccess, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.rechargePayMoney.setText(builder);

		builder.clear();
		builder.append(getString(R.string.x_yuan, decimalFormat.format(item.getRechargeGiveMoney())));
		builder.setSpan(colorPaySuccess, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.rechargeGiveMoney.setText(builder);

		tmpStr = decimalFormat.format(item.getManualRechargeMoney());
		// The x_yuan_num split uses an offset of 2. For "30.00", startPos is 7, so colorPaySuccess
		// covers characters 0 to 6 and red starts at character 8.
		builder = getColorPayString(getString(R.string.x_yuan_num, tmpStr, item.getManualRechargeNum() + ""), tmpStr.length() + 2, colorSpan2);
		holder.manualRecharge.setText(builder);
		tmpStr = decimalFormat.format(item.getAutoRechargeMoney());
		builder = getColorPayString(getString(R.string.x_yuan_num, tmpStr, item.getAutoRechargeNum() + ""), tmpStr.length() + 2, colorSpan2);
		holder.autoRecharge.setText(builder);

		holder.successMoneyCard.setText(decimalFormat.format(item.getCoupenmoney()));
		holder.successNumberCard.setText(item.getCoupennum() + "");

		// The row's item is kept on the button so printClickListener can recover it.
		holder.print_ticket.setTag(item);
		holder.print_ticket.setOnClickListener(printClickListener);

		// Rows are matched by shift number. The latest shift shows its start time up to the
		// current time, keeps a visible print button and has no background; other rows show their
		// stored end time, a grey background and no button.
		if (item.getNum() == latestDetailDTO.getNum()) {
			holder.shiftStartTime.setText(item.getV_begintime() + " - " + getDateTimeStr());
			holder.print_ticket.setText(R.string.print_closing_account1);
			// Offset 5 is used both for the colour split and for the start of the bold span.
			builder = getColorFormatString(getString(R.string.current_shift_number) + " " + item.getNum(), 5, colorSpan);
			builder.setSpan(boldSpan, 5, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.current_shift1.setText(builder);
			holder.current_shift_number.setVisibility(View.GONE);
			holder.closing_account_container.setBackgroundResource(0);
			holder.print_ticket.setVisibility(View.VISIBLE);
		} else {
			holder.shiftStartTime.setText(item.getV_begintime() + " - " + item.getV_endtime());
			holder.print_ticket.setText(R.string.print_closing_account);

			// History rows use offset 2 for both the colour and the bold span.
			SpannableStringBuilder historyBuilder = getColorFormatString(getString(R.string.history_shift_number) + " " + item.getNum(), 2, colorSpan);
			historyBuilder.setSpan(boldSpan, 2, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.current_shift1.setText(historyBuilder);
			holder.current_shift_number.setVisibility(View.VISIBLE);
			holder.closing_account_container.setBackgroundResource(R.color.lamic_dark_white);
			holder.print_ticket.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Only a row whose shift number matches latestDetailDTO starts a checkout; other rows hide the
	 * button anyway.
	 */
	OnClickListener printClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final CheckoutHisDetailResultDTO hisDetailResultDTO = (CheckoutHisDetailResultDTO) v.getTag();
			if (hisDetailResultDTO.getNum() == latestDetailDTO.getNum()) {
				//打印最新的结账小票
				request4CheckOut();
			}
		}
	};

	/**
	 * The first call builds the adapter, sets the selection and adds the listener; every later
	 * call only notifies the adapter of changes.
	 */
	private void initSpinner(List<String> shiftNames, final Spinner spinner) {
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, shiftNames) {

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {

					// A new dropdown view is inflated for every position; convertView is not
					// reused.
					View view = getLayoutInflater().inflate(R.layout.spinner_shift_item_layout, null, false);
					TextView label = (TextView) view.findViewById(R.id.spinner_item_label);
					label.setText(shiftNames.get(position));
					// Reaching the last entry either asks for the next page or shows a toast.
					// toastCount++ <= 1 passes while the count is 0 or 1, so the toast appears at
					// most twice.
					if (position == detailResultDTOS.size() - 1) {
						if (checkoutHistoryResultDTO.getPagecount() <= pageCommonDTO.getPage()) {
							if (toastCount++ <= 1) {
								Toast.makeText(view.getContext(), getString(R.string.no_more_datas), 500).show();
							}
						} else {
							request4ChkList();
						}
					}

					if (position == selectItem) {
						label.setTextColor(Color.RED);
					}
					return view;

				}
			};
			spinner.setAdapter(adapter);
			spinner.setSelection(selectItem);
			// Selecting an item only records its position and logs it; nothing is reloaded.
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (position != 0) {
						Log.d("LamicTag", parent.toString() + " view=" + view.toString() + "\n" + parent.getSelectedItem());
					}
					Log.e("LamicTag", " position=" + position);

					selectItem = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tapping a row does nothing; checkout starts only from the print button.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Caches one row's views so initComponent avoids repeated findViewById calls on recycled rows.
	 */
	private class AccountHolder {
		private TextView current_shift_number;
		private TextView current_shift1;
		private TextView total_amount;
		private TextView total_number;
		private TextView success_number_wechat;
		private TextView success_number_zifubao;
		private TextView success_money_wechat;
		private TextView success_money_zifubao;
		private TextView shiftStartTime;
		private Button print_ticket;
		private TextView successNumberQqPay;
		private TextView successMoneyQqPay;
		private TextView successNumberYiPay;
		private TextView successMoneyYiPay;
		public TextView successMoneyCard;
		public TextView successNumberCard;
		private Spinner spinner;
		private TextView successMoneyCupWallet;
		private TextView successNumberCupWallet;
		private TextView successNumberLamicpay;
		private TextView successMoneyLamicpay;
		private TextView onlineAliNumPay;
		private TextView onlineAlimoneyPay;
		private TextView onlineWxmoneyPay;
		private TextView onlineWxNumPay;

		private TextView rongchuangMoneyPay;
		private TextView rongchuangNumPay;
		private TextView onlineCouponMoneyPay;
		private TextView onlineCouponNumPay;
		private TextView lamicOfflineMoneyPay;
		private TextView lamicOfflineNumPay;
		private TextView lamicShoppingMoneyPay;
		private TextView lamicShoppingNumPay;
		private TextView lamic_wallet;
		private TextView lamic_wallet_header;
		private TextView rechargeTotalMoney;
		private TextView rechargePayMoney;
		private TextView rechargeGiveMoney;
		private TextView manualRecharge;
		private TextView autoRecharge;
		private View closing_account_container;
	}

	/**
	 * Counts "no more data" toasts from the spinner dropdown; it is not reset in this class.
	 */
	private int toastCount = 0;

	/**
	 * Rebuilds the single shared spannableString and returns it, so each call overwrites the text
	 * returned by the previous call. The first startPos characters get colorPaySuccess, the
	 * character at startPos gets neither span, and the rest gets the given span. startPos + 1 must
	 * not exceed the string length, or setSpan throws. The colorSpan parameter shadows the field
	 * of that name; callers here pass colorSpan2.
	 */
	protected SpannableStringBuilder getColorPayString(String str, int startPos, Object colorSpan) {
		spannableString.clear();
		spannableString.append(str);
		spannableString.setSpan(colorPaySuccess, 0, startPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(colorSpan, startPos + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
}
