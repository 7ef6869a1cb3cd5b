package alert;

import com.common.DialogHelper;

/**
 * The common library's name for DialogHelper; callers use its static showSimpleMessageDialog.
 */
public class CDialogHelper extends DialogHelper {
}
