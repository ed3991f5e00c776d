/*
 * Holds only a private constant whose value is "Settings".
 */
package quatezo.android.settings;

public class Settings {


    private static final String SETTINGS_PREFS = "Settings";

}
