/*
 * Records the handset's off-hook state from hook broadcasts in a static flag and passes it to the
 * app's desk phone handler, holding a screen-bright wake lock for the length of that call.
 */
package quatezo.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * broadcast receiver for grandstream hook events
 */
public class GrandstreamReceiver extends BroadcastReceiver
{
    public static final String LOG_TAG = "GrandstreamReceiver";

    static public boolean isOffHook;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ClientLog.e(LOG_TAG,"hookup event received");

        // The current flag is the default, so a broadcast without a "hookoff" extra keeps the
        // previous state.
        isOffHook = intent.getBooleanExtra("hookoff", isOffHook);
        ClientLog.e(LOG_TAG, isOffHook ? "abgehoben" : "aufgelegt");

        PowerManager powerManager = (PowerManager) MobileClientApp.getInstance().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
        // The lock is held only around the synchronous onHookEvent call and released right after
        // it.
        wakeLock.acquire();
        MobileClientApp.getDeskphone().onHookEvent(context,isOffHook);
        wakeLock.release();
    }

}
