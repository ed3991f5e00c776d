package quatezo.android.voip;

import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;

import quatezo.android.app.AppUtility;
import quatezo.android.app.BluetoothWrapper;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;

public class AudioControl {

	private final String LOG_TAG = "AudioControl";
	
	private final AudioOps audioOps = new AudioOps();
	private final PalOps palOps = new PalOps();
		
	/**
	 * Callers in ringVoip and handoverToGsm queue their state while holding this monitor. The
	 * worker's notify therefore can only run once their wait() has released it, so the signal
	 * cannot be lost.
	 */
	private final Object waitForCompletion = new Object();
	/**
	 * Notified by audioFocusListener on a focus gain, so the 250 ms retry wait in
	 * requestAudioFocus ends early.
	 */
	private final Object waitForAudioFocus = new Object();
	/**
	 * Guards bluetoothState: the SCO receiver stores the new state and notifies under it, which
	 * ends the 3 s wait in activateBluetoothSco.
	 */
	private final Object waitForBluetooth = new Object();

	/**
	 * The pending* values are written by caller threads and read by the worker when it handles the
	 * matching queue entry. Entries carry no payload, so two quick calls both apply the latest
	 * value. This one picks the 2600 ms or 300 ms delay in prepareIdle.
	 */
	private boolean pendingHangupIsRemote = true;
	private boolean pendingSpeakerphoneOn = false;
	private boolean pendingMicrophoneMute = false;
	private boolean pendingBluetoothState1 = false;
	private boolean pendingBluetoothState2 = false;
	private boolean pendingWifiState = false;
	
	private boolean hasAudioFocus = false;
	private boolean proximityActive = false;
	private boolean speakerphoneOn = false;
	/**
	 * Cleared at the start of every activateBluetoothSco and set only when that request passed all
	 * its checks; setBluetooth2 will not route sound while it is false.
	 */
	private boolean intendedBluetoothSco = false;
	private boolean isWifiConnected = false;
	
	/**
	 * Counts startBluetoothSco calls not yet matched by a stop. Deactivation stops once per count,
	 * so 2 starts give 2 stops and the count returns to 0.
	 */
	private int bluetoothStarts = 0;
	
	private boolean manageAudio = true; // may be false to let GSM driver manage the audio focus

	/**
	 * currentState is the last call state the worker finished. nextState is the entry it is
	 * handling now. pendingState is the last call state a caller asked for, so the checks run
	 * ahead of the worker.
	 */
	private AudioState currentState = AudioState.IDLE;
	private AudioState nextState = AudioState.IDLE;
	private AudioState pendingState = AudioState.IDLE;
	/**
	 * Unbounded FIFO shared by call states and one-shot SET_* actions, so a setting queued after a
	 * state change is applied after that change.
	 */
	private final LinkedBlockingQueue<AudioState> toDo = new LinkedBlockingQueue<AudioState>();

