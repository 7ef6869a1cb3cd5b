/*
 * Shows the state of the current order held by LamicModel and polls the pay-state endpoint on a
 * background thread until the server marks the order ended or twenty checks have passed.
 * initLayout fills the views and posts a delayed message whose handler starts checkThread. Each
 * poll result goes to mPrintHandler, and the handlePaySuccess, handlePayWaiting and
 * handlePayFailure overrides update the screen. On success with a shop name set, a second thread
 * writes the paid amount through BksqlTool and reports the outcome in writeErpState. One progress
 * dialog is shared by that write-back and the HttpCallback tasks, and checkTimes is shared between
 * the polling thread and the UI thread.
 */
package com.lanmevex.launcher;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.lanmevex.db.bclienTool.BksqlTool;
import com.lanmevex.http.BeOrderDTO;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.OrderDTO;
import com.lanmevex.http.OrderTimerTask;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.settlerecord.model.BsumModel;
import com.sunmi.common.AidlUtil;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class PayStatusActivity extends PayTimerActivity implements HttpCallback, LamicModel.BankCallback {

    private static final String TAG = "LamicTag";
    /**
     * Task ids passed to onRequestBegin, onTaskExecuting and onRequestComplete; REQ_4_PRINT_MSG
     * also labels the dialog shown during the shop write-back.
     */
    private static final int REQ_3_PAY_REFUND = 5012;
    private static final int REQ_3_PAY_REFUND_PASS_CHECK = 5013;
    private static final int REQ_4_PRINT_MSG = 5014;
    private static final int REQ_4_SYNC_REFUND = 5015;

    private ImageView payStatusIcon;
    private TextView payDoingTxt;
    private BeOrderDTO orderDTO;
    private TextView payFactMoney;
    private TextView payFactMoney1;
    private TextView payType;
    private TextView payOrderId;
    private TextView payState;
    private TextView writeErpState;
    /**
     * Created by the first onRequestBegin and reused after that; it is hidden after each task and
     * dismissed only in onDestroy.
     */
    private AlertDialog progressDialog;
    private UserDTO userDTO;
    private LauncherApplication application = LauncherApplication
            .getDefaultApplication();
    /**
     * Built in initLayout, so it stays null until then; every getColorFormatString call here
     * passes it.
     */
    ForegroundColorSpan colorSpan = null;

    @Override
    protected void handlePaySuccess(String orderId) {
        // The pay-type line appears only when the reported id is non-empty and contains this
        // order's code URL; the text before the first '|' is shown, so "A|123" shows "A".
        if (StringUtils.hasText(orderId)
                && orderId.contains(orderDTO.getCodeUrl())) {
            Log.d(TAG, "The same order pay success! " + orderId);
            payType.setVisibility(View.VISIBLE);
            String[] strs = orderId.split("\\|");
            payType.setText(getColorFormatString(getString(R.string.pay_type, strs[0]), 5, colorSpan));
        }
        pressedBack = true;
        payStatusIcon.setImageResource(R.drawable.pay_success);
        payDoingTxt.setText(R.string.pay_money_success);
        payDoingTxt.setTextColor(getResources().getColor(
                R.color.lamic_topbar_bg_color));
        // Runs even when the id check above fails, so the order's money is recorded for every
        // success.
        LamicModel.getLamicModel().updateFastPayData(orderDTO.getMoney());
        payState.setVisibility(View.GONE);
        //有商户名时回写勾单
        if(BksqlTool.shoperName!=null&&!BksqlTool.shoperName.equals("")){
            beginWriteErp();
        }
    }

    /**
     * 开始汇写
     */
    private void beginWriteErp() {
        // Reuses the shared dialog with the please-wait message; alterWriteState hides it on every
        // outcome.
        onRequestBegin(REQ_4_PRINT_MSG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The database update runs off the UI thread, and its result is kept final so
                    // the UI runnable can read it.
                    final boolean updated=BksqlTool.updateBclientWithCvName(BksqlTool.shoperName,orderDTO.getMoney());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updated) {
                                alterWriteState("勾单成功");
                                //通知
                                BsumModel dto=new BsumModel();
                                dto.setCVNAME("");
                                dto.setSUM("0.00");
                                EventBus.getDefault().post(dto);
                            }else{
                                alterWriteState("勾单失败");
                            }
                        }
                    });
                }catch (Exception e){
                    // Any exception from the update ends as a failure on the UI thread, so the
                    // dialog is still hidden and the state line still shown.
                    Log.i("回写失败---",String.valueOf(e));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alterWriteState("勾单失败");
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Ends a write-back by hiding the dialog, toasting the state and showing it in writeErpState;
     * it touches views, so both threads call it through runOnUiThread.
     */
    private void alterWriteState(String state) {
        hideProgressDialog();
        Toast.makeText(PayStatusActivity.this, state, Toast.LENGTH_SHORT).show();
        writeErpState.setVisibility(View.VISIBLE);
        writeErpState.setText(getString(R.string.write_erp_state,state));
    }

    private void hideProgressDialog() {
        // hide() rather than dismiss() keeps the dialog for the next onRequestBegin.
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    @Override
    protected void handlePayWaiting() {
        // checkThread writes checkTimes while this reads it; after the twentieth poll it is 20, so
        // a waiting result then turns into failure.
        if (checkTimes < 20) {
            pressedBack = true;
            payStatusIcon.setImageResource(R.drawable.pay_doing);
            payDoingTxt.setText(R.string.pay_doing);

        } else {
            LogMi.i(TAG,"OrderTimerTask checkTimes > 20, task auto cancel!");
            handlePayFailure();
        }
    }

    @Override
    protected void handlePayFailure() {
        // Unlike success, failure leaves payState visible and rewrites it with the failed text,
        // with the headline in red.
        pressedBack = true;
        payStatusIcon.setImageResource(R.drawable.pay_failure);
        payDoingTxt.setText(R.string.pay_failure1);
        payDoingTxt.setTextColor(getResources().getColor(R.color.lamic_red));
        payState.setText(getColorFormatString(
                getString(R.string.pay_state, getString(R.string.pay_failure1)), 5, colorSpan));
    }

    @Override
    protected void printStr() {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The three discounts are summed and taken from the order money; with money "100.00",
        // merfav 5, feeMoney 0 and alifav 2, the receipt shows discount "7.00" and real pay
        // "93.00".
        double discount = payResultDTO.getMerfav() + payResultDTO.getFeeMoney() + payResultDTO.getAlifav();
        double realPay =  Double.parseDouble(orderDTO.getMoney())- discount;
        Log.d(TAG, "payType=" + payResultDTO.getType());
        String content = getString(
                R.string.pay_comsume_print_list,
                LauncherApplication.getDefaultApplication().getUserInfo().getMerchant(),
                decimalFormat.format(realPay),
                orderDTO.getMoney(),
                decimalFormat.format(discount),
                SharedPrefHelper.transPayType(payResultDTO.getPayType()),
                orderDTO.getTimestamp(),
                payResultDTO.getOrderId(),
                "交易成功",
                getDateTimeStr(),
                "员工1");
        // The order's code URL is passed along with the formatted receipt text.
        doPrint(content, orderDTO.getCodeUrl());
    }

    @Override
    protected String getOperationType() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared only after the superclass's onCreate has run.
        needShowSuccessDialog = false;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.main_pay_status);
        userDTO = application.getUserInfo();
        // The current order must already be set in LamicModel; its fields are read below with no
        // null check, and getTimeTaps also needs a non-null auth code.
        orderDTO = LamicModel.getLamicModel().getCurrentBeOrder();
        Log.d(TAG, "orderDTO payId= " + orderDTO.getPayId()
                + " money=" + orderDTO.getMoney());
        colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.c_grey));
        initComponents();
        if (application.isSunmiPos()) {
            AidlUtil.getInstance().initPrinter();

        }

        // With checkTimes at 0 the first delay is index 0, 1000 or 1500 ms. This message must
        // arrive only once, since a Thread can be started only once.
        mHandler.sendEmptyMessageDelayed(REQ_4_BE_PAY, getTimeTaps(checkTimes));
    }

    /**
     * Binds and fills the views from orderDTO and colorSpan, so initLayout must set both first.
     */
    private  void initComponents() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        ImageButton leftBtn = topBar.getLeftButton();
        leftBtn.setImageResource(R.drawable.ic_return);
        leftBtn.setBackgroundResource(R.drawable.left_btn_bg);
        topBar.setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which stops the polling thread.
                finish();
            }
        });
        topBar.setTitle(R.string.pay_check_status);

        payFactMoney = (TextView) findViewById(R.id.pay_fact_money);
        payFactMoney1 = (TextView) findViewById(R.id.pay_fact_money1);

        payType = (TextView) findViewById(R.id.pay_type);
        payType.setVisibility(View.GONE);
        payOrderId = (TextView) findViewById(R.id.pay_order_id);
        payOrderId.setText(getColorFormatString(
                getString(R.string.order_id_txt, orderDTO.getCodeUrl()), 5, colorSpan));

        payState = (TextView) findViewById(R.id.pay_state);
        payState.setText(getColorFormatString(
                getString(R.string.pay_state, getString(R.string.pay_doing)), 5, colorSpan));

        payFactMoney1.setText(getColorFormatString(getString
                (R.string.pay_fact_money, orderDTO.getMoney()), 5, colorSpan));
        payFactMoney.setText(getString(R.string.money_sign) + orderDTO.getMoney());

        writeErpState= (TextView) findViewById(R.id.write_erp);
        // Shown only when a shop name exists, with a pending text that alterWriteState later
        // replaces.
        if(BksqlTool.shoperName!=null&&!BksqlTool.shoperName.equals("")){
            writeErpState.setVisibility(View.VISIBLE);
            writeErpState.setText(getString(R.string.write_erp_state,"勾单查询中..."));
        }


        payDoingTxt = (TextView) findViewById(R.id.pay_doing_txt);
        payDoingTxt.setText(R.string.pay_doing);

        payStatusIcon = (ImageView) findViewById(R.id.pay_status_icon);
    }

    @Override
    public void onRequestBegin(int taskId) {
        // The first call creates and shows the dialog; later calls reuse it, and each known id
        // then sets its own message.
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
            case REQ_4_PRINT_MSG:
                progressDialog.setMessage(getString(R.string.please_wating));
                progressDialog.show();
                break;
            case REQ_4_SYNC_REFUND:
                progressDialog.setMessage(getString(R.string.please_wating));
                progressDialog.show();
                break;
            // Unknown ids keep whatever message the dialog already has.
            default:
        }
    }

    @Override
    public Object onTaskExecuting(int taskId) {
        // Only REQ_4_PRINT_MSG yields a result; other ids, REQ_4_SYNC_REFUND among them, return
        // null.
        ResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_3_PAY_REFUND:
                // Records the refund start in persistDomains and makes no request.
                persistDomains.add(LauncherHelper.generateOperationDomain("REQ_3_PAY_REFUND", this.getClass().getName(), "Start rebates", ""));
                break;
            case REQ_4_PRINT_MSG:
                OrderDTO printOrderDTO = new OrderDTO();
                printOrderDTO.setUid(userDTO.getUid());
                printOrderDTO.setPwd(userDTO.getPwd());
                printOrderDTO.setToken(userDTO.getToken());
                // Sends the signed pay-state parameters of an OrderDTO that holds only the user's
                // uid, pwd and token.
                resultBlockDTO = HttpUtils.postRequest(HttpUtils.REQ_4_PRINT_MSG,
                        printOrderDTO.toSignPayStatePara());
                break;
            default:
        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
        if (progressDialog != null) {
            progressDialog.hide();
        }
        switch (taskId) {
            case REQ_4_PRINT_MSG:
                // blockDTO is used only in the case whose onTaskExecuting branch returns a result;
                // a failed request is not logged.
                if(blockDTO.isRequestResult()){
                    LogMi.w(TAG, "REQ_4_PRINT_MSG result:" + blockDTO.getResultFromServer());

                }
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A value above 20 ends checkThread's loop; the interrupt wakes it from its sleep.
        checkTimes = 21;
        checkThread.interrupt();
        super.onDestroy();
    }

    @Override
    public void onResult(final int transType, final Intent intent) {
        Log.i(TAG, "transType=" + transType);
        Bundle bundle = intent.getExtras();
        // Every extra is logged before the type check.
        for (String key: bundle.keySet()) {
            Log.i(TAG, "key=" + key + " value=" + bundle.get(key));
        }
        // Only transType 1 with resultCode 0 starts the server sync; a missing code reads as -1
        // and is ignored.
        if (transType == 1) {
            int resultCode = intent.getIntExtra("resultCode", -1);
            if (resultCode == 0) {
                Log.i(TAG, "bank pay success");
                syncData2Server();
            }
        }
    }

    private static final  int REQ_4_BE_PAY = 74785;

    /**
     * Its one handled message starts checkThread; any other message goes to the default handling.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQ_4_BE_PAY:
                    checkThread.start();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void syncData2Server() {
        // This activity is the task's callback: onRequestBegin has a please-wait message for
        // REQ_4_SYNC_REFUND, while onTaskExecuting returns null for it.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_4_SYNC_REFUND, this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }

    /**
     * Poll counter read or written by checkThread, handlePayWaiting, getTimeTaps and onDestroy. It
     * is 0 before polling, back to 0 when polling stops early, and 21 after destroy.
     */
    private int checkTimes = 0;

    Thread checkThread = new Thread()
    {
        @Override
        public void run()
        {
            // Each pass counts first, so the sleep after poll n uses index n: 500, 500 and 1000
            // ms, then 5000 ms from the fourth poll on, for at most twenty polls.
            while (checkTimes < 20) {
                checkTimes++;
                LogMi.i(TAG, "checkThread startTime=" + dateFormat.format(new Date()) + " checkTimes=" + checkTimes);
                ResultBlockDTO blockDTO = HttpUtils.postRequest(HttpUtils.PAY_STATE_URL,
                        orderDTO.toSignPayStatePara());
                LogMi.i(TAG, "blockDTO=" + blockDTO);
                // Every raw result, failed ones included, is handed on as a PAY_STATE_CHECK
                // message when mPrintHandler exists; the stop decision below is separate.
                if (mPrintHandler != null) {
                    Message message = new Message();
                    message.what = OrderTimerTask.PAY_STATE_CHECK;
                    message.obj = blockDTO;
                    mPrintHandler.sendMessage(message);
                }
                LogMi.i(TAG, "checkThread endTime=" + dateFormat.format(new Date()));
                if (continueStateCheck(blockDTO)) {
                    try {
                        sleep(getTimeTaps(checkTimes));
                        LogMi.i(TAG, "sleep......");
                    } catch (InterruptedException e) {
                        // An interrupt only logs here; the loop condition then decides whether to
                        // poll again.
                        LogMi.e(TAG, "InterruptedException e=" + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception e=" + e.getMessage());
                    }
                } else {
                    LogMi.i(TAG, "checkThread over!");
                    // Resetting to 0 keeps the counter below 20, so a later waiting result shows
                    // the waiting state rather than failure.
                    checkTimes = 0;
                    break;
                }
            }
        }
    };

    //check if need continue call payStateCheck
    protected boolean continueStateCheck(final ResultBlockDTO blockDTO) {
        // Polling goes on only for a successful request whose parsed result is not ended; a failed
        // request or an unparsable body stops it.
        if (blockDTO.isRequestResult()) {
            try {
                ReqResultDTO orderResultDTO = new ReqResultDTO(
                        blockDTO.getResultFromServer());
                if (orderResultDTO.isIsend()) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException e) {
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Delays in milliseconds, indexed by checkTimes; both tables have five entries.
     */
    long[] aliTimeTaps = {1000, 500, 500, 1000, 5 * 1000};
    long[] wxTimeTaps = {1500, 500, 500, 1000, 5 * 1000};
    //如果是支付宝交易方式，1, 0.5, 0.5, 1, 5s, 5s, 5s
    //如果是其他的交易方式，1.5, 0.5, 0.5, 1, 5s, 5s, 5s
    private long getTimeTaps(int checkTime) {
        // getAuthCode must not return null; it is read twice.
        String authCode = orderDTO.getAuthCode();
        int length = orderDTO.getAuthCode().length();
        long timeTap;
        // Codes that start with "28" and are 16 to 19 characters long use aliTimeTaps, and all
        // others use wxTimeTaps; an 18-character code starting "28" at checkTime 3 gives 1000 ms.
        if ( authCode.startsWith("28") && (length >= 16 && length < 20) ) {
            //it's zfb
            LogMi.d(TAG, "It's zhi fu bao");
            // Indexes past the table reuse its last entry, so checkTime 7 gives index 4, 5000 ms.
            if (checkTime < aliTimeTaps.length) {
                timeTap = aliTimeTaps[checkTime];
            } else {
                timeTap = aliTimeTaps[aliTimeTaps.length - 1];
            }

        } else {
            //it's other auth_code
            LogMi.d(TAG, "It's other types");
            if (checkTime < wxTimeTaps.length) {
                timeTap = wxTimeTaps[checkTime];
            } else {
                // The two tables have the same length, so this index picks wxTimeTaps' last entry,
                // 5000 ms.
                timeTap = wxTimeTaps[aliTimeTaps.length - 1];
            }
        }
        LogMi.d(TAG, "timeTap=" + timeTap);
        return timeTap;
    }

}
