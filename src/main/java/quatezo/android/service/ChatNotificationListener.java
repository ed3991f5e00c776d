/*
 * Receives status bar notification events from the system. For each posted or removed
 * notification, it logs details and sends a text description as a broadcast limited to this app's
 * package. A receiver registered in onCreate and unregistered in onDestroy takes commands:
 * "clearall" cancels all notifications, and "list" sends one broadcast per active notification
 * between two marker lines.
 */
package quatezo.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import quatezo.android.app.ClientLog;

/**
 * Listener for status bar notifications
 * TODO: delete all chat notifications if chat is deleted
 */
public class ChatNotificationListener extends NotificationListenerService {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private ChatServiceReceiver mChatServiceReceiver;

    /**
     * Bind listener service
     */
    @Override
    public IBinder onBind (Intent intent) {
        ClientLog.i(LOG_TAG, "onBind");
        // The system connects through the binder from the base class; returning anything else
        // would stop notification callbacks.
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClientLog.v(LOG_TAG, "onCreate");

        // add receiver for commands
        mChatServiceReceiver = new ChatServiceReceiver();
        IntentFilter filter = new IntentFilter();
        // Only this action is matched; the command itself arrives in the "command" extra.
        filter.addAction("android.intent.action.MAIN");

        // Not exported: broadcasts from other apps are not delivered to this receiver.
        registerReceiver(mChatServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.v(LOG_TAG, "onDestroy");
        // Pairs with the registration in onCreate.
        unregisterReceiver(mChatServiceReceiver);
    }


    /**
     * get notifications
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        ClientLog.i(LOG_TAG, "**********  onNotificationPosted");
        ClientLog.i(LOG_TAG, "ID :" + sbn.getId() + "\t" +
                sbn.getNotification().tickerText + "\t" +
                sbn.getPackageName());
        Intent i = new Intent("quatezo.android.app.NOTIFICATION_LISTENER_EXAMPLE");
        i.putExtra("notification_event", "onNotificationPosted :" + sbn.getPackageName() + "\n");
        // Restricting the broadcast to this package keeps notification details from other apps'
        // receivers.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        ClientLog.i(LOG_TAG, "********** onNOtificationRemoved");
        ClientLog.i(LOG_TAG,"ID :" + sbn.getId() + "\t" +
                sbn.getNotification().tickerText + "\t" +
                sbn.getPackageName());
        Intent i = new Intent("quatezo.android.app.NOTIFICATION_LISTENER_EXAMPLE");
        i.putExtra("notification_event", "onNotificationRemoved :" + sbn.getPackageName() + "\n" );
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }



    class ChatServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            ClientLog.i(LOG_TAG, "onReceive");

            // Comparing from the literal means a missing "command" extra (null) matches no branch
            // and is ignored.
            if ("clearall".equals(intent.getStringExtra("command"))){
                // TODO: cleanup all chat notifications if chat is opened (or chat item read)
                cancelAllNotifications();

            } else if("list".equals(intent.getStringExtra("command"))){

                // Order of broadcasts: a separator line first, then one line per notification, and
                // the title line last.
                Intent li = new Intent("quatezo.android.app.NOTIFICATION_LISTENER_EXAMPLE");
                li.putExtra("notification_event", "=====================");
                li.setPackage(getPackageName());
                sendBroadcast(li);

                // Numbering starts at 1; with two active notifications, four broadcasts go out in
                // total.
                int i=1;
                for (StatusBarNotification sbn : ChatNotificationListener.this.getActiveNotifications()) {
                    Intent ki = new Intent("quatezo.android.app.NOTIFICATION_LISTENER_EXAMPLE");
                    ki.putExtra("notification_event", i + " " + sbn.getPackageName() + "\n");
                    ki.setPackage(getPackageName());
                    sendBroadcast(ki);
                    i++;
                }
                Intent ni = new Intent("quatezo.android.app.NOTIFICATION_LISTENER_EXAMPLE");
                ni.putExtra("notification_event", "===== Notification List ====");
                ni.setPackage(getPackageName());
                sendBroadcast(ni);
            }
        }
    }
}
