/*
 * Turns connectivity broadcasts into events for the app state machine. Each check compares the
 * active network's type name and the Wi-Fi IP address with values kept in static fields by the
 * previous check, so all instances share that history. When the network type and IP are both
 * unchanged and the app is neither attached nor pending, it asks for an attach. After that it
 * sends NETWORK_CONNECTED or NETWORK_DISCONNECTED according to UserInfo.isNetworkAvailable. If the
 * user cannot attach yet, the check stops early and no event is sent.
 */
package quatezo.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import quatezo.android.connectivity.ConnectivityReceiver;

public class ConnectionStatusBroadcastReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = "ConnectionStatusBroadcastReceiver";
    /**
     * Set by every constructor, so it refers to the most recently created instance, including any
     * the system itself creates.
     */
    private static ConnectionStatusBroadcastReceiver me;

    /**
     * Type name of the active network seen by the last check; empty before the first check and
     * after a check with no active network.
     */
    public static String netWorkType = "";
    public static final String ONLINE_MODE = "ONLINE";
    public static final String OFFLINE_MODE = "OFFLINE";
    /**
     * Only the online branch writes this; it starts empty.
     */
    public static String previousState = "";
    /**
     * Wi-Fi IP address from the previous check, as the int that WifiInfo returns; it starts at 0.
     */
    public static int ipaddrsMC = 0;

    /**
     * The constructor stores itself in me, so the new object need not be assigned here.
     */
    public static ConnectionStatusBroadcastReceiver getInstance() {
        if (me == null) {
            new ConnectionStatusBroadcastReceiver();
        }

        return me;
    }

    public ConnectionStatusBroadcastReceiver() {
        me = this;
    }

    /**
     * Is called either because of an intent (and we will just check the network state)
     * or because of a connectivity change event. Both are handled the same way:
     * the current state, not the intent, is the indicator for the network state at that time.
     * The state may have changed already again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        ClientLog.i(LOG_TAG, "onReceive: " + ConnectivityReceiver.isConnected(context));

        if (intent != null) {
            if (intent.getAction() != null)
            {
                // An unexpected action is only logged; the state is still checked, because the
                // current network state matters here and not the intent.
                if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    ClientLog.w(LOG_TAG, "onReceive with unexpected action "+intent.getAction());
                }
            }
        }
        checkState(context);
    }

    public void checkState(Context context){
        ClientLog.i(LOG_TAG, "checkState");
        // Returning here leaves netWorkType and ipaddrsMC untouched, so the next check still
        // compares against older values.
        if (!UserInfo.canAttach()) {
            ClientLog.v(LOG_TAG, "network state check whithout login");
            return;
        }

        // Only logged; the check goes on even while the service is not ready.
        if (!MobileClientService.isInitialized()) {
            ClientLog.v(LOG_TAG, "network state check while QuateZoService service not ready");
        }

        ClientLog.v(LOG_TAG, "Previous network : "+netWorkType);

        boolean ipChanged = false;  //if there is IP address change then flag will set to to true

        WifiManager wifiMangr = (WifiManager)MobileClientApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfor = wifiMangr.getConnectionInfo();

        int currentIPaDdress = wifiInfor.getIpAddress();
        ClientLog.v(LOG_TAG, "Current IPaDdress : "+currentIPaDdress);
        ClientLog.v(LOG_TAG, "Previous IP : "+ipaddrsMC);

        // Since ipaddrsMC starts at 0, the first check that sees a nonzero address counts as an IP
        // change, so it never asks for an attach.
        if(ipaddrsMC!=currentIPaDdress)
        {
            ipChanged=true;
            ipaddrsMC = currentIPaDdress;   //updating IP address
            ClientLog.v(LOG_TAG, "IP Address is changed ");
        }

        ConnectivityManager manager = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curNetwork = manager.getActiveNetworkInfo();


        if(curNetwork != null)
        {
            ClientLog.v(LOG_TAG, "Current network : "+curNetwork.getTypeName());
            // An attach is requested only when the type and the IP match the last check. For
            // example, the first check after start sees "" and only records the type; a later
            // check on the same Wi-Fi with the same address and no attach in progress sends
            // ATTACH_REQUIRED.
            if(curNetwork.getTypeName().equals(netWorkType))
            {
                if(ipChanged==false)
                {
                    if(!MobileClientApp.getAppStateMachine().isAttachedOrPending())
                    {
                        if(UserInfo.isNetworkAvailable(context))
                        {
                            ClientLog.v(LOG_TAG, "Application is not attached!!!");
                            MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
                        }
                    }
                }
            }
            else
            {
                netWorkType = curNetwork.getTypeName();
            }
        }
        else
        {
            ClientLog.v(LOG_TAG, "Current network : No active network");
            // Clearing the type makes the next network that appears count as changed.
            netWorkType = "";
        }



        try {
            // The returned interfaces are not used; if either call throws, no network event is
            // sent, because the catch below swallows it.
            ModuleManager.getModuleManager().getVoipInterface();
            ModuleManager.getModuleManager().getFeatureInterface();

            boolean isLogged = MobileClientApp.getAppStateMachine().isAttached();

            if (UserInfo.isNetworkAvailable(context)) {
                ClientLog.v(LOG_TAG, "ConnectionStatusBroadcastReceiver ONLINE");

                ClientLog.v(LOG_TAG, "attached:"+isLogged);
                ClientLog.v(LOG_TAG, "previousState:"+previousState);

                if(ConnectionStatusBroadcastReceiver.previousState.equals(ConnectionStatusBroadcastReceiver.ONLINE_MODE))
                {
                }

                previousState = ONLINE_MODE;
                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.NETWORK_CONNECTED);
            } else {
                ClientLog.v(LOG_TAG, "ConnectionStatusBroadcastReceiver OFFLINE");


                if(ConnectionStatusBroadcastReceiver.previousState.equals(ConnectionStatusBroadcastReceiver.OFFLINE_MODE))
                {
                }

                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.NETWORK_DISCONNECTED);
            }
        }
        catch(Exception e)
        {
            // Every exception ends here with only a log line, so a failing check sends neither
            // network event.
            ClientLog.e(LOG_TAG, "Erron in ConnectionStatusBroadcastReceiver ");
        }

    }

}
