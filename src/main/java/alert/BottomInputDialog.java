/*
 * Builds a full-width dialog pinned to the bottom of the screen, showing a message and a single
 * text field. The constructor inflates the layout into fields inherited from BottomDialog. show()
 * then opens the AlertDialog, sizes its window and swaps in that layout. dismiss() hides the soft
 * keyboard before handing off to the parent.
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
 * 底部输入框
 */
public class BottomInputDialog extends BottomDialog {

    private static final String TAG = "BottomInputDialog";
    private final EditText messageInputTxt;

    public BottomInputDialog(Context context, String message) {

        super(context);

        tipBuilder = new AlertDialog.Builder(context) ;
        tipDialog = this.tipBuilder.create() ;

        rootLayout = LayoutInflater.from(context).inflate(R.layout.bottm_input_dialog, null );

        rootLayout.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        messageTxt = (TextView) rootLayout.findViewById(R.id.message);
        messageInputTxt = (EditText) rootLayout.findViewById(R.id.input_msg);
        messageTxt.setText(message);
    }

    @Override
    public void show() {

        tipDialog.show() ;
        tipDialog.setCanceledOnTouchOutside(false) ;

        // AlertDialog sets this flag when it holds no focusable view, which blocks the soft
        // keyboard for the EditText; clearing it after show() lets typing work.
        tipDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Window window = tipDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The height is a fixed dimension resource, not wrap_content, so the layout must fit
        // within it.
        lp.height = tipDialog.getContext().getResources().getDimensionPixelOffset(R.dimen.bottom_dialog_height) ;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        // Replaces the AlertDialog's default content with the inflated layout.
        window.setContentView(rootLayout);

    }

    public String getInputMsg(){

        return messageInputTxt.getText().toString() ;
    }

    public EditText getInputEdit(){

        return messageInputTxt ;
    }

    public void setInputTxtEnable(boolean enable){

        messageInputTxt.setEnabled(enable);
    }

    public void setInputTxt(String msg){

        messageInputTxt.setText(msg);
    }

    public void setInputHint(String msg){

        messageInputTxt.setHint(msg);
    }

    public void setInputType(int inputType){

        messageInputTxt.setInputType(inputType);
    }

    @Override
    public void dismiss() {

        try{

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // This runs before super.dismiss() so the EditText still has a window token to close
            // the keyboard against.
            imm.hideSoftInputFromWindow(messageInputTxt.getWindowToken(),0) ;
        }catch (Exception e){

            e.printStackTrace();
        }

        super.dismiss();
    }
}
