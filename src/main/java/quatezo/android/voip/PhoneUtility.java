package quatezo.android.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Holds the media button receiver used for headset handling.
 *
 */
public class PhoneUtility {
	/**
	 * Log tag for logcat reporting.
	 */
	public static final String LOG_TAG = "PhoneUtility";

	private static PhoneUtility me = null;
	private static Context mContext;
	private static VoipEngine mVoipEngine;

	// Variables needed for the media button receiver.
	private static boolean bMediaButtonReceiverRegistered = false;
	private final BroadcastReceiver mMediaButtonReceiver = new MediaButtonBroadcastReceiver();

	@SuppressWarnings("deprecation")
	private PhoneUtility() {
		mContext = MobileClientApp.getInstance().getApplicationContext();
	}

	/**
	 * Instance: this method returns the instance of PhoneUtility.
	 *
	 * @param mVEngine
	 *            : VoipEngine Instance
	 * @return PhoneUtility Instance
	 */
	public static PhoneUtility getPhoneUtility(VoipEngine mVEngine) {
		// Lazily created singleton; it is not synchronized, so it must be called from one thread.
		if (me == null) {
			me = new PhoneUtility();
		}
        // The engine is replaced on every call, so the latest caller's engine is the one used by
        // handleHeadsetHook.
        mVoipEngine = mVEngine;
        return me;
    }

	/**
	 * Destructor : Called by the java Runtime to reclaim memory. Also
	 * unregisters the media receiver.
	 * @throws Throwable
	 *             : standard exception declaration for finalize method
	 */
	@Override
	protected void finalize() throws Throwable {
		// Runs only if the singleton is released; since the static field keeps it reachable, this
		// does not normally happen.
		super.finalize();
		ClientLog.v(LOG_TAG, "Destroy PhoneUtility");
		unRegisterMediaReceiver();
	}

    public void startMediaReceiver() {
    }

	public void unRegisterMediaReceiver() {
	}

	/**
	 * Receiver for headset media button events.
	 */
	private class MediaButtonBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ClientLog.v(LOG_TAG, "MediaButtonBroadcastReceiver::onReceive: Exit");
		}

		public boolean handleHeadsetHook() {
			ClientLog.v(LOG_TAG, "handleHeadsetHook()...");
			// Headset hook handling is delegated to the engine most recently passed to
			// getPhoneUtility; it is null until that has been called.
			return PhoneUtility.mVoipEngine.handleHeadsetHook();
		}
	}
}
