package quatezo.android.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Tells whether a Bluetooth headset is connected, for the audio routing of calls and the ringer.
 */
public class BluetoothWrapper {
    private static final String LOG_TAG = BluetoothWrapper.class.getSimpleName();

    private static BluetoothWrapper sInstance;

    private final Context mContext;

    private BluetoothWrapper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized BluetoothWrapper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothWrapper(context);
        }
        return sInstance;
    }

    /** True if Bluetooth is on and a headset (hands-free) device is connected. */
    public boolean isBTHeadsetConnected() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            ClientLog.e(LOG_TAG, "no permission to read the Bluetooth state: " + e.getMessage());
            return false;
        }
    }
}
