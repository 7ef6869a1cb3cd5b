/*
 * A general TimerTask that, on every run, posts a fixed parameter map to a fixed URL and sends the
 * ResultBlockDTO to the handler as MESSAGE_CHECK. It has no run limit and stops only when
 * cancelled from outside, or when it finds the URL empty or the map null, in which case it cancels
 * itself on that run.
 */
package com.lanmevex.http;

import android.os.Handler;
import android.os.Message;

import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimerTask;

public class OtherTimerTask extends TimerTask {
	public static final int MESSAGE_CHECK = 2748;
	private static final String TAG = "OtherTimerTask";
	private Handler mHandler;
	private String uri; //接口URL
	private Map<String,String> paras; //Post到服务端的接口参数
	
	/**
	 * Used only in the log line; unlike OrderTimerTask, it never ends the task.
	 */
	private int checkTimes = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public OtherTimerTask(Handler mHandler, String uri,Map<String,String> paras) {
		this.mHandler = mHandler;
		this.uri = uri;
		this.paras = paras;
	}

	@Override
	public void run() {
		checkTimes++;
		LogMi.e(TAG, "OtherTimerTask startTime=" + dateFormat.format(new Date())+ " checkTimes=" + checkTimes);
		// StringUtils.hasText guards against a blank URL, and the null check guards the map.
		// Either failing cancels the task before any request is sent.
		if(StringUtils.hasText(uri) && paras !=null){
			ResultBlockDTO block = HttpUtils.postRequest(uri,paras);
			Message message = new Message();
			message.what = MESSAGE_CHECK;
			message.obj = block;
			// mHandler is not null-checked here, so a non-null handler is a precondition of every
			// successful run.
			mHandler.sendMessage(message);
			LogMi.e(TAG, "OtherTimerTask endTime=" + dateFormat.format(new Date()));
		}else {
			cancel();
		}
		
	}

}
