package com.gs.common.core;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer for observing the state of service Connected.If you need
 * connection status,you need call method to register initial Api
 */
public class ConnectionObserver implements Observer {
	private static final String TAG = "ConnectionObserver";
	private IConnectionObserver listener;

	public ConnectionObserver(IConnectionObserver listener) {
		this.listener = listener;
	}

	@Override
	public void update(Observable o, Object connectionState) {
		ConnectionSubject conn = (ConnectionSubject) o;
		boolean iConnection = conn.getState();
		Log.i(TAG, "update connection state " + iConnection);
		// The state is read from the subject rather than from the argument, because
		// notifyObservers passes no argument.
		if (iConnection == true) {
			if (listener != null)
				listener.onServiceConnected();
		} else {
			if (listener != null)
				listener.onServiceDisconnected();
		}
	}

}
