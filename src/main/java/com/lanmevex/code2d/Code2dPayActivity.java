/*
 * Runs a camera scan screen that turns a payment code, goods codes or a typed member card number
 * into a server pay request. Camera frames go through previewCb, which rotates and crops each
 * frame for ZBar; a hit reaches handleDecode, which returns the text to the caller, collects goods
 * codes and rescans, or calls start4BeScannedPay. Requests run as CHttpAsyncTask jobs keyed by
 * task id: onRequestBegin shows a wait dialog, onTaskExecuting builds and posts the signed
 * parameters, and onRequestComplete branches on the server's result type. Discount and card pages
 * report back through onActivityResult, which updates currentBeOrderDTO and restarts scanning or
 * sends the card-only request. checkThread polls the pay state with growing pauses, sharing
 * checkTimes with handlePayWaiting and onDestroy.
 */
package com.lanmevex.code2d;

import alert.BottomDialog;
import alert.CDialogHelper;
import alert.HuzAlertDialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.dtr.zbar.build.ZBarDecoder;
import com.dtr.zbar.scan.CameraManager;
import com.dtr.zbar.scan.CameraPreview;
import com.lanmevex.http.BeOrderDTO;
import com.lanmevex.http.CreditCard;
import com.lanmevex.http.DiscountInfo;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.LamicModel;
import com.lanmevex.launcher.PayHistoryActivity;
import com.lanmevex.launcher.PayStatusActivity;
import com.lanmevex.launcher.PayTimerActivity;
import com.lanmevex.launcher.PointManageActivity;
import com.lanmevex.launcher.R;
import com.lanmevex.launcher.WebActivity;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Scans a payment code (or goods codes) with the camera and submits the
 * scanned pay request to the server.
 */
public class Code2dPayActivity extends PayTimerActivity implements SurfaceHolder.Callback, CHttpCallback
{

    private static final String TAG = "LamicTag";
    /**
     * Request code for the camera permission; onRequestPermissionsResult only acts on results
     * carrying this value.
     */
    private static final int PERMS_REQUEST_CODE = 1202 + 145;

    /**
     * Message code on mHandler that rebuilds the camera scan; handleDecode posts it 1 s after each
     * goods code and onDestroy removes any pending one.
     */
    private static final int RESTART_SCAN_CODE = 0;

    /**
     * Task ids passed to CHttpAsyncTask; the same id comes back in onRequestBegin, onTaskExecuting
     * and onRequestComplete to pick the request and its handling. REQ_4_BE_PAY is also a message
     * code on mHandler that starts checkThread.
     */
    private static final int REQ_4_BE_PAY = 74785;
    private static final int REQ_4_CARD_JUST = 74786;
    private static final int POINT_CHECK = 74787;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult: the discount
     * confirmation page and the member card page.
     */
    private static final int REQ_4_CONFIRM_DISCOUNT = 101;
    private static final int REQ_4_CONFIRM_CREDIT = 102;

    /**
     * Order being built and paid, filled in steps: auth code, user, money and goods list, coupon
     * fields, vip card id, then order id and code url from the server. It is handed to LamicModel
     * when the server answers with type 3.
     */
    private BeOrderDTO currentBeOrderDTO = new BeOrderDTO();

    private static final String[] PERMS = {
        Manifest.permission.CAMERA,
    };

    /**
     * mCamera is null whenever no camera is open; releaseCamera sets it so, and initScanViews
     * returns early when opening fails.
     */
    private Camera mCamera;
    private CameraManager mCameraManager;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    private Button lightBtn;
    /**
     * Torch state for the light button; it only changes when the camera reports supported flash
     * modes.
     */
    private boolean mIsLight;

    private ImageView scanLine;
    private FrameLayout scanPreview;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;

    /**
     * Crop rectangle in rotated camera-frame pixels, rebuilt by initCrop before each decode.
     */
    private Rect mCropRect = null;
    /**
     * barcodeScanned marks that a frame was decoded; previewing gates the auto-focus loop and is
     * cleared before a camera is stopped or released.
     */
    private boolean barcodeScanned = false;
    private boolean previewing = true;
    private boolean hasSurface;

    private AlertDialog progressDialog;
    private AlertDialog payCheckingDialog;

    /**
     * Goods codes scanned so far, each followed by a comma, e.g. "A,B,"; goodsCount counts them
     * and onTaskExecuting drops the trailing comma.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    private int goodsCount = 0;
    private TextView scanTip;
    private TextView moneyCount;
    /**
     * Amount to pay, from the launching intent's "amount" extra; zeroed once the server accepts
     * the order as type 3.
     */
    private float amount;

    /**
     * Pause in milliseconds before each further pay-state query, picked by getTimeTaps from the
     * query count; counts past the end reuse the last entry, 5000.
     */
    long[] aliTimeTaps = {1000, 500, 500, 1000, 5000};
    long[] wxTimeTaps = {1500, 500, 500, 1000, 5000};
    /**
     * Number of pay-state queries made so far; checkThread raises it, handlePayWaiting gives up at
     * 20, and onDestroy sets it to 21 so the polling loop ends.
     */
    private int checkTimes = 0;

