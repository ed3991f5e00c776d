package quatezo.android.datamodel;

import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A user-selectable presence state. refActivity ties a custom, labelled state to one of the
 * PresenceDefinitions activities, and that activity decides icon, colour and flags.
 */
public class RichPresenceState {
    static final String LOG_TAG = RichPresenceState.class.getSimpleName();

    /**
     * The general presence state, one of "ONLINE", "AWAY", "BUSY", "DND", "VACATION", "RINGING", "OFFLINE", "HOME_OFFICE", "ILLNESS", "LUNCH", "MEETING", "OUT_OF_OFFICE".
     */
    public String activity = "";
    /**
     * If true, the user is available, if not, the available checkbox in the Android Client should be set to false and disabled.
     */
    public boolean isAvailable = false;
    /**
     * The label the user set for the selected state.
     */
    public String label = "";
    /**
     * The name/uri of the cfu target call forwarding destination that will be switched on.
     */
    public String cfuTarget = "";
    /**
     * true, if call forwarding is active when the user shall enter this state.
     */
    public boolean cfuIsActive = false;
    /**
     * How long to keep the current selected state in milliseconds, or the end date for end-date activities; 0 indicates "forever"
     */
    public long duration = 0;
    /**
     * For activities VACATION and ILLNESS there is a special behaviour as these are typically longer-term activities
     */
    private String refActivity = "";

    public RichPresenceState(String activity) {
        this.activity = activity;
    }

    public void setRefActivity(String ref) {
        refActivity = ref;
    }

    /**
     * An empty refActivity means the state is itself a base activity.
     */
    public String getRefActivity() {
        return refActivity.length() == 0 ? activity : refActivity;
    }

    /**
     * A state is custom only when it names a base activity different from its own.
     */
    public boolean isCustomActivity() {
        return refActivity.length() > 0 && !refActivity.equals(activity);
    }

    public boolean isEndDateActivity() {
        String tag = getRefActivity();

        return PresenceDefinitions.hasEndDate(tag);
    }

    public boolean isTeamsActivity() {
        return PresenceDefinitions.isTeams(getRefActivity());
    }

    public boolean isRedActivity() {
        return PresenceDefinitions.isHideCallstates(getRefActivity());
    }

    /**
     * Returns 0 for "forever", otherwise an absolute epoch time in milliseconds. For end-date
     * activities whose date has passed it resets duration to 0 as a side effect.
     */
    public long calculateValidUntil() {
        if (duration == 0) {
            return 0;
        }

        long now = System.currentTimeMillis();
        GregorianCalendar gc = new GregorianCalendar();
        TimeZone tz = gc.getTimeZone();
        // The raw offset ignores daylight saving, so while DST is in effect the end date can be
        // off by the DST shift.
        long tzOffset = tz.getRawOffset();

        if (isEndDateActivity()) {
            // For end-date activities the duration is an end date set to 00:00 in local timezone, not a relative time

            if (duration < now + tzOffset) {
                // Duration in the past
                duration = 0;
                return 0;
            }
            // The stored end date is local midnight encoded as UTC millis; subtracting the offset
            // turns it into epoch time, e.g. +1h offset gives 23:00 UTC the day before.
            return duration - tzOffset;
        } else {
            return now + duration;
        }
    }

    /**
     * End-date activities show a date, and an empty string once the date has passed. Other
     * activities show hours and minutes within one day, rounded up to five minutes.
     */
    public String displayDuration() {
        if (isEndDateActivity()) {
            long until = calculateValidUntil();

            if (until == 0)
                return "";
            // "yyy" still prints the full year in SimpleDateFormat.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyy");
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(until);
            return sdf.format(calendar.getTime());
        }

        // Whole days are dropped by the % 24, e.g. 26h 3min shows as "2hr5min".
        int minutes = (int) ((duration / (1000 * 60)) % 60);
        int hours = (int) ((duration / (1000 * 60 * 60)) % 24);

        // round up
        if (minutes % 5 != 0) {
            minutes = minutes + (5 - (minutes % 5));
            // 56 to 59 minutes rounds up to the next full hour, e.g. 1h58 gives "2hr".
            if (minutes == 60) {
                minutes = 0;
                hours++;
            }
        }

        String display = "";

        if (hours > 0) {
            display += hours;
            display += "hr";
        }
        if (minutes > 0) {
            if (display.length() > 0) {
                display += "";
            }
            display += minutes;
            display += "min";
        }

        return display;
    }

    public Drawable getDrawable() {
        return PresenceDefinitions.getDrawable(getRefActivity());
    }

    public int getCircleDrawable() {
        return PresenceDefinitions.getCircleDrawable(getRefActivity());
    }

    public int getColor() {
        return PresenceDefinitions.getColor(getRefActivity());
    }

    /**
     * A non-empty user label takes precedence over the localized text of the base activity.
     */
    public String getDescription() {
        if (label.length() > 0) {
            return label;
        }

        return PresenceDefinitions.getDescription(getRefActivity());
    }
}
