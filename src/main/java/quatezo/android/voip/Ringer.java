/*
 * Manages incoming-call alerting and in-call audio routing through one shared instance obtained
 * from getRinger(context). ring either plays a looping MediaPlayer ringtone on the ring stream
 * with a background vibration loop, or plays the ToneGenerator call-waiting tone. stopRing undoes
 * whichever is active, then restores the system ringer vibrate setting that setRingerRoute saved
 * and switched off. Microphone mute, speaker and call mode are forwarded to AudioControl, and
 * Bluetooth headset presence is cached in isBtOn. A separate looper thread and Handler can play a
 * Ringtone asynchronously, and a queued STOP_RING cancels a pending play.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;

import quatezo.android.app.BluetoothWrapper;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;

public class Ringer
{
  private static final String LOG_TAG = "Ringer";
  private static final boolean DBG = true;
  private static BluetoothWrapper btWpr = null;
  /**
   * Ringer vibrate setting captured by setRingerRoute before it forces vibration off, and written
   * back by setVibratorOnOff(true).
   */
  public static int VibratorState;
  /**
   * True between saving VibratorState and restoring it, so a second setRingerRoute cannot
   * overwrite the saved value with the already forced OFF setting.
   */
  private static boolean isVibratorSettingModified = false;
  public static boolean isSpeakerOn = false;

  Ringer.VibratorThread mVibratorThread;
  /**
   * Loop condition of VibratorThread; volatile so the vibrator thread sees stopRing clearing it.
   */
  volatile boolean mContinueVibrating;
  private Vibrator mVibrator;
  static Context mContext;
  public static Ringer mRinger = null;
  private Uri mCustomRingtoneUri;
  private Worker mRingThread;
  private Handler mRingHandler;
  private Ringtone mRingtone;
  private long mFirstRingEventTime = -1L;
  /**
   * Elapsed-realtime millisecond timestamps where -1 means not yet set; the handler fills
   * mFirstRingStartTime only on the first successful play.
   */
  private long mFirstRingStartTime = -1L;

  private static ToneGenerator toneGenerator;
  /**
   * Set while the call-waiting tone is active, which makes stopRing stop only that tone.
   */
  private static boolean isCallwaitRinging = false;
  private boolean mhasMultipleCall = true;
  private MediaPlayer mMediaPlayer = null;
  public AudioControl audioControl = null;
  private boolean isBtOn = false;
  private static final int VIBRATE_LENGTH = 1000;
  private static final int PAUSE_LENGTH = 1000;
  private static final int TONE_RELATIVE_VOLUME_HIPRI = 40;
  private static final int TONE_TIMEOUT_BUFFER = 20;
  /**
   * Message codes handled by mRingHandler; isRingtonePlaying also checks for queued PLAY_RING_ONCE
   * messages.
   */
  private static final int STOP_RING = 3;
  private static final int PLAY_RING_ONCE = 1;

  private boolean mRingPending;

  /**
   * Registers itself as the shared instance and checks the Bluetooth headset at once, so isBtOn is
   * valid before any call audio is routed.
   */
  private Ringer(Context context)
  {
    mContext = context;
    mRinger = this;
    this.mVibrator = ((Vibrator)context.getSystemService("vibrator"));
    btWpr = BluetoothWrapper.getInstance(mContext);
    this.audioControl = new AudioControl(mContext);
    connectBtHeadset(true);
  }

  /**
   * Lazily creates the shared instance, so the context is used only on first creation and later
   * calls ignore it; the check and creation are not synchronized.
   */
  public static Ringer getRinger(Context context)
  {
    if (mRinger == null) {
      mRinger = new Ringer(context);
    }
    return mRinger;
  }

  /**
   * Returns null before the first getRinger(context) and after uninitialize.
   */
  public static Ringer getRinger() {
    return mRinger;
  }

  /**
   * Drops the shared instance and its AudioControl, so a later getRinger(context) builds a fresh
   * Ringer.
   */
  public void uninitialize()
  {
    mRinger = null;
    this.audioControl.uninitialize();
    this.audioControl = null;
  }

  public AudioControl getAudioControl() {
    return this.audioControl;
  }

  public boolean isRinging()
  {
    synchronized (this)
    {
      return (isRingtonePlaying()) || (isVibrating());
    }
  }

  private boolean isRingtonePlaying()
  {
    synchronized (this)
    {
      // A queued PLAY_RING_ONCE message counts as ringing even before the ringtone has
      // started.
      return ((this.mRingtone != null) && (this.mRingtone.isPlaying())) || ((this.mRingHandler != null) && (this.mRingHandler.hasMessages(PLAY_RING_ONCE)))
          || ((this.mMediaPlayer != null) && (this.mMediaPlayer.isPlaying()));
    }
  }

  private boolean isVibrating()
  {
    synchronized (this)
    {
      return this.mVibratorThread != null;
    }
  }

  /**
   * Stops any ringing, then, on the first call since the last restore, records the ringer vibrate
   * setting (type 0, the ringer) and forces it off; stopRing later restores it through
   * setVibratorOnOff(true).
   */
  public void setRingerRoute()
  {
    ClientLog.d("Ringer", "setRingerRoute...Speaker OFF");

    this.mhasMultipleCall = true;
    AudioManager audioManager = (AudioManager)mContext.getSystemService("audio");

    setRingerSilence();

    ClientLog.d("Ringer", "setRingerRoute: isVibratorSettingModified= " + isVibratorSettingModified);
    if (!isVibratorSettingModified) {
      isVibratorSettingModified = true;
      VibratorState = audioManager.getVibrateSetting(0);
      setVibratorOnOff(false);
    }
  }

  /**
   * Acts only while a saved setting exists: false writes OFF (0) for the ringer type, and true
   * writes back VibratorState and clears the flag, so a repeated true does nothing.
   */
  public void setVibratorOnOff(boolean vibratorOn) {
    ClientLog.d("Ringer", "setVibratorOnOff: request vibrate state = " + vibratorOn);
    AudioManager audioManager = (AudioManager)mContext.getSystemService("audio");
    if (isVibratorSettingModified)
    {
      if (!vibratorOn) {
        ClientLog.d("Ringer", "setVibratorOnOff...Make Vibrator OFF");
        audioManager.setVibrateSetting(0, 0);
      }
      else
      {
        isVibratorSettingModified = false;
        audioManager.setVibrateSetting(0, VibratorState);
        ClientLog.d("Ringer", "setVibratorOnOff...Make Vibrator ON");
      }
    }
  }

  public void setRingerSilence()
  {
    stopRing();
  }

  public boolean isMicroPhoneMute() {
    AudioManager audioManager = (AudioManager)mContext.getSystemService("audio");

    return audioManager.isMicrophoneMute();
  }

  public void setMute(boolean status) {
    ClientLog.d("Ringer", "setMute()...STATUS: " + status);
    this.audioControl.muteMicrophone(status);
  }

  public boolean isBtOn() {
    ClientLog.d("Ringer", "isBtOn : " + this.isBtOn);
    return this.isBtOn;
  }

  /**
   * False clears isBtOn without querying; true asks BluetoothWrapper, fetching it again if the
   * static reference is null.
   */
  public void connectBtHeadset(boolean status) {
    ClientLog.d("Ringer", "connectBtHeadset..");
    if (!status) {
      this.isBtOn = false;
      return;
    }
    if (btWpr == null)
      btWpr = BluetoothWrapper.getInstance(mContext);
    if (btWpr.isBTHeadsetConnected()) {
      ClientLog.e("Ringer", "BlueTooth Headset Connected");
      this.isBtOn = true;
    } else {
      this.isBtOn = false;
    }
  }

  public void setCallMode() {
    this.audioControl.offhookVoip();
  }

  public void setSpeakermode(boolean on) {
    if ( on ) {
      ClientLog.d("Ringer", "Set Speaker mode ON");
      isSpeakerOn = true;
      this.audioControl.switchSpeaker(true);
    }
    else {
      ClientLog.d("Ringer", "Set Speaker mode OFF");
      isSpeakerOn = false;
      // Re-reads headset state so isBtOn is current when audio leaves the speaker.
      connectBtHeadset(true);
      this.audioControl.switchSpeaker(false);
    }
  }

  /**
   * A true argument runs the full ring path: vibration, AudioControl ring mode and a looping
   * MediaPlayer on the ring stream. False plays only the call-waiting tone. Inside the true branch
   * mhasMultipleCall always ends up false.
   */
  public void ring(boolean isSecondCall)
  {
    ClientLog.d("Ringer", "ringing()..: " + isSecondCall);
    synchronized (this) {
      if (isSecondCall) {
        AudioManager audioManager = (AudioManager)mContext.getSystemService("audio");

        if (isSecondCall)
          this.mhasMultipleCall = false;
        else {
          this.mhasMultipleCall = true;
        }
        ClientLog.d("Ringer", "..isSecondCall: " + this.mhasMultipleCall);
        vibrate();
        this.audioControl.ringVoip();

        // Stream 2 is STREAM_RING; at volume 0 only the vibration started above runs.
        if (audioManager.getStreamVolume(2) == 0)
        {
          ClientLog.d("Ringer", "skipping ring because volume is zero");
        }
        else {
          try {
            this.mMediaPlayer = new MediaPlayer();

            // Any failure here, in setDataSource with the configured URI, prepare or start, is
            // caught and logged, and vibration keeps running.
            this.mMediaPlayer.setDataSource(mContext, this.mCustomRingtoneUri);
            if (Build.VERSION.SDK_INT >= 21) {
              mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // Looping keeps the ringtone going until stopRing stops it.
            this.mMediaPlayer.setLooping(true);
            this.mMediaPlayer.prepare();
            this.mMediaPlayer.start();

            if (CallScreenActivity.getCallScreenInstance() != null) {
              ClientLog.e("Ringer", "MAWI: setVolumeControlStream to SYSTEM");
              // Stream 1 is STREAM_SYSTEM, so while ringing the call screen's volume keys adjust
              // the system stream rather than the ring stream.
              CallScreenActivity.getCallScreenInstance().setVolumeControlStream(1);
            }
          }
          catch (Exception e)
          {
            ClientLog.d("Ringer", "Ring() Exception: " + e);
          }
        }
      }
      else {
        CallWaitRing(true);
      }
    }
  }

  
  /**
   * Starts a VibratorThread only if preferences allow it and none is already running, so repeated
   * calls don't stack threads.
   */
  public void vibrate()
  {
    if ((shouldVibrate()) && (this.mVibratorThread == null)) {
      this.mContinueVibrating = true;
      this.mVibratorThread = new Ringer.VibratorThread();
      ClientLog.d("Ringer", "- starting vibrator...");
      this.mVibratorThread.start();
    }
  }

  
  /**
   * Requires the per-account preference "<SIP URI>vibrate" in MCVoIPSettings, plus either the
   * system saying the ringer should vibrate or a nonzero ring volume. For example, preference
   * true, ring volume 0 and system ringer vibrate off give false.
   */
  boolean shouldVibrate() {
    SharedPreferences mSettings = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", 0);
    AudioManager audioManager = (AudioManager)mContext.getSystemService("audio");

    boolean vibrate = mSettings.getBoolean(UserInfo.getSipUri() + "vibrate", false);
    return ((vibrate) && (audioManager.shouldVibrate(0))) || ((vibrate) && (audioManager.getStreamVolume(2) > 0));
  }

  /**
   * While the call-waiting tone is active, only that tone is stopped and the method returns,
   * leaving MediaPlayer, vibration and the saved vibrate setting untouched.
   */
  public void stopRing()
  {
    synchronized (this) {
      ClientLog.d("Ringer", "StopRing()...");
      if (isCallwaitRinging) {
        CallWaitRing(false);
        return;
      }
      try {
        if ((this.mMediaPlayer != null) && (this.mMediaPlayer.isPlaying())) {
          this.mMediaPlayer.stop();
          this.mMediaPlayer = null;
        }
      }
      catch (Exception e) {
        ClientLog.d("Ringer", "StopRing() Exception: " + e);
      }

      if (this.mVibratorThread != null) {
        ClientLog.d("Ringer", "- stopRing: cleaning up vibrator thread...");
        // Clearing the flag ends VibratorThread after its current sleep; the cancel below cuts off
        // the pulse in progress.
        this.mContinueVibrating = false;
        this.mVibratorThread = null;
      }

      this.mVibrator.cancel();
      // Restores the ringer vibrate setting saved by setRingerRoute, if there is one.
      setVibratorOnOff(true);
    }
  }

    /**
     * With on true, creates a ToneGenerator on the voice-call stream at relative volume 40,
     * switches the audio mode to in-communication and starts the call-waiting tone;
     * isCallwaitRinging is set even if creation fails. With on false, stops and releases the
     * generator and clears both fields.
     */
    public void CallWaitRing(boolean on) {
        ClientLog.d("Ringer", "CallWaitRing " + on);
        if (on) {
            isCallwaitRinging = true;
            // create tone player
            try {
                ClientLog.d("Ringer", "IncallTonePlayer: Start tone player ");
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        TONE_RELATIVE_VOLUME_HIPRI);
            } catch (RuntimeException e) {
                ClientLog.d("Ringer", "InCallTonePlayer: Exception caught while creating ToneGenerator: " + e);
                toneGenerator = null;
            }
            if (toneGenerator != null) {
                AudioManager audioManager = (AudioManager)MobileClientApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
            }
            return;
        } else {
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                ClientLog.d("Ringer", "IncallTonePlayer: Stop tone player ");
            }
            isCallwaitRinging = false;
            toneGenerator = null;
        }
    }

    public void setCustomRingtoneUri(Uri uri) {
        // A null URI keeps the previous one.
        if (uri != null)
            this.mCustomRingtoneUri = uri;
    }

    /**
     * Creates the worker thread and its Handler once. PLAY_RING_ONCE builds the Ringtone from
     * mCustomRingtoneUri if needed and plays it. STOP_RING stops the Ringtone passed in msg.obj
     * and quits the looper, which ends the worker thread.
     */
    private void makeLooper()
    {
        if (this.mRingThread == null) {
            this.mRingThread = new Ringer.Worker("ringer");
            this.mRingHandler = new Handler(this.mRingThread.getLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case PLAY_RING_ONCE:
                            ClientLog.d("Ringer", "mRingHandler: PLAY_RING_ONCE...");
                            // A STOP_RING message waiting in the queue means a stop has been
                            // requested. The ringtone is neither created nor played then, so a
                            // stop that arrives during setup wins.
                            if ((Ringer.this.mRingtone == null) && (!hasMessages(STOP_RING))) {
                                ClientLog.d("Ringer", "creating ringtone: " + Ringer.this.mCustomRingtoneUri);
                                Ringtone r = RingtoneManager.getRingtone(Ringer.mContext, Ringer.this.mCustomRingtoneUri);
                                // The Ringtone is created outside the lock, and the assignment
                                // re-checks for a pending stop under the lock, so a stop queued in
                                // the meantime still prevents it.
                                synchronized (Ringer.this) {
                                    if (!hasMessages(STOP_RING)) {
                                        Ringer.this.mRingtone = r;
                                    }
                                }
                            }
                            if ((Ringer.this.mRingtone == null) || (hasMessages(STOP_RING))) break;
                            Ringer.this.mRingtone.play();
                            synchronized (Ringer.this) {
                                Ringer.this.mRingPending = false;
                                // Records only the first start; later rings keep the original
                                // timestamp.
                                if (Ringer.this.mFirstRingStartTime < 0L) {
                                    Ringer.this.mFirstRingStartTime = SystemClock.elapsedRealtime();
                                }
                            }
                            break;
                        case STOP_RING:
                            ClientLog.d("Ringer", "mRingHandler: STOP_RING...");
                            Ringtone ringtoneToStop = (Ringtone)msg.obj;
                            if (ringtoneToStop != null)
                                ringtoneToStop.stop();
                            else {
                                ClientLog.d("Ringer", "- STOP_RING with null ringtone!  msg = " + msg);
                            }

                            // Quitting ends Looper.loop in Worker.run, so the thread exits after a
                            // stop.
                            getLooper().quit();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Thread with its own Looper. The constructor blocks until run has published the Looper, so
     * getLooper never returns null once construction finishes.
     */
    private class Worker
            implements Runnable
    {
        private final Object mLock = new Object();
        private Looper mLooper;

        Worker(String name)
        {
            Thread t = new Thread(null, this, name);
            t.start();
            synchronized (this.mLock) {
                // The loop covers spurious wakeups and ignored interrupts, so the wait ends only
                // once mLooper is set.
                while (this.mLooper == null)
                    try {
                        this.mLock.wait();
                    }
                    catch (InterruptedException localInterruptedException) {
                    }
            }
        }

        public Looper getLooper() {
            return this.mLooper;
        }

        public void run() {
            // Preparing and publishing under mLock pairs with the constructor's wait, while loop()
            // runs outside the lock so the lock is not held for the thread's whole life.
            synchronized (this.mLock) {
                Looper.prepare();
                this.mLooper = Looper.myLooper();
                this.mLock.notifyAll();
            }
            Looper.loop();
        }

        public void quit() {
            this.mLooper.quit();
        }
    }

    private class VibratorThread extends Thread
    {
        private VibratorThread()
        {
        }

        public void run()
        {
            // Each cycle starts a 1000 ms vibration and then sleeps 2000 ms, giving one second on
            // and one second off.
            while (Ringer.this.mContinueVibrating) {
                Ringer.this.mVibrator.vibrate(VIBRATE_LENGTH);
                SystemClock.sleep(2000L);
            }
        }
    }
}
