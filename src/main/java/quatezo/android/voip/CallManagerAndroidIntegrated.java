/*
 * Connects the app's calls to Android's Telecom framework through a self-managed PhoneAccount,
 * which is registered in the constructor and unregistered in destroy. Outgoing calls go through
 * TelecomManager.placeCall once the phone permission is granted, and incoming calls go through
 * addNewIncomingCall. Each call's C5Connection is stored in mConnections under its cid. Every
 * state override (dialing, ringing, active, hold, disconnect, transfer, speaker) first runs the
 * base CallManager logic and then mirrors the change onto the matching connection. An outgoing
 * connection is keyed by a placeholder cid until updateCid re-keys it under the real one.
 */
package quatezo.android.voip;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.HashMap;
import java.util.UUID;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.commmuni5.R;
import quatezo.android.util.Utilities;

public class CallManagerAndroidIntegrated extends CallManager {
	private static final String LOG_TAG = CallManagerAndroidIntegrated.class.getSimpleName();
	private TelecomManager mTelecomManager;
	private PhoneAccount mPhoneAccount;
	private Handler mHandler;
	/**
	 * A random UUID suffix makes a clash with a real cid unlikely; updateCid looks the pending
	 * outgoing connection up under this key.
	 */
	static final String OUTGOING_CALL_CID_PLACEHOLDER = "CID_PLACEHOLDER-" + UUID.randomUUID().toString();
	// logs the state of all connections every 10 seconds
	private Runnable connectionLogger = new Runnable() {
		@Override public void run() {
			ClientLog.d(LOG_TAG, "CallManager connections: " + mConnections.size());
			for (C5Connection conn : mConnections.values())
				ClientLog.d(LOG_TAG, "conn cid=" + conn.getCid() + " state=" + Connection.stateToString(conn.getState()));
			// The runnable reposts itself, so logging continues until destroy removes it from the
			// handler.
			mHandler.postDelayed(this, 10000);
		}
	};

	/**
	 * Maps cid to Telecom connection; destroy sets it to null, and addConnection and getConnection
	 * check for that.
	 */
	HashMap<String, C5Connection> mConnections = new HashMap<>();

	CallManagerAndroidIntegrated(Context context) {
		super(context);
		mTelecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

		String label = MobileClientApp.getInstance().getString(R.string.app_name);
		// The handle names C5ConnectionService, so Telecom binds that service for calls on this
		// account; CAPABILITY_SELF_MANAGED means the app supplies its own call UI instead of the
		// system dialer.
		mPhoneAccount = PhoneAccount.builder(
				new PhoneAccountHandle(new ComponentName(MobileClientApp.getInstance().getApplicationContext(), C5ConnectionService.class), label),
				label).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_CALL_SUBJECT
		).build();
		mTelecomManager.registerPhoneAccount(mPhoneAccount);
		ClientLog.i(LOG_TAG, "phoneAccount registered at TELECOM_SERVICE");

