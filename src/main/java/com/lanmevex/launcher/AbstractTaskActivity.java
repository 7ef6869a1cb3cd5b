/*
 * Base activity that screens extend for shared plumbing. It caches the current user in onCreate
 * and keeps a list of registered AsyncTasks, which onDestroy cancels. onDestroy also hands the
 * collected LogDomain entries to DatabaseManager in one call before discarding the list. It
 * further styles the TopBar with a back button that finishes the activity, builds text with one
 * colored span, and turns failed HTTP results into message dialogs.
 */
package com.lanmevex.launcher;

import alert.CDialogHelper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.StringUtils;
import com.lanmevex.db.DatabaseManager;
import com.lanmevex.db.LogDomain;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.http.CResultBlockDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractTaskActivity extends Activity {
	List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
	protected TopBar topBar;
	protected UserDTO commonUserDTO=null;
	protected List<LogDomain> persistDomains=new ArrayList<LogDomain>();

	protected SpannableStringBuilder spannableString=new SpannableStringBuilder();

	/**
	 * Reuses one shared builder, so each call overwrites the text returned by the previous call.
	 * The span runs from startPos to the end: text "Total: 12" with startPos 7 colors only "12".
	 * SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the span's start join the span.
	 */
	protected SpannableStringBuilder getColorFormatString(String text, int startPos, Object colorSpan){
		spannableString.clear();
		spannableString.append(text);
		spannableString.setSpan(colorSpan,
				startPos, spannableString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	/**
	 * Subclasses register each task they start so that onDestroy can cancel it.
	 */
	protected void addAsyncTask(AsyncTask asyncTask) {
		this.asyncTasks.add(asyncTask);
	}

	protected void removeAsyncTask(AsyncTask asyncTask) {
		this.asyncTasks.remove(asyncTask);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonUserDTO= LauncherApplication.getDefaultApplication().getUserInfo();
	}
	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt a task's worker thread, and a cancelled task delivers
		// onCancelled instead of onPostExecute, so no result reaches the destroyed activity.
		if (StringUtils.hasChildren(asyncTasks)) {
			for (AsyncTask task : asyncTasks) {
				task.cancel(true);
			}
		}
		// Logs gathered during the activity's life are written once, here. persistDomains is then
		// set to null, so nothing may add to it after onDestroy.
		boolean result=DatabaseManager.getInstance().persistOperation(persistDomains);
		Log.d("AppTag", "persist logs result="+result+" size="+persistDomains.size());
		persistDomains.clear();
		persistDomains=null;
		super.onDestroy();
	}
	protected void handleHttpException(ResultBlockDTO blockDTO) {
		DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
	}
	protected void handleHttpException(CResultBlockDTO blockDTO) {
		DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
	}
	/**
	 * Formats local time as yyyy-MM-dd HH:mm:ss on a 24-hour clock. Each call builds its own
	 * SimpleDateFormat, so calls from different threads never share one.
	 */
	protected String getDateTimeStr() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(new java.util.Date());
	}
	/**
	 * <p>函数名称：initTopBar</p>
	 * <p>功能说明：初始化商户导航条</p>
	 */
	protected void initTopBar(String title) {
		topBar = (TopBar) this.findViewById(R.id.main_topbar);
		topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
		ImageButton leftImageButton = topBar.getLeftButton();
		leftImageButton.setImageResource(R.drawable.ic_return);
		leftImageButton.setBackgroundResource(R.drawable.left_btn_bg);
		topBar.setLeftBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		topBar.setTitle(title);
	}



	/**
	 * Only error types -1, -2 and -3 show a dialog; any other type returns without showing
	 * anything.
	 */
	public static void showHttpErrorMessageDialog(Context context, CResultBlockDTO blockDTO) {

		// -1: network error, -2: server state error, -3: server parameter error
		if (blockDTO.getErrorType() == -1) {
			CDialogHelper.showSimpleMessageDialog(context,
					"", context.getString(R.string.network_error));
		} else if (blockDTO.getErrorType() == -2) {
			CDialogHelper.showSimpleMessageDialog(context,
					"", context
							.getString(R.string.server_stata_error));
		} else if (blockDTO.getErrorType() == -3) {

			CDialogHelper.showSimpleMessageDialog(
					context,
					"",
					context.getString(R.string.server_para_error));
		}
	}
	/**
	 * Returns true when the request succeeded. Otherwise it shows the dialog for the error type
	 * and returns false, so callers only need to check the result.
	 */
	protected boolean isrequestUriOk(CResultBlockDTO blockDTO) {
		boolean istrue = false;
		if (!blockDTO.isRequestResult()) {
			showHttpErrorMessageDialog(this, blockDTO);
		} else {
			istrue = true;
		}
		return istrue;
	}

}
