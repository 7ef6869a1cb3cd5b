/*
 * Reuses BottomDialog's show and dismiss plumbing for a form with a title and two text fields,
 * which are read back with getInputMsg1 and getInputMsg2 after the user confirms. The constructor
 * bypasses the parent's layout and builds its own dialog and view. dismiss() first closes the soft
 * keyboard so it does not stay on screen after the dialog goes.
 */
package alert;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welnerel.commonlibrary.R;

/**
 * 底部两栏输入框: a title (the message line) and two labelled input fields.
 */
public class BottomInputMoreDialog extends BottomDialog {

    private final TextView label1;
    private final TextView label2;
    private final EditText input1;
    private final EditText input2;

    public BottomInputMoreDialog(Context context, String message) {
        // The one-argument constructor leaves every view field to this class, so bottm_dialog is
        // never inflated.
        super(context);

        tipBuilder = new AlertDialog.Builder(context);
        tipDialog = tipBuilder.create();

        rootLayout = LayoutInflater.from(context).inflate(R.layout.bottm_input_more_dialog, null);
        // Only the cancel button is hidden; the confirm button keeps the visibility the layout
        // gives it.
        rootLayout.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        messageTxt = (TextView) rootLayout.findViewById(R.id.message);
        label1 = (TextView) rootLayout.findViewById(R.id.label1);
        label2 = (TextView) rootLayout.findViewById(R.id.label2);
        input1 = (EditText) rootLayout.findViewById(R.id.input_msg1);
        input2 = (EditText) rootLayout.findViewById(R.id.input_msg2);
        messageTxt.setText(message);
    }

    @Override
    public void show() {
        tipDialog.show();
        // Applied on every show, so an earlier setCanceledOnTouchOutside(true) is overwritten; a
        // call made after show() holds until the next show.
        tipDialog.setCanceledOnTouchOutside(false);

        // That flag keeps the window from taking soft-keyboard input; clearing it lets the two
        // EditTexts raise the keyboard.
        tipDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Window window = tipDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = context.getResources().getDimensionPixelOffset(R.dimen.bottom_dialog_height1);
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        window.setContentView(rootLayout);
    }

    public void setTitle(String title) {
        messageTxt.setText(title);
    }

    public void setAreaInput1(String label, String text, int inputType) {
        label1.setText(label);
        input1.setInputType(inputType);
        input1.setText(text);
    }

    public void setAreaInput2(String label, String text, int inputType) {
        label2.setText(label);
        input2.setInputType(inputType);
        input2.setText(text);
    }

    public EditText getInput2() {
        return input2;
    }

    public String getInputMsg1() {
        return input1.getText().toString();
    }

    public String getInputMsg2() {
        return input2.getText().toString();
    }

    @Override
    public void dismiss() {
        // Done before super.dismiss() while input1 is still attached, so its window token is
        // valid; any failure is only logged and the dialog still closes.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }
}
