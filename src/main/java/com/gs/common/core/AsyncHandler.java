/*
 * Runs the connection state machine on the looper it is given. A detect message polls the remote
 * service manager until it is ready and then marks the connection up. A death message marks it
 * down and restarts polling.
 */
package com.gs.common.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 *
 * AsyncHandler is separated the process of communication thread from UI thread.
 *  Hence,services connect and disconnect is operated in this thread.
 */

public class AsyncHandler extends Handler {
	private static final String TAG = "AsyncHandler";
	public static final int MSG_CONNECTION_DETECT = 100;
	public static final int MSG_CONNECTION_DEATH = 101;
	/**
	 * A not-ready check reschedules itself after this delay, so polling stops only once isReady()
	 * returns true.
	 */
	private static final long DELAY_MS = 250;                 //定时器轮询延时时间，当连接断开时，每隔250ms进行一次尝试连接

	public AsyncHandler(Looper looper) {
		super(looper);

	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CONNECTION_DETECT:
			Log.i(TAG, "Connection detect");
			if(!ServiceManager.get().isReady()) {
				this.sendEmptyMessageDelayed(MSG_CONNECTION_DETECT, DELAY_MS);
			} else {
				ServiceManager.get().getConnectionSubject().set(true);
			}
			break;
		case MSG_CONNECTION_DEATH:
			Log.i(TAG, "on Connection death");
			ServiceManager.get().getConnectionSubject().set(false);           //当Service异常断开时，通知连接状态改变

			// Dropping queued detect messages first keeps a single polling loop running instead of
			// two.
			this.removeMessages(MSG_CONNECTION_DETECT);
			this.sendEmptyMessageDelayed(MSG_CONNECTION_DETECT, DELAY_MS);    //轮询进行service的连接
			break;
		}
	}
}
