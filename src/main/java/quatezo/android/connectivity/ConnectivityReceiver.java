/*
 * Watches network broadcasts and tells one listener only when connectivity changes between
 * connected and disconnected. The receiver keeps the last reported state and compares each
 * broadcast with it. Its static isConnected check can also be called on its own.
 */
package quatezo.android.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import quatezo.android.app.ClientLog;

public class ConnectivityReceiver extends BroadcastReceiver{
    private static final String LOG_TAG = ConnectivityReceiver.class.getSimpleName();
    private ConnectivityReceiverListener mConnectivityReceiverListener;
    /**
     * Starts false, so the first broadcast reports true only when the device is connected. A first
     * broadcast while offline reports nothing.
     */
    private boolean wasConnected;

    ConnectivityReceiver(ConnectivityReceiverListener connectivityReceiverListener) {
        mConnectivityReceiverListener = connectivityReceiverListener;
        wasConnected = false;
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean isConnectedNow = isConnected(context);
        ClientLog.v(LOG_TAG, "onReceive: " + isConnectedNow);

        // Repeated broadcasts with the same state are dropped, e.g. two "connected" broadcasts in
        // a row give one callback.
        if (wasConnected != isConnectedNow) {
            wasConnected = isConnectedNow;
            mConnectivityReceiverListener.onNetworkConnectionChanged(isConnectedNow);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr == null) {
            ClientLog.e(LOG_TAG, "no connectivity_service");
            return true;  // assume connected when the service is unavailable
        }
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // With no active network the result is false; a network that is still connecting counts as
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