    /**
     * Volume of the beep played when a code has been
     * successfully decoded.
     */
    private static final float BEEP_VOLUME = 0.10f;

    private MediaPlayer mediaPlayer;
    private boolean playBeep;

    private static final long VIBRATE_DURATION = 200L;
    private boolean vibrate;

    /**
     * From the "is_write_off" intent extra; when true, a scanned code is returned to the caller
     * instead of being paid.
     */
    private boolean isWriteOff = false;
    private EditText numberEdt;
    private View pointArea;
    private CreditCard creditCard;
    private DiscountInfo discountInfo;

    /**
     * Polls the pay state up to 20 times: each round posts the state request, forwards the raw
     * result to mPrintHandler as message 1234, then either sleeps for getTimeTaps and repeats, or
     * resets checkTimes to 0 and stops once continueStateCheck reports the order ended or the
     * reply unusable. As a single Thread object it serves one polling run per activity.
     */
    Thread checkThread = new Thread()
    {
        public void run()
        {
            while (checkTimes < 20)
            {
                checkTimes++;

                LogMi.i(TAG, "checkThread startTime=" + dateFormat.format(new Date()) + " checkTimes=" + checkTimes);
                ResultBlockDTO blockDTO = HttpUtils.postRequest(HttpUtils.PAY_STATE_URL, currentBeOrderDTO.toSignPayStatePara());
                LogMi.i(TAG, "blockDTO=" + blockDTO);

                if (mPrintHandler != null)
                {
                    Message message = new Message();
                    message.what = 1234;
                    message.obj = blockDTO;
                    mPrintHandler.sendMessage(message);
                }

                LogMi.i(TAG, "checkThread endTime=" + dateFormat.format(new Date()));

                if (continueStateCheck(blockDTO))
                {
                    try
                    {
                        // An interrupt from onDestroy lands here; the catch only logs, and the
                        // loop then ends because onDestroy has already pushed checkTimes past 20.
                        sleep(getTimeTaps(checkTimes));
                        LogMi.i(TAG, "sleep......");
                    }
                    catch (InterruptedException e)
                    {
                        LogMi.e(TAG, "InterruptedException e=" + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Exception e=" + e.getMessage());
                    }
                }
                else
                {
                    LogMi.i(TAG, "checkThread over!");
                    checkTimes = 0;
                    break;
                }

            }
        }
    };

    /**
     * Created with the activity, so it runs on the main looper: RESTART_SCAN_CODE rebuilds the
     * camera preview, REQ_4_BE_PAY starts the polling thread, other codes go to the default
     * Handler.
     */
    protected Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case RESTART_SCAN_CODE:
                    initScanViews();
                    break;

                case REQ_4_BE_PAY:
                    checkThread.start();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Rewinds the beep after each play so the next start plays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Ends a pay attempt reported as paid: hides the checking dialog, sets pressedBack so onPause
     * does not finish the page, and passes the order money to LamicModel.updateFastPayData. The
     * outTradeNo match against the code url only adds a log line.
     */
    protected void handlePaySuccess(String outTradeNo)
    {
        if (StringUtils.hasText(outTradeNo) && outTradeNo.contains(currentBeOrderDTO.getCodeUrl()))
        {
            Log.d(TAG, "The same order pay success! " + outTradeNo);
        }

        if (payCheckingDialog != null)
        {
            payCheckingDialog.hide();
        }
        pressedBack = true;
        LamicModel.getLamicModel().updateFastPayData(currentBeOrderDTO.getMoney());
    }

    /**
     * While fewer than 20 state queries have run, shows a checking dialog that is created once and
     * reused; from 20 on the attempt is handled as a failure.
     */
    protected void handlePayWaiting()
    {
        if (checkTimes < 20)
        {
            if (payCheckingDialog == null)
            {
                payCheckingDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.pay_checking).create();

            }
            payCheckingDialog.show();
            pressedBack = true;
        }
        else
        {
            LogMi.i(TAG, "OrderTimerTask checkTimes > 20, task auto cancel!");
            handlePayFailure();
        }
    }

