/*
 * Application subclass that holds process-wide state: a static self reference, preferences, a
 * draggable screen height and a public IP address fetched on a background thread. setUserInfo
 * drives push registration and starts a thread that logs in as admin, stores the returned cookie
 * message on the user object, then queries the auto-accept status and saves it through
 * SharedPrefHelper. The speech synthesizer is created in onCreate when speech status is 1, or
 * later by initSpeechInstance, and is released by closeSpeechInstance(false). The static helpers
 * need onCreate to have run first.
 */
package com.android.launcher2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.iflytek.base.speech.adapter.SpeechSynthesizerExt;
import com.iflytek.base.speech.adapter.TtsListener;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.Config;
import com.lanmevex.launcher.LamicModel;
import com.lanmevex.launcher.LanmeVexActivity;
import com.lanmevex.launcher.R;
import com.sunmi.common.AidlUtil;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CResultBlockDTO;

import java.util.HashMap;
import java.util.Map;

public class LauncherApplication extends Application {
	public static final String LAMIC_PHONE_APP_PREFERENCE = "Lamic_app_data";
	private static final String TAG = "LamicTag";
	private static final String sSharedPreferencesKey = "com.android.launcher2.prefs";
	public static final String TEST_PRIVATE_KEY="YOUR_PRIVATE_KEY";
	
	public static final String LOCAL_TTS_ROLE_XIAOYAN = "xiaoyan"; // 默认小燕
	
	public static final String TTS_ENGINE_TYPE_LOCAL = "local"; // 本地合成
	private static int draggableArea = 0;
	private static SharedPreferences preferences;
	/**
	 * Both fields are set in onCreate; isFirstStart, setFirstStart and getDefaultApplication
	 * depend on that having run.
	 */
	private static LauncherApplication defaultApplication;

	private SpeechSynthesizerExt mTts;

