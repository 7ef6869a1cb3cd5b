/*
 * Routes on-screen keypad clicks, delete long-presses and hardware keys to the Logic set by
 * setHandler. setHandler must be called before any event arrives, because mHandler is used without
 * a null check.
 */
package com.lanmevex.cashier;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.lanmevex.launcher.R;

public class EventListener implements View.OnKeyListener, View.OnClickListener, View.OnLongClickListener {
    Logic mHandler;

    void setHandler(Logic handler) {
        mHandler = handler;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bank:
                mHandler.onBank();
                break;
            case R.id.smile:
                mHandler.onSmile();
                break;
            case R.id.scan:
                mHandler.onScan();
                break;
            case R.id.del:
                mHandler.onDelete();
                break;
            case R.id.clear:
                mHandler.onClear();
                break;
            case R.id.cashier:
                mHandler.onEnter();
                break;
            default: {
                // Any other ImageButton is treated as input, and its tag text is inserted. Tags of
                // two or more characters get "(" added, so a tag such as "sin" inserts "sin("
                // while "7" inserts "7". An empty tag is ignored.
                if (view instanceof ImageButton) {
                    String str = view.getTag().toString();
                    if (!str.isEmpty()) {
                        if (str.length() >= 2) {
                            str += "(";
                        }
                        mHandler.insert(str);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.del) {
            mHandler.onClear();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Keys are reported as consumed unless a horizontal move is declined or the key falls to
        // the last branch.
        boolean consumed = true;
        int action = event.getAction();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Whether the field also handles the move depends on eatHorizontalMove's answer.
            consumed = mHandler.eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // A string of characters in the KeyEvent is consumed without handling
        } else if (event.getUnicodeChar() == '=') {
            // Intercept the '=' key, as it's not mapped to KEYCODE_ENTER
            if (action == KeyEvent.ACTION_UP) {
                mHandler.onEnter();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (action == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        mHandler.onUp();
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        mHandler.onDown();
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        mHandler.onEnter();
                        break;
                }
            }
        } else {
            // Other keys are left to the field so the character is still typed, and Logic is told
            // on key-up of a printing key.
            if (event.isPrintingKey() && action == KeyEvent.ACTION_UP) {
                mHandler.onTextChanged();
            }
            consumed = false;
        }
        return consumed;
    }
}
