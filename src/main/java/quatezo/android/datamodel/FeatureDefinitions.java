/*
 * Static table mapping server feature names to Android resource ids: a name string, a help text
 * and three drawables for the on, off and offline states. The table is filled once in a static
 * initializer and never changed. get() is the only lookup: it swaps CENTRALDND for the client-mode
 * entry when UserInfo reports client DND mode and falls back to the UNKNOWN entry for names not in
 * the table.
 */
package quatezo.android.datamodel;

import java.util.HashMap;

import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;

public class FeatureDefinitions {

    final static String LOG_TAG = FeatureDefinitions.class.getSimpleName();

    /**
     * Key of the fallback entry; a feature that is actually named UNKNOWN maps to it as well.
     */
    final static String UNKNOWN = "UNKNOWN";
    /**
     * Key that get() substitutes for CENTRALDND in client DND mode.
     */
    final static String CENTRALDND_CLIENT_MODE = "CENTRALDND_CLIENT_MODE";

    /**
     * Written only in the static initializer; class initialization finishes before any static
     * method runs, so every later read sees the complete table.
     */
    private static final HashMap<String, FeatureDefinitions> sMap;
    static {
        sMap = new HashMap<>();
        // Keys match case-sensitively, so call_forward_busy in lower case falls back to UNKNOWN;
        // some entries share drawables, such as the business number and unconditional forwards, or
        // the callback and service numbers.
        sMap.put("CALL_FORWARD_BUSINESS_NUMBER", new FeatureDefinitions(R.string.feature_call_forward_business_number,
                R.string.feature_call_forward_business_number_helptext,
                R.drawable.featurepanel_cfu_active, R.drawable.featurepanel_cfu, R.drawable.featurepanel_cfu_offline));
        sMap.put("CALL_FORWARD_BUSY", new FeatureDefinitions(R.string.feature_call_forward_busy,
                R.string.feature_call_forward_busy_helptext,
                R.drawable.featurepanel_cfb_active, R.drawable.featurepanel_cfb, R.drawable.featurepanel_cfb_offline));
        sMap.put("CALL_FORWARD_NOT_REACHABLE", new FeatureDefinitions(R.string.feature_call_forward_not_reachable,
                R.string.feature_call_forward_not_reachable_helptext,
                R.drawable.featurepanel_cfnr_active, R.drawable.featurepanel_cfnr, R.drawable.featurepanel_cfnr_offline));
        sMap.put("CALL_FORWARD_SELECTIVE", new FeatureDefinitions(R.string.feature_call_forward_selective,
                R.string.feature_call_forward_selective,
                R.drawable.featurepanel_cfse_active, R.drawable.featurepanel_cfse, R.drawable.featurepanel_cfse_offline));
        sMap.put("CALL_FORWARD_UNCONDITIONAL", new FeatureDefinitions(R.string.feature_call_forward_unconditional,
                R.string.feature_call_forward_unconditional_helptext,
                R.drawable.featurepanel_cfu_active, R.drawable.featurepanel_cfu, R.drawable.featurepanel_cfu_offline));
        sMap.put("MS_365_PRESENCE", new FeatureDefinitions(R.string.feature_call_forward_busy,
                R.string.feature_call_forward_busy_helptext,
                R.drawable.featurepanel_teams_active, R.drawable.featurepanel_teams, R.drawable.featurepanel_teams));
        sMap.put("PARALLEL_RINGING", new FeatureDefinitions(R.string.feature_parallel_ringing,
                R.string.feature_parallel_ringing_helptext,
                R.drawable.featurepanel_prng_active, R.drawable.featurepanel_prng, R.drawable.featurepanel_prng_offline));
        sMap.put("CALL_BACK_NUMBER", new FeatureDefinitions(R.string.feature_callback_number,
                R.string.feature_callback_number_helptext,
                R.drawable.featurepanel_callback_active, R.drawable.featurepanel_callback, R.drawable.featurepanel_callback_offline));
        sMap.put("SERVICE_NUMBER", new FeatureDefinitions(R.string.feature_service_number,
                R.string.feature_service_number_helptext,
                R.drawable.featurepanel_callback_active, R.drawable.featurepanel_callback, R.drawable.featurepanel_callback_offline));
        sMap.put("CALLING_LINE_IDENTIFICATION_RESTRICTION", new FeatureDefinitions(R.string.feature_calling_line_identification_restriction,
                R.string.feature_calling_line_identification_restriction_helptext,
                R.drawable.featurepanel_clir_active, R.drawable.featurepanel_clir, R.drawable.featurepanel_clir_offline));
        // Used only while UserInfo.isDndModeClient() is false; otherwise get() returns the entry
        // below.
        sMap.put("CENTRALDND", new FeatureDefinitions(R.string.feature_centraldnd,
                R.string.feature_centraldnd_helptext,
                R.drawable.featurepanel_dnd_active, R.drawable.featurepanel_dnd, R.drawable.featurepanel_dnd_offline));
        sMap.put(CENTRALDND_CLIENT_MODE, new FeatureDefinitions(R.string.feature_client_dnd,
                R.string.feature_client_dnd_helptext,
                R.drawable.featurepanel_cdnd_active, R.drawable.featurepanel_cdnd, R.drawable.featurepanel_cdnd_offline));

        sMap.put("CALL_COMPLETION_NOT_REACHABLE", new FeatureDefinitions(R.string.feature_call_completion_not_reachable,
                R.string.feature_call_completion_not_reachable_helptext,
                R.drawable.featurepanel_ccnr_active, R.drawable.featurepanel_ccnr, R.drawable.featurepanel_ccnr_offline));
        sMap.put("CALL_COMPLETION_BUSY_SUBSCRIBER", new FeatureDefinitions(R.string.feature_call_completion_busy_subscriber,
                R.string.feature_call_completion_busy_subscriber_helptext,
                R.drawable.featurepanel_ccbs_active, R.drawable.featurepanel_ccbs, R.drawable.featurepanel_ccbs_offline));
        sMap.put("CALL_QUEUE", new FeatureDefinitions(R.string.feature_call_queuing,
                R.string.feature_call_queue_helptext,
                R.drawable.featurepanel_cq_active, R.drawable.featurepanel_cq, R.drawable.featurepanel_cq_offline));
        sMap.put("NIGHT_MODE", new FeatureDefinitions(R.string.feature_night_mode ,
                R.string.feature_night_mode_helptext,
                R.drawable.featurepanel_nm_active, R.drawable.featurepanel_nm, R.drawable.featurepanel_nm_offline));

        // get() depends on this entry: without it, unknown names would return null and every
        // Feature resource getter would throw NullPointerException.
        sMap.put(UNKNOWN, new FeatureDefinitions(R.string.calllog_unknown, R.string.calllog_unknown,
                    R.drawable.chat_file_error, R.drawable.chat_file_error, R.drawable.chat_file_error));
    }