    /**
     * Hides the checking dialog and shows a bottom dialog whose confirm button closes the page.
     */
    protected void handlePayFailure()
    {
        if (payCheckingDialog != null)
        {
            payCheckingDialog.hide();
        }
        pressedBack = true;

        final BottomDialog dialog = new BottomDialog(this, getString(R.string.pay_failure));
        dialog.setConfirmBtn(getString(com.viewpagerindicator.R.string.confirm), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Builds the receipt text: the discount is merfav plus feeMoney plus alifav, and the paid sum
     * is the order money minus that. Example: money "10.00", merfav 1, feeMoney 0.5, alifav 0 give
     * discount 1.50 and paid 8.50, both printed with two decimals.
     */
    @Override
    protected void printStr()
    {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        double discount = payResultDTO.getMerfav() + payResultDTO.getFeeMoney() + payResultDTO.getAlifav();
        double relPay = Double.parseDouble(currentBeOrderDTO.getMoney()) - discount;

        Log.d(TAG, "payType=" + payResultDTO.getType());
        String content = getString(R.string.pay_comsume_print_list, LauncherApplication.getDefaultApplication().getUserInfo().getMerchant(),
                decimalFormat.format(relPay), currentBeOrderDTO.getMoney(), decimalFormat.format(discount), SharedPrefHelper.transPayType(payResultDTO.getPayType()),
                currentBeOrderDTO.getTimestamp(), payResultDTO.getOrderId(), "交易成功", getDateTimeStr(), "员工1");

        doPrint(content, currentBeOrderDTO.getCodeUrl());
    }

    @Override
    protected String getOperationType()
    {
        return null;
    }

    /**
     * Reads write-off mode right after super.onCreate, before any scan result can be handled.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isWriteOff = getIntent().getBooleanExtra("is_write_off", false);
    }

    /**
     * Sets up the scan screen: hand-input and torch buttons, the amount from the intent, the
     * views, then either asks for the camera permission or starts scanning at once. canExitPage is
     * set here only when no permission prompt is needed; otherwise onRequestPermissionsResult sets
     * it.
     */
    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_capture);
        initTopBar(getString(R.string.be_scan_pay));

        topBar.setShowRightBtn(false);

        // Switches to typed member card entry, stopping the camera and removing the preview so
        // nothing is decoded meanwhile.
        findViewById(R.id.input_hand).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMemberCardUi();
                releaseCamera();
                hideCameraManager();

            }
        });
        lightBtn = (Button) findViewById(R.id.open_light);
        lightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The camera is touched only when the device lists flash modes, and the mode is
                // written only when it differs from the current one.
                if (!mIsLight)
                {
                    //以下为开启闪光灯代码
                    Camera.Parameters parameters = mCamera.getParameters();
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    if (null != flashModes)
                    {
                        if (!parameters.getFlashMode().contains(Camera.Parameters.FLASH_MODE_TORCH))
                        {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            mCamera.setParameters(parameters);
                        }
                        mIsLight = true;
                    }
                }
                else
                {
                    //以下为关闭闪光灯代码
                    Camera.Parameters parameters = mCamera.getParameters();
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    if (null != flashModes)
                    {
                        if (!parameters.getFlashMode().contains(Camera.Parameters.FLASH_MODE_OFF))
                        {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            mCamera.setParameters(parameters);
                        }
                        mIsLight = false;
                    }
                }
            }
        });

        amount = getIntent().getFloatExtra("amount", 0);

        initViews();

        // Runtime permission checks exist from Android M; older versions grant the camera at
        // install, so scanning starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(PERMS, PERMS_REQUEST_CODE);
        }
        else
        {
            initScanViews();
            canExitPage = true;
        }
    }

    /**
     * Shows the card number area; the keyboard search action hides it and checks the number, while
     * the submit button hides it and goes back to scanning.
     */
    private void showMemberCardUi()
    {
        pointArea = findViewById(R.id.point_area);
        pointArea.setVisibility(View.VISIBLE);
        numberEdt = (EditText) findViewById(R.id.input_username);
        numberEdt.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    pointArea.setVisibility(View.GONE);
                    checkMemberCard();
                }
                // Returning false lets the edit text also run its default handling of the action.
                return false;
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pointArea.setVisibility(View.GONE);
                initScanViews();
            }
        });
        numberEdt.requestFocus();

        LauncherHelper.showSoftInputFromWindow(this);
    }

    /**
     * A non-empty number is sent as the auth code of a normal pay request; an empty one only shows
     * a toast.
     */
    private void checkMemberCard()
    {
        numberEdt = (EditText) findViewById(R.id.input_username);
        String number = numberEdt.getText().toString();
        if (StringUtils.hasText(number))
        {
            start4BeScannedPay(number);
            LauncherHelper.hideSoftInputFromWindow(this, numberEdt);

        }
        else
        {
            Toast.makeText(this, R.string.credit_card_number, 1000).show();
        }
    }

    /**
     * Queries member card points for the typed number through the POINT_CHECK task.
     */
    private void startCheckUser()
    {
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(POINT_CHECK, this);
        httpAsyncTask.execute();
        addAsyncTask(httpAsyncTask);
    }

    /**
     * Resets pressedBack so that leaving the screen without opening a child page finishes it in
     * onPause; the beep is enabled only when the ringer is in normal mode.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i(TAG, "Code2dPayActivity  onResume");
        pressedBack = false;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
        {
            playBeep = false;
        }
        initBeepSound();

        vibrate = true;
    }

    /**
     * Hides the wait dialog and, when the page may be left, stops the camera. Unless a child page
     * or pay dialog set pressedBack, the activity finishes 100 ms later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(TAG, "Code2dPayActivity  onPause");

        if (progressDialog != null)
        {
            progressDialog.hide();
            progressDialog = null;
        }

        if (canExitPage)
        {
            scanContainer.setKeepScreenOn(false);
            releaseCamera();

            if (null != mCameraManager)
            {
                mCameraManager.closeDriver();
            }

            if (!pressedBack)
            {
                Log.i(TAG, "Code2dPayActivity  onPause to do finishing");
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.i(TAG, "Code2dPayActivity  onPause to runnable");
                        finish();
                    }
                }, 100);
            }
        }
    }

    /**
     * Tears down both dialogs, stops the polling thread by pushing checkTimes past its limit and
     * interrupting its sleep, drops any pending rescan message and releases the camera.
     */
    @Override
    protected void onDestroy()
    {
        scanContainer.setKeepScreenOn(false);

        super.onDestroy();
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (payCheckingDialog != null)
        {
            payCheckingDialog.dismiss();
            payCheckingDialog = null;
        }
        if (checkThread != null && checkThread.isAlive())
        {
            checkTimes = 21;
            checkThread.interrupt();
        }
        if (mHandler != null)
        {
            mHandler.removeMessages(RESTART_SCAN_CODE);
        }

        releaseCamera();
        Log.i(TAG, "Code2dPayActivity  onDestroy");

        if (null != mCameraManager)
        {
            mCameraManager.closeDriver();
        }
    }

    /**
     * Called from the preview callback with decoded text. The camera is released first so no more
     * frames arrive; then in write-off mode the text goes back to the caller as "result", a goods
     * code is appended and scanning restarts after 1 s, and anything else starts a pay request.
     */
    public void handleDecode(String result)
    {
        releaseCamera();

        mCameraManager.closeDriver();
        scanPreview.removeAllViews();
        playBeepSoundAndVibrate();

        if (!StringUtils.hasText(result))
        {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            LogMi.i(TAG, "handleDecode = " + result + " amount=" + amount);
            if (isWriteOff)
            {
                Intent intent = new Intent();
                intent.putExtra("result", result);
                setResult(RESULT_OK, intent);

                finish();
                return;
            }
            if (!LauncherHelper.isGoodsCode(result))
            {
                start4BeScannedPay(result);
            }
            else
            {
                // Example: scanning goods codes A then B leaves "A,B," with goodsCount 2, and the
                // tip shows the latest code with its running number.
                stringBuilder.append(result + ",");
                scanTip.setText(getString(R.string.please_focus_on_the_code) + "\n\n" + getString(R.string.goods_list, ++goodsCount, result));
                mHandler.sendEmptyMessageDelayed(RESTART_SCAN_CODE, 1000);
            }
        }
    }

    // Whether the pay state query should be repeated: the server reports the order as not ended yet.
    protected boolean continueStateCheck(ResultBlockDTO blockDTO)
    {
        // Any parse error in the reply also ends polling, since needContinue stays false.
        boolean needContinue = false;

        if (blockDTO.isRequestResult())
        {
            try
            {
                ReqResultDTO orderResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
                if (!orderResultDTO.isIsend())
                {
                    needContinue = true;
                }
            }
            catch (JSONException e)
            {
            }
            catch (Exception e)
            {
            }
        }

        return needContinue;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    /**
     * Only tracks whether a surface currently exists.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (!hasSurface)
        {
            hasSurface = true;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        hasSurface = false;
    }

    public void drawViewfinder()
    {
    }




    /**
     * Takes the "result" extra of a scan intent as the auth code and pays with it; an intent with
     * no extras is recorded as a parse error in persistDomains.
     */
    public void handleScanResult(Intent intent)
    {
        LogMi.i(TAG, "handleScanResult ......");
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            LogMi.i(TAG, "handleScanResult result=" + bundle.getString("result"));
            start4BeScannedPay(bundle.getString("result"));
        }
        else
        {
            persistDomains.add(LauncherHelper.generateOperationDomain("Scan code2d", getClass().getName(), "Code2d parse error", ""));
        }
    }

    /**
     * Builds the beep player once, only while the beep is enabled; on an IOException the player is
     * left null and no beep plays.
     */
    private void initBeepSound()
    {
        if (playBeep && mediaPlayer == null)
        {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try
            {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed once setDataSource has taken it.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            }
            catch (IOException e)
            {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Plays the beep when a player exists and vibrates for 200 ms.
     */
    private void playBeepSoundAndVibrate()
    {
        if (playBeep && mediaPlayer != null)
        {
            mediaPlayer.start();
        }
        if (vibrate)
        {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }


    /**
     * Calls cancelTimerTask, stores the code as the order's auth code and starts the pay request;
     * user, money and goods are filled in later by onTaskExecuting.
     */
    private void start4BeScannedPay(String authCode)
    {
        cancelTimerTask();
        currentBeOrderDTO.setAuthCode(authCode);

        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(REQ_4_BE_PAY, this);
        httpAsyncTask.execute();
        addAsyncTask(httpAsyncTask);
    }

    /**
     * Each of the three tasks shows the same wait dialog, created once and reused.
     */
    @Override
    public void onRequestBegin(int taskId)
    {
        switch (taskId)
        {
            case REQ_4_BE_PAY:
            case REQ_4_CARD_JUST:
            case POINT_CHECK:
                if (progressDialog == null)
                {
                    progressDialog = new HuzAlertDialog.Builder(this)
                        .setMessage(R.string.please_wating).create();
                    progressDialog.show();
                }
                else
                {
                    progressDialog.show();
                }
                break;
        }
    }

    /**
     * Builds and posts the request for a task id and returns the server block for
     * onRequestComplete; an unknown id returns null.
     */
    @Override
    public Object onTaskExecuting(int taskId)
    {
        CResultBlockDTO resultBlockDTO = null;
        UserDTO userInfo = LauncherApplication.getDefaultApplication().getUserInfo();

        switch (taskId)
        {
            case REQ_4_BE_PAY:
                currentBeOrderDTO.setUid(userInfo.getUid());
                currentBeOrderDTO.setToken(userInfo.getToken());

                // Money goes out with two decimals, e.g. amount 12.5 becomes "12.50".
                currentBeOrderDTO.setMoney(new DecimalFormat("0.00").format(amount));

                if (goodsCount > 0)
                {
                    // Drops the trailing comma, e.g. "A,B," is sent as "A,B".
                    currentBeOrderDTO.setGoodsList(stringBuilder.substring(0, stringBuilder.lastIndexOf(",")).toString());
                }
                LogMi.w(TAG, "onTaskExecuting amount=" + currentBeOrderDTO.getMoney() + " vipId=" + currentBeOrderDTO.getVipCardId() + " gc=" + currentBeOrderDTO.getGoodsList() + " authCode=" + currentBeOrderDTO.getAuthCode());
                resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.PAY_BE_SCAN_URL, currentBeOrderDTO.toSignBePayCodePara());

                // canExitPage false keeps onPause from releasing the camera and finishing while
                // the pay request is pending.
                canExitPage = false;
                persistDomains.add(LauncherHelper.generateOperationDomain("REQ_4_BE_PAY", getClass().getName(), "Start be pay", currentBeOrderDTO.toSignBePayCodePara().toString()));
                break;

            case REQ_4_CARD_JUST:
                Map<String, String> map = userInfo.toSignLoginPara();
                // The card-only request sends the confirmed coupon and its money along with the
                // user's signed login parameters.
                map.put("money", discountInfo.getMoney());
                map.put("couponId", discountInfo.getCouponId());
                map.put("couponCode", discountInfo.getCouponCode());
                resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.REQ_4_CARD_JUST_MONEY, map);

                canExitPage = false;
                persistDomains.add(LauncherHelper.generateOperationDomain("REQ_4_CARD_JUST", getClass().getName(), "Start card verify", map.toString()));
                break;

            case POINT_CHECK:
                Map<String, String> pointMap = commonUserDTO.toSignLoginPara();
                // The point check sends the typed card number as "carid".
                pointMap.put("carid", numberEdt.getText().toString());

                resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.REQ_4_POINT_CHECK, pointMap);

                persistDomains.add(LauncherHelper.generateOperationDomain("POINT_CHECK", getClass().getName(), "Start point verify", pointMap.toString()));
                break;
        }

        return resultBlockDTO;
    }

    /**
     * Picks the pause before the next state query. Auth codes starting with "28" and 16 to 19
     * characters long use aliTimeTaps, all others wxTimeTaps; counts past the array end take the
     * last entry. Example: checkTimes 1 gives 500 ms on either schedule, and checkTimes 7 gives
     * 5000 ms.
     */
    private long getTimeTaps(int checkTime)
    {
        long timeTap;
        int length = currentBeOrderDTO.getAuthCode().length();
        //是支付宝
        if (currentBeOrderDTO.getAuthCode().startsWith("28") && length >= 16 && length < 20)
        {
            LogMi.d(TAG, "It's zhi fu bao");
            if (checkTime < aliTimeTaps.length)
            {//如果在arr长度范围内
                timeTap = aliTimeTaps[checkTime];
            }
            else
            {//否则取数组最大值
                timeTap = aliTimeTaps[aliTimeTaps.length - 1];
            }
        }
        //其他
        else
        {
            LogMi.d(TAG, "It's other types");
            if (checkTime < wxTimeTaps.length)
            {//如果在arr长度范围内
                timeTap = wxTimeTaps[checkTime];
            }
            else
            {//否则取数组最大值
                timeTap = wxTimeTaps[aliTimeTaps.length - 1];
            }
        }

        LogMi.d(TAG, "timeTap=" + timeTap);

        return timeTap;
    }


    /**
     * Hides the wait dialog, then acts only on replies that isrequestUriOk accepts. Pay and
     * card-only replies branch on the server type; point checks go to handleCheckResult.
     */
    @Override
    public void onRequestComplete(int taskId, CResultBlockDTO blockDTO)
    {
        if (progressDialog != null)
        {
            progressDialog.hide();
        }

        if (isrequestUriOk(blockDTO))
        {
            LogMi.w(TAG, "be pay result:" + blockDTO.getResultFromServer() + " taskId=" + taskId);
            switch (taskId)
            {
                case REQ_4_BE_PAY:
                case REQ_4_CARD_JUST:
                    try
                    {
                        CReqResultDTO reqResultDTO = new CReqResultDTO(blockDTO.getResultFromServer());
                        LogMi.w(TAG, "" + reqResultDTO);

                        if (reqResultDTO.isResultTrue())
                        {
                            // Type 3: the order was accepted; its id, code url and merchant
                            // discount are stored, the order goes to LamicModel and
                            // PayStatusActivity takes over, so this page finishes.
                            if (reqResultDTO.getType() == 3)
                            {
                                currentBeOrderDTO.setOrderId(reqResultDTO.getResultMsg());
                                currentBeOrderDTO.setCodeUrl(reqResultDTO.getCodeUrl());
                                currentBeOrderDTO.setMerfav(reqResultDTO.getMerfav());
                                checkTimes = 0;
                                amount = 0;

                                LamicModel.getLamicModel().setCurrentBeOrder(currentBeOrderDTO);
                                Intent intent = new Intent(this, PayStatusActivity.class);
                                startActivity(intent);
                                canExitPage = true;
                                finish();
                            }
                            else if (reqResultDTO.getType() == 4)
                            {
                                discountInfo = JSON.parseObject(reqResultDTO.getResultMsg(), DiscountInfo.class);
                                LogMi.d(TAG, "discountInfo=" + discountInfo);
                                Intent intent = new Intent(this, DiscountInfoActivity.class);
                                intent.putExtra("discount", discountInfo);
                                startActivityForResult(intent, REQ_4_CONFIRM_DISCOUNT);
                                releaseCamera();
                                canExitPage = false;
                                pressedBack = true;

                                mCameraManager.closeDriver();
                                scanPreview.removeAllViews();
                            }
                            else if (reqResultDTO.getType() == 5)
                            {
                                // Type 5: a receipt is printed only after the zero-amount card
                                // request and only when the message contains "|"; a dialog then
                                // closes the page.
                                if (needPrintWhileCard)
                                {
                                    if(reqResultDTO.getResultMsg().contains("|")) {
                                        payResultDTO = reqResultDTO;

                                        payResultDTO.setFeeMoney(amount);
                                        printStr();
                                    }
                                }
                                DialogHelper.showSimpleMessageDialog(Code2dPayActivity.this, "", reqResultDTO.getResultMsg(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });

                            }
                            else if (reqResultDTO.getType() == 0)
                            {
                                // Type 0 opens pay history with the raw reply.
                                Intent intent = new Intent(this, PayHistoryActivity.class);
                                intent.putExtra("record", blockDTO.getResultFromServer());
                                startActivity(intent);
                            }
                            else if (reqResultDTO.getType() == 2)
                            {
                                // Type 2: this scan is not supported, so a message is shown and
                                // scanning restarts.
                                DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.unsupport_scan_check));
                                initScanViews();
                            }
                            else if (reqResultDTO.getType() == 7 || (reqResultDTO.getResultMsg().contains("vipLevel") && reqResultDTO.getResultMsg().contains("credit")))
                            {
                                // Type 7, or a message carrying both "vipLevel" and "credit", is
                                // member card data shown on the card page.
                                LogMi.w(TAG, "be pay result: reqResultDTO.getType() == 7");
                                startActivity4CardInfo(reqResultDTO.getResultMsg());
                            }
                            else
                            {
                                // Any other type: a message starting with "http" opens in
                                // WebActivity and closes this page; other messages are only shown.
                                if (StringUtils.hasText(reqResultDTO.getResultMsg()) && reqResultDTO.getResultMsg().startsWith("http"))
                                {
                                    Intent intent = new Intent(this, WebActivity.class);
                                    intent.putExtra("url", reqResultDTO.getResultMsg());
                                    startActivity(intent);
                                    finish();
                                }
                                else
                                {
                                    DialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
                                }
                            }
                            persistDomains.add(LauncherHelper.generateOperationDomain("Code2d pay sucess", getClass().getName(), blockDTO.getResultFromServer(), "" + reqResultDTO.getType()));
                        }
                        else
                        {
                            // A rejected request lets the page close again and restarts scanning
                            // for another try.
                            canExitPage = true;

                            DialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
                            initScanViews();
                            persistDomains.add(LauncherHelper.generateOperationDomain("Code2d pay failure", getClass().getName(), blockDTO.getResultFromServer(), "" + reqResultDTO.getType()));
                        }
                    }
                    catch (JSONException | com.alibaba.fastjson.JSONException e)
                    {
                        // Unparsable JSON from either parser shows a server error; scanning is not
                        // restarted here.
                        DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                        LogMi.w(TAG, "pay result=json parse error, task has cancel! " + e.getMessage());

                        canExitPage = true;
                        persistDomains.add(LauncherHelper.generateOperationDomain("Code2d pay failure", getClass().getName(), blockDTO.getResultFromServer(), e.getMessage()));
                    }
                    break;

                //会员卡信息查询
                case POINT_CHECK:
                    handleCheckResult(blockDTO);
                    break;
            }
        }
    }

    /**
     * Point check reply: success opens the card page; failure and parse errors show a message, and
     * every outcome is recorded in persistDomains.
     */
    private void handleCheckResult(CResultBlockDTO blockDTO)
    {
        try
        {
            ReqResultDTO reqResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
            if (reqResultDTO.isResultTrue())
            {
                startActivity4CardInfo(reqResultDTO.getResultMsg());
                persistDomains.add(LauncherHelper.generateOperationDomain("CardInfo obtain sucess", getClass().getName(), blockDTO.getResultFromServer(), ""));
            }
            else
            {
                CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());

                persistDomains.add(LauncherHelper.generateOperationDomain("CardInfo obtain failure", getClass().getName(), blockDTO.getResultFromServer(), ""));
            }
        }
        catch (Exception e)
        {
            CDialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
            LogMi.w(TAG, "pay result=json parse error! " + e.getMessage());

            persistDomains.add(LauncherHelper.generateOperationDomain("CardInfo obtain failure", getClass().getName(), blockDTO.getResultFromServer(), e.getMessage()));
        }
    }

    /**
     * Opens the card page only when the parsed card has a vip card id; otherwise nothing happens.
     * The camera is released while that page is open, and onActivityResult restarts scanning.
     */
    private void startActivity4CardInfo(String resultFromServer)
    {
        creditCard = JSON.parseObject(resultFromServer, CreditCard.class);
        if (StringUtils.hasText(creditCard.getVipcarid()))
        {
            Intent intent = new Intent(this, PointManageActivity.class);
            intent.putExtra("card_info", creditCard);
            intent.putExtra("from", 1);
            startActivityForResult(intent, REQ_4_CONFIRM_CREDIT);
            releaseCamera();
            canExitPage = false;
            pressedBack = true;

            findViewById(R.id.point_area).setVisibility(View.GONE);
        }
    }

    /**
     * Closes the camera driver and empties the preview, but only once a CameraManager exists.
     */
    private void hideCameraManager()
    {
        if (null != mCameraManager)
        {
            mCameraManager.closeDriver();
            scanPreview.removeAllViews();
        }
    }

    private void initScanViews()
    {
        // Each call builds a new CameraManager and, once the camera opens, a camera preview.
        // Callers release the previous camera and clear scanPreview beforehand.
        autoFocusHandler = new Handler();
        mCameraManager = new CameraManager(this);
        try
        {
            // An open failure is only printed; mCamera is then null and nothing is previewed, the
            // code can still be typed in by hand.
            mCameraManager.openDriver();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        mCamera = mCameraManager.getCamera();
        if (mCamera == null)
        {
            return;
        }

        previewing = true;

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        scanPreview.addView(mPreview);

        // The scan line slides from the top to 85% of its parent's height over 3 s, then back,
        // repeating forever.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.85f);
        animation.setDuration(3000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        scanLine.startAnimation(animation);
        // The torch needs an open camera, so the button is enabled here and disabled in
        // releaseCamera.
        lightBtn.setEnabled(true);
    }

    /**
     * Looks up the scan views; the amount label is filled only when a positive amount came in, and
     * the screen stays on while this page shows.
     */
    private void initViews()
    {
        scanPreview = (FrameLayout) findViewById(R.id.capture_preview);
        scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
        scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        moneyCount = (TextView) findViewById(R.id.money_count);

        if (amount > 0)
        {
            moneyCount.setText(getString(R.string.money_sign) + amount);
        }

        scanContainer.setKeepScreenOn(true);

        scanTip = (TextView) findViewById(com.dtr.zbar.scan.R.id.capture_mask_bottom);
    }

    /**
     * Decodes each preview frame: the luminance plane is rotated, then ZBar reads only the crop
     * area.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback()
    {
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            Camera.Size size = camera.getParameters().getPreviewSize();

            // Rotate the preview frame by 90 degrees before decoding
            byte[] rotatedData = new byte[data.length];
            for (int y = 0; y < size.height; y++)
            {
                for (int x = 0; x < size.width; x++)
                {
                    // Rotates clockwise: source pixel (x, y) lands at row x, column height-1-y.
                    // Example: width 4, height 2, pixel (0, 0) at index 0 goes to index 1. Only
                    // width*height bytes are copied; the rest of rotatedData stays zero.
                    rotatedData[size.height * x + size.height - y - 1] = data[size.width * y + x];
                }
            }
            // The rotated image is the old height wide and the old width tall, so the two are
            // swapped for the decoder.
            int tmp = size.width;
            size.width = size.height;
            size.height = tmp;

            // The crop is rebuilt for each frame so it follows the current layout.
            initCrop();

            ZBarDecoder zBarDecoder = new ZBarDecoder();
            String result = zBarDecoder.decodeCrop(rotatedData, size.width, size.height, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());

            // A hit stops the preview and clears its callback before handleDecode, so no second
            // frame decodes the same code.
            if (!TextUtils.isEmpty(result))
            {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                handleDecode(result);
                barcodeScanned = true;
            }
        }
    };

    /**
     * The callback is cleared before release so no frame is delivered for a released camera; the
     * torch button is disabled even when no camera was open.
     */
    private void releaseCamera()
    {
        if (mCamera != null)
        {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        lightBtn.setEnabled(false);
    }

    private void initCrop()
    {
        // Maps the on-screen crop box to camera pixels, with the resolution's x and y swapped to
        // match the rotated frame. Example: crop left 100 in a 1080-wide container with camera
        // width 720 gives x = 100*720/1080 = 66, the integer division dropping the fraction.
        int cameraWidth = mCameraManager.getCameraResolution().y;
        int cameraHeight = mCameraManager.getCameraResolution().x;

        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // getLocationInWindow counts from the window top, so the status bar height is taken off to
        // measure from below it.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();

        /** 获取布局容器的宽高 */
        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        /** 计算最终截取的矩形的左上角顶点x坐标 */
        int x = cropLeft * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的左上角顶点y坐标 */
        int y = cropTop * cameraHeight / containerHeight;

        /** 计算最终截取的矩形的宽度 */
        int width = cropWidth * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的高度 */
        int height = cropHeight * cameraHeight / containerHeight;

        /** 生成最终的截取的矩形 */
        mCropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * 获取状态栏高度
     *
     * @return status_bar_height
     */
    private int getStatusBarHeight()
    {
        // Reads the status bar height through reflection on the platform's internal dimension
        // class; any failure returns 0, leaving the crop top unadjusted.
        try
        {
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimen = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(dimen).toString());
            return getResources().getDimensionPixelSize(resId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Each finished focus schedules another after 800 ms, so focusing repeats while the preview
     * runs.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback()
    {

        public void onAutoFocus(boolean success, Camera camera)
        {
            autoFocusHandler.postDelayed(doAutoFocus, 800);
        }
    };

    private Runnable doAutoFocus = new Runnable()
    {
        public void run()
        {
            // The loop stops itself once previewing is cleared by a decode or by releaseCamera.
            if (previewing)
            {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };

    /**
     * Restarts preview and auto-focus on the existing camera after a decode, then recomputes
     * whether the beep may play.
     */
    private void initDriver()
    {
        if (barcodeScanned)
        {
            barcodeScanned = false;
            mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            previewing = true;
            mCamera.autoFocus(autoFocusCB);
        }

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
        {
            playBeep = false;
        }
        initBeepSound();

        vibrate = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Discount page reply: the returned discount must match the sent one on coupon code, paid
        // amount and money; a mismatch, a cancel or missing data closes this page.
        if (requestCode == REQ_4_CONFIRM_DISCOUNT)
        {
            if (resultCode == RESULT_OK && data != null && discountInfo != null)
            {
                DiscountInfo info = data.getParcelableExtra("discount");
                if (compareDiscount(info, discountInfo))
                {
                    LogMi.i(TAG, "onActivityResult amount=" + amount);
                    if (info.isCanUse() && discountInfo.isCanUse())
                    {
                        moneyCount.setText(getString(R.string.money_sign) + discountInfo.getRelPay());
                        currentBeOrderDTO.setRsv1(discountInfo.getCouponId());
                        currentBeOrderDTO.setRsv2(discountInfo.getCouponCode());
                        // A remainder above zero is paid by scanning a pay code next; a zero
                        // remainder is settled by the card-only request, whose type 5 reply then
                        // prints a receipt.
                        if (Float.parseFloat(discountInfo.getRelPay()) > 0)
                        {
                            initScanViews();
                        }
                        else
                        {
                            start4JustCardUse();
                            needPrintWhileCard = true;
                        }
                    }
                    else if (!info.isCanUse() && !discountInfo.isCanUse())
                    {
                        initScanViews();
                    }
                }
                else
                {
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
        else if (requestCode == REQ_4_CONFIRM_CREDIT)
        {
            // Card page reply: on OK the vip card id goes onto the order; either way scanning
            // restarts.
            if (resultCode == RESULT_OK && creditCard != null)
            {
                currentBeOrderDTO.setVipCardId(creditCard.getVipcarid());
            }
            else
            {//放弃积分获取
                Log.d(TAG, "give up point...");
            }
            initScanViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PERMS_REQUEST_CODE == requestCode)
        {
            // With an empty result array hasAllGranted stays true and scanning starts.
            boolean hasAllGranted = true;
            for (int i = 0; i < permissions.length; i++)
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    hasAllGranted = false;
                    break;
                }
                else
                {
                    hasAllGranted = true;
                }
            }

            // Set before both outcomes, so the page can also close through the denial dialog.
            canExitPage = true;
            if (hasAllGranted)
            {
                initScanViews();
            }
            else
            {
                final BottomDialog dialog = new BottomDialog(this, getString(R.string.need_camera_permission));
                dialog.setConfirmBtn(getString(com.viewpagerindicator.R.string.confirm), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Calls cancelTimerTask and sends the card-only request with the confirmed coupon held in
     * discountInfo.
     */
    private void start4JustCardUse()
    {
        cancelTimerTask();
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(REQ_4_CARD_JUST, this);
        httpAsyncTask.execute();
        addAsyncTask(httpAsyncTask);
    }

    /**
     * Compares the three string fields with equals, so "10.0" and "10.00" count as different.
     */
    private boolean compareDiscount(DiscountInfo returned, DiscountInfo sent)
    {
        return returned.getCouponCode().equals(sent.getCouponCode())
            && returned.getRelPay().equals(sent.getRelPay())
            && returned.getMoney().equals(sent.getMoney());
    }

    /**
     * Set when a coupon covers the whole amount; read in the type 5 reply to decide whether to
     * print a receipt.
     */
    private boolean needPrintWhileCard;
}
