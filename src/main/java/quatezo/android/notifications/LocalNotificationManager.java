/*
 * Holds the system notification service and the app's single notification channel, and fronts
 * three sub-managers (dialer, unified messaging, chat) that build the actual notifications. Its
 * constructor pulls in the sub-managers' singletons, which call back here to cancel, to post
 * through the system manager and to build PendingIntents. Every PendingIntent takes a new request
 * code from one shared counter. A background task clears all notifications and has each
 * sub-manager post its current ones again, guarded by an atomic flag so a second task is not
 * started while one is pending.
 */
package quatezo.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.commmuni5.R;
import quatezo.android.util.AndroidSystem;

public class LocalNotificationManager {

    private static final String LOG_TAG = "LocalNotificationManager";

    // notificationId
    static final int FAX_NOTIFICATION_ID = 3;
    /**
     * Each kind has its own id, so posting or cancelling one kind replaces or removes only that
     * kind's notification.
     */
    static final int VOICEMAIL_NOTIFICATION_ID = 4;
    static final int MISSEDCALL_NOTIFICATION_ID = 5;
    static final int GSM_HANDOVER_NOTIFICATION_ID = 6;
    static final int GSM_TRANSFER_NOTIFICATION_ID = 7;

    /**
     * Shared with the sub-managers' builders; on Android 8.0 and later a notification posted to a
     * channel that was never created is not shown.
     */
    public static final String CHANNEL_ID = "default";
    private static LocalNotificationManager sInstance;

    private NotificationManager mSystemNotificationManager;
    private DialerNotificationManager mDialerNotificationManager;
    private UMSNotificationManager mUMSNotificationManager;
    private ChatNotificationManager mChatNotificationManager;
    /**
     * Set when a rebuild task is started and cleared at the end of its doInBackground.
     */
    private AtomicBoolean mIsAsyncTaskRunning;
    private int mRequestCode;

    /**
     * Created on first call. The constructor calls the sub-managers' getInstance, so their
     * constructors must not call back here, or construction would recurse before sInstance is
     * assigned.
     */
    public static LocalNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocalNotificationManager();
        }
        return sInstance;
    }

    private LocalNotificationManager() {
        Context context = MobileClientApp.getInstance().getApplicationContext();
        mSystemNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        mDialerNotificationManager = DialerNotificationManager.getInstance();
        mUMSNotificationManager = UMSNotificationManager.getInstance();
        mChatNotificationManager = ChatNotificationManager.getInstance();
        mIsAsyncTaskRunning = new AtomicBoolean(false);
        mRequestCode = 1;

        // Channels exist only from API 26; creating one whose id already exists updates it rather
        // than adding a second channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mSystemNotificationManager == null) {
                ClientLog.e(LOG_TAG, "cannot get NOTIFICATION_SERVICE");
                // Returning here skips only channel creation; every field above is already set.
                return;
            }
            String name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(name + " IM channel");
            channel.setShowBadge(true);
            mSystemNotificationManager.createNotificationChannel(channel);
        }
    }

    NotificationManager getSystemNotificationManager() {
        return mSystemNotificationManager;
    }

    void cancel(int notificationId) {
        ClientLog.d(LOG_TAG, "cancel notification with id=" + notificationId);
        mSystemNotificationManager.cancel(notificationId);
    }

    public void cancelAll() {
        ClientLog.d(LOG_TAG, "cancel all notifications");
        mSystemNotificationManager.cancelAll();
    }

    public void enableGSMTransfer() {
        mDialerNotificationManager.showGSMTransferNotification();
    }

    public void enableGSMHandover() {
        mDialerNotificationManager.showGSMHandoverNotification();
    }

    public void disableGSMTransfer() {
        mDialerNotificationManager.hideGSMTransferNotification();
    }

    public void disableGSMHandover() {
        mDialerNotificationManager.hideGSMHandoverNotification();
    }

    public void disableChatForJabberId(String jabberId) {
        mChatNotificationManager.disableForJabberId(jabberId);
    }

    public void enableChatForAll() {
        mChatNotificationManager.enableForAll();
    }

    public void enableChat() {
        mChatNotificationManager.enable();
    }

    public void disableChat() {
        mChatNotificationManager.disable();
    }

    public void setUnreadVoiceMails(int count, long latest) {
        mUMSNotificationManager.setUnreadVoiceMails(count, latest);
    }

    public void setUnreadFaxes(int count, long latest) {
        mUMSNotificationManager.setUnreadFaxes(count, latest);
    }

    private void rebuildAllNotifications() {
        ClientLog.d(LOG_TAG, "rebuildAllNotifications");

        // Cancelling comes first so that only what the sub-managers post next remains; the reverse
        // order would wipe the fresh notifications.
        cancelAll();

        mDialerNotificationManager.rebuild();
        mUMSNotificationManager.rebuild();
        mChatNotificationManager.rebuild();
    }

    public void onResume() {
        ClientLog.i(LOG_TAG, "onResume");
    }

    /**
     * Post-increment returns the current value, then bumps it, so calls yield 1, 2, 3 and so on.
     * Android matches PendingIntents without comparing extras, so distinct codes keep one
     * notification's intent from overwriting another's.
     */
    public int getRequestCode() {
        return mRequestCode++;
    }

    /**
     * Opens WelcomeScreen with an "action" extra, plus a "parent" extra only when parent is
     * non-null.
     */
    PendingIntent buildContentIntent(String action, String parent) {
        Intent intent = new Intent(MobileClientApp.getInstance(), WelcomeScreen.class);
        intent.putExtra("action", action);
        if (parent != null) {
            intent.putExtra("parent", parent);
        }
        // NO_HISTORY keeps the screen out of the back stack once left; SINGLE_TOP reuses it if it
        // is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(MobileClientApp.getInstance().getApplicationContext(), LocalNotificationManager.getInstance()
                .getRequestCode(), intent, AndroidSystem.addMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * create a PendingIntent that gets fired when user dismisses or swipes away the notification.
     *
     * @param extra
     *            bundle of extra parameters to store in the intent
     */
    PendingIntent buildDismissedIntent(Bundle extra) {
        Context context = MobileClientApp.getInstance().getApplicationContext();
        Intent dismissedIntent = new Intent(context, NotificationDismissedReceiver.class);
        // Keys come from NotificationDismissedReceiver's ARG_ constants, which that receiver reads
        // back.
        dismissedIntent.putExtras(extra);
        return PendingIntent.getBroadcast(context, getRequestCode(), dismissedIntent, AndroidSystem.addMutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
    }

    void startRebuildNotificationsAsync() {
        if (mIsAsyncTaskRunning.compareAndSet(false, true)) { // only start a new task if none is running already
            new RebuildNotificationsAsyncTask().execute();
        }
    }

    private static class RebuildNotificationsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * if app is in background, sleeps for 2 seconds and then rebuilds notifications i.e. removes old ones and processes current ones
         */
        @Override
        protected synchronized Boolean doInBackground(Void... oVoid) {
            if (AppUtility.appIsInBackground()) {
                try {
                    // If interrupted, this run skips the rebuild and only logs.
                    Thread.sleep(2000);
                    LocalNotificationManager.getInstance().rebuildAllNotifications();
                } catch (InterruptedException e) {
                    ClientLog.e(LOG_TAG, "RebuildNotificationAsyncTask: sleep interrupted");
                }
            }

            // Cleared on every path, including the foreground and interrupted cases, so a later
            // startRebuildNotificationsAsync can start a new task.
            LocalNotificationManager.getInstance().mIsAsyncTaskRunning.set(false);
            return true;
        }

    }

}
