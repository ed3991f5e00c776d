/*
 * Wraps PalLog so the whole app logs through static level methods that write to the Android system
 * log, to the PalLog file output, or to both. One shared instance lives in a static field and is
 * created by init or either getInstance overload. While it is null, every level method still
 * writes to the system log. Once it exists, the instance's level flags decide what reaches the
 * system log, and the logging target from SettingsView decides whether the PalLog output is
 * written. Log files and the logging configuration file sit in a "logs" folder under the app's
 * files directory.
 */
package quatezo.android.app;

import SelbeBex.logging.PalLog;

import android.util.Log;

import java.io.File;

import quatezo.android.app.commmuni5.R;
import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;

/**
 * This class does logging of the application.
 * It adds a prefix to the logging message.
 * This logging does also different outputs (either file or android system-log or both)
 *
 * @see PalLog
 */
public class ClientLog extends PalLog {

    /**
     * Read once, when the class is first loaded, so the application instance and its resources
     * must already be available by then; it prefixes every tag written by this class.
     */
    private static final String LOG_TAG = MobileClientApp.getInstance().getString(R.string.app_name);

    /**
     * Shared instance behind all the static level methods; while it is null they fall back to the
     * system log only.
     */
    private static ClientLog log = null;

    public ClientLog() {
        super("app", getLoggingDir());
    }

    public ClientLog(String name) {
        super(name, getLoggingDir());
    }

    /**
     * The name is used only when the instance is first created; if one already exists it is
     * returned unchanged and the name is ignored.
     */
    public static ClientLog getInstance(String name) {
        if (log == null) {
            log = new ClientLog(name);
        }

        return log;
    }

    public static ClientLog getInstance() {
        if (log == null) {
            log = new ClientLog();
        }

        return log;
    }

    public static void init() {
        if (log == null) {
            log = new ClientLog();
        }
    }

    /**
     * After this, logging falls back to the system log only, until init or getInstance creates a
     * fresh instance.
     */
    public static void uninit() {
        log = null;
    }

    /**
     * Add to each logging-level the possibility to directly output to android system log.
     * This is switched in the settings options
     */

    public static void d(String TAG, String text) {
        if (log == null) {
            Log.d(LOG_TAG + "_" + TAG, text);
            return;
        }

        // With an instance present, debug text reaches the system log only if that instance has
        // debug enabled.
        if (log.isDebugEnabled()) {
            Log.d(LOG_TAG + "_" + TAG, text);
        }

        // Any logging target other than 1 also writes the text, prefixed with the tag, through the
        // PalLog output.
        if (SettingsView.getLoggingTarget() != 1) {
            //noinspection ConstantConditions
            log.deb(LOG_TAG + "_" + TAG + ": " + text);
        }
    }

    public static void e(String TAG, String text) {
        // Errors always reach the system log, before any null or level check; the PalLog output
        // still depends on the logging target.
        Log.e(LOG_TAG + "_" + TAG, text);
        if (log == null) {
            return;
        }
        if (SettingsView.getLoggingTarget() != 1) {
            //noinspection ConstantConditions
            log.err(LOG_TAG + "_" + TAG + ": " + text);
        }
    }

    public static void i(String TAG, String text) {
        if (log == null) {
            Log.i(LOG_TAG + "_" + TAG, text);
            return;
        }

        if (log.isInfoEnabled()) {
            Log.i(LOG_TAG + "_" + TAG, text);
        }

        if (SettingsView.getLoggingTarget() != 1) {
            //noinspection ConstantConditions
            log.info(LOG_TAG + "_" + TAG + ": " + text);
        }
    }

    /**
     * Verbose output reaches the system log only when debug is enabled, and goes to the PalLog
     * trace level.
     */
    public static void v(String TAG, String text) {
        if (log == null) {
            Log.v(LOG_TAG + "_" + TAG, text);
            return;
        }

        if (log.isDebugEnabled()) {
            Log.v(LOG_TAG + "_" + TAG, text);
        }

        if (SettingsView.getLoggingTarget() != 1) {
            //noinspection ConstantConditions
            log.trc(LOG_TAG + "_" + TAG + ": " + text);
        }
    }

    public static void w(String TAG, String text) {
        Log.w(LOG_TAG + "_" + TAG, text);
        if (log == null) {
            return;
        }
        if (SettingsView.getLoggingTarget() != 1) {
            //noinspection ConstantConditions
            log.warn(LOG_TAG + "_" + TAG + ": " + text);
        }
    }

    /**
     * Behaves exactly like v: same debug gate, same trace output.
     */
    public static void x(String TAG, String text) {
        if (log == null) {
            Log.v(LOG_TAG + "_" + TAG, text);
            return;
        }

        if (log.isDebugEnabled()) {
            Log.v(LOG_TAG + "_" + TAG, text);
        }

        if (SettingsView.getLoggingTarget() != 1) {
            //noinspection ConstantConditions
            log.trc(LOG_TAG + "_" + TAG + ": " + text);
        }
    }

    /**
     * Resolved when each ClientLog is constructed, so the logs folder follows the app's files
     * directory at that moment.
     */
    public static String getLoggingDir() {
        return MobileClientApp.getInstance().getFilesDir().getAbsolutePath() + "/logs";
    }

    public static File getLoggingDirFile() {
        return new File(MobileClientApp.getInstance().getFilesDir()
                .getAbsolutePath()
                + "/logs");
    }

    /**
     * The logging configuration file sits inside the same logs folder that getLoggingDir returns.
     */
    public static File getLogConfigurationFile() {
        return new File(getLoggingDir(), LoggingSettings.LOG_PROPERTY_FILENAME);
    }
}
