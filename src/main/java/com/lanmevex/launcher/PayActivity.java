/*
 * Builds a payment QR code for a fixed amount and hands the resulting order to the inherited
 * pay-timer flow. initLayout reads the amount and orderId from the intent and calls
 * request3PayUrl. The HttpAsyncTask then calls onRequestBegin, which shows a wait dialog, and
 * onTaskExecuting, which builds and posts a new OrderDTO. onRequestComplete parses the reply,
 * draws the QR code and calls startOrderTask. Radio taps and swipes reach payByWeChat, payByZFB or
 * payByQQ, which request again only when the pay type changes. printStr and handlePaySuccess read
 * curOrderDTO and curOrderResultDTO, so they rely on a request having succeeded first.
 */
package com.lanmevex.launcher;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.launcher2.LauncherApplication;
import com.baidu.mobstat.StatService;
import com.common.BitmapUtils;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.google.zxing.WriterException;
import com.lanmevex.code2d.Code2dPayActivity;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.OrderDTO;
import com.lanmevex.http.OrderResultDTO;
import com.lanmevex.http.PayTypeEnum;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.LogMi;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONException;

public class PayActivity extends PayTimerActivity implements HttpCallback, PayContentContainer.switchListener{
	private static final String TAG = "PayActivity";
	private ImageView code2d;
	private UserDTO userDTO;
	private TextView	moneyAmount;
	private OrderDTO 			curOrderDTO;
	private float amount;
	private PayTypeEnum curPayTypeEnum = PayTypeEnum.wxpay;
	private RadioGroup selectType;
	private AlertDialog 			progressDialog;
	private HttpAsyncTask notifyServerTask = null;
	private PayContentContainer container;
	private OrderResultDTO curOrderResultDTO=null;
	private String orderId;
	private static final int REQ_3_PAY_URL = 1021;
	
	@Override
	protected void printStr() {
		// Pattern "0.00" gives two decimals, e.g. 1.5 becomes "1.50".
		DecimalFormat decimalFormat = new DecimalFormat("0.00");

		// The merchant discount and the fee are added, e.g. 0.2 + 0.05 gives 0.25, printed as
		// "0.25".
		double feeMoneyValue = payResultDTO.getMerfav() + payResultDTO.getFeeMoney();
		String content = getString(R.string.pay_comsume_print_list, "莱米支付", Double.valueOf(payResultDTO.getMoney()), curOrderDTO.getMoney(), decimalFormat.format(feeMoneyValue), SharedPrefHelper.transPayType(payResultDTO.getPayType()), curOrderDTO.getTimestamp(), curOrderResultDTO.getPayId(), "交易成功", getDateTimeStr(), "员工1");

		doPrint(content, curOrderResultDTO.getPayId());
	}
	
	@Override
	protected String getOperationType() {
		// e.g. wxpay gives "WXPAY"; after handlePayFailure it gives "ALL".
		return curPayTypeEnum.name().toUpperCase();
	}
	
	@Override
	protected void handlePayWaiting() {

	}
	
	@Override
	protected void handlePaySuccess(String orderId) {
		// A match is only logged; the fast-pay update below runs whether or not the ids match.
		if(StringUtils.hasText(orderId) && orderId.contains(curOrderResultDTO.getPayId())){
			Log.d(TAG, "The PayActivity same order pay success!");
		}

		LamicModel.getLamicModel().updateFastPayData(curOrderDTO.getMoney());
	}
	
	@Override
	protected void handlePayFailure() {
		// No concrete type equals all, so the next payBy call passes its guard and requests a new
		// code, even for the type that was just shown.
		curPayTypeEnum = PayTypeEnum.all; //加入重新请求数据
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so it is ready for anything that runs during it; initLayout
		// reads it again.
		userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
		super.onCreate(savedInstanceState);
		intentAction = getIntent().getAction();
	}
	
	@Override
	protected void initLayout() {
		userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
		setContentView(R.layout.pay_main);
		// amount falls back to 0 when the extra is missing; orderId stays null and is sent to the
		// server as is.
		amount = getIntent().getFloatExtra("amount", 0.00f);
		orderId = getIntent().getStringExtra("orderId");
		setupViews();
		// The first request uses the default type, wxpay.
		request3PayUrl();
	}