	// periodically logs the stream volumes; never started
	private final Thread mawiThread = new Thread() {
		@Override
		public void run() {
			ClientLog.e(LOG_TAG, "MAWI thread");
			while (true) {
				ClientLog.e(LOG_TAG, "system_vol=" + audioMgr.getStreamVolume(AudioManager.STREAM_SYSTEM) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) + " voice_vol=" +
						audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + " music_vol=" +
						audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " dtmf_vol=" +
						audioMgr.getStreamVolume(AudioManager.STREAM_DTMF) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_DTMF) + " alarm_vol=" +
						audioMgr.getStreamVolume(AudioManager.STREAM_ALARM) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_ALARM) + " notify_vol=" +
						audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) + " ring_vol=" +
						audioMgr.getStreamVolume(AudioManager.STREAM_RING) + "/" +
						audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING) + " mode=" +
						audioMgr.getMode());
				try {
					Thread.sleep(1000L);
				} catch (final InterruptedException e) {
				}
			}
		}
	};

	/**
	 * Any change other than a gain or a transient gain only clears hasAudioFocus. Losing focus
	 * changes neither the state nor the route; a gain sets the flag and wakes the retry wait.
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(final int focusChange) {
			if (focusChange != AudioManager.AUDIOFOCUS_GAIN && focusChange != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
				hasAudioFocus = false;
				ClientLog.i(LOG_TAG, "audio focus lost in listener, state " + currentState + " -> " + nextState);
				return;
			}
			ClientLog.i(LOG_TAG, "audio focus gained in listener, state " + currentState + " -> " + nextState);
			hasAudioFocus = true;
			synchronized (waitForAudioFocus) {
				waitForAudioFocus.notify();
			}
		}
	};

	/**
	 * Reads the SCO extra, which is -1 when missing. While a call state is pending it mirrors
	 * connected, disconnected and error into setBluetoothScoOn. It stores and signals every time,
	 * even when idle, so bluetoothState keeps tracking SCO.
	 */
	private final BroadcastReceiver bluetoothScoStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String ignored = pendingState == AudioState.IDLE ? " (ignored)" : "";
			final int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
			ClientLog.i(LOG_TAG, "Bluetooth SCO state changed: " + scoAudioStateString(state) + ignored);
			if (pendingState != AudioState.IDLE) {
				if (state == AudioManager.SCO_AUDIO_STATE_ERROR || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					audioMgr.setBluetoothScoOn(false);
				} else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					audioMgr.setBluetoothScoOn(true);
				}
			}
			synchronized (waitForBluetooth) {
				bluetoothState = state;
				waitForBluetooth.notify();
			}
		}
	};

	/**
	 * Only logs headset audio changes; it does not affect routing.
	 */
	private final BroadcastReceiver bluetoothAudioStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
			ClientLog.i(LOG_TAG, "Bluetooth audio state changed: " + bluetoothHeadsetStateString(state));
		}
	};

	/**
	 * Ignored while idle. Connected queues SET_BLUETOOTH_1 to activate, and disconnected or
	 * disconnecting queues it to deactivate; connecting queues nothing.
	 */
	private final BroadcastReceiver bluetoothConnectionStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
			final String ignored = pendingState == AudioState.IDLE ? ", ignored" : "";
			ClientLog.i(LOG_TAG, "Bluetooth connection state changed: " + bluetoothHeadsetStateString(state) +
					" (" + scoAudioStateString(bluetoothState) + ")" + ignored);
			if (pendingState == AudioState.IDLE) {
				return;
			}
			if (state == BluetoothHeadset.STATE_CONNECTED) {
				pendingBluetoothState1 = true;
				toDo.add(AudioState.SET_BLUETOOTH_1);
			} else if (state == BluetoothHeadset.STATE_DISCONNECTED || state == BluetoothHeadset.STATE_DISCONNECTING) {
				pendingBluetoothState1 = false;
				toDo.add(AudioState.SET_BLUETOOTH_1);
			}
		}
	};

	private final AudioManager audioMgr;
	private final WifiManager.WifiLock wifiLock;
	private final BluetoothWrapper bluetoothUtils;
	private int bluetoothState;
	private Context context;
	private final PowerManager.WakeLock proximityWakeLock;

	/**
	 * Fields the receivers and the worker read are assigned before the receivers are registered
	 * and the thread is started.
	 */
	public AudioControl(final Context context) {
		if (VoipEngine.getInstance() != null) {
			final CallManager voip = VoipEngine.getInstance().getCallManager();
			if (voip != null) {
				// When the CallManager is GSM aware, manageAudio becomes false and the focus
				// methods only flip hasAudioFocus.
				manageAudio = !voip.isGsmAware();
			}
		}
		ClientLog.i("AudioControl", "AudioControl: manage audio focus itself: " + manageAudio);
		audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final WifiManager mgr = (WifiManager) MobileClientApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (mgr != null) {
			wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioControl" + "_WFL");
			// Not reference counted, so the repeated acquires in prepareOffhookVoip and setWifi
			// need just one release.
			wifiLock.setReferenceCounted(false);
		} else {
			wifiLock = null;
			ClientLog.e("AudioControl", "no wifi service");
		}
		bluetoothUtils = BluetoothWrapper.getInstance(context);
		// Seeded from the current SCO flag, since no SCO broadcast has arrived yet.
		bluetoothState = audioMgr.isBluetoothScoOn() ?
				AudioManager.SCO_AUDIO_STATE_CONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
		this.context = context;
		proximityWakeLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, AudioControl.class.getCanonicalName() + "_WL");
		context.registerReceiver(bluetoothAudioStateChanged, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
		context.registerReceiver(bluetoothConnectionStateChanged, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
		context.registerReceiver(bluetoothScoStateChanged, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		// Started last, so the worker's first take() sees a fully built object.
		audioThread.start();
	}

	/**
	 * cleanup method does not care about inconsistent states, synchronizing is
	 * more important.
	 */
	public synchronized void uninitialize() {
		// Dropping queued entries lets the teardown run next. With a call active, the speaker is
		// switched off and the mike unmuted, then IDLE runs as a local hang-up with the 300 ms
		// delay.
		toDo.clear();
		if (currentState != AudioState.IDLE) { // hangup, if possible
			pendingHangupIsRemote = false;
			pendingSpeakerphoneOn = false;
			pendingMicrophoneMute = false;
			newState(AudioState.SET_SPEAKER_ON); // speakerOn -> off
			newState(AudioState.SET_MIKE_MUTE); // microphoneMute -> off
			newState(AudioState.IDLE);
		}
		// STOP ends the worker loop. join waits at most 1 s, and the receivers are unregistered
		// either way.
		newState(AudioState.STOP); // exit thread
		try {
			audioThread.join(1000);
		} catch (InterruptedException e) {
		}
		context.unregisterReceiver(bluetoothScoStateChanged);
		context.unregisterReceiver(bluetoothConnectionStateChanged);
		context.unregisterReceiver(bluetoothAudioStateChanged);
		if (wifiLock != null) {
			// Releases until isHeld reports false; because the lock is not reference counted, one
			// release normally does it.
			while (wifiLock.isHeld()) {
				ClientLog.e(LOG_TAG, "WifiLock still held");
				wifiLock.release();
			}
		}
		context = null;
	}

	public synchronized void ringVoip() {
		ClientLog.i(LOG_TAG, "ringVoip");
		// A repeated ring while already ringing does nothing.
		if (pendingState == AudioState.RINGING_VOIP)
			return;
		// check only logs a warning, so the transition is queued even from an unexpected state.
		check(pendingState == AudioState.IDLE);
		synchronized (waitForCompletion) { // do that now, so that the GUI doesn't wait
			ClientLog.i(LOG_TAG, "ringVoip: newState RINGING_VOIP");
			newState(AudioState.RINGING_VOIP);
			try {
				// The 3400 ms cap covers the focus retries and the SCO wait of up to 3 s that run
				// before prepareRingingVoip notifies.
				waitForCompletion.wait(3400);
			}
			catch (final InterruptedException e) {
			}
		}
		// The result is only logged. The worker notifies before its 200 ms sleep and the stream
		// switch, so "in progress" can be reported even when ringing is about to succeed.
		if (currentState == AudioState.RINGING_VOIP) {
			ClientLog.d(LOG_TAG, "Transition to ringing state ok");
		} else if (nextState == AudioState.RINGING_VOIP) {
			ClientLog.d(LOG_TAG, "Transition to ringing state is still in progress");
		} else {
			ClientLog.e(LOG_TAG, "Transition to ringing state has failed, state=" + currentState);
		}
	}

	public synchronized void offhookVoip() {
		if (pendingState == AudioState.OFFHOOK_VOIP)
			return;
		// Accepted from idle, ringing, GSM off hook or either handover; other states just log a
		// warning.
		check(pendingState == AudioState.IDLE || pendingState == AudioState.RINGING_VOIP ||
				pendingState == AudioState.HANDOVER_TO_GSM || pendingState == AudioState.OFFHOOK_GSM ||
				pendingState == AudioState.HANDOVER_TO_VOIP);
		newState(AudioState.OFFHOOK_VOIP);
	}

	public synchronized void hangupVoip(final boolean isRemote) {
		// Does nothing while idle or while the GSM side owns the audio.
		if (pendingState == AudioState.IDLE || pendingState == AudioState.HANDOVER_TO_GSM || pendingState == AudioState.OFFHOOK_GSM)
			return;
		check(pendingState == AudioState.OFFHOOK_VOIP || pendingState == AudioState.RINGING_VOIP, 
				"state " + pendingState + " != offhook/ringing voip");
		pendingHangupIsRemote = isRemote;
		ClientLog.d(LOG_TAG, "in hangupVoip (remote=" + isRemote + ")");
		newState(AudioState.IDLE);
	}

	public synchronized void handoverToGsm() {
		if (pendingState == AudioState.HANDOVER_TO_GSM)
			return;
		check(pendingState == AudioState.OFFHOOK_VOIP);
		// Waits up to 1 s for the worker to drop the mode, SCO and focus. HANDOVER_TO_GSM is never
		// stored in currentState.
		synchronized (waitForCompletion) {
			newState(AudioState.HANDOVER_TO_GSM);
			try {
				waitForCompletion.wait(1000);
			}
			catch (final InterruptedException e) {
			}
		}
	}

	public synchronized void handoverToVoip() {
		if (pendingState == AudioState.HANDOVER_TO_VOIP)
			return;
		ClientLog.d(LOG_TAG, "handoverToVoip requested");
		check(pendingState == AudioState.OFFHOOK_GSM);
		newState(AudioState.HANDOVER_TO_VOIP);
	}

	public synchronized void hangupGsm() {
		// Ignored while the VoIP side holds the audio; a GSM hang-up always counts as local, so
		// IDLE uses the short delay.
		if (pendingState == AudioState.IDLE || pendingState == AudioState.OFFHOOK_VOIP || pendingState == AudioState.HANDOVER_TO_VOIP)
			return;
		check(pendingState == AudioState.OFFHOOK_GSM || pendingState == AudioState.HANDOVER_TO_GSM ||
				pendingState == AudioState.RINGING_GSM);
		pendingHangupIsRemote = false;
		ClientLog.d(LOG_TAG, "in hangupGsm");
		newState(AudioState.IDLE);
	}

	public synchronized void ringGsm() {
		if (pendingState == AudioState.RINGING_GSM)
			return;
		// Allowed while a VoIP call is off hook; in that case prepareRingingGsm silences the
		// ringer.
		check(pendingState == AudioState.IDLE || pendingState == AudioState.OFFHOOK_VOIP);
		newState(AudioState.RINGING_GSM);
	}

	public synchronized void offhookGsm() {
		// Has no early return on a repeat; the worker skips OFFHOOK_GSM when it already equals
		// currentState.
		check(pendingState == AudioState.IDLE || pendingState == AudioState.OFFHOOK_VOIP ||
				pendingState == AudioState.RINGING_GSM || pendingState == AudioState.HANDOVER_TO_GSM);
		newState(AudioState.OFFHOOK_GSM);
	}

	public synchronized void switchSpeaker(final boolean on) {
		// The value is stored before the entry is queued, so the worker reads it when it gets to
		// SET_SPEAKER_ON.
		check(pendingState == AudioState.OFFHOOK_VOIP);
		pendingSpeakerphoneOn = on;
		toDo.add(AudioState.SET_SPEAKER_ON);
	}

	public synchronized void muteMicrophone(final boolean on) {
		check(pendingState == AudioState.OFFHOOK_VOIP);
		pendingMicrophoneMute = on;
		toDo.add(AudioState.SET_MIKE_MUTE);
	}

	public synchronized void refreshSoundRoute() {
		// Always asks for Bluetooth sound routing to be switched on; setBluetooth2 decides whether
		// that is possible.
		pendingBluetoothState2 = true;
		toDo.add(AudioState.SET_BLUETOOTH_2);
	}

	public synchronized void setWifiConnected(final boolean connected) {
		// Applied by setWifi, which ignores a value equal to the current one.
		pendingWifiState = connected;
		toDo.add(AudioState.SET_WIFI);
	}

	public void setProximity(final boolean on) {
		// Runs on the caller's thread and bypasses the queue, so it can interleave with worker
		// steps.
		audioOps.setProximitySensor(on);
	}

	private void newState(final AudioState state) {
		// pendingState changes at once, so validation in later calls sees the requested state, not
		// the completed one.
		pendingState = state;
		toDo.add(state);
	}

	/**
	 * Log helpers; values outside the listed constants print as plain numbers.
	 */
	private String scoAudioStateString(final int state) {
		switch (state) {
		case AudioManager.SCO_AUDIO_STATE_ERROR:
			return "SCO_AUDIO_STATE_ERROR";
		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			return "SCO_AUDIO_STATE_DISCONNECTED";
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
			return "SCO_AUDIO_STATE_CONNECTED";
		case AudioManager.SCO_AUDIO_STATE_CONNECTING:
			return "SCO_AUDIO_STATE_CONNECTING";
		default:
			return Integer.toString(state);
		}
	}

	private String bluetoothHeadsetStateString(final int state) {
		switch (state) {
		case BluetoothHeadset.STATE_DISCONNECTED:
			return "STATE_DISCONNECTED";
		case BluetoothHeadset.STATE_CONNECTING:
			return "STATE_CONNECTING";
		case BluetoothHeadset.STATE_CONNECTED:
			return "STATE_CONNECTED";
		case BluetoothHeadset.STATE_DISCONNECTING:
			return "STATE_DISCONNECTING";
		case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
			return "STATE_AUDIO_DISCONNECTED";
		case BluetoothHeadset.STATE_AUDIO_CONNECTING:
			return "STATE_AUDIO_CONNECTING";
		case BluetoothHeadset.STATE_AUDIO_CONNECTED:
			return "STATE_AUDIO_CONNECTED";
		default:
			return Integer.toString(state);
		}
	}

	private void check(final boolean mustHold, final String errorText) {
		// Never throws; a failed condition only logs pendingState.
		if (!mustHold) {
			ClientLog.w(LOG_TAG, "unexpected state change: pendingState=" + pendingState);
		}
	}

	private void check(final boolean mustHold) {
		check(mustHold, "check failed");
	}

	/**
	 * Helpers around AudioManager, called from the worker and, for setProximitySensor, also from
	 * setProximity.
	 */
	private final class AudioOps {

		/**
		 * saveRinger records the mode once until restoreRinger clears isRingerSilent, so nested
		 * saves keep the first value.
		 */
		private int oldRingerMode = AudioManager.RINGER_MODE_NORMAL;
		private boolean isRingerSilent = false;

		private int requestAudioAndroidSpecific(final int stream) {
			// From API 26 it builds an AudioFocusRequest for voice communication with transient
			// gain and delayed gain allowed. A delayed reply is not GRANTED, so the caller keeps
			// retrying; stream is used only below API 26.
			if (Build.VERSION.SDK_INT >= 26) {
				final AudioAttributes attr = new AudioAttributes.Builder().
						setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).
						setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
				final AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).
						setAudioAttributes(attr).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(false).
						setOnAudioFocusChangeListener(audioFocusListener).build();
				return audioMgr.requestAudioFocus(req);
			}
			return audioMgr.requestAudioFocus(audioFocusListener, stream,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}

		public void requestAudioFocus(final int stream) {
			if (manageAudio && audioMgr != null) {
				// One request plus up to 32 retries (33 in all), each preceded by a wait of at
				// most 250 ms, so it gives up after about 8 s.
				int retries = 32;
				ClientLog.i(LOG_TAG, "request audio focus");
				while (requestAudioAndroidSpecific(stream) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					ClientLog.w(LOG_TAG, "audio focus unavailable");
					if (--retries < 0) {
						ClientLog.e(LOG_TAG, "...giving up");
						return;
					}
					try { // wait for the focus listener and ask again
						synchronized (waitForAudioFocus) {
							waitForAudioFocus.wait(250);
						}
					}
					catch (final InterruptedException e) {
						ClientLog.e(LOG_TAG, "...interrupted");
						return;
					}
				}
			}
			// Also reached when manageAudio is false, marking focus as held without asking; giving
			// up or an interrupt returns without setting it.
			hasAudioFocus = true;
			ClientLog.i(LOG_TAG, "audio focus gained, state " +
					currentState + " -> " + nextState);
		}
		
		public void releaseAudioFocus() {
			if (manageAudio && audioMgr != null) {
				// If abandoning is refused, hasAudioFocus stays as it was.
				if (audioMgr.abandonAudioFocus(audioFocusListener) !=
					AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					ClientLog.e(LOG_TAG, "audio focus cannot be abandoned");
					return;
				}
			} 
			hasAudioFocus = false;
			ClientLog.i(LOG_TAG, "audio focus abandoned, state " +
					currentState + " -> " + nextState);
		}

		public void switchStream(final int stream) {
			// Sets the stream the volume keys control on the call screen; without a screen
			// instance it only logs.
			final CallScreenActivity ics = CallScreenActivity.getCallScreenInstance();
			if (ics != null) {
				ics.setVolumeControlStream(stream); // immediate action
				ClientLog.i(LOG_TAG, "volumeControlStream " + streamName(stream));
			} else {
				ClientLog.e(LOG_TAG, "no ics instance for volumeControlStream to " + streamName(stream));
			}
		}

		public void activateBluetoothSco(final boolean activate) {
			final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			// Cleared first so any early return leaves it false. Activation needs an enabled
			// adapter, a connected headset and focus; deactivation needs only the enabled adapter.
			intendedBluetoothSco = false;
			if (bta == null) {
				ClientLog.i(LOG_TAG, "BluetoothAdapter not available");
				return;
			}
			if (!bta.isEnabled()) {
				ClientLog.i(LOG_TAG, "BluetoothAdapter is disabled");
				return;
			}
			if (activate) {
				if (!bluetoothUtils.isBTHeadsetConnected()) {
					ClientLog.i(LOG_TAG, "Bluetooth not connected");
					return;
				}
				if (!hasAudioFocus) {
					ClientLog.i(LOG_TAG, "no audio focus");
					return;
				}
				ClientLog.v(LOG_TAG, "activating Bluetooth SCO");
			} else {
				ClientLog.v(LOG_TAG, "deactivating Bluetooth SCO");
			}
			intendedBluetoothSco = activate;
			synchronized (waitForBluetooth) {
				// "Already" is only logged; the start or stop is still issued.
				if ((activate ? AudioManager.SCO_AUDIO_STATE_CONNECTED :
					AudioManager.SCO_AUDIO_STATE_DISCONNECTED) == bluetoothState) {
					ClientLog.i(LOG_TAG, "Bluetooth already " + (activate ? "" : "de") + "activated");
				}
				if (activate) {
					audioMgr.startBluetoothSco();
					audioMgr.setBluetoothScoOn(activate);
					++bluetoothStarts;
				} else {
					// kill the sound before the sco channel is stopped
					audioMgr.setBluetoothScoOn(activate);
					while (bluetoothStarts > 0) {
						audioMgr.stopBluetoothSco();
						--bluetoothStarts;
					}
				}
				try {
					ClientLog.v(LOG_TAG, "waiting");
					// wait() releases waitForBluetooth so the receiver can store the new state.
					// Any SCO broadcast or the 3 s timeout ends it, not only the target state.
					waitForBluetooth.wait(3000); // we will be notified by
												 // bluetoothScoStateChanged
					audioMgr.setBluetoothScoOn(activate); // set again
					ClientLog.v(LOG_TAG, "done");
				}
				catch (final InterruptedException e) {
				}
			}
			ClientLog.i(LOG_TAG, "Bluetooth " + (activate ? "" : "de") + "activation done");
		}

		public boolean setProximitySensor(final boolean on) {
			// A headset counts when wired, or when SCO is available off call and either SCO is on
			// or A2DP is on with a headset connected.
			final boolean hsOn = audioMgr.isWiredHeadsetOn() ||
				(audioMgr.isBluetoothScoAvailableOffCall() &&
				 (audioMgr.isBluetoothScoOn() ||
				  (audioMgr.isBluetoothA2dpOn() && bluetoothUtils.isBTHeadsetConnected())));
			ClientLog.i(LOG_TAG, "setProximitySensor: on=" + on + " headsetOn=" +
					hsOn + " speakerphoneOn=" + speakerphoneOn + " proximityActive=" +
					proximityActive);
			// Switching on happens only with no headset and the speaker off, and switching off is
			// always applied. Example: on=true with speaker on leaves the lock alone but still
			// returns true without a headset.
			if (!on || !(hsOn || speakerphoneOn)) {
				if (on != proximityActive) {
					proximityActive = on;
					if (on) {
						// The timeout bounds the lock to two hours even if it is never released.
						proximityWakeLock.acquire(2 * 60 * 60 * 1000L); // 2 hours ...
					} else {
						try {
							if (Build.VERSION.SDK_INT >= 21) {
								// From API 21 the release flag keeps the screen off until nothing
								// is near the sensor.
								proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
							} else {
								proximityWakeLock.release();
							}
						} catch (final Exception e) {
							// A failing release, such as on a lock not held, is only logged.
							ClientLog.e(LOG_TAG, "setProximitySensor: wakelock release exception " + e.getMessage());
						}
					}
					ClientLog.i(LOG_TAG, "proximity wakelock " + (on ? "" : "de") +
							"activated, HS: " + (hsOn ? "on" : "off"));
				}
			}
			// prepareIdle uses this to choose the longer delay.
			return !hsOn; // proximity sensor in effect?
		}

		public void saveRinger() {
			if (!isRingerSilent) {
				oldRingerMode = audioMgr.getRingerMode();
				isRingerSilent = true;
			}
		}

		public void restoreRinger() {
			if (isRingerSilent) {
				isRingerSilent = false;
				audioMgr.setRingerMode(oldRingerMode);
			}
		}

		public String streamName(final int id) {
			// Only four streams have names; any other id logs as UNKNOWN.
			switch (id) {
			case AudioManager.STREAM_VOICE_CALL:
				return "VOICE_CALL";
			case AudioManager.STREAM_SYSTEM:
				return "SYSTEM";
			case AudioManager.STREAM_RING:
				return "RING";
			case AudioManager.STREAM_MUSIC:
				return "MUSIC";
			default:
				return "UNKNOWN";
			}
		}
	}

	/**
	 * Sends a setDeviceAudio command carrying the echo-cancelation tail. currentlySwitchedOn
	 * suppresses repeats, so only real changes reach the PAL API.
	 */
	private class PalOps {
		private static final int DEFAULT_EC_TAIL = 250;
		private boolean currentlySwitchedOn = false;

		private void switchEchoCancelation(final boolean on) {
			if (currentlySwitchedOn == on) {
				return;
			}
			ClientLog.e(LOG_TAG, "-------- switchEchoCancelation -------- " + on);
			final int userid = Home.PAL_USER_ID;
			final long transactionId = Home.getTransactionId();
			final String cmd = "setDeviceAudio";
			// A 250 ms tail when on and 0 when off.
			final int tail = on ? DEFAULT_EC_TAIL : 0; // ms
			final String parms = "<inputAudioECTail>" + tail + "</inputAudioECTail>";
			// The reply comes to palResult, which only logs it.
			MobileClientApp.getPalApi().invokeCommand(userid, transactionId,
					PalCmd.transaction(cmd, parms), palResult);
			ClientLog.i(LOG_TAG, "echo cancelation switched " + (on ? "on" : "off"));
			currentlySwitchedOn = on;
		}

		private final PalResult palResult = new PalResult() {

			@Override
			public void palResultCallback(final int userid, final long transactionid,
					final String result) {
				final String msg = "echo cancelation result:\n" + result;
				ClientLog.d(LOG_TAG, msg);
			}

			@Override
			public void palAttachCallback(final int userid, final int cmdid, final String result) {
			}
		};
	}

	/**
	 * The first seven values are call states; all but HANDOVER_TO_GSM are stored in currentState.
	 * The SET_ values are one-shot actions, and STOP ends the worker.
	 */
	private enum AudioState {
		IDLE, RINGING_VOIP, OFFHOOK_VOIP, HANDOVER_TO_GSM, RINGING_GSM, OFFHOOK_GSM, HANDOVER_TO_VOIP,
		SET_SPEAKER_ON, SET_MIKE_MUTE, SET_BLUETOOTH_1, SET_BLUETOOTH_2, SET_WIFI, STOP
	}

	private final Thread audioThread = new Thread() {
		/**
		 * {@inheritDoc}
		 * 
		 * @see Thread#run()
		 */
		@Override
		public void run() {
			// Urgent audio priority keeps queued routing steps from lagging behind other threads.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			do {
				try {
					nextState = toDo.take();
				}
				catch (final InterruptedException e1) {
					// An interrupt while waiting is treated as STOP.
					nextState = AudioState.STOP;
				}
				// Skips a call state already current. SET_ entries never match, because
				// currentState only ever holds call states.
				if (currentState == nextState) {
					ClientLog.e(LOG_TAG, "state " + currentState + " already set");
					continue;
				}
				ClientLog.d(LOG_TAG, "handling state " + nextState);
				switch (nextState) { // pre-assignment here
				case IDLE:
					prepareIdle();
					break;
				case RINGING_VOIP:
					prepareRingingVoip();
					break;
				case OFFHOOK_VOIP:
					prepareOffhookVoip();
					break;
				case HANDOVER_TO_GSM:
					prepareHandoverToGsm();
					// currentState stays OFFHOOK_VOIP during the handover, so a following
					// RINGING_GSM still silences the ringer.
					continue; // do not set current state
				case RINGING_GSM:
					prepareRingingGsm();
					break;
				case OFFHOOK_GSM:
					prepareOffhookGsm();
					break;
				case HANDOVER_TO_VOIP:
					prepareHandoverToVoip();
					break;
				case SET_SPEAKER_ON:
					setSpeakerphoneOn();
					continue; // do not set current state
				case SET_MIKE_MUTE:
					setMicrophoneMute();
					continue;
				case SET_BLUETOOTH_1:
					setBluetooth1();
					continue;
				case SET_BLUETOOTH_2:
					setBluetooth2();
					continue;
				case SET_WIFI:
					setWifi();
					continue;
				case STOP:
					// continue jumps to the loop condition, which ends the loop for STOP.
					continue;
				}
				// The prepare steps read currentState as the previous state, so it may only be
				// updated after they return.
				currentState = nextState;
			} while (nextState != AudioState.STOP);
			ClientLog.i(LOG_TAG, "exiting audioThread");
		}

		private void sleep(final int millis) {
			try {
				Thread.sleep(millis);
			} catch (final InterruptedException e) { }
		}
		
		private int inCallMode() {
			// MODE_IN_COMMUNICATION from API 10 on; MODE_IN_CALL on older releases, on one model
			// running API 19, and when the AppUtility device check holds.
			int m = Build.VERSION.SDK_INT < 10 ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION;
			if (Build.VERSION.SDK_INT == 19 && "SM-N9005".equals(Build.MODEL))
				m = AudioManager.MODE_IN_CALL;
			if (AppUtility.isGrandstream()) {
				m = AudioManager.MODE_IN_CALL;
			}
			return m;
		}

		// Snapshots taken only when leaving IDLE for ringing or off-hook VoIP; prepareIdle
		// restores the stream and SCO from them.
		private boolean bluetoothWasSco = false; // stored when leaving the idle state
		private boolean musicWasActive = false;
		
		private void prepareIdle() {
			ClientLog.d(LOG_TAG, "idle...");
			// The proximity lock is dropped first. Without a headset and on a remote hang-up the
			// wait is 2600 ms, otherwise 300 ms.
			if (audioOps.setProximitySensor(false) && pendingHangupIsRemote) {
				sleep(2600);
			} else {
				sleep(300);
			}
			if (wifiLock != null && wifiLock.isHeld()) {
 				wifiLock.release();
				ClientLog.d(LOG_TAG, "WifiLock released");
			}
			audioMgr.setMode(AudioManager.MODE_NORMAL);
			// SCO is turned off only if it was not already on before the call, so an existing SCO
			// link survives.
			if (!bluetoothWasSco) {
 				audioOps.activateBluetoothSco(false); // may wait up to 3s
			}
			audioOps.restoreRinger();
			final int streamNo = musicWasActive ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_SYSTEM;
			audioOps.switchStream(streamNo);
			ClientLog.d(LOG_TAG, "switched to " + audioOps.streamName(streamNo) + " stream");
			// Unmutes music only if this thread muted it.
			if (musicMuted) {
				musicMuted = false;
				if (Build.VERSION.SDK_INT >= 23) {
					audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
				} else {
					audioMgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}
				ClientLog.d(LOG_TAG, "music stream unmuted");
			}
			// Focus is released as the last step, after mode, SCO and stream are restored.
			audioOps.releaseAudioFocus();
		}

		private void prepareRingingVoip() {
			ClientLog.d(LOG_TAG, "ringingVoip...");
			if (currentState == AudioState.IDLE) {
				musicWasActive = audioMgr.isMusicActive();
				bluetoothWasSco = audioMgr.isBluetoothScoOn();
			}
			// Focus comes before the SCO attempt, because activateBluetoothSco refuses to activate
			// without it.
			audioOps.requestAudioFocus(AudioManager.STREAM_RING);
			if (!musicMuted) {
				musicMuted = true;
				if (Build.VERSION.SDK_INT >= 23) {
					audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
				} else {
					audioMgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
				}
			}
			audioOps.activateBluetoothSco(true);
			audioMgr.setMode(AudioManager.MODE_RINGTONE);
			// Assigns and applies in one step; ringing always plays through the speaker.
			audioMgr.setSpeakerphoneOn(speakerphoneOn = true);
			palOps.switchEchoCancelation(false);
			synchronized (waitForCompletion) {
				// Wakes ringVoip before the 200 ms pause and the stream switch.
				waitForCompletion.notify();
			}
			sleep(200);
			audioOps.switchStream(AudioManager.STREAM_RING);
		}

		// musicMuted is shared by the idle and ringing paths. mikeMuted keeps the last
		// muteMicrophone value, which prepareOffhookVoip applies again.
		private boolean musicMuted = false;
		private boolean mikeMuted = false;

		private void prepareOffhookVoip() { // ringingVoip -> offhookVoip
			ClientLog.d(LOG_TAG, "offhookVoip...");
			if (currentState == AudioState.IDLE) {
				musicWasActive = audioMgr.isMusicActive();
				bluetoothWasSco = audioMgr.isBluetoothScoOn();
			}
			audioOps.requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
			if (!musicMuted) {
				musicMuted = true;
				if (Build.VERSION.SDK_INT >= 23) {
					audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
				} else {
					audioMgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
				}
			}
			// Restores a ringer silenced by an earlier GSM ring.
			audioOps.restoreRinger();
			// Holds the Wi-Fi lock only when setWifiConnected last reported a connection.
			if (isWifiConnected && wifiLock != null) {
				wifiLock.acquire();
				ClientLog.d(LOG_TAG, "WifiLock acquired");
			}
			audioMgr.setMicrophoneMute(mikeMuted);
 			audioOps.activateBluetoothSco(true);
			audioMgr.setMode(inCallMode());
			speakerphoneOn = false;
			// Works only because speakerphoneOn was just cleared and no headset is present.
			audioOps.setProximitySensor(true);
			if (currentState == AudioState.RINGING_VOIP) {
				sleep(200); // continue playing the ringing tone for some time
			}
			audioOps.switchStream(AudioManager.STREAM_VOICE_CALL);
			audioMgr.setSpeakerphoneOn(false);
			// Reads the speaker flag back, because the device can keep the speaker on after
			// setSpeakerphoneOn(false).
			speakerphoneOn = audioMgr.isSpeakerphoneOn();
			if (speakerphoneOn) {
				ClientLog.i(LOG_TAG, "speakerphone is initially on");
			}
			palOps.switchEchoCancelation(true);
			pendingBluetoothState2 = true;
			// Queued behind any pending entries, so the Bluetooth route is checked after the call
			// is set up.
			toDo.add(AudioState.SET_BLUETOOTH_2);
		}

		private void prepareHandoverToGsm() { // offhookVoip -> ringingGsm/offhookGsm
			ClientLog.d(LOG_TAG, "handoverToGsm...");
			// Releases the Wi-Fi lock, proximity, mode, SCO and focus in that order, then wakes
			// handoverToGsm.
			if (wifiLock != null && wifiLock.isHeld()) {
 				wifiLock.release();
				ClientLog.d(LOG_TAG, "WifiLock released");
			}
			audioOps.setProximitySensor(false);
			audioMgr.setMode(AudioManager.MODE_NORMAL);
			audioOps.activateBluetoothSco(false);
			audioOps.releaseAudioFocus();
			synchronized (waitForCompletion) {
				waitForCompletion.notify();
			}
		}

		private void prepareRingingGsm() {
			ClientLog.d(LOG_TAG, "ringingGsm...");
			// Acts only when a VoIP call is current: it saves the ringer and silences it. From API
			// 23 this needs notification policy access, and without it only an error is logged.
			if (currentState == AudioState.OFFHOOK_VOIP) {
				audioOps.saveRinger();
				boolean policyGranted = true;
				if (Build.VERSION.SDK_INT >= 23) {
					final NotificationManager notificationManager = 
							(NotificationManager) MobileClientApp.getInstance().
							getSystemService(Context.NOTIFICATION_SERVICE);
					policyGranted = notificationManager.isNotificationPolicyAccessGranted();
				}
				if (policyGranted) {
					audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				} else {
					ClientLog.e(LOG_TAG, "prepareRingingGsm: no access rights to set phone to silence");
				}
			}
		}

		private void prepareOffhookGsm() {
			ClientLog.d(LOG_TAG, "offhookGsm...");
		}

		private void prepareHandoverToVoip() {
			// Only waits 500 ms and takes focus on the voice stream; the mode and SCO are left to
			// the OFFHOOK_VOIP step.
			ClientLog.d(LOG_TAG, "handoverToVoip...");
			sleep(500);
			audioOps.requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
		}

		private void setSpeakerphoneOn() {
			// With a Bluetooth headset, SCO routing is set to the opposite of the speaker. Without
			// one, a speaker that stays on is recorded as on. Proximity follows only during
			// off-hook VoIP, and echo cancelation stays on.
			ClientLog.d(LOG_TAG, "speaker " + speakerphoneOn + " -> " + pendingSpeakerphoneOn);
			speakerphoneOn = pendingSpeakerphoneOn;
			audioMgr.setSpeakerphoneOn(speakerphoneOn);
			if (bluetoothUtils.isBTHeadsetConnected()) {
				audioMgr.setBluetoothScoOn(!speakerphoneOn);
			} else if (!speakerphoneOn && audioMgr.isSpeakerphoneOn()) {
				ClientLog.i(LOG_TAG, "speakerphone keeps being switched on");
				speakerphoneOn = true;
			}
			if (currentState == AudioState.OFFHOOK_VOIP) {
				audioOps.setProximitySensor(!speakerphoneOn);
			}
			palOps.switchEchoCancelation(true);
		}

		private void setMicrophoneMute() {
			mikeMuted = pendingMicrophoneMute;
			ClientLog.d(LOG_TAG, "mike " + (mikeMuted ? "muted" : "unmuted"));
			audioMgr.setMicrophoneMute(mikeMuted);
		}

		private void setBluetooth1() {
			// Waits 1.5 s before changing SCO. Proximity is then updated only during off-hook VoIP
			// with the speaker off: Bluetooth on drops it, and off requests it.
			final boolean onOff = pendingBluetoothState1;
			ClientLog.d(LOG_TAG, "bluetooth " + (onOff ? "" : "de") + "activation");
			sleep(1500);
			audioOps.activateBluetoothSco(onOff);
			if (currentState == AudioState.OFFHOOK_VOIP && !speakerphoneOn) {
				audioOps.setProximitySensor(!onOff);
			}
		}
		
		private void setBluetooth2() {
			final boolean onOff = pendingBluetoothState2;
			ClientLog.d(LOG_TAG, "bluetooth sound routing " + (onOff ? "on" : "off") + "...");
			// Routing needs an intended SCO link. When SCO is connected, it waits 1 s and then
			// polls 15 times at 200 ms; i starts at 10 and grows by 2, and reaching 40 means SCO
			// stayed on throughout. A break at i=14 is logged as 1.4s, and then SCO is restarted.
			if (onOff) { // can't switch on bluetooth sound routing, if bluetooth is not running at all
				if (!intendedBluetoothSco) {
					ClientLog.d(LOG_TAG, "Bluetooth off");
					return;
				}
				if (bluetoothState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					sleep(1000); // give it some time to establish sound
					int i;
					for ( i = 10; i < 40; i += 2) {
						sleep(200);
						if ( !audioMgr.isBluetoothScoOn() )
							break;
					}
					if ( i == 40 ) {
						ClientLog.d(LOG_TAG, "BT sound ok");
						return;
					}
					ClientLog.i(LOG_TAG, "Bluetooth needed " + (i/10) + "." + (i%10) + "s to disconnect");
				}
				audioMgr.startBluetoothSco();
				// Each restart is counted, so a later deactivation stops it too.
				++bluetoothStarts;
			} else {
				while (bluetoothStarts > 0) {
					audioMgr.stopBluetoothSco();
					--bluetoothStarts;
				}
			}
			// The routing flag is applied on both paths; proximity is then adjusted as in
			// setBluetooth1.
			audioMgr.setBluetoothScoOn(onOff);
			if (currentState == AudioState.OFFHOOK_VOIP && !speakerphoneOn) {
				audioOps.setProximitySensor(!onOff);
			}
		}
		
		private void setWifi() {
			// Repeats do nothing. The lock is held only during off-hook VoIP with Wi-Fi connected,
			// and released in every other case.
			if (isWifiConnected == pendingWifiState) {
				return;
			}
			isWifiConnected = pendingWifiState;
			if (wifiLock != null) {
				if (currentState == AudioState.OFFHOOK_VOIP && isWifiConnected) {
					if (!wifiLock.isHeld()) {
						wifiLock.acquire();
						ClientLog.d(LOG_TAG, "WifiLock acquired (wifi conn)");
					}
				} else {
					if (wifiLock.isHeld()) {
						wifiLock.release();
						ClientLog.d(LOG_TAG, "WifiLock released (wifi disconn)");
					}
				}
			}
		}
	};

}
