/*
 * Collects app-wide helpers: OEM and device checks read from resources, theme and device-type
 * queries, PAL transaction sending and result handling, the logout teardown, logger configuration,
 * asset copying, My Number and rich presence edits, and duration and time-zone text formatting.
 * The static transIds list ties sending to receiving. enableEncription registers each transaction
 * id before invoking a command with this object as PalResult, and palResultCallback handles only
 * results whose id is still listed, removing it as it goes. A result reporting an authentication
 * failure or a locked web account makes Home log out on the UI thread. The logout method
 * separately wipes user data, server settings, stored lists and Android contacts before sending
 * the LOGOUT event, and uninitialize clears the ids and other static state so late results are
 * dropped.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalLog;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.service.ChatService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.PushMessagingService;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.AndroidContacts;
import quatezo.android.util.AndroidSystem;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Acts as the PalResult listener itself: enableEncription and reconfigureLog pass this to
 * invokeCommand, so the PAL answers to those commands arrive in palResultCallback.
 */
public class AppUtility implements AppInterface, PalResult {
    /**
     * Each OEM constant is compared by exact string equality with the oem_name resource, so the
     * phone and tablet variants of one brand never match each other's check.
     */
    public static final String OEM_GRANDSTREAM = "grandstream";
    public static final String OEM_NETVOIP = "netvoip";
    public static final String OEM_NETVOIP_TABLET = "netvoip_tablet";
    public static final String OEM_TMA = "tma";
    public static final String OEM_TMA_TABLET = "tma_tablet";
    public static final String OEM_VTX_MYSWISSPHONE = "vtx_myswissphone";
    public static final String OEM_VTX_PHONE = "vtx_phone";
    public static final String OEM_TURKCELL = "turkcell";
    public static final String OEM_TURKCELL_TABLET = "turkcell_tablet";
    public static final String OEM_WHITE_LABEL = "white_label";
    public static final String OEM_WHITE_LABEL_TABLET = "white_label_tablet";
    public static final String OEM_YUUTEL = "yuutel";
    public static final String OEM_ORAKOM = "orakom";
    public static final String OEM_JETNET = "jetnet";
    public static final String OEM_ONENUMBER = "onenumber";
    public static final String OEM_AFINNAONE = "afinnaone";
    public static final String OEM_NETPLUS = "netplus";
    public static final String OEM_ECOTEL = "ecotel";
    public static final String OEM_IPTELECOM = "iptelecom";
    public static final String OEM_GCM = "gcm";
    public static final String OEM_GCM_TABLET = "gcm_tablet";
    public static final String OEM_VODACOM = "vodacom";
    public static final String OEM_VODACOM_TABLET = "vodacom_tablet";
    public static final String OEM_COMMPLUS = "commplus";
    public static final String OEM_COMMPLUS_TABLET = "commplus_tablet";
    public static final String OEM_TELESAG = "telesag";
    public static final String OEM_TELESAG_TABLET = "telesag_tablet";
    public static final String OEM_TELESAG_BETA = "telesag_beta";
    public static final String OEM_TELESAG_BETA_TABLET = "telesag_beta_tablet";
    public static final String OEM_T3 = "t3";
    public static final String OEM_T3_TABLET = "t3_tablet";
    public static final String OEM_ITCTEC = "itctec";
    public static final String OEM_VOIP = "voip";
    public static final String OEM_VOIP_TABLET = "voip_tablet";
    public static final String OEM_SLC = "slc";
    private static final String LOG_TAG = "AppUtility";


    private ModuleManager mModuleManager = null;
    private FeatureInterface mIFeatures = null;
    private DialerInterface mIDialer = null;
    /**
     * Transaction ids of commands whose results palResultCallback will accept. The list is static
     * and public, so every AppUtility instance and any outside caller share it. Ids are added
     * before a command is sent and removed when the result arrives or when uninitialize clears the
     * list.
     */
    public static ArrayList<Long> transIds = new ArrayList<>();
    /**
     * Static, so the first-login flag is shared by every instance; uninitialize resets it to
     * false.
     */
    private static boolean bFirstLogin = false;
    public boolean bGSMHandoverNotificationVisible = false;
    Uri imageUriSaved = null;

    private static final String DEVICE_TYPE_MOBILE = "mobile";
    private static final String DEVICE_TYPE_TABLET = "tablet";
    /**
     * Cache for getDeviceType; the empty string means not yet computed. It stays empty if that
     * computation throws, so the next call retries.
     */
    private static String DEVICE_TYPE = "";
    /**
     * Placed between hours, minutes and seconds in getVoicemailDurationDisplayText.
     */
    final static String DURATION_SEPARATOR = ":";
    /**
     * Read once during class initialization from the isMultiPaneSupported boolean resource, so
     * MobileClientApp.getInstance() must already return the application when this class is first
     * touched. It is independent of the screen-size based getDeviceType.
     */
    private static boolean isTablet = MobileClientApp.getInstance().getResources().getBoolean(R.bool.isMultiPaneSupported);

    /**
     * Each is-check reads the oem_name resource again through getOEM rather than caching it.
     */
    public static boolean isGrandstream() {
        return getOEM().equals(OEM_GRANDSTREAM);
    }

    public static boolean isUC1000() {
        return getOEM().equals(OEM_WHITE_LABEL);
    }

    public static boolean isUC1000_Tablet() {
        return getOEM().equals(OEM_WHITE_LABEL_TABLET);
    }

    public static boolean isTurkcell() {
        return getOEM().equals(OEM_TURKCELL);
    }

    public static boolean isVTX() {
        return getOEM().equals(OEM_VTX_MYSWISSPHONE);
    }

    public static boolean isVTXPhone() {
        return getOEM().equals(OEM_VTX_PHONE);
    }

