/*
 * Holds the state of one call for a VoIP engine: call state and direction, contact and display
 * data, media payloads, hold, mute, speaker and recording flags, and running timers. User actions
 * such as hold, mute and recording go to the owning VoipEngine keyed by CID. A Timer started by
 * startTimer ticks once a second on its own thread, updates the formatted call, conference and
 * recording times under mTimerLock, and posts message 1 to a handler that all instances share.
 * Ringing, vibration and speaker routing go through the Ringer obtained in the engine constructor.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;

public class CallConnection
{
    public static final String LOG_TAG = "CALL_CONNECTION";

    /**
     * Detailed call state.
     */
    public enum State {
        IDLE,
        ANSWERING,
        CONNECTED,
        HOLDING,
        DIALING,
        RINGING,
        WAITING,
        DISCONNECTED,
        DISCONNECTING
    }

    public enum CallDir {
        INCOMING,
        OUTGOING,
        GSMINCOMING,
        IDLE
    }

    public enum CallType {
        VOIP,
        CSTA,
        GSM,
        CALLBACK,
        CALLTHROUGH
    }

    /**
     * setCallState copies this value into prevState before overwriting it, so prevState always
     * holds the state from before the last transition.
     */
    public State mcallState = State.IDLE;
    public State prevState = State.IDLE;
    public CallDir mcallDir = CallDir.IDLE;

    public boolean isHold = false;
    public boolean isHandoverPending = false;

    public String mContactName = null;
    public String mContactNumber = null;
    private String mDisplayName = null; // can contain extra info e.g. forward information
    public Contact mContact = null;
    private boolean hasVideo = false;
    private Conference mConference = null;
    public VoipPalEng.CallInfo3rdParty callInfo1 = null;
    public VoipPalEng.CallInfo3rdParty callInfo2 = null;
    public HashMap<String, String> phoneNumbers = new HashMap<String, String>();
    public String mCalltime = null;
    public String CID = ""; //Call id
    public boolean isAnsElsewhere = false;
    public Ringer mRinger = null;
    public Context mContext = null;
    /**
     * Self reference read by the anonymous TimerTask in startTimer to reach this connection's
     * fields.
     */
    public CallConnection  me = null;
    public VoipEngine owner = null;
    /**
     * Static, so the handler set last by any connection receives the timer ticks of every
     * connection.
     */
    public static  Handler mCallHandler = null;
    public boolean isMute = false;
    public boolean isSpeakerOn = false;
    public boolean iscallHold =false;
    public boolean isHoldbyUser=false;
    public CallConnection replacedCall = null;
    public boolean isTransffered = false;
    public boolean isInLocalConference = false;
    public boolean answeredWithVideo = false; // we answered the call and sent video
    public boolean calledWithVideo = false;   // we made a call and sent video
    public boolean isReceivingVideo = false;  // we receive video
    public String dtmfDigits = ""; // buffer for send dtmf digits
    public String dtmfDigitsReceived = ""; // buffer for received dtmf digits
    public String confTime = null;
    private long confElapsedTime = 0;
    public int mAudioRxPayload = -1;
    public int mAudioTxPayload = -1;
    public int mVideoRxPayload = -1;
    public int mVideoTxPayload = -1;
    public int mVideoRxFps = 0;
    public int[] mVideoRxSize = {0, 0};
    public int[] mVideoTxSize = {0, 0};
    /**
     * Formatted by formatTime and updated only while recording; setRecording(false) resets the
     * counter, but the text keeps its last value until the next tick.
     */
    public String recTime = "00:00";
    private long recElapsedTime = 0;
    public CallType mCallType = CallType.VOIP;


    /**
     * Leaves owner, mContext and mRinger null. The ringer methods check for null, but hold, mute,
     * recording and the VoIP timer tick call owner directly.
     */
    public CallConnection() {
    }

    public CallConnection(VoipEngine engine) {

        owner = engine;
        me = this;
        mContext = MobileClientApp.getInstance().getApplicationContext();
        mRinger = Ringer.getRinger(mContext);

    }

    /**
     * Convert a call type string to call type enum
     *
     * @param callType gsm/csta/voip
     * @return call type enum
     */
    public static CallType getCallTypeFromString(String callType) {
        // The comparison ignores case, and any unmatched string falls back to VOIP. callType must
        // not be null, because equalsIgnoreCase is called on it.
        if (callType.equalsIgnoreCase("csta")) {
            return CallType.CSTA;
        } else if (callType.equalsIgnoreCase("gsm")) {
            return CallType.GSM;
        }
        return CallType.VOIP;
    }

    /**
     * Returns a call type string
     *
     * @param type call type
     * @return call type
     */
    public static String getCallTypeString(CallType type) {
        // CALLBACK and CALLTHROUGH have no string form here; they reach the default branch, which
        // logs an error and returns "voip".
        switch (type) {
            case GSM:
                return "gsm";
            case VOIP:
                return "voip";
            case CSTA:
                return "csta";
            default:
                ClientLog.e(LOG_TAG, "unknown callType " + type.toString());
                return "voip";
        }
    }


    /**
     * return if the call is hd call
     *
     * @return true if the audio codec is wideband
     */
    public boolean isHdAudio() {
        ClientLog.i(LOG_TAG, "isHdAudio: payload=" + mAudioRxPayload + "/" + mAudioTxPayload);
        // Payload 9 is the one codecToText maps to G.722. One direction using it is enough for the
        // call to count as HD.
        return mAudioRxPayload == 9 || mAudioTxPayload == 9;
    }



    /**
     * Gives one name when receive and send use the same codec, otherwise "rx/tx". For example,
     * audio 8/0 with video 97/97 yields "PCMA/PCMU, H.264". Unknown audio payloads become empty
     * strings.
     */
    public String getCodecText() {

        String codec_text = "";


        if (mAudioRxPayload == mAudioTxPayload) {
            codec_text = codecToText(mAudioRxPayload);
        } else {
            codec_text = codecToText(mAudioRxPayload) + "/" + codecToText(mAudioTxPayload);
        }
        if (hasVideo) {
            codec_text += ", ";
            if (mVideoRxPayload == mVideoTxPayload) {
                codec_text += videoCodecToText(mVideoRxPayload);
            } else {
                codec_text += videoCodecToText(mVideoRxPayload) + "/" + videoCodecToText(mVideoTxPayload);
            }
        }
        return codec_text;
    }


    /**
     * Uses its own table, so 97 means H.264 here but iLBC in codecToText. Unmapped payloads are
     * shown as their number.
     */
    private String videoCodecToText(int payload) {
        switch (payload) {
            case 97:
                return "H.264";
            case 96:
                return "H.263";
            case 102:
                return "VP8";
            default:
                return Integer.toString(payload);
        }
    }

    /**
     * Set the payload of the media
     *
     * @param rxPayload currently used rx payload (received from remote)
     * @param txPayload currently used tx payload (transmitted)
     */
    public void setVideoPayload(int rxPayload, int txPayload, int rxFps, int[] rxSize, int[] txSize) {
        // The values -1 for payloads and 0 for fps mean "no update" and keep the stored value.
        // Size arrays are stored by reference, and only when they have exactly two entries (width,
        // height).
        if (rxPayload != -1) {
            mVideoRxPayload = rxPayload;
        }
        if (txPayload != -1) {
            mVideoTxPayload = txPayload;
        }
        if (rxFps != 0) {
            mVideoRxFps = rxFps;
        }
        if (rxSize.length == 2) {
            mVideoRxSize = rxSize;
        }
        if (txSize.length == 2) {
            mVideoTxSize = txSize;
        }

    }


    public String getVideoPayloadString() {
        String ret = videoCodecToText(mVideoRxPayload);
        if (mVideoRxPayload != mVideoTxPayload)
            ret += "/" + videoCodecToText(mVideoTxPayload);

        ret += " ";

        if (mVideoRxSize.length == 2)
            ret+= mVideoRxSize[0] + "x" + mVideoRxSize[1];

        if (mVideoRxFps != 0)
            ret += "@" + mVideoRxFps;

        return ret;
    }


    public void setCallState(State newState) {
        prevState = mcallState;
        mcallState = newState;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean hasVideo() {
        return this.hasVideo;
    }


    /**
     * Before the timer starts, mCalltime holds a localized status text instead of a duration.
     * Direction GSMINCOMING and IDLE leave the text unchanged.
     */
    public void setCallDir(CallDir calldir)
    {
        mcallDir = calldir;
        if (mcallDir == CallDir.OUTGOING)
        {
            mCalltime = MobileClientApp.getInstance().getString(R.string.call_state_calling);
        }
        else if (mcallDir == CallDir.INCOMING)
        {
            mCalltime = MobileClientApp.getInstance().getString(R.string.call_incoming);
        }
    }

    /**
     * Set phone numbers
     * @param phoneNumbers   hash map with phone numbers
     */
    public void setPhoneNumbers(HashMap<String,String> phoneNumbers) {
        // Copies the entries into the existing map instead of replacing it, so a map reference
        // obtained earlier from getPhoneNumbers stays current.
        this.phoneNumbers.clear();
        this.phoneNumbers.putAll(phoneNumbers);
    }

    /**
     * Get phone numbers associated with call
     * @return   hash map with phone numbers
     */
    public HashMap<String,String> getPhoneNumbers() {
        return this.phoneNumbers;
    }


    public void answer() {
    }

    public void outCallRinging()
    {
        mCalltime = MobileClientApp.getInstance().getString(R.string.call_state_ringing);
    }

    public void stopRinging()
    {
        if (mRinger != null)
        {
            mRinger.stopRing();
        }
    }

    /**
     * The ringtone URI and the speaker flag are read from the "MCVoIPSettings" preferences under
     * keys prefixed with the user's SIP URI.
     */
    public void playRingtone(boolean speakerMode)
    {
        ClientLog.i(LOG_TAG,"playRingtone speakerMode=" + speakerMode);
        Uri ringtone = null;

        SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", 0);
        boolean playOnSpeaker = prefs.getBoolean(UserInfo.getSipUri() + "ringing", true);

        // Rings whenever the call is not in speaker mode; in speaker mode it rings only if the
        // per-user "ringing" preference is on, which is the default. Otherwise it only vibrates.
        if (speakerMode && playOnSpeaker || ! speakerMode) {

            if (MobileClientApp.getInstance() != null) {
                String lastSelectedMediaName = prefs.getString(UserInfo.getSipUri() + "ringtone", "");
                if (!lastSelectedMediaName.equals("")) {
                    ringtone = Uri.parse(lastSelectedMediaName);
                }
            }

            if (ringtone == null) {
                try {
                    //noinspection deprecation
                    ringtone = Settings.System.DEFAULT_RINGTONE_URI;
                    ringtone = RingtoneManager.getActualDefaultRingtoneUri(mContext,   RingtoneManager.TYPE_RINGTONE);
                } catch (SecurityException e) {
                    ClientLog.e(LOG_TAG, "playRingtone: security exception getting actual default ringtone " + e.getMessage());
                }
            }


            if (mRinger != null) {
                mRinger.setCustomRingtoneUri(ringtone);
                mRinger.ring(speakerMode);
            }
        } else {
            if (mRinger != null) {
                mRinger.vibrate();
            }
        }
    }

    public void setCallMode()
    {
        if (mRinger != null)
        {
            mRinger.setCallMode();
        }
    }

    public void setVibration(boolean isOn) {
        if (mRinger != null)
            mRinger.setVibratorOnOff(isOn);
    }

    public void setConference(Conference conf) {
        mConference = conf;
    }

    public Conference getConference() {
        return mConference;
    }
    public boolean isConference() {
        return mConference!=null;
    }

    public void setLocalConference(boolean isOK) {
        isInLocalConference = isOK;
    }

    public void setRingerSilence() {
        // Silencing applies only while the call is in RINGING state; in any other state the call
        // does nothing.
        if (this.mcallState == State.RINGING) {
            if (mRinger != null) {
                mRinger.setRingerSilence();
            }
        }
    }


    public void setDisplayName(String displayName)  {
        mDisplayName = displayName;
    }

    public String getForwardInfo() {
        return getPrefixInfo(mDisplayName,"fwd:");
    }

    public String getCallQueueInfo() {
        return getPrefixInfo(mDisplayName,"cq:");
    }

    /**
     * Matching ignores case because only the lowercased copy is searched, while the substring is
     * cut from the original text; the prefix must therefore be lowercase. For example, "Bob FWD:
     * Alice" with "fwd:" gives "Alice".
     */
    private String getPrefixInfo(String str, String prefix) {
        if (str != null) {
            int idx = str.toLowerCase().indexOf(prefix);
            if (idx >= 0) {
                return str.substring(idx + prefix.length()).trim();
            }
        }
        return "";
    }

    public boolean isCallHold(){
        return this.iscallHold;
    }

    public void setCallHold(boolean value)
    {
        this.iscallHold = value;
    }

    public boolean isHandoverPending()
    {
        return this.isHandoverPending;
    }

    public void holdUnHoldbyUI()
    {
        // Records whether the user's last toggle was a hold request: true after a hold, false
        // after an unhold.
        this.isHoldbyUser=holdUnholdCall();
    }

    public boolean holdUnholdCall()
    {
        // Only sends the request and reports which one it sent. iscallHold itself changes only
        // through setCallHold.
        if(!this.iscallHold)
        {
            owner.holdCall(CID);
            return true;
        }
        else
        {
            owner.unHoldCall(CID);
        }
        return false;
    }


    public boolean isMute()
    {
        return this.isMute;
    }

    public boolean isConnected()
    {
        return (this.mcallState == State.CONNECTED);
    }


    public void setMuteUnMute()
    {

        // The local flag is flipped first and the new value is then pushed to the engine, so the
        // flag and the engine stay in step.
        isMute = !isMute;
        ClientLog.v(LOG_TAG,"setMuteUnMute: state: "+isMute);
        owner.setMuteUnMute(CID, isMute);
    }

    public boolean getspeakerMode()
    {
        return isSpeakerOn;
    }

    public void setSpeakermode(boolean isOn) {
        isSpeakerOn = isOn;
        if (mRinger != null) {
            mRinger.setSpeakermode(isOn);
        }
    }

    private boolean bRecording = false;


    public boolean isRecording()
    {
        return this.bRecording;
    }

    public void setRecording(boolean rec)
    {
        // Stopping also clears the recording counter, so the next recording counts again from
        // zero.
        bRecording = rec;
        if (!bRecording)
            recElapsedTime = 0;
    }

    public void recordSwitch()
    {
        // bRecording is not toggled here; it follows setRecording, so the logged value is the
        // state before the request.
        if (!bRecording)
            owner.startRecord(CID);
        else
            owner.stopRecord(CID);
        ClientLog.v(LOG_TAG,"recordSwitch: state: "+ bRecording);
    }

    private boolean bCallHandler = false;

    public void setTimerHandler(Handler mCallHandler)
    {
        bCallHandler = true;
        // Writes the static field shared by all connections, while bCallHandler marks only this
        // instance.
        CallConnection.mCallHandler = mCallHandler;
    }

    public boolean isCallHandlerAvaialable()
    {
           return bCallHandler;
    }


    Timer timer;
    public long elapsedTime = 0;
    public long callDuration = 0;
    public boolean isTimerRunning = false;
    private Object mTimerLock = new Object();

    /**
     * Does nothing if the timer is already running. time seeds elapsedTime, while the conference
     * counter restarts at zero on every start.
     */
    protected void startTimer(long time)
    {
        ClientLog.v(LOG_TAG, "startTimer");
        if (!isTimerRunning)
        {
            isTimerRunning = true;
            elapsedTime = time;
            confElapsedTime = 0;
            ClientLog.v(LOG_TAG, "startTimer start");
            timer = new Timer();
            // The first tick runs without delay, so right after a start with time 0 elapsedTime is
            // already 1 and mCalltime is "00:01".
            timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    synchronized (mTimerLock)
                    {
                        elapsedTime = elapsedTime+1;
                        callDuration = callDuration+1;
                        if (me.isInLocalConference)
                        {
                            confElapsedTime++;
                            confTime = formatTime(confElapsedTime);
                        }
                        if (me.bRecording)
                        {
                            recElapsedTime++;
                            recTime = formatTime(recElapsedTime);
                        }
                        mCalltime = formatTime(elapsedTime);

                        // send message only if handler is available
                        if (mCallHandler != null) mCallHandler.obtainMessage(1).sendToTarget();
                        // On each tick of a VoIP call, the engine is asked to propagate network
                        // availability for this CID.
                        if (me.mCallType == CallType.VOIP) {
                            me.owner.propagateNetworkAvailability(me.CID);
                        }
                    }


                }
            }, 0, 1000);
        }
    }



    /**
     * Splits seconds into hours, minutes and seconds and adds an hour field only when it is
     * non-zero. For example, 3725 gives "01:02:05" and 125 gives "02:05".
     */
    private static String formatTime(final long time) {

        final long hour = time/3600;
        final long mt = time%3600;
        final long min = mt/60;
        final long sec = mt%60;

        if (hour > 0) {
            return  String.format("%02d:%02d:%02d" , hour, min, sec);
        } else {
            return String.format("%02d:%02d" , min, sec);
        }

    }





    protected void stopTimer() {
        ClientLog.v(LOG_TAG, "stopTimer");
        if (isTimerRunning) {
            ClientLog.v(LOG_TAG, "stopTimer stop");
            timer.cancel();
            isTimerRunning = false;
            ClientLog.v(LOG_TAG,"TOTAL CALLTIME:" + formatTime(elapsedTime));
            // Resets elapsedTime under the same lock the tick uses. callDuration is not reset
            // here.
            synchronized (mTimerLock) {
                elapsedTime = 0;
            }

        }
    }



    /**
     * Unlike stopTimer, keeps elapsedTime and callDuration, so their values survive the pause.
     */
    protected void pauseTimer()
    {
        ClientLog.v(LOG_TAG,"stopTimer");
        if(isTimerRunning)
        {
            timer.cancel();
            isTimerRunning = false;
        }
    }

    public  String getTime()
    {
        return mCalltime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getConfTime() {
        return confTime;
    }

    public String getRecordingTime() {
        return recTime;
    }


    private String codecToText(int payload)
    {
    switch(payload)
    {
        case(0):
            return "PCMU";
        case(3):
            return "GSM";
        case(8):
            return "PCMA";
        case(97):
            return "iLBC";
        case(101):
            return "Opus";
        case(9):
            return "G.722";
        default:
            return "";
    }
    }



}
