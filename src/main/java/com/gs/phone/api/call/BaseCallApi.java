package com.gs.phone.api.call;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.DialResults;
import com.gs.phone.entity.DialingInfo;
import com.gs.phone.listener.ICallStatusListener;

import java.util.List;

/**
 * Proxy class for managing calls.
 */
public class BaseCallApi {

    /**
     * Registry key for the implementation. Every static method here looks it up through
     * ApiClient.getApi(API), so changing this string detaches all of them from the implementation
     * registered under the old name.
     */
    public static final String API = "BaseCallApi";

    /**
     * Helper method to add call status listener.
     *
     * @param observer
     *         The call status observer.
     * @param listener
     *         The call status listener in SDK.
     * @param callStatus
     *         The call status want to listen.
     * @param autoRemove
     *         If you want to auto remove
     *         this listener when call end, this parameter need true.
     *
     * @return True if success, otherwise false.
     */
    public static boolean addStatusListener(String observer, ICallStatusListener listener, int callStatus, boolean autoRemove) {
        // Every method in this class repeats the same three steps: fetch the ApiClient singleton,
        // fail fast if it is absent, then cast the registered API to IBaseCallApi and delegate.
        // Only the missing client is checked. A null or wrongly typed registration surfaces as a
        // NullPointerException or ClassCastException at the call, not as
        // ApiUninitializedException.
        ApiClient cls = ApiClient.getInstance();
        // A null singleton means the client was never set up. Throwing here keeps a missing client
        // from being reported as a plain false result.
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The cast needs whatever is registered under API to implement IBaseCallApi. autoRemove is
        // passed through unchanged and, per the doc above, asks for the listener to be dropped
        // when the call ends.
        return ((IBaseCallApi) cls.getApi(API)).addStatusListener(observer, listener, callStatus, autoRemove);
    }
    
