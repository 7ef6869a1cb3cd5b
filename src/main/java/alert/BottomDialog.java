/*
 * Builds a bottom-anchored AlertDialog whose whole window content is one inflated layout held in
 * rootLayout. The two-argument constructor creates the dialog and inflates the view. The setters
 * then change views inside rootLayout directly, so they work both before and after show(). show()
 * attaches rootLayout to the window and sizes it, and dismiss() is the single exit that the button
 * handlers and subclasses route through. Subclasses must assign tipDialog, rootLayout and
 * messageTxt before any other method is called, because every method reads them without checks.
 */
package alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welnerel.commonlibrary.R;

/**
 * Message dialog at the bottom of the screen (layout bottm_dialog). Both buttons start hidden;
 * setConfirmBtn / setCancelBtn show them. An empty label means the default one ("确定" / "取消").
 * Without a listener the button only closes the dialog; a listener replaces that, so the dialog
 * stays open unless the listener (or dismissOnClick) closes it.
 */
public class BottomDialog {

    protected Context context;
    protected AlertDialog.Builder tipBuilder;
    /**
     * Created empty from tipBuilder; it receives rootLayout as its content only inside show().
     */
    protected AlertDialog tipDialog;
    protected View rootLayout;
    protected TextView messageTxt;

    /**
     * For subclasses, which build tipBuilder, tipDialog, rootLayout and messageTxt themselves.
     */
    public BottomDialog(Context context) {
        this.context = context;
    }

    public BottomDialog(Context context, String message) {
        this(context);
        tipBuilder = new AlertDialog.Builder(context);
        tipDialog = tipBuilder.create();

        // Inflated with no parent, so the root view's own layout_ size attributes are not applied;
        // show() sets the window size instead.
        rootLayout = LayoutInflater.from(context).inflate(R.layout.bottm_dialog, null);
        // Hidden here so that a dialog on which neither setConfirmBtn nor setCancelBtn is called
        // shows the message alone.
        rootLayout.findViewById(R.id.dialog_ok).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        messageTxt = (TextView) rootLayout.findViewById(R.id.message);
        messageTxt.setText(message);
    }

    /**
     * The window size, gravity and content are set after show(), because AlertDialog installs its
     * own content on first show and would overwrite an earlier setContentView.
     */
    public void show() {
        tipDialog.show();

        Window window = tipDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = context.getResources().getDimensionPixelOffset(R.dimen.bottom_dialog_height);
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        window.setContentView(rootLayout);
    }

    public void dismiss() {
        tipDialog.dismiss();
    }

    public void hide() {
        tipDialog.hide();
    }

    public boolean isShow() {
        return tipDialog.isShowing();
    }

    public BottomDialog setMessage(String message) {
        messageTxt.setText(message);
        return this;
    }

    public void setMessageTxtGravity(int gravity) {
        messageTxt.setGravity(gravity);
    }

    /**
     * Runs on a back press or an outside touch; closing through dismiss(), as the buttons do, does
     * not call it.
     */
    public void setCancelCallback(DialogInterface.OnCancelListener listener) {
        tipDialog.setOnCancelListener(listener);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        tipDialog.setCanceledOnTouchOutside(cancel);
    }

    public BottomDialog setConfirmBtn(String text, View.OnClickListener listener) {
        return setConfirmBtn(text, listener, false);
    }

    /**
     * @param dismissOnClick also close the dialog after the listener has run
     */
    public BottomDialog setConfirmBtn(String text, View.OnClickListener listener, boolean dismissOnClick) {
        initButton((Button) rootLayout.findViewById(R.id.dialog_ok), text, R.string.confirm,
                listener, dismissOnClick);
        return this;
    }

    public BottomDialog setCancelBtn(String text, View.OnClickListener listener) {
        // dismissOnClick is always false here, so a cancel listener must close the dialog itself.
        initButton((Button) rootLayout.findViewById(R.id.dialog_cancel), text, R.string.cancel,
                listener, false);
        return this;
    }

    private void initButton(Button button, String text, int defaultTextId,
                            final View.OnClickListener listener, final boolean dismissOnClick) {
        button.setVisibility(View.VISIBLE);
        // For example, null or "" on the confirm button shows R.string.confirm, while "OK" shows
        // "OK".
        button.setText(TextUtils.isEmpty(text) ? context.getString(defaultTextId) : text);
        // Each call replaces the previous click handler, so only the last listener passed for a
        // button runs.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Traced: with no listener the dialog closes at once; a listener with
                // dismissOnClick false leaves it open; with true, the listener runs first and then
                // dismiss().
                if (listener == null || dismissOnClick) {
                    dismiss();
                }
            }
        });
    }
}
