/*
 * Works out at construction which desk-phone type the app runs on and offers hook handling and the
 * phone's status light for it. The constructor first builds the phone SDK's APIs and asks for a
 * line configuration; if that fails or returns null, it probes the account manager instead, and
 * otherwise the type stays TYPE_NONE. Hook changes come in through MyHookStatusListener and go to
 * onHookEvent. That method offers each change first to the in-call listener, then to the dialer
 * listener, and falls back to opening the dialer. setLight picks either a notification light or
 * the LightsManager service according to the detected type.
 */
package quatezo.android.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.LightsManager;
import android.media.AudioManager;

import com.base.module.account.Account;
import com.base.module.account.AccountManager;
import com.gs.common.client.ApiClient;
import com.gs.phone.api.call.BaseCallApi;
import com.gs.phone.api.line.BaseLineApi;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.listener.CallStatusListener;

import java.lang.reflect.Method;

import quatezo.android.app.commmuni5.R;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.util.GenericListener;

/**
 * Deskphone support for Grandstream phones.
 */
public class Deskphone {

	private static final String LOG_TAG = "Deskphone";
	/**
	 * Type codes held in mType and returned by getType; only TYPE_NONE makes isAvailable false.
	 */
	private static final int TYPE_NONE = 0;
	static final int TYPE_GRANDSTREAM_GXV3275 = 1;
	static final int TYPE_GRANDSTREAM_GXV3370 = 2;


	/**
	 * Assigned only in the constructor, so detection happens once for each instance.
	 */
	private int mType;
	/**
	 * The two hook listeners are tried in a fixed order by onHookEvent: the in-call listener
	 * first, then this one; either can be null.
	 */
	private GenericListener dialerHookListener = null;
	private GenericListener incallHookListener = null;
    /**
     * Handle of the LED light started last, or -1 if none; setLight closes it before starting a
     * new one, so only one such light runs at a time.
     */
    private int mLightIndex = -1;

	/**
	 * Passes the SDK's boolean unchanged as the isOffHook argument of onHookEvent on the shared
	 * Deskphone logic.
	 */
	private class MyHookStatusListener extends CallStatusListener {
		@Override
		public void onHookEventChanged(int device, boolean onHook) {
			ClientLog.i(LOG_TAG, "GXV3370 onHookEvent: device="+device+" isOffHook="+onHook);
			onHookEvent(MobileClientApp.getInstance(), onHook);
		}
	}


	Deskphone() {
		ClientLog.v(LOG_TAG, "new Deskphone instance");
		mType = TYPE_NONE;
		// On builds for which AppUtility.isGrandstream is false, the type stays TYPE_NONE and no
		// probing takes place.
		if(!AppUtility.isGrandstream()) {
			ClientLog.d(LOG_TAG, "no Deskphone for this build");
			return;
		}
		// probe for phone type
		try {
			// All listed APIs are built in one call before BaseLineApi.getConf is used.
			ApiClient.builder.setContext(MobileClientApp.getInstance())
					.addApi("BaseAccountApi")
					.addApi("BaseCallApi").addApi("BaseLineApi").addApi("AudioRouteApi").addApi("GsCallApi")
					// build all API's at once
					.build();

			BaseConf baseConf = BaseLineApi.getConf();
			ClientLog.e(LOG_TAG, "baseConf="+baseConf);
			// A non-null configuration selects TYPE_GRANDSTREAM_GXV3370 and registers the hook
			// listener; the return skips the second probe. A null result or an exception falls
			// through to it.
			if(baseConf != null) {
				ClientLog.i(LOG_TAG, "running on Grandstream GXV3370 phone");
				mType = TYPE_GRANDSTREAM_GXV3370;
				BaseCallApi.addStatusListener("monitor_handset", new MyHookStatusListener().callback, 1024, false);
				return;
			}
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "exception while probing for Grandstream GXV3370 device");
		}