		// The no-argument Handler uses the constructing thread's Looper, so connectionLogger runs
		// on that thread.
		mHandler = new Handler();
		mHandler.post(connectionLogger);
	}

	@Override
	boolean isGsmAware() {
		return true;
	}

	@Override
	public void destroy() {
		ClientLog.i(LOG_TAG, "destroy");
		// The logger is stopped before the map is nulled below; otherwise its next run would
		// iterate a null map.
		mHandler.removeCallbacks(connectionLogger);
		for (C5Connection conn : mConnections.values()) {
			conn.destroy();
		}

		if(mTelecomManager != null && mPhoneAccount != null) {
			ClientLog.i(LOG_TAG, "destroy: unregister phone account");
			mTelecomManager.unregisterPhoneAccount(mPhoneAccount.getAccountHandle());
			mTelecomManager = null;
			mPhoneAccount = null;
		}
		mConnections = null;
		super.destroy();
	}

	@Override
	void newOutgoingCall(final String number, final boolean isVideo, final String id) {
		ClientLog.i(LOG_TAG, "newOutgoingCall number=" + number + " isVideo=" + isVideo + " id=" + id);
		super.newOutgoingCall(number, isVideo, id);
		// The meeting id is appended after a slash, e.g. number "123" with id "m7" gives
		// tel:123/m7, and with an empty id just tel:123.
		final Uri uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, id.isEmpty() ? number : number + "/" + id, null);
		final Bundle extras = new Bundle();
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccount.getAccountHandle());
		extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, isVideo ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
		// The call is placed asynchronously, only from the granted callback; when permission is
		// denied the user gets a toast and nothing is dialed.
		Permissions.requestPhone(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				// Telecom can refuse a self-managed outgoing call; a toast is shown then and
				// placeCall is skipped.
				if(!mTelecomManager.isOutgoingCallPermitted(mPhoneAccount.getAccountHandle())) {
					ClientLog.e(LOG_TAG, "newOutgoingCall: outgoing call not permitted");
					Utilities.showToast(R.string.error_android_telecom);
					return;
				}
				mTelecomManager.placeCall(uri, extras);
			}

			@Override
			public void onPermissionDenied(String[] permissions) {
				ClientLog.e(LOG_TAG, "permission denied to place a call");
				Utilities.showToast(R.string.error_no_permission);
			}
		});
	}

	@Override
	void updateCid(String cid) {
		ClientLog.i(LOG_TAG, "updateCid cid=" + cid);
		super.updateCid(cid);
		// The connection is taken out under the placeholder and its cid updated before
		// addConnection, so it is stored again under the real cid.
		C5Connection conn = mConnections.remove(OUTGOING_CALL_CID_PLACEHOLDER);
		if(conn != null) {
			removeConnection(conn);
			conn.updateCid(cid);
			addConnection(conn);
		} else {
			ClientLog.e(LOG_TAG, "updateCid without ougoing connection. cid=" + cid);
		}
	}

	@Override
	void newIncomingCall(final String cid, final String fullName, final String number) {
		super.newIncomingCall(cid, fullName, number);
		Bundle extras = new Bundle();
		Bundle extrasWithCallSubject = new Bundle();
		extrasWithCallSubject.putString("display", fullName);

		extras.putString("cid", cid);
		extras.putString("display", fullName);
		extras.putString("number", number);
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccount.getAccountHandle());
		extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false);
		// The incoming number is shown to Telecom as a tel: address.
		extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse("tel:" + number));
		extrasWithCallSubject.putString(TelecomManager.EXTRA_CALL_SUBJECT, fullName);
		// Telecom answers this by asking the connection service to create the incoming connection,
		// using the extras put in above.
		mTelecomManager.addNewIncomingCall(mPhoneAccount.getAccountHandle(), extras);
	}

	@Override
	void setCallActive(String cid) {
		ClientLog.i(LOG_TAG, "setCallActive cid=" + cid);
		super.setCallActive(cid);
		// The base class has already handled the change, so a missing connection is only logged
		// and the Telecom side stays unchanged.
		if(!mConnections.containsKey(cid)) {
			ClientLog.e(LOG_TAG, "setCallActive: no Android connection in list");
			return;
		}
		C5Connection conn = mConnections.get(cid);
		conn.setActive();
	}

	@Override
	void setCallDisconnected(String cid, boolean isLocal) {
		ClientLog.i(LOG_TAG, "setCallDisconnected cid=" + cid + " isLocal=" + isLocal);
		super.setCallDisconnected(cid, isLocal);
		if(!mConnections.containsKey(cid)) {
			ClientLog.e(LOG_TAG, "setCallDisconnected: no Android connection in list");
			return;
		}
		C5Connection conn = mConnections.get(cid);
		// A local hang-up is reported as LOCAL and a remote one as REMOTE, then the connection is
		// destroyed and dropped from the map.
		conn.setDisconnected(new DisconnectCause(isLocal ? DisconnectCause.LOCAL : DisconnectCause.REMOTE));
		conn.destroy();
		removeConnection(conn);
	}

	@Override
	void setCallDialing(String cid) {
		ClientLog.i(LOG_TAG, "setCallDialing cid=" + cid);
		super.setCallDialing(cid);
		C5Connection conn = mConnections.get(cid);
		if(conn != null) {
			conn.setDialing();
		} else {
			ClientLog.e(LOG_TAG, "setCallDialing without connection cid=" + cid);
		}
	}

	@Override
	void setCallRinging(String cid) {
		ClientLog.i(LOG_TAG, "setCallRinging cid=" + cid);
		super.setCallRinging(cid);
		C5Connection conn = mConnections.get(cid);
		if(conn != null) {
			conn.setRinging();
		} else {
			ClientLog.e(LOG_TAG, "setCallRinging without connection cid=" + cid);
		}
		// The ringtone call gets false while VoipEngine.mGsmActive is set and true otherwise.
		boolean mute = VoipEngine.mGsmActive;
		VoipEngine.getInstance().getActiveCall().playRingtone(!mute);
	}

	@Override
	void holdCall(String cid) {
		ClientLog.i(LOG_TAG, "holdCall cid=" + cid);
		super.holdCall(cid);
		if(!mConnections.containsKey(cid)) {
			ClientLog.e(LOG_TAG, "holdCall: no Android connection in list");
			return;
		}
		C5Connection conn = mConnections.get(cid);
		conn.setOnHold();
	}

	@Override
	void unholdCall(String cid) {
		ClientLog.i(LOG_TAG, "unholdCall cid=" + cid);
		super.unholdCall(cid);
		if(!mConnections.containsKey(cid)) {
			ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
			return;
		}
		C5Connection conn = mConnections.get(cid);
		conn.setActive();
	}

	@Override
	void transferCall(String cidOrigin, String cidTransfer) {
		ClientLog.i(LOG_TAG, "transferCall oldCid=" + cidOrigin + " newCid=" + cidTransfer);
		super.transferCall(cidOrigin, cidTransfer);
		if (!mConnections.containsKey(cidOrigin)) {
			ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
			return;
		}
		C5Connection conn = mConnections.get(cidOrigin);
		// The same connection object is moved from the old cid to the new one, so Telecom keeps
		// one call across the transfer.
		mConnections.remove(cidOrigin);
		conn.updateCid(cidTransfer);
		mConnections.put(cidTransfer, conn);
	}

	@Override
	void setSpeaker(String cid, boolean on) {
		ClientLog.i(LOG_TAG, "setSpeaker cid=" + cid + " speakerOn=" + on);
		super.setSpeaker(cid, on);
		if(!mConnections.containsKey(cid)) {
			ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
			return;
		}
		C5Connection conn = mConnections.get(cid);
		// Speaker on selects ROUTE_SPEAKER; speaker off selects earpiece or wired headset, or
		// Bluetooth when the ringer reports Bluetooth on.
		int route = on ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_OR_EARPIECE;
		if(!on && VoipEngine.getInstance().getRinger().isBtOn())
			route = CallAudioState.ROUTE_BLUETOOTH;
		// Connection.setAudioRoute exists from API 26; older devices switch only speaker on or off
		// through the VoIP engine, with no Bluetooth choice.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			conn.setAudioRoute(route);
		} else {
			VoipEngine.getInstance().setSpeakerOn(cid, on);
		}

	}

	void addConnection(C5Connection conn) {
		// Calls after destroy are ignored because the map is null then.
		if(mConnections != null)
			mConnections.put(conn.getCid(), conn);
	}

	void removeConnection(C5Connection conn) {
		mConnections.remove(conn.getCid());
	}

	C5Connection getConnection(String cid) {
		return mConnections != null ? mConnections.get(cid) : null;
	}
}
