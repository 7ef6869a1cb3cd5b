/*
 * Fragment counterpart of AbstractTaskActivity, with the same user caching, task cancellation and
 * log persistence tied to the fragment lifecycle. Error dialogs go through one static
 * BottomDialog, so only one is showing at a time across all these fragments. The date helpers take
 * a pattern from the caller and optionally a millisecond timestamp.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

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

public abstract class AbstractTaskFragment extends Fragment {
	List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
	/**
	 * Static and shared by every subclass instance; it starts as null until the first error dialog
	 * is built.
	 */
	private static BottomDialog bottomDialog;
	protected TopBar topBar;
	protected UserDTO commonUserDTO = null;
	protected List<LogDomain> persistDomains = new ArrayList<LogDomain>();

	protected void addAsyncTask(AsyncTask asyncTask) {
		this.asyncTasks.add(asyncTask);
	}

	protected void removeAsyncTask(AsyncTask asyncTask) {
		this.asyncTasks.remove(asyncTask);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonUserDTO = LauncherApplication.getDefaultApplication().getUserInfo();
	}

	@Override
	public void onDestroy() {
		if (StringUtils.hasChildren(asyncTasks)) {
			for (AsyncTask task : asyncTasks) {
				task.cancel(true);
			}
		}
		boolean result = DatabaseManager.getInstance().persistOperation(persistDomains);
		Log.d("AbstractTaskActivity", "persist logs result=" + result + " size=" + persistDomains.size());
		persistDomains.clear();
		persistDomains = null;
		super.onDestroy();
	}

	protected void handleHttpException(ResultBlockDTO blockDTO) {
		DialogHelper.showHttpErrorMessageDialog(getActivity(), blockDTO);
	}

	protected String getDateTimeStr(String format) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(format);
		return sDateFormat.format(new java.util.Date());
	}

	/**
	 * times is milliseconds since the epoch, formatted in the default time zone. The pattern goes
	 * straight to SimpleDateFormat, which throws IllegalArgumentException for an invalid pattern.
	 */
	protected String getDateTimeStr(long times, String format) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(format);
		return sDateFormat.format(new Date(times));
	}

	public static void showHttpErrorMessageDialog(Context context, CResultBlockDTO blockDTO) {
		// only one error dialog is shown at a time
		if (bottomDialog == null || !bottomDialog.isShow()) {
			bottomDialog = new BottomDialog(context, "");
			bottomDialog.setConfirmBtn("", null);
			if (blockDTO.getErrorType() == -1) {
				bottomDialog.setMessage(context.getString(R.string.network_error)).show();
			} else if (blockDTO.getErrorType() == -2) {
				bottomDialog.setMessage(context.getString(R.string.server_stata_error)).show();
			} else if (blockDTO.getErrorType() == -3) {
				bottomDialog.setMessage(context.getString(R.string.server_para_error)).show();
			}
		}
	}

	protected boolean isrequestUriOk(CResultBlockDTO blockDTO) {
		boolean istrue = false;
		if (!blockDTO.isRequestResult()) {
			// Needs the fragment attached, because getActivity() supplies the dialog's Context.
			showHttpErrorMessageDialog(getActivity(), blockDTO);
		} else {
			istrue = true;
		}
		return istrue;
	}

}
