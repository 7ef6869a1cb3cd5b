/*
 * A callback that a dialog fires on a button press, passing itself and the pressed view.
 */
package com.lanmevex.dialog;

import android.support.v4.app.DialogFragment;
import android.view.View;

public interface OnSaveClickListener {
    void onClick(DialogFragment dialog, View v);
}