	private void setupViews() {
		code2d=(ImageView) findViewById(R.id.code2d);
		container = (PayContentContainer)findViewById(R.id.paycontentcontainer);
		container.setListener(this);
		topBar = (TopBar) findViewById(R.id.main_topbar);
		initTopBar(getString(R.string.scan_merchant));
		moneyAmount = (TextView) findViewById(R.id.collect_money);
		// String.valueOf prints the raw float, e.g. 12.5f shows "12.5", not "12.50".
		moneyAmount.setText(String.valueOf(amount));
		Button rightBtn = topBar.getRightBtn();
		topBar.setShowRightBtn(false);
		rightBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.scan_icon), null, null, null);
		// The QQ option is shown only when the user supports tenpay; onPageChanged applies the
		// same check when swiping.
		if(userDTO.isSupportPayType("tenpay")){
			findViewById(R.id.pay_by_qq).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.pay_by_qq).setVisibility(View.GONE);
		}	
		selectType = (RadioGroup) findViewById(R.id.select_type);
		selectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				handleClick(checkedId);
			}
		});
	}

	private void startCode2dScan() {
		Intent intent = new Intent();
		intent.setClass(this, Code2dPayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("amount", amount);
		startActivity(intent);
		StatService.onEvent(this, "scanPayId", "scanPayLabel", 1);
		finish();
	}

	@Override
	public void onRequestBegin(int taskId) {
		// Only the pay-URL task shows the dialog. It is built once and then shown again on later
		// requests.
		switch (taskId) {
		case REQ_3_PAY_URL:
			if(progressDialog == null){
				progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating).create();
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			break;
		}		
	}

	@Override
	public Object onTaskExecuting(int taskId) {
		ResultBlockDTO resultBlockDTO = null;
		UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
		switch (taskId) {
		case REQ_3_PAY_URL:
			// Each request replaces curOrderDTO. The type is read from curPayTypeEnum at the
			// moment the request runs.
			curOrderDTO = new OrderDTO();
			curOrderDTO.setUid(userDTO.getUid());
			curOrderDTO.setPwd(userDTO.getPwd());
			curOrderDTO.setToken(userDTO.getToken());
			curOrderDTO.setType(curPayTypeEnum.name());
			curOrderDTO.setMoney(String.valueOf(amount));
			curOrderDTO.setOrderId(orderId);
			LogMi.i(TAG, "orderId=" + orderId + " curPayTypeEnum=" + curPayTypeEnum.name());
			resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_CODE_URL, curOrderDTO.toSignPayCodePara());
			// Each request adds one operation record to the inherited persistDomains list.
			persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(), getClass().getName(), "Start pay, obtain pay url", ""));
			break;
		}
		return resultBlockDTO;
	}

	@Override
	public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
		// hide rather than dismiss, so onRequestBegin can show the same dialog again; onDestroy
		// dismisses it.
		if(progressDialog != null){
			progressDialog.hide();
		}
		switch (taskId) {
		case REQ_3_PAY_URL:
			if(blockDTO.isRequestResult()){
				LogMi.w(TAG, "pay result:" + blockDTO.getResultFromServer());
				try {
					curOrderResultDTO = new OrderResultDTO(blockDTO.getResultFromServer());
					LogMi.w(TAG, curOrderResultDTO + "");
					if(curOrderResultDTO.isResultTrue()){
						// The server's order id replaces the one sent, so the order passed to
						// startOrderTask carries the server's id.
						curOrderDTO.setOrderId(curOrderResultDTO.getOrderId());
						generateCode2d();
						startOrderTask(curOrderDTO);
					}else{
						DialogHelper.showSimpleMessageDialog(this, "", curOrderResultDTO.getResultMsg());
					}
					persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(), getClass().getName(), blockDTO.getResultFromServer(), ""));
				} catch (JSONException e) {
					DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
					LogMi.w(TAG, "pay result=json parse error, task has cancel! " + e.getMessage());
					persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(), getClass().getName(), blockDTO.getResultFromServer(), e.getMessage()));
				}
			}else{
				DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
				persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(), getClass().getName(), blockDTO.toString(), ""));
			}	
			break;
		}		
	}
	
	public void handleClick(int resId){
		// The request for the previous type is cancelled and the inherited timer is stopped before
		// a new request starts.
		if(notifyServerTask!=null){
			LogMi.i(TAG, "notifyServerTask onClick.......");
			boolean result = notifyServerTask.cancel(true);
			LogMi.i(TAG, "notifyServerTask onClick result="+result);
			notifyServerTask=null;
		}
		
		cancelTimerTask();
		switch (resId) {
		case R.id.pay_by_wechat:
			payByWeChat();
			break;
		case R.id.pay_by_zhifubao:
			payByZFB();
			break;
		case R.id.pay_by_qq:
			payByQQ();
			break;
		}		
	}

	private void payByWeChat() {
		// Picking the type already shown does nothing, so a repeated tap sends no request.
		if(curPayTypeEnum != PayTypeEnum.wxpay){
			curPayTypeEnum = PayTypeEnum.wxpay;
			request3PayUrl();	
		}
	}

	private void payByZFB() {
    	if(curPayTypeEnum != PayTypeEnum.alipay){
			curPayTypeEnum = PayTypeEnum.alipay;
			request3PayUrl();
    	}
	}
	
	private void payByQQ() {
    	if(curPayTypeEnum != PayTypeEnum.tenpay){
			curPayTypeEnum = PayTypeEnum.tenpay;
			request3PayUrl();
    	}
	}

	/**
     * 获取支付二维码
     */
    private void request3PayUrl(){
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_PAY_URL,this);
		// Kept so that handleClick cancels it when the pay type changes again.
		notifyServerTask = httpAsyncTask;
		httpAsyncTask.execute();
    }

	private void generateCode2d() {
		String content = curOrderResultDTO.getCodeUrl();
		// A null or empty code URL shows the missing-code dialog instead of an image.
		if(StringUtils.hasText(content)){
			Bitmap code2dBitmap;
			// The WeChat logo is the default; alipay and tenpay replace it.
			int logoResId = R.drawable.logoweixin;
			try {
				if(curPayTypeEnum == PayTypeEnum.alipay){
					logoResId = R.drawable.logozhifubao;
				}else if(curPayTypeEnum ==PayTypeEnum.tenpay){
					logoResId = R.drawable.logoqq;
				}
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), logoResId);
				// content.getBytes() uses the platform default charset, which is UTF-8 on Android,
				// so the string is rebuilt unchanged before encoding.
				code2dBitmap= BitmapUtils.createCode2dBitmap(this, new String(content.getBytes(),"UTF-8"),bitmap);
				code2d.setImageBitmap(code2dBitmap);
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, e.getMessage());
				DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.code2d_error));
			} catch (WriterException e) {
				Log.d(TAG, e.getMessage());
				DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.code2d_error));
			}
		}else{
			DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.code2d_info_null));
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before destruction so the dialog window does not outlive the activity.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPageChanged(int dir) {
		// dir 1 steps forward: wxpay to alipay, alipay to tenpay (or to wxpay without tenpay
		// support), and any other type to wxpay. dir 0 steps backward: tenpay to alipay, wxpay to
		// tenpay (or to alipay without tenpay support), and any other type to wxpay.
		if(dir == 1){
		if(curPayTypeEnum == PayTypeEnum.wxpay){
			payByZFB();
		}else if(curPayTypeEnum == PayTypeEnum.alipay){
			if(userDTO.isSupportPayType("tenpay")){
				payByQQ();
			}else{
				payByWeChat();
			}
		}else {
			payByWeChat();
		}
	} else {
		if(curPayTypeEnum == PayTypeEnum.tenpay){
			payByZFB();
		}else if(curPayTypeEnum == PayTypeEnum.wxpay){
			if(userDTO.isSupportPayType("tenpay")){
				payByQQ();
			}else{
				payByZFB();
			}
		}else {
			payByWeChat();
		}
	}
	}
}
