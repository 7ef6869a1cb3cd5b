/*
 * Lets the signed-in user change their password. The submit button runs local checks against the
 * stored user info and, when they pass, starts a CHttpAsyncTask whose callbacks come back to this
 * activity. onTaskExecuting posts the signed change carrying the new password. onRequestComplete
 * shows the server's message and, on success, stores the new password in the shared UserDTO and
 * clears both fields.
 */
package com.lanmevex.launcher;

import alert.CDialogHelper;
import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.util.Map;

import org.json.JSONException;

public class ModifyPassAcvitiy extends AbstractTaskActivity implements CHttpCallback {
	private static final String TAG = "ModifyPassAcvitiy";
	/**
	 * Task id for the change request; callbacks ignore any other id.
	 */
	private static final int MODIFY_PASSWORD = 1;
	private EditText newPassEdt;
	private EditText oldPassEdt;
	private TextView oldPassTip;
	private TextView newPassTip;
	private Button modifyBtn;
	/**
	 * Shared user info taken in onCreate; it is read to check the old password and updated after a
	 * successful change.
	 */
	private UserDTO userDTO = null;
	private AlertDialog progressDialog;

	@Override
	public void onRequestBegin(int taskId) {
		if (MODIFY_PASSWORD == taskId) { 
			if (progressDialog == null) {
				progressDialog = new HuzAlertDialog.Builder(this)
						.setMessage(R.string.please_wating).create(); 
				progressDialog.show();
			} else {
				progressDialog.show();
			}
		}

	}

	@Override
	public Object onTaskExecuting(int taskId) {
		CResultBlockDTO resultBlockDTO = null;
		if (taskId == MODIFY_PASSWORD) {
			// The new password is read from the field when the task executes, not captured when
			// submit is pressed.
			Map<String, String> inputReqMap = userDTO.toSignModifyPara(newPassEdt.getText().toString());
			resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.PASS_MODIFY_URL, inputReqMap);
		}
		return resultBlockDTO;
	}

	@Override
	public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
		if (progressDialog != null) {
			progressDialog.hide();
		}
		if (taskId == MODIFY_PASSWORD) {
			if (blockDTO.isRequestResult()) {
				LogMi.d(TAG, "modify result:" + blockDTO.getResultFromServer());
				try {
					ReqResultDTO reqResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
					if (reqResultDTO.isResultTrue()) { 
						CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
						// Storing the new password keeps the checks in handleSubmit in step with
						// the server for later changes.
						userDTO.setPwd(newPassEdt.getText().toString());
						newPassEdt.setText("");
						oldPassEdt.setText("");
					} else {
						CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
					}									
				} catch (JSONException e) {
					CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
					e.printStackTrace();
				}			
			} else {
				showHttpErrorMessageDialog(this, blockDTO);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_manager);
		userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
		initComponent();
	}

	private void initComponent() {
		initTopBar(getString(R.string.setting));
		modifyBtn = (Button) findViewById(R.id.modify_pass);
		modifyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSubmit();
			}
		});
		oldPassEdt = (EditText) findViewById(R.id.old_pass_input);
		oldPassTip = (TextView) findViewById(R.id.old_pass_tip);
		newPassEdt = (EditText) findViewById(R.id.password_input);
		newPassTip = (TextView) findViewById(R.id.password_tip);
	}

	private void handleSubmit() { 
		// The old password must be non-empty and equal the stored one; otherwise only the
		// old-password tip shows and nothing is sent.
		if (StringUtils.hasText(oldPassEdt.getText().toString()) && oldPassEdt.getText().toString().equals(userDTO.getPwd())) { 
			oldPassTip.setVisibility(View.INVISIBLE);
			// Requires at least six characters; for example, a five-character entry shows the
			// length tip.
			if (StringUtils.hasText(newPassEdt.getText().toString()) && newPassEdt.getText().toString().length() >= 6) {
				// Rejects a new password identical to the current one.
				if (userDTO.getPwd().equals(newPassEdt.getText().toString())) {
					newPassTip.setText(R.string.old_same_new_tip);
					newPassTip.setVisibility(View.VISIBLE);
				} else {
					newPassTip.setVisibility(View.INVISIBLE);
					LauncherHelper.hideSoftInputFromWindow(this, newPassEdt);
					handleModifyPassword();
				}
			} else {
				newPassTip.setText(R.string.password_length_tip);
				newPassTip.setVisibility(View.VISIBLE); 
			}
		} else {
			oldPassTip.setText(R.string.old_pass_error);
			oldPassTip.setVisibility(View.VISIBLE);

		}		
	}

	private void handleModifyPassword() {
		CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(MODIFY_PASSWORD, this);
		httpAsyncTask.execute(); 
		addAsyncTask(httpAsyncTask);
	}
}
