package quatezo.android.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.service.PalServiceListener;

public class CalendarEvents {
    private static final String LOG_TAG = "CalendarEvents";
    private static Timer mTimer;

    /**
     * Checks whether there is a calendar event currently and schedules the next event.
     */
    public static void readCalendarEvent(Context context) {

        // Both the server feature and the user's own setting must be on; otherwise nothing is
        // queried and any timer already scheduled keeps running.
        if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE") || !UserInfo.isCalendarEventPresence()) {
            ClientLog.d(LOG_TAG, "readCalendarEvent: no presence or not set");
            return;
        }

        String[] mProjection = {"calendar_id", "title", "duration", "dtstart", "dtend", "allDay"};
        Uri calUri = Uri.parse("content://com.android.calendar/events");
        ContentResolver cr = context.getContentResolver();

        /**
         * We query the system for all calendar events which end after the current time minus one day
         */
        long startTime = System.currentTimeMillis() - 24 * 3600 * 1000;
        // The selection takes the cutoff as a string argument; one day back keeps events that
        // ended within the last 24 hours, e.g. now=100000000 gives a cutoff of 13600000.
        String[] mSelectionArgs = {"" + startTime};
        ClientLog.e(LOG_TAG, "MAWI: readCalendarEvents that end later than " + mSelectionArgs[0]);

        Cursor cur = cr.query(calUri, mProjection, "(" + CalendarContract.Events.DTEND + " >= ?)", mSelectionArgs, null);

        if (cur == null) {
            ClientLog.e(LOG_TAG, "readCalendarEvent: cursor null");
            return;
        }

        cur.moveToFirst();
        // This is the row count, not a column count; the loop advances the cursor once per row.
        int columns = cur.getCount();
        boolean match = false; // true, if we have a current event

        long duration = 0;
        long next = 0;

        for (int i = 0; i < columns; i++) {
            String id = cur.getString(0);
            String title = cur.getString(1);
            long startL = 0;
            long endL = 0;
            String start = "<empty>", end = "<empty>";

            try {
                // A missing or non-numeric dtstart leaves startL at 0, so such an event counts as
                // already started if its end is still ahead.
                startL = Long.parseLong(cur.getString(3));
                start = getDate(startL);
            } catch (NumberFormatException ignored) {
            }

            try {
                // A missing or non-numeric dtend leaves endL at 0, which always fails the end
                // check below, so the event is skipped.
                endL = Long.parseLong(cur.getString(4));
                end = getDate(endL);
            } catch (NumberFormatException ignored) {
            }

            String allday = cur.getString(5);

            ClientLog.e(LOG_TAG, "MAWI: calendar event id=" + id + " " + title + " " + allday + " " + start + " " + end);
            ClientLog.e(LOG_TAG, "MAWI: now=" + System.currentTimeMillis() + " start=" + startL + " end=" + endL + " duration=" + cur.getString(2));

            // All-day events are never considered; allDay must be non-null here or equals throws.
            if (allday.equals("0") && System.currentTimeMillis() <= endL) {

                /**
                 * For running and later events so we can determine the state change-over when a new
                 * event comes afterwards.
                 */
                if (System.currentTimeMillis() >= startL) {
                    // Remaining time of the running event in ms, e.g. end at 5000 and now at 2000
                    // gives 3000. With several overlapping events the last row read wins.
                    duration = endL - System.currentTimeMillis();
                    match = true;
                    ClientLog.e(LOG_TAG, "MAWI: ------- MATCH calendar event! ------- duration=" + duration);

                } else {
                    // Keeps the earliest future start seen so far; 0 means none found yet.
                    if (next == 0 || next > startL) next = startL;
                }
            }
            cur.moveToNext();
        }
        cur.close();

        /**
         * Schedule Timer for next event
         */
        if (next != 0) {
            ClientLog.e(LOG_TAG, "MAWI: schedule next calendar event at " + next);
            // Only one timer may be pending, so an earlier schedule is cancelled before a new one
            // replaces it.
            if (mTimer != null) mTimer.cancel();
            mTimer = new Timer();

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ClientLog.e(LOG_TAG, "MAWI: calendar event: timer elapsed!");
                    // When the timer fires, the whole check runs again, which sets presence and
                    // schedules the event after it.
                    CalendarEvents.readCalendarEvent(MobileClientApp.getInstance().getBaseContext());
                }

            }, new Date(next));
        }

        // A running event wins over a later one: the just-scheduled timer is cancelled, so no
        // later start is tracked while an event runs.
        if (match) {
            /**
             * Cancel timer which is not required, as we are already in the calendar event's time.
             */
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            setPresenceState(duration);
        }
    }

	/**
	 * Applies the configured calendar activity as the user's own presence; does nothing if that
	 * activity has no known state.
	 */
	public static void setPresenceState(long duration) {
		String activity = UserInfo.getCalendarEventPresenceActivity();
		ClientLog.i(LOG_TAG, "MAWI: setPresenceState activity=" + activity + " duration=" + duration);
		RichPresenceState state = Data.getRichPresenceState(activity);
		if (state != null) {
			/**
			 * Set in UserInfo the new Calendar state
			 */
			UserInfo.setPresenceState(activity);

			/**
			 * Set the new PresenceState
			 */
			PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(UserInfo.getUserId());
			if (presenceInfo != null) {
				/**
				 * Update CFU and activity
				 */
				presenceInfo.setActivity(state.activity);
				// The call forward target is published only when the state has forwarding active;
				// otherwise it is cleared with an empty string.
				presenceInfo.setCFUTarget(state.cfuIsActive ? state.cfuTarget : "");

                /**
                 * For the user's own state we use the duration from the calendar event
                 */
                state.duration = duration;
				Data.getPresence().addPresenceUser(presenceInfo);

				ClientLog.e(LOG_TAG, "MAWI onClick: cfuIsActive=" + state.cfuIsActive + " cfuTarget=" + state.cfuTarget);
			}

			// Send changes to the server
			MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
		}
	}

	/**
	 * Formats milliseconds in the device time zone with a 12-hour clock and AM/PM marker, for log
	 * output only.
	 */
	public static String getDate(long milliSeconds) {
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");

		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}
}
