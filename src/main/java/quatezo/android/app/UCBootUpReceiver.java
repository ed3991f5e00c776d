package quatezo.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app in the background when a broadcast arrives, if the user allowed background
 * running and has stored login data.
 */
public class UCBootUpReceiver extends BroadcastReceiver implements
		AttachHelperListener {

	private final static String LOG_TAG = "UCBootUpReceiver";
	/**
	 * Static, so it lasts only as long as the process; a new process reacts to the next broadcast
	 * again.
	 */
	private static boolean hasFired = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		ClientLog.d(LOG_TAG, "onReceive: action=" + intent.getAction() + " type=" + intent.getType());

		// Only react to the first broadcast.
		if (hasFired) {
			return;
		}

		hasFired = true;

		// Don't react if the correct background mode is not enabled.
		if (!UserInfo.getRunInBackground()) {
			ClientLog.d(LOG_TAG, "onReceive: background mode off");
			return;
		}

		// Don't react if there is no user login data
		if (!UserInfo.canAttach()) {
			ClientLog.d(LOG_TAG, "onReceive: no user credentials");
			return;
		}

		if(!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
			ClientLog.d(LOG_TAG, "onReceive: no network available");
			// With no network, only the VoIP service is started and no attach is attempted.
			MobileClientApp.initVoipService();
			return;
		}

		// The state machine carries out the attach; this receiver never calls onAttachComplete
		// itself.
		MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
	}

	@Override
	public void onAttachComplete(int result) {
		ClientLog.v(LOG_TAG, "onAttachComplete result=" + result);
		// Both 0 and 100 count as success; any other code is only logged.
		if (result == 0 || result == 100) {
			// succeeded: we start the voipService
			MobileClientApp.initVoipService();
		}
		else {
			// failed: we keep things quiet
			ClientLog.e(LOG_TAG, "onAttachComplete ignoring attach error=" + result);
		}
	}
}
