/*
 * Receives push-service broadcasts, told apart by their cn.jpush.android action names, and logs
 * each one with its extras. A received notification bundle is passed to
 * LauncherHelper.parsePushMsgs. An opened notification goes to handleDataFromServer, which opens
 * the pay history or a tab of the main screen. Registration, custom message, rich push, connection
 * and unknown actions are logged.
 */
package com.lanmevex.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.welnerel.utils.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息接收。
 * */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
        // The whole bundle is formatted for the log before the action is checked.
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
        	//注册成功以后获得的id
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                        
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            processCustomMessage(context, bundle );

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            // Bundle.getInt gives 0 when the key is absent.
            int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            
            LauncherHelper.parsePushMsgs(bundle);
            
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
        	
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
            
        	handleDataFromServer(context, bundle);
        	
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
        	
        } else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
        	// Defaults to false when the extra is missing.
        	boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
        	Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        }else{
        	Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
	}
	
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Builds one line per key. The notification id is read as an int, the connection flag as a
		// boolean, and EXTRA becomes one line per JSON key; every other key is read as a string.
		// An empty EXTRA is skipped with a log line, and EXTRA that is not valid JSON adds
		// nothing.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}else if(key.equals("cn.jpush.android.EXTRA")){
				if (bundle.getString("cn.jpush.android.EXTRA").isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						String myKey = it.next();
						// Each JSON entry is listed under the outer key; for example, EXTRA
						// {"type":"1"} gives key:cn.jpush.android.EXTRA, value: [type - 1].
						sb.append("\nkey:" + key + ", value: [" + myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Get message extra JSON error!");
				}

			}else {
				// Bundle.getString returns null for a value that is not a String, so such entries
				// are logged as null.
				sb.append("\nkey1:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	private void processCustomMessage(Context context, Bundle bundle ) {
	}


	/**
	 * Reads "type" from the EXTRA JSON as a numeric string. 0 opens the pay history. 1 selects tab
	 * 2, 2 selects tab 3, and any other positive value selects tab 0. Negative values, a type that
	 * is no number and a missing or blank EXTRA do nothing.
	 */
	private static void handleDataFromServer(Context context, Bundle bundle){
		String extraStr = bundle.getString("cn.jpush.android.EXTRA");
		boolean hasData = StringUtils.hasText(extraStr);

		try {
			if(hasData){
				JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
				// Without a "type" key nothing is opened; only a warning is logged.
				if(json.has("type")){
					String typeStr = json.getString("type");
					// parseInt accepts only an optional sign and digits, so "1" gives 1, while "
					// 1" or "1.0" throw NumberFormatException, which is caught below.
					int type = Integer.parseInt(typeStr);

					Log.d(TAG , "type=" + type);
					Intent dialogIntent = null ;
					int who ;

					if(type == 0){
						dialogIntent = new Intent(context, PayHistoryActivity.class);
						// The whole push bundle is forwarded, so the opened screen can read the
						// same extras.
						dialogIntent.putExtras(bundle);
					    // NEW_TASK is required to start an activity from a receiver's non-activity
					    // context; CLEAR_TOP reuses an existing PayHistoryActivity and drops the
					    // activities above it.
					    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(dialogIntent);
					}else if(type > 0){
						who = 0;
						 if(type == 1){
							 who = 2;
						 } else if(type == 2){
							 who = 3;
						 }

						LauncherApplication app = LauncherApplication.getDefaultApplication();
						// A running main activity switches tab in place. Otherwise
						// LanmeVexActivity is started and told the tab through "to_which".
						if(app.getMainActivity() != null){
							app.getMainActivity().switch2Tab(who);
						} else {
							dialogIntent = new Intent(context, LanmeVexActivity.class);
							dialogIntent.putExtras(bundle);
							// to_which carries the same tab index that switch2Tab would receive.
							dialogIntent.putExtra("to_which" , who);
							dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
							context.startActivity(dialogIntent);
						}
					}
				}else{
					Log.w(TAG , "has no type!" );
				}
			}
		}catch(JSONException | NumberFormatException e){
			// A malformed body and a non-numeric type both end here, so such a push opens no
			// screen.
			Log.e(TAG, "Get message extra JSON error!");
		}
		
	}
}
