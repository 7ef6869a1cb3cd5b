/*
 * Common setup for dialog fragments. onCreate applies the no-title style and the cancel rule, and
 * subclasses override isForcedNotCanBack or call mOnSaveClickListener from their buttons.
 */
package com.lanmevex.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments: shown without a title, with a click hook
 * (OnSaveClickListener) for the subclass's buttons. A subclass that returns true from
 * isForcedNotCanBack cannot be closed with the back key or by touching outside.
 */
public class BaseDialog extends DialogFragment {

    protected OnSaveClickListener mOnSaveClickListener;

    public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {
        mOnSaveClickListener = onSaveClickListener;
    }

    protected boolean isForcedNotCanBack() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run in onCreate, before the dialog is built. Theme 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
        // For a DialogFragment, setCancelable(false) blocks both the back key and touches outside.
        setCancelable(!isForcedNotCanBack());
    }
}
