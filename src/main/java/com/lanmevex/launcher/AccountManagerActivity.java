/*
 * Runs the account settings screen. It shows the avatar, the print method, the push and speech
 * toggles and the wallet alias, and for mall users it adds the auto-accept and auto-cancel
 * settings. It can also check for a newer app build, download it through DownloadManager and open
 * the installer, or log out. Each network action id is given to a CHttpAsyncTask, which hands that
 * id back to onRequestBegin (progress dialog), onTaskExecuting (builds the request from the
 * current switch and text values) and onRequestComplete (parses the reply and updates the views).
 * Download progress is polled through mHandler messages, and these share currentDownId, manager
 * and downloadBottomDialog with DownloadCompleteReceiver. Changing the avatar chains activity
 * results: pick (1) or capture (2), then crop (3), then display.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;
import alert.BottomInputDialog;
import alert.BottomListButtonDialog;
import alert.HuzAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.MarketDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.HnStringUtils;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.SDUtils;
import com.welnerel.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AccountManagerActivity extends AbstractTaskActivity implements CHttpCallback, View.OnClickListener {

    private static final String TAG = "LamicTag";
    /**
     * Only handleModifyHeader uses this id, and onTaskExecuting has no case for it, so the task
     * body returns null for it.
     */
    private static final int MODIFY_HEADER = 1;
    /**
     * Action ids given to CHttpAsyncTask and handed back to the callbacks; each id selects which
     * request is built and how its reply is read.
     */
    private static final int ACTION_CHECK_APP_UPDATE = 561;
    private static final int ACTION_MALL_AUTO_CHANGE = 562;
    private static final int ACTION_MALL_AUTO_QUERY = 563;
    private static final int ACTION_MALL_AUTO_CANCEL_SETTING = 564;
    private ImageView headerView;
    private RadioGroup currentPrintGroup;
    /**
     * Set by downloadLamicApp and read by DownloadCompleteReceiver to find the file to install;
     * only the latest download path is kept.
     */
    private String apkFileName;
    private Switch pushSwitch;
    private Switch acceptSwitch;
    private Switch cancelSwitch;
    private Switch speechSwitch;
    /**
     * The auto-cancel views are looked up only when the user's mall flag is on; otherwise these
     * fields stay null.
     */
    private RelativeLayout autoAreeCancelLayout;
    private EditText autoAreeCancelEdt;
    private TextView cancelMinutes;
    /**
     * Mirrors the server's openAutoCancel flag and drives cancelSwitch. When true, the minutes
     * views are hidden and tapping the layout first asks for minutes. It flips only after the
     * server accepts a change.
     */
    private boolean isCloseAutoCancel;
    private EditText lamic_alias_edittext;

    @Override
    public void onRequestBegin(int actionId) {
        // All four network actions share one progress dialog, built on first use and only hidden
        // afterwards, so later requests show the same instance again.
        switch (actionId) {
            case ACTION_CHECK_APP_UPDATE:
            case ACTION_MALL_AUTO_CHANGE:
            case ACTION_MALL_AUTO_QUERY:
            case ACTION_MALL_AUTO_CANCEL_SETTING:
                if (progressDialog == null) {
                    progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating)
                            .create();
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Object onTaskExecuting(int actionId) {
        // Whatever is returned here is what onRequestComplete receives; an id without a case
        // yields null.
        CResultBlockDTO resultBlockDTO = null;
        switch (actionId) {
            case ACTION_CHECK_APP_UPDATE:
                Map<String, String> map = new HashMap<String, String>();
                map.put("packageName", getPackageName());
                // The version code is sent as a string form field next to this package's name, so
                // the server can compare it against its latest build.
                map.put("versionCode", "" + LauncherHelper.getVersionCode(getPackageName()));
                resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.MARKET_APP_CHECK_URL, map);
                break;
            case ACTION_MALL_AUTO_CHANGE:
                // The switch state is appended straight to the endpoint path as "true" or "false".
                // It is read when the task runs, so it reflects the position the user just toggled
                // to.
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AUTO_STATUS_UPDATE + acceptSwitch.isChecked(), null);
                break;
            case ACTION_MALL_AUTO_QUERY:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AUTO_STATUS, null);
                break;
            case ACTION_MALL_AUTO_CANCEL_SETTING:
                // Minutes are taken from the edit text only when the switch is checked; otherwise
                // "0" is sent.
                boolean openAutoCancel = cancelSwitch.isChecked();
                String autoCancelMinute = "0";
                if (openAutoCancel) {
                    autoCancelMinute = autoAreeCancelEdt.getText().toString();
                }
                // The openAutoCancel parameter carries the negation of the switch state. For
                // example, a checked switch with "30" typed gives
                // "?openAutoCancel=false&autoCancelMinute=30". The minutes text is concatenated
                // exactly as typed.
                String paras = "?openAutoCancel=" + !openAutoCancel + "&autoCancelMinute=" + autoCancelMinute;
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AUTO_CANCEL_SETTING + paras, null);
                break;
        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int actionId, CResultBlockDTO resultBlockDTO) {
        // Hidden before any branch, so the dialog goes away for every reply, including transport
        // failures.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        switch (actionId) {
            case ACTION_CHECK_APP_UPDATE:
                // isRequestResult false means the HTTP exchange itself failed. That case goes to
                // showHttpErrorMessageDialog instead of being parsed.
                if (resultBlockDTO.isRequestResult()) {
                    LogMi.w(TAG, "login result:" + resultBlockDTO.getResultFromServer());
                    try {
                        CReqResultDTO resultDTO = new CReqResultDTO(resultBlockDTO.getResultFromServer());
                        LogMi.w(TAG, "login result:" + resultDTO);
                        if (resultDTO.isResultTrue()) {
                            // For this action the market entry arrives as JSON inside resultMsg,
                            // while the mall actions read getData. Only a non-blank download URL
                            // leads to the install prompt.
                            MarketDTO marketDTO = JSON.parseObject(resultDTO.getResultMsg(), MarketDTO.class);
                            if (StringUtils.hasText(marketDTO.getDowloadUrl())) {
                                showInstallDialog(marketDTO);
                            } else {
                                DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.download_url_null));
                            }
                        } else {
                            DialogHelper.showSimpleMessageDialog(this, "", resultDTO.getResultMsg());
                        }
                    } catch (JSONException e) {
                        // A reply that cannot be parsed is reported with the generic server-link
                        // error string.
                        DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                        e.printStackTrace();
                    }
                } else {
                    showHttpErrorMessageDialog(this, resultBlockDTO);
                }
                break;
            case ACTION_MALL_AUTO_QUERY:
                Log.d(TAG, "auto cancel status=" + resultBlockDTO);
                if (resultBlockDTO.isRequestResult()) {
                    try {
                        CReqResultDTO cReqResultDTO = new CReqResultDTO(resultBlockDTO.getResultFromServer());
                        if (cReqResultDTO.isResultTrue()) {
                            // The reply's data field is parsed as a JSON object holding
                            // openAutoCancel and, when that flag is false, autoCancelMinute.
                            JSONObject jsonObject = JSONObject.parseObject(cReqResultDTO.getData());
                            int autoCancelMinute;
                            boolean openAutoCancel = jsonObject.getBoolean("openAutoCancel");
                            // The stored flag takes the server's openAutoCancel value directly.
                            // When it is false, the minutes from the reply are shown in the edit
                            // text; when it is true, both minutes views are hidden.
                            isCloseAutoCancel = openAutoCancel;
                            cancelSwitch.setChecked(isCloseAutoCancel);
                            if (!isCloseAutoCancel) {
                                autoCancelMinute = jsonObject.getInteger("autoCancelMinute");
                                cancelMinutes.setVisibility(View.VISIBLE);
                                autoAreeCancelEdt.setVisibility(View.VISIBLE);
                                autoAreeCancelEdt.setText(autoCancelMinute + "");
                            } else {
                                autoAreeCancelEdt.setVisibility(View.GONE);
                                cancelMinutes.setVisibility(View.GONE);
                            }
                            // This tap handler is attached only after a successful query, so
                            // before that tapping the layout does nothing. It is replaced on every
                            // successful query.
                            autoAreeCancelLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (isCloseAutoCancel) {
                                        //输入对话框,输入自动时间
                                        showAutoCancelMinutesDlg();
                                    } else {
                                        // With minutes already visible, the change is sent at once
                                        // using the current switch state and the minutes in the
                                        // edit text.
                                        modifyAutoCancelStatus();
                                    }

                                }
                            });
                        } else {
                            DialogHelper.showSimpleMessageDialog(this, "", cReqResultDTO.getResultMsg());
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "auto cancel status=", e);
                    }
                } else {
                    showHttpErrorMessageDialog(this, resultBlockDTO);
                }
                break;
            case ACTION_MALL_AUTO_CHANGE:
                Log.d(TAG, "auto status change=" + resultBlockDTO);
                if (resultBlockDTO.isRequestResult()) {
                    try {
                        CReqResultDTO cReqResultDTO = new CReqResultDTO(resultBlockDTO.getResultFromServer());
                        if (cReqResultDTO.isResultTrue()) {
                            // The local auto-accept preference (1 or 0) is written only when the
                            // server accepts the change; the server message is shown either way.
                            SharedPrefHelper.modifyAutoAcceptStatus(acceptSwitch.isChecked() ? 1 : 0);
                        }
                        // No error dialog is shown here when the request itself failed.
                        DialogHelper.showSimpleMessageDialog(this, "", cReqResultDTO.getResultMsg());
                    } catch (Exception e) {
                        Log.d(TAG, "auto status=", e);
                    }
                }
                break;
            case ACTION_MALL_AUTO_CANCEL_SETTING:
                Log.d(TAG, "auto cancel status set=" + resultBlockDTO);
                if (resultBlockDTO.isRequestResult()) {
                    try {
                        CReqResultDTO cReqResultDTO = new CReqResultDTO(resultBlockDTO.getResultFromServer());
                        if (cReqResultDTO.isResultTrue()) {
                            // The flag flips only after the server confirms. Visibility then
                            // follows the new value: true hides the minutes views, false shows
                            // them.
                            isCloseAutoCancel = !isCloseAutoCancel;
                            cancelSwitch.setChecked(isCloseAutoCancel);
                            if (isCloseAutoCancel) {
                                autoAreeCancelEdt.setVisibility(View.GONE);
                                cancelMinutes.setVisibility(View.GONE);
                            } else {
                                autoAreeCancelEdt.setVisibility(View.VISIBLE);
                                cancelMinutes.setVisibility(View.VISIBLE);
                            }
                        }
                        DialogHelper.showSimpleMessageDialog(this, "", cReqResultDTO.getResultMsg());
                    } catch (JSONException e) {
                        Log.d(TAG, "auto cancel status=", e);
                    }
                } else {
                    showHttpErrorMessageDialog(this, resultBlockDTO);
                }
                break;
        }
    }

    /**
     * Asks for the auto-cancel minutes before the setting is sent. The result goes into
     * autoAreeCancelEdt, which onTaskExecuting reads for the request.
     */
    private void showAutoCancelMinutesDlg() {
        final BottomInputDialog dialog = new BottomInputDialog(this, getString(R.string.auto_cancel_minutes));
        // The number input type limits entry to digits, so parseInt below sees no sign or letters.
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        String btnText = getString(R.string.confirm);
        // The prefilled "0" fails the "> 0" check, so the user must type a value.
        dialog.getInputEdit().setText("0");
        dialog.setConfirmBtn(btnText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String autoCancelMin = dialog.getInputMsg();
                // The length check runs before parseInt, so at most nine digits are parsed
                // (999999999) and the call stays within int range. After that, only 1 to 9999 is
                // accepted; for example, "45" is accepted and "10000" shows the tip toast.
                if (HnStringUtils.hasText(autoCancelMin) && autoCancelMin.length() < 10
                        && Integer.parseInt(autoCancelMin) <= 9999
                        && Integer.parseInt(autoCancelMin) > 0) {
                    LauncherHelper.hideSoftInputFromWindow(AccountManagerActivity.this, dialog.getInputEdit());
                    autoAreeCancelEdt.setText("" + autoCancelMin);
                    modifyAutoCancelStatus();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.auto_cancel_minutes_tip), 500).show();
                }

                // The dialog closes whether or not the value was accepted; a rejected value leaves
                // the setting unchanged.
                dialog.dismiss();
            }
        }, false);
        dialog.show();
    }

    /**
     * Shows the release notes with a download button; confirming starts the download and keeps the
     * update button disabled until a later cancel re-enables it.
     */
    private void showInstallDialog(final MarketDTO marketDTO) {
        String msg = marketDTO.getRemark();
        if (StringUtils.hasText(msg) && msg.contains("||")) {
            // The server separates note lines with "||". For example, "Fix A||Fix B" is shown on
            // two lines.
            msg = msg.replace("||", "\n");
        }
        final BottomDialog dialog = new BottomDialog(this, msg);
        dialog.setMessageTxtGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        dialog.setConfirmBtn(getString(R.string.download_now), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                downloadLamicApp(marketDTO);
                findViewById(R.id.check_update).setEnabled(false);
            }
        }).setCancelBtn(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                findViewById(R.id.check_update).setEnabled(true);
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_data);
        // setupViews looks up views from this layout, so it must run after setContentView.
        setupViews();
    }

    /**
     * Only setupViews calls this, and only for mall users; the reply fills the auto-cancel switch
     * and minutes.
     */
    private void queryAutoCancel() {
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(ACTION_MALL_AUTO_QUERY, this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }

    /**
     * The request reads cancelSwitch and autoAreeCancelEdt when it runs, so both must hold the
     * intended values before this is called.
     */
    private void modifyAutoCancelStatus() {
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(ACTION_MALL_AUTO_CANCEL_SETTING, this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }

    /**
     * Wires every control to its stored preference or request. The user info from the application
     * is dereferenced here (showShoppingMall), so a logged-in user is expected.
     */
    private void setupViews() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        initTopBar(getString(R.string.account_data));
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        headerView = (ImageView) findViewById(R.id.header);
        LauncherHelper.loadHeaderBitmap(userDTO, headerView);
        findViewById(R.id.header_layout).setOnClickListener(this);
        findViewById(R.id.pass_modify_layout).setOnClickListener(this);
        currentPrintGroup = (RadioGroup) findViewById(R.id.current_print_radio_group);
        // The print-method choice is shown only when isSunmiPos is true; otherwise the group is
        // hidden.
        if (LauncherApplication.getDefaultApplication().isSunmiPos()) {
            currentPrintGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.print_type_1) {
                        SharedPrefHelper.modifyPrintMethod(1);
                    } else if (checkedId == R.id.print_type_2) {
                        SharedPrefHelper.modifyPrintMethod(2);
                    }
                }
            });
            // Runs after the listener is attached, so checking the saved option also writes it
            // back. For example, a stored value of 0 checks type 1, and 1 is then stored.
            setPrintMethodInfo();
        } else {
            currentPrintGroup.setVisibility(View.GONE);
        }
        pushSwitch = (Switch) findViewById(R.id.push_msg);
        // Switch states are restored before their listeners are attached, so these setChecked
        // calls trigger no push, speech or mall requests.
        pushSwitch.setChecked(SharedPrefHelper.getPushStatus() == 1);
        speechSwitch = (Switch) findViewById(R.id.speech_msg);
        speechSwitch.setChecked(SharedPrefHelper.getSpeechStatus() == 1);
        acceptSwitch = (Switch) findViewById(R.id.auto_accept_order);
        acceptSwitch.setChecked(SharedPrefHelper.getAutoAcceptStatus() == 1);
        // Saves 1 or 0 and starts or stops the push server. When system notifications are off, a
        // sheet that cannot be dismissed by touching outside offers to open the notification
        // settings.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefHelper.modifyPushStatus(isChecked ? 1 : 0);
                if (isChecked) {
                    LauncherApplication.getDefaultApplication().initPushServer();
                    if (!LauncherHelper.isNotificationEnabled(LauncherApplication.getDefaultApplication())) {
                        BottomDialog bottomDialog=new BottomDialog(AccountManagerActivity.this
                                ,AccountManagerActivity.this.getResources().getString(R.string.notification_tip));
                        bottomDialog.setCanceledOnTouchOutside(false);
                        bottomDialog.setConfirmBtn(AccountManagerActivity.this.getResources().getString(R.string.goto_notify_setting),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        LauncherHelper.toSetNotifyPermission(AccountManagerActivity.this);
                                    }
                                });
                        bottomDialog.show();
                        bottomDialog.setCancelBtn(AccountManagerActivity.this.getResources().getString(R.string.cancel),null);
                    }
                } else {
                    LauncherApplication.getDefaultApplication().closePushServer();
                }
            }
        });
        lamic_alias_edittext = (EditText) findViewById(R.id.lamic_alias_edittext);
        lamic_alias_edittext.setText(SharedPrefHelper.getLamicWalletAlias());
        // The alias is saved after every edit, so no separate save action exists.
        lamic_alias_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPrefHelper.modifyLamicWalletAlias(s.toString());
            }
        });
        // Saves 1 or 0 and creates or closes the speech instance to match.
        speechSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefHelper.modifySpeechStatus(isChecked ? 1 : 0);
                if (isChecked) {
                    LauncherApplication.getDefaultApplication().initSpeechInstance();
                } else {
                    LauncherApplication.getDefaultApplication().closeSpeechInstance(true);
                }
            }
        });
        autoAreeCancelLayout = (RelativeLayout) findViewById(R.id.auto_aree_cancel_layout);
        // For mall users the auto-cancel state is queried at once, and every accept toggle sends
        // ACTION_MALL_AUTO_CHANGE.
        if (userDTO.showShoppingMall()) {
            queryAutoCancel();
            acceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(ACTION_MALL_AUTO_CHANGE, AccountManagerActivity.this);
                    addAsyncTask(httpAsyncTask);
                    httpAsyncTask.execute();
                }
            });
            acceptSwitch.setVisibility(View.VISIBLE);
            autoAreeCancelLayout.setVisibility(View.VISIBLE);
            autoAreeCancelEdt = (EditText) autoAreeCancelLayout.findViewById(R.id.auto_aree_cancel_edt);
            cancelMinutes = (TextView) autoAreeCancelLayout.findViewById(R.id.minutes);
            cancelSwitch = (Switch) autoAreeCancelLayout.findViewById(R.id.auto_aree_cancel_switch);
        } else {
            acceptSwitch.setVisibility(View.GONE);
            autoAreeCancelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stored values other than 1 and 2 fall back to the first print option.
     */
    private void setPrintMethodInfo() {
        int printMethod = SharedPrefHelper.getCurrentPrintMethod();
        switch (printMethod) {
            case 1:
                currentPrintGroup.check(R.id.print_type_1);
                break;
            case 2:
                currentPrintGroup.check(R.id.print_type_2);
                break;
            default:
                currentPrintGroup.check(R.id.print_type_1);
                break;
        }
    }

    private void downloadLamicApp(MarketDTO marketDTO) {
        // DownloadManager and the receiver are kept in fields so the handler can poll progress and
        // onDestroy can unregister.
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        receiver = new DownloadCompleteReceiver();
        // 注册广播: 下载完成、应用安装
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Package-added broadcasts are also registered, but the receiver acts only on
        // download-complete.
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        registerReceiver(receiver, intentFilter);

        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(marketDTO.getDowloadUrl()));
        //允许wifi,moible两种网络类型下载
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        String sdPath = SDUtils.getLamicDownloadPath(AccountManagerActivity.this);

        // Downloads go to a "lamic" folder under the path from SDUtils, which is created if it
        // does not exist.
        String filePathStr = sdPath + "/lamic";
        File filePath = new File(filePathStr);
        LogMi.i(TAG, "filePath=" + filePath);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        // The millisecond suffix gives each attempt its own file. For example, package "a.b" at
        // 12345 ms becomes ".../lamic/a.b12345.apk".
        apkFileName = filePathStr + "/" + marketDTO.getPackageName() + System.currentTimeMillis() + ".apk";
        LogMi.d(TAG, "apkFileName=" + apkFileName);
        // 设置存储位置
        File file = new File(apkFileName);
        down.setDestinationUri(Uri.fromFile(file));
        down.setTitle(marketDTO.getAppName());
        down.setDescription(getString(R.string.lamic_app_downloading1,marketDTO.getAppName()));

        // The system notification stays visible while the download runs and after it completes.
        down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // 设置在哪些情况下能在状态栏显示
        down.setMimeType("application/vnd.android.package-archive");
        // The enqueue id lets the receiver ignore other downloads. Ten milliseconds later the
        // handler opens the progress dialog and starts polling.
        currentDownId = manager.enqueue(down);
        mHandler.sendEmptyMessageDelayed(DOWNLOAD_START_MSG, 10);

    }

    /**
     * Dispatches the update check, logout, avatar change and password screen from their layout
     * ids.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_update:
                CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(ACTION_CHECK_APP_UPDATE, this);
                addAsyncTask(httpAsyncTask);
                httpAsyncTask.execute();
                break;
            case R.id.logout:
                // Logout clears the user from the application and saves a copy without the
                // password or avatar. It then closes speech, finishes the main activity and,
                // through KILL_MSG, finishes this one and kills the process.
                LauncherApplication app = (LauncherApplication) getApplication();
                UserDTO userDTO = app.getUserInfo();
                app.setUserInfo(null);
                userDTO.setPwd(null);
                Bitmap bitmap = userDTO.getHeaderIcon();
                // The bitmap is detached from the user before it is recycled, so the saved user
                // never holds a recycled bitmap.
                userDTO.setHeaderIcon(null);
                if (bitmap != null) {
                    bitmap.recycle();
                }

                SharedPrefHelper.saveUserInfo(userDTO);
                app.closeSpeechInstance(false);

                Activity main = app.getMainActivity();
                app.setMainActivity(null);
                if (main != null) {
                    main.finish();
                }

                mHandler.sendEmptyMessage(KILL_MSG);
                break;
            case R.id.header_layout:
                modifyLocalHeader();
                break;
            case R.id.pass_modify_layout:
                Intent intent = new Intent(this, ModifyPassAcvitiy.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * A two-button sheet; each choice launches its intent and then closes the sheet.
     */
    private void modifyLocalHeader() {
        final BottomListButtonDialog buttonDialog = new BottomListButtonDialog(this);
        buttonDialog.showButton(0, getString(R.string.take_capture), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                buttonDialog.dismiss();
            }
        });
        buttonDialog.showButton(1, getString(R.string.select_from_gallary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPic();
                buttonDialog.dismiss();
            }
        });
        buttonDialog.show();

    }

    /**
     * The camera writes to temp.jpg in the internal SD path. Case 2 in onActivityResult rebuilds
     * that same path rather than reading the returned intent.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的存储路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                .fromFile(new File(SDUtils.getJustInternalSDPath(this), "temp.jpg")));
        startActivityForResult(intent, 2);
    }

    /**
     * Unregisters the receiver if a download was started, and dismisses both dialogs so no window
     * stays attached to a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (downloadBottomDialog != null) {
            downloadBottomDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Request code 1: gallery pick, whose returned Uri is passed on to cropping.
     */
    private void selectPic() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");// 从相册选取
        startActivityForResult(intent, 1);
    }


    /**
     * Only RESULT_OK is handled, so cancelled picks, captures or crops are ignored. Codes 1 and 2
     * both lead to cropping, and code 3 shows the cropped image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {// 如果返回码是可以用的
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        startPhotoZoom(data.getData());
                    }
                    break;
                case 2:
                    File temp = new File(SDUtils.getJustInternalSDPath(this) + "/temp.jpg");
                    startPhotoZoom(Uri.fromFile(temp));
                    break;
                case 3:
                    if (data != null) {
                        setPicToView(data);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Because cropping asked for return-data, the cropped bitmap arrives in the "data" extra. It
     * is only shown in headerView, not saved or uploaded here.
     */
    private void setPicToView(Intent picdata) {
        // 在这里获得了剪裁后的Bitmap对象
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            headerView.setImageBitmap(photo);
        }
    }

    public void saveAppIcon(String bitName, Bitmap bitmap) {
    }

    /**
     * Requests a square (1:1) crop scaled to 150 x 150 and returned inline, with request code 3
     * routing the result to setPicToView.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Starts the avatar task and then registers it with the base activity's task list.
     */
    private void handleModifyHeader() {
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(MODIFY_HEADER, this);
        httpAsyncTask.execute();
        addAsyncTask(httpAsyncTask);
    }

    /**
     * -1 means no tracked download; the receiver resets it after its download finishes.
     */
    private long currentDownId = -1;
    private DownloadManager manager;
    private DownloadCompleteReceiver receiver;
    private BottomDialog downloadBottomDialog;
    private AlertDialog progressDialog;
    /**
     * Counts cancel gestures on the progress dialog and is reset to 0 whenever a download starts.
     */
    private long clickExitDownloadTimes = 0l;
    /**
     * Message codes handled by mHandler below.
     */
    private final int DOWNLOAD_MSG = 0X1114;
    private final int DOWNLOAD_START_MSG = 0X1115;
    private final int DOWNLOAD_OVER_MSG = 0x1116;
    private final int KILL_MSG = 0x1117;

    /**
     * Created during field initialization without a Looper argument, so messages are handled on
     * the thread that constructs the activity, where view updates are allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_MSG:
                    // The first two entries are used as downloaded and total bytes.
                    int[] bytesAndStatus = LauncherHelper.getBytesAndStatus(currentDownId, manager);
                    // Multiplying by 100L keeps the product in long. For example, 30,000,000 bytes
                    // times 100 exceeds int range, and against a 60,000,000 total this gives 50.
                    int percent = (int) (bytesAndStatus[0] * 100L / bytesAndStatus[1]);
                    LogMi.d(TAG, "percent=" + percent);
                    downloadBottomDialog.setMessage(getString(R.string.lamic_app_downloading2,percent));
                    // Polling repeats every second until 100 percent; DOWNLOAD_OVER_MSG also
                    // removes any pending poll.
                    if (percent < 100) {
                        mHandler.sendEmptyMessageDelayed(DOWNLOAD_MSG, 1000);
                    }
                    break;
                case DOWNLOAD_START_MSG:
                    // One progress dialog is kept and reused, reset to 0 percent for each new
                    // download.
                    if (downloadBottomDialog == null) {
                        downloadBottomDialog = new BottomDialog(AccountManagerActivity.this, getString(R.string.lamic_app_downloading2,0));
                        downloadBottomDialog.show();
                    }else{
                        downloadBottomDialog.setMessage(getString(R.string.lamic_app_downloading2,0));
                        downloadBottomDialog.show();
                    }
                    downloadBottomDialog.setCancelCallback(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Starting from 0, the first two cancel gestures re-show the dialog
                            // (count 1, then 2), and the third hides it.
                            if (clickExitDownloadTimes >= 2) {
                                downloadBottomDialog.hide();
                            } else {
                                clickExitDownloadTimes++;
                                downloadBottomDialog.show();
                            }

                        }
                    });
                    clickExitDownloadTimes = 0;
                    mHandler.sendEmptyMessageDelayed(DOWNLOAD_MSG, 10);
                    break;
                case DOWNLOAD_OVER_MSG:
                    mHandler.removeMessages(DOWNLOAD_MSG);
                    if (downloadBottomDialog != null) {
                        downloadBottomDialog.hide();
                    }
                    break;
                // Used by logout: this activity is finished and then the process is killed.
                case KILL_MSG:
                    finish();
                    LauncherHelper.killMyProcess();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Waits for the download-complete broadcast of the tracked id, stops progress polling and
     * opens the system installer for the saved file.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long completeDownLoadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                LogMi.i(TAG, " download complete! id : " + completeDownLoadId + " currentId=" + completeDownLoadId);
                // Broadcasts for other download ids are ignored; after a match the id is reset so
                // a repeated broadcast does nothing.
                if (completeDownLoadId == currentDownId) {
                    mHandler.sendEmptyMessage(DOWNLOAD_OVER_MSG);
                    currentDownId = -1;
                    findViewById(R.id.check_update).setEnabled(false);
                    //下载完成，开始安装
                    File file = new File(apkFileName);
                    // If the file is missing, only an error is logged and no installer is opened.
                    if (!file.exists()) {
                        LogMi.e(TAG, " download file unexist!");
                        return;
                    }
                    // An ACTION_VIEW intent with the APK MIME type hands the file to the package
                    // installer.
                    Intent apkIntent = new Intent();
                    apkIntent.setAction(Intent.ACTION_VIEW);
                    apkIntent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android.package-archive");
                    startActivity(apkIntent);
                }
            }
        }
    }

}
