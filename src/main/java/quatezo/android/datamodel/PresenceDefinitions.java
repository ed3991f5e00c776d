/*
 * Maps presence activity keys such as "ONLINE" or "VACATION" to their display data: a label string
 * resource, an icon, a coloured circle, a colour and an optional call-forwarding target key, plus
 * flags that steer behaviour. A single static table is filled once when the class loads, and no
 * shown code changes it afterwards, so each lookup is a plain map read. When a drawable, circle,
 * colour or label is asked for with a key missing from the table, the static helpers fall back to
 * the UNKNOWN entry. The flag queries instead return false for such keys. Resource ids become real
 * drawables, strings and colours only when the instance getters run.
 */
package quatezo.android.datamodel;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.EnumSet;
import java.util.HashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;

public class PresenceDefinitions {

    static final String LOG_TAG = PresenceDefinitions.class.getSimpleName();

    /**
     * These strings double as the table keys, so a caller's activity must match one of them
     * exactly, case included, or it is handled as unknown.
     */
    public static final String ACTIVITY_ONLINE = "ONLINE";
    public static final String ACTIVITY_AWAY = "AWAY";
    public static final String ACTIVITY_OUT_OF_OFFICE = "OUT_OF_OFFICE";
    public static final String ACTIVITY_BUSY = "BUSY";
    public static final String ACTIVITY_DND = "DND";
    public static final String ACTIVITY_VACATION = "VACATION";
    public static final String ACTIVITY_RINGING = "RINGING";
    public static final String ACTIVITY_OFFLINE = "OFFLINE";
    public static final String ACTIVITY_HOME_OFFICE = "HOME_OFFICE";
    public static final String ACTIVITY_ILLNESS = "ILLNESS";
    public static final String ACTIVITY_LUNCH = "LUNCH";
    public static final String ACTIVITY_MEETING = "MEETING";
    public static final String ACTIVITY_UNKNOWN = "UNKNOWN";
    public static final String ACTIVITY_TEAMS = "TEAMS";

    /**
     * Keyed by the ACTIVITY_ constants and filled in the static block below; the instances stored
     * here are shared by every caller.
     */
    private static final HashMap<String, PresenceDefinitions> sMap;
    /**
     * Null for ONLINE, BUSY, RINGING, OFFLINE and UNKNOWN, so getCfuTargetTag returns null for
     * those keys rather than building a tag.
     */
    private String cfuTargetKey;
    /**
     * drawable, circleDrawable, description and color hold resource ids, not resolved values; the
     * getters resolve them again on each call.
     */
    private int drawable;
    private int circleDrawable;
    private int description;
    private int color;
    private EnumSet<Flags> flags;

    /**
     * HIDE_CALLSTATES, HAS_END_DATE and TEAMS are read by the three flag queries; DEFAULT is set
     * on every entry except TEAMS and is not read in this class.
     */
    private enum Flags {
        DEFAULT,
        HIDE_CALLSTATES,
        HAS_END_DATE,
        TEAMS
    }

