/*
 * Tracks unread voicemail and fax counts and shows one notification for each, cancelling it when
 * its count drops to zero. Counts come from a data listener registered in the constructor, which
 * rereads unseen counts from the call logs on each change, and from NotificationDismissedReceiver,
 * which resets them. Both paths go through setUnreadVoiceMails or setUnreadFaxes, which repost
 * only when the count changes, while rebuild reposts both regardless. Notifications go out through
 * LocalNotificationManager's system manager with its tap and dismiss PendingIntents.
 */
package quatezo.android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;

class UMSNotificationManager {

    private static final String LOG_TAG = "UMSNotificationManager";
    private static UMSNotificationManager sInstance;

    private int mUnreadVoiceMailCount;
    /**
     * Newest timestamp seen so far; it only grows and goes into the dismiss intent of the next
     * posted notification.
     */
    private long mLatestVoiceMailTimestamp;
    private int mUnreadFaxCount;
    private long mLatestFaxTimestamp;
    /**
     * One builder serves both kinds; each update sets the same seven fields, so nothing from a
     * voicemail post carries over into a fax post.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    public static UMSNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new UMSNotificationManager();
        }
        return sInstance;
    }

    private UMSNotificationManager() {
        mUnreadVoiceMailCount = 0;
        mLatestVoiceMailTimestamp = 0;
        mUnreadFaxCount = 0;
        mLatestFaxTimestamp = 0;

        // Only the channel constant is read: if this runs inside LocalNotificationManager's
        // constructor, calling its getInstance here would recurse.
        mNotificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(), LocalNotificationManager.CHANNEL_ID);

        Data.addListener(LOG_TAG, new MyDataChangeListener());
    }

    void rebuild() {
        updateVoiceMailNotification();
        updateFaxNotification();
    }

    void setUnreadVoiceMails(int count, long latest) {
        ClientLog.d(LOG_TAG, "setUnreadVoiceMails: count=" + count + " timestamp=" + latest);

        // The timestamp advances even when the count is unchanged. Example: from (0, 0), a call
        // with (3, 500) stores 500, sees 3 != 0 and posts; a later (0, 0) keeps 500 and cancels.
        if (latest > mLatestVoiceMailTimestamp) {
            mLatestVoiceMailTimestamp = latest;
        }

        if (count == mUnreadVoiceMailCount) { // no real change? don't do anything
            return;
        }

        mUnreadVoiceMailCount = count;
        updateVoiceMailNotification();
    }

    void setUnreadFaxes(int count, long latest) {
        ClientLog.d(LOG_TAG, "setUnreadFaxes: count=" + count + " timestamp=" + latest);

        if (latest > mLatestFaxTimestamp) {
            mLatestFaxTimestamp = latest;
        }

        if (count == mUnreadFaxCount) { // no real change? don't do anything
            return;
        }

        mUnreadFaxCount = count;
        updateFaxNotification();
    }

    /**
     * Sum of both counts, e.g. 2 voicemails and 1 fax give 3.
     */
    int getNotificationCount() {
        return mUnreadFaxCount + mUnreadVoiceMailCount;
    }

