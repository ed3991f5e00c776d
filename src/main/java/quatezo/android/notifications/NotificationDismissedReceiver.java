/*
 * Receives the broadcast sent when the user dismisses a notification and records what was
 * dismissed. The extras come from LocalNotificationManager.buildDismissedIntent, filled by the
 * notification builders with the ARG_ keys below. A chat dismissal updates the matching Chat;
 * missed call, voicemail and fax dismissals update UserInfo, and each change is saved at once.
 */
package quatezo.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Data;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "NotificationDismissedReceiver";

    /**
     * Prefixing with the canonical class name sets these keys apart from plain extras such as
     * "action".
     */
    static final String ARG_JABBERID = NotificationDismissedReceiver.class.getCanonicalName() + ".jabberId";
    static final String ARG_MISSED_TIMESTAMP = NotificationDismissedReceiver.class.getCanonicalName() + ".missedTimestamp";
    static final String ARG_VOICEMAIL_TIMESTAMP = NotificationDismissedReceiver.class.getCanonicalName() + ".voicemailTimestamp";
    static final String ARG_FAX_TIMESTAMP = NotificationDismissedReceiver.class.getCanonicalName() + ".faxTimestamp";

    /**
     * Handles the extra parameters JABBERID, MISSEDTIMESTAMP, VOICEMAILTIMESTAMP and FAXTIMESTAMP. If JABBERID is present
     * and belongs to a chat, the last received message timestamp is set as notification_dismissed in Chat. If MISSEDTIMESTAMP is present,
     * last_missed_call_dismissed of UserInfo gets set with the given timestamp. If VOICEMAILTIMESTAMP or FAXTIMESTAMP is present, the
     * matching dismissed timestamp of UserInfo gets set and the unread count is reset.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ClientLog.i(LOG_TAG, "onReceive");

        Bundle extras = intent.getExtras();

        if (extras == null) {
            ClientLog.e(LOG_TAG, "onReceive: no intent data available");
            return;
        }

        // Logs every extra before handling, including keys this receiver does not read.
        for (String key : extras.keySet()) {
            ClientLog.i(LOG_TAG, "onReceive: key=" + key + " value=" + extras.get(key));
        }

        // get JID from chat notification
        String jabberId = intent.getExtras().getString(ARG_JABBERID);
        if (jabberId != null) {
            ClientLog.v(LOG_TAG, "onReceive: jabberId=" + jabberId);
            Chat chat = Data.getChats().getByJabberId(jabberId);
            if (chat == null) {
                ClientLog.e(LOG_TAG, "onReceive: no chat for jabberId=" + jabberId);
            } else {
                ChatMessage lastMessageReceived = chat.getLastMessageReceived();
                // A chat with no received message has nothing to mark, so nothing is written.
                if (lastMessageReceived != null) {
                    // Writing only when the stored value differs means repeated dismissals of the
                    // same message cause no extra write.
                    if (lastMessageReceived.getTimestamp() != chat.getNotificationDismissed()) {
                        chat.setNotificationDismissed(lastMessageReceived.getTimestamp());
                        chat.writeAsync();
                    }
                }
            }
        }

        // A missing key yields the default 0, which counts as absent, so a real timestamp of 0
        // would be ignored. The three checks below are independent, and one intent may carry
        // several keys.
        long timestamp = intent.getExtras().getLong(ARG_MISSED_TIMESTAMP, 0);
        if (timestamp != 0) {
            ClientLog.v(LOG_TAG, "onReceive: missedTimestamp=" + timestamp);
            UserInfo.setLastMissedCallDismissed(timestamp);
            UserInfo.makePersistant();
        }

        timestamp = intent.getExtras().getLong(ARG_VOICEMAIL_TIMESTAMP, 0);
        if (timestamp != 0) {
            ClientLog.v(LOG_TAG, "onReceive: voicemailTimestamp=" + timestamp);
            UserInfo.setLastVoiceMailDismissed(timestamp);
            UserInfo.makePersistant();
            // Count 0 makes the UMS manager cancel the voicemail notification if it had a nonzero
            // count; latest 0 never lowers its stored timestamp, since it keeps only larger
            // values.
            LocalNotificationManager.getInstance().setUnreadVoiceMails(0, 0);
        }

        timestamp = intent.getExtras().getLong(ARG_FAX_TIMESTAMP, 0);
        if (timestamp != 0) {
            ClientLog.v(LOG_TAG, "onReceive: faxTimestamp=" + timestamp);
            UserInfo.setLastFaxDismissed(timestamp);
            UserInfo.makePersistant();
            LocalNotificationManager.getInstance().setUnreadFaxes(0, 0);
        }
    }
}