		// Detection here only needs getAccounts to complete without a RuntimeException; any number
		// of accounts, zero included, selects TYPE_GRANDSTREAM_GXV3275.
		try {
			// probe for Grandstream GXV3275 phone
			Account[] accountList = AccountManager.instance().getAccounts();
			for (Account ac : accountList) {
				ClientLog.e(LOG_TAG, "found account " + 1);
				ClientLog.e(LOG_TAG, "found account: user=" + ac.getSipUserID());
				ClientLog.e(LOG_TAG, "found account: auth=" + ac.getSipAuthID());
				ClientLog.e(LOG_TAG, "found account: password=<hidden>");
				ClientLog.e(LOG_TAG, "found account: proxy=" + ac.getOutboundProxy());
				ClientLog.e(LOG_TAG, "found account: server=" + ac.getSipServer());
				ClientLog.e(LOG_TAG, "found account: id=" + ac.getAccountID());
				ClientLog.e(LOG_TAG, "found account: active=" + ac.getActive());
			}
			AudioManager audioManager = (AudioManager) MobileClientApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			ClientLog.i(LOG_TAG, "running on Grandstream GXV3275 phone: number of accounts found: " + accountList.length);
			mType = TYPE_GRANDSTREAM_GXV3275;
		} catch (RuntimeException e) {
			ClientLog.i(LOG_TAG, "not running on a Deskphone device");
		}
	}

	public boolean isAvailable() {
		return mType != TYPE_NONE;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Does nothing but log unless the type is one of the two supported ones.
	 */
	public void setLight(boolean ringing) {
		ClientLog.e(LOG_TAG, "SDK version = " + 5);

		/**
		 * GXV3370: signal via a notification light instead of the LightsManager service
		 */
		if (mType == TYPE_GRANDSTREAM_GXV3370) {
			// The notification id is fixed, so each call updates the same notification rather than
			// adding another one.
			NotificationManager mNotificationManager =
					(NotificationManager) MobileClientApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// The ringing case uses equal on and off times of 500 ms so the light blinks; the
			// other case uses 1000 ms on and 0 off.
			Notification notif1 = new Notification.Builder(MobileClientApp.getInstance())
					.setContentTitle("This is content title")
					.setContentText("This is content text")
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_camera)
					.setLights(ringing ? 0xFFFF0000 : 0xFF00FF00, ringing ? 500 : 1000, ringing ? 500 : 0)
					.build();
			int id = 1;
			mNotificationManager.notify(id, notif1);
			return;
		}

		if (mType != TYPE_GRANDSTREAM_GXV3275) {
			ClientLog.e(LOG_TAG, "setLight called for non Grandstream phone");
			return;
		}

		// NoSuchMethodError is an Error, not an Exception, so it needs its own catch; either
		// failure is only logged.
		try {
			LightsManager mLightsManager = (LightsManager) MobileClientApp.getInstance().getSystemService("lights");
			if (mLightsManager != null) {
				if (mLightIndex != -1) {
					mLightsManager.closeLight(mLightIndex);
				}
				if (ringing) {
					mLightIndex = mLightsManager.startLedLight(6, 0x00ff0000, 500, 500);
				} else {
					mLightIndex = mLightsManager.startLedLight(6, 0x0000ff00, 1000, 0);
				}
			}
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "setLight exception. maybe old firmware? " + e.getMessage());
		} catch (NoSuchMethodError nse) {
			ClientLog.e(LOG_TAG, "setLight NoSuchMethodError startLedLight (old firmware version)");
		}
	}

	/**
	 * Reads the static flag kept by GrandstreamReceiver, not any state held in this class.
	 */
	public boolean isOnHook() {
		return !GrandstreamReceiver.isOffHook;
	}

	public boolean isOffHook() {
		return !isOnHook();
	}

	/**
	 * Reaches the audio manager's setHandsetOn through reflection; a missing method or a failed
	 * call is only logged.
	 */
	private void setHandsetOn() {
		AudioManager audioManager = (AudioManager) MobileClientApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
		try {
			Method setHandsetOn = audioManager.getClass().getDeclaredMethod("setHandsetOn", boolean.class);
			setHandsetOn.setAccessible(true);
			setHandsetOn.invoke(audioManager, true);
		} catch (NoSuchMethodException e) {
			ClientLog.e(LOG_TAG, "setHandsetOn method not found in grandstream AudioManager class");
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "setHandsetOn invoke exception: " + e.getMessage());
		}
	}

	public void setDialerListener(GenericListener listener) {
		ClientLog.e(LOG_TAG, "setDialerListener to "+listener);
		dialerHookListener = listener;
	}
	public void setIncallListener(GenericListener listener) {
		ClientLog.e(LOG_TAG, "MAWI: setIncallListener to "+listener);
		incallHookListener = listener;
	}

	/**
	 * Example: when the handset is lifted, audio is switched to the handset, then the in-call
	 * listener is tried, then the dialer listener; if neither returns true, the dialer opens.
	 * Putting it back skips the handset switch and the dialer fallback.
	 */
	public void onHookEvent(Context ctx, boolean isOffHook) {
		ClientLog.e(LOG_TAG, "MAWI onHookEvent: isOffHook ="+isOffHook);
		if(isOffHook) {
			ClientLog.e(LOG_TAG, "MAWI setHandsetOn for Grandstream phone");
			setHandsetOn();
		}
		if(incallHookListener != null) {
			ClientLog.e(LOG_TAG, "MAWI onHookEvent: calling incallHookListener");
			if(incallHookListener.invoke(isOffHook)) {
				ClientLog.e(LOG_TAG, "onHookEvent: incallHookListener handled event -> return");
				return;
			}
		}
		if(dialerHookListener != null) {
			ClientLog.e(LOG_TAG, "MAWI onHookEvent: calling dialerHookListener");
			if(dialerHookListener.invoke(isOffHook)) {
				return;
			}
		}
		// The fallback acts only on off-hook; NEW_TASK is required because ctx may be the
		// application context rather than an activity.
		if(isOffHook) {
			Intent intent = new Intent(ctx, MainTabletActivity.class);
			intent.putExtra("action", "OpenDialer");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}
}
