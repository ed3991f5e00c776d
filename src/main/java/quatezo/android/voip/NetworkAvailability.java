/*
 * Reports the device's Wi-Fi and mobile radio state to a server and keeps the server's verdict on
 * each link. Broadcast receivers and a phone-state listener update shared static fields and set
 * bits in propagateMask. propagate() turns the flagged sections into an XML fragment and sends it
 * through the Pal API, and the callback stores the returned wifi and mobile status strings. Two
 * timer threads force a periodic report while listening, and startPropagate() must run before any
 * report leaves because every path checks listening.
 */
package quatezo.android.voip;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.settings.SettingsView;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NetworkAvailability {
    private final static String LOG_TAG = NetworkAvailability.class.getSimpleName();

    /**
     * Cleans an SSID before it is put into XML: quotes around it are stripped, and a value wrapped
     * in angle brackets is rejected and returns null. The ampersand is escaped first so the
     * entities added for < and > are not escaped a second time. For example "\"A&B\"" becomes
     * "A&amp;B", and null input returns null.
     */
    private static String convertSsid(String ssid) {

        if (ssid != null) {
            if (ssid.matches("\".*\"")) {
                ssid = ssid.substring(1,ssid.length()-1);
            }
            else if (ssid.matches("<.*>")) {
                ClientLog.e(LOG_TAG, "ignoring unexpected ssid \"" + ssid + "\"");
                ssid = null;
            }
            if (ssid != null) {
                ssid = ssid.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");
            }
        }
        return ssid;
    }

    /**
     * Runs only when the device is not a deskphone and handover is enabled, and does nothing while
     * already listening. Both started flags are set so the first wifi and mobile sections each
     * carry <started>true</started> once. Holding the class lock keeps it from overlapping
     * stopPropagate().
     */
    public static synchronized void startPropagate() {
        if (!AppUtility.isDeskphone() && SettingsView.getHandoverSettingsStatus()) {
            if (listening) {
                return;
            }
            Context context = MobileClientApp.getInstance();
            propagateMask = 0;
            mobileListenerStarted = true;
            wifiListenerStarted = true;
            IntentFilter filter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityChangeReceiver, filter1);
            IntentFilter filter2 = new IntentFilter (WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiNetworkStateChangeReceiver, filter2);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listen flags are distinct bits, so adding them is the same as OR-ing them.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS + PhoneStateListener.LISTEN_SERVICE_STATE);
            IntentFilter filter3 = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
            context.registerReceiver(wifiRssiReceiver, filter3);
            ClientLog.i(LOG_TAG, "netAvail started");
            ClientLog.d(LOG_TAG, "all receivers started");
            listening = true;
            // The timer threads are created once and never stop; on a later start they are parked
            // in wait() because listening was false, so notify() wakes them.
            if (!timerStarted) {
                wifiTimer = new RssiTimer();
                mobileTimer = new RssiTimer();
                wifiTimer.start();
                mobileTimer.start();
                timerStarted = true;
            } else {
                synchronized (wifiTimer) {
                    wifiTimer.notify();
                }
                synchronized (mobileTimer) {
                    mobileTimer.notify();
                }
            }
            // If nothing has set propagateMask since it was cleared above, this call returns at
            // once, and the first real report comes from a receiver or a timer.
            propagate(START_LISTEN);
        }
    }

    /**
     * Undoes the registrations of startPropagate(); the listening guard keeps each
     * unregisterReceiver call paired with an earlier register. The timer threads keep running but
     * park in wait() on their next loop because listening is now false.
     */
    public static synchronized void stopPropagate(){
        if (!listening) {
            return;
        }
        Context context = MobileClientApp.getInstance();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        context.unregisterReceiver(wifiRssiReceiver);
        context.unregisterReceiver(wifiNetworkStateChangeReceiver);
        context.unregisterReceiver(connectivityChangeReceiver);
        listening = false;
        ClientLog.i(LOG_TAG, "netAvail stopped");
        ClientLog.d(LOG_TAG, "all receivers stopped");
    }

    /**
     * Handles every connectivity change: it tracks whether Wi-Fi or mobile data is active, flags
     * the changed sections in propagateMask, and refreshes the audio route when Wi-Fi appears or
     * disappears.
     */
    private static BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ClientLog.d(LOG_TAG, "connectivityChangeReceiver");
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A missing active network counts as not connected; TYPE_DUMMY is only the placeholder
            // type in that case.
            boolean connected = (ni != null && ni.isConnected());
            boolean mobileNetwork = false;
            int networkType = ConnectivityManager.TYPE_DUMMY;
            if (connected) {
                networkType = ni.getType();
                mobileNetwork = networkType == ConnectivityManager.TYPE_MOBILE;
                ClientLog.i(LOG_TAG, "connectivity changed, type=" + typeName(networkType));
            } else {
                ClientLog.i(LOG_TAG, "connectivity changed, not connected");
            }
            boolean propagate = false;
            boolean updateRoute = false;
            if (connected && networkType == ConnectivityManager.TYPE_WIFI) { // connected to wifi
                WifiManager wm = (WifiManager) MobileClientApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm == null) {
                    ClientLog.e(LOG_TAG, "no wifi manager");
                } else {
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        String thisSsid = convertSsid(info.getSSID());
                        String thisBssid = info.getBSSID();
                        int thisRssi = convertWifiRssi(info.getRssi());
                        if (thisSsid != null && !thisSsid.equals(ssid)) {
                            ssid = thisSsid;
                            propagateMask |= 0x01;
                            updateRoute = propagate = true;
                        }
                        if (thisBssid != null && !thisBssid.equals(bssid)) {
                            bssid = thisBssid;
                            propagateMask |= 0x01;
                            updateRoute = propagate = true;
                        }
                        // The first real RSSI after wifiRssi was -1 means Wi-Fi has just come up,
                        // so the sound route is refreshed as well.
                        if (thisRssi > -1 && thisRssi != wifiRssi) {
                            if (wifiRssi == -1) {
                                updateRoute = true;
                            }
                            wifiRssi = thisRssi;
                            propagateMask |= 0x01;
                            propagate = true;
                        }
                    }
                }
                // Wi-Fi is connected but gave no usable RSSI, so -2 marks it as active. It stays
                // distinct from -1 (inactive), and propagate() still omits SSID, BSSID and rssi
                // because -2 is below 0.
                if (wifiRssi == -1) {
                    wifiRssi = -2;
                    updateRoute = true;
                }
            } else if (wifiRssi != -1) {
                wifiRssi = -1;
                propagateMask |= 0x01;
                updateRoute = propagate = true;
            }
            // With no connection at all the GSM level is reset to -1, and the mask keeps only the
            // wifi and gsm bits. A gsm section is sent only while in service, and it then carries
            // no type or rssi because gsmRssi is -1.
            if (!connected && gsmRssi != -1) {
                gsmRssi = -1;
                propagateMask &= 0x03;
                if (gsmInService) {
                    propagateMask |= 0x02;
                    propagate = true;
                }
            }
            // isGsmConnected chooses the reported type, "3g" when mobile data is the active
            // network and "gsm" otherwise.
            if (mobileNetwork != isGsmConnected) {
                isGsmConnected = mobileNetwork;
                propagateMask |= 0x02;
                propagate = true;
            }
            if (propagate) {
                propagate(CONNECTIVITY_CHANGE_RECEIVER);
            }
            // setWifiConnected gets true for both a real RSSI and the -2 marker.
            if (updateRoute && Ringer.mRinger != null) {
                AudioControl ac = Ringer.mRinger.getAudioControl();
                ac.refreshSoundRoute();
                ac.setWifiConnected(wifiRssi != -1);
            }
        }
    };

    /**
     * Follows Wi-Fi signal changes only while Wi-Fi is marked active. The extra is put through
     * convertWifiRssi, so a default of 0 stays 0 and a level of -200 or lower gives -1, which is
     * ignored.
     */
    private static BroadcastReceiver wifiRssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiRssi == -1) {
                ClientLog.d(LOG_TAG, "wifi is inactive, rssi change ignored");
                return;
            }
            int newRssi = convertWifiRssi(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
            if (newRssi > -1 && newRssi != wifiRssi) {
                wifiRssi = newRssi;
                propagateMask |= 0x01;
                propagate(WIFI_RSSI_RECEIVER);
            }
        }
    };

    /**
     * Follows Wi-Fi network-state broadcasts while Wi-Fi is marked active and reports a new SSID
     * or BSSID.
     */
    private static BroadcastReceiver wifiNetworkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ClientLog.d(LOG_TAG, "wifi ChangeReceiver");
            if (wifiRssi == -1) {
                ClientLog.d(LOG_TAG, "wifi is inactive, bssid change ignored");
                return;
            }
            boolean propagate = false;
            String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
            // A new BSSID from the plain extra clears the stored SSID but does not report by
            // itself; the WifiInfo extra below fills in the SSID and decides whether to report.
            if (bssid != null && !bssid.equals(NetworkAvailability.bssid)) {
                NetworkAvailability.ssid = null;
                NetworkAvailability.bssid = bssid;
                ClientLog.d(LOG_TAG, "no ssid, bssid=\"" + bssid + "\"");
            }
            WifiInfo info = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            if (info != null) {
                String ssid = convertSsid(info.getSSID());
                // The local bssid is replaced by the WifiInfo value, so the comparison below is
                // against that value.
                bssid = info.getBSSID();
                int rssi = convertWifiRssi(info.getRssi());
                if (ssid != null && !ssid.equals(NetworkAvailability.ssid)) {
                    NetworkAvailability.ssid = ssid;
                    propagate = true;
                }
                if (bssid != null && !bssid.equals(NetworkAvailability.bssid)) {
                    NetworkAvailability.ssid = ssid;
                    NetworkAvailability.bssid = bssid;
                    propagate = true;
                }
                // The RSSI is stored without setting propagate; it goes out with the next report
                // that is sent.
                if (rssi > -1 && rssi != wifiRssi) {
                    wifiRssi = rssi;
                }
                ClientLog.d(LOG_TAG, "ssid=" + (ssid == null ? "null" : "\"" + ssid + "\", ") + "bssid=" + (bssid == null ? "null" : "\"" + bssid + "\"") + "rssi=" + rssi);
            }
            if (propagate) {
                propagateMask |= 0x01;
                propagate(WIFI_NETWORK_CHANGE_RECEIVER);
            }
        }
    };

    private static PhoneStateListener phoneStateListener = new PhoneStateListener() {

        private void handleCellInfoChange(List<CellInfo> cellInfos) {
            if (cellInfos == null) {
                return;
            }
            for (CellInfo info: cellInfos) {
                if (!info.isRegistered()) {
                    continue;
                }
                if (info instanceof CellInfoLte) {
                    int newGsmRssi =  ((CellInfoLte)info).getCellSignalStrength().getAsuLevel();
                    if (newGsmRssi != gsmRssi) {
                        gsmRssi = newGsmRssi;
                        propagateMask |= 0x02;
                        propagate(PHONE_STATE__ON_SIGNAL_STRENGTH_CHANGED);
                    }
                    continue;
                }
                ClientLog.d(LOG_TAG, "cellInfo: " + info.toString());
            }
        }
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // GSM changes are stored in every case but reported only while gsmInService. CDMA/EVDO
            // changes are always reported, under bit 0x04.
            super.onSignalStrengthsChanged(signalStrength);
            boolean propagate = false;
            if (signalStrength.isGsm()) {
                int thisGsmRssi = signalStrength.getGsmSignalStrength();
                int thisGsmBer = signalStrength.getGsmBitErrorRate();
                // 99 means unknown: keep the previous value
                if (thisGsmRssi == 99) {
                    thisGsmRssi = gsmRssi;
                } else if (thisGsmRssi > 0) {
                    // Known levels are doubled, so a reading of 15 is stored as 30. Zero stays 0.
                    thisGsmRssi *= 2;
                }
                // A bit error rate of 99 keeps the previous value, the same way as the signal
                // level.
                if (thisGsmBer == 99) {
                    thisGsmBer = gsmBer;
                }
                if (thisGsmRssi != gsmRssi || thisGsmBer != gsmBer) {
                    gsmRssi = thisGsmRssi;
                    gsmBer = thisGsmBer;
                    if (gsmInService) {
                        propagateMask |= 0x02;
                        propagate = true;
                    }
                }
            } else {
                int thisCdmaDbm = signalStrength.getCdmaDbm();
                int thisCdmaEcio = signalStrength.getCdmaEcio();
                int thisEvdoDbm = signalStrength.getEvdoDbm();
                int thisEvdoEcio = signalStrength.getEvdoEcio();
                int thisEvdoSnr = signalStrength.getEvdoSnr();
                ClientLog.d(LOG_TAG, "signal strength changed to " + signalStrength.toString());
                if (thisCdmaDbm != cdmaDbm || thisCdmaEcio != cdmaEcio
                    || thisEvdoDbm != evdoDbm || thisEvdoEcio != evdoEcio || thisEvdoSnr != evdoSnr) {
                    cdmaDbm = thisCdmaDbm;
                    cdmaEcio = thisCdmaEcio;
                    evdoDbm = thisEvdoDbm;
                    evdoEcio = thisEvdoEcio;
                    evdoSnr = thisEvdoSnr;
                    propagateMask |= 0x04;
                    propagate = true;
                }
            }
            if (propagate) {
                propagate(PHONE_STATE__ON_SIGNAL_STRENGTH_CHANGED);
            }
        }

        @Override
        public void onServiceStateChanged (ServiceState serviceState) {
            ClientLog.d(LOG_TAG, "onServiceStateChanged");
            super.onServiceStateChanged(serviceState);
            // Only the in-service versus not-in-service change matters here. A report is sent only
            // if a GSM level is already known, because without one the gsm section would be empty.
            boolean newGsmInService = (serviceState.getState() == ServiceState.STATE_IN_SERVICE);
            if (newGsmInService != gsmInService) {
                gsmInService = newGsmInService;
                if (gsmRssi != -1) {
                    propagateMask |= 0x02;
                    propagate(PHONE_STATE__ON_SERVICE_STATE_CHANGED);
                }
            }
        }
    };

    /**
     * Source codes for propagate(); each one indexes the sources array below in the log, so the
     * two lists must stay in the same order.
     */
    private final static int CONNECTIVITY_CHANGE_RECEIVER = 0;
    private final static int WIFI_RSSI_RECEIVER = 1;
    private final static int WIFI_NETWORK_CHANGE_RECEIVER = 2;
    private final static int PHONE_STATE__ON_SIGNAL_STRENGTH_CHANGED = 3;
    private final static int PHONE_STATE__ON_SERVICE_STATE_CHANGED = 4;
    private final static int PHONE_STATE__ON_CELL_LOCATION_CHANGED = 5;
    private final static int TIMER = 6;
    private final static int START_LISTEN = 7;

    private final static String[] sources = {
        "connectivityChangeReceiver",
        "wifiRssiReceiver",
        "wifiNetworkStateChangeReceiver",
        "phoneStateListener.onSignalStrengthsChanged",
        "phoneStateListener.onServiceStateChanged",
        "phoneStateListener.onCellLocationChanged",
        "timer",
        "startListen"
    };

    /**
     * Checked by every receiver path through propagate() and by the timers, which park while it is
     * false.
     */
    private static boolean listening = false;       // Rssi propagation active

    private static RssiTimer wifiTimer;
    private static RssiTimer mobileTimer;
    private static boolean timerStarted = false;    // prevent multiple start

    private static boolean mobileListenerStarted;   // Mobile listener (re)started reported
    private static boolean wifiListenerStarted;     // Wifi listener (re)started reported

    /**
     * Last status per link from the server's response, and "" until a response arrives; a failed
     * response sets both to NOTCONNECTED.
     */
    private static String wifiConnectionStatus = "";
    private static String mobileConnectionStatus = "";

    public static String CONNECTION_STATUS_OK = "OK";
    public static String CONNECTION_STATUS_LOW = "LOW";
    public static String CONNECTION_STATUS_NOTCONNECTED = "NOTCONNECTED";

    // RSSI status
    private static int propagateMask = 0;
    private static boolean gsmInService;
    private static boolean isGsmConnected;

    /**
     * The wifiRssi value -1 means Wi-Fi is inactive, and -2 means it is connected but has no level
     * yet. Values of 0 or more are levels from convertWifiRssi.
     */
    private static String ssid;
    private static String bssid;
    private static int cdmaDbm = -1, cdmaEcio = -1;
    private static int cid = -1;
    private static int evdoDbm = -1, evdoEcio = -1, evdoSnr = -1;
    private static int gsmBer = -1, gsmRssi = -1;
    private static int wifiRssi = -1;

	/**
	 * Maps a dBm reading onto a scale that starts at 0. Levels of -200 or lower give -1 (no
	 * signal), and other negative levels are shifted by 100 and floored at 0. For example -65
	 * gives 35 and -130 gives 0; values of 0 or more pass through unchanged.
	 */
	private static int convertWifiRssi(int rssi) {
		
		if(rssi <= -200) {
			rssi = -1;
		} else if (rssi < 0) {
			rssi = rssi + 100;
			if (rssi < 0) {
				rssi = 0;
			}
		}
		
		return rssi;
	}	

	/**
	 * Forces a report of wifi, gsm and cell id (mask 0x0b) about every 5 seconds while in VoIP
	 * mode. Both timers share thisTime and nextTime under sync, and each loop of either thread
	 * adds one to thisTime. After a report at thisTime 10 sets nextTime to 11, the tick to 11
	 * sends nothing and the tick to 12 reports again.
	 */
	private static class RssiTimer extends Thread {
		private final static int milliseconds = 5000;	// when should we propagate RSSI reports?

		@Override
		public void run() {
			while(true){
				try {
					sleep(milliseconds);
					synchronized(this) {
						// Parks the thread until startPropagate() calls notify(); continue then
						// restarts with a fresh sleep before the listening check.
						if (!listening) {
							wait();
							continue;
						}
					}
					synchronized (sync) {
						thisTime++;
						if (thisTime > nextTime) {
							// do this thread's rssi values change the propagate mask before propagate is called?
							propagateMask |= 0x0b;
							if (Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP) {
								propagate(TIMER);
							}
							nextTime = thisTime + 1;
						}
					}
				} catch (InterruptedException e) {
					ClientLog.d(LOG_TAG, "RssiTimer interrupted " + e.getMessage());
					continue;
				}
			}
		}
	};
     
    private static Object sync = new Object();
    private static int thisTime = 0;		// compare with next time to be at most one, after last loop update
    private static int nextTime = 0;		// next loop to be reported may have been pushed by received rssi updates

    /**
     * Handles the server's answer to propagateNetworkAvailability and reads the text of the first
     * result and method elements. On SUCCESS it stores the status of each link and starts the
     * GSM-to-VoIP handover check. Any other result marks both links NOTCONNECTED, and responses
     * for other methods are ignored. Parse errors are only logged, so the stored statuses keep
     * their old values.
     */
    private static PalResult pr = new PalResult()
    {
        @Override
        public void palResultCallback(int userid, long transid, String response)
        {
            String result = "";
            String method = "";

            try
            {
                Document document= DocumentBuilderFactory
                        .newInstance()
                        .newDocumentBuilder()
                        .parse( new InputSource( new StringReader( response ) ) );

                NodeList listResult = document.getElementsByTagName("result");
                if(listResult != null && listResult.getLength() > 0)
                {
                    if (listResult.item(0).hasChildNodes())
                    {
                        result += listResult.item(0).getFirstChild().getNodeValue();
                    }
                }

                NodeList listMethod = document.getElementsByTagName("method");
                if(listMethod != null && listMethod.getLength() > 0)
                {
                    if (listMethod.item(0).hasChildNodes())
                    {
                        method += listMethod.item(0).getFirstChild().getNodeValue();
                    }
                }

                if(method.equals("propagateNetworkAvailability"))
                {
                    if(result.equals("SUCCESS"))
                    {
                        ClientLog.v(LOG_TAG, "--------------------------------");

                        listMethod = document.getElementsByTagName("wifi");
                        if(listMethod != null && listMethod.getLength() > 0)
                        {
                            if (listMethod.item(0).hasChildNodes())
                            {
                                parseNode("wifi", listMethod);
                            }
                        }

                        listMethod = document.getElementsByTagName("mobile");
                        if(listMethod != null && listMethod.getLength() > 0)
                        {
                            if (listMethod.item(0).hasChildNodes())
                            {
                                parseNode("mobile", listMethod);
                            }
                        }
                        ClientLog.v(LOG_TAG, "--------------------------------");

                        ModuleManager.getModuleManager().getVoipInterface().processGSMToVoIPHandover();
                    }
                    else {
                        wifiConnectionStatus = CONNECTION_STATUS_NOTCONNECTED;
                        mobileConnectionStatus = CONNECTION_STATUS_NOTCONNECTED;
                        ClientLog.d(LOG_TAG, "netAvail result:\n" + response);
                    }
                }
            } catch (Exception e) {
                if (e != null && e.getMessage() != null) {
                    ClientLog.e(LOG_TAG, "palResultCallback Exception : " + e.getMessage());
                } else {
                    ClientLog.e(LOG_TAG, "palResultCallback Exception : Null");
                }
            }
        }

        @Override
        public void palAttachCallback(int userid, int result, String answer) {
        }
    };

    /**
     * Sends one report for the flagged sections. It does nothing unless listening, the mask is not
     * 0, and the current call mode is VoIP. The mask is cleared before the send, so if no Pal API
     * exists or the app is not attached, the report is dropped and not retried. It runs under
     * sync, which the timer thread already holds when it calls in; the lock is reentrant.
     */
    private static void propagate(int source) {
        ClientLog.d(LOG_TAG, "propagate: listening=" + listening + " source=" + source + " mask=" + propagateMask);
        if (!listening || propagateMask == 0 || Data.getDevices().getCallModeCurrent() != CallMode.Type.VOIP) {
            return;
        }
        synchronized (sync) {
            StringBuilder xml;
            xml = new StringBuilder(80);
            if ((propagateMask & 0x01) != 0) {
                xml.append("\t\t<wifi>\r\n");
                // SSID, BSSID and rssi are sent only together and only with a real level. An
                // inactive link or the -2 marker gives an empty wifi element, which tells the
                // server there is no usable Wi-Fi.
                if (wifiRssi >= 0 && ssid != null && bssid != null) {
                    xml.append("\t\t\t<SSID>").append(ssid).append("</SSID>\r\n");
                    xml.append("\t\t\t<BSSID>").append(bssid).append("</BSSID>\r\n");
                    xml.append("\t\t\t<rssi>").append(wifiRssi).append("</rssi>\r\n");
                }
                if (wifiListenerStarted) {
                    xml.append("\t\t\t<started>true</started>\r\n");
                    wifiListenerStarted = false;
                }
                xml.append("\t\t</wifi>\r\n");
                // A report from any other source resets the timer's sleep, and nextTime = thisTime
                // postpones the timer's next forced report by one tick.
                if (source != TIMER) {
                    wifiTimer.interrupt();
                }
                nextTime = thisTime;
            }
            if ((propagateMask & 0x0e) != 0) {
                xml.append("\t\t<mobile>\r\n");
                // Both bit 0x02 and a known in-service level are needed, so a flagged gsm section
                // can still come out with no type or rssi.
                if ((propagateMask & 0x02) != 0 && gsmInService && gsmRssi != -1) {
                    xml.append("\t\t\t<type>").append(isGsmConnected ? "3g" : "gsm").append("</type>\r\n");
                    xml.append("\t\t\t<rssi>").append(gsmRssi).append("</rssi>\r\n");
                    if (gsmBer != -1) {
                        xml.append("\t\t\t<ber>").append(gsmBer).append("</ber>\r\n");
                    }
                }
                if ((propagateMask & 0x04) != 0) {
                    xml.append("\t\t\t<cdma_dbm>").append(cdmaDbm).append("</cdma_dbm>\r\n");
                    xml.append("\t\t\t<cdma_ecio>").append(cdmaEcio).append("</cdma_ecio>\r\n");
                    xml.append("\t\t\t<evdo_dbm>").append(evdoDbm).append("</evdo_dbm>\r\n");
                    xml.append("\t\t\t<evdo_ecio>").append(evdoEcio).append("</evdo_ecio>\r\n");
                    xml.append("\t\t\t<evdo_snr>").append(evdoSnr).append("</evdo_snr>\r\n");
                }
                if ((propagateMask & 0x08) != 0 && cid > 0) {
                    xml.append("\t\t\t<cell_id>").append(cid).append("</cell_id>\r\n");
                }
                if (mobileListenerStarted) {
                    xml.append("\t\t\t<started>true</started>\r\n");
                    mobileListenerStarted = false;
                }
                xml.append("\t\t</mobile>\r\n");
                if (source != TIMER) {
                    mobileTimer.interrupt();
                }
                nextTime = thisTime;
            }
            propagateMask = 0;
            if (xml.length() > 0) {
                PalApi pal = MobileClientApp.getPalApi();
                if (pal != null && MobileClientApp.getAppStateMachine().isAttached()) {
                    ClientLog.i(LOG_TAG, "netAvail (" + sources[source] + "): " + xml);
                    pal.invokeCommand(Home.PAL_USER_ID, 
                            Home.getTransactionId(), 
                            PalCmd.transaction("propagateNetworkAvailability", xml.toString()), 
                            pr);
                }
            }
        }
    }

    public static String getWifiConnectionStatus()
    {
        return wifiConnectionStatus;
    }

    public static String getMobileConnectionStatus()
    {
        return mobileConnectionStatus;
    }

    /**
     * Reads every child element named status under the first node of the list and stores its text.
     * Any name other than "wifi" goes to the mobile status, an empty status element gives "", and
     * several status elements leave the last one. Returns false only when a DOM call throws.
     */
    private static boolean parseNode(String  NodeName, NodeList list)
    {

        try
        {
            Node currentNode = null;
            NodeList currentNodeList;

            currentNode = list.item(0);
            currentNodeList = currentNode.getChildNodes();
            int nCount = currentNodeList.getLength();
            for (int i = 0; i < nCount; i++)
            {
                String tmpStr = "";
                currentNode = currentNodeList.item(i);

                if(currentNode.getNodeName().equals("status"))
                {
                    if (currentNode.hasChildNodes())
                    {
                        tmpStr = currentNode.getFirstChild().getNodeValue().toString();
                    }

                    if(NodeName.equals("wifi"))
                    {
                        wifiConnectionStatus = tmpStr;
                        ClientLog.v(LOG_TAG, "wifi:" + wifiConnectionStatus);
                    }
                    else
                    {
                        mobileConnectionStatus = tmpStr;
                        ClientLog.v(LOG_TAG, "mobile:" + mobileConnectionStatus);
                    }

                }
            }
            return true;

        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                ClientLog.e(LOG_TAG, "parseNode: error : " + e.getMessage());
            } else {
                ClientLog.e(LOG_TAG, "parseNode: error : " + "null");
            }
            return false;
        }
    }

	/**
	 * Gives a readable name for the network type in log lines only; types it does not list are
	 * logged as "unknown".
	 */
	private static String typeName(int networkType) {
		String name;
		switch(networkType) {
		case ConnectivityManager.TYPE_BLUETOOTH:
			name = "BLUETOOTH";
			break;
		case ConnectivityManager.TYPE_DUMMY:
			name = "DUMMY";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			name = "ETHERNET";
			break;
		case ConnectivityManager.TYPE_MOBILE:
			name = "MOBILE";
			break;
		case ConnectivityManager.TYPE_MOBILE_DUN:
			name = "MOBILE_DUN";
			break;
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
			name = "MOBILE_HIPRI";
			break;
		case ConnectivityManager.TYPE_MOBILE_MMS:
			name = "MOBILE_MMS";
			break;
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			name = "MOBILE_SUPL";
			break;
		case 11:
			name = "VPN";
			break;
		case ConnectivityManager.TYPE_WIFI:
			name = "WIFI";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			name = "WIMAX";
			break;
		default:
			name = "unknown";
			break;
		}
		return name;
	}
}