	private LanmeVexActivity mainActivity;
	private boolean isSunmiPos;//是否sunmi pos机
	private boolean isSupportBankPay;//是否支持银行卡支付
	private UserDTO userInfo;
	/**
	 * Keeps this value until the thread started in onCreate stores the result of
	 * HttpUtils.getPubNetIp().
	 */
	public static String PUB_NET_IP = "0.0.0.0";
	public void setUserInfo(UserDTO userInfo){
		this.userInfo=userInfo;
		// Push registration and the sign-string request happen only for a non-null user whose push
		// status is 1; a null user or any other status unregisters push instead.
		if(userInfo!=null&&SharedPrefHelper.getPushStatus()==1)
		{
			initPushServer();
			initSignStr();
		}
		else
		{
			closePushServer();
		}
	}
	/**
	 * Runs on a new thread: an admin login with the user's uid and password, then, if the user
	 * holds a cookie message, a request for the auto-accept status.
	 */
	private void initSignStr(){
		new Thread(){
			@Override
			public void run() {
				// Read once: a logout sets the field to null while these requests are in flight.
				UserDTO userInfo=LauncherApplication.this.userInfo;
				if(userInfo==null||!StringUtils.hasText(userInfo.getUid())){
					Log.e(TAG, "user is null,donnt get sign str");
					return ;
				}
				//admin登录过程，完成module校验，获得signStr
				Map<String, String> paras=new HashMap<String, String>();
				paras.put("username", userInfo.getUid());
				paras.put("password", userInfo.getPwd());
				String result=HttpUtils.getAdminLoginInfo(paras);
				Log.d(TAG, "adminLogin result="+result);
				if(StringUtils.hasText(result)){
					JSONObject jsonObject=JSON.parseObject(result);
					String cookieMsg=null;
					// A null parse, or a missing or false isResultTrue, logs the whole response as
					// a failure and leaves the cookie message unchanged.
					if(jsonObject!=null&&jsonObject.getBooleanValue("isResultTrue")){
						if(jsonObject.containsKey("data")&&jsonObject.getJSONObject("data").containsKey("userCookieMsg")){
							//同时需要将获得的signStr更新到模型
							cookieMsg=jsonObject.getJSONObject("data").getString("userCookieMsg");
							userInfo.setUserCookieMsg(cookieMsg);
						}
						Log.d(TAG, "cookieMsg="+cookieMsg);
						
					}else{
						Log.e(TAG, "Obtain cookieMsg failure msg="+jsonObject);
					}
				}
				// This check runs even when the login failed, so a cookie message stored by an
				// earlier call still lets the status query go ahead.
				if(StringUtils.hasText(userInfo.getUserCookieMsg())){
					//校验签名之后，同时查询自动接单状态
					CResultBlockDTO resultBlockDTO=HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AUTO_STATUS, null);
					Log.d(TAG, "auto status resultBlockDTO="+resultBlockDTO);
					
					if(resultBlockDTO.isRequestResult()){
						try {
							CReqResultDTO cReqResultDTO=new CReqResultDTO(resultBlockDTO.getResultFromServer());
							if(cReqResultDTO.isResultTrue()&&StringUtils.hasText(cReqResultDTO.getData())){
								JSONObject data=JSON.parseObject(cReqResultDTO.getData());
								boolean isOpen=data.getBoolean("automaticOrderStatus");
								Log.d(TAG, "auto status automaticOrderStatus="+isOpen);
								// Saved as 1 for open and 0 for closed. An exception while
								// parsing, such as unboxing a missing automaticOrderStatus key, is
								// caught and only logged.
								SharedPrefHelper.modifyAutoAcceptStatus(isOpen?1:0);
							}
						} catch (Exception e) {
							Log.d(TAG, "auto status=", e);
						}
					}
					
				}
			}
		}.start();
	}
	public void closePushServer() {
		// Pauses push, clears the alias with an empty string, and clears alias and tags again
		// through the combined call.
		JPushInterface.onPause(getApplicationContext());
		JPushInterface.setAlias(getApplicationContext(), 1,"");
		JPushInterface.setAliasAndTags(getApplicationContext(), "", null, null);
		Log.d(TAG, "closePushServer = "+JPushInterface.isPushStopped(getApplicationContext()));
	}
	public void initPushServer(){
		// Needs userInfo to be non-null because its terminal number becomes the push alias;
		// setUserInfo calls this only after that check.
		if(JPushInterface.isPushStopped(getApplicationContext())){
			Log.i(TAG, "极光服务已经停止了==================");
		}
		JPushInterface.setDebugMode(false); // 设置开启日志,发布时请关闭日志
		JPushInterface.init(getApplicationContext()); // 初始化 JPush
		Log.i(TAG, "initPushServer id="+userInfo.getTerminalNo());
		JPushInterface.setAlias(getApplicationContext(), 1, userInfo.getTerminalNo());
		JPushInterface.resumePush(getApplicationContext());
	}
	public UserDTO getUserInfo()
	{
		return userInfo;
	}
	
	public static boolean isFirstStart() {
        // Returns true when the stored version code differs from the current one, including on a
        // first run, where -1 is compared because nothing is stored yet.
        return preferences.getInt("last_version_code", -1) != Config.getVerCode(defaultApplication);
    }
    
    public static void setFirstStart() {
        // commit() writes synchronously, so the next isFirstStart() returns false for this
        // version.
        preferences.edit().putInt("last_version_code", Config.getVerCode(defaultApplication)).commit();
    }
	public static Context context;
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so the static helpers and the speech error toast can reach the application
		// instance.
		defaultApplication = this;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a 1920-pixel-high display with a 200-pixel batch area, getDraggableArea() returns
        // 1720; it stays 0 until this line runs.
        draggableArea = metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.batch_area_height);
        
        preferences = getSharedPreferences("Lamic_app_data", Context.MODE_PRIVATE);
        
        
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpUtils.initHttpDns(defaultApplication);
				PUB_NET_IP = HttpUtils.getPubNetIp();
				Log.i(TAG, "PUB_NET_IP = "+PUB_NET_IP);
			}
		}).start();
        
        
        // On devices without the printer service this throws. Startup continues, and isSunmiPos
        // stays false.
        try {
	        AidlUtil.getInstance().connectPrinterService(this);
	        setSunmiPos(true);
        } catch (Exception e) {
	        Log.i(TAG, "is not sunmi pos");
        }
        
        // When speech status is not 1, mTts stays null until initSpeechInstance is called.
        if (SharedPrefHelper.getSpeechStatus() == 1) {
	        initIFly();
        }
		LamicModel.getLamicModel();
		context = this;
	}
	
	private void initIFly() {
        mTts = SpeechSynthesizerExt.getInstance(getApplicationContext());
        mTts.initTtsEngine(mTtsListener, null);
        mTts.setSpeed(50);
        mTts.setVolume(50);
        mTts.setRole(LOCAL_TTS_ROLE_XIAOYAN);
        mTts.setEngineType(TTS_ENGINE_TYPE_LOCAL);
	}
	
	/**
	 * Requires mTts to be set, either by onCreate or by initSpeechInstance, and not released since
	 * by closeSpeechInstance(false).
	 */
	public void notifySpeech(String msg) {
    	Log.i(TAG, "msg= " + msg);
		mTts.startSpeak(msg, 0);
    }
	
	public void initSpeechInstance() {
        initIFly();
        mTts.startSpeak(getString(R.string.speech_start), 0);
    }
    
    public void closeSpeechInstance(boolean isAnnounce) {
        if (mTts != null) {
            // With isAnnounce true, the engine only speaks the stop message and is kept; only
            // false stops, destroys and releases it, which is what onTerminate does.
            if (isAnnounce) {
                mTts.startSpeak(getString(R.string.speech_stop), 0);
            } else {
                mTts.stopSpeak();
                mTts.destroy();
                mTts = null;
            }
        }
    }
    
    public void setSpeechSupportCN(boolean isSpeechSupportCN) {
    }
    
    public boolean isSpeechSupportCN() {
	    return false;
    }
    
    public boolean isSunmiPos() {
	    return isSunmiPos;
    }
    
    public boolean isSupportBankPay() {
    	// Bank pay needs both the brand and model match from setSunmiPos and a successful printer
    	// connection, since only that connection sets isSunmiPos.
    	return isSupportBankPay && isSunmiPos();
    }
	
	public void setSunmiPos(boolean sunmiPos) {
	    isSunmiPos = sunmiPos;
	    // Brand and model are lower-cased before comparing, so case does not matter; any other
	    // brand or model leaves bank pay unsupported.
	    isSupportBankPay = "sunmi".equals(Build.BRAND.toLowerCase()) && ("p1".equals(Build.MODEL.toLowerCase()) || "p1n".equals(Build.MODEL.toLowerCase())); 
		Log.i(TAG, "is sunmi pos=" + isSunmiPos + " isSupportBankPay="+isSupportBankPay);
    }
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		closeSpeechInstance(false);
	}
	
	/**
	 * Each callback only logs, except onError, which also shows a toast with the error code using
	 * the application instance.
	 */
	private TtsListener mTtsListener = new TtsListener() {
		
		@Override
		public void onStart() {
			Log.i(TAG, "开始播放");
			
		}
		
		@Override
		public void onProgress(int pos) {
			Log.i(TAG, "onProgress pos is "+pos);
			
		}
		
		@Override
		public void onInited() {
			Log.i(TAG, "初始化完成");
			
		}
		
		@Override
		public void onError(com.iflytek.base.speech.adapter.Error error) {
			Log.i(TAG, "播放出错");
			Toast.makeText(defaultApplication, "播放出错："+error.code, 2000).show();
		}
		
		@Override
		public void onEnd() {
			Log.i(TAG, "播放完成");
			
		}
	};
	
	public LanmeVexActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(LanmeVexActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	private static final int MSG_SET_ALIAS = 1001;  
	private static final int MSG_SET_TAGS = 1002;
	
	public static String getSharedPreferencesKey() {
		return sSharedPreferencesKey;
	}

	public static boolean isScreenLandscape(Context context) {
		// Reads the orientation from the given context's current configuration, not from the
		// application's own.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getDraggableArea() {
		return draggableArea;
	}

	public static LauncherApplication getDefaultApplication() {
		return defaultApplication;
	}

}
