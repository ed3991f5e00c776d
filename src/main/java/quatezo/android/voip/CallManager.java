/*
 * Base class for call managers: each hook is package-private and only logs its arguments, so
 * subclasses override the ones they need. isGsmAware is the only method they must implement. The
 * constructor ignores its context.
 */
package quatezo.android.voip;

import android.content.Context;

import quatezo.android.app.ClientLog;

public abstract class CallManager {

    private static final String LOG_TAG = "CallManager";

    /**
     * Constructor for CallManager.
     */
    CallManager(Context context) {
    }

    abstract boolean isGsmAware();

    public void destroy() {
        ClientLog.d(LOG_TAG, "destroy");
    }

    void newOutgoingCall(String number, boolean isVideo, String meetingId) {
        ClientLog.d(LOG_TAG, "newOutgoingCall number=" + number + " video=" + isVideo + " id=" + meetingId);
    }

    void updateCid(String cid) {
        ClientLog.d(LOG_TAG, "updateCid cid=" + cid);
    }

    void newIncomingCall(String cid, String display, String number) {
        ClientLog.d(LOG_TAG, "newIncomingCall cid=" + cid + " display=" + display + " number=" + number);
    }

    void setCallActive(String cid) {
        ClientLog.d(LOG_TAG, "setCallActive cid=" +cid);
    }

    /**
     * The base version logs only the cid; isLocal is not used here.
     */
    void setCallDisconnected(String cid, boolean isLocal) {
        ClientLog.d(LOG_TAG, "setCallDisconnected cid=" + cid);

    }

    void setCallDialing(String cid) {
        ClientLog.i(LOG_TAG, "setCallDialing cid=" + cid);
    }

    void setCallRinging(String cid) {
        ClientLog.i(LOG_TAG, "setCallRinging cid=" + cid);
    }


    void holdCall(String cid) {
        ClientLog.d(LOG_TAG, "holdCall cid=" + cid);
    }

    void unholdCall(String cid) {
        ClientLog.d(LOG_TAG, "unholdCall cid=" + cid);
    }

    void transferCall(String oldCid, String newCid) {
        ClientLog.d(LOG_TAG, "transferCall oldCid=" + oldCid + " newCid=" + newCid);

    }

    void setSpeaker(String cid, boolean speakerOn) {
        ClientLog.d(LOG_TAG, "setSpeacker cid=" + cid + "on=" + speakerOn);
    }


}
