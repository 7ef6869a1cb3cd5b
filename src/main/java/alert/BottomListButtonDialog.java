/*
 * Reuses BottomDialog's show and dismiss around a layout of five preset buttons, each revealed and
 * wired on demand.
 */
package alert;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welnerel.commonlibrary.R;

/**
 * Bottom dialog with a column of up to five buttons (layout bottm_list_btn_dialog). All start
 * hidden; showButton(index, ...) shows the button at that index (0 = the first).
 */
public class BottomListButtonDialog extends BottomDialog {

    /**
     * A position in this array is the index showButton takes; valid indexes are 0 to 4, and others
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] BUTTON_IDS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};

    public BottomListButtonDialog(Context context) {
        super(context);
        tipBuilder = new AlertDialog.Builder(context);
        tipDialog = tipBuilder.create();
        rootLayout = LayoutInflater.from(context).inflate(R.layout.bottm_list_btn_dialog, null);
    }

    public void showButton(int index, String text, View.OnClickListener listener) {
        Button button = (Button) rootLayout.findViewById(BUTTON_IDS[index]);
        button.setText(text);
        // The listener is set as it is, so unlike BottomDialog's buttons a click never closes the
        // dialog unless the listener calls dismiss().
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
