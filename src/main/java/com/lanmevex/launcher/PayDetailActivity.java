/*
 * Shows the details of one payment record passed in as a PayDetailDTO, and lets the cashier refund
 * it or print a receipt. onCreate reads the record and fills the labels and buttons through
 * initComponents. Refunds either go through RefundActivity, whose result refreshes the screen in
 * onActivityResult, or run as HTTP tasks that move through onRequestBegin, onTaskExecuting and
 * onRequestComplete, keyed by the task ids below. Every task and refresh reads and updates the
 * shared payDetailDTO, and a change is reported to the calling screen through setResult.
 */
package com.lanmevex.launcher;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.OrderDTO;
import com.lanmevex.http.PayDetailDTO;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.lanmevex.utils.EmptyUtils;
import com.sunmi.common.AidlUtil;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.HnStringUtils;
import com.welnerel.utils.LogMi;

import org.json.JSONException;

public class PayDetailActivity extends AbstractTaskActivity implements HttpCallback{
    /**
     * These ids tell the HTTP tasks apart in the callbacks below. REQ_4_REFUND_ACTIVITY is instead
     * the request code for RefundActivity.
     */
    private static final int REQ_3_PAY_REFUND = 5012;
    private static final int REQ_3_PAY_REFUND_PASS_CHECK = 5013;
    private static final int REQ_4_PRINT_MSG = 5014;
    private static final int REQ_4_SYNC_REFUND = 5015;
    private static final int REQ_4_REFUND_ACTIVITY = 5016;
    private static final String TAG = "LamicTag";
    /**
     * Taken once when the activity is built; used for the logged-in user, the Sunmi POS check and
     * the bank-pay support check.
     */
    private LauncherApplication application = LauncherApplication.getDefaultApplication();
    private TextView payFactMoney;// 实际支付金额
    private TextView payOrderMoney;// 订单原价
    private TextView officeReduce;// 支付宝优惠金额
    private TextView shoperReduce;// 商家补贴金额
    private TextView otherReduce; // 其它优惠
    private TextView refundMoney;//退款金额
    private TextView payType;// 支付方式
    private TextView payTime;// 交易时间
    private TextView payOrderId;// 订单编号
    private TextView payPerson;// 付款人
    private TextView payState;// 交易状态
    private TextView shopName;// 收款商铺
    private TextView tradeNo;// 交易流水号
    /**
     * The record on screen. It is replaced by the one RefundActivity returns, and its refunded
     * total grows after a successful refund task.
     */
    private PayDetailDTO payDetailDTO;// 交易详情
    private Button payRefund;//退款按钮
    private UserDTO userDTO;
    private Button printTicket;//打印按钮

    /**
     * Created lazily by the first onRequestBegin and then reused for every task, with only its
     * message changed.
     */
    private AlertDialog progressDialog;

