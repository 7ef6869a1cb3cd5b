/*
 * Refunds one payment, whose PayDetailDTO arrives as the "datas" intent extra, through one of two
 * paths chosen by pay type. A non-bank payment is refunded with a single signed server request
 * (REQ_3_PAY_REFUND). A bank-channel payment first has its refund password checked by the server
 * (REQ_3_PAY_REFUND_PASS_CHECK). It then launches an external payment app, and on success reported
 * back through onResult the refund is synced to the server (REQ_4_SYNC_REFUND). Every request runs
 * as an HttpAsyncTask with this activity as callback, and on success the updated record is
 * returned as RESULT_OK under "datas".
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.StringUtils;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.OrderDTO;
import com.lanmevex.http.PayDetailDTO;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.HnStringUtils;
import com.welnerel.utils.LogMi;

import java.util.Map;

import org.json.JSONException;

public class RefundActivity extends AbstractTaskActivity implements HttpCallback, LamicModel.BankCallback {
    /**
     * Task ids handed to HttpAsyncTask and switched on in onRequestBegin, onTaskExecuting and
     * onRequestComplete, so each must be distinct.
     */
    private static final int REQ_3_PAY_REFUND = 5012;
    private static final int REQ_3_PAY_REFUND_PASS_CHECK = 5013;
    private static final int REQ_4_SYNC_REFUND = 5014;
    private static final String TAG = "LamicTag";

    /**
     * Supplies the logged-in user and the bank-support flag that decides whether a bank refund
     * button is usable.
     */
    private LauncherApplication application = LauncherApplication.getDefaultApplication();

    /**
     * Read once in onCreate; its uid and token sign the direct refund request, while the password
     * check reads the user again from the application.
     */
    private UserDTO userDTO;

    /**
     * Taken from the intent and mutated by addReMoney after a successful refund, then sent back to
     * the caller in the result intent.
     */
    private PayDetailDTO payDetailDTO;

    private EditText rebatesMoneyEdit;
    private Button payRefund;

    /**
     * Both values are captured when the refund button is clicked and read later by the tasks, so
     * they must be set before any request starts.
     */
    private String refundPassword;//退款验证密码
    private String rebatesMoney;//退款金额

    ForegroundColorSpan colorSpan = null;

    /**
     * Created lazily by the first request, reused for later ones, hidden on completion and
     * dismissed in onDestroy.
     */
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_refund);
        userDTO = application.getUserInfo();
        // The extra is dereferenced on the next line, so the activity cannot start without it.
        payDetailDTO = getIntent().getParcelableExtra("datas");
        Log.d(TAG, "requestBankReturn ouTradeNo= " + payDetailDTO.getOutTradeNo());
        colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.c_grey));
        initComponents();
        // Registers for both bank callbacks so the external payment app's result reaches onResult;
        // both are cleared in onDestroy so the shared model stops calling a destroyed activity.
        LamicModel.getLamicModel().setBankQueryCallback(this);
        LamicModel.getLamicModel().setBankReturnCallback(this);
    }

    private void initComponents() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);

        ImageButton leftBtn = topBar.getLeftButton();
        leftBtn.setImageResource(R.drawable.ic_return);
        leftBtn.setBackgroundResource(R.drawable.left_btn_bg);
        topBar.setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefundActivity.this.finish();
            }
        });
        topBar.setTitle(R.string.req_3_refund1);

        TextView payOrderMoney = (TextView) findViewById(R.id.pay_order_money);
        payOrderMoney.setText(payDetailDTO.getMoney());

        TextView payOrderId = (TextView) findViewById(R.id.refund_order_id);
        payOrderId.setText(payDetailDTO.getPayId());

        payRefund = (Button) findViewById(R.id.pay_rallback);
        rebatesMoneyEdit = (EditText) findViewById(R.id.input_msg1);
        // Bank-channel refunds are for the full pay money only: the amount is prefilled and the
        // field is locked.
        if (getString(R.string.bank_channel1).equals(payDetailDTO.getPayType())) {
            rebatesMoneyEdit.setText(payDetailDTO.getPayMoney());
            rebatesMoneyEdit.setEnabled(false);
        }
        // The refund button appears only for a paid or partly refunded order that canRefundMoney
        // still allows; otherwise it is hidden and nothing can start a refund.
        if ((getString(R.string.pay_money_success).equals(payDetailDTO.getPayState())
                || getString(R.string.pay_money_refund_part).equals(payDetailDTO.getPayState()))
                && payDetailDTO.canRefundMoney()) {//退款
            // 可退款时显示退款按钮
            payRefund.setVisibility(View.VISIBLE);
            payRefund.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Values are read at click time, so edits made after a failed attempt are used
                    // on the next try.
                    rebatesMoney = rebatesMoneyEdit.getText().toString();
                    refundPassword = ((EditText) findViewById(R.id.input_msg2)).getText()
                            .toString();
                    // An empty password and an empty amount show the same toast, and no request is
                    // made.
                    if (!HnStringUtils.hasText(refundPassword)
                            || !HnStringUtils.hasText(rebatesMoney)) {
                        Toast.makeText(getBaseContext(), getString(R.string.refund_password_null),
                                500).show();
                    } else {
                        LogMi.d(TAG, "rebatesMoney=" + rebatesMoney);
                        // The amount must be above zero and at most the pay money. With pay money
                        // "10.00", "0", "10.01" and "." are rejected and "10" is accepted.
                        if (!(LauncherHelper.parseMoney(rebatesMoney) > 0
                                && LauncherHelper.parseMoney(rebatesMoney) <= Float.parseFloat(payDetailDTO.getPayMoney()))) {
                            Toast.makeText(getBaseContext(), getString(R.string.refund_money_error),
                                    500).show();
                            return;
                        }
                        // Bank refunds go through the server password check and the external app;
                        // every other pay type is refunded directly.
                        if (getString(R.string.bank_channel1).equals(payDetailDTO.getPayType())) {
                            passwordCheck();
                        } else {
                            refundMoney();
                        }
                    }
                }
            });
            // On a device without bank support, a bank-channel order still shows the button but
            // keeps it disabled.
            if (getString(R.string.bank_channel1).equals(payDetailDTO.getPayType())
                    && !application.isSupportBankPay()) {//不支持银行支付的情况下，退款中的银行退款按钮禁止
                payRefund.setEnabled(false);
            } else {
                payRefund.setEnabled(true);
            }
        } else {
            //不可退款时，隐藏退款按钮
            payRefund.setVisibility(View.GONE);
        }

    }

    /**
     * Starts the server-side check of the refund password; success leads on to requestBankReturn
     * in onRequestComplete.
     */
    private void passwordCheck() {
        LogMi.i(TAG, "password check");
        if (HnStringUtils.hasText(refundPassword)) {
            HttpAsyncTask checkTask = new HttpAsyncTask(REQ_3_PAY_REFUND_PASS_CHECK, this);
            addAsyncTask(checkTask);
            checkTask.execute();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.refund_password_null), 500).show();
        }
    }

    /**
     * Starts the direct refund and disables the button so a second click cannot submit the same
     * refund twice; onRequestComplete re-enables it on failure or when money is still refundable.
     */
    private void refundMoney() {
        HttpAsyncTask refundTask = new HttpAsyncTask(REQ_3_PAY_REFUND, this);
        addAsyncTask(refundTask);
        refundTask.execute();
        payRefund.setEnabled(false);
    }

    @Override
    public void onRequestBegin(int taskId) {
        // On the first request the dialog is built and shown with the default message; the switch
        // below then sets the message for the specific task.
        if (progressDialog == null) {
            progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.refund_doing).create();
            progressDialog.show();
        }

        switch (taskId) {
            case REQ_3_PAY_REFUND:
                progressDialog.setMessage(getString(R.string.refund_doing));
                progressDialog.show();
                break;
            case REQ_3_PAY_REFUND_PASS_CHECK:
                progressDialog.setMessage(getString(R.string.refund_pass_checked));
                progressDialog.show();
                break;
            case REQ_4_SYNC_REFUND:
                progressDialog.setMessage(getString(R.string.please_wating));
                progressDialog.show();
                break;
            default:
        }
    }

    @Override
    public Object onTaskExecuting(int taskId) {
        // Stays null for an unknown id, for a password check with no password, or for a sync with
        // no payment record.
        ResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_3_PAY_REFUND:
                // The refund order carries the user's uid and token, the pay id as order id, the
                // entered amount and the refund password, and is posted as signed parameters to
                // the partial-refund URL.
                OrderDTO curOrderDTO = new OrderDTO();
                curOrderDTO.setUid(userDTO.getUid());
                curOrderDTO.setToken(userDTO.getToken());
                curOrderDTO.setOrderId(payDetailDTO.getPayId());
                curOrderDTO.setRebatesMoney(rebatesMoney);
                curOrderDTO.setRetmoneypwd(refundPassword);
                resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_REFUND_PART_URL,
                        curOrderDTO.toSignPayRefundParaPart());
                // Records the refund parameters as an operation entry, without the refund password.
                Map<String, String> refundParas = curOrderDTO.toSignPayRefundParaPart();
                refundParas.remove("retmoneypwd");
                persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_PAY_REFUND",
                        this.getClass().getName(), "Start rebates", refundParas.toString()));
                break;
            case REQ_3_PAY_REFUND_PASS_CHECK:
                // Signs the check with the current user from the application rather than the
                // userDTO captured in onCreate.
                if (HnStringUtils.hasText(refundPassword)) {
                    UserDTO currentUser = application.getUserInfo();
                    resultBlockDTO = HttpUtils.postRequest(HttpUtils.PAY_REFUND_URL_P_CHECK,
                            currentUser.toSignRefundCheckPara(refundPassword));
                }
                break;
            case REQ_4_SYNC_REFUND:
                if (payDetailDTO != null) {
                    // The sync request sends the payment record's bank refund parameters together
                    // with the refund password.
                    resultBlockDTO = HttpUtils.postRequest(HttpUtils.SYNC_BANK_REFUND_URL, payDetailDTO.toBankRefundParas(refundPassword));
                }
                break;
            default:
        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
        if (progressDialog != null) {
            // Hidden rather than dismissed so the same dialog can be shown again by the next
            // request.
            progressDialog.hide();
        }
        switch (taskId) {
            case REQ_3_PAY_REFUND: // 退款
                // isRequestResult covers the transport; the server's own verdict is read
                // separately from isResultTrue in the parsed body.
                if (blockDTO.isRequestResult()) {
                    LogMi.w("LamicTag", "refund result:" + blockDTO.getResultFromServer());
                    try {
                        ReqResultDTO curOrderResultDTO = new ReqResultDTO(
                                blockDTO.getResultFromServer());
                        LogMi.w("LamicTag", "" + curOrderResultDTO);
                        String refundResult = curOrderResultDTO.getResultMsg();
                        if (curOrderResultDTO.isResultTrue()) {
                            // 显示退款情况
                            payDetailDTO.addReMoney(rebatesMoney);
                            if (payDetailDTO.canRefundMoney()) {
                                payRefund.setEnabled(true);
                            }
                            final Intent intent = new Intent();
                            intent.putExtra("datas", payDetailDTO);
                            // The result is set before the dialog, so leaving with Back still
                            // returns the updated record; the OK button sets it again and closes
                            // the screen.
                            setResult(RESULT_OK, intent);
                            if (!StringUtils.hasText(refundResult)) {
                                refundResult = getString(R.string.req_3_refund_sucess);
                            }
                            //退款成功后，点确定后退回到上层页面
                            DialogHelper.showSimpleMessageDialog(RefundActivity.this, "",
                                    refundResult, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            setResult(RESULT_OK, intent);
                                            RefundActivity.this.finish();
                                        }
                                    });
                        } else {
                            // After a refusal the button comes back only while the order still has
                            // refundable money.
                            if (payDetailDTO.canRefundMoney()) {
                                payRefund.setEnabled(true);
                            }
                            if (!StringUtils.hasText(refundResult)) {
                                refundResult = getString(R.string.req_3_refund_failure1);
                            }
                            // 仅显示退款失败内容
                            DialogHelper.showSimpleMessageDialog(RefundActivity.this, "",
                                    refundResult);
                            persistDomains.add(LauncherHelper.generateOperationDomain(
                                    "REQ_4_REFUND failure1", this.getClass().getName(),
                                    blockDTO.toString(), curOrderResultDTO.getResultMsg()));
                        }

                    } catch (JSONException e) {
                        payRefund.setEnabled(true);
                        DialogHelper.showSimpleMessageDialog(RefundActivity.this, "",
                                getString(R.string.error_3_link_server));
                        e.printStackTrace();
                        // A body that cannot be parsed is treated as a failed refund, and the
                        // caller gets RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        persistDomains.add(LauncherHelper.generateOperationDomain(
                                "REQ_4_REFUND failure2", this.getClass().getName(),
                                blockDTO.toString(), getString(R.string.error_3_link_server)));
                    }

                } else {
                    DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
                    payRefund.setEnabled(true);
                    setResult(RESULT_CANCELED);
                    persistDomains.add(LauncherHelper.generateOperationDomain(
                            "REQ_4_REFUND failure3", this.getClass().getName(), blockDTO.toString(),
                            "network error"));
                }
                break;
            case REQ_3_PAY_REFUND_PASS_CHECK:
                if (blockDTO.isRequestResult()) {
                    LogMi.w("LamicTag", "refund result:" + blockDTO.getResultFromServer());
                    try {
                        ReqResultDTO orderResultDTO = new ReqResultDTO(
                                blockDTO.getResultFromServer());
                        LogMi.w("LamicTag", "" + orderResultDTO);
                        // Only a passed password check opens the external payment app; otherwise
                        // the server's message is shown and the flow stops.
                        if (orderResultDTO.isResultTrue()) {
                            LogMi.i(TAG, "refund password check success!");
                            requestBankReturn(payDetailDTO);
                        } else {
                            DialogHelper.showSimpleMessageDialog(this, "",
                                    orderResultDTO.getResultMsg());
                        }
                    } catch (JSONException e) {
                        DialogHelper.showSimpleMessageDialog(this, "",
                                getString(R.string.error_3_link_server));
                        Log.e("BankPayTag","password check failure", e);
                    }
                } else {
                    DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
                }
                break;
            case REQ_4_SYNC_REFUND:
                if (blockDTO.isRequestResult()) {
                    LogMi.w("LamicTag", "refund bank result:" + blockDTO.getResultFromServer());
                    // The sync reply is read as a JSON object whose isResultTrue flag decides
                    // success; a missing flag reads as false. Failure with a resultMsg shows that
                    // message, and any other failure shows a generic text.
                    JSONObject jsonObject = JSON.parseObject(blockDTO.getResultFromServer());
                    if (jsonObject != null && jsonObject.getBooleanValue("isResultTrue")) {
                        Log.d("BankPayTag", "bank refund success");
                        //银行退款后同步到服务器
                        final Intent intent = new Intent();
                        // The amount is added to the record only after the server confirms the
                        // sync, not when the external app reports success.
                        payDetailDTO.addReMoney(rebatesMoney);
                        intent.putExtra("datas", payDetailDTO);
                        setResult(RESULT_OK, intent);
                        DialogHelper.showSimpleMessageDialog(RefundActivity.this, "",
                                getString(R.string.req_3_refund_sucess), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setResult(RESULT_OK, intent);
                                        RefundActivity.this.finish();
                                    }
                                });
                    } else if (jsonObject != null && jsonObject.containsKey("resultMsg")) {
                        Log.i("BankPayTag", "bank record failure");
                        DialogHelper.showSimpleMessageDialog(RefundActivity.this, "",
                                getString(R.string.req_3_refund_failure) + "\n" + jsonObject.getString("resultMsg"));
                        persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_BANK_REFUND failure1", this.getClass().getName(),
                                blockDTO.toString(), jsonObject.getString("resultMsg")));
                    } else {
                        Log.i("BankPayTag", "bank record failure");
                        DialogHelper.showSimpleMessageDialog(RefundActivity.this, "",
                                getString(R.string.req_3_refund_failure));
                        persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_BANK_REFUND failure2", this.getClass().getName(),
                                blockDTO.toString(), getString(R.string.req_3_refund_failure)));
                    }
                } else {
                    // A transport failure of the sync is handled by the inherited handler and
                    // recorded as an operation entry.
                    handleHttpException(blockDTO);
                    persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_BANK_REFUND failure3", this.getClass().getName(),
                            blockDTO.toString(), "network error"));
                }
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            // Dismissing here keeps the dialog window from outliving the activity.
            progressDialog.dismiss();
        }
        LamicModel.getLamicModel().setBankQueryCallback(null);
        LamicModel.getLamicModel().setBankReturnCallback(null);
        super.onDestroy();
    }

    /**
     * Asks the external payment app to reverse a bank payment: transType 1 is also the value
     * onResult checks, and the amount passed is 0. The original voucher number is the part of
     * outTradeNo before the first underscore, so "123456_7" gives "123456", and a number without
     * an underscore is passed whole.
     */
    private void requestBankReturn(PayDetailDTO curRefundPayDetailDTO) {
        Intent intent = new Intent("sunmi.payment.L3");
        intent.putExtra("amount", 0L);
        intent.putExtra("transType", 1);
        intent.putExtra("transId", "sunmi.query");
        intent.putExtra("paymentType", 0);
        String outTradeNo = curRefundPayDetailDTO.getOutTradeNo();
        Log.d(TAG, "requestBankReturn ouTradeNo= " + outTradeNo);
        // 原凭证号取交易号中第一个"_"之前的部分
        intent.putExtra("oriVoucherNo", outTradeNo.split("_")[0]);
        intent.putExtra("oriReferenceNo", "");
        intent.putExtra("appId", this.getPackageName());
        // If no installed app handles the action, startActivity throws; the catch turns this into
        // an "unsupported" toast instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.unsupport_bank_pay), 2000).show();
        }
    }

    @Override
    public void onResult(int transType, Intent intent) {
        Log.i(TAG, "transType=" + transType);
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            Log.i(TAG, "key=" + key + " value=" + bundle.get(key));
        }
        if (transType == 1) {
            //resultCode为0时视为交易成功
            int resultCode = intent.getIntExtra("resultCode", -1);
            if (resultCode == 0) {
                Log.i(TAG, "bank pay success");
                syncData2Server();
            }
        }
    }

    /**
     * Records the completed bank refund on the server; onRequestComplete then updates the record
     * and returns it to the caller.
     */
    private void syncData2Server() {
        //银行退款成功，同步到服务器
        HttpAsyncTask syncTask = new HttpAsyncTask(REQ_4_SYNC_REFUND, this);
        addAsyncTask(syncTask);
        syncTask.execute();
    }
}
