/*
 * A plain AlertDialog with a ProgressBar as its view, built through its own small Builder, which
 * only carries an optional message resource.
 */
package alert;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The "please wait" dialog: a spinning progress bar under the message. The message can be changed
 * with setMessage while the dialog is reused.
 */
public class HuzAlertDialog extends AlertDialog {

    protected HuzAlertDialog(Context context) {
        super(context);
        setView(new ProgressBar(context));
    }

    public static class Builder {

        private final Context context;
        private CharSequence message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int messageId) {
            // getText keeps any styling of the string resource, as a CharSequence.
            message = context.getText(messageId);
            return this;
        }

        public HuzAlertDialog create() {
            HuzAlertDialog dialog = new HuzAlertDialog(context);
            // Without setMessage on the builder the dialog has no message, only the progress bar.
            if (message != null) {
                dialog.setMessage(message);
            }
            return dialog;
        }
    }
}
