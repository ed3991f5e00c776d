/*
 * Represents one call to the Android telecom framework and passes the framework's user actions
 * (answer, reject, disconnect, hold, unhold, silence) on to the VoipEngine singleton, keyed by the
 * call id held in mCid. Each callback that forwards an action first checks for a missing engine
 * and only logs an error in that case. The other callbacks only log. The id can be replaced after
 * construction, so later engine commands use whatever id was set last. The display and number
 * getters return an empty string instead of null.
 */
package quatezo.android.voip;

import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import quatezo.android.app.ClientLog;

public class C5Connection extends Connection {
    static private final String LOG_TAG = C5Connection.class.getSimpleName();
    private String mCid;
    private String mDisplay;
    private boolean mIsVideo;
    private String mNumber;

    /**
     * On API 26 and later the connection is marked self-managed, so the app shows its own call UI
     * rather than the system dialer. Below 26 no connection properties are set, and only the
     * capabilities and VoIP audio mode apply.
     */
    C5Connection(String cid) {
        mCid = cid;
        if (Build.VERSION.SDK_INT >= 26)
        {
            setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }
        // 0x80000 is the hidden "can upgrade to video" capability
        setConnectionCapabilities(Connection.CAPABILITY_CAN_PAUSE_VIDEO
                | 0x80000
                | Connection.CAPABILITY_HOLD
                | Connection.CAPABILITY_SUPPORT_HOLD
                | Connection.CAPABILITY_MUTE
        );

        setAudioModeIsVoip(true);
    }

    @Override
    public void onStateChanged(int state) {
        ClientLog.d(LOG_TAG, "onStatusChanged" +
                " state=" + Connection.stateToString(state));
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        ClientLog.d(LOG_TAG, "onCallEvent" +
                " event=" + event);
    }

    /**
     * When the engine's active call has a handover pending, the engine call is not hung up here.
     * Instead the call manager only records this cid as disconnected, with the flag set to true.
     * In every other case the engine hangs up the call for mCid.
     */
    @Override
    public void onDisconnect() {
        ClientLog.d(LOG_TAG, "onDisconnect");

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onDisconnect: no voip engine");
        } else {
            CallConnection activeCall = VoipEngine.getInstance().getActiveCall();
            if (activeCall != null
                    && (activeCall.isHandoverPending == true)) {
                ClientLog.i(LOG_TAG, "onDisconnect: ignore due to handover pending");
                VoipEngine.getInstance().getCallManager().setCallDisconnected(mCid, true);
            } else {
                VoipEngine.getInstance().hungupCall(mCid);
            }
        }
    }

    @Override
    public void onAbort() {
        ClientLog.d(LOG_TAG, "onAbort");
    }

    @Override
    public void onHold() {
        ClientLog.d(LOG_TAG, "onHold");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onHold: no voip engine");
        } else {
            VoipEngine.getInstance().holdCall(mCid);
        }
    }

    @Override
    public void onUnhold() {
        ClientLog.d(LOG_TAG, "onUnhold");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onUnold: no voip engine");
        } else {
            VoipEngine.getInstance().unHoldCall(mCid);
        }
    }

    @Override
    public void onAnswer(int videoState) {
        ClientLog.d(LOG_TAG, "onAnswer" +
                " videoState=" + videoState);
    }

    /**
     * Answers the engine call for mCid first and then opens the in-call screen. The screen gets
     * the display name, which is "" when none was set.
     */
    @Override
    public void onAnswer() {
        ClientLog.d(LOG_TAG, "onAnswer");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onAnswer: no voip engine");
        } else {
            VoipEngine.getInstance().answerCall(mCid);
            VoipEngine.getInstance().creatIncallScreen(this.getDisplay());
        }
    }

    @Override
    public void onReject() {
        ClientLog.d(LOG_TAG, "onReject");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onReject: no voip engine");
        } else {
            VoipEngine.getInstance().hungupCall(mCid);
        }
    }

    /**
     * Acts on the engine's active call, not on the call identified by mCid. The ringer is silenced
     * only while that call's state is RINGING. Any other state just logs a warning.
     */
    @Override
    public void onSilence() {
        ClientLog.d(LOG_TAG, "onSilence JDOE");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onSilence: no voip engine");
        } else if (VoipEngine.getInstance().getActiveCall() == null) {
            ClientLog.e(LOG_TAG, "onSilence: no call");
        } else if (VoipEngine.getInstance().getActiveCall().mcallState == CallConnection.State.RINGING){
            VoipEngine.getInstance().getActiveCall().setRingerSilence();
        }
        else {
            ClientLog.w(LOG_TAG, "onSilence without call in ringing state");
        }
    }

    @Override
    public void onReject(String replyMessage) {
        ClientLog.d(LOG_TAG, "onReject" +
                " replyMessage=" + replyMessage);
    }

    /**
     * The call manager marks this cid as ringing before the app's own incoming-call screen is
     * created with the display name.
     */
    @Override
    public void onShowIncomingCallUi() {
        ClientLog.d(LOG_TAG, "onShowIncomingCallUi");
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "onShowIncomingCallUi: no voip engine");
        } else {
            VoipEngine.getInstance().getCallManager().setCallRinging(mCid);
            VoipEngine.getInstance().creatIncallScreen(this.getDisplay());
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        ClientLog.d(LOG_TAG, "onCallAudioStateChanged" +
                " state=" + state);
    }

    void setDisplay(String display) {
       mDisplay = display;
    }

    /**
     * Maps null to "" so callers such as creatIncallScreen never receive null.
     */
    String getDisplay() {
        return mDisplay == null ? "" : mDisplay;
    }

    /**
     * Replaces the id that every later engine command uses. Connections created for outgoing calls
     * start with a placeholder id.
     */
    void updateCid(String cid) {
        mCid = cid;
    }

    String getCid() {
        return mCid;
    }

    void setIsVideo(boolean isVideo) { mIsVideo = isVideo; }
    boolean getIsVideo() { return mIsVideo; }

    void setNumber(String number) { mNumber = number; }
    String getNumber() {
        return mNumber == null ? "" : mNumber;
    }
}