    private final int name;
    private final int description;
    private final int drawable_off;
    private final int drawable_on;
    private final int drawable_offline;

    /**
     * Arguments come in the order on, off, offline, unlike the field declarations; since all are
     * ints, swapping two would silently swap the icons shown.
     */
    public FeatureDefinitions(int _name, int _description,
                              int _drawable_on, int _drawable_off, int _drawable_offline) {
        name = _name;
        description = _description;
        drawable_on = _drawable_on;
        drawable_off = _drawable_off;
        drawable_offline = _drawable_offline;
    }

    public static FeatureDefinitions get(String featurename) {
        // Only this check ignores case: "centraldnd" in client mode becomes the client entry, but
        // outside client mode it fails the case-sensitive lookup and gets UNKNOWN. A null name
        // throws here.
        if(featurename.equalsIgnoreCase("CENTRALDND") && UserInfo.isDndModeClient())
            featurename = CENTRALDND_CLIENT_MODE;
        FeatureDefinitions featurecode = sMap.get(featurename);
        // Any name missing from the table gets the UNKNOWN entry, so the result is never null
        // while that entry exists.
        if(featurecode == null)
            featurecode = sMap.get(UNKNOWN);
        return featurecode;
    }

    public int getName() {
        return name;
    }
    public int getDescription() { return description; }
    public int getDrawableOn() { return drawable_on; }
    public int getDrawableOff() {
        return drawable_off;
    }
    public int getDrawableOffline() { return drawable_offline; }

}
