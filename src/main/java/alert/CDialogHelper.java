package alert;

import com.common.DialogHelper;

/**
 * The common library's name for DialogHelper; callers use its static showSimpleMessageDialg.
 */
public class CDialogHelper extends DialogHelper {
}