    public static boolean isTma() {
        return getOEM().equals(OEM_TMA);
    }

    public static boolean isYuutel() {
        return getOEM().equals(OEM_YUUTEL);
    }

    public static boolean isOrakom() {
        return getOEM().equals(OEM_ORAKOM);
    }

    public static boolean isJetnet() {
        return getOEM().equals(OEM_JETNET);
    }

    public static boolean isOneNumber() {
        return getOEM().equals(OEM_ONENUMBER);
    }

    public static boolean isAfinnaOne() {
        return getOEM().equals(OEM_AFINNAONE);
    }

    public static boolean isNetplus() {
        return getOEM().equals(OEM_NETPLUS);
    }

    public static boolean isEcotel() {
        return getOEM().equals(OEM_ECOTEL);
    }

    public static boolean isIpTelecom() {
        return getOEM().equals(OEM_IPTELECOM);
    }

    /**
     * Returns the oem_name string resource of the build; every OEM check in this class compares
     * against this value.
     */
    public static String getOEM() {
        return MobileClientApp.getInstance().getString(R.string.oem_name);
    }

    /**
     * True only for the two telesag beta variants, phone or tablet.
     */
    public static boolean isLab() {
        String oem = getOEM();
        return oem.equals(OEM_TELESAG_BETA) || oem.equals(OEM_TELESAG_BETA_TABLET);
    }

    /**
     * True for all four telesag variants, beta or not, phone or tablet.
     */
    public static boolean isCommuni5() {
        String oem = getOEM();
        return isLab() || oem.equals(OEM_TELESAG) || oem.equals(OEM_TELESAG_TABLET);
    }

    /**
     * H.264 is reported available for every OEM except the four variants accepted by isCommuni5.
     */
    public static boolean hasH264() {
        return !AppUtility.isCommuni5();
    }

    /**
     * Delegates to the deskphone object of MobileClientApp. Theme, presence monitor and SIM slot
     * checks in this class treat a deskphone as a special case.
     */
    public static boolean isDeskphone() {
        return MobileClientApp.getDeskphone().isAvailable();
    }

    public static boolean isTablet() {
        return isTablet;
    }

    public static String getPrivacyPolicyLink() {
        return MobileClientApp.getInstance().getString(R.string.oem_privacy_policy_link);
    }

    /**
     * Returns true if the client checks the authenticity of the used servers, as configured
     * by the oem_cert_check resource.
     *
     * @return is a check of the used servers done for authenticity
     */
    public static boolean getOemCertCheck() {
        // The comparison ignores letter case, so TRUE or True also enable the check; any other
        // text disables it.
        return MobileClientApp.getInstance().getString(R.string.oem_cert_check).equalsIgnoreCase("true");
    }

    /**
     * @return use the presence monitor for rich presence generation or not
     */
    public static boolean usePresenceMonitor() {
        // Using the presence monitor is tied entirely to running on a deskphone.
        return isDeskphone();
    }

    /**
     * Get the app theme, light (bright) or dark - depending on user settings
     *
     * @return resource id of the theme
     */
    public static int getTheme() {
        // A deskphone always gets the dark style. Otherwise the style is dark only when the user
        // setting equals THEME_DARK, and every other value falls back to the bright style.
        return (isDeskphone() ? R.style.darkStyle : (UserInfo.getTheme() == UserInfo.THEME_DARK ? R.style.darkStyle : R.style.brightStyle));
    }

    /**
     * set strict mode policies
     */
    public static void strictMode() {
        // No detect or penalty options are set on either builder, so the installed thread and VM
        // policies detect nothing. They replace whatever policies were set before, which also
        // removes file URI exposure detection for camera pictures.
        StrictMode.ThreadPolicy.Builder threadPolicy = new StrictMode.ThreadPolicy.Builder();
        StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder();
        ClientLog.w(LOG_TAG, "prevent detectFileUriExposure exceptions when getting pics from camera");
        StrictMode.setThreadPolicy(threadPolicy.build());
        StrictMode.setVmPolicy(vmPolicy.build());
    }

    /**
     * Reset the offline state of features
     */
    @Override
    public void resetFeatureOfflineStates() {
        // Only refreshes the cached module manager and feature interface references; no feature
        // state is changed here.
        mModuleManager = ModuleManager.getModuleManager();
        mIFeatures = mModuleManager.getFeatureInterface();
    }

