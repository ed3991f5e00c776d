package quatezo.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.util.AndroidSystem;

/**
 * Push Messaging Service for incoming calls and messages from FCM (Firebase)
 *
 *  Firebase -> NEW_CALL -> handleNewCall -> start app for incoming call
 *  Firebase -> missed call / fax / voicemail notification -> handleMissedCall -> refresh call logs
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = PushMessagingService.class.getSimpleName();

    private static final String MSG_TYPE_NEW_CALL = "NEW_CALL";

    private static String token = null;


    /**
     * Called if the Firebase token is updated; register the new token
     */
    @Override
    public void onNewToken(String refreshedToken) {
        ClientLog.d(LOG_TAG, "onNewToken: got new Firebase token");

        // check push status at the beginning
        if (!ServerInfo.hasPushServer()){
            return;
        }
        token = refreshedToken;

        // send token to server
        updateTokenOnServer();
    }

    /**
     * called to receive a messages.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ClientLog.d(LOG_TAG, "From: " + remoteMessage.getFrom());
        ClientLog.d(LOG_TAG, "Message: " + remoteMessage.toString());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            ClientLog.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());

            // Check if message is a call with data payload
            if (isNewCall(remoteMessage)) {
                handleNewCall();
            }
        }

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            String bodyLocalizationKey = notification.getBodyLocalizationKey();
            ClientLog.d(LOG_TAG, "Message Notification Body: " + notification.getBody());
            ClientLog.d(LOG_TAG, "Message Body Loc Key: " + bodyLocalizationKey);

            // missed call
            if (bodyLocalizationKey != null) {
                // Missed calls, faxes and voicemails are recognised only by these localization
                // keys; any other key is ignored.
                if (bodyLocalizationKey.equals("missedcall_notif_title_message")
                        || bodyLocalizationKey.equals("fax_notif_title_message")
                        || bodyLocalizationKey.equals("voicemail_notif_title_message")) {
                    handleMissedCall();
                }
            }
        }

        // Logs every data entry, including for messages already handled above.
        if (remoteMessage.getData() != null) {
            Map<String,String> data = remoteMessage.getData();
            Set<String> keys = data.keySet();
            for (String key: keys) {
                ClientLog.d(LOG_TAG, "message data: " + key + "=" + data.get(key));
            }
        }
    }

    /**
     * Read the current FCM token and upload it to the PAL server.
     */
    public static void getAndUploadToken() {
        ClientLog.i(LOG_TAG, "getAndUploadToken");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the stored token is left unchanged and nothing is uploaded.
                if (!task.isSuccessful()) {
                    ClientLog.w(LOG_TAG, "fetching FCM registration token failed " + task.getException());
                    return;
                }

                token = task.getResult();
                ClientLog.i(LOG_TAG, "FCM token read");

                // send token to server
                updateTokenOnServer();
            }
        });
    }

    /**
     * Persist token to PAL server
     */
    private static void updateTokenOnServer() {
        ClientLog.d(LOG_TAG, "updateTokenOnServer");
        // Without a PAL service nothing is sent and the upload timestamp is not refreshed.
        if (MobileClientApp.sPalService != null) {
            // refresh timestamp
            UserInfo.setLastPushTokenUpload(System.currentTimeMillis());
            UserInfo.makePersistant();

            // A null token deletes both stored push tokens on the server, the IM one and the VOIP
            // one.
            if (token == null) {
                ClientLog.i(LOG_TAG, "delete token from server");
                MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
                MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushToken(), "VOIP");
            } else {
                ClientLog.i(LOG_TAG, "update token on server");
                MobileClientApp.sPalService.palUpdatePushTokens(token);
            }
        }
    }

    /**
     * Handle received push message for new call
     */
    private void handleNewCall() {
        ClientLog.d(LOG_TAG, "new incoming call");

        // Start app in different thread
        new Thread("push-incoming-call") {
            @Override
            public void run() {
                MobileClientApp.getInstance().startFromPushNotifcation();
            }
        }.start();
    }

    /**
     * Handle received push message for missed call
     */
    private void handleMissedCall() {
        ClientLog.d(LOG_TAG, "new missed call");

        // update call logs if app is running
        if ((MobileClientApp.sMainActivity != null)){
            MobileClientApp.sMainActivity.queryCallLogs();
        }
    }


    // show system notification with the message body
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MobileClientApp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once; request code 0 makes later calls
        // replace the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */,
                                                                intent, AndroidSystem.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon).setContentTitle("FCM Message").setContentText(messageBody)
        .setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so each new notification replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Check if message announces a new incoming call
     */
    private boolean isNewCall(RemoteMessage remoteMessage) {
        String msgType = remoteMessage.getData().get("msgType");
        // The type check ignores case, so "new_call" also counts as a new call.
        return msgType != null && msgType.equalsIgnoreCase(MSG_TYPE_NEW_CALL);
    }
}
