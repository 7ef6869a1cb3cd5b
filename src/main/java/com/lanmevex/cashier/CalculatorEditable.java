/*
 * Text storage for the amount field that passes every edit through Logic before applying it. The
 * Factory gives each new CalculatorEditable the same Logic, and replace asks that Logic, insertion
 * by insertion, whether to edit in place or start over.
 */
package com.lanmevex.cashier;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * Text of the amount field. Every insertion is offered to Logic first: when Logic does not accept
 * it (after an error, or when the text is the last result, e.g. the empty field), Logic is reset
 * and the typed text replaces the whole field. A second decimal point in one number is dropped.
 */
class CalculatorEditable extends SpannableStringBuilder {

    private final Logic mLogic;

    private CalculatorEditable(CharSequence source, Logic logic) {
        super(source);
        mLogic = logic;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        // Deletions have an empty source range, so they skip Logic and always go through.
        if (tbend > tbstart) {
            String delta = tb.subSequence(tbstart, tbend).toString();
            if (!mLogic.acceptInsert(delta)) {
                mLogic.cleared();
                // Widening the range to the whole text makes the typed text replace everything,
                // after Logic has been reset.
                start = 0;
                end = length();
            } else if (".".equals(delta) && numberHasDot(start, end)) {
                return this;
            }
        }
        return super.replace(start, end, tb, tbstart, tbend);
    }

    /**
     * Whether the number around the range [start, end) (up to the nearest operators) already has
     * a decimal point outside that range.
     */
    private boolean numberHasDot(int start, int end) {
        for (int i = start - 1; i >= 0 && !Logic.isOperator(charAt(i)); i--) {
            if (charAt(i) == '.') {
                return true;
            }
        }
        // The forward scan catches a dot to the right of the cursor, as when typing into the
        // middle of a number.
        for (int i = end; i < length() && !Logic.isOperator(charAt(i)); i++) {
            if (charAt(i) == '.') {
                return true;
            }
        }
        return false;
    }

    /**
     * An EditText given this factory stores its text in a CalculatorEditable, so every edit
     * reaches the shared Logic.
     */
    public static class Factory extends Editable.Factory {

        private final Logic mLogic;

        public Factory(Logic logic) {
            mLogic = logic;
        }

        @Override
        public Editable newEditable(CharSequence source) {
            return new CalculatorEditable(source, mLogic);
        }
    }
}
