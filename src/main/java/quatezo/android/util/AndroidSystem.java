/*
 * Reports whether this app is the phone's default dialer and adds PendingIntent mutability flags
 * only on Android versions that define them. The dialer check asks the telecom service on Android
 * M and later, and on older versions uses a stored user setting.
 */
package quatezo.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;

public class AndroidSystem {

    private static final String LOG_TAG = AndroidSystem.class.getSimpleName();

    /**
     * Checks if this app is the default dialer.
     */
    public static boolean isAppDefaultDialer() {
        ClientLog.d(LOG_TAG, "isAppDefaultDialer");
        boolean ret = false;
        // TelecomManager.getDefaultDialerPackage exists only from API 23 (M), so older versions
        // cannot ask the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) (MobileClientApp.getInstance().getSystemService(Context.TELECOM_SERVICE));
            if (telecomManager != null) {
                String defaultDialer = telecomManager.getDefaultDialerPackage();
                ClientLog.i(LOG_TAG, "isAppDefaultDialer: got " + defaultDialer);
                if (defaultDialer != null) {
                    // A missing telecom service or a null package name leaves the result false.
                    ret = defaultDialer.equals(MobileClientApp.getInstance().getPackageName());
                }
            } else {
                ClientLog.e(LOG_TAG, "isAppDefaultDialer: failed to get TELECOM_SERVICE");
            }
        } else {
            ret = UserInfo.isIntegratedWithAndroidDialer();
        }
        ClientLog.d(LOG_TAG, "isAppDefaultDialer: " + ret);
        return ret;
    }

    public static int addMutableFlag(int flags) {
        // FLAG_MUTABLE exists from API 31 (S); on older versions the flags come back unchanged,
        // e.g. 0 stays 0.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            flags|= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }
    public static int addImmutableFlag(int flags) {
        // FLAG_IMMUTABLE exists from API 23 (M); below that the input flags are returned as given.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            flags|= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }


}
