/*
 * Runs the login screen. It shows a welcome image for three seconds, then either an agreement
 * dialog on first run or the login form, and logs in through background HTTP tasks whose callbacks
 * come back to this activity. When no override domain is saved and HttpUtils is not in test mode,
 * each login first probes HttpUtils.HOST_LIST entries in order with a TEST_DOMAIN task, and only a
 * host that answers "ok" is used for the TEST_LOGIN request. The last credentials are kept in
 * shared preferences, so a later start can log in automatically. Log entries gathered during the
 * session are written to the database when the activity is destroyed.
 */
package com.lanmevex.launcher;

import alert.CDialogHelper;
import alert.HuzAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.lanmevex.db.DatabaseManager;
import com.lanmevex.db.LogDomain;
import com.lanmevex.dialog.AgreementDialog;
import com.lanmevex.dialog.OnSaveClickListener;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.utils.LogMi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends FragmentActivity implements View.OnClickListener, HttpCallback {
    private static final String TAG = "LamicTag";

    /**
     * Task id given to HttpAsyncTask and passed back to the HttpCallback methods, telling the
     * login request apart from the domain probe; HIDE_WELCOME is a Handler message code, not a
     * task id.
     */
    private static final int TEST_LOGIN = 100;
    private static final int TEST_DOMAIN = 102;
    private static final int HIDE_WELCOME = 101;

    private TopBar topBar;
    private ImageView welcomeView;
    private EditText userName;
    private EditText userPass;
    private Button login;
    private InputMethodManager inputMethodManager = null;
    /**
     * Static, so it outlives this activity instance. It is true while a login started from saved
     * credentials runs, which suppresses the progress dialog, and jump() resets it once the form
     * is shown.
     */
    private static boolean isAutoLogin = false;
    /**
     * Set only after a successful login that passed the role check; jump() and onDestroy() read it
     * to decide how the screen ends.
     */
    private boolean loginSuccess;
    private String intentAction;
    private UserDTO userDTO;
    /**
     * Created by the first request and then reused, so its message is the one chosen by whichever
     * task created it.
     */
    private AlertDialog progressDialog;

    /**
     * Log entries added after each request while the application holds a user; onDestroy() writes
     * them to DatabaseManager and clears the list.
     */
    protected List<LogDomain> persistDomains = new ArrayList();

    /**
     * Index into HttpUtils.HOST_LIST and HOST_DNS_LIST used by the next TEST_DOMAIN probe. A
     * button press resets it to 0 and each failed probe advances it.
     */
    private int currentDomainIndex = 0;

    /**
     * Main-thread handler. The HIDE_WELCOME message that onCreate() posts after three seconds
     * either shows the agreement dialog on first run or goes straight to jump().
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HIDE_WELCOME:
                if (SharedPrefHelper.isFirstRun()) {
                    AgreementDialog agreementDialog = new AgreementDialog();
                    agreementDialog.setOnSaveClickListener(new OnSaveClickListener() {

                        @Override
                        public void onClick(DialogFragment dialog, View v) {

                            switch (v.getId()) {
                            case R.id.tv_next: {
                                dialog.dismiss();
                                // The first-run flag is cleared only on accepting, so cancelling
                                // finishes the activity and the dialog appears again on the next
                                // start.
                                SharedPrefHelper.setFirstRun(false);
                                jump();
                            }
                                break;
                            case R.id.tv_cancel: {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                                break;

                            default:
                                break;
                            }
                        }
                    });
                    agreementDialog.show(getSupportFragmentManager(), "AgreementDialog");
                } else {
                    jump();
                }
                break;

            default:
                break;
            }
        }

    };
    /**
     * Override host read from shared preferences; when set, it replaces the HttpUtils hosts and
     * lets doLoginChecked() skip domain probing.
     */
    String testDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserDTO tmpUser = LauncherApplication.getDefaultApplication().getUserInfo();
        // A stored user with a password and role 4 gets the refusal toast, but the screen still
        // loads as usual.
        if ((tmpUser != null) && StringUtils.hasText(tmpUser.getPwd())
                && (LauncherApplication.getDefaultApplication().getUserInfo().getRole() == 4)) {
            refuseAgentLogin();
        }

        setContentView(R.layout.main_login);
        testDomain = SharedPrefHelper.getNewDomain();
        LogMi.d(TAG, "testDomain:" + testDomain);
        if (StringUtils.hasText(testDomain)) {
            HttpUtils.HOST_DNS = testDomain;
            HttpUtils.HOST = "http://" + testDomain + "/";
            HttpUtils.URL_DOMAIN_HTTPS = "https://" + testDomain + "/";
        }
        intentAction = getIntent().getAction();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Views must exist before findLastUserInfo(), which fills them and may start an automatic
        // login at once, before the welcome delay ends.
        setupViews();
        findLastUserInfo();

        // Handle Welcome effect
        mHandler.sendEmptyMessageDelayed(HIDE_WELCOME, 3000);
    }

    private void toLocalMainPage() {
        Intent intent = new Intent().setClass(this, LanmeVexActivity.class);
        startActivity(intent);
        LogMi.w(TAG, "Alex onCreate finish:");
        finish();
    }

    /**
     * Hides the welcome image half a second later. If a login already succeeded during the welcome
     * delay, it finishes at once; otherwise it ends auto-login mode and puts focus and the
     * keyboard on the user name field.
     */
    private void jump() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                welcomeView.setVisibility(View.GONE);
            }
        }, 500);

        if (loginSuccess) {
            finish();
        } else {
            isAutoLogin = false;
            inputMethodManager.showSoftInput(userName, InputMethodManager.SHOW_FORCED);
            userName.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the button that doLogin() disables while a request runs.
        login.setEnabled(true);
    }

    /**
     * Prefills the form from the last saved credentials. Only a saved password triggers an
     * automatic login; a user id without a password only fills the name.
     */
    private void findLastUserInfo() {
        UserDTO userInfo = SharedPrefHelper.findLastUserInfo();
        if (userInfo != null && StringUtils.hasText(userInfo.getUid())) {
            userName.setText(userInfo.getUid());
            if (StringUtils.hasText(userInfo.getPwd())) {
                userPass.setText(userInfo.getPwd());
                isAutoLogin = true;
                doLoginChecked();
            }
        }
    }

    /**
     * Stores exactly what the fields hold. A rejected login blanks the password before this runs,
     * so the next start prefills the name but does not log in automatically.
     */
    private void saveUserInfo() {
        UserDTO sharedUserInfo = new UserDTO();
        sharedUserInfo.setUid(userName.getText().toString());
        sharedUserInfo.setPwd(userPass.getText().toString());
        SharedPrefHelper.saveUserInfo(sharedUserInfo);
    }

    private void setupViews() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.transparent);

        ImageButton leftBtn = topBar.getLeftButton();
        leftBtn.setBackgroundResource(R.color.transparent);
        leftBtn.setImageResource(R.drawable.icon_return);

        topBar.setLeftBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        topBar.setTitle(R.string.message_title);

        userName = (EditText) findViewById(R.id.login_username);
        userPass = (EditText) findViewById(R.id.login_password);
        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(this);

        welcomeView = (ImageView) findViewById(R.id.welcome);
        // Made clickable with this activity as listener, so taps on the welcome image stop there;
        // onClick() ignores every id except the login button.
        welcomeView.setClickable(true);
        welcomeView.setOnClickListener(this);
        findViewById(R.id.tv_service).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("title", "隐私保护声明");
                intent.putExtra("url", "http://app-maker.example/tmpaystatic/policy.html");
                startActivity(intent);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login:

            // Every manual attempt starts probing again from the first host.
            currentDomainIndex = 0;
            doLoginChecked();

            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        event.getUnicodeChar();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Goes straight to doLogin() when an override domain is set or HttpUtils.isTestEnvironment is
     * true. Otherwise it starts a TEST_DOMAIN probe, and onRequestComplete() then either logs in
     * or tries the next host.
     */
    private void doLoginChecked() {

        if (StringUtils.hasText(testDomain) || HttpUtils.isTestEnvironment) {
            doLogin();
        } else if (!HttpUtils.isTestEnvironment) {
            HttpAsyncTask task = new HttpAsyncTask(TEST_DOMAIN, this);
            task.execute();
        }
    }

    private void doLogin() {
        final String userNameText = ((EditText) findViewById(R.id.login_username)).getText().toString();
        final String passwordText = ((EditText) findViewById(R.id.login_password)).getText().toString();
        // An empty name or password only shows a toast; no request is sent and the button stays
        // enabled.
        if (!StringUtils.hasText(userNameText) || !StringUtils.hasText(passwordText)) {
            Toast.makeText(MainActivity.this, R.string.username_password_null, 1000).show();
        } else {
            inputMethodManager.hideSoftInputFromWindow(userPass.getWindowToken(), 0);
            HttpAsyncTask loginTask = new HttpAsyncTask(TEST_LOGIN, this);

            loginTask.execute();

            // Stays disabled until onRequestComplete(), refuseAgentLogin() or onResume() enables
            // it, which blocks a second login while one is running.
            login.setEnabled(false);
        }
    }

    /**
     * Called before a task runs. For TEST_DOMAIN it also points the static HttpUtils.HOST and
     * HOST_DNS at the current list index, or at the fixed test hosts, and onTaskExecuting() then
     * reads those fields.
     */
    @Override
    public void onRequestBegin(int taskId) {
        switch (taskId) {
        case TEST_LOGIN:

            // Automatic logins run without a progress dialog.
            if (!isAutoLogin) {
                if (progressDialog == null) {
                    progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.logining).create();
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
            }

            break;
        case TEST_DOMAIN:
            if (progressDialog == null) {
                progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating)
                        .create();
                progressDialog.show();
            } else {
                progressDialog.show();
            }

            HttpUtils.HOST = HttpUtils.isTestEnvironment ? "http://dev-business.app-maker.example/"
                    : HttpUtils.HOST_LIST.get(currentDomainIndex);
            HttpUtils.HOST_DNS = HttpUtils.isTestEnvironment ? HttpUtils.TEST_HOST_DNS
                    : HttpUtils.HOST_DNS_LIST.get(currentDomainIndex);
            break;

        default:
            break;
        }
    }

    /**
     * Runs the request for the task id and returns its ResultBlockDTO, which is null for an
     * unknown id. TEST_LOGIN builds a new userDTO from the fields, and onRequestComplete() later
     * fills it from the server reply.
     */
    @Override
    public Object onTaskExecuting(int taskId) {
        ResultBlockDTO resultDTO = null;
        switch (taskId) {
        case TEST_LOGIN:
            final String userNameText = ((EditText) findViewById(R.id.login_username)).getText().toString();
            final String passwordText = ((EditText) findViewById(R.id.login_password)).getText().toString();
            userDTO = new UserDTO();
            userDTO.setUid(userNameText);
            userDTO.setPwd(passwordText);
            resultDTO = HttpUtils.postRequest(HttpUtils.LOGIN_URL, userDTO.toLoginPara());
            break;
        case TEST_DOMAIN:
            LogMi.d(TAG, "test result http:" + HttpUtils.HOST);
            // The probe posts an empty body to REQ_4_TRUE_URL on whatever host onRequestBegin()
            // selected.
            resultDTO = HttpUtils.post4TrueDomain(HttpUtils.HOST + HttpUtils.REQ_4_TRUE_URL, "");
            break;
        default:
            break;

        }

        return resultDTO;
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO resultDTO) {
        if (progressDialog != null) {
            progressDialog.hide();
        }

        switch (taskId) {
        case TEST_LOGIN:
            if (resultDTO.isRequestResult()) {
                LogMi.d(TAG, "login result received");

                try {
                    CReqResultDTO resultVO = new CReqResultDTO(resultDTO.getResultFromServer());
                    // Only a reply whose result flag is true fills userDTO with its data, terminal
                    // number and key.
                    if (resultVO.isResultTrue()) {
                        userDTO.initUserInfo(resultVO.getData());
                        userDTO.setTerminalNo(resultVO.getTerminalNo());
                        userDTO.setSignKey(resultVO.getPrivateKey());
                        LogMi.d(TAG, "userDTO:" + userDTO);
                        // 不支持代理商登录
                        if (userDTO.getRole() == 4) {
                            // The user is not stored and loginSuccess stays false. The break also
                            // skips the log entry and the button re-enable below;
                            // refuseAgentLogin() enables the button itself.
                            refuseAgentLogin();
                            break;
                        }
                        LauncherApplication.getDefaultApplication().setUserInfo(userDTO);
                        loginSuccess = true;
                        // A caller that started this screen with the action START_4_OUTER_LOGIN
                        // gets the user info back as the "userInfo" extra; any other caller gets a
                        // plain RESULT_OK.
                        if (StringUtils.hasText(intentAction)
                                && "START_4_OUTER_LOGIN".equals(intentAction)) {
                            Intent data = new Intent();
                            data.putExtra("userInfo", userDTO.toUserInfo());
                            LogMi.d(TAG, "oActivity.RESULT_OK");
                            setResult(Activity.RESULT_OK, data);
                        } else {
                            setResult(Activity.RESULT_OK);
                        }

                        saveUserInfo();
                        // While the welcome image is still visible the activity stays open; jump()
                        // finishes it when the delay ends, because loginSuccess is now set.
                        if (welcomeView.getVisibility() != View.VISIBLE) {
                            finish();
                        }
                    } else {
                        userPass.setText("");
                        saveUserInfo();
                        Toast.makeText(MainActivity.this, resultVO.getResultMsg(), 1000).show();
                    }

                } catch (JSONException jex) {
                    Toast.makeText(MainActivity.this, R.string.error_3_link_server, 1000).show();
                    jex.printStackTrace();
                }
            } else {
                // A failed request maps error types -1, -2 and -3 to their own toasts; any other
                // value shows nothing.
                if (resultDTO.getErrorType() == -1) {
                    Toast.makeText(MainActivity.this, R.string.network_error, 1000).show();
                } else if (resultDTO.getErrorType() == -2) {
                    Toast.makeText(MainActivity.this, R.string.server_stata_error, 1000).show();
                } else if (resultDTO.getErrorType() == -3) {
                    Toast.makeText(MainActivity.this, "登陆错误，请联系服务商", 1000).show();
                }
            }

            // Log entries are recorded only while the application holds a user.
            if (LauncherApplication.getDefaultApplication().getUserInfo() != null) {
                persistDomains.add(LauncherHelper.generateOperationDomain("Login Result",
                        this.getClass().getName(), resultDTO.toString(), ""));
            }

            login.setEnabled(true);
            break;
        case TEST_DOMAIN:
            try {
                LogMi.d(TAG, "domain result:" + resultDTO.getResultFromServer());
                CReqResultDTO cReqResultDTO = null;
                if (StringUtils.hasText(resultDTO.getResultFromServer())) {
                    cReqResultDTO = new CReqResultDTO(resultDTO.getResultFromServer());
                }
                // A probe counts as usable only when the reply is non-empty JSON whose result
                // message is exactly "ok". An empty reply or any other message moves on to the
                // next host; with three hosts, a failure at index 2 makes the index 3 and shows
                // the error dialog instead of a fourth probe.
                if (!(cReqResultDTO != null && "ok".equals(cReqResultDTO.getResultMsg()))) {
                    LogMi.d(TAG, "domain cannot use do login = " + HttpUtils.HOST + "\n" + HttpUtils.HOST_DNS);
                    currentDomainIndex++;
                    if (currentDomainIndex < HttpUtils.HOST_LIST.size()) {
                        // Starts a new TEST_DOMAIN task, and onRequestBegin() switches HttpUtils
                        // to the advanced index before it runs.
                        doLoginChecked();
                    } else {
                        CDialogHelper.showSimpleMessageDialog(MainActivity.this, "",
                                getString(R.string.error_6_link_server));
                    }
                } else {
                    LogMi.d(TAG, "domain can use do login = " + HttpUtils.HOST + "\n" + HttpUtils.HOST_DNS);
                    doLogin();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON: this domain cannot be used either.
                currentDomainIndex++;
                if (currentDomainIndex < HttpUtils.HOST_LIST.size()) {
                    doLoginChecked();
                } else {
                    CDialogHelper.showSimpleMessageDialog(MainActivity.this, "",
                            getString(R.string.error_6_link_server));
                }
            }

            if (LauncherApplication.getDefaultApplication().getUserInfo() != null) {
                persistDomains.add(LauncherHelper.generateOperationDomain("Domain test Result", this.getClass()
                        .getName(), resultDTO.toString(), ""));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows the refusal toast and re-enables the button. The null check covers the call from
     * onCreate(), which runs before setupViews() finds the button.
     */
    private void refuseAgentLogin() {
        Toast.makeText(MainActivity.this, getString(R.string.unsupport_agent), 2000).show();
        if (login != null) {
            login.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending welcome message and the delayed hide runnable, so neither touches
        // views after destruction.
        mHandler.removeCallbacksAndMessages(null);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (loginSuccess) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Writes all gathered log entries in one call, then clears the list.
        boolean result = DatabaseManager.getInstance().persistOperation(persistDomains);
        Log.e("AbstractTaskActivity", "persist logs result=" + result + " size=" + persistDomains.size());
        persistDomains.clear();
        super.onDestroy();
    }

}
