/*
 * Keeps three system notifications under fixed ids: 5 for missed calls, 6 for GSM handover and 7
 * for GSM transfer. Visibility flags let rebuild repost the handover and transfer notifications,
 * and the last posted missed-call count and dismiss timestamp let an update skip reposting when
 * nothing changed. A data listener registered in the constructor recomputes missed calls on every
 * call-log change. getNotificationCount exposes the stored missed count, which the chat manager
 * adds to the UMS count to decide whether to cancel all notifications.
 */
package quatezo.android.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;

class DialerNotificationManager {
    private static final String LOG_TAG = "DialerNotificationManager";
    private boolean mIsGSMHandoverVisible = false;
    private boolean mIsGSMTransferVisible = false;
    /**
     * Holds the value computed by the last update that did not return early, including values of
     * zero or less after the notification was cancelled.
     */
    private int mMissedCallsCount = 0;
    /**
     * The dismiss timestamp used by that update; a new dismissal changes it and forces a repost
     * even if the count is the same.
     */
    private long mMissedCallsSince = 0;

    /**
     * Used only for the missed-call notification; handover and transfer build a new builder on
     * each call.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    private static DialerNotificationManager sInstance;

    public static DialerNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new DialerNotificationManager();
        }
        return sInstance;
    }

    private DialerNotificationManager() {
        mNotificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(), "default");
        // Registered when the instance is first created, so call-log events are handled from the
        // first getInstance call onwards.
        Data.addListener(LOG_TAG, new MyDataChangeListener());
    }

    void showGSMHandoverNotification() {
        // The flag is set but not checked here, so each call posts the notification again.
        mIsGSMHandoverVisible = true;
        ClientLog.i(LOG_TAG, "showGSMHandoverNotification");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(), "default")
                .setSmallIcon(R.drawable.handover).setContentTitle(
                        MobileClientApp.getInstance().getText(R.string.handover_gsm_call)).setContentText(
                        MobileClientApp.getInstance().getText(R.string.handover_gsm_call_helptext)).setTicker(
                        MobileClientApp.getInstance().getString(R.string.dialer_menu_handover)).setContentIntent(
                        LocalNotificationManager.getInstance().buildContentIntent("GSMHandover", null));
        LocalNotificationManager.getInstance().getSystemNotificationManager().notify(6, notificationBuilder.build());
    }

    void hideGSMHandoverNotification() {
        // Cancels only when the flag says it was shown.
        if(mIsGSMHandoverVisible){
            ClientLog.i(LOG_TAG, "hideGSMHandoverNotification");
            LocalNotificationManager.getInstance().cancel(6);
            mIsGSMHandoverVisible = false;
        }
    }

    void hideGSMTransferNotification() {
        ClientLog.i(LOG_TAG, "hideGSMTransferNotification");
        // Cancels whether or not it was shown and clears the flag.
        LocalNotificationManager.getInstance().cancel(7);
        mIsGSMTransferVisible = false;
    }

    void showGSMTransferNotification() {
        // The flag keeps a repeat call from posting the notification again, so rebuild clears
        // the flag before calling here.
        if (mIsGSMTransferVisible) {
            return;
        }
        mIsGSMTransferVisible = true;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(), "default")
                .setSmallIcon(R.drawable.transfer).setContentTitle(
                        MobileClientApp.getInstance().getText(R.string.transfer_gsm_call)).setContentText(
                        MobileClientApp.getInstance().getText(R.string.transfer_gsm_call_helptext)).setTicker(
                        MobileClientApp.getInstance().getString(R.string.dialer_menu_transfer)).setContentIntent(
                        LocalNotificationManager.getInstance().buildContentIntent("GSMTransfer", "InCallScreen"));
        LocalNotificationManager.getInstance().getSystemNotificationManager().notify(7, notificationBuilder.build());
    }
    
    void rebuild(){
        // Handover is reposted directly; the transfer flag must be cleared first, otherwise the
        // guard in showGSMTransferNotification would return at once.
        if(mIsGSMHandoverVisible){
            showGSMHandoverNotification();
        }
        if(mIsGSMTransferVisible){
            mIsGSMTransferVisible = false;
            showGSMTransferNotification();
        }
        // If count and timestamp match the last update, this returns early and the missed-call
        // notification is not reposted.
        updateMissedCallNotification();
    }

    private void updateMissedCallNotification() {
        NotificationManager nm = LocalNotificationManager.getInstance().getSystemNotificationManager();
        long timestampLastClearAll = UserInfo.getLastMissedCallDismissed();
        // Counts unseen call-log entries newer than the last time the missed-call notification was
        // dismissed.
        int missedCalls = Data.getCallLogs().getUnseenCountAfter(timestampLastClearAll);
        ClientLog.i(LOG_TAG, "missedCallCount=" + missedCalls + " timestamp=" + timestampLastClearAll + " size=" + Data.getCallLogs().size());

        // Remove non-call missed calls
        missedCalls = missedCalls - Data.getCallLogs().getUnseenFaxCount() - Data.getCallLogs().getUnseenVoicemailCount();

        ClientLog.i(LOG_TAG, "updateMissedCallNotification: missedCallCount=" + missedCalls);
        // Fax and voicemail counts are subtracted just above: 5 unseen entries with 1 fax and 2
        // voicemails give 2 missed calls.
        if (missedCalls > 0) {
            // Skipping an unchanged state keeps the notification from alerting again.
            if (missedCalls == mMissedCallsCount && timestampLastClearAll == mMissedCallsSince) {
                ClientLog.d(LOG_TAG, "updateMissedCallNotification: no change");
                return;
            }

            String strTitle = MobileClientApp.getInstance().getString(R.string.app_name);
            String strText;
            // For a single call the text names the caller of the first unseen entry, or the
            // unknown-caller string if there is none.
            if (missedCalls == 1) {
                CallLog cl = Data.getCallLogs().getFirstUnseen();
                String strCaller;
                if (cl == null) {
                    strCaller = MobileClientApp.getInstance().getString(R.string.calllog_unknown);
                } else {
                    strCaller = cl.getContactName();
                }
                strText = MobileClientApp.getInstance().getString(R.string.missedcall_notif_ticker_message) + " " + strCaller;
            } else {
                MobileClientApp.getInstance().getString(R.string.missedcall_notif_ticker_messages);
                strText = missedCalls + " " + MobileClientApp.getInstance().getString(R.string.missedcall_notif_content_messages);
            }
            // The default color with 1800 ms on and 500 ms off; when AppUtility's device check is
            // true, red with 10000 ms on and 200 ms off.
            int notificationColor = Color.argb(0xFF, 0xFF, 0x8c, 0);
            int lightOn = 1800;
            int lightOff = 500;
            if (AppUtility.isGrandstream()) {
                notificationColor = Color.argb(0xFF, 0xFF, 0, 0);
                lightOn = 10000;
                lightOff = 200;
            }

            Bundle b = new Bundle();
            // The dismiss intent carries the newest unseen timestamp at posting time, so a
            // dismissal covers exactly the calls that were shown.
            b.putLong(NotificationDismissedReceiver.ARG_MISSED_TIMESTAMP, Data.getCallLogs().newestTimestampUnseen());
            PendingIntent pendingIntentDismiss = LocalNotificationManager.getInstance().buildDismissedIntent(b);

            mNotificationBuilder.setSmallIcon(R.drawable.dial).setContentTitle(strTitle).setContentText(strText).setLights(
                    notificationColor, lightOn, lightOff).setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setDeleteIntent(
                    pendingIntentDismiss).setOnlyAlertOnce(true).setContentIntent(LocalNotificationManager.getInstance().buildContentIntent("missedCall", null));

            nm.notify(5, mNotificationBuilder.build());
        } else {
            nm.cancel(5);
        }
        
        // Stored after posting and after cancelling alike, so the next identical positive count is
        // skipped.
        mMissedCallsCount = missedCalls;
        mMissedCallsSince = timestampLastClearAll;

    }

    /**
     * Read by the chat manager; it returns the stored missed count, not a count of posted
     * notifications.
     */
    int getNotificationCount() {
        return mMissedCallsCount;
    }

    private class MyDataChangeListener extends GenericDataListener {
        @Override
        public void onCallLogsSeenChange() {
            ClientLog.v(LOG_TAG, "onCallLogsSeenChange");
            // Both seen-state changes and call-log changes go through the same recomputation.
            updateMissedCallNotification();
        }

        @Override
        public void onCallLogsChange() {
            ClientLog.v(LOG_TAG, "onCallLogsChange");
            updateMissedCallNotification();
        }
    }
}
