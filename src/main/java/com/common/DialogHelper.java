/*
 * Shows bottom-anchored message dialogs. showMessageDialog builds an AlertDialog around the
 * bottm_dialog layout and wires its OK and cancel buttons either to caller listeners or to plain
 * dismissal. The simple variants hand the message to BottomDialog. The two
 * showHttpErrorMessageDialog overloads map an error type of -1, -2 or -3 to a string resource and
 * show it through showSimpleMessageDialog.
 */
package com.common;

import alert.BottomDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dtr.zbar.scan.R;
import com.lanmevex.http.ResultBlockDTO;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.LogMi;

public class DialogHelper {
	private static final String TAG = "DialogHelper";

	public static void showMessageDialog(Context context, String title, String message,
			View.OnClickListener confirmlistener, View.OnClickListener cancellistener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.bottm_dialog, null);
		// The cancel button starts hidden and is made visible again below, with the caller's listener
		// or by showCancelBtn.
		layout.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
		TextView tvMessage = (TextView) layout.findViewById(R.id.message);
		tvMessage.setText(message);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog tipDialog = builder.create();
        tipDialog.setCanceledOnTouchOutside(false);
		// A caller listener replaces dismissal entirely, so the dialog stays open after OK unless
		// that listener closes it; the button's visibility is left as the layout defines it.
		if (confirmlistener != null) {
			LogMi.i(TAG,"showMessageDialog use confirmBtn listener");
			layout.findViewById(R.id.dialog_ok).setOnClickListener(confirmlistener);
		} else {
			LogMi.i(TAG,"showMessageDialog use confirmBtn ono listener");
			showConfirmBtn(tipDialog, layout);
		}
		// Without a listener the cancel button still appears, because showCancelBtn makes it
		// visible and dismisses the dialog on click.
		if (null != cancellistener) {
			LogMi.i(TAG,"showMessageDialog use cancelBtn listener");
			layout.findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.dialog_cancel).setOnClickListener(cancellistener);
		} else {
			LogMi.i(TAG,"showMessageDialog use cancelBtn no listener");
			showCancelBtn(tipDialog, layout);
		}
		// Window settings and the content view come after show(), so the custom layout replaces
		// the content the dialog installs when shown, and the size and bottom gravity apply to a
		// window that already exists.
		tipDialog.show();
		Window dialogWindow = tipDialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = context.getResources().getDimensionPixelOffset(R.dimen.bottom_dialog_height);
		dialogWindow.setAttributes(params);
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setContentView(layout);
	}

	public static void showSimpleMessageDialog(Context context, String title, String message) {
		BottomDialog bottomDialog = new BottomDialog(context, message);
		// Differs from the overload below only in passing no listener to setConfirmBtn.
		bottomDialog.setConfirmBtn("",null).show();
	}

	/**
	 * 简易对话框，带'确认'
	 * @param context
	 * @param title
	 * @param message
	 * @param confirmlistener 点击'确认'
	 */
	public static void showSimpleMessageDialog(Context context, String title,
			String message, View.OnClickListener confirmlistener) {
		BottomDialog bottomDialog = new BottomDialog(context, message);
		bottomDialog.setConfirmBtn("",confirmlistener).show();
	}
	
	/**
	 * Shows the message without calling setConfirmBtn, unlike the two methods above.
	 */
	public static void showSimpleMessageDialogNoButton(Context context, String title, String message) {
		BottomDialog bottomDialog = new BottomDialog(context, message);
		bottomDialog.show();
	}
	
	/**
	 * Fallback used when no confirm listener is given: makes OK visible and closes tipDialog on
	 * click; showCancelBtn does the same for the cancel button.
	 */
	private static void showConfirmBtn(final AlertDialog tipDialog, View rootLayout) {
		Button button = (Button) rootLayout.findViewById(R.id.dialog_ok);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipDialog.dismiss();
			}
		});
	}
	
	private static void showCancelBtn(final AlertDialog tipDialog, View rootLayout) {
		Button button = (Button) rootLayout.findViewById(R.id.dialog_cancel);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipDialog.dismiss();
			}
		});
	}

	/**
	 * 显示http错误信息
	 * @param context
	 * @param resultBlockDTO
	 */
	public static void showHttpErrorMessageDialog(Context context, ResultBlockDTO resultBlockDTO) {
		// Any other error type, including 0, shows nothing; the chain may call getErrorType up to
		// three times.
		if (resultBlockDTO.getErrorType() == -1) {
			showSimpleMessageDialog(context, "", context.getString(com.lanmevex.launcher.R.string.network_error));
		} else if (resultBlockDTO.getErrorType() == -2) {
			showSimpleMessageDialog(context, "", context.getString(com.lanmevex.launcher.R.string.server_stata_error));
		} else  if (resultBlockDTO.getErrorType() == -3) {
			showSimpleMessageDialog(context, "", context.getString(com.lanmevex.launcher.R.string.server_para_error));
		}
	}

	/**
	 * Same mapping for CResultBlockDTO, so a change to these messages has to be made in both
	 * overloads.
	 */
	public static void showHttpErrorMessageDialog(Context context, CResultBlockDTO resultBlockDTO) {
		if (resultBlockDTO.getErrorType() == -1) {
			showSimpleMessageDialog(context, "", context.getString(com.lanmevex.launcher.R.string.network_error));
		} else if (resultBlockDTO.getErrorType() == -2) {
			showSimpleMessageDialog(context, "", context.getString(com.lanmevex.launcher.R.string.server_stata_error));
		} else  if (resultBlockDTO.getErrorType() == -3) {
			showSimpleMessageDialog(context, "", context.getString(com.lanmevex.launcher.R.string.server_para_error));
		}
	}

}
