/*
 * Serves as the telecom entry point that creates and tears down C5Connection objects and registers
 * them with the engine's CallManagerAndroidIntegrated. Outgoing requests take a target and an
 * optional meeting id from the address, register a connection under a placeholder id, and ask the
 * engine to place the call. Incoming requests read display, number and cid from the request
 * extras, and they fail when the engine no longer knows that cid. The failure callbacks find the
 * registered connection by the same placeholder or cid, remove it from the manager and destroy it.
 * The conference, remote-connection and focus callbacks only log.
 */
package quatezo.android.voip;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;

public class C5ConnectionService extends ConnectionService {
    static private final String LOG_TAG = C5ConnectionService.class.getSimpleName();

    /**
     * Returns null when there is no engine or no call manager, and each caller checks for that.
     * The cast requires the engine's call manager to be a CallManagerAndroidIntegrated.
     */
    private CallManagerAndroidIntegrated getCallManager() {
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "getCallManager without voip engine");
            return null;
        }
        CallManagerAndroidIntegrated rc = (CallManagerAndroidIntegrated) VoipEngine.getInstance().getCallManager();
        if (rc == null) {
            ClientLog.e(LOG_TAG, "no callManager");
        }
        return rc;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateOutgoingConnection");

        CallManagerAndroidIntegrated cm = this.getCallManager();
        if (cm == null) {
            ClientLog.e(LOG_TAG, "onCreateOutgoingConnection: no callManager");
            // A failed connection with DisconnectCause.ERROR tells telecom the call attempt could
            // not be started.
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        boolean isVideo = false;
        Bundle extras = request.getExtras();
        if (extras != null) {
            int videoState = extras.getInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY);
            // Only STATE_BIDIRECTIONAL counts as video. Transmit-only, receive-only or a missing
            // extra all give an audio call.
            isVideo = (videoState == VideoProfile.STATE_BIDIRECTIONAL);
        }

        // address may carry a meeting id as "target/meetingId"
        String target = request.getAddress().getSchemeSpecificPart();
        String meetingId = "";
        // For example, "alice/m42" gives target "alice" and meetingId "m42", and "a/b/c" gives "a"
        // and "b", dropping the rest. "alice/" splits into one element because split drops
        // trailing empty strings, so the target stays "alice/" and there is no meeting.
        if (target.contains("/")) {
            final String[] splittedArr = target.split("/");
            if (splittedArr.length > 1) {
                target = splittedArr[0];
                meetingId = splittedArr[1];
            }
        }

        // Registered under the placeholder id because onCreateOutgoingConnectionFailed looks the
        // connection up by that same id.
        C5Connection connection = new C5Connection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);
        connection.setNumber(target);
        connection.setIsVideo(isVideo);
 
        cm.addConnection(connection);

        Meeting meeting = null;
        // An unknown meeting id leaves meeting null, so the call is placed with a null conference.
        if (!meetingId.isEmpty()) {
            meeting = Data.getMeetings().getMeetingById(meetingId);
        }

        Conference conference = null;
        if (meeting != null) {
            conference = new Conference(meeting);
        }

        VoipEngine.getInstance().__placeCall(target, "", true, isVideo, conference);

        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateOutgoingConnectionFailed");

        CallManagerAndroidIntegrated cm = this.getCallManager();
        if (cm == null) {
            ClientLog.e(LOG_TAG, "onCreateOutgoingConnectionFailed: no callManager");
            return;
        }

        // Finds the outgoing connection by the same placeholder id it was registered under in
        // onCreateOutgoingConnection.
        C5Connection conn = cm.getConnection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "onCreateOutgoingConnectionFailed: no connection found");
            return;
        }
        // Removed from the manager before it is destroyed, so the manager stops handing out this
        // connection.
        cm.removeConnection(conn);
        conn.destroy();
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateIncomingConnection voipEngine=" + VoipEngine.getInstance());

        CallManagerAndroidIntegrated cm = this.getCallManager();
        if (cm == null) {
            ClientLog.e(LOG_TAG, "onCreateIncomingConnection: no callManager");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        String display = "";
        String number = "";
        String cid = "";

        Bundle extras = request.getExtras();
        // The "display", "number" and "cid" keys must be supplied by whoever reports the incoming
        // call. A missing key leaves the value as "".
        if (extras != null) {
            display = extras.getString("display", "");
            number   = extras.getString("number", "");
            cid = extras.getString("cid", "");
        }

        ClientLog.i(LOG_TAG, "onCreateIncomingConnection: cid=" + cid
                + " number=" + number + " display=" + display);

        // Fails the connection when the engine no longer has the call for this cid, including the
        // empty cid produced by missing extras.
        if (!VoipEngine.getInstance().callExists(cid)) {
            ClientLog.e(LOG_TAG, "onCreateIncomingConnection: no call anymore cid=" + cid);
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        int presentation = TelecomManager.PRESENTATION_ALLOWED;
        // Only the exact string "anonymous" restricts presentation, and it applies to both the
        // caller name and the address.
        if (display.equals("anonymous")) {
            presentation = TelecomManager.PRESENTATION_RESTRICTED;

        }
        C5Connection connection = new C5Connection(cid);
        connection.setDisplay(display);
        connection.setNumber(number);
        connection.setCallerDisplayName(display, presentation);
        // An empty number yields the address "tel:".
        connection.setAddress(Uri.parse("tel:"+number),presentation);
        Bundle bundle = new Bundle();
        bundle.putString(TelecomManager.EXTRA_CALL_SUBJECT, display);
        connection.putExtras(bundle);

        connection.setInitializing();
        cm.addConnection(connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
            ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateIncomingConnectionFailed");

        CallManagerAndroidIntegrated cm = this.getCallManager();
        if (cm == null) {
            ClientLog.e(LOG_TAG, "onCreateIncomingConnectionFailed: no callManager");
            return;
        }


        // "?" is used as the fallback key when extras are absent, so the lookup and the log
        // message still have a value.
        String cid = "?";
        Bundle extras = request.getExtras();
        if (extras != null) {
            cid = extras.getString("cid", "?");
        }

        C5Connection conn = cm.getConnection(cid);
        if (conn == null) {
            ClientLog.e(LOG_TAG, "onCreateIncomingConnectionFailed: no connection for cid " + cid);
            return;
        }
        cm.removeConnection(conn);
        conn.destroy();
    }

    @Override
    public void onConference(Connection connection1, Connection connection2) {
        ClientLog.d(LOG_TAG, "onConference");
    }

    @Override
    public void onRemoteConferenceAdded(RemoteConference remoteConference) {
        ClientLog.d(LOG_TAG, "onRemoteConferenceAdded");
    }

    @Override
    public void onRemoteExistingConnectionAdded(RemoteConnection remoteConnection) {
        ClientLog.d(LOG_TAG, "onRemoteExistingConnectionAdded");
    }

    @Override
    public void onConnectionServiceFocusLost() {
        ClientLog.d(LOG_TAG, "onConnectionServiceFocusLost");
    }

    @Override
    public void onConnectionServiceFocusGained() {
        ClientLog.d(LOG_TAG, "onConnectionServiceFocusGained");
    }
}
