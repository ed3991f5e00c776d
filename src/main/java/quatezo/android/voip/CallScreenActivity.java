/*
 * Hosts the in-call screen. onCreate reads the call mode from the intent extras, and only modes
 * that need the VoIP engine (not callback, callthrough or invalid) bind to the engine's active
 * call and register this screen with the engine; if either is missing the activity finishes at
 * once. The visible work is delegated to a main fragment, and a conference fragment can be stacked
 * on the same container. Lifecycle callbacks hold a screen wake lock while resumed and post an
 * ongoing notification while paused, and a static reference lets other code reach the live
 * instance. Hangup, hold and speaker requests re-check the engine and its active call before
 * acting.
 */
package quatezo.android.voip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.dialer.Dialer;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.util.AndroidSystem;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

/**
 * Displays the call screen UI while a call is in progress.
 */
public class CallScreenActivity extends AppCompatActivity {

	public static final String LOG_TAG = "CallScreenActivity";
	/**
	 * When true, the next onResume reports a failed GSM handover and onDestroy reports a completed
	 * one; whichever runs first resets it to false, so only one event is sent.
	 */
	private static boolean isManualHandoverPending = false;
	/**
	 * Static, so it is shared by every instance; startNotification sets it and stopNotification
	 * clears it.
	 */
	static boolean bNotificationOn = false;
	private CallScreenMainFragment mMainFragment;
	@Nullable private CallScreenConfFragment mConfFragment = null;
	/**
	 * When true, onPause posts no notification, and onDestroy clears the notification and releases
	 * the CPU wake lock even if a call is still active.
	 */
	boolean bEndCall = false;
	@Nullable private View mBackgroundView;
	@Nullable private VoipEngine mVoipEngine;
	public static final String ARG_CALLMODE = "callmode";
	public static final String ARG_NUMBER = "number";
	boolean mIsCallback = false;
	boolean mIsCallthrough = false;
	boolean mIsInvalid = false;
	String mContactNumber = ""; // used to transfer the contact number for WIFI call
	// Get access to the internals of this activity: do not use this without checks, use the getCallScreenInstance() function better.
	public static CallScreenActivity mCallScreen = null;
	/**
	 * Created and acquired in each onResume and released in onPause if still held, so it is only
	 * held while the screen is in front.
	 */
	private @Nullable PowerManager.WakeLock screenLock = null;
    /**
     * Read once in onCreate; closeActivity uses it to decide whether call monitoring should stop
     * once the screen closes.
     */
    private boolean wasStartedFromPush = false;
	/**
	 * False for callback, callthrough and invalid modes; then the engine is never fetched and most
	 * lifecycle and key handling skips the call checks.
	 */
	boolean mRequiresVoipEngine;
    /**
     * Returns the instance published in onCreate and cleared in onDestroy, or null while no call
     * screen exists.
     */
    public static @Nullable CallScreenActivity getCallScreenInstance(){
        return mCallScreen;
    }
	@Override
	protected void onCreate(Bundle icicle) {

		ClientLog.d(LOG_TAG, "onCreate");

		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String callMode = extras.getString(ARG_CALLMODE);
			if (callMode != null) {
				ClientLog.i(LOG_TAG, "onCreate callmode="+callMode);
				CallMode.Type type = CallMode.Type.fromString(callMode);
				// The DTMF variants count as the same kind, e.g. a callback-DTMF mode sets
				// mIsCallback just like plain callback.
				mIsCallback = type.isCallback() || type.isCallbackDtmf();
				mIsCallthrough = type.isCallthrough() || type.isCallthroughDtmf();
				mIsInvalid = !type.isValid();
				mContactNumber = extras.getString(ARG_NUMBER, "");
			}
		}
		// Without extras or a call-mode string all three flags stay false, so the engine is
		// required, as for an ordinary VoIP call.
		mRequiresVoipEngine = !mIsCallback && !mIsCallthrough && !mIsInvalid;
		if (mRequiresVoipEngine) {
			mVoipEngine = VoipEngine.getInstance();
			if (mVoipEngine == null) {
				ClientLog.e(LOG_TAG,
						"onCreate: VoipEngine not available");
				// Finishing before setContentView means no layout or fragment is ever built for
				// this instance.
				finish();
				return;
			}

			mVoipEngine.setBtStatus(true);

			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.v(LOG_TAG,
						"onCreate(): displayCall reference = NULL");
				finish();
				return;
			}

