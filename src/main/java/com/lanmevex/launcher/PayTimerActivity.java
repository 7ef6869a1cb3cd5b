/*
 * Base activity for a payment screen: it polls an order until the server says it has ended,
 * reports success or failure, records the outcome and, on some devices, prints a receipt. onCreate
 * sends a user with no login info to MainActivity and builds the subclass layout through
 * initLayout only after that returns RESULT_OK. A subclass then calls startOrderTask, whose
 * OrderTimerTask posts results to mPrintHandler. handlePayStateCheck turns each result into
 * handlePaySuccess, handlePayWaiting or handlePayFailure, and stops polling once the order has
 * ended or the request or parsing fails. Printer status comes back through PrinterCallCack on the
 * same handler, and canExitPage, set when the order ends, decides whether Back leaves at once or
 * asks first.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.android.launcher2.LauncherApplication;
import com.bw.spdev.PosDevCallBackController;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.lanmevex.http.OrderDTO;
import com.lanmevex.http.OrderTimerTask;
import com.lanmevex.http.ResultBlockDTO;
import com.sunmi.common.AidlUtil;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.utils.LogMi;

import java.text.SimpleDateFormat;
import java.util.Timer;

import org.json.JSONException;

public abstract class PayTimerActivity extends AbstractTaskActivity {

    private static final String TAG ="PayTimerActivity";

    /** 轮询定时器。 */
    private Timer orderTimer = null;

    /** 延时任务，用户轮询订单支付。 */
    protected OrderTimerTask orderTimerTask;

    /**
     * Set only in the success branch of handlePayStateCheck, after handlePaySuccess has run, so
     * that callback still sees the previous value (null on the first success); printStr, queued
     * behind it on the handler, sees the new one.
     */
    protected CReqResultDTO payResultDTO ;

    /**
     * 是否可以推出页面，如果设置为false，则不能推出Activity。
     * 当且仅当 支付操作成功完成，或者用户主动取消操作时，都可以退出Activity。
     */
    protected boolean canExitPage = false;

    /**
     * Request code for the login screen started from onCreate; onActivityResult only reacts to
     * results carrying it.
     */
    private static final int REQ_4_LOGIN = 1001;
    /**
     * Set true whenever the user leaves through Back, directly or through the confirm button, and
     * reset to false in onCreate.
     */
    protected boolean pressedBack = false;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Action of the launching intent; START_4_OUTER_PAY makes the outcome be returned to the
     * caller as a "payresult" extra, 0 for success and 1 for failure.
     */
    protected String intentAction ;

    @Override
    public void onBackPressed() {
        // Before the order has ended, Back only asks for confirmation; confirming finishes the
        // activity, and onDestroy then stops the polling.
        if(canExitPage){
            pressedBack = true;
            super.onBackPressed();
        }else{
            final alert.BottomDialog dialog = new alert.BottomDialog(this,getString(R.string.back_3_cancel_pay));
            dialog.setConfirmBtn(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    pressedBack = true;
                    PayTimerActivity.this.finish();
                }
            }).setCancelBtn("", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

    }

    /**
     * 初始化布局内容。
     * 每个子类必须实现该方法来完成特定的初始化。
     */
    protected abstract void initLayout();

    /**
     * pos 机单据打印内容。
     */
    protected abstract void printStr();


    /**
     * With this false, the success path of handlePayStateCheck shows no dialog and does not call
     * finish itself.
     */
    protected boolean needShowSuccessDialog = true;


    /** 成功完成支付后的处理函数。 */
    protected abstract void handlePaySuccess(String resultMsg);

    /** 支付尚未完成时的处理函数。 */
    protected abstract void handlePayWaiting();

    /** 支付失败后的处理函数。 */
    protected abstract void handlePayFailure();
    /**
     * 获取操作的具体类型。
     * */
    protected abstract  String getOperationType();

    private static final int PRINTER_NOTIFY = 3214;
    /**
     * Asks the handler to run printStr on its own thread; sent after a successful payment, from
     * the no-paper dialog, and 105 seconds after an overheat status.
     */
    private static final int PRINTER_PRINT_COMMAND = 3215;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. OrderTimerTask's PAY_STATE_CHECK codes are what the task posts and what
     * cancelTimerTask removes. PRINTER_NOTIFY carries the printer status in arg1.
     */
    protected Handler mPrintHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // onDestroy drops what is queued; a poll result still in flight then is dropped here.
            if (isDestroyed()) {
                return;
            }
            switch (msg.what){
                // 订单查询结果
                case OrderTimerTask.PAY_STATE_CHECK:
                    handlePayStateCheck((ResultBlockDTO) msg.obj);
                    break;
                // 订单查询超时
                case OrderTimerTask.PAY_STATE_CHECK_AUTO_CANCEL:
                    LogMi.w(TAG,"Timeout, task has cancel!");
                    break;
                case PRINTER_NOTIFY:
                    handlePrintResult(msg.arg1);
                    break;
                case PRINTER_PRINT_COMMAND:
                    printStr();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Prints content, then the QR code, then calls print3Line; with print method 2 it blocks the
     * calling thread for 3000 ms, reinitialises the printer and prints the same receipt a second
     * time.
     */
    protected void doPrint(String content , String qrCode){
        AidlUtil.getInstance().printText(content, 24, false, false);
        AidlUtil.getInstance().printQr(qrCode, 8, 3);
        AidlUtil.getInstance().print3Line();

        // 打印方式为 2 时打印两份
        if(SharedPrefHelper.getCurrentPrintMethod() == 2){
            try {
                // An interrupt only ends the wait early; the second copy is still printed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                LogMi.e(TAG, "doPrint, InterruptedException!", e);
            }

            AidlUtil.getInstance().initPrinter();
            AidlUtil.getInstance().printText(content, 24, false, false);
            AidlUtil.getInstance().printQr(qrCode, 8, 3);
            AidlUtil.getInstance().print3Line();
        }
    }

    /**
     * Maps the status from PRINTER_NOTIFY.arg1 to feedback: -40001, -40004 and -40005 show an
     * error dialog naming the code, -40002 shows a dialog whose button reprints, -40003 shows a
     * message and schedules a reprint, and 0 shows a success dialog that finishes the activity.
     * Any other value is ignored.
     */
    private void handlePrintResult(int arg){
        switch(arg) {
            case -40001:
               Log.e(TAG, "RET_PRINTER_ERR_COMERR");
                DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.print_error_type, arg));
                break;

            case -40002:
                Log.e(TAG, "RET_PRINTER_ERR_NOPAPER");
                final BottomDialog noPaperDialog = new BottomDialog(this, getString(R.string.prompt_testing_nopape));
                noPaperDialog.setConfirmBtn(getString(R.string.prompt_testing_loadpape), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Posting instead of calling printStr keeps the reprint on the handler
                        // thread and lets this click handler return first.
                        PayTimerActivity.this.mPrintHandler.sendEmptyMessage(PRINTER_PRINT_COMMAND);
                        noPaperDialog.dismiss();
                    }
                });

                noPaperDialog.show();
                break;
            case -40003:
                Log.e(TAG, "RET_PRINTER_ERR_HT");
                // 105 * 1000L is 105000 ms, so the receipt is printed again after 105 seconds with
                // no user action; onDestroy removes this message if the activity ends first.
                mPrintHandler.sendEmptyMessageDelayed(PRINTER_PRINT_COMMAND, 105 * 1000L);
                DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.print_too_hot,arg));
                break;
            case -40004:
                Log.e(TAG, "RET_PRINTER_ERR_BMPLOST");
                DialogHelper.showSimpleMessageDialog(this, "",getString(R.string.print_error_type,arg));
                break;

            case -40005:
                Log.e(TAG, "RET_PRINTER_ERR_OTHER");
                DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.print_error_type, arg));
                break;

            // This dialog is separate from the one shown by handlePayStateCheck; its confirm
            // button also finishes the activity.
            case 0:
                Log.d(TAG, "OK");

                final BottomDialog successDialog = new BottomDialog(this,getString(R.string.pay_money_success));
                successDialog.setConfirmBtn(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        successDialog.dismiss();
                        PayTimerActivity.this.finish();
                    }
                });
                successDialog.show();
                break;
        }
    }

    /**
     * Does no UI work itself: it forwards each status to mPrintHandler as PRINTER_NOTIFY, so
     * handlePrintResult runs on the handler's thread, and it always returns 0.
     */
    public class PrinterCallCack extends PosDevCallBackController{

        @Override
        public int onPrinterPrint(int status) {
            Log.e(TAG,"status="+status);
            Message message = new Message();
            message.what = PRINTER_NOTIFY;
            message.arg1 = status ;
            mPrintHandler.sendMessage(message);
            return 0;
        }
    }

    /**
     * Handles one poll result. A failed request shows the HTTP error and stops polling. Otherwise
     * the body is parsed into CReqResultDTO; while isIsend() is false only handlePayWaiting runs
     * and polling goes on. Once the order has ended, success or failure is handled, polling stops,
     * and the raw result is appended to persistDomains with the operation type and class name. A
     * JSON parse error also stops polling and records the error message.
     */
    protected void handlePayStateCheck(ResultBlockDTO blockDTO) {
        if (blockDTO.isRequestResult()) {
            LogMi.w(TAG, "login result:" + blockDTO.getResultFromServer());
            try {
                CReqResultDTO orderResultDTO = new CReqResultDTO(blockDTO.getResultFromServer());
                LogMi.w(TAG, "" + orderResultDTO);
                if (orderResultDTO.isIsend()) {
                    // Set before the callbacks, so from here on Back leaves without asking.
                    canExitPage = true;

                    if (orderResultDTO.isResultTrue()) {
                        handlePaySuccess(orderResultDTO.getResultMsg());
                        payResultDTO = orderResultDTO ;

                        if(LauncherApplication.getDefaultApplication().isSunmiPos()){
                            // Queued rather than run inline, so printStr runs after this method
                            // returns and after payResultDTO has been set below.
                            mPrintHandler.sendEmptyMessage(PRINTER_PRINT_COMMAND);

                        }
                        Log.i(TAG,"is sunmi pos="+LauncherApplication.getDefaultApplication().isSunmiPos());

                        if(needShowSuccessDialog){
                            final BottomDialog dialog = new BottomDialog(PayTimerActivity.this,getString(R.string.pay_money_success));
                            dialog.setConfirmBtn(getString(R.string.confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    // For an outside caller, payresult 0 is returned with
                                    // RESULT_OK just before finishing.
                                    if(StringUtils.hasText(intentAction) && "START_4_OUTER_PAY".equals(intentAction)){
                                        Intent data = new Intent();
                                        data.putExtra("payresult", 0);
                                        PayTimerActivity.this.setResult(RESULT_OK, data);
                                    }

                                    PayTimerActivity.this.finish();
                                }
                            });
                            dialog.show();
                        }


                    } else {
                        DialogHelper.showSimpleMessageDialog(PayTimerActivity.this, "", orderResultDTO.getResultMsg());
                        handlePayFailure();

                        // An outside caller gets payresult 1, also under RESULT_OK, and the
                        // activity finishes at once; other callers stay on the screen behind the
                        // message dialog.
                        if(StringUtils.hasText(intentAction) && "START_4_OUTER_PAY".equals(intentAction)){
                            Intent data = new Intent();
                            data.putExtra("payresult", 1);
                            PayTimerActivity.this.setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                    // Cancelling also removes poll results already queued on the handler, so no
                    // later result for this ended order reaches this method.
                    cancelTimerTask();
                    persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(),this.getClass().getName() , blockDTO.getResultFromServer(), ""));
                } else {
                    LogMi.i(TAG, "pay uncomplete, please waiting");
                    handlePayWaiting();
                }

            } catch (JSONException e) {
                DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                cancelTimerTask();
                LogMi.w(TAG, "pay result=json parse error, task has cancel! " + e.getMessage());
                persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(),this.getClass().getName() , blockDTO.getResultFromServer(), e.getMessage()));
            }
        } else {
            DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
            cancelTimerTask();
            // The failed result object's toString() is recorded in place of a server response.
            persistDomains.add(LauncherHelper.generateOperationDomain(getOperationType(),this.getClass().getName() , blockDTO.toString(), ""));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initLayout, so subclasses already have intentAction there.
        intentAction = getIntent().getAction();

        // Without user info the layout is not built yet; onActivityResult builds it after the
        // login returns RESULT_OK and finishes this activity if the login is cancelled.
        if(LauncherApplication.getDefaultApplication().getUserInfo() == null){
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivityForResult(intent, REQ_4_LOGIN);
        }else{
            initLayout();
        }

        pressedBack = false;

        // The printer is initialised on each creation when isSunmiPos() is true, the same check
        // that gates printing after a successful payment.
        if(LauncherApplication.getDefaultApplication().isSunmiPos()){
            AidlUtil.getInstance().initPrinter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG , "requestCode: " + requestCode + " resultCode=" + resultCode + " data=" + data);
        if (resultCode == RESULT_OK && requestCode == REQ_4_LOGIN) {
            initLayout();
        }else if(resultCode == RESULT_CANCELED && requestCode == REQ_4_LOGIN){
            finish();
        } else {
            // Results for any other request code go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 开始轮询订单的支付结果。
     */
    protected void startOrderTask(OrderDTO curOrderDTO) {
        LogMi.i(TAG, "startOrderTask。。。。。。");
        // Cancelling first means that only one timer and one task poll at a time when a new order
        // starts.
        cancelTimerTask();

        /**
         * 查詢 订单 的结果。
         * **/
        orderTimer = new Timer();
        LogMi.i(TAG, "use scan pay method!");
        // The task posts its results to mPrintHandler, which passes them to handlePayStateCheck.
        orderTimerTask = new OrderTimerTask(mPrintHandler, curOrderDTO);
        // First poll after OrderTimerTask.START_DELAY, then one every TASK_PERIOD, run on the
        // Timer's own thread.
        orderTimer.schedule(orderTimerTask, OrderTimerTask.START_DELAY, OrderTimerTask.TASK_PERIOD);
    }

    /**
     * Each step checks for null first, so repeated calls do nothing more.
     */
    protected void cancelTimerTask() {
        LogMi.i(TAG, "cancelTimerTask......");
        if (orderTimer != null) {
            orderTimer.cancel();
            orderTimer = null;
        }

        if (orderTimerTask != null) {
            // Results posted but not yet handled are dropped, and the task is detached from the
            // handler before it is cancelled.
            mPrintHandler.removeMessages(OrderTimerTask.PAY_STATE_CHECK);
            mPrintHandler.removeMessages(OrderTimerTask.PAY_STATE_CHECK_AUTO_CANCEL);

            orderTimerTask.setHandler(null);
            orderTimerTask.cancel();
            orderTimerTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only the timer and the task are stopped here; clearing the handler below covers anything
        // they had already posted.
        if (orderTimer != null) {
            orderTimer.cancel();
            orderTimer = null;
        }
        if (orderTimerTask != null) {
            orderTimerTask.cancel();
            orderTimerTask = null;
        }
        // Queued poll results and a delayed reprint must not reach the finished activity.
        mPrintHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