    static {
        sMap = new HashMap<>();
        sMap.put(ACTIVITY_ONLINE, new PresenceDefinitions(R.string.contact_presence_state_online, R.drawable.rp_available, R.drawable.presence_circle_green, R.color.contacts_presence_status_green, null, EnumSet.of(Flags.DEFAULT)));
        sMap.put(ACTIVITY_HOME_OFFICE, new PresenceDefinitions(R.string.contact_presence_state_home_office, R.drawable.rp_home_office, R.drawable.presence_circle_green, R.color.contacts_presence_status_green, "homeOfficeTarget", EnumSet.of(Flags.DEFAULT)));
        sMap.put(ACTIVITY_LUNCH, new PresenceDefinitions(R.string.contact_presence_state_lunch, R.drawable.rp_lunch, R.drawable.presence_circle_yellow, R.color.contacts_presence_status_yellow, "lunchTarget", EnumSet.of(Flags.DEFAULT)));
        sMap.put(ACTIVITY_AWAY, new PresenceDefinitions(R.string.contact_presence_state_away, R.drawable.rp_away, R.drawable.presence_circle_yellow, R.color.contacts_presence_status_yellow, "awayTarget", EnumSet.of(Flags.DEFAULT)));
        sMap.put(ACTIVITY_OUT_OF_OFFICE, new PresenceDefinitions(R.string.contact_presence_state_out_of_office, R.drawable.rp_out_of_office, R.drawable.presence_circle_yellow, R.color.contacts_presence_status_yellow, "outOfOfficeTarget", EnumSet.of(Flags.DEFAULT)));
        // MEETING, DND, ILLNESS and VACATION carry HIDE_CALLSTATES; BUSY is also red but lacks the
        // flag, so isHideCallstates("BUSY") is false.
        sMap.put(ACTIVITY_MEETING, new PresenceDefinitions(R.string.contact_presence_state_meeting, R.drawable.rp_meeting, R.drawable.presence_circle_red, R.color.contacts_presence_status_red, "meetingTarget", EnumSet.of(Flags.DEFAULT, Flags.HIDE_CALLSTATES)));
        sMap.put(ACTIVITY_DND, new PresenceDefinitions(R.string.contact_presence_state_dnd, R.drawable.rp_dnd, R.drawable.presence_circle_red, R.color.contacts_presence_status_red, "dndTarget", EnumSet.of(Flags.DEFAULT, Flags.HIDE_CALLSTATES)));
        // ILLNESS and VACATION also carry HAS_END_DATE, which makes RichPresenceState treat its
        // duration as an absolute end date instead of a relative time.
        sMap.put(ACTIVITY_ILLNESS, new PresenceDefinitions(R.string.contact_presence_state_illness, R.drawable.rp_illness, R.drawable.presence_circle_red, R.color.contacts_presence_status_red, "illnessTarget", EnumSet.of(Flags.DEFAULT, Flags.HIDE_CALLSTATES, Flags.HAS_END_DATE)));
        sMap.put(ACTIVITY_VACATION, new PresenceDefinitions(R.string.contact_presence_state_vacation, R.drawable.rp_vacation, R.drawable.presence_circle_red, R.color.contacts_presence_status_red, "vacationTarget", EnumSet.of(Flags.DEFAULT, Flags.HIDE_CALLSTATES, Flags.HAS_END_DATE)));
        sMap.put(ACTIVITY_BUSY, new PresenceDefinitions(R.string.contact_presence_state_busy, R.drawable.rp_in_a_call, R.drawable.presence_circle_red, R.color.contacts_presence_status_red, null, EnumSet.of(Flags.DEFAULT)));
        sMap.put(ACTIVITY_RINGING, new PresenceDefinitions(R.string.contact_presence_state_ringing, R.drawable.rp_ringing, R.drawable.presence_circle_yellow, R.color.contacts_presence_status_yellow, null, EnumSet.of(Flags.DEFAULT)));
        sMap.put(ACTIVITY_OFFLINE, new PresenceDefinitions(R.string.contact_presence_state_offline, R.drawable.rp_offline, R.drawable.presence_circle_grey, R.color.contacts_presence_status_grey, null, EnumSet.of(Flags.DEFAULT)));
        // UNKNOWN reuses the offline label and icon but gets a white circle and colour; the static
        // lookups fall back to this entry, so without it they would throw on an unknown key.
        sMap.put(ACTIVITY_UNKNOWN, new PresenceDefinitions(R.string.contact_presence_state_offline, R.drawable.rp_offline, R.drawable.presence_circle_white, R.color.contacts_presence_status_white, null, EnumSet.of(Flags.DEFAULT)));
        // TEAMS carries only the TEAMS flag, so isHideCallstates and hasEndDate answer false for
        // it while isTeams answers true.
        sMap.put(ACTIVITY_TEAMS, new PresenceDefinitions(R.string.contact_presence_state_teams, R.drawable.rp_teams, R.drawable.presence_circle_violett, R.color.contacts_presence_status_violett, "meetingInACallTarget", EnumSet.of(Flags.TEAMS)));
    }