    /**
     * Refund amount sent with the partial-refund request. On success it is added to the refunded
     * total through addReMoney, so it must hold the amount that was actually sent.
     */
    private String rebatesMoney;
    /**
     * Sent both to the password check and to the refund and bank-sync requests; the password check
     * is skipped when this has no text.
     */
    private String refundPassword;
    ForegroundColorSpan colorSpan = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "datas" extra is required: the log call below dereferences it at once, so starting
        // this screen without it fails here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_pay_detail);
        userDTO = application.getUserInfo();
        payDetailDTO = getIntent().getParcelableExtra("datas");
        Log.d(TAG, "requestBankReturn ouTradeNo= " +payDetailDTO.getOutTradeNo());
        // Must be built before initComponents, which passes this grey span to every labelled row.
        colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.c_grey));
        initComponents();

        // The Sunmi printer is set up only on that device, matching the print button, which is
        // shown only there.
        if (application.isSunmiPos()) {
            AidlUtil.getInstance().initPrinter();
        }
    }

    private void request4PrintMsg() {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_4_PRINT_MSG,this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }


    /**
     * Binds every view to the current payDetailDTO and decides which action buttons appear.
     */
    private void initComponents() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        ImageButton leftBtn = topBar.getLeftButton();
        leftBtn.setImageResource(R.drawable.ic_return);
        leftBtn.setBackgroundResource(R.drawable.left_btn_bg);

        topBar.setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        topBar.setTitle(R.string.pay_records_detail);

        payFactMoney = (TextView) findViewById(R.id.pay_fact_money);
        refundMoney=(TextView)findViewById(R.id.refund_money);
        refundMoney.setText(payDetailDTO.getReMoney());
        payOrderMoney = (TextView) findViewById(R.id.pay_order_money);
        payOrderMoney.setText(payDetailDTO.getOrderMoney());

        officeReduce = (TextView) findViewById(R.id.pay_officereduce_money);
        officeReduce.setText(EmptyUtils.checkNullToEmptyStr(payDetailDTO.getAlifav()));

        shoperReduce = (TextView) findViewById(R.id.shoper_reduce_money);
        shoperReduce.setText(EmptyUtils.checkNullToEmptyStr(payDetailDTO.getMerfav()+""));
        otherReduce = (TextView) findViewById(R.id.other_reduce_money);
        otherReduce.setText(EmptyUtils.checkNullToEmptyStr(payDetailDTO.getOtherfav()));

        payType = (TextView) findViewById(R.id.pay_type);
        payType.setText(getColorFormatString(getString(R.string.pay_type, payDetailDTO.getPayType()), 5, colorSpan));
        payTime = (TextView) findViewById(R.id.pay_time);
        payTime.setText(getColorFormatString(getString(R.string.pay_create_time, payDetailDTO.getTime()), 5, colorSpan));
        payOrderId = (TextView) findViewById(R.id.pay_order_id);
        payOrderId.setText(getColorFormatString(getString(R.string.pay_order_id, payDetailDTO.getPayId()), 5, colorSpan));
        payPerson = (TextView) findViewById(R.id.pay_person);
        payPerson.setText(getColorFormatString(getString(R.string.pay_person, payDetailDTO.getNickName()), 5, colorSpan));
        payState = (TextView) findViewById(R.id.pay_state);
        payState.setText(getColorFormatString(getString(R.string.pay_state, payDetailDTO.getPayState()), 5, colorSpan));
        shopName = (TextView) findViewById(R.id.shop_name_type);
        shopName.setText(getColorFormatString(getString(R.string.shop_name_type, payDetailDTO.getCashierName()), 5, colorSpan));
        tradeNo = (TextView) findViewById(R.id.trade_no_id);
        tradeNo.setText(getColorFormatString(getString(R.string.trade_no_id, payDetailDTO.getTradeno()), 5, colorSpan));

        payRefund = (Button) findViewById(R.id.pay_rallback);
        printTicket = (Button) findViewById(R.id.print_tickeet);

        // The refund and print buttons appear only when the state text equals the success or
        // partial-refund string and the record still has a refundable amount. For example, a
        // record in the success state with nothing left to refund shows neither button.
        payFactMoney.setText(payDetailDTO.getMoney());
        if((getString(R.string.pay_money_success).equals(payDetailDTO.getPayState()) || getString(R.string.pay_money_refund_part).equals(payDetailDTO.getPayState()))&&payDetailDTO.canRefundMoney()){
            payRefund.setVisibility(View.VISIBLE);
            payRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record goes to RefundActivity under the same "datas" key this screen
                    // reads. The request code lets onActivityResult recognise the reply.
                    Intent intent = new Intent(PayDetailActivity.this, RefundActivity.class);
                    intent.putExtra("datas", payDetailDTO);
                    startActivityForResult(intent, REQ_4_REFUND_ACTIVITY);
                }
            });

            if (application.isSunmiPos()) {
                printTicket.setVisibility(View.VISIBLE);
                printTicket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        printStr();
                    }
                });
            }else{
                printTicket.setVisibility(View.GONE);
            }

            // Payments made through the first bank channel can't be refunded on a device without
            // bank pay support, so the button stays visible but disabled.
            if (getString(R.string.bank_channel1).equals(payDetailDTO.getPayType())&&!application.isSupportBankPay()) {
                payRefund.setEnabled(false);
            } else {
                payRefund.setEnabled(true);
            }

        }else{
            payRefund.setVisibility(View.GONE);
            printTicket.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_4_REFUND_ACTIVITY && resultCode == RESULT_OK){
            LogMi.i(TAG,"refreash data again.......");
            // A reply with no intent, or with no record in it, keeps the current payDetailDTO, and
            // the labels are refreshed from that.
            PayDetailDTO returnedDTO = null != data ? (PayDetailDTO)data.getParcelableExtra("datas") : null;
            if(null != data && null != returnedDTO && returnedDTO instanceof  PayDetailDTO){
                payDetailDTO = returnedDTO;
            }
            payFactMoney.setText(payDetailDTO.getPayMoney());
            refundMoney.setText(payDetailDTO.getReMoney());
            payRefund.setEnabled(payDetailDTO.canRefundMoney());
            // While some money is still refundable the state reads as partial refund; otherwise it
            // reads as complete.
            if(payDetailDTO.canRefundMoney()){
                payState.setText( getColorFormatString(getString(R.string.pay_state, getString(R.string.pay_money_refund_part)),5,colorSpan));
            }else{
                payState.setText( getColorFormatString(getString(R.string.pay_state, getString(R.string.pay_money_complete)),5,colorSpan));
            }
            // Passes the change on, so the screen that opened this one also sees RESULT_OK.
            setResult(RESULT_OK);
        }else{
            LogMi.i(TAG,"no refreash data again.......");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the refund task and disables the button at once, so a second tap can't submit the
     * same refund again. onRequestComplete enables it again when a refund fails, or when money is
     * left after a success.
     */
    private void refundMoney(){
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_PAY_REFUND, this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
        payRefund.setEnabled(false);
    }




    @Override
    public void onRequestBegin(int taskId) {
        if(null == progressDialog){
            progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.refund_doing).create();
            progressDialog.show();
        }
        switch (taskId){
            case REQ_3_PAY_REFUND:
                progressDialog.setMessage(getString(R.string.refund_doing));
                progressDialog.show();
                break;
            case REQ_3_PAY_REFUND_PASS_CHECK:
                progressDialog.setMessage(getString(R.string.refund_pass_checked));
                progressDialog.show();
                break;
            case REQ_4_PRINT_MSG:
                progressDialog.setMessage(getString(R.string.please_wating));
                progressDialog.show();
                break;
            case REQ_4_SYNC_REFUND:
                progressDialog.setMessage(getString(R.string.please_wating));
                progressDialog.show();
                break;
            default:
                break;

        }
    }


    @Override
    public Object onTaskExecuting(int taskId) {
        ResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_3_PAY_REFUND:
                OrderDTO curOrderDTO = new OrderDTO();
                // The order is signed with the user's uid and token. rebatesMoney and
                // refundPassword are read as they are when the task runs.
                curOrderDTO.setUid(userDTO.getUid());
                curOrderDTO.setToken(userDTO.getToken());
                curOrderDTO.setOrderId(payDetailDTO.getPayId());
                curOrderDTO.setRebatesMoney(rebatesMoney);
                curOrderDTO.setRetmoneypwd(refundPassword);
                resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_REFUND_PART_URL, curOrderDTO.toSignPayRefundParaPart());
                // Records the operation with the same signed parameters, which are rebuilt here
                // rather than reused from the request.
                persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_PAY_REFUND",this.getClass().getName(),"Start rebates",curOrderDTO.toSignPayRefundParaPart().toString()));
                break;
            //正在查询用户退款密码权限
            case REQ_3_PAY_REFUND_PASS_CHECK:
                // Without password text no request is made and null is returned.
                if (HnStringUtils.hasText(refundPassword)) {
                    UserDTO currentUser = application.getUserInfo();
                    resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_REFUND_URL_P_CHECK, currentUser.toSignRefundCheckPara(refundPassword));
                }
                break;
            case REQ_4_PRINT_MSG:
                OrderDTO printOrderDTO = new OrderDTO();
                printOrderDTO.setUid(userDTO.getUid());
                printOrderDTO.setPwd(userDTO.getPwd());
                printOrderDTO.setToken(userDTO.getToken());
                // The print message uses the record's getId, whereas the refund uses getPayId.
                printOrderDTO.setOrderId(payDetailDTO.getId());
                resultBlockDTO = HttpUtils.postRequest(HttpUtils.REQ_4_PRINT_MSG, printOrderDTO.toSignPayStatePara());
                break;
            case REQ_4_SYNC_REFUND:
                // With no record there is nothing to sync, so null is returned.
                if(null != payDetailDTO){
                    resultBlockDTO =  HttpUtils.postRequest(HttpUtils.SYNC_BANK_REFUND_URL, payDetailDTO.toBankRefundParas(refundPassword));
                }
                break;
        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
        // The dialog is only hidden here, so onRequestBegin can show it again; onDestroy dismisses
        // it.
        if(!(null == progressDialog)){
            progressDialog.hide();
        }
        switch (taskId) {
            case REQ_3_PAY_REFUND:
                //退款完成
                if (blockDTO.isRequestResult()) {
                    LogMi.w(TAG, "refund result:" + blockDTO.getResultFromServer());
                    try {
                        ReqResultDTO curOrderResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
                        LogMi.w(TAG, curOrderResultDTO + "");
                        if (curOrderResultDTO.isResultTrue()) {
                            // On success the state line shows the server's message. The refunded
                            // total grows by rebatesMoney, and both amounts are shown again
                            // formatted as yuan.
                            payState.setText(getString(R.string.pay_state, curOrderResultDTO.getResultMsg()));
                            payDetailDTO.addReMoney(rebatesMoney);
                            payFactMoney.setText(getString(R.string.x_yuan, payDetailDTO.getPayMoney()));
                            refundMoney.setText(getString(R.string.x_yuan, payDetailDTO.getReMoney()));
                            if(payDetailDTO.canRefundMoney()){
                                payRefund.setEnabled(true);
                            }
                            // Tells the caller the record changed, so its list can be refreshed.
                            setResult(RESULT_OK);
                            DialogHelper.showSimpleMessageDialog(this, "", curOrderResultDTO.getResultMsg());
                        } else {
                            // After a refused refund the button comes back only if there is still
                            // money to refund.
                            if (payDetailDTO.canRefundMoney()) {
                                payRefund.setEnabled(true);
                            }
                            DialogHelper.showSimpleMessageDialog(this, "", curOrderResultDTO.getResultMsg());
                        }
                    } catch (JSONException e) {
                        // When the reply can't be parsed, the button is enabled whatever amount
                        // remains, and the caller is told nothing changed.
                        payRefund.setEnabled(true);
                        DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                    }

                } else {
                    DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
                    payRefund.setEnabled(true);
                    setResult(RESULT_CANCELED);
                    // This return only skips the break; the switch has nothing after it.
                    return;
                }
                break;
            case REQ_3_PAY_REFUND_PASS_CHECK:
                if (blockDTO.isRequestResult()) {
                    LogMi.w(TAG, "refund result:" + blockDTO.getResultFromServer());
                    try {
                        ReqResultDTO orderResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
                        LogMi.w(TAG, "" + orderResultDTO);
                        if (orderResultDTO.isResultTrue()) {
                            LogMi.i(TAG, "refund password check success!");
                            // A passed password check immediately starts the refund request, so
                            // the two tasks run in this order: REQ_3_PAY_REFUND_PASS_CHECK, then
                            // REQ_3_PAY_REFUND.
                            refundMoney();
                        } else {
                            DialogHelper.showSimpleMessageDialog(this, "", orderResultDTO.getResultMsg());
                        }
                    } catch (JSONException e) {
                        DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                        e.printStackTrace();
                    }
                } else {
                    DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
                }
                break;
            case REQ_4_PRINT_MSG:
                // The print-message reply is only logged; no view changes.
                if (blockDTO.isRequestResult()) {
                    LogMi.w(TAG, "REQ_4_PRINT_MSG result:" + blockDTO.getResultFromServer());
                }
                break;
            case REQ_4_SYNC_REFUND:
                if(blockDTO.isRequestResult()){
                    LogMi.w(TAG,"refund bank result:" + blockDTO.getResultFromServer());
                    // The local state is marked refunded, and rebatesMoney is added, before the
                    // reply's flags are checked. So all three branches below keep the refund on
                    // screen and set RESULT_OK, and they differ only in the dialog text.
                    JSONObject jsonObject = JSON.parseObject(blockDTO.getResultFromServer());
                    payState.setText(getString(R.string.pay_state, getString(R.string.req_3_refund_sucess)));
                    payDetailDTO.addReMoney(rebatesMoney);
                    payFactMoney.setText(getString(R.string.x_yuan, payDetailDTO.getPayMoney()));
                    refundMoney.setText(getString(R.string.x_yuan, payDetailDTO.getReMoney()));
                    // Three cases: a true isResultTrue shows plain success; a false flag with a
                    // resultMsg shows success followed by that message; anything else, including
                    // an unparsable reply, shows the failure text.
                    if(null != jsonObject && jsonObject.getBooleanValue("isResultTrue")){
                        DialogHelper.showSimpleMessageDialog(this,"",getString(R.string.req_3_refund_sucess));
                        Log.d("BankPayTag", "bank refund sync success");
                        setResult(RESULT_OK);
                    }else if(null != jsonObject && jsonObject.containsKey("resultMsg")){
                        Log.i("BankPayTag", "bank record failure");
                        DialogHelper.showSimpleMessageDialog(this,"",getString(R.string.req_3_refund_sucess) + "\n" + jsonObject.getString("resultMsg"));
                        setResult(RESULT_OK);
                    }else{
                        Log.i("BankPayTag", "bank record failure");
                        DialogHelper.showSimpleMessageDialog(this,"",getString(R.string.req_3_refund_failure));
                        setResult(RESULT_OK);
                    }

                }else{
                    // A transport failure leaves the record unchanged, logs the operation with the
                    // block's details, and enables the button again for a retry.
                    handleHttpException(blockDTO);
                    persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_BANK_REFUND failure",this.getClass().getName(),blockDTO.toString(),"network error"));
                    payRefund.setEnabled(true);
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the activity goes away keeps Android from reporting a
        // leaked window.
        if(!(null == progressDialog)){
           progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Prints a receipt for the current record on the Sunmi printer: formatted text at size 24,
     * then a QR code of the pay id, then a three-line feed.
     */
    private void printStr() {
        // The arguments fill the receipt template in order: title, paid amount, amount, merchant
        // discount, pay type, time, pay id, state, print time and merchant.
        String content = getString(R.string.pay_comsume_print_list, "示例支付", payDetailDTO.getPayMoney(), payDetailDTO.getMoney(), payDetailDTO.getMerfav() + "", payDetailDTO.getPayType(), payDetailDTO.getTime(), payDetailDTO.getPayId(), payDetailDTO.getPayState() , getDateTimeStr() ,application.getUserInfo().getMerchant());
        AidlUtil.getInstance().printText(content, 24, false, false);
        // Only the QR code and line feed are inside the try. A failure in either is logged, and
        // the text already printed stays printed.
        try {
            AidlUtil.getInstance().printQr(payDetailDTO.getPayId(), 8, 3);
            AidlUtil.getInstance().print3Line();
        } catch (Exception e) {
            LogMi.e(TAG, "Print code error!");
        }
    }



}
