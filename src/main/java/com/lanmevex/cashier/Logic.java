/*
 * Turns the amount typed into an EditText into a payment launch: a card-payment intent, an in-app
 * payment screen, or a scan-to-pay screen. Before launching, each path checks the display for an
 * empty or zero amount, and onEnter and onScan also check it against a shop balance. Editing goes
 * through insert, acceptInsert and onDelete, which cap input at two decimal places and use mResult
 * and mIsError to decide whether a delete removes one character or clears the display. Delete-mode
 * changes are pushed to the Listener, so setListener must run before anything that changes the
 * mode. shoper_money is read here as the balance but never assigned in this class.
 */
package com.lanmevex.cashier;

import alert.BottomDialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dtr.zbar.scan.R;
import com.lanmevex.code2d.Code2dPayActivity;
import com.lanmevex.db.bclienTool.BksqlTool;
import com.lanmevex.launcher.PayActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welnerel.utils.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Logic for calculator UI.
 */
class Logic {

    /**
     * Compared with the display text by acceptInsert and onDelete; in this class it is only ever
     * reset to the empty string.
     */
    private String mResult = "";

    public static final int DELETE_MODE_BACKSPACE = 0;
    public static final int DELETE_MODE_CLEAR = 1;

    private Listener mListener;

    /**
     * Balance as a decimal string, parsed with BigDecimal in shoperMoneyCheck; null or empty skips
     * the balance check.
     */
    public String shoper_money;

    private static final String INFINITY = "Infinity";
    private static final String INFINITY_UNICODE = "\u221e";
    private static final String NAN = "NaN";
    // Contextual information required for handling screen update
    private boolean mIsError = false;
    /**
     * Used as the field width of the %g pattern in tryFormattingWithPrecision.
     */
    private int mLineLength = 0;
    private Context mContext;
    private final String mErrorString;

    private int mDeleteMode = DELETE_MODE_BACKSPACE;

    private Set<Map.Entry<String, String>> mTranslationsSet;

    private EditText mDisplay;

    /**
     * Reads the error string from resources once, so the context must already have resources
     * available.
     */
    Logic(Context context, EditText display) {
        mContext = context;
        mErrorString = mContext.getResources().getString(R.string.error);
        mDisplay = display;

    }