    public PresenceDefinitions(int description_, int drawable_, int circleDrawable_, int color_, String cfuTarget, EnumSet<Flags> flags_) {
        this.description = description_;
        this.drawable = drawable_;
        this.circleDrawable = circleDrawable_;
        this.color = color_;
        this.cfuTargetKey = cfuTarget;
        this.flags = flags_;
    }

    /**
     * Returns null for a key not in the table; unlike the static helpers below, no fallback to
     * UNKNOWN happens here.
     */
    public static PresenceDefinitions get(String activity) {
        return sMap.get(activity);
    }

    public static Drawable getDrawable(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (null == def) {
            if (activity.equals(ACTIVITY_TEAMS)) {
                return ResourcesCompat.getDrawable(MobileClientApp.getInstance().getResources(), R.drawable.rp_teams, null);
            } else {
                ClientLog.e(LOG_TAG, "getDrawable for unknown activity=" + activity);
                // An unmatched key is logged and then drawn with the UNKNOWN entry's offline icon.
                def = sMap.get(ACTIVITY_UNKNOWN);
            }
        }
        return def.getDrawable();
    }

    /**
     * Loads the icon through the application's resources on every call, with no theme applied.
     */
    public Drawable getDrawable() {
        return ResourcesCompat.getDrawable(MobileClientApp.getInstance().getResources(), drawable, null);
    }

    /**
     * Same lookup and fallback as getDrawable, but returns the raw resource id so the caller
     * resolves it.
     */
    public static int getCircleDrawable(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (null == def) {
            ClientLog.e(LOG_TAG, "getCircleDrawable for unknown activity=" + activity);
            def = sMap.get(ACTIVITY_UNKNOWN);
        }
        return def.getCircleDrawable();
    }

    public int getCircleDrawable() {
        return circleDrawable;
    }

    public static String getDescription(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (null == def) {
            ClientLog.e(LOG_TAG, "getDescription for unknown activity=" + activity);
            def = sMap.get(ACTIVITY_UNKNOWN);
        }
        return def.getDescription();
    }


    /**
     * Resolves the label against the application's resources on every call, so it follows the
     * current locale.
     */
    public String getDescription() {
        return MobileClientApp.getInstance().getResources().getString(description);
    }

    public static int getColor(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (null == def) {
            ClientLog.e(LOG_TAG, "getColor for unknown activity=" + activity);
            def = sMap.get(ACTIVITY_UNKNOWN);
        }
        return def.getColor();
    }

    /**
     * Uses the context from Data.getContext(), not the application instance, and returns a
     * resolved colour int rather than the resource id.
     */
    public int getColor() {
        return ContextCompat.getColor(Data.getContext(), color);
    }

    public static boolean isHideCallstates(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        // Unknown keys are logged and answered with false instead of using the UNKNOWN entry; the
        // same holds for hasEndDate and isTeams.
        if (null == def) {
            ClientLog.e(LOG_TAG, "isHideCallstates for unknown activity=" + activity);
            return false;
        }
        return def.flags.contains(Flags.HIDE_CALLSTATES);
    }

    public static boolean hasEndDate(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (null == def) {
            ClientLog.e(LOG_TAG, "hasEndDate for unknown activity=" + activity);
            return false;
        }
        return def.flags.contains(Flags.HAS_END_DATE);
    }

    public static boolean isTeams(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (null == def) {
            ClientLog.e(LOG_TAG, "isTeams for unknown activity=" + activity);
            return false;
        }
        return def.flags.contains(Flags.TEAMS);
    }

    /**
     * Example: "VACATION" gives "vacationTarget" from the table, "ONLINE" gives null, and a key
     * missing from the table such as "CUSTOM" gives "customTarget" through the branch below.
     */
    static public String getCfuTargetTag(String activity) {
        PresenceDefinitions def = sMap.get(activity);

        if (def == null) {
            // For all unknown activities, just build a CFU tag of the form "<activity>Target"
            return activity.toLowerCase() + "Target";
        }
        return def.cfuTargetKey;
    }
}