    /**
     * Check if app can send PAL request (http, sip)
     *
     * @return true if it can
     */
    public static boolean canSendPalRequests() {
        // All four must hold: the PAL service exists, the state machine is attached but not in its
        // quick-attach state, and a network is available.
        return ((MobileClientApp.sPalService != null) && MobileClientApp.getAppStateMachine().isAttached() && !MobileClientApp.getAppStateMachine().isAttachedQuick() && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()));
    }


    @Override
    public String getTransactionParams(HashMap<String, String> hm) {
        // Wraps each map entry as <key>value</key> and concatenates the results; an empty map
        // yields an empty string. Keys and values are inserted as given, so they must not contain
        // XML markup characters. Order follows HashMap iteration, which is unspecified. Example:
        // {UseSrtp=MANDATORY} gives <UseSrtp>MANDATORY</UseSrtp>.
        String params = "";
        Iterator it = hm.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            params = params + "<" + pairs.getKey() + ">" + pairs.getValue() + "</" + pairs.getKey() + ">";
        }
        return params;
    }


    /**
     * Log out the current user
     */
    @Override
    public boolean logout(String message) {
        // delete or invalidate push tokens
        MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
        // The two push-token deletions and the GSM monitor stop use the PAL service first, because
        // later steps clear the user info that supplies the tokens and uninitialize the service.
        // sPalService must be non-null here; it is not checked. The message parameter is not used,
        // and the method returns true whenever it does not throw.
        MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushToken(), "VOIP");
        // stop GSM call monitoring
        MobileClientApp.sPalService.palStopMonitorGSMCalls(new PalServiceListener());
        // save users serverProvisioningUri
        String serverProvisioningUri = ServerInfo.getServerUri();
        // clear user info autologin, password, ...
        UserInfo.clearUserInfo();
        //clear server stuff
        ServerInfo.clearServerInfo();
        //set back server uri
        ServerInfo.setServerUri(serverProvisioningUri);
        // make (non-)persistent
        UserInfo.makePersistant();
        // Both stores are persisted only after the server URI was put back, so the saved state
        // keeps the provisioning server but none of the other user or server values.
        ServerInfo.makePersistant();
        // delete provisioning file
        AttachHelper.writeProvisioningFile("");

        ClientLog.v(LOG_TAG, "Logout cleared password");

        ClientLog.v(LOG_TAG, "Logout reset CallLogDeprecated & Contacts category to default.");
        ClientLog.v(LOG_TAG, "Logout cleared user data 4");

        // stop pending loops for Data.java (Contact Images, ...)
        Data.stopPendingOperations();

        // delete and persist contact list(s)
        Data.deleteAddressBook();
        // Writing right after each deletion makes the emptied address book and its LDAP part the
        // stored state as well, not just the in-memory one.
        Data.getAddressBook().write();
        Data.getAddressBook().getAddressBookLdap().write();
        Data.deleteContactGroups();

        // delete function keys
        Data.deleteFunctionKeys();

        // delete meeting list
        Data.deleteMeetings();

        // delete and persist call logs
        Data.deleteCallLogs();
        // As with the address book, the emptied call logs are written out at once.
        Data.writeCallLogs();

        // cleanup voicemail
        Data.getUmsMessages().clear().write();

        // delete myNumber
        Data.deleteMyNumbers();

        // delete Features
        Data.deleteFeatures();

        // delete and persist device list
        Data.deleteDevices();
        Data.writeDevices();

        // delete and persist contact images
        Data.deleteContactImages();
        Data.writeContactImages();

        // delete and persist presence
        Data.deleteRichPresenceStates();
        Data.writeRichPresenceStates();
        Data.deletePresence();

        // delete call queues
        Data.getCallQueues().clear().write();

        //delete chat messages
        Data.deleteChats();
        // The chat database is initialized again right after the chats are deleted, leaving an
        // empty database in place.
        Data.initChatDatabase();

        // delete all local notifications
        LocalNotificationManager.getInstance().cancelAll();

        //Disable the service
        if (MobileClientService.getInstance() != null)
            MobileClientService.getInstance().unInitialize();

        //delete all files, caches and folders of the user
        MobileClientApp.getInstance().deleteUserFiles();

        //remove all contacts created by the app
        AndroidContacts ac0 = new AndroidContacts("com.teles.c5");
        // Removes the Android contacts stored under the account type given to AndroidContacts; the
        // app account itself is deleted in the next step.
        ac0.removeAll();

        //delete the app account
        AndroidContacts.deleteAccount(MobileClientApp.getInstance().getApplicationContext());

        // The LOGOUT event is sent only after all local data, files, contacts and the account are
        // gone.
        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.LOGOUT);
        UserInfo.setNeedsThisDevice(true);

        //stop the chat service
        MobileClientApp.stopChatService();

        ClientLog.v(LOG_TAG, "Logout exit");

        return true;
    }


    /**
     * @param timeout delay to show activity from next start (ms)
     */
    public static void restartAppWithDelay(final int timeout) {
        // Runs 100 ms after the call on a Handler of the calling thread, which therefore needs a
        // Looper. sMainActivity must still be set when the runnable runs.
        final Runnable restart = new Runnable() {
            @Override
            public void run() {
                //schedule the welcome screen, then finish the main activity and exit the app
                int id = 123456;
                Context context = MobileClientApp.sMainActivity;
                Intent mStartActivity = new Intent(context, WelcomeScreen.class);
                // Request code 123456 with FLAG_CANCEL_CURRENT cancels any earlier pending intent
                // with the same code, so only the latest restart stays scheduled; AndroidSystem
                // adds the immutable flag.
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, id, mStartActivity, AndroidSystem.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The RTC alarm uses wall-clock time and does not wake the device. With timeout
                // 2000 the welcome screen is due 2 s after the runnable runs, about 2.1 s after
                // the call.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + timeout, mPendingIntent);
                MobileClientApp.sMainActivity.finish();
                // The process exits 500 ms after finish, giving the activity time to close; the
                // pending intent held by AlarmManager still fires after the exit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 500);
            }
        };
        new Handler().postDelayed(restart, 100);
    }

    /**
     * This is the callback function of the PAL. All Pal methods that trigger a response will have their
     * result returned in this function. The result will contain a XML document with the method name and
     * the result element that basically says if a method was successful.
     *
     * @param dwUserId  user id
     * @param dwTransId transaction id
     * @param szResult  result XML
     */
    @Override
    public synchronized void palResultCallback(int dwUserId, long dwTransId, String szResult) {
        // Synchronized on this instance, so results are processed one at a time per AppUtility.
        String szValue = "";
        String szMethod = "";
        Home home = null;

        //ensure nobody sends result to a detached app if unInit was invoked before
        if (containsTransIds(dwTransId) == false) {
            ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of App Module. : " + szResult);
            return;
        }
        // The id is removed before the attached check, so a result that arrives while detached
        // still consumes its id. A second result for the same id is then dropped by the check
        // above.
        removeTransIds(dwTransId);
        //ensure nobody sends result to a detached app
        if (MobileClientApp.getAppStateMachine().isAttached() == false) {
            ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
            return;
        }

        try {
            ClientLog.i(LOG_TAG, "================================================================= ");
            ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + dwTransId + ", Result: " + szResult);
            ClientLog.i(LOG_TAG, "================================================================= ");
            // A new parser is built for every result; any parse error jumps to the catch block,
            // which only logs.
            DocumentBuilder documentbuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource inputsource = new InputSource(new StringReader(szResult));
            Document document = documentbuilder.parse(inputsource);
            // Only the first result and method elements count, and only the text of their first
            // child node; an element without children leaves the value empty. Example: a root
            // holding <method>enableTLS</method><result>OK</result> gives szMethod enableTLS and
            // szValue OK.
            NodeList nodeList = document.getElementsByTagName("result");

            if ((nodeList != null) && (nodeList.getLength() > 0)) {
                if (nodeList.item(0).hasChildNodes()) {
                    szValue += nodeList.item(0).getFirstChild().getNodeValue();
                }
            }

            nodeList = document.getElementsByTagName("method");

            if ((nodeList != null) && (nodeList.getLength() > 0)) {
                if (nodeList.item(0).hasChildNodes()) {
                    szMethod += nodeList.item(0).getFirstChild().getNodeValue();
                }
            }
            // If no Home instance exists, authentication failures are not acted on.
            home = Home.getInstance();
            if (home != null) {
                final String tmp = szValue;
                final Home finalHome = home;
                home.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first two codes are matched exactly and the 401 text ignoring letter
                        // case. Each of those three passes USER_AUTHENTICATION_ERROR to
                        // Home.logout on the UI thread.
                        if (tmp.equals("USER_AUTHENTICATION_ERROR") || tmp.equals("USER_AUTHENTICATION_FAILED") || tmp.equalsIgnoreCase("401 Unauthorized")) {
                            ClientLog.v(LOG_TAG, "Calling logout from AppUtility : USER_AUTHENTICATION_ERROR ");
                            finalHome.logout("USER_AUTHENTICATION_ERROR");
                        } else if (tmp.equals("WEB_ACCOUNT_LOCKED")){
                            ClientLog.v(LOG_TAG, "Calling logout from AppUtility : WEB_ACCOUNT_LOCKED ");
                            finalHome.logout("WEB_ACCOUNT_LOCKED");
                        }
                    }
                });
            }

            // Results of the enableTLS and setSRTP commands sent by enableEncription get no
            // handling beyond the authentication check.
            if ((szMethod.equals("enableTLS")) || szMethod.equals("setSRTP")) {
                // no further handling of TLS/SRTP results
            }

        } catch (Exception e) {
            // Both branches log the transaction id; the method name is logged only when the
            // exception has no message.
            if (e.getMessage() == null) {
                ClientLog.e(LOG_TAG, "palResultCallback() Exception Trans ID : " + dwTransId);

                ClientLog.e(LOG_TAG, "palResultCallback() Exception Method Name : " + szMethod);

            } else {
                ClientLog.e(LOG_TAG, "palResultCallback() Exception Trans ID : " + dwTransId);
                ClientLog.e(LOG_TAG, "palResultCallback() Exception : " + e.getMessage());
            }
        }
    }

    /**
     * PAL attach callback, not used here.
     *
     * @param dwUserId  user id
     * @param dwCalltag call tag
     * @param szParam   parameter
     */
    @Override
    public void palAttachCallback(int dwUserId, int dwCalltag, String szParam) {
    }

    /**
     * Builds the app name stripped to letters and digits, then eight single digits, then four
     * characters. Each digit is a Build field length mod 10, so a 12-character MODEL gives 2. The
     * last four are the first four hex characters of the MD5 of the SIP URI, or 1234 from the
     * default when there is no SIP URI. The same device, app and user always give the same string.
     */
    public static String getDeviceHash() {
        String subId = UserInfo.getSipUri();
        String subHash = "12345";
        if (subId != null) {
            subHash = getMD5Hash(subId);
        }
        return MobileClientApp.getInstance().getString(R.string.app_name).replaceAll("[^a-zA-Z0-9]", "") + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TYPE.length() % 10) + subHash.substring(0, 4);
    }

    /**
     * Returns the 32-character uppercase hex MD5 digest of the string's bytes in the platform
     * default charset, or an empty string if anything throws, including for a null argument.
     */
    public static String getMD5Hash(String str) {
        String res = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] mdBytes = md.digest();
            //convert the byte to hex format
            StringBuilder sb = new StringBuilder(2 * mdBytes.length);
            for (byte b : mdBytes) {
                // Each byte gives two hex digits, high nibble first. Masking before the shift
                // keeps sign extension of negative bytes out, so byte 0xA7 gives index 10 then 7,
                // which is A7.
                sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt(b & 0x0F));
            }
            res = sb.toString();
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Check whether the CTI server feature is available and CTI mode is active.
     *
     * @return ready for CTI mode
     */
    @Override
    public boolean isReadyForCTIMode() {
        // mIFeatures is refreshed as a side effect, but the result depends only on the CTI server
        // feature and the CTI setting.
        mIFeatures = ModuleManager.getModuleManager().getFeatureInterface();
        return (ServerInfo.isServerFeatureAvailable("CTI") && SettingsView.isCTIActive());
    }

    /**
     * Cleanup stored things within AppUtility
     */
    @Override
    public void uninitialize() {

        ClientLog.i(LOG_TAG, "uninitialize start");

        try {
            // Clearing the shared ids makes palResultCallback drop any result still in flight. The
            // static first-login flag and the connection receiver's remembered state, network type
            // and address are also reset.
            transIds.clear();
            bFirstLogin = false;
            ConnectionStatusBroadcastReceiver.previousState = "";
            ConnectionStatusBroadcastReceiver.netWorkType = "";
            ConnectionStatusBroadcastReceiver.ipaddrsMC = 0;
        } catch (Exception e) {
            if (e.getMessage() == null) {
                ClientLog.e(LOG_TAG, "Error in uninitialize");
            } else {
                ClientLog.e(LOG_TAG, "Error in uninitialize: " + e.getMessage());
            }
        }

        ClientLog.i(LOG_TAG, "uninitialize end");
    }

    /**
     * Duplicates are kept, and each removeTransIds call takes out one occurrence.
     */
    @Override
    public void addTransIds(long transId) {
        transIds.add(transId);
    }

    @Override
    public void removeTransIds(long transId) {
        // indexOf matches the boxed Long by equals, and removal by index takes out only the first
        // occurrence; an unknown id is ignored.
        int index = transIds.indexOf(transId);
        if (index >= 0) {
            transIds.remove(index);
        }
    }

    @Override
    public boolean containsTransIds(long transId) {
        // Linear search by Long equality over the shared list.
        if (transIds.contains(transId) == true) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clearTransIds() {
        transIds.clear();
    }

    @Override
    public void setFirstLogin(boolean val) {
        bFirstLogin = val;
    }

    @Override
    public boolean isFirstLogin() {
        return bFirstLogin;
    }

    /**
     * Sends two PAL transactions. The first is enableTLS or disableTLS without parameters; the
     * second is setSRTP with UseSrtp MANDATORY for true or DISABLED for false. Each gets a fresh
     * id registered before sending, so palResultCallback accepts its result.
     */
    @Override
    public void enableEncription(boolean bVal) {

        String params = "";
        String command = "enableTLS";
        HashMap<String, String> hm = new HashMap<>();
        PalApi sPbx = MobileClientApp.getPalApi();
        // Without a PAL API nothing is sent and no id is registered.
        if (sPbx == null) {
            ClientLog.e(LOG_TAG, "enableEncription with sPbx=null");
            return;
        }

        String value = "DISABLED";
        if (bVal) {
            value = "MANDATORY";
            command = "enableTLS";
        } else {
            command = "disableTLS";
        }

        hm.put("UseSrtp", value);
        params = getTransactionParams(hm);

        ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n" + "Sending " + command + "\n------------------------------------------------------------------");

        long transId = Home.getTransactionId();
        addTransIds(transId);
        sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction(command), this);

        ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n" + "Sending setSRTP\n" + "------------------------------------------------------------------");

        ClientLog.v(LOG_TAG, "parameters :" + params);
        transId = Home.getTransactionId();
        addTransIds(transId);
        sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("setSRTP", params), this);
    }

    /**
     * Picks one raw logger configuration template from the logging settings and rewrites its log
     * path to the directory of the log configuration file. It writes the result to that file, then
     * points both the PAL and PalLog at it.
     */
    @Override
    public void applyLogConfiguration(){
        boolean enabled = SettingsView.getLoggingStatus();
        int level = SettingsView.getLoggingLevel();
        int target = SettingsView.getLoggingTarget();
        File logConfigurationFile = ClientLog.getLogConfigurationFile();
        File logDirectory = logConfigurationFile.getParentFile();
        // Kept when logging is enabled but the level matches no case below.
        int rawLoggerConfig = R.raw.fileerror;

        if (!logDirectory.exists()) {
            ClientLog.i(LOG_TAG, "creating logs directory "+logDirectory.getAbsolutePath());
            // mkdir creates only the last directory, so a missing parent also makes it fail.
            if (!logDirectory.mkdir()) {
                ClientLog.e(LOG_TAG, "could not create log directory "+logDirectory.getAbsolutePath());
                // Level 5 is turned into 3 right below, so a failed mkdir falls back to the
                // error-level template.
                level = 5;
            }
        }
        // A stored level of 5 also ends up as level 3.
        if(level == 5) {
            // set default level filter
            level = 3;
        }

        if(!enabled) {
            rawLoggerConfig= R.raw.logginoff;
        } else {
            // Target 1 selects the console template and any other target the file template; levels
            // 2, 3 and 4 pick debug, error and info. Example: level 4 with target 0 gives
            // fileinfo. Other levels are logged and keep fileerror.
            switch(level){
                case 2:
                    rawLoggerConfig = (target==1?R.raw.consoledebug:R.raw.filedebug);
                    break;
                case 3:
                    rawLoggerConfig = (target==1?R.raw.consoleerror:R.raw.fileerror);
                    break;
                case 4:
                    rawLoggerConfig = (target==1?R.raw.consoleinfo:R.raw.fileinfo);
                    break;
                default:
                    ClientLog.e(LOG_TAG, "applyLogConfiguration: unknown level="+level);
            }
        }
        InputStream inputStream = MobileClientApp.getInstance().getResources().openRawResource(rawLoggerConfig);

        if (inputStream == null) {
            ClientLog.e(LOG_TAG, "applyLogConfiguration failed");
            return;
        }

        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder configbuilder = new StringBuilder();

        String line;
        try {
            // Appends a newline after every line read, so the text ends with one even if the
            // resource did not; a read error keeps what was read so far.
            while ((line = r.readLine()) != null) {
                configbuilder.append(line);
                configbuilder.append('\n');
            }
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "applyLogConfiguration: exception while reading asset file "+e.getMessage());
        }

        // Every occurrence of the literal /sdcard/fmcc/ in the template is replaced by the parent
        // directory of the log configuration file plus a slash, or by nothing if it has no parent.
        // appendTail copies the rest unchanged.
        Pattern p = Pattern.compile("/sdcard/fmcc/");
        Matcher m = p.matcher(configbuilder.toString());

        StringBuffer configuration = new StringBuffer();
        String dir = (logConfigurationFile.getParent() != null ? logConfigurationFile.getParent() + "/" : "");

        if (level != 5) {
            while (m.find()) {
                m.appendReplacement(configuration, dir);
            }
        }
        m.appendTail(configuration);

        FileOutputStream stream=null;
        try {
            // Overwrites the log configuration file with the rewritten template in the default
            // charset. The PAL and PalLog are pointed at the file afterwards even if this write
            // failed.
            stream = new FileOutputStream(logConfigurationFile);
            OutputStreamWriter w = new OutputStreamWriter(stream);
            w.write(configuration.toString());
            w.close();
        }
        catch (IOException e)
        {
            ClientLog.e(LOG_TAG, "Error in changing level: "+e.getMessage());
        } finally {
            try {
                inputStream.close();
                if (stream!=null){
                    stream.close();
                }
            }
            catch (Exception e)
            {
                ClientLog.e(LOG_TAG, "Error in changing level: "+e.getMessage());
            }

        }

        // The PAL gets the path through a configureLogging transaction, then PalLog reloads the
        // same file; a failure of the second step is only logged.
        reconfigureLog(logConfigurationFile.getAbsolutePath());
        try {
            PalLog.changeLogLevelOrTarget(logConfigurationFile.getAbsolutePath());
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "exception on changeLogLevelOrTarget");
        }


    }

    /**
     * The transaction id is not added to transIds, so palResultCallback logs its result as
     * arriving after uninit and ignores it. Nothing is sent when there is no PAL API.
     */
    private void reconfigureLog(String logConfigurationFile) {
        if (MobileClientApp.getPalApi() != null) {
            String params = "<propertiesFile>" + logConfigurationFile + "</propertiesFile>";
            MobileClientApp.getPalApi().invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(), PalCmd.transaction("configureLogging",params), this);
        }
    }

    /**
     * Runs once per client version: the stored version is compared with the current one and
     * overwritten at the end, even if single copies failed, so failed files wait for the next
     * version change. Every .wav file in the asset root is copied into the HOCIS audio directory.
     * Existing files are skipped, so a new version never replaces an older copy with the same
     * name.
     */
    @Override
    public void copyAssets() {
        ClientLog.v(LOG_TAG, "copyAssets() Entry");

        String prevClientVersion = UserInfo.getClientVersion();

        ClientLog.v(LOG_TAG, "Previous ClientVersion :" + prevClientVersion);


        ClientLog.v(LOG_TAG, "Current version :" + MobileClientApp.getMobileClientVersionName());

        // if current version and prevversion are same , return.
        if (prevClientVersion.equals(MobileClientApp.getMobileClientVersionName())) {
            return;
        }

        AssetManager assetManager = MobileClientApp.getInstance().getAssets();

        File outDir = MobileClientApp.getInstance().getHOCISAudioDirectory();

        if (outDir == null) {
            ClientLog.e(LOG_TAG, "HOCIS Audio directory creation error");
            return;
        }

        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "Failed to get asset file list.");
        }
        if (files != null) for (String filename : files) {
            if (filename.endsWith(".wav")) {
                InputStream in;
                OutputStream out;
                File outFile = new File(outDir.getAbsolutePath(), filename);
                if (!outFile.exists()) {
                    try {

                        in = assetManager.open(filename);
                        out = new FileOutputStream(outFile);

                        ClientLog.v(LOG_TAG, "HOCIS Audio copying : " + filename);

                        // copy closes both streams itself once the data is written.
                        copy(in, out);
                        out.flush();
                        out.close();
                        in.close();
                        in = null;
                        out = null;
                    } catch (IOException e) {
                        ClientLog.e(LOG_TAG, "Failed to copy asset file: " + filename);
                    }
                }
            }
        }

        // creating .nomedia in the HOCIS audio directory
        File nomedia = null;

        ClientLog.v(LOG_TAG, "creating nomedia");

        nomedia = new File(outDir.getAbsolutePath(), ".nomedia");

        try {
            // The empty .nomedia file tells Android media scanners to skip this directory;
            // createNewFile just returns false if the file already exists.
            nomedia.createNewFile();
        } catch (IOException e) {
            ClientLog.v(LOG_TAG, "creating nomedia failed");
        }

        // update prev version to current version
        UserInfo.setClientVersion(MobileClientApp.getMobileClientVersionName());

        ClientLog.v(LOG_TAG, "copyAssets() done");
    }

    @Override
    public void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until end of stream, then closes both streams, so callers
        // must not use them afterwards. If read or write throws, the streams are left open for the
        // caller.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    public static boolean getGSMCapability() {
        // Only SIM states that rule out GSM use return false; READY and any other state, including
        // values not listed, count as capable.
        TelephonyManager telMgr = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_UNKNOWN:
                return false;
            case TelephonyManager.SIM_STATE_READY:
            default:

        }
        return true;
    }

    /**
     * Tries to get the My Number description and will add the My Number to database.
     * Returns the number itself if no description exists.
     */
    @Override
    public String getDescFromNumberOrAdd(String szNumber, String szDescription) {
        // An existing My Number returns its stored description. Otherwise the number is added with
        // the given description and the list is written, but only if validateMyNumber accepts it.
        // New or rejected, the number itself is returned, never szDescription.
        MyNumber MyNum = null;
        MyNum = Data.getMyNumberFromNumber(szNumber);
        if (MyNum != null) {
            //MyNumber Exists, return description
            return MyNum.getDescription();
        }
        //MyNumber doesnt exist, if number Passes Special Validation and add it.
        if(validateMyNumber(szNumber)){
            Data.addMyNumber(new MyNumber(szNumber, szDescription));
            Data.writeMyNumberList();
            return szNumber;
        }
        return szNumber;
    }

    @Override
    public boolean validateMyNumber (String szNumber){
            // szNumber must not be null. Numbers starting with + are always accepted; others only
            // if their trimmed length is at most getNormalizeGreater(). With a limit of 6, 123456
            // passes and 1234567 fails.
            szNumber = szNumber.trim();
            if (!szNumber.startsWith("+") && (szNumber.length() > ServerInfo.getNormalizeGreater())){
                return false;
            }
            return true;
        }


    @Override
    public String rfc822tz(String iso8601string) {
        // Converts an ISO 8601 zone into RFC 822 form. Searches start at index 10, past a
        // YYYY-MM-DD date, so the date's hyphens are skipped. A + or - offset loses its colon, so
        // YYYY-MM-DDThh:mm:ss+01:00 becomes ...+0100. A Z or z is replaced by +0000 and anything
        // after it dropped; a string with no zone marker is returned unchanged.
        String s2 = iso8601string;
        int i = s2.indexOf('+', 10);

        if (i < 10)
            i = s2.indexOf('-', 10);
        if (i < 10) {
            i = s2.indexOf('Z', 10);
            if (i < 10)
                i = s2.indexOf('z', 10);
            if (i < 10)
                return s2;
            return s2.substring(0, i) + "+0000";
        }

        // Finds the first colon from the sign onward; an offset already written as +0100 has none
        // and is left as it is.
        i = s2.indexOf(':', i);
        if (i > 10)
            s2 = s2.substring(0, i) + s2.substring(i + 1);
        return s2;
    }

    /**
     * Returns the sim slot availability
     *
     * @return true if available
     */
    @Override
    public boolean getSimSlotAvailability() {
        // A deskphone always counts as having a SIM slot. Otherwise only phone type NONE reports
        // no slot, so GSM, CDMA and SIP phone types all return true.
        if (MobileClientApp.getDeskphone().isAvailable()) {
            return true;
        }
        TelephonyManager telMgr = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the number object is used in the rich presence feature
     */
    @Override
    public boolean isRichPresenceAffected(final String line) {
        // Compares each state's cfuTarget with the number, so cfuTarget must not be null; the
        // first match returns true.
        for (RichPresenceState richPresenceState : Data.getRichPresenceStatesList()) {
            if (richPresenceState.cfuTarget.equals(line))
                return true;
        }
        return false;
    }

    /**
     * Remove the number from the rich presence states
     */
    @Override
    public void deleteMyNumberFromUserPresenceTable(final String line) {
        ClientLog.v(LOG_TAG, "deleteMyNumberFromUserPresenceTable()");

        // Each matching state has its target cleared and is deactivated in place, then passed back
        // to Data.addRichPresenceState. The list is written once after the loop, even when nothing
        // matched.
        for (RichPresenceState richPresenceState : Data.getRichPresenceStatesList()) {
            if (richPresenceState.cfuTarget.equals(line)) {
                richPresenceState.cfuTarget = "";
                richPresenceState.cfuIsActive = false;
                Data.addRichPresenceState(richPresenceState);
            }
        }

        Data.writeRichPresenceStates();
    }

    /**
     * Replace oldNumber by newNumber in the rich presence states
     */
    @Override
    public void editMyNumberFromUserPresenceTable(final String oldNumber, final String newNumber) {
        ClientLog.v(LOG_TAG, "editMyNumberFromUserPresenceTable()");

        // Same pattern as the delete, but cfuIsActive is left as it was; the list is written once,
        // match or not.
        for (RichPresenceState richPresenceState : Data.getRichPresenceStatesList()) {
            if (richPresenceState.cfuTarget.equals(oldNumber)) {
                richPresenceState.cfuTarget = newNumber;
                Data.addRichPresenceState(richPresenceState);
            }
        }

        Data.writeRichPresenceStates();
    }

    /**
     * Split a duration to components times
     *
     * @param d duration time
     * @return hours,minutes and seconds as integer
     */
    @Override
    public int[] splitToComponentTimes(long d) {
        // The cast binds before the division, so d is truncated to int first. Example: d = 3725
        // gives hours 1 and 125 remaining seconds, so minutes 2 and seconds 5.
        final int hours = (int) d / 3600;
        final int secondsHours = (int) (d % 3600);
        final int minutes = secondsHours / 60;
        final int seconds = secondsHours % 60;
        return new int[]{hours, minutes, seconds};
    }

    /**
     * Get hours, minutes and seconds text for voicemail duration
     * from duration.
     *
     * @param duration voicemail duration in seconds.
     * @return Duration text
     */
    public String getVoicemailDurationDisplayText(final long duration) {
        String durationTemp = "";
        try {
            // Shows the largest non-zero unit first, smaller units padded to two digits, then the
            // unit label of the largest. 3725 gives 1:02:05 with the hours label and 125 gives
            // 2:05 with minutes. 45 gives 0:45 with seconds, since the zero minutes value leads.
            // Zero or negative durations give an empty string.
            int[] timeSeparated = splitToComponentTimes(duration);
            if (timeSeparated[0] > 0) {
                durationTemp = timeSeparated[0] + "";
                durationTemp += DURATION_SEPARATOR + String.format("%02d", timeSeparated[1]) + "";
                durationTemp += DURATION_SEPARATOR + String.format("%02d", timeSeparated[2]) + " " + MobileClientApp.getInstance().getResources().getString(R.string.calllog_duration_hours);
            }else if (timeSeparated[1] > 0) {
                durationTemp = timeSeparated[1] + "";
                durationTemp += DURATION_SEPARATOR + String.format("%02d", timeSeparated[2]) + " " + MobileClientApp.getInstance().getResources().getString(R.string.calllog_duration_minutes);
            }else if (timeSeparated[2] > 0) {
                durationTemp = timeSeparated[1] + "";
                durationTemp += DURATION_SEPARATOR + String.format("%02d", timeSeparated[2]) + " " + MobileClientApp.getInstance().getResources().getString(R.string.calllog_duration_seconds);
            }
        } catch (Exception e) {
            durationTemp = "";
        }
        return durationTemp;
    }

    /**
     * Start or stop the voip monitor according to the network type and the voip for 3G setting
     */
    @Override
    public void handleVoipFor3GSettingChange() {
        // The VoIP monitor is touched only when a network is available and the active network is
        // mobile; on Wi-Fi it is left as it is. HOCIS is initialized afterwards whenever the
        // server offers it, whatever the network.
        mModuleManager = ModuleManager.getModuleManager();
        mIDialer = mModuleManager.getDialerInterface();
        VoipInterface iVoip = mModuleManager.getVoipInterface();
        Context context = MobileClientApp.getInstance();
        if (UserInfo.isNetworkAvailable(context)) {
            ClientLog.v(LOG_TAG, "Voip For 3G Status Changed.");
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // On a mobile network that isMobileNetwork accepts, the 3G setting and VoIP call
                // mode decide. On any other mobile network VoIP is marked unavailable and a
                // running monitor is stopped.
                if (MobileClientApp.isMobileNetwork()) {
                    if (SettingsView.isVoipfor3gActive()) {
                        ClientLog.v(LOG_TAG, "In 3g.");
                        // Starting needs both the setting and VoIP call mode; with call mode off
                        // nothing changes.
                        if (DialerUtility.isVoIPCallModeActive()) {
                            ClientLog.v(LOG_TAG, "QuateZoService:: registering");
                            ClientLog.v(LOG_TAG, "Calling startVoipMonitor");
                            iVoip.startVoipMonitor();
                            iVoip.setNetworkStatus(true);
                        }
                    } else {
                        ClientLog.v(LOG_TAG, "Voip for 3g is disabled");
                        if (DialerUtility.isVoIPCallModeActive()) {
                            iVoip.setNetworkStatus(false);
                            // stopVoipMonitor is only called for a monitor that is running.
                            if (iVoip.isVOIPMonitorStarted()) {
                                ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
                                iVoip.stopVoipMonitor();
                            }
                        }
                    }
                } else {
                    {
                        ClientLog.v(LOG_TAG, "in non 3g mobile networks");

                        iVoip.setNetworkStatus(false);
                        if (iVoip.isVOIPMonitorStarted()) {
                            ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
                            iVoip.stopVoipMonitor();
                        }
                    }
                }
            }
        }
        if (ServerInfo.isServerFeatureAvailable("HOCIS")) {
            iVoip.initHOCIS(SettingsView.isAutomaticHocisActive());
        }
    }

    /**
     * return device type mobile/tablet
     *
     * @return DEVICE_TYPE
     */
    @Override
    public String getDeviceType() {
        // Computed on the first successful call, then served from DEVICE_TYPE.
        if (DEVICE_TYPE.isEmpty()) {
            try {
                // The width and dpi values are taken from the current display metrics of the app
                // resources.
                DisplayMetrics metrics = new DisplayMetrics();
                metrics.setTo(MobileClientApp.getInstance().getResources().getDisplayMetrics());
                /* A diagonal of 7 inch or more counts as tablet. */
                float widthPixelsInches = metrics.widthPixels / metrics.xdpi;
                float heightPixelsInches = metrics.heightPixels / metrics.ydpi;
                if (Math.sqrt(widthPixelsInches * widthPixelsInches + heightPixelsInches * heightPixelsInches) >= 7.0) {
                    DEVICE_TYPE = "tablet";
                } else {
                    DEVICE_TYPE = "mobile";
                }
                ClientLog.d(LOG_TAG, "findDeviceType() Device : " + DEVICE_TYPE);
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "findDeviceType() Exception : " + e.getMessage());
            }
        }
        return DEVICE_TYPE;
    }

    /**
     * Get the push token and send it to the server, if push is supported.
     */
    public static void getAndUploadPushToken() {
        // no push notification capability on the server
        if (!ServerInfo.hasPushServer()) {
            ClientLog.i(LOG_TAG, "server does not support push notifications");
            return;
        }
        // no device for push notifications available
        if (UserInfo.getPushDeviceId().isEmpty()) {
            ClientLog.i(LOG_TAG, "no mobile device for push available");
            return;
        }
        // Reached only when the server has a push server and a push device id is stored.
        PushMessagingService.getAndUploadToken();
    }

    /**
     * Looks for a process named exactly like the package with foreground importance; processes
     * with another name, such as a :service process, are not counted. A null process list counts
     * as not in foreground, so appIsInBackground then returns true.
     */
    private static boolean appIsInForeground() {
        Context context = MobileClientApp.getInstance().getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean appIsInBackground() {
        return !appIsInForeground();
    }

    /**
     * Get a textual description of chat status (running/started, server, connected)
     *
     * @return text
     */
    public static String getChatStatusDescription() {
        /* is the chat service started? */
        ChatService chatS = MobileClientApp.getChatService();
        // Connected needs a running service, a chat engine and its isConnected. The text is the
        // im_chatservice label followed by started, the im_server label and connected or not
        // connected, or followed by just stopped.
        boolean chatRunning = chatS != null;
        boolean chatConnected = chatRunning && (MobileClientApp.getChatEngine() != null ? MobileClientApp.getChatEngine().isConnected() : false);

        String str = MobileClientApp.getInstance().getString(R.string.im_chatservice) + " ";
        if (chatRunning) {
            str += "started, ";
            str += MobileClientApp.getInstance().getString(R.string.im_server) + " ";
            str += chatConnected ? "connected" : "not connected";
        } else {
            str += "stopped";
        }
        return str;
    }

    @Override
    public String getRestProvisioningPath() {
        // The char '/' is appended as text, giving settings/softclient/QuateZo.
        return "settings" + '/' + "softclient" + '/' + "QuateZo";
    }

    public static int getDialogTheme() {
        return R.style.myDialog;
    }
}