    /**
     * Unlike onEnter, this path does no balance check. An empty display shows a dialog. A lone "."
     * becomes "0.00", parses to 0 and shows the zero-amount dialog.
     */
    public void onBank(){
        if (mDisplay.getText().toString().equals("")) {
            showMoneyEmpty();
        } else {

            String  money = mDisplay.getText().toString();
            if(money.equals(".")){
                money = "0.00";
            }
            float value = 0;
            if (StringUtils.hasText(money)) {
                value = Float.parseFloat(money);
            }
            if (value > 0) {

                Intent intent = new Intent("sunmi.payment.L3");
                // The amount is sent as a long in hundredths. For example, "12.34" parses to a
                // float of about 12.34000015; times 100d that is about 1234.00002, which rounds to
                // 1234.
                intent.putExtra("amount", Math.round(value * 100d));  //必填(long)
                intent.putExtra("transType",  0);    // 0-消费
                intent.putExtra("transId", "sunmi.pay"); //选填, 透传字段
                intent.putExtra("paymentType", 0); // 0-card，1-code
                intent.putExtra("oriVoucherNo", ""); //撤销时可能需要，选填
                intent.putExtra("oriReferenceNo", ""); //撤销时可能需要，选填
                intent.putExtra("appId", mContext.getPackageName());
                // If no activity handles the action, startActivity throws and a toast is shown
                // instead. Any Exception is caught here.
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getString(com.lanmevex.launcher.R.string.unsupport_bank_pay), 2000).show();
                }
            }else{
                showMoneyZero();
            }
            // The display is cleared after both the launch branch and the zero branch.
            mDisplay.setText("");
        }



    }

    /**
     * A one-button dialog whose button only dismisses it. showMoreMoney and showMoneyZero follow
     * the same pattern.
     */
    private void showMoneyEmpty() {
        final BottomDialog dialog = new BottomDialog(mContext, mContext.getString(R.string.money_is_empty));
        dialog.setConfirmBtn(mContext.getString(com.viewpagerindicator.R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*
    *
    * 支付的金额不能大于商家账户余额
    * */
    private void showMoreMoney() {
        final BottomDialog dialog = new BottomDialog(mContext, mContext.getString(com.lanmevex.launcher.R.string.money_is_more));
        dialog.setConfirmBtn(mContext.getString(com.viewpagerindicator.R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The listener is notified only on an actual change, so repeated calls with the same mode are
     * silent. mListener must be set by then.
     */
    public void setDeleteMode(int mode) {
        if (mDeleteMode != mode) {
            mDeleteMode = mode;
            mListener.onDeleteModeChange();
        }
    }

    public int getDeleteMode() {
        return mDeleteMode;
    }

    void setLineLength(int nDigits) {
        mLineLength = nDigits;
    }

    /**
     * Returns true when the cursor is already at the edge in the requested direction: start for
     * left, end for right.
     */
    boolean eatHorizontalMove(boolean toLeft) {
        int cursorPos = mDisplay.getSelectionStart();
        return toLeft ? cursorPos == 0 : cursorPos >= mDisplay.length();
    }

    private String getText() {
        return mDisplay.getText().toString();
    }

    /**
     * The check looks at the whole text, not at the cursor. "12.3" has point 2 and length 4, which
     * is not above 4, so the insert proceeds. "12.34" has length 5, so every further insert is
     * refused wherever the cursor sits.
     */
    void insert(String delta) {
        int cursor = mDisplay.getSelectionStart();
        String text=mDisplay.getText().toString();
        int point=text.indexOf(".");
        int length=text.length();

        if (point!=-1&&length> (point+2)){//小数点之后只有两位数
            return;
        }
        mDisplay.getText().insert(cursor, delta);
        setDeleteMode(DELETE_MODE_BACKSPACE);
    }

    public void onTextChanged() {
        setDeleteMode(DELETE_MODE_BACKSPACE);
    }

    public void resumeWithHistory() {
        clearWithHistory(false /* animate */);
    }

    private void clearWithHistory(boolean animate) {



    }

    /**
     * Resets the text and cursor, then resets the logic state through cleared.
     */
    private void clear(boolean animate) {

        mDisplay.setText("");
        mDisplay.setSelection(0);

        cleared();
    }

    /**
     * Resets the result and error state and returns to backspace mode, which may notify the
     * listener.
     */
    void cleared() {
        mResult = "";
        mIsError = false;
        updateHistory();
        setDeleteMode(DELETE_MODE_BACKSPACE);
    }


    boolean acceptInsert(String delta) {
        boolean result = true;

		    /* Reject input after an error, and reject non-operators typed at the
		     * end of a text that equals the last result.
			 */
        final String text = getText();
        if (mIsError
                || (mResult.equals(text) && !isOperator(delta)
                && mDisplay.getSelectionStart() == text.length())) {
            result = false;
        }
        return result;
    }

    /**
     * The branch depends on whether the display differs from mResult and no error is set. A
     * regular delete sends a DEL key event, so the EditText removes the character before the
     * cursor as a real key press would. Otherwise the whole display is cleared.
     */
    void onDelete() {
        final String text = getText();
        if (!text.equals(mResult) && !mIsError) {
            /* Modify the view, since this is a regular deletion */
            mDisplay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            mResult = "";
        } else {
            /* This is not a regular deletion, so clear everything */
            clear(false);
        }
    }

    /**
     * The flag passed to clear only reports whether the current mode is DELETE_MODE_CLEAR.
     */
    void onClear() {
        clear(mDeleteMode == DELETE_MODE_CLEAR);
    }

    /**
     * Applies only when both the shop name and shoper_money are non-empty; an empty display or a
     * lone "." counts as zero, as onEnter and start4ScanPay read it. An amount equal to the
     * balance passes; a larger one shows the dialog and returns false.
     */
    private boolean shoperMoneyCheck() {

        if ((BksqlTool.shoperName != null && !BksqlTool.shoperName.equals(""))
                && (shoper_money != null && !shoper_money.equals(""))) {

            BigDecimal  balance = new BigDecimal(shoper_money);
            String money = getText();
            // new BigDecimal throws NumberFormatException if either shoper_money or the display
            // text is not numeric.
            int cmp = balance.compareTo(  new BigDecimal(money.equals("") || money.equals(".") ? "0" : money));
            // BigDecimal.compareTo returns -1, 0 or 1, so -1 means the balance is below the
            // amount. For example, balance "50" against "50.01" fails here.
            if(cmp == -1){
                showMoreMoney();
                return false;
            }
        }
        return true;
    }


    /**
     * Builds a WeChat open SDK request to launch a mini program and sends it. The boolean from
     * sendReq is not checked.
     */
    void onSmile() {

        String appId = "YOUR_WECHAT_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        req.miniprogramType = 0;
        api.sendReq(req);
    }

    /**
     * Order matters: the empty check comes first, then the balance check, then the zero check.
     * When the balance check fails, the display is left untouched so the amount can be edited.
     */
    void onEnter() {

        if (mDisplay.getText().toString().equals("")) {
            showMoneyEmpty();
        } else {

            if(shoperMoneyCheck()){

                String  money = mDisplay.getText().toString();
                if(money.equals(".")){
                    // "." becomes 0.0, so value stays 0 and the zero-amount dialog is shown.
                    money = "0.0";
                }
                float value = 0;
                if (StringUtils.hasText(money)) {
                    value = Float.parseFloat(money);
                }
                if (value > 0) {

                    Intent intent = new Intent(mContext, PayActivity.class);
                    // Unlike onBank, this passes the float amount unscaled.
                    intent.putExtra("amount", value);
                    mContext.startActivity(intent);
                    // The statistics event is recorded only when the payment screen is actually
                    // started.
                    StatService.onEvent(mContext, "bePayId", "bePayLabel", 1); // 二维码收款功能的点击次数
                }else{
                    showMoneyZero();
                }
                mDisplay.setText("");
            }

        }
    }

    private void showMoneyZero() {
        final BottomDialog dialog = new BottomDialog(mContext, mContext.getString(R.string.money_is_zero));
        dialog.setConfirmBtn(mContext.getString(com.viewpagerindicator.R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * There is no empty or zero check on this path. An empty display passes the balance check as
     * zero and opens the scan screen with amount 0.
     */
    void onScan() {
        if(shoperMoneyCheck()){

            String  money = mDisplay.getText().toString();
            start4ScanPay(money);
        }
    }

    /**
     * "" is rejected by StringUtils.hasText, so money stays 0, and "." is mapped to 0.0.
     * Float.parseFloat throws on any other non-numeric text. FLAG_ACTIVITY_CLEAR_TOP reuses an
     * existing Code2dPayActivity in the task and finishes the activities above it.
     */
    public void start4ScanPay(String amount) {
        if (amount.equals(".")) {
            amount = "0.0";
        }
        float money = 0;
        if (StringUtils.hasText(amount)) {
            money = Float.parseFloat(amount);
        }
        Intent it = new Intent();
        it.setClass(mContext, Code2dPayActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("amount", money);
        mContext.startActivity(it);
        mDisplay.setText("");
        StatService.onEvent(mContext, "scanPayId", "scanPayLabel", 1); // 主界面扫码收款功能的点击次数
    }

    void onUp() {
    }

    void onDown() {
    }

    /**
     * Invoked whenever the expression or result is updated
     */

    void updateHistory() {

    }

    /**
     * Maps a display string to its math string; pairs that are textually equal are skipped.
     */
    private void addTranslation(HashMap<String, String> translationMap,
                                int displayStringResId, int mathStringResId) {
        Resources r = mContext.getResources();
        String displayString = r.getString(displayStringResId);
        String mathString = r.getString(mathStringResId);
        // Don't add strings that have identical display and math strings
        if (!TextUtils.equals(displayString, mathString)) {
            translationMap.put(displayString, mathString);
        }
    }

    /**
     * For example, with mLineLength 10 and precision 6, 2.0 formats as "   2.00000". Trailing
     * zeros are stripped to "   2.", then the lone separator is dropped, giving "   2". For 1.5e-5
     * the text is "1.50000e-05". Its exponent parses to -5, the mantissa becomes "1.5", and the
     * result is "1.5e-5".
     */
    private String tryFormattingWithPrecision(double value, int precision) {

        String result = String.format(Locale.US, "%" + mLineLength + "." + precision + "g", value);
        if (result.equals(NAN)) {
            mIsError = true;
            result = mErrorString;
        } else {
            String exponentPart = null;

            /* Remove exponent part before fixing zeros, and reattach it at the end */
            final int index = result.indexOf('e');
            if (index != -1) {
                exponentPart = result.substring(index + 1);
                if (exponentPart.startsWith("+")) {
                    exponentPart = exponentPart.substring(1);
                }
                // Integer.parseInt normalises the exponent text, for example "05" to "5" and "-05"
                // to "-5".
                exponentPart = String.valueOf(Integer.parseInt(exponentPart));
                result = result.substring(0, index);
            }

            int cutPoint = result.indexOf('.');
            if (cutPoint == -1) {
                cutPoint = result.indexOf(',');
            }
            if (cutPoint != -1) {
                /* Strip end zeros */
                while (result.length() > 0 && result.endsWith("0")) {
                    result = result.substring(0, result.length() - 1);
                }
                if (result.length() == cutPoint + 1) {
                    result = result.substring(0, result.length() - 1);
                }
            }

            if (exponentPart != null) {
                result += "e" + exponentPart;
            }
        }
        return result;
    }

    /**
     * True only for a single-character string that is one of the operators below.
     */
    static boolean isOperator(String text) {
        return text.length() == 1 && isOperator(text.charAt(0));
    }

    static boolean isOperator(char c) {
        // The set holds plus, the Unicode minus sign, the multiplication and division signs, slash
        // and asterisk. The ASCII hyphen is not included.
        final String operators = "+" + MINUS + "\u00d7\u00f7/*";
        return operators.indexOf(c) != -1;
    }

    /**
     * This is the Unicode minus sign (U+2212), a different character from the ASCII '-'.
     */
    static final char MINUS = '\u2212';

    public static final String MARKER_EVALUATE_ON_RESUME = "?";

    public interface Listener {
        void onDeleteModeChange();
    }

    private static final int ROUND_DIGITS = 1;
}
