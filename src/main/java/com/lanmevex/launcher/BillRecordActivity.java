/*
 * Records a bill paid by cash or by another type for an optional member card, and shows a paged
 * list of earlier bills. Every network call runs as a CHttpAsyncTask tagged with a task id.
 * onTaskExecuting builds the request for that id, and onRequestComplete hides the progress dialog
 * and routes the reply to the handler for the same id. The list loads on create, fetches the next
 * page when scrolled to the bottom, and is cleared and reloaded three seconds after a bill is
 * recorded. A card lookup, started by the search key or a scan, sets creditCard and opens
 * PointManageActivity, whose result decides whether the card id goes with the next bill.
 */
package com.lanmevex.launcher;

import alert.CDialogHelper;
import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.LauncherHelper;
import com.dtr.zbar.scan.ScanInforActivity;
import com.lanmevex.http.BillRecordDTO;
import com.lanmevex.http.CreditCard;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.PageCommonDTO;
import com.lanmevex.http.ReqResultDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BillRecordActivity extends AbstractTaskActivity implements CHttpCallback, CommonListAdapter.ListViewCallBacks {
	private static final String TAG = "BillRecordActivity";
	/**
	 * Task ids passed to CHttpAsyncTask and handed back in each callback. REFRESH_LIST is not a
	 * task id; it is only the message code for refreshHandler.
	 */
	private static final int RECORD_BILL = 0x100;
	private static final int RECORD_BILL_LIST = 0x101;
	private static final int POINT_CHECK = 0x102;
	private static final int REFRESH_LIST = 0x103;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQ_4_CONFIRM_CREDIT = 1;
	private static final int REQ_SCAN_CODE = 2;
	private EditText phoneNumber;
	private EditText money;
	private EditText remarks;
	private ImageView scan;
	private ListView recordsList;
	private TextView emptyView;
	private RadioGroup selectType;
	private CommonListAdapter recordsListAdapter;
	private AlertDialog progressDialog;
	/**
	 * "0" while the cash button is checked and "1" for any other choice; it is sent as the "type"
	 * parameter of a recorded bill.
	 */
	private String type = "0";
	/**
	 * Carries uid and token plus the paging cursor. Each list reply overwrites page and pageCount
	 * from its first record.
	 */
	private PageCommonDTO pageCommonDTO = new PageCommonDTO();
	/**
	 * Set by a successful card lookup and cleared when the confirm screen returns without
	 * RESULT_OK; while it is non-null, its vipcarid is attached to a recorded bill.
	 */
	private CreditCard creditCard;
	private LinearLayout loadLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_record_layout);
		// Loaded before the list can show rows, because updateViewInfo reads entries 0 and 1, so
		// the array needs at least two entries.
		payTypes = getResources().getStringArray(R.array.billtypes);
		initViews();
		request4BillList();
	}
	private String[] payTypes;

	private void initViews() {

		TopBar topBar = (TopBar) findViewById(R.id.main_topbar);
		topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
		topBar.setTitle(R.string.account_record);

		ImageButton rightBtn = topBar.getRightImgBtn();
		topBar.setShowRightImgBtn(true);
		rightBtn.setImageResource(R.drawable.bc);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// hasText rejects an empty field before parseMoney runs, so only a positive amount
				// starts a record request.
				if (StringUtils.hasText(money.getText().toString())
						&& LauncherHelper.parseMoney(money.getText().toString()) > 0) {
					startBillRecord();
				} else {
					CDialogHelper.showSimpleMessageDialog(BillRecordActivity.this, "",
							getString(R.string.money_is_zero));
				}

			}
		});
		ImageButton leftBtn = topBar.getLeftButton();
		leftBtn.setImageResource(R.drawable.ic_return);
		leftBtn.setBackgroundResource(R.drawable.left_btn_bg);
		topBar.setLeftBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		phoneNumber = (EditText) findViewById(R.id.phone_number);
		phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action starts a lookup. Returning false leaves the key event to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					checkMemberCard();
				}
				return false;
			}
		});
		scan = (ImageView) findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startScanForResult();

			}
		});
		recordsList = (ListView) findViewById(R.id.records_list);

		emptyView = (TextView) findViewById(R.id.emptyView);
		// Once set as the empty view, the ListView shows or hides it from the adapter's item
		// count.
		emptyView.setVisibility(View.GONE);
		recordsList.setEmptyView(emptyView);
		recordsList.setOnScrollListener(new AutoLoadListener());
		recordsListAdapter = new CommonListAdapter(this);

		recordsListAdapter.setListViewCallBacks(this);
		recordsList.setAdapter(recordsListAdapter);

		selectType = (RadioGroup) findViewById(R.id.select_type);
		// Checking cash here matches the initial type of "0".
		selectType.check(R.id.type_cash);
		selectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (checkedId == R.id.type_cash) {
					type = "0";
				} else {
					type = "1";
				}

			}
		});

		money = (EditText) findViewById(R.id.money);
		// A missing extra and an explicit 0 both leave the field blank; an extra of 12.5f fills in
		// "12.5".
		if (getIntent().getFloatExtra("amount", 0) != 0) {
			money.setText(String.valueOf(getIntent().getFloatExtra("amount", 0)));
		}
		remarks = (EditText) findViewById(R.id.remarks);

	}

	private void startScanForResult() {
		Intent intent = new Intent();
		intent.setClass(this, ScanInforActivity.class);
		intent.putExtra("title", getString(R.string.scan_btn));
		startActivityForResult(intent, REQ_SCAN_CODE);
	}

	private void checkMemberCard() {
		String number = phoneNumber.getText().toString();
		// An empty number only shows a toast; no request is sent.
		if (StringUtils.hasText(number)) {
			startCheckUser();
		} else {
			Toast.makeText(this, R.string.credit_card_number, 1000).show();
		}
	}

	private void startCheckUser() {
		CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(POINT_CHECK, this);
		httpAsyncTask.execute();
		addAsyncTask(httpAsyncTask);
	}



	private void startBillRecord() {
		CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(RECORD_BILL, this);
		httpAsyncTask.execute();
		addAsyncTask(httpAsyncTask);
	}

	/**
	 * Credentials are copied in again before each page request. The page number itself is advanced
	 * later, in onTaskExecuting.
	 */
	private void request4BillList() {
		initPageDTO();
		CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(RECORD_BILL_LIST, this);
		httpAsyncTask.execute();
		addAsyncTask(httpAsyncTask);
	}

	private void initPageDTO() {
		pageCommonDTO.setUid(commonUserDTO.getUid());
		pageCommonDTO.setToken(commonUserDTO.getToken());
	}

	@Override
	public void onRequestBegin(int taskId) {
		// The dialog is built once and reused. onRequestComplete only hides it, and onDestroy
		// dismisses it.
		if (progressDialog == null) {
			progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating).create();
			progressDialog.show();
		} else {
			progressDialog.show();
		}

	}

	@Override
	public Object onTaskExecuting(int taskId) {
		Object object = null;

		if (RECORD_BILL == taskId) {
			// The signed login parameters are extended with type, amount and remark. vipcardid is
			// added only when a card lookup has set creditCard.
			Map<String, String> map = commonUserDTO.toSignLoginPara();
			map.put("type", type);
			map.put("paymoney", money.getText().toString());
			map.put("remark", remarks.getText().toString());
			if (creditCard != null) {
				map.put("vipcardid", creditCard.getVipcarid());
				Log.d(TAG, "vipcardid=" + creditCard.getVipcarid());
			}

			object = HttpUtils.postRequestCommon(HttpUtils.REQ_4_RECORD_Bill, map);
		} else if (RECORD_BILL_LIST == taskId) {
			// The page is advanced before the parameters are built, so each request asks for the
			// page after the last one received.
			pageCommonDTO.nextPage();

			object = HttpUtils.postRequestCommon(HttpUtils.REQ_4_RECORD_Bill_LIST, pageCommonDTO.toSignPageCommonPara());
		} else if (POINT_CHECK == taskId) {
			Map<String, String> map = commonUserDTO.toSignLoginPara();
			// carid is whatever was typed or scanned into the phone field.
			map.put("carid", phoneNumber.getText().toString());
			object = HttpUtils.postRequestCommon(HttpUtils.REQ_4_POINT_CHECK, map);
		}

		return object;
	}

	@Override
	public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
		// The dialog is hidden whatever the outcome. Replies rejected by isrequestUriOk reach no
		// handler.
		if (progressDialog != null) {
			progressDialog.hide();
		}
		if (isrequestUriOk(blockDTO)) {
			LogMi.d(TAG, "bill result:" + blockDTO.getResultFromServer());
			if (RECORD_BILL == taskId) {
				handleRecordResult(blockDTO);

			} else if (RECORD_BILL_LIST == taskId) {
				handleRecordListResult(blockDTO);
			} else if (POINT_CHECK == taskId) {
				handleCheckResult(blockDTO);
			}
		}

	}

	private void handleCheckResult(CResultBlockDTO blockDTO) {
		try {
			ReqResultDTO reqResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
			// On success the result message is card JSON, passed on for parsing. On failure the
			// server's own message is shown, and any exception shows the generic server-link
			// error.
			if (reqResultDTO.isResultTrue()) {
				startActivity4CardInfo(reqResultDTO.getResultMsg());
			} else {
				CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
			}
		} catch (Exception e) {
			CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
			e.printStackTrace();
		}
		
	}

	private void startActivity4CardInfo(String cardInfo) {
		creditCard = JSON.parseObject(cardInfo, CreditCard.class);
		// The confirm screen opens only when the parsed card has a vipcarid.
		if (StringUtils.hasText(creditCard.getVipcarid())) {
			Intent intent = new Intent(this, PointManageActivity.class);
			intent.putExtra("card_info", creditCard);
			intent.putExtra("from", 2);
			startActivityForResult(intent, REQ_4_CONFIRM_CREDIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_4_CONFIRM_CREDIT) {
			// On confirmation the phone field shows the card's tel, if it has one. Any other
			// result drops the card and blanks the field, so the next bill is recorded without a
			// card id.
			if (resultCode == RESULT_OK && creditCard != null) {
				if(StringUtils.hasText(creditCard.getTel())){
					phoneNumber.setText(creditCard.getTel());
				}

			} else {
				creditCard = null;
				Log.d(TAG, "give up point...");
				phoneNumber.setText("");
			}
		}else if(requestCode == REQ_SCAN_CODE){
			if (resultCode == RESULT_OK) {
                // A scanned code is looked up at once, as if search had been pressed.
                String result = data.getExtras().getString("scan_result");
                phoneNumber.setText(result);
                checkMemberCard();
            }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleRecordListResult(CResultBlockDTO blockDTO) {

		try {
			ReqResultDTO reqResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
			List<BillRecordDTO> billRecordDTOs = JSON.parseArray(reqResultDTO.getResultMsg(), BillRecordDTO.class);
			// A null or empty list changes neither the adapter nor the paging. Otherwise the
			// paging comes from the first record, and the new records are appended below the
			// current rows.
			if (StringUtils.hasChildren(billRecordDTOs)) {
				pageCommonDTO.setPageCount(billRecordDTOs.get(0).getPagecount());
				pageCommonDTO.setPage(billRecordDTOs.get(0).getPage());
				recordsListAdapter.addItems(new ArrayList<DataInfo>(billRecordDTOs));

			}
		} catch (Exception e) {
			CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
			e.printStackTrace();
		}
	}

	private void handleRecordResult(CResultBlockDTO blockDTO) {
		try {
			ReqResultDTO reqResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
			if (reqResultDTO.isResultTrue()) {
				CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.bill_record_success));
				money.setText("");
				remarks.setText("");
				// The page is reset to 0 so the reload starts from the first page. The
				// REFRESH_LIST message clears the rows before requesting again, so old and new
				// pages do not mix.
				pageCommonDTO.setPage(0);
				refreshHandler.sendEmptyMessageDelayed(REFRESH_LIST, 3000);
			} else {
				CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.bill_record_failure));
			}
		} catch (JSONException e) {
			CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on REFRESH_LIST; onDestroy removes a pending one so it cannot fire after the
	 * screen is gone.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				recordsListAdapter.clearItems();
				request4BillList();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	private class RecordsViewHolder {
		TextView remarks;
		TextView money;
		TextView payWay;
		TextView recordTime;

	}

	@Override
	public View updateViewInfo(DataInfo listItem, final int position, View convertView, ViewGroup parent) {
		RecordsViewHolder holder;

		// A fresh row is inflated and its views looked up once, then kept in the tag; a recycled
		// row reuses that holder.
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.bill_record_item, parent, false);
			holder = new RecordsViewHolder();
			assert convertView != null;
			holder.remarks = (TextView) convertView.findViewById(R.id.remarks);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.payWay = (TextView) convertView.findViewById(R.id.pay_way);
			holder.recordTime = (TextView) convertView.findViewById(R.id.record_time);

			convertView.setTag(holder);
		} else {
			holder = (RecordsViewHolder) convertView.getTag();
		}

		BillRecordDTO billRecordDTO = (BillRecordDTO) listItem;
		holder.remarks.setText(billRecordDTO.getRemark());
		holder.money.setText(billRecordDTO.getPaymoney());
		// Type 0 shows the first pay-type label and any other value shows the second.
		holder.payWay.setText(billRecordDTO.getType() == 0 ? payTypes[0] : payTypes[1]);
		holder.recordTime.setText(billRecordDTO.getPaytime());

		return convertView;
	}

	public class AutoLoadListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// 如果滚动到底部
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// With page 3 and pageCount 3 only the toast appears; with page 2 and
					// pageCount 3 the next page is requested.
					boolean isLastPage = pageCommonDTO.getPage() >= pageCommonDTO.getPageCount();
					if (isLastPage) {
						Toast.makeText(view.getContext(), getString(R.string.no_more_datas), 500).show();
					} else {
						request4BillList();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	}

	@Override
	protected void onDestroy() {
		// A list refresh still pending after a recorded bill goes with the screen.
		refreshHandler.removeMessages(REFRESH_LIST);
		// Dismissing rather than hiding releases the dialog's window along with the activity.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

}
