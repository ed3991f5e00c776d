/*
 * Forwards call-control requests to a remote call service that ServiceManager provides under the
 * name "gs_service_call", then hands the remote results back to callers. The requests cover
 * dialing, answering, transfer, conferencing, video, recording, DTMF, DND, presentation, Bluetooth
 * and IPVT operations. The remote interface is fetched lazily by getCallManager and cached; the
 * connection and death callbacks clear the cache, so the next request looks the service up again.
 * Status listeners are registered remotely and also saved in a local list, and onServiceConnected
 * registers that list again so the registrations survive a reconnect. When the service is absent
 * or a call throws RemoteException, each forwarding method prints the exception and returns a
 * fixed default (false, -1, 0 or null).
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.IConnectionObserver;
import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.phone.ICallManager;
import com.gs.phone.api.call.BaseCallApi;
import com.gs.phone.api.call.GsCallApi;
import com.gs.phone.api.call.IPVTCallApi;
import com.gs.phone.entity.DialResults;
import com.gs.phone.entity.DialingInfo;
import com.gs.phone.listener.ICallStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Two things here go beyond plain pass-through: the listener bookkeeping and
 * isCallFeatureNumberErrorCode, which answers locally. Every other API method checks for the
 * remote interface, forwards its arguments and returns the remote result.
 */