    private void updateVoiceMailNotification() {
        ClientLog.d(LOG_TAG, "updateVoiceMailNotification: unread=" + mUnreadVoiceMailCount);
        String tickerText;
        String contentText;

        // Nothing unread: the voicemail notification is removed and nothing is built.
        if (mUnreadVoiceMailCount == 0) {
            LocalNotificationManager.getInstance().cancel(LocalNotificationManager.VOICEMAIL_NOTIFICATION_ID);
            return;
        }

        Context appContext = MobileClientApp.getInstance();
        CharSequence contentTitle = appContext.getString(R.string.app_name);
        // A count of exactly one picks the singular strings; any other count picks the plural
        // ones, e.g. 3 gives "3 " followed by the plural content string.
        if (mUnreadVoiceMailCount == 1) {
            tickerText = appContext.getString(R.string.voicemail_notif_title_message);
            contentText = mUnreadVoiceMailCount + " " + appContext.getString(R.string.voicemail_notif_content_message);
        } else {
            tickerText = MobileClientApp.getInstance().getString(R.string.voicemail_notif_title_messages);
            contentText = mUnreadVoiceMailCount + " " + MobileClientApp.getInstance().getString(R.string.voicemail_notif_content_messages);
        }

        // The receiver stores this timestamp in UserInfo as the last voicemail dismissed.
        Bundle extra = new Bundle();
        extra.putLong(NotificationDismissedReceiver.ARG_VOICEMAIL_TIMESTAMP, mLatestVoiceMailTimestamp);
        PendingIntent pendingIntentDismissed = LocalNotificationManager.getInstance().buildDismissedIntent(extra);

        mNotificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify_vm)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("voicemail", null))
                .setOnlyAlertOnce(true)
                .setDeleteIntent(pendingIntentDismissed);

        // The fixed id replaces any earlier voicemail notification, and only-alert-once keeps an
        // update of one already shown silent.
        LocalNotificationManager.getInstance().getSystemNotificationManager().notify(LocalNotificationManager.VOICEMAIL_NOTIFICATION_ID, mNotificationBuilder.build());
    }


    /**
     * Mirrors updateVoiceMailNotification with the fax id, strings, icon, action and timestamp.
     */
    private void updateFaxNotification() {
        ClientLog.d(LOG_TAG, "updateFaxNotification: unread=" + mUnreadFaxCount);
        String tickerText;
        String contentText;

        if (mUnreadFaxCount == 0) {
            LocalNotificationManager.getInstance().cancel(LocalNotificationManager.FAX_NOTIFICATION_ID);
            return;
        }

        Context appContext = MobileClientApp.getInstance();
        CharSequence contentTitle = appContext.getString(R.string.app_name);
        if (mUnreadFaxCount == 1) {
            tickerText = appContext.getString(R.string.fax_notif_title_message);
            contentText = mUnreadFaxCount + " " + appContext.getString(R.string.fax_notif_content_message);
        } else {
            tickerText = MobileClientApp.getInstance().getString(R.string.fax_notif_title_messages);
            contentText = mUnreadFaxCount + " " + MobileClientApp.getInstance().getString(R.string.fax_notif_content_messages);
        }

        Bundle extra = new Bundle();
        extra.putLong(NotificationDismissedReceiver.ARG_FAX_TIMESTAMP, mLatestFaxTimestamp);
        PendingIntent pendingIntentDismissed = LocalNotificationManager.getInstance().buildDismissedIntent(extra);

        mNotificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notify_fax)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(tickerText)
                .setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("fax", null))
                .setOnlyAlertOnce(true)
                .setDeleteIntent(pendingIntentDismissed);

        LocalNotificationManager.getInstance().getSystemNotificationManager().notify(LocalNotificationManager.FAX_NOTIFICATION_ID,
                mNotificationBuilder.build());
    }

    /**
     * Faxes are set before voicemails; each setter skips the repost when its count is unchanged.
     */
    private void update() {
        setUnreadFaxes(Data.getCallLogs().getUnseenFaxCount(), Data.getCallLogs().newestTimestampFaxUnseen());
        setUnreadVoiceMails(Data.getCallLogs().getUnseenVoicemailCount(), Data.getCallLogs().newestTimestampVoicemailUnseen());
    }

    /**
     * Every callback funnels into update, so any UMS or call-log change rechecks both counts.
     */
    private class MyDataChangeListener extends GenericDataListener {
        @Override
        public void onUmsChange() {
            ClientLog.v(LOG_TAG, "onUmsChange");
            update();
        }

        @Override
        public void onCallLogsSeenChange() {
            ClientLog.v(LOG_TAG, "onCallLogsSeenChange");
            update();
        }

        @Override
        public void onCallLogsChange() {
            ClientLog.v(LOG_TAG, "onCallLogsChange");
            update();
        }
    }
}