    /**
     * Helper method to remove call status listener.
     *
     * @param listener
     *         The call status listener in SDK.
     *
     * @return True if  success, otherwise false.
     */
    public static boolean removeStatusListener(ICallStatusListener listener) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // To remove a listener, pass the same listener instance that was given to
        // addStatusListener.
        return ((IBaseCallApi) cls.getApi(API)).removeStatusListener(listener);
    }

    /**
     * Whether the call status is busy.
     *
     * @return True if busy, otherwise false.
     */
    public static boolean isCallStatusBusy() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).isCallStatusBusy();
    }

    /**
     * Make a audio call.
     *
     * @param info Call parameters.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean startCall(DialingInfo info) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).startCall(info);
    }

    /**
     * Make a concurrent audio call.
     *
     * @param infos Call parameters list.
     *
     * @return The dial results.
     */
    public static DialResults makeCalls(List<DialingInfo> infos) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Unlike startCall, this returns a DialResults object rather than a boolean, so callers
        // inspect the outcome of each dial there instead of getting a single success flag.
        return ((IBaseCallApi) cls.getApi(API)).makeCalls(infos);
    }

    /**
     * Check call info.
     *
     * @param info
     *         Dialing info.
     *
     * @return Check error results.
     */
    public static int checkDialingInfo(DialingInfo info) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The int is a check result code, not a success flag. Callers have to interpret the code
        // rather than treat nonzero as true.
        return ((IBaseCallApi) cls.getApi(API)).checkDialingInfo(info);
    }

    /**
     * The call error code is caused by the call feature(emergency call and do not disturb).
     *
     * @param code
     *         The call error code.
     *
     * @return Whether it is caused by call feature.
     */
    public static boolean isCallFeatureNumberErrorCode(int code) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Applies to codes such as those returned by checkDialingInfo or checkEnoughIdleRes. It
        // tells feature-caused errors (emergency call, do not disturb) apart from other failures.
        return ((IBaseCallApi) cls.getApi(API)).isCallFeatureNumberErrorCode(code);
    }

    /**
     * Check if there are enough accounts or lines.
     *
     *
     * @param infoList
     *         The calling infos.
     *
     * @return Check error results.
     */
    public static int checkEnoughIdleRes(List<DialingInfo> infoList) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Returns a check result code for the whole list, so it answers whether enough idle
        // accounts or lines exist for all the entries together.
        return ((IBaseCallApi) cls.getApi(API)).checkEnoughIdleRes(infoList);
    }

    /**
     * Answer call.
     *
     * @param lineId
     *         The line id.
     * @param isVideoCall
     *         If it is true then is
     *         a video call, otherwise audio call.
     * @param keepCtd
     *         If it is true then keep ctd status.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean acceptCall(int lineId, boolean isVideoCall, boolean keepCtd) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // keepCtd is forwarded unchanged. Its meaning is defined by the implementation, and the
        // doc above only says true keeps ctd status.
        return ((IBaseCallApi) cls.getApi(API)).acceptCall(lineId, isVideoCall, keepCtd);
    }

    /**
     * Reject the call of the your line.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean rejectCall(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).rejectCall(lineId);
    }

    /**
     * Reject the call of the your line.
     *
     * @param lineId The line id.
     * @param smsId  The SMS id.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean rejectCallWithSMS(int lineId, String smsId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // smsId selects the message that goes with the rejection. Apart from that, this behaves
        // like rejectCall.
        return ((IBaseCallApi) cls.getApi(API)).rejectCallWithSMS(lineId, smsId);
    }

    /**
     * End the call on your line. Can cancel a call at the time of a call.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean endCall(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).endCall(lineId);
    }

    /**
     * End the call on all phone lines.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean endAllCall() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).endAllCall();
    }

    /**
     * When have an incoming call hangs up to answer a call on the later.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean hangUpCall() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Takes no line id. The line it acts on is picked by the implementation, which fits the
        // doc's case of an incoming call arriving during another one.
        return ((IBaseCallApi) cls.getApi(API)).hangUpCall();
    }

    /**
     * Make another call to the number of before.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean redialLine(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).redialLine(lineId);
    }

    /**
     * Make another call to the number of the last call history.
     * (Used for the keypad the Send button).
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean redialLastCallLog() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Takes no line id and redials from the last call log entry, unlike redialLine, which
        // redials the number previously used on a given line.
        return ((IBaseCallApi) cls.getApi(API)).redialLastCallLog();
    }

    /**
     * Hold/Unhold the current call on
     * your line.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean holdUnholdLine(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // This is a toggle. Each call flips the current hold state, so calling it twice returns
        // the line to where it started.
        return ((IBaseCallApi) cls.getApi(API)).holdUnholdLine(lineId);
    }

    /**
     * Make a call on your phone line to “mute” for the current caller from
     * you. Or, "unmute" the same call.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean muteUnmuteLocal(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // This is a toggle, like holdUnholdLine. The resulting state depends on the state before
        // the call.
        return ((IBaseCallApi) cls.getApi(API)).muteUnmuteLocal(lineId);
    }

    /**
     * Make a call on your phone line to “mute” you for the current caller.
     * Or, "unmute" the same call.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean muteUnmuteRemote(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // This is a toggle. It acts on the remote direction, while muteUnmuteLocal acts on the
        // local one.
        return ((IBaseCallApi) cls.getApi(API)).muteUnmuteRemote(lineId);
    }

    /**
     * Mute or unmute local camera while in a video
     * call.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean blockUnblockCamera() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Takes no line id and toggles the local camera. Per the doc, this applies while in a
        // video call.
        return ((IBaseCallApi) cls.getApi(API)).blockUnblockCamera();
    }

    /**
     * Transfers the call on your line to another number. You can not talk
     * after you transferred the call. The other transfer party will get a
     * ring back.
     *
     * @param lineId
     *         The line id.
     * @param number
     *         The transfer to phone number.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean transferBlind(int lineId, String number) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).transferBlind(lineId, number);
    }

    /**
     * Establish a consultation call to the “other
     * party” on your line, so that you may speak
     * with the transfer other party.
     *
     * @param lineId
     *         The line id.
     * @param number
     *         The transfer to phone number.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean transferAttended(int lineId, String number) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).transferAttended(lineId, number);
    }

    /**
     * Cancal the consultation call had sent to the “other
     * party” on the line.
     *
     * @param lineId
     *         The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean transferAttendedCancel(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).transferAttendedCancel(lineId);
    }

    /**
     * Execute the line call transfer to other line call.
     *
     * @param lineId1
     *         The need transfer line id.
     * @param lineId2
     *         The destination line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean transferToOtherLine(int lineId1, int lineId2) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The argument order matters: the call on lineId1 is transferred to the call on lineId2.
        return ((IBaseCallApi) cls.getApi(API)).transferToOtherLine(lineId1, lineId2);
    }

    /**
     * When in a conference call with a participant, you can drop the
     * conference call but still stay connected to the other participant(s).
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean transferSplit() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).transferSplit();
    }

    /**
     * When in a conference, you can drop the conference call participant with the
     * conference call.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean transferConfUri() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).transferConfUri();
    }

    /**
     * Establish the line video call.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean openVideo(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).openVideo(lineId);
    }

    /**
     * Close the line video call.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean closeVideo(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).closeVideo(lineId);
    }

    /**
     * Open line video call preview.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean previewVideo(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).previewVideo(lineId);
    }

    /**
     * Accept the line video call invite.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean acceptVideoInvite(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).acceptVideoInvite(lineId);
    }

    /**
     * Reject the line video call invite.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean rejectVideoInvite(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).rejectVideoInvite(lineId);
    }

    /**
     * Update the onwer video windows when the video status changed.
     *
     * @param lineId The line id.
     *
     * @return Need update video views.
     */
    public static List<String> updateVideoView(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Returns the identifiers of the views that need refreshing for this line. Callers walk
        // this list after a video status change.
        return ((IBaseCallApi) cls.getApi(API)).updateVideoView(lineId);
    }

    /**
     * Set video layout mode.
     *
     * @param lineId The line id.
     * @param mode Video layout mode.
     * @param decoder Decoder id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean setVideoLayoutMode(int lineId, int mode, int decoder) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The third argument is named decoder here but subMode on the interface. The value is
        // passed through positionally, so only its position ties the two together.
        return ((IBaseCallApi) cls.getApi(API)).setVideoLayoutMode(lineId, mode, decoder);
    }

    /**
     * Judgment of a meeting state
     *
     * @return If the state of ad Hoc conferences, audio conference state
     * return true, return false otherwise;
     */
    public static boolean hasConference() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).hasConference();
    }

    /**
     * In order to make a conference call through call this conference. When the client want to make a call and the
     * server is ready to connect, automatically the possible destination would be added to the conference until the
     * conference ends. This feature is used to create a conference call by clicking a button and to easy join to a
     * conference call. The conference server is the own IP phone.
     *
     * @return Success return true, otherwise
     * false.
     */

    public static boolean autoConf() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).autoConf();
    }

    /**
     * End conference.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean endConf() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).endConf();
    }

    /**
     * Set the current call attendees for conference.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean confAddLine(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).confAddLine(lineId);
    }

    /**
     * Set multiple current call attendees to the meeting for the conference.
     *
     * @param lineIds The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean confAddLines(String lineIds) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The line ids are passed as a single String, not a list. The separator format is decided
        // by the implementation.
        return ((IBaseCallApi) cls.getApi(API)).confAddLines(lineIds);
    }

    /**
     * Set the current conference call to be “Hold” or “Unhold”
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean holdUnholdConf() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).holdUnholdConf();
    }

    /**
     * Set the current conference call to be
     * “Mute” of “Unmuted” to all participants
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean muteUnmuteConf() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).muteUnmuteConf();
    }

    /**
     * To initiate conference room called two-way conference, and the conference room to mute /
     * place other than the room.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean muteUnmuteConfHost() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).muteUnmuteConfHost();
    }

    /**
     * Set a two-way conference a volume to a specific participant to Mute or Unmute
     *
     * @param pos The conference member position.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean muteUnmuteConfMember(int pos) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // pos is a conference member position, but it arrives on the interface parameter named
        // lineId. The value is forwarded unchanged.
        return ((IBaseCallApi) cls.getApi(API)).muteUnmuteConfMember(pos);
    }

    /**
     * Start the call recording.
     *
     * @param lineId The line id.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean startRecord(int lineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).startRecord(lineId);
    }

    /**
     * Stop the call recording.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean stopRecord() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).stopRecord();
    }

    /**
     * Start conference recording.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean startConfRecord() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).startConfRecord();
    }

    /**
     * Stop conference recording.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean stopConfRecord() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).stopConfRecord();
    }

    /**
     * Get call recording line.
     *
     * @return Recording line.
     */
    public static int getRecordingLineId() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The return value is an int line id, not a success flag.
        return ((IBaseCallApi) cls.getApi(API)).getRecordingLineId();
    }

    /**
     * Enable call details notification
     *
     * @param enable Enable call details notification.
     *
     * @return Success return true, otherwise
     * false.
     */
    public static boolean enableCallDetail(boolean enable) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).enableCallDetail(enable);
    }

    /**
     * When the call is in connection, you may need to send DTMF to execute fiunctions by some
     * choices in Menu, though it depends on server.
     *
     * @param dtmf   DTMF to send
     * @param inband If it is true, then is inband method to send DTMF, otherwise out of band
     *               method.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean sendDtmfManual(String dtmf, boolean inband) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // With inband true the digits are sent inband, and with false out of band. The doc notes
        // that whether the digits do anything depends on the server.
        return ((IBaseCallApi) cls.getApi(API)).sendDtmfManual(dtmf, inband);
    }

    /**
     * When the call is in connection, you may need to send DTMF to execute functions automatically.
     * The "manual" of methods may be not allowed to use.
     *
     * @param dtmf DTMF to send
     *
     * @return Success return true, otherwise false.
     */
    public static boolean sendDtmfAuto(String dtmf) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).sendDtmfAuto(dtmf);
    }

    /**
     * Suspend video.
     *
     * @param lineId
     *         The line id.
     * @param suspend If it is true then to suspend video, otherwise resume video.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean suspendVideo(int lineId, boolean suspend) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // A single method covers both directions: suspend true suspends video, and false resumes
        // it.
        return ((IBaseCallApi) cls.getApi(API)).suspendVideo(lineId, suspend);
    }

    /**
     * Process call feature.
     *
     * @param info
     *         DialingInfo object.
     *
     * @return if AppCallFeature.CallFeature is using to processed, it is return true, otherwise
     * false.
     */
    public static boolean processCallFeature(DialingInfo info) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // A true result means the call feature consumed this DialingInfo. Callers should then not
        // also dial it as a normal call.
        return ((IBaseCallApi) cls.getApi(API)).processCallFeature(info);
    }

    /**
     * Starts multiCast.
     *
     * @param enterpriseId
     *            The enterpriseId  if MulticastConstant.MCT_CHANNEL is enterpriseId, otherwise is usless.
     * @param pageGroup
     *            The pageGroup if MulticastConstant.MCT_PAGE_GROUP is enterpriseId.
     * @param ipAddress
     *            The ipAddress to send multicast. e.g.: "235.1.1.87".
     * @param port
     *            The port to send multicast.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean startMulticast(int enterpriseId, String pageGroup, String ipAddress, int port) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).startMulticast(enterpriseId, pageGroup, ipAddress, port);
    }

    /**
     * Starts speech.
     *
     * @param autoLineId
     *            The line id.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean startSpeech(int autoLineId) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // The line id is passed straight through to the implementation.
        return ((IBaseCallApi) cls.getApi(API)).startSpeech(autoLineId);
    }

    public static boolean endSpeech(int id) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }

        // Follows the same uninitialized-client check as the other methods. The id is passed
        // through unchanged.
        return ((IBaseCallApi) cls.getApi(API)).endSpeech(id);
    }

    /**
     * Enable or disable do not disturb mode.
     *
     * @param enable
     *            If is ture then enable dnd mode, otherwise disable dnd mode.
     *
     * @return Success return true, otherwise false.
     */
    public static boolean enableDnd(boolean enable) {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        // Sets the mode that isEnableDnd reports. Do not disturb is also one of the features
        // checked by isCallFeatureNumberErrorCode.
        return ((IBaseCallApi) cls.getApi(API)).enableDnd(enable);
    }

    /**
     * Whether is enable do not disturb mode.
     *
     * @return If is ture then enabled dnd mode, otherwise disabled dnd mode.
     */
    public static boolean isEnableDnd() {
        ApiClient cls = ApiClient.getInstance();
        if (cls == null) {
            throw new ApiUninitializedException();
        }
        return ((IBaseCallApi) cls.getApi(API)).isEnableDnd();
    }

    /**
     * Contract that the object registered under API must implement. Every static method in the
     * outer class casts to this interface, so adding or renaming a method here needs a matching
     * static wrapper and implementation.
     */
    public interface IBaseCallApi extends IApi {

        boolean addStatusListener(String observer, ICallStatusListener listener, int callStatus, boolean autoRemove);

        boolean removeStatusListener(ICallStatusListener listener);

        boolean isCallStatusBusy();

        boolean startCall(DialingInfo info);

        DialResults makeCalls(List<DialingInfo> phoneInfoList);

        int checkDialingInfo(DialingInfo info);

        boolean isCallFeatureNumberErrorCode(int code);

        int checkEnoughIdleRes(List<DialingInfo> infoList);

        boolean acceptCall(int lineId, boolean isVideoCall, boolean keepCtd);

        boolean rejectCall(int lineId);

        boolean rejectCallWithSMS(int lineId, String smsId);

        boolean endCall(int lineId);

        boolean endAllCall();

        boolean hangUpCall();

        boolean redialLine(int lineId);

        boolean redialLastCallLog();

        boolean holdUnholdLine(int lineId);

        boolean muteUnmuteLocal(int lineId);

        boolean muteUnmuteRemote(int lineId);

        boolean blockUnblockCamera();

        boolean transferBlind(int lineId, String number);

        boolean transferAttended(int lineId, String number);

        boolean transferAttendedCancel(int lineId);

        boolean transferToOtherLine(int lineId1, int lineId2);

        boolean transferSplit();

        boolean transferConfUri();

        boolean openVideo(int lineId);

        boolean closeVideo(int lineId);

        boolean previewVideo(int lineId);

        boolean acceptVideoInvite(int lineId);

        boolean rejectVideoInvite(int lineId);

        List<String> updateVideoView(int lineId);

        /**
         * This parameter is named subMode here but decoder in the static wrapper. Both receive the
         * same third argument.
         */
        boolean setVideoLayoutMode(int lineId, int mode, int subMode);

        boolean hasConference();

        boolean autoConf();

        boolean endConf();

        boolean confAddLine(int lineId);

        boolean confAddLines(String lineIds);

        boolean holdUnholdConf();

        boolean muteUnmuteConf();

        boolean muteUnmuteConfHost();

        /**
         * The parameter is named lineId, but the static wrapper passes a conference member
         * position.
         */
        boolean muteUnmuteConfMember(int lineId);

        boolean startRecord(int lineId);

        boolean stopRecord();

        boolean startConfRecord();

        boolean stopConfRecord();

        int getRecordingLineId();

        boolean enableCallDetail(boolean enable);

        boolean sendDtmfManual(String dtmf, boolean inband);

        boolean sendDtmfAuto(String dtmf);

        boolean suspendVideo(int lineId, boolean suspend);

        boolean processCallFeature(DialingInfo info);

        boolean startMulticast(int enterpriseId, String pageGroup, String ipAddress, int port);

        boolean startSpeech(int autoLineId);

        boolean endSpeech(int id);

        boolean enableDnd(boolean enable);

        boolean isEnableDnd();

    }
}
