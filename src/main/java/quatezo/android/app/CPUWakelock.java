package quatezo.android.app;

import android.content.Context;
import android.os.PowerManager;

import SelbeBex.api.PalKeepAwakeListener;

/**
 * A partial wake lock that keeps the CPU running, e.g. while a call is coming in or shown. It is
 * not counted: one release ends any number of acquires. The PAL wakes it through the keep-awake
 * listener when an incoming call event arrives.
 */
public class CPUWakelock {
    private static final String LOG_TAG = "CPUWL";

    private final PowerManager.WakeLock mWakeLock;

    private final PalKeepAwakeListener mKeepAwakeListener = new PalKeepAwakeListener() {
        @Override
        public void onKeepAwakeEvent() {
            acquire();
        }
    };

    public CPUWakelock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quatezo:" + LOG_TAG);
        mWakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire() {
        if (!mWakeLock.isHeld()) {
            ClientLog.d(LOG_TAG, "acquire");
            mWakeLock.acquire();
        }
    }

    public synchronized void release() {
        if (mWakeLock.isHeld()) {
            ClientLog.d(LOG_TAG, "release");
            mWakeLock.release();
        }
    }

    public PalKeepAwakeListener getKeepAwakeListener() {
        return mKeepAwakeListener;
    }
}
