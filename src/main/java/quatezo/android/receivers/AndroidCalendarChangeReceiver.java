/*
 * Reacts to each broadcast about Android calendar changes by rereading calendar events through the
 * app's calendar helper with the receiving context; it keeps no state and catches no exceptions.
 */
package quatezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quatezo.android.app.CalendarEvents;
import quatezo.android.app.ClientLog;

/**
 * This Broadcast Receiver to keep track of Android Calendar changes
 */

public class AndroidCalendarChangeReceiver extends BroadcastReceiver {

    private final String LOG_TAG = AndroidCalendarChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        ClientLog.d(LOG_TAG, "MAWI: onReceive");
        CalendarEvents.readCalendarEvent(context);
    }
}
