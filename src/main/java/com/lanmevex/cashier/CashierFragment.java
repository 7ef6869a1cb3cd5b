/*
 * Shows the cashier screen: an amount field driven by a Logic instance, a client bar, up to four
 * quick-amount buttons and, when the app supports bank pay, a bank-payment area. A bank result
 * reaches onResult through the LamicModel callback registered in onCreate and cleared in
 * onDestroy. A result code of 0 is copied into bankPayDomain, and then syncData2Server starts a
 * CHttpAsyncTask tagged REQ_4_DATA_SYNC with this fragment as its callback. For that request code,
 * onRequestBegin shows a progress dialog, onTaskExecuting posts bankPayDomain, and
 * onRequestComplete reports the outcome and updates the quick-pay amounts.
 */
package com.lanmevex.cashier;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.lanmevex.bank.BankPayDomain;
import com.lanmevex.db.FastPayDomain;
import com.lanmevex.db.bclienTool.BksqlTool;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.launcher.AbstractTaskFragment;
import com.lanmevex.launcher.BillRecordActivity;
import com.lanmevex.launcher.LamicModel;
import com.lanmevex.launcher.LanmeVexActivity;
import com.lanmevex.launcher.R;
import com.lanmevex.launcher.settlerecord.SettlerListAc;
import com.lanmevex.launcher.settlerecord.model.BsumModel;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CashierFragment extends AbstractTaskFragment implements CHttpCallback, LamicModel.BankCallback {

	/**
	 * Request code shared by syncData2Server, onTaskExecuting and onRequestComplete; the two
	 * callbacks ignore any other code.
	 */
	private static final int REQ_4_DATA_SYNC = 20;
	private Logic mLogic;
	PayEditText moneyAmount;
	private View rootView;
	private AlertDialog progressDialog;
	/**
	 * Stays null until onResult sees result code 0, so before then onTaskExecuting posts nothing
	 * and returns null.
	 */
	private BankPayDomain bankPayDomain = null;
	private LinearLayout functionArea;
	private LinearLayout bankArea;
	private TextView shopertext;

	public TextView getShopertext() {
	    return shopertext;
	}

    private TextView moneyText;
	private Button selButton;
	private LinearLayout fastLayout;
	/**
	 * Set by refreshBModel; while it is null, tapping the money text does nothing.
	 */
	private BsumModel currentBsumModel;

	public static CashierFragment newInstance() {
		return new CashierFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// LamicModel sends bank results here; the callback is set back to null in onDestroy so the
		// model stops calling into a destroyed fragment.
		LamicModel.getLamicModel().setBankPayCallback(this);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		LamicModel.getLamicModel().setBankPayCallback(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.lamic_cashier_main_new, container, false);
		final TopBar topBar = (TopBar) rootView.findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
		topBar.setTitle(R.string.app_name);
		topBar.setRightBtnText(R.string.account_record);
		topBar.setRightBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A lone "." is read as 0.0, empty text leaves 0, and a negative value is clamped
				// to 0; for example, "12.5" is sent as the float extra 12.5.
				String amountStr = moneyAmount.getText().toString();
				if (amountStr.equals(".")) {
					amountStr = "0.0";
				}
				float amount = 0;
				if (StringUtils.hasText(amountStr)) {
					amount = Float.parseFloat(amountStr);
				}
				if (amount < 0 ) {
					amount = 0;
				}
				final Intent intent = new Intent(getActivity(), BillRecordActivity.class);
				intent.putExtra("amount", amount);
				getActivity().startActivity(intent);
			}
		});
		moneyAmount = (PayEditText) rootView.findViewById(R.id.money_amount);
        mLogic = new Logic(getActivity(), moneyAmount);
		// The host must be LanmeVexActivity; its shared listener is pointed at this fragment's
		// Logic, so the keypad drives the most recently created Logic.
		LanmeVexActivity activity = (LanmeVexActivity) getActivity();
		activity.mListener.setHandler(mLogic);
		// A long press on delete reaches onLongClick, which clears the entry; hardware keys typed
		// into the field go to onKey.
		rootView.findViewById(R.id.del).setOnLongClickListener(activity.mListener);
		moneyAmount.setOnKeyListener(activity.mListener);
        // TextView builds the Editable for its text through this factory, so the field's text is
        // created with this fragment's Logic.
        Editable.Factory factory = new CalculatorEditable.Factory(mLogic);
		moneyAmount.setEditableFactory(factory);

		// bank pay
		functionArea = (LinearLayout) rootView.findViewById(R.id.function_area);
		bankArea = (LinearLayout) rootView.findViewById(R.id.bank_area);
		Log.i("LamicTag", "is sunmi pos=" + LauncherApplication.getDefaultApplication().isSupportBankPay());
		// Must run after rootView is inflated, because updateClientView does nothing while
		// rootView is null.
		updateClientView();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// bank pay
		if (!LauncherApplication.getDefaultApplication().isSupportBankPay()) {
			bankArea.setVisibility(View.GONE);
			functionArea.setWeightSum(4);
		} else {
			bankArea.setVisibility(View.VISIBLE);
			functionArea.setWeightSum(5);
		}
		// Runs on every resume, so amounts changed by updateFastPayData after a sync show up the
		// next time the screen resumes.
		updateFastArea();
	}

	/**
	 * 初始化商家信息栏
	 */
	private void updateClientView() {

		// Binds the client-bar views that refreshBModel and the click listeners use later.
		if (rootView != null) {
			// fast
		    fastLayout = (LinearLayout) rootView.findViewById(R.id.fast_pay_layout);
		    // client info
			shopertext = (TextView) rootView.findViewById(R.id.shoper_name);
		    moneyText = (TextView) rootView.findViewById(R.id.shoper_money);
		    selButton = (Button) rootView.findViewById(R.id.cline_sel_bt);

		    selButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), SettlerListAc.class);
					startActivity(intent);
				}
			});

		    moneyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (currentBsumModel != null) {
						moneyAmount.setText(currentBsumModel.getSUM());
					}
				}
			});

			// Placeholder values of "0.00" and an empty name stay until refreshBModel supplies a
			// client summary.
			moneyText.setText(getString(R.string.clien_b_money, "0.00"));

			shopertext.setText("");

		}
	}

	/**
	 * Needs onCreateView to have run first, since the text views are bound there. The client's SUM
	 * goes into the amount field and into Logic.shoper_money, and the displayed name is copied to
	 * the static BksqlTool.shoperName.
	 */
	public void refreshBModel(BsumModel bsumModel) {
		moneyText.setText(getString(R.string.clien_b_money, bsumModel.getSUM()));
		shopertext.setText(bsumModel.getCVNAME());
		moneyAmount.setText(bsumModel.getSUM());
        mLogic.shoper_money = bsumModel.getSUM();
		BksqlTool.shoperName = shopertext.getText().toString();
		currentBsumModel = bsumModel;
	}

	/**
	 * 初始化快速支付区域
	 */
	private void updateFastArea() {

		if (rootView != null) {
			Map<String, FastPayDomain> fastPayMap = LamicModel.getLamicModel().getFastPayMap();
			// An empty map hides the area but keeps its space (INVISIBLE), and returns before any
			// listeners are attached.
			if (fastPayMap.isEmpty()) {
				rootView.findViewById(R.id.fast_pay_layout).setVisibility(View.INVISIBLE);
				return;
			} else {
				rootView.findViewById(R.id.fast_pay_layout).setVisibility(View.VISIBLE);
			}
			Button btn1 = (Button) rootView.findViewById(R.id.btn1);
			btn1.setOnClickListener(fastPayClick);
			Button btn2 = (Button) rootView.findViewById(R.id.btn2);
			btn2.setOnClickListener(fastPayClick);
			Button btn3 = (Button) rootView.findViewById(R.id.btn3);
			btn3.setOnClickListener(fastPayClick);
			Button btn4 = (Button) rootView.findViewById(R.id.btn4);
			btn4.setOnClickListener(fastPayClick);

			Collection<FastPayDomain> collection = fastPayMap.values();
			List<FastPayDomain> list = new ArrayList<>(collection);
			// The order comes from FastPayDomain's natural ordering, so button 1 gets the first
			// element of the sorted list.
			Collections.sort(list);

			// Only the first four entries get a button; with two entries, btn1 and btn2 show the
			// two smallest-ordered amounts, and btn3 and btn4 keep whatever visibility they
			// already had.
			int len = collection.size();
			if (len > 0) {
				btn1.setText(list.get(0).getPayMoney());
				btn1.setVisibility(View.VISIBLE);
			}
			if (len > 1) {
				btn2.setText(list.get(1).getPayMoney());
				btn2.setVisibility(View.VISIBLE);
			}
			if (len > 2) {
				btn3.setText(list.get(2).getPayMoney());
				btn3.setVisibility(View.VISIBLE);
			}
			if (len > 3) {
				btn4.setText(list.get(3).getPayMoney());
				btn4.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * All four quick buttons share this listener, and each passes its own label, a pay amount, to
	 * start4ScanPay.
	 */
	View.OnClickListener fastPayClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Button button = (Button) v;
			if (mLogic != null) {
				mLogic.start4ScanPay(button.getText().toString());
			}
		}
	};

	@Override
	public void onResult(int transType, Intent result) {   //从银行返回的数据格式（银行定的）

		// A missing resultCode defaults to -1, which falls into the failure branch below.
		int resultCode = result.getIntExtra("resultCode",-1);

		Log.i("LamicTag","back resultCode= " + resultCode);
		// Every result, successful or not, is logged and recorded before its code is checked.
		printCardPayResult(result);
		if (resultCode == 0) {
			Bundle bundle = result.getExtras();
			JSONObject data = new JSONObject();
			bankPayDomain = new BankPayDomain();
			// Every extra is copied into data, which is stored as otherInfo; the keys listed below
			// also fill typed fields, with paymentType and transactionType read as int and amount
			// read as long.
			for(String key : bundle.keySet()){
				data.put(key,bundle.get(key));
				if (key.equals("issue")) {
					bankPayDomain.setIssueBK(bundle.getString("issue"));
				} else if(key.equals("transTime")) {
					bankPayDomain.setTransTime(bundle.getString("transTime"));
				} else if(key.equals("transDate")) {
					bankPayDomain.setTransDate(bundle.getString("transDate"));
				} else if(key.equals("paymentType")) {
					bankPayDomain.setPaymentType(bundle.getInt("paymentType"));
				} else if(key.equals("amount")) {
					bankPayDomain.setAmount(bundle.getLong("amount"));
				} else if(key.equals("cardNo")) {
					bankPayDomain.setCardNo(bundle.getString("cardNo"));
				} else if(key.equals("referenceNo")) {
					bankPayDomain.setReferenceNo(bundle.getString("referenceNo"));
				} else if(key.equals("voucherNo")) {
					bankPayDomain.setVoucherNo(bundle.getString("voucherNo"));
				} else if(key.equals("transId")) {
					bankPayDomain.setTransId(bundle.getString("transId"));
				} else if(key.equals("transactionType")) {
					bankPayDomain.setTransactionType(bundle.getInt("transactionType"));
				}
			}
			bankPayDomain.setOtherInfo(data);
			Log.i("LamicTag", "back all data = " + data.toString());
			// Started only after bankPayDomain is fully built, because onTaskExecuting reads that
			// field.
			syncData2Server();
		} else if (resultCode == -1) {
			// The bank's errorMsg is shown after the "errorCode=" label.
			final String errMsg = result.getStringExtra("errorMsg");
			DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.pay_failure) + "\n" + "errorCode=" + errMsg);
		} else {
			// Any result code other than 0 or -1 shows only a generic error.
			DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.function_error));
		}

	}

	/**
	 * Logs all extras as JSON and appends a CARD_PAY_RESULT operation record to persistDomains.
	 */
	private void printCardPayResult(Intent result) {

		Bundle bundle = result.getExtras();
		JSONObject data = new JSONObject();
		for(String key : bundle.keySet()){
			data.put(key,bundle.get(key));
		}
		Log.i("LamicTag","printCardPayResult = " + data.toString());
		persistDomains.add(LauncherHelper.generateOperationDomain("CARD_PAY_RESULT", this.getClass().getName(), "Pay result", data.toString()));
	}

	public void syncData2Server() {

		// The task is also registered with the base fragment through addAsyncTask.
		CHttpAsyncTask task = new CHttpAsyncTask(REQ_4_DATA_SYNC, this);
		task.execute();
		this.addAsyncTask(task);
	}

	@Override
	public void onRequestBegin(int requestCode) {

		// The dialog is built once and then reused, with its message reset on every request.
		if (progressDialog == null) {
			progressDialog = new HuzAlertDialog.Builder(getActivity())
			.setMessage(R.string.please_wating)
			.create();
		}
		progressDialog.setMessage(getString(R.string.please_wating));
		progressDialog.show();
	}

	@Override
	public Object onTaskExecuting(int requestCode) {

		// Returns null for any other request code, or when no bank result has been stored.
		CResultBlockDTO result = null;
		if (requestCode == REQ_4_DATA_SYNC) {
			if (bankPayDomain != null) {
				// Posts the fields from toBankPayParas as a UTF-8 form to SYNC_BANK_PAY_URL.
				result = HttpUtils.postByForm(HttpUtils.SYNC_BANK_PAY_URL, bankPayDomain.toBankPayParas(), "utf-8");
			}
		}
		return result;
	}

	@Override
	public void onRequestComplete(int requestCode, CResultBlockDTO resultdto) {

		// The dialog is hidden rather than dismissed, so onRequestBegin can show the same instance
		// again.
		if (progressDialog != null) {
			progressDialog.hide();
		}
		Log.d("BankPayTag", "blockDTO=" + resultdto);
		// If the base check isrequestUriOk fails, the dialog is hidden and no message is shown.
		if (super.isrequestUriOk(resultdto) && requestCode == REQ_4_DATA_SYNC) {
			JSONObject jsonResult = JSON.parseObject(resultdto.getResultFromServer());
			// getBooleanValue treats a missing isResultTrue as false. On success, the formatted
			// amount of the synced payment is passed to updateFastPayData.
			if (jsonResult != null && jsonResult.getBooleanValue("isResultTrue")) {
				DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.pay_money_success));
				Log.d("BankPayTag", "bank record success");
				LamicModel.getLamicModel().updateFastPayData("" + bankPayDomain.getAmountFormat());
            } else if (jsonResult != null && jsonResult.containsKey("resultMsg")) {
				Log.i("BankPayTag", "bank record failure");
				DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.pay_money_success) + "\n" + jsonResult.getString("resultMsg"));
			} else {
				Log.i("BankPayTag", "bank record failure");
				DialogHelper.showSimpleMessageDialog(getActivity(), "", getString(R.string.pay_bank_failure_tip));
			}
		}
	}
}
