/*
 * A TimerTask that polls payment state. Each run posts the order's toSignPayStatePara map to
 * HttpUtils.PAY_STATE_URL and hands the resulting ResultBlockDTO to the handler as
 * PAY_STATE_CHECK. After a fixed number of runs it sends PAY_STATE_CHECK_AUTO_CANCEL instead and
 * cancels itself. The HTTP call blocks the timer thread, and the handler carries the result over
 * to its own thread.
 */
package com.lanmevex.http;

import android.os.Handler;
import android.os.Message;

import com.welnerel.utils.LogMi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class OrderTimerTask extends TimerTask {
	public static final int PAY_STATE_CHECK = 1234;
	public static final int PAY_STATE_CHECK_AUTO_CANCEL = 1235;
	private static final String TAG = "OrderTimerTask";
	public static long TASK_PERIOD = 2000; //default 2000ms 
	public static long START_DELAY = 5000;
	private Handler mHandler;
	/**
	 * Not read or written anywhere in this class.
	 */
	private boolean hasCanceled = false;
	private OrderDTO orderInfo;
	private int checkTimes = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public OrderTimerTask(Handler mHandler, OrderDTO orderInfo) {
		this.mHandler = mHandler;
		this.orderInfo = orderInfo;
	}

	@Override
	public void run() {
		// Counted before incrementing. Runs 1 to 101 each send one request and raise checkTimes to
		// 101. Run 102 sees 101 > 100 and stops, so at most 101 requests go out.
		if (checkTimes > 100) { //超过100次查询后自动取消任务
			LogMi.i(TAG, "OrderTimerTask checkTimes > 100, task auto cancel!");
			if (mHandler != null) {
				mHandler.sendEmptyMessage(PAY_STATE_CHECK_AUTO_CANCEL);
			}
			cancel();
			return;
		}
		checkTimes++;
		LogMi.i(TAG, "OrderTimerTask startTime=" + dateFormat.format(new Date())
				+ " checkTimes=" + checkTimes);
		ResultBlockDTO block = HttpUtils.postRequest(HttpUtils.PAY_STATE_URL,
				orderInfo.toSignPayStatePara());

		// With no handler the request still runs and still counts toward the limit, but its result
		// is dropped.
		if (mHandler != null) {
			Message message = new Message();
			message.what = PAY_STATE_CHECK;
			message.obj = block;
			mHandler.sendMessage(message);
		}
		LogMi.i(TAG, "OrderTimerTask endTime=" + dateFormat.format(new Date()));

	}

	/**
	 * Lets the owner swap or clear the receiver while the task keeps running; passing null makes
	 * later results be dropped.
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;

	}

}