			// The outcome arrives in onRequestPermissionsResult, which forwards it back to
			// Permissions.
			Permissions.requestMicrophone(this, new Permissions.ResultListener());

			// If the incallscheen of an existing call was closed we have to reset the reference
			mVoipEngine.setIncallScreenInstance(this);

			// Network availability is only propagated while the dialer reports VoIP call mode as
			// active.
			if( DialerUtility.isVoIPCallModeActive())
			{
				NetworkAvailability.startPropagate();
				ClientLog.v(LOG_TAG,
						"onCreate startPropagate()");
			}
		}

		setTheme(AppUtility.getTheme());
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Utilities.setRequestedOrientation(this);

		// Published before the layout is built; UpdateIncallUI and closeActivity reach the screen
		// through this static reference.
		mCallScreen = this;
        wasStartedFromPush = MobileClientApp.getInstance().wasStartedFromPushNotification();

		setContentView(R.layout.callscreen);
		mBackgroundView = findViewById(R.id.parentLayout);

		// Replaces whatever the container holds; a conference fragment can later be added on top
		// of it in the same container.
		mMainFragment = new CallScreenMainFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment, mMainFragment)
				.commit();

		Utilities.showActivityWhenLocked(this, true);

		ClientLog.v(LOG_TAG, "onCreate: Leave....");
	}


	@Override
	protected void onResume() {

		ClientLog.v(LOG_TAG, "onResume");
		super.onResume();

		// For engine modes the screen clears its notification and finishes when the engine or
		// active call is gone, or the call is already disconnecting or disconnected, so a stale
		// screen is never shown.
		if (mRequiresVoipEngine) {
			if (mVoipEngine == null) {
				ClientLog.v(LOG_TAG,
						"onResume(): VoipEgine reference = NULL");
				stopNotification();
				finish();
				return;
			}

			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall == null) {
				ClientLog.v(LOG_TAG,
						"onResume(): displayCall reference = NULL");
				stopNotification();
				finish();
				return;
			} else {
				if (displayCall.mcallState == CallConnection.State.DISCONNECTED
						|| displayCall.mcallState == CallConnection.State.DISCONNECTING) {
					ClientLog.v(LOG_TAG,
							"onResume(): displayCall state: " + displayCall.mcallState);
					stopNotification();
					finish();
					return;
				}
			}

			// While this screen is in front, the volume keys change call volume instead of the
			// ringer or media volume.
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			ClientLog.e(LOG_TAG, "MAWI: AudioControl: volumeControlStream now VOICE");

			mMainFragment.updateViews();

			ClientLog.v(LOG_TAG,
					"onResume: Notification CLeared");

			if (isManualHandoverPending) {
				ModuleManager.getModuleManager().getVoipInterface()
						.putHocisEvent(VoipUtility.HOCIS_EVENT_CALL_HANDOVER_GSM_FAILED);
				isManualHandoverPending = false;
			}

			// The hook listener is removed again in onPause, so deskphone hook events only reach
			// this screen while it is resumed.
			if (AppUtility.isDeskphone()) {
				MobileClientApp.getDeskphone().setIncallListener(onHookEvent);
			}

		}

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Bright-screen flags make acquiring turn the display on, and the screen stays lit briefly
		// after release; no timeout is given, so the lock is held until onPause.
		screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, LOG_TAG);
		screenLock.acquire();

		Utilities.showActivityWhenLocked(this, true);

		// Routes key presses to this activity so onKeyDown can handle back and volume keys.
		takeKeyEvents(true);
	}

	void onKeypadOpened() {
		mMainFragment.onKeypadOpened();
	}

	/**
	 * Callable from any thread; the update is posted to the UI thread via the static instance and
	 * does nothing when no screen exists.
	 */
	void UpdateIncallUI() {
		if (mCallScreen != null) {
			mCallScreen.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mMainFragment.updateIncallUI();
				}
			});
		}
	}


	boolean internalAnswerCall(boolean hasVideo) {
		return mMainFragment.internalAnswerCall(hasVideo);
	}

	void updateCallScreenOnHangup(final String internalHangupText) {
		hideVideoFragment();
		mMainFragment.updateCallScreenOnHangup(internalHangupText);
	}

	public @Nullable VoipEngine getVoipEngine(){
		return mVoipEngine;
	}

	/**
	 * Finishes without an engine, closes with the delayed "ended" status when no call is active,
	 * and otherwise hides the video and lets the main fragment hang up the call.
	 */
	void internalHangup() {
		ClientLog.v(LOG_TAG, "internalHangup()...");

		if (mVoipEngine == null) {
			ClientLog.v(LOG_TAG,
					"internalHangup(): VoipEngine not available");
			finish();
			return;
		}
		CallConnection call = mVoipEngine.getActiveCall();
		if (call == null) {
			ClientLog.v(LOG_TAG, "internalHangup: Call is null...");
			closeActivity();
			return;
		}

		hideVideoFragment();
		mMainFragment.internalHangup(call);
	}


	void internalHold(boolean on) {
		ClientLog.v(LOG_TAG, "internalHold()...");

		if (mVoipEngine == null) {
			ClientLog.v(LOG_TAG,
					"internalHold(): VoipEngine not available");
			finish();
			return;
		}
		CallConnection call = mVoipEngine.getActiveCall();
		if (call == null) {
			ClientLog.v(LOG_TAG, "internalHold: Call is null...");
			closeActivity();
			return;
		}

		// Called before the hold flag is set on the call.
		call.holdUnHoldbyUI();
		call.setCallHold(on);
	}

	void internalDeviceSelector(boolean on) {
		ClientLog.v(LOG_TAG, "internalHold()...");

		if (mVoipEngine == null) {
			ClientLog.v(LOG_TAG,
					"internalHold(): VoipEngine not available");
			finish();
			return;
		}

		CallConnection call = mVoipEngine.getActiveCall();
		if (call == null) {
			ClientLog.v(LOG_TAG, "internalHold: Call is null...");
			closeActivity();
			return;
		}
		 // Switches the speaker for the active call, addressed by its call ID.
		 mVoipEngine.getCallManager().setSpeaker(call.CID, on );
	}

	/**
	 * Clears the notification only when no call remains, turns off the proximity sensor, then on a
	 * background thread posts the "call ended" status and waits two seconds before finishing. The
	 * CPU wake lock is released right away on the calling thread, without waiting for that delay.
	 */
	public void closeActivity() {
		ClientLog.i(LOG_TAG, "Closing the Incall Screen...");

		if (mRequiresVoipEngine && !VoipEngine.isCallPresent) {
				stopNotification();
		}

		if (Ringer.mRinger != null && Ringer.mRinger.getAudioControl() != null)
			Ringer.mRinger.getAudioControl().setProximity(false);

		new Thread() {
			public void run() {

				try {
					if (mCallScreen != null) {
						mCallScreen.runOnUiThread(new Runnable() {
							public void run() {

								String ended = MobileClientApp.getInstance().getString(R.string.call_end_status_ok);
								mMainFragment.updateCallScreenOnHangup(ended);
							}
						});

						// The pause runs on the background thread, so the UI stays responsive
						// while the ended status is visible.
						sleep(2000);
						if (mRequiresVoipEngine) {
							CallConnection call = mVoipEngine.getActiveCall();
							// If another call became active during the delay, the screen stays
							// open for it.
							if (call == null
									|| (call != null && (call.mcallState == CallConnection.State.DISCONNECTED
									|| call.mcallState == CallConnection.State.DISCONNECTING))) {
								CallScreenActivity.this.finish();
							}

							// With run-in-background off, a push-started session and no main
							// activity, call monitoring is stopped and main-activity teardown
							// runs.
							if (!UserInfo.getRunInBackground() && wasStartedFromPush) {
								ClientLog.i(LOG_TAG, "stop monitor since run in background is off");
								if (MobileClientApp.sMainActivity == null) {
									if (mVoipEngine != null && mVoipEngine.getVoipPalEng() != null)
										mVoipEngine.getVoipPalEng().stopMonitorCalls();
									VoipUtility.onDestroyMainActivity();
								}
							}
						} else {
							CallScreenActivity.this.finish();
						}
					}
				} catch (InterruptedException e) {
					// If the thread is interrupted during the delay, the finish step is skipped.
					e.printStackTrace();
				}
			}
		}.start();

		MobileClientService.getCpuWakeLock().release();
	}

	public void showVideoFragment(@Nullable CallConnection call, int requestCode) {
		mMainFragment.showVideoFull(call);
	}
	void hideVideoFragment() {
		mMainFragment.hideVideoFull();
	}
	/**
	 * Repeat calls do nothing while a conference fragment is already attached; it is tagged "conf"
	 * and added over the main fragment.
	 */
	void addConferenceFragment(){
		ClientLog.i(LOG_TAG, "addConferenceFragment");
		if (mConfFragment != null) {
			ClientLog.i(LOG_TAG, "addConferenceFragment: already visible");
			return;
		}
		mConfFragment = new CallScreenConfFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment, mConfFragment, "conf")
				.commit();
	}
	void removeConferenceFragment() {
		ClientLog.i(LOG_TAG, "removeConferenceFragment");
		if (mConfFragment == null) {
			ClientLog.i(LOG_TAG, "removeConferenceFragment: not visible");
			return;
		}
		getSupportFragmentManager()
				.beginTransaction()
				.remove(mConfFragment)
				.commit();
		// Clearing the reference lets a later addConferenceFragment create a fresh fragment.
		mConfFragment = null;
	}
	/**
	 * Shows or hides without detaching, so the fragment keeps its state; does nothing if none is
	 * attached.
	 */
	void showHideConferenceFragment(boolean show) {
		if (mConfFragment == null) {
			ClientLog.i(LOG_TAG, "showHideConferenceFragment: not available");
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		if (show)
			fm.beginTransaction().show(mConfFragment).commit();
		else
			fm.beginTransaction().hide(mConfFragment).commit();
	}
	void updateConfFragment() {
		if (mConfFragment == null) {
			ClientLog.w(LOG_TAG, "updateConfFragment: not found");
			return;
		}
		mConfFragment.updateConferenceViews();
	}



	@Override
	protected void onPause() {

		super.onPause();
		ClientLog.v(LOG_TAG, "onPause()");
		if (AppUtility.isDeskphone()) {
			MobileClientApp.getDeskphone().setIncallListener(null);
		}
		// Leaving a live call (not ended and not disconnected) posts the ongoing notification so
		// the user can return to this screen.
		if (!bEndCall && mRequiresVoipEngine) {
			CallConnection displayCall = mVoipEngine.getActiveCall();
			if (displayCall != null && displayCall.mcallState != CallConnection.State.DISCONNECTED) {
				startNotification();
				ClientLog.d(LOG_TAG, "onPause() : INCALLSCREEN ");
			}
		}

		// No transition animation when leaving the activity
		overridePendingTransition(0, 0);

		if(screenLock != null && screenLock.isHeld())
			screenLock.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ClientLog.v(LOG_TAG, "onDestroy()");
		// A newer instance may already have replaced the static reference in its onCreate, so only
		// our own reference is cleared.
		if (mCallScreen == this)
			mCallScreen = null;

		if (mRequiresVoipEngine) {
			CallConnection displayCall = (mVoipEngine != null) ? mVoipEngine.getActiveCall() : null;
			// When the call was ended or no call is active, the notification is removed and the
			// CPU wake lock released.
			if (bEndCall || displayCall == null) {
				stopNotification();
				ClientLog.v(LOG_TAG,
						"onDestroy() Notification cleared");
				MobileClientService.getCpuWakeLock().release();
			}

			// Without a call the engine no longer needs this screen
			if (mVoipEngine != null && displayCall == null) {
				ClientLog.e(LOG_TAG,
						"no call: reset incallscreen object");
				mVoipEngine.setIncallScreenInstance(null);
			}

			screenLock = null;
			if (isManualHandoverPending) {
				ModuleManager.getModuleManager().getVoipInterface()
						.putHocisEvent(VoipUtility.HOCIS_EVENT_CALL_HANDOVER_GSM_DONE);
				isManualHandoverPending = false;
			}
		}
	}

	/**
	 * Back with no call is consumed; connected or held calls get the default back behaviour;
	 * ringing or dialing calls are hung up first, and other states consume the key. Volume keys
	 * silence a ringing call and are consumed; otherwise they fall through to normal volume
	 * handling. Non-engine modes skip straight to the default.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ClientLog.v(LOG_TAG, "onKeyDown() : Keycode : "
				+ String.valueOf(keyCode));

		if (mRequiresVoipEngine) {
			CallConnection dispCall = mVoipEngine.getActiveCall();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
				ClientLog.v(LOG_TAG, "onKeyDown() : BACK");

				if (dispCall == null)
				return true;

				if (dispCall.mcallState == CallConnection.State.CONNECTED || dispCall.mcallState == CallConnection.State.HOLDING)
				return super.onKeyDown(keyCode, event);
				if (dispCall.mcallState == CallConnection.State.RINGING || dispCall.mcallState == CallConnection.State.DIALING) {
					String status = MobileClientApp.getInstance().getString(R.string.call_state_ending);
					mMainFragment.updateCallScreenOnHangup(status);
					internalHangup();
					return super.onKeyDown(keyCode, event);
				}

				return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN: {
				ClientLog.v(LOG_TAG,
						"onKeyDown() : KEYCODE_VOLUME_DOWN");
				if (dispCall != null && dispCall.mcallState == CallConnection.State.RINGING) {
					ClientLog.v(LOG_TAG,
							"onKeyDown() : KEYCODE_VOLUME_DOWN: RINGING STATE");
					dispCall.setRingerSilence();
					return true;
				}
			}

				break;

		case KeyEvent.KEYCODE_VOLUME_UP: {
				ClientLog.v(LOG_TAG,
						"onKeyDown() : KEYCODE_VOLUME_UP");
				if (dispCall != null && dispCall.mcallState == CallConnection.State.RINGING) {
					ClientLog.v(LOG_TAG,
							"onKeyDown() : KEYCODE_VOLUME_UP: RINGING STATE");
					dispCall.setRingerSilence();
					return true;
				}
			}
			break;
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	public void startNotification() {

		ClientLog.v(LOG_TAG, "startNotification");
		CallConnection displCall = mVoipEngine.getActiveCall();

		if (displCall == null) {

			ClientLog.e(LOG_TAG,
					"startNotification: Call does not exit or null...");
			return;
		}

		// The service context is used when the service is ready, otherwise the application
		// context.
		Context helperClass = MobileClientService.isReady() ? MobileClientService.getInstance() : getApplicationContext();
		Intent notificationIntent = new Intent(helperClass, CallScreenActivity.class);
		String from = displCall.mContactName;

		if (from == null) {
			// Falls back to the number when no contact name is known.
			from = displCall.mContactNumber;
		}

		CharSequence message = displCall.mCalltime;
		CharSequence ticker = from;

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance(), "UC1000-CallChannel")
				.setSmallIcon(R.drawable.ic_dial_action_call)
				.setContentTitle(from)
				.setContentText(message)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setLocalOnly(true)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setTicker(ticker);

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// The mutable flag is added by the helper on top of FLAG_UPDATE_CURRENT, which updates the
		// extras of an existing matching PendingIntent.
		flags = AndroidSystem.addMutableFlag(flags);
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(MobileClientApp.getInstance(), LocalNotificationManager.getInstance().getRequestCode(), notificationIntent, flags);

		notificationBuilder.setContentIntent(notificationPendingIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(MobileClientService.INCALLSCREEN_NOTIFICATION_ID, notificationBuilder.build());

		bNotificationOn = true;
		// Tells the dialer, if shown, to offer its return-to-call button.
		if (Dialer.mDialer != null)
			Dialer.mDialer.setCallScreenButton(true);
		}

	public void stopNotification() {
		ClientLog.v(LOG_TAG, "stopNotification");
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an ID that has no posted notification has no effect, so this can run
		// repeatedly.
		notificationManager.cancel(MobileClientService.INCALLSCREEN_NOTIFICATION_ID);

		bNotificationOn = false;
		if (Dialer.mDialer != null)
			Dialer.mDialer.setCallScreenButton(false);
	}

	public @Nullable View getBackgroundView() {
		return mBackgroundView;
	}
	/**
	 * Off-hook answers the call without video and returns the fragment's result; on-hook hangs up
	 * and returns true.
	 */
	private GenericListener onHookEvent = new GenericListener() {
		@Override
		public boolean invoke(boolean enabled) {
			if (enabled)
				return mMainFragment.internalAnswerCall(false);
			internalHangup();
			return true;
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		ClientLog.i(LOG_TAG, "onRequestPermissionsResult: code="+requestCode+" length="+permissions.length);
		// Android supplies one grant result per requested permission, so both arrays share the
		// same index.
		for (int i=0; i<permissions.length; i++)
			ClientLog.i(LOG_TAG, "onRequestPermissionsResult: permission="+permissions[i]+" result="+grantResults[i]);

		Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
