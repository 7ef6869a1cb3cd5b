package com.lanmevex.cashier;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import com.lanmevex.launcher.R;
import com.welnerel.commonlibrary.views.TopBar;

/**
 * Standalone screen for the amount-entry keypad; the keypad, its listener and the field's editable
 * all share one Logic.
 */
public class CashierActivity extends Activity {

    private TopBar topBar;
    private PayEditText moneyAmount;
    private Logic mLogic;
    /**
     * Has no handler until setupViews passes it mLogic, so it must not receive clicks before that.
     */
    EventListener mListener = new EventListener();

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise
     *                           it is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.lamic_cashier_main);
        setupViews();
    }

    private void setupViews() {

        topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.getLeftButton().setBackgroundResource(R.color.transparent);
        topBar.setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topBar.setTitle(R.string.cashier);

        moneyAmount = (PayEditText) findViewById(R.id.money_amount);
        // Logic is created before the listener and the editable factory are given it, so both
        // forward input to this same instance.
        mLogic = new Logic(this, moneyAmount);
        mListener.setHandler(mLogic);
        Editable.Factory factory = new CalculatorEditable.Factory(mLogic);
        moneyAmount.setEditableFactory(factory);
    }
}
