/*
 * Only the two-argument constructor exists, so the field is created by inflating a layout with
 * attributes.
 */
package com.lanmevex.cashier;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The cashier's amount field; the keypad's Logic edits it through a CalculatorEditable.Factory.
 */
public class PayEditText extends EditText {

    public PayEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
