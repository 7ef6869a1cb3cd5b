/*
 * Sends one free-text suggestion to the server and reports the outcome in a dialog. The submit
 * button runs handleSubmit, which checks the text and then starts a CHttpAsyncTask with the
 * FEEDBACK id, passing this activity as its CHttpCallback. The three callback methods show a
 * progress dialog, build the request from userDTO's signed login map plus the typed suggestion and
 * post it, then hide the dialog and show the server's verdict. onCreate must set userDTO and find
 * the views before any submit can happen.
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

/**
 * Screen that posts one free-text suggestion to the server, together with the user's signed login
 * parameters. FEEDBACK is its only task id.
 */
public class FeedbackAcvitiy extends AbstractTaskActivity implements CHttpCallback {
    private static final String TAG = "FeedbackAcvitiy";

    /**
     * Task id handed to CHttpAsyncTask and checked in each callback; no other id gets any work
     * done here.
     */
    private static final int FEEDBACK     = 1;

    private Button            submitBtn;
    private EditText          inputEdt;
    private TextView          inputTip;

    /**
     * Read once in onCreate; its signed login map is the base of every request body.
     */
    private UserDTO           userDTO       = null;
    private AlertDialog       progressDialog;

    @Override
    public void onRequestBegin(int taskId) {
        // The dialog is built on the first request and reused, so later submissions only show it
        // again.
        if (FEEDBACK == taskId) {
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
        // Stays null for any task id other than FEEDBACK.
        CResultBlockDTO resultBlockDTO = null;
        if (taskId == FEEDBACK) {
            Map<String, String> map = userDTO.toSignLoginPara();
            // The text is read from the field when this method runs, so the request carries
            // whatever the field holds at that moment.
            map.put("suggestion", inputEdt.getText().toString());
            resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.FEEDBACK, map);
        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
        // The dialog is hidden before the task id is checked, so any completion dismisses it.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        if (taskId == FEEDBACK) {
            // A false request result goes to showHttpErrorMessageDialog; only a true one carries a
            // server body that is parsed here.
            if (blockDTO.isRequestResult()) {
                LogMi.d(TAG, "feedback result:" + blockDTO.getResultFromServer());
                try {
                    // A body that is not valid JSON throws here and ends in the generic
                    // server-link error dialog.
                    ReqResultDTO reqResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
                    if (reqResultDTO.isResultTrue()) {
                        CDialogHelper.showSimpleMessageDialog(FeedbackAcvitiy.this, "", getString(R.string.feedback_ok));
                        // The field is cleared only on success, so text the server rejected stays
                        // in place for another try.
                        inputEdt.setText("");
                    } else {
                        // On a rejection the server's own message is shown, not a fixed string.
                        CDialogHelper.showSimpleMessageDialog(FeedbackAcvitiy.this, "", reqResultDTO.getResultMsg());
                    }
                } catch (JSONException e) {
                    CDialogHelper.showSimpleMessageDialog(FeedbackAcvitiy.this, "", getString(R.string.error_3_link_server));
                    e.printStackTrace();
                }
            } else {
                showHttpErrorMessageDialog(FeedbackAcvitiy.this, blockDTO);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        // Must be set before any submit, because onTaskExecuting calls toSignLoginPara on it.
        userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        initComponent();
    }

    private void initComponent() {
        initTopBar(getString(R.string.feedback));
        submitBtn = (Button) findViewById(R.id.feedback_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleSubmit();
            }
        });
        inputEdt = (EditText) findViewById(R.id.feedback_input);
        inputTip = (TextView) findViewById(R.id.feedback_tip);
    }

    private void handleSubmit() {
        // Empty text shows tip2 and text over 200 characters shows tip1; neither case starts a
        // request. For example, 201 characters picks the second branch.
        if (!StringUtils.hasText(inputEdt.getText().toString())) {
            inputTip.setText(R.string.feedback_tip2);
            inputTip.setVisibility(View.VISIBLE);
        } else if (inputEdt.getText().toString().length() > 200) {
            inputTip.setText(R.string.feedback_tip1);
            inputTip.setVisibility(View.VISIBLE);
        } else {
            // The soft keyboard is hidden before the request starts.
            LauncherHelper.hideSoftInputFromWindow(FeedbackAcvitiy.this, inputEdt);
            handleFeedback();
        }
    }

    private void handleFeedback() {
        // The activity is passed as the callback, so the task reaches back into onRequestBegin,
        // onTaskExecuting and onRequestComplete.
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(FEEDBACK, FeedbackAcvitiy.this);
        httpAsyncTask.execute();
        addAsyncTask(httpAsyncTask);
    }
}