public class CallManager implements IConnectionObserver, IDeathCallback, BaseCallApi.IBaseCallApi, GsCallApi.IGsCallApi,
        IPVTCallApi.IIPVTCallApi {
    private static final String TAG = "CallManager";

    /**
     * Null until first fetched, and reset to null by onServiceDisconnected and onServiceDied. Do
     * not read this field directly in API methods; go through getCallManager so a dropped
     * connection is looked up again.
     */
    private ICallManager callManager;

    // save all keys of status listeners, so we can re-add all listeners
    // to call-server when we re-connect it.
    private List<StatusListener> statusListeners = new ArrayList<StatusListener>();

    /**
     * Registering in the constructor means connect and disconnect events reach this instance from
     * the moment it exists. Listener replay in onServiceConnected depends on this.
     */
    public CallManager() {
        registerConnectionObserver();
    }

    /**
     * Runs when the connection subject reports the service is up, and registers again every
     * listener saved while the service was down or before it restarted. A RemoteException part-way
     * through ends the loop, so entries after the failing one are not re-registered during this
     * pass.
     */
    @Override
    public void onServiceConnected() {
        try {
            restoreStatusListeners();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the cached binder is dropped. The saved listener list is kept so onServiceConnected can
     * replay it later.
     */
    @Override
    public void onServiceDisconnected() {
        callManager = null;
    }

    /**
     * Uses setObserver on the connection subject shared through ServiceManager, so connect and
     * disconnect events for the service arrive at this instance.
     */
    private void registerConnectionObserver() {
        ServiceManager.get().getConnectionSubject().setObserver(this);
    }

    /**
     * Returns the cached interface when there is one; otherwise it asks ServiceManager for the
     * binder and wraps it with Stub.asInterface. A null binder gives a null interface, which
     * leaves callManager null, so the next call tries the lookup again. That is why every caller
     * checks for null before each remote use.
     */
    private ICallManager getCallManager() {
        if (callManager != null) {
            return callManager;
        }

        // This log line appears once per fresh lookup: at first use, and again after each
        // disconnect or service death.
        Log.i(TAG, "get CallService");
        callManager = ICallManager.Stub.asInterface(ServiceManager.get().getService("gs_service_call"));
        return callManager;
    }

    /**
     * The remote process dying is handled like a disconnect. Only the cache is cleared; the saved
     * listeners stay for the next connect.
     */
    @Override
    public void onServiceDied() {
        callManager = null;
    }

    /**
     * Re-registers each saved entry with its original key, lineId and immediate-callback flag. It
     * does nothing when no listener is saved or the service still cannot be reached. The list is
     * never changed here, so a later connect can try again.
     */
    private void restoreStatusListeners() throws RemoteException {
        if (statusListeners.isEmpty() || getCallManager() == null) {
            return;
        }

        // Once the guard above has fetched the interface, getCallManager returns that same cached
        // instance on every pass of this loop.
        for (StatusListener listener : statusListeners) {
            getCallManager().addStatusListener(listener.key, listener.listener, listener.lineId, listener.enabled);
        }
    }

    /**
     * Matches by equals on the listener object alone, so key and lineId play no part. A null
     * listener throws NullPointerException here as soon as the list has at least one entry.
     */
    private boolean hasStatusListener(ICallStatusListener listener) {
        for (StatusListener statusListener : statusListeners) {
            if (listener.equals(statusListener.listener)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes at most the first matching entry. The break right after remove is required: going on
     * with an enhanced for loop over an ArrayList after removing from it throws
     * ConcurrentModificationException.
     */
    private void removeLocalStatusListener(ICallStatusListener listener) {
        for (StatusListener statusListener : statusListeners) {
            if (listener.equals(statusListener.listener)) {
                statusListeners.remove(statusListener);
                break;
            }
        }
    }

    /**
     * @return the call-server's result, or true if the call-server is not reachable
     */

    @Override
    public boolean addStatusListener(String key, ICallStatusListener listener, int lineId, boolean immediateCallback) {
        // save listener
        if (!hasStatusListener(listener)) {
            // A listener that is already saved is not saved again, even with a different key or
            // lineId, so a later replay reuses the arguments of the first registration. The remote
            // add below still receives the new arguments.
            statusListeners.add(new StatusListener(key, listener, lineId, immediateCallback));
        }

        // With the service absent, the listener is only saved locally, and restoreStatusListeners
        // registers it on the next connect. A RemoteException also falls through to the true
        // result below.
        if (getCallManager() != null) {
            try {
                return getCallManager().addStatusListener(key, listener, lineId, immediateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * @return the call-server's result, or false if the call-server is not reachable
     */
    @Override
    public boolean removeStatusListener(ICallStatusListener listener) {
        try {
            // The local entry is removed only when the service is reachable. Example: calling this
            // while disconnected returns false and keeps the entry, so after reconnect the
            // listener is registered again by the replay.
            if (getCallManager() != null) {
                // Local removal happens before the remote call, so the entry has already left the
                // replay list even if the remote removal throws.
                removeLocalStatusListener(listener);
                return getCallManager().removeStatusListener(listener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * is call state busy.
     */
    @Override
    public boolean isCallStatusBusy() {
        // Every forwarding method below follows this shape. It checks for an interface (cached or
        // freshly fetched), forwards the arguments unchanged and returns the remote result. A
        // missing service or a RemoteException yields the method's fallback value instead.
        try {
            if (getCallManager() != null) {
                return getCallManager().isCallStatusBusy();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // false is also what an unreachable service produces, so from this result alone a caller
        // cannot tell "not busy" apart from "no service".
        return false;
    }
    /**
     * start call using dialing info.
     */
    @Override
    public boolean startCall(DialingInfo info) {
        try {
            if (getCallManager() != null) {
                // The DialingInfo goes to the remote side as given; this class does no checking of
                // it before the call.
                return getCallManager().startCall(info);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Start more call.
     */
    @Override
    public DialResults makeCalls(List<DialingInfo> dialingInfos) {
        try {
            if (getCallManager() != null) {
                // The list is passed as one remote call, not split into one startCall per entry.
                return getCallManager().makeCalls(dialingInfos);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Returns null rather than an empty DialResults when unreachable or on a remote failure,
        // so callers must null-check before reading the result.
        return null;
    }
    /**
     * Check the number is valid for call out.
     */
    @Override
    public int checkDialingInfo(DialingInfo info) {
        try {
            if (getCallManager() != null) {
                return getCallManager().checkDialingInfo(info);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // -1 covers both an unreachable service and a RemoteException; any other value comes from
        // the remote side.
        return -1;
    }
    /**
     * Check lines enough idle.
     */
    @Override
    public int checkEnoughIdleRes(List<DialingInfo> dialingInfos) {
        try {
            if (getCallManager() != null) {
                // Uses the same -1 fallback as checkDialingInfo, so callers can handle both checks
                // the same way when the service is missing.
                return getCallManager().checkEnoughIdleRes(dialingInfos);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }
    /**
     * Accept incoming call.
     */
    @Override
    public boolean acceptCall(int lineId, boolean withAMC, boolean checkIncomingType) {
        try {
            if (getCallManager() != null) {
                // lineId and both flags are forwarded in order and unchanged; this side gives them
                // no meaning.
                return getCallManager().acceptCall(lineId, withAMC, checkIncomingType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Reject incoming or outgoing call.
     *
     * @return rejected or not.
     */
    @Override
    public boolean rejectCall(int lineId) {
        try {
            if (getCallManager() != null) {
                // Like the other line operations, it keeps no local record of which lines exist or
                // what state they are in; the result is whatever the remote side reports.
                return getCallManager().rejectCall(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Reject incoming call with Text.
     *
     * @return rejected or not.
     */
    @Override
    public boolean rejectCallWithSMS(int lineId, String msg) {
        try {
            if (getCallManager() != null) {
                // msg is passed through as given, including null or empty text; nothing is trimmed
                // or checked here.
                return getCallManager().rejectCallWithSMS(lineId, msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * End call.
     */
    @Override
    public boolean endCall(int lineId) {
        try {
            if (getCallManager() != null) {
                // Acts on one line. endAllCall and hangUpCall below take no lineId.
                return getCallManager().endCall(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * End all call.
     */
    @Override
    public boolean endAllCall() {
        try {
            if (getCallManager() != null) {
                return getCallManager().endAllCall();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * hangUp call.
     */
    @Override
    public boolean hangUpCall() {
        try {
            if (getCallManager() != null) {
                return getCallManager().hangUpCall();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Re-Dial call.
     */

    @Override
    public boolean redialLine(int lineId) {
        try {
            if (getCallManager() != null) {
                // Takes an explicit lineId, whereas redialLastCallLog below takes no arguments.
                return getCallManager().redialLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Re-Dial last callLog.
     */
    @Override
    public boolean redialLastCallLog() {
        try {
            if (getCallManager() != null) {
                return getCallManager().redialLastCallLog();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Hold or Unhold call.
     */
    @Override
    public boolean holdUnholdLine(int lineId) {
        try {
            if (getCallManager() != null) {
                // This class keeps no hold, mute or camera state. Each toggle is one remote call,
                // and the returned boolean is exactly what the remote side sends back.
                return getCallManager().holdUnholdLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Mute or Unmute call.
     */
    @Override
    public boolean muteUnmuteLocal(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().muteUnmuteLocal(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean muteUnmuteRemote(int lineId) {
        try {
            if (getCallManager() != null) {
                // Differs from muteUnmuteLocal only in which remote method is called; lineId is
                // forwarded the same way.
                return getCallManager().muteUnmuteRemote(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean blockUnblockCamera() {
        try {
            if (getCallManager() != null) {
                // Takes no lineId, unlike closeOrOpenCamera further down, which names a line and
                // an explicit direction.
                return getCallManager().blockUnblockCamera();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Transfer call.
     */
    @Override
    public boolean transferBlind(int lineId, String dest) {

        try {
            if (getCallManager() != null) {
                // dest is forwarded as a raw string with no format check here. transferAttended
                // below takes the same two arguments.
                return getCallManager().transferBlind(lineId, dest);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean transferAttended(int lineId, String dest) {
        try {
            if (getCallManager() != null) {
                return getCallManager().transferAttended(lineId, dest);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean transferAttendedCancel(int lineId) {
        try {
            if (getCallManager() != null) {
                // Takes only the lineId; the destination given to transferAttended is not stored
                // on this side.
                return getCallManager().transferAttendedCancel(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean transferToOtherLine(int fromLineid, int toLineId) {
        try {
            if (getCallManager() != null) {
                // fromLineid and toLineId are forwarded in that order; swapping them changes which
                // line is passed as which argument to the remote side.
                return getCallManager().transferToOtherLine(fromLineid, toLineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean transferSplit() {
        try {
            if (getCallManager() != null) {
                // Like transferConfUri below, it takes no arguments.
                return getCallManager().transferSplit();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean transferConfUri() {
        try {
            if (getCallManager() != null) {
                return getCallManager().transferConfUri();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Video.
     */

    @Override
    public boolean openVideo(int lineId) {
        try {
            if (getCallManager() != null) {
                // The video methods below share the false fallback, so a false result may also
                // mean the service was unreachable.
                return getCallManager().openVideo(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean closeVideo(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().closeVideo(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }


    @Override
    public boolean previewVideo(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().previewVideo(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean acceptVideoInvite(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().acceptVideoInvite(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean rejectVideoInvite(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().rejectVideoInvite(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * @return video view values from the call-server, or null if it is not reachable
     */

    @Override
    public List<String> updateVideoView(int lineId) {
        try {
            if (getCallManager() != null) {
                // The list the remote side returns is passed back directly, with no copy or
                // filtering on this side.
                return getCallManager().updateVideoView(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Set panel mode and view mode of the video on the given line.
     */

    @Override
    public boolean setVideoLayoutMode(int lineId, int panelMode, int viewMode) {
        try {
            if (getCallManager() != null) {
                // panelMode and viewMode are forwarded as raw ints with no range check on this
                // side.
                return getCallManager().setVideoLayoutMode(lineId, panelMode, viewMode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Conference.
     */

    @Override
    public boolean hasConference() {
        try {
            if (getCallManager() != null) {
                // As with the other state queries, false here also covers an unreachable service.
                return getCallManager().hasConference();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean autoConf() {
        try {
            if (getCallManager() != null) {
                return getCallManager().autoConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * End Conference.
     */

    @Override
    public boolean endConf() {
        try {
            if (getCallManager() != null) {
                return getCallManager().endConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean confAddLine(int lineId) {
        try {
            if (getCallManager() != null) {
                // Adds a single int line. confAddLines below takes its line ids as one String.
                return getCallManager().confAddLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Add calls into Conference.
     */
    @Override
    public boolean confAddLines(String lineId) {
        try {
            if (getCallManager() != null) {
                // The String is forwarded unchanged; no parsing or splitting happens in this
                // class.
                return getCallManager().confAddLines(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean holdUnholdConf() {
        try {
            if (getCallManager() != null) {
                return getCallManager().holdUnholdConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean muteUnmuteConf() {
        try {
            if (getCallManager() != null) {
                return getCallManager().muteUnmuteConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean muteUnmuteConfHost() {
        try {
            if (getCallManager() != null) {
                // Takes no member id, unlike muteUnmuteConfMember below.
                return getCallManager().muteUnmuteConfHost();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Mute or unmute a conference member.
     *
     * @param memId
     *            the member-id
     */
    @Override
    public boolean muteUnmuteConfMember(int memId) {

        try {
            if (getCallManager() != null) {
                // memId is forwarded unchanged and is not checked against any local list of
                // members.
                return getCallManager().muteUnmuteConfMember(memId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Recording.
     */

    @Override
    public boolean startRecord(int lineId) {

        try {
            if (getCallManager() != null) {
                // Starting a recording names a line, but stopRecord below takes none;
                // getRecordingLineId is the way to ask which line is being recorded.
                return getCallManager().startRecord(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean stopRecord() {
        try {
            if (getCallManager() != null) {
                return getCallManager().stopRecord();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean startConfRecord() {
        try {
            if (getCallManager() != null) {
                // The conference recording pair takes no arguments, unlike startRecord.
                return getCallManager().startConfRecord();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean stopConfRecord() {
        try {
            if (getCallManager() != null) {
                return getCallManager().stopConfRecord();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * @return recording lineId from the call-server, or -1 if it is not reachable
     */
    @Override
    public int getRecordingLineId() {
        try {
            if (getCallManager() != null) {
                return getCallManager().getRecordingLineId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }
    /**
     * enableCallDetail.
     */

    @Override
    public boolean enableCallDetail(boolean enable) {
        try {
            if (getCallManager() != null) {
                // The enable flag is forwarded as given, and the method returns the remote result.
                return getCallManager().enableCallDetail(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Dtmf.
     */
    @Override
    public boolean sendDtmfManual(String digit, boolean sendSIPinfo) {

        try {
            if (getCallManager() != null) {
                // digit and sendSIPinfo are forwarded unchanged. sendDtmfAuto below takes only the
                // digit string.
                return getCallManager().sendDtmfManual(digit, sendSIPinfo);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean sendDtmfAuto(String digit) {

        try {
            if (getCallManager() != null) {
                return getCallManager().sendDtmfAuto(digit);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Call Feature
     */

    @Override
    public boolean processCallFeature(DialingInfo info) {

        try {
            if (getCallManager() != null) {
                // Like startCall, it takes a DialingInfo and forwards it unchanged. The returned
                // flag is the remote result, or false on failure.
                return getCallManager().processCallFeature(info);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Multicast
     */
    @Override
    public boolean startMulticast(int lineId, String sipDomain, String address, int port) {
        try {
            if (getCallManager() != null) {
                // sipDomain, address and port are forwarded as given; the port is a plain int with
                // no range check here.
                return getCallManager().startMulticast(lineId, sipDomain, address, port);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Speech
     */

    @Override
    public boolean startSpeech(int lineId) {
        try {
            if (getCallManager() != null) {
                // lineId is forwarded unchanged; endSpeech below takes the same single argument.
                return getCallManager().startSpeech(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean endSpeech(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().endSpeech(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * DND
     */

    @Override
    public boolean enableDnd(boolean enable) {
        try {
            if (getCallManager() != null) {
                // Nothing is stored locally. A change made while the service is unreachable is
                // lost, and isEnableDnd then also reports false.
                return getCallManager().enableDnd(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isEnableDnd() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isEnableDnd();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Callmanager State
     */


    @Override
    public boolean isInTransferView() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isInTransferView();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void setIsInTransferView(boolean is) {
        try {
            if (getCallManager() != null) {
                // The void setters skip the call when the service is unreachable. The value is
                // neither queued nor stored, so unlike listeners it is not applied again after a
                // reconnect.
                getCallManager().setIsInTransferView(is);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isInDialingView() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isInDialingView();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void setIsInDialingView(boolean is) {
        try {
            if (getCallManager() != null) {
                // Follows the same drop-when-unreachable rule as setIsInTransferView.
                getCallManager().setIsInDialingView(is);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Account
     */


    @Override
    public int getSelectedAccountId() {
        try {
            if (getCallManager() != null) {
                // The remote id is returned as is.
                return getCallManager().getSelectedAccountId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 0 is returned when the service is unreachable or the remote call throws.
        return 0;
    }

    @Override
    public void setSelectedAccountId(int id) {
        try {
            if (getCallManager() != null) {
                getCallManager().setSelectedAccountId(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean ucmControl(int who, int what, String sipUrl, String extra) {
        try {
            if (getCallManager() != null) {
                // who, what, sipUrl and extra are forwarded unchanged; this class gives the codes
                // no meaning.
                return getCallManager().ucmControl(who, what, sipUrl, extra);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean externalServiceControl(int who, int what, String data) {
        try {
            if (getCallManager() != null) {
                // Same pass-through as ucmControl, with a single data string in place of sipUrl
                // and extra.
                return getCallManager().externalServiceControl(who, what, data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Presentation.
     */
    @Override
    public boolean openPresentation(int lineId) {
        try {
            if (getCallManager() != null) {
                // The presentation methods share the false fallback. closeConfPresentation takes
                // no lineId, while openConfPresentation does.
                return getCallManager().openPresentation(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean closePresentation(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().closePresentation(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean openConfPresentation(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().openConfPresentation(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean closeConfPresentation() {
        try {
            if (getCallManager() != null) {
                return getCallManager().closeConfPresentation();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * BT
     */

    @Override
    public boolean requestBluetoothLine(int lineId) {
        try {
            if (getCallManager() != null) {
                // lineId is forwarded unchanged; releaseBluetoothLine below takes the same single
                // argument.
                return getCallManager().requestBluetoothLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean releaseBluetoothLine(int lineId) {
        try {
            if (getCallManager() != null) {
                return getCallManager().releaseBluetoothLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean updateBluetoothLine(int lineId, int waitForMs, String address, String type) {
        try {
            if (getCallManager() != null) {
                // waitForMs is only forwarded; no waiting or timing happens in this class. address
                // and type go through as given.
                return getCallManager().updateBluetoothLine(lineId, waitForMs, address, type);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * HDMI
     */

    @Override
    public boolean isHdmiInConnect() {
        try {
            if (getCallManager() != null) {
                // The connection state comes from the remote side on each call and is not cached
                // here.
                return getCallManager().isHdmiInConnect();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isWifiDisplayConnect() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isWifiDisplayConnect();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isHdmiOutConnect() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isHdmiOutConnect();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void setSkipHookEvent(boolean skip) {
        try {
            if (getCallManager() != null) {
                // The flag is lost if the service is unreachable at the moment of the call.
                getCallManager().setSkipHookEvent(skip);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seizeLine(int lineId) {
        try {
            if (getCallManager() != null) {
                // seizeLine and unseizeLine are separate remote calls with no local pairing or
                // count.
                getCallManager().seizeLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unseizeLine(int lineId) {
        try {
            if (getCallManager() != null) {
                getCallManager().unseizeLine(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void privateHold(int lineId) {
        try {
            if (getCallManager() != null) {
                // Returns nothing, so a caller cannot tell from this method whether the remote
                // call happened.
                getCallManager().privateHold(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendBaudischUrl(String url) {
        try {
            if (getCallManager() != null) {
                // url is forwarded unchanged as a string.
                getCallManager().sendBaudischUrl(url);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getIPVTErrorReasonByCode(String code) {
        try {
            if (getCallManager() != null) {
                // code is forwarded unchanged, and the remote string is returned as given.
                return getCallManager().getIPVTErrorReasonByCode(code);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Returns null, not an empty string, when the service is unreachable.
        return null;
    }

    @Override
    public boolean handUpOrDown(int lineId) {
        try {
            if (getCallManager() != null) {
                // lineId is forwarded unchanged, and the returned boolean is the remote result.
                return getCallManager().handUpOrDown(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int getIPVTRole() {
        try {
            if (getCallManager() != null) {
                // The remote role value is returned as is.
                return getCallManager().getIPVTRole();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 0 is the fallback when the service is unreachable or the call throws.
        return 0;
    }

    @Override
    public boolean isIPVTHandUp() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isIPVTHandUp();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean startOrStopIPVTRecording(boolean start) {
        try {
            if (getCallManager() != null) {
                // One method covers both directions: the start flag picks between starting and
                // stopping on the remote side.
                return getCallManager().startOrStopIPVTRecording(start);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean suspendVideo(int lineId, boolean suspend) {
        try {
            if (getCallManager() != null) {
                // suspend is forwarded with the lineId. false comes back either from the remote
                // side or from an unavailable service.
                return getCallManager().suspendVideo(lineId, suspend);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean closeOrOpenCamera(int lineId, boolean close) {
        try {
            if (getCallManager() != null) {
                // close carries the direction, unlike blockUnblockCamera, which takes no
                // arguments.
                return getCallManager().closeOrOpenCamera(lineId, close);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean endIPVTMixingConf(boolean isHost) {
        try {
            if (getCallManager() != null) {
                // isHost is forwarded unchanged; this class does not look up the local role
                // itself.
                return getCallManager().endIPVTMixingConf(isHost);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean endIPVTCall(int lineId, boolean endMeeting) {
        try {
            if (getCallManager() != null) {
                // The endMeeting flag goes with the lineId in one remote call.
                return getCallManager().endIPVTCall(lineId, endMeeting);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isIPVTRecording() {
        try {
            if (getCallManager() != null) {
                return getCallManager().isIPVTRecording();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isCallFeatureNumberErrorCode(int code) {
        // Decided locally, with no remote call and no fallback path: codes 5 through 16 inclusive
        // count as call-feature number errors. Example: 5 and 16 give true, while 4 and 17 give
        // false.
        if(code >=5 && code <=16 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds one saved registration for restoreStatusListeners to replay. Because the class is
     * inner (non-static), each instance keeps a reference to its enclosing CallManager.
     */
    private class StatusListener {
        public StatusListener(String key, ICallStatusListener listener, int lineId, boolean enabled) {
            this.key = key;
            this.listener = listener;
            this.lineId = lineId;
            this.enabled = enabled;
        }

        /**
         * Kept only so the replay can pass it back to the remote side; it plays no part in
         * matching, which uses listener alone.
         */
        String key;
        ICallStatusListener listener;
        int lineId;
        /**
         * Holds the immediateCallback value given to addStatusListener and passes it back in the
         * same argument position on replay.
         */
        boolean enabled;
    }
}
