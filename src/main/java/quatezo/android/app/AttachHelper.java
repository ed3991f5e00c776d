/*
 * Runs the client's attach to the PAL service through a lazily created singleton and turns the
 * attach response into stored user, server, codec and feature settings. doAttach builds the server
 * URLs, resolves the host on a worker thread, waits for the PAL service and calls palAttach with
 * an AttachListener. doMinimalAttach does the same but sets isMinimal, so the response only marks
 * the state machine attached. AttachListener.onAttachResponse maps failures to ATTACH_ERROR codes.
 * On success it fills UserInfo and ServerInfo, persists them and hands off to afterAttach, which
 * checks licenses, notifies listeners and starts follow-up PAL queries on another thread. Queued
 * AttachHelperListeners receive one result each and are then dropped, and static helpers cache and
 * reload the provisioning XML block.
 */
package quatezo.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Codecs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.dialer.NewLicenseDialog;
import quatezo.android.dialer.ThisDeviceDialog;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;

import org.w3c.dom.Document;

/**
 * Singleton class to attach to PAL.
 * Handles reading out provisioning data.
 * Adds a AttachHelperlistener to get the attach result.
 */
public class AttachHelper extends PalServiceListener {
    private static final String LOG_TAG = AttachHelper.class.getSimpleName();

    /**
     * Result codes passed to AttachHelperListener.onAttachComplete. AttachListener maps server
     * result strings to 4, 5, 6 and 9, and afterAttach raises 7 and 8. doAttach raises 2 for URL
     * or host-resolution failures, and 1 covers every other failure.
     */
    static final int ATTACH_ERROR = 1;
    static final int ATTACH_ERROR_SERVER_URI = 2;
    static final int ATTACH_ERROR_TIMEOUT = 3;
    static final int ATTACH_ERROR_ACCOUNT_LOCKED = 4;
    static final int ATTACH_ERROR_AUTHENTICATION = 5;
    static final int ATTACH_ERROR_CONNECTION = 6;
    static final int ATTACH_ERROR_LICENSE = 7;
    static final int ATTACH_ERROR_TABLET_LICENSE = 8;
    static final int ATTACH_ERROR_TOO_MANY_DEVICES = 9;

    /**  returned if attach finished without provisioning data */
    public static final int ATTACH_QUICK_SUCCESS = 100;
    /** attach finished successfully  */
    public static final int ATTACH_SUCCESS = 0;

    /*package*/  static final int TIMOUT_FOR_ATTACH_RESPONSE = 30; // 30 sec

    // Server Paths
    private static String restServerPath = "/SIPManagement/rest/v1";
    /**
     * Path suffixes that getAbsoluteUrl appends to the scheme and authority; the REST one is
     * declared on the line above. Either suffix replaces any path the user typed.
     */
    private static String soapServerPath = "/SIPManagement/C5Provisioning";
    /**
     * Filled by the doAttach worker thread from the SOAP URL and its resolved address, then copied
     * into ServerInfo. Both stay empty until an attach gets that far.
     */
    private static String serverHostname = "";
    private static String serverIPAddress = "";
    /**
     * Listeners waiting for the next attach result. notifyListener calls every entry once and then
     * clears the list, so a listener must register again for a later attach.
     */
    private ArrayList<AttachHelperListener> listenerList;

    Document document = null;
    /**
     * Reset to empty at the start of each doAttach, together with globalErrorForLogin.
     */
    private String loginResult = "";
    /**
     * Timer created by startAttachTimer. notifyListener cancels and clears it through
     * stopAttachTimer whenever a result is delivered.
     */
    CountDownTimer countDownTimer;
    /**
     * Singleton instance, assigned inside the private constructor rather than in getInstance.
     */
    private static AttachHelper attachHelper;
    final static String LOGIN_RESPONSE_SUCCESS = "success";
    final static String LOGIN_RESPONSE_FAILED = "failed";
    final static String LOGIN_RESPONSE_FAILED_AUTH = "failedAuthentication";
    final static String LOGIN_RESPONSE_FAILED_TRY_OFFLINE = "failedResponseTryOffline";
    final static String LOGIN_RESPONSE_FAILED_CONN_ERROR = "failedConnectionError";
    final static String LOGIN_RESPONSE_FAILED_ACCOUNT_LOCKED = "failedAccountLocked";
    final static String LOGIN_RESPONSE_MC_FEATURE_FAILED = "failedMCLicense";
    final static String LOGIN_REQUEST_FAILED = "failed";
    final static String LOGIN_REQUEST_FAILED_RETRY = "failedAndRetry";
    final static String CALLER_ACTIVITY_CONN_BR = "connectionBR";
    final static String CALLER_ACTIVITY_LOGIN = "login";
    final static String CALLER_ACTIVITY_BOOTUP_RECEIVER = "bootupReceiver";
    private static final String STR_CONNECTION_ERROR = "ConnectionError";
    private static final String PROVISIONING_CACHE_FILE = "provisioning.xml";
    /**
     * Set by doMinimalAttach. onAttachResponse clears it on both the failure path and the minimal
     * path, so one minimal request affects only the next final response.
     */
    private boolean isMinimal = false; // minimal attach: the attach response data is not processed
    /**
     * Selectors for getAbsoluteUrl: SOAP appends soapServerPath, and any other value, REST
     * included, appends restServerPath.
     */
    static final int REST = 0;
    static final int SOAP = 1;
    /**
     * Module interfaces fetched once by initializeModules when the singleton is constructed; they
     * are used in afterAttach and onAttachResponse.
     */
    private FeatureInterface mIFeatures = null;
    private AppInterface mIApp = null;
    private String globalErrorForLogin = "";

    /**
     * Computed while parsing a successful full attach response. onQueryDevicesResponse reads it
     * later to decide whether NewLicenseDialog appears.
     */
    private boolean mShowNewLicense = false;

    /**
     * Stores itself in the static field before building the listener list and loading the module
     * interfaces, so getInstance only has to invoke it.
     */
    private AttachHelper() {
        attachHelper = this;
        listenerList = new ArrayList<AttachHelperListener>();
        initializeModules();
    }

    /****************************************************************************************************/
    /******************************************* Singleton - Methods   *********************************/
    /****************************************************************************************************/

    /**
     * Singleton Pattern for class AttachHelper
     */
    public static AttachHelper getInstance() {
        // Creates the instance on first use. The constructor assigns attachHelper itself, which is
        // why the result of new is discarded.
        if (attachHelper == null) {
            new AttachHelper();
        }
        return attachHelper;
    }


    /****************************************************************************************************/
    /******************************************* helper Methods    **************************************/
    /****************************************************************************************************/
    /** attach without processing the provisioning data of the attach response */
    public synchronized void doMinimalAttach(AttachHelperListener listener) {
        // This attach only moves the state machine to attached and reports ATTACH_SUCCESS. It
        // skips provisioning, codecs, features and the license checks in afterAttach.
        ClientLog.i(LOG_TAG, "doMinimalAttach");
        // When the client is already attached, the listener is answered at once and never added to
        // the list.
        if (MobileClientApp.getAppStateMachine().isAttached()) {
            ClientLog.d(LOG_TAG, "doMinialAttach: already attached");
            if (listener != null) {
                listener.onAttachComplete(ATTACH_SUCCESS); // nothing to do
            }
            return;
        }
        // The listener is queued before the pending check, so if an attach is already running it
        // still receives that attach's result.
        if (listener != null) {
            listenerList.add(listener);
        }
        if (MobileClientApp.getAppStateMachine().isAttachPending()) {
            ClientLog.v(LOG_TAG, "doMinimalAttach: previous attach in progress");
            return;
        }
        // Must be set before palAttach is called so that AttachListener takes the minimal branch
        // for this response.
        isMinimal = true;
        Thread thread = new Thread("attach-minimal") {
            @Override
            public void run() {
                // Polls every 50 ms until the PAL service object exists. An interrupt is logged
                // and the loop keeps waiting.
                while (MobileClientApp.sPalService == null) {
                    try {
                        sleep(50);  // todo: rather use a message handler and send a onNotAttached() when received?
                    } catch (InterruptedException e) {
                        ClientLog.e(LOG_TAG, "interruption while waiting for PAL service");
                    }
                }
                MobileClientApp.sPalService.palAttach(new AttachListener());
            }
        };
        thread.start();
    }

    /**
     * @param listener to be notified when the attach resonse comes (null if not needed)
     */
    public synchronized void doAttach(AttachHelperListener listener) {
        ClientLog.d(LOG_TAG, "AttachHelper doAttach");
        final AppStateMachine stateMachine = MobileClientApp.getAppStateMachine();
        // A quick attach, which finished without provisioning data, is repeated, so only a full
        // attach counts as already done here.
        if (stateMachine.isAttached() && !stateMachine.isAttachedQuick()) {
            ClientLog.d(LOG_TAG, "doAttach: already attached");
            if (listener != null) {
                listener.onAttachComplete(ATTACH_SUCCESS); // nothing to do
            }
            return;
        }

        if (listener != null) {
            listenerList.add(listener);
        }
        loginResult = "";
        globalErrorForLogin = "";
        final String serverURI = ServerInfo.getServerUri();

        // The literal 1 equals SOAP, so this is the configured server's scheme and authority plus
        // soapServerPath. Its host is the one resolved on the worker thread.
        final String serverSOAPUri = getAbsoluteUrl(serverURI, 1);
        ClientLog.v(LOG_TAG, "getAbsoluteUrl:" + serverSOAPUri);
        // The try only guards creating and starting the thread. Exceptions thrown inside run
        // happen on the new thread and are not caught by these handlers.
        try {
            new Thread("attach") {
                @Override
                public void run() {
                ClientLog.i(LOG_TAG, "doAttach attach thread running");
                URL url = null;
                try {
                    url = new URL(serverSOAPUri);
                } catch (MalformedURLException e1) {
                    ClientLog.e(LOG_TAG, "Malformed URL Exception:" + e1);
                    notifyListener(ATTACH_ERROR_SERVER_URI);
                    return;
                }
                // The host is taken from the SOAP URL, which shares its authority with the REST
                // URL built a few lines later.
                serverHostname = url.getHost();
                ClientLog.v(LOG_TAG, "serverHostname:" + serverHostname);
                serverIPAddress = UserInfo.getHostIPAddress(serverHostname);
                ClientLog.v(LOG_TAG, "serverHostname ipAdrress:" + serverIPAddress);
                // Both early exits report ATTACH_ERROR_SERVER_URI to the listeners without
                // contacting PAL or sending a state machine event.
                if (serverIPAddress.isEmpty()) {
                    ClientLog.e(LOG_TAG, "doAttach: cannot get IP for " + serverHostname);
                    notifyListener(ATTACH_ERROR_SERVER_URI);
                    return;
                }
                String serverRestUri = getAbsoluteUrl(serverURI, REST);
                ClientLog.v(LOG_TAG, "getAbsoluteUrl for rest:" + serverRestUri);

                // All four server values are stored in ServerInfo before palAttach is issued.
                ServerInfo.setServerHostname(serverHostname);
                ServerInfo.setServerIPAddress(serverIPAddress);
                ServerInfo.setServerSOAPUri(serverSOAPUri);
                ServerInfo.setServerRestUri(serverRestUri);
                // Same 50 ms polling as in doMinimalAttach, but each wait is also logged.
                while  (MobileClientApp.sPalService == null) {
                    try {
                        sleep(50);  // todo: rather use a message handler and send a onNotAttached() when received?
                        ClientLog.d(LOG_TAG, "wait for Pal service to show up");
                    } catch (InterruptedException e) {
                        ClientLog.e(LOG_TAG, "interruption while waiting for PAL service");
                    }
                }
                ClientLog.i(LOG_TAG, "doAttach attach to PAL");
                // The result arrives later in AttachListener.onAttachResponse, not when this
                // thread returns.
                MobileClientApp.sPalService.palAttach(new AttachListener());
                ClientLog.i(LOG_TAG, "doAttach attach thread done");
                }
            }.start();

        } catch (Exception e) {
            // Both catch blocks only log the problem and report ATTACH_ERROR to the queued
            // listeners.
            if (e.getMessage() == null) {
                ClientLog.e(LOG_TAG, "Error in startProcessing2");
            } else {
                ClientLog.e(LOG_TAG, "Error in startProcessing3:" + e);
            }
            notifyListener(ATTACH_ERROR);
        } catch (Throwable e) {
            if (e.getMessage() == null) {
                ClientLog.e(LOG_TAG, "Error in startProcessing4");
            } else {
                ClientLog.e(LOG_TAG, "Error in startProcessing5:" + e);
            }
            notifyListener(ATTACH_ERROR);
        }
        ClientLog.d(LOG_TAG, "doAttach done");
    }

    /** Do a reattach.
     * Do not call any other PAL services.
     */
    public void doReattach() {
        ClientLog.d(LOG_TAG, "AttachHelper doAttach");
        // Uses an AttachListener subclass. A failed reattach is only logged and leaves the state
        // machine and the listeners untouched. On success the normal response handling runs first
        // and ATTACH_DONE is sent afterwards.
        MobileClientApp.sPalService.palReattach(new AttachListener() {
            @Override
            public void onAttachResponse(ResponseData responses, ResponseDataList features) {
                ClientLog.i(LOG_TAG, "onAttachResponse");
                if (!responses.isSuccess()) {
                    ClientLog.w(LOG_TAG, "onAttachResponse: error on re-attach, " + responses.getValue("result"));
                    return;
                }
                // services are not restarted here
                super.onAttachResponse(responses, features);
                // Sent after the base handler has stored the response data.
                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_DONE);
            }
        });
    }

    /** all work to do after attach response is received  */
    private void afterAttach(boolean provAvailable) {
        // Without an active MOBILE_CONTROL feature the flow stops with ATTACH_ERROR_LICENSE and no
        // background work starts. The flag is stored in ServerInfo in either case.
        Feature mcFeature = Data.getFeatures().getFeatureByName("MOBILE_CONTROL");
        boolean mcLicensed = mcFeature != null && mcFeature.isActive();
        ServerInfo.setQuateZoLicenseAvailability(mcLicensed);
        if (!mcLicensed) {
            // do not allow to login
        	notifyListener(ATTACH_ERROR_LICENSE);
            return;
        }
        // A tablet without a tablet license is refused with ATTACH_ERROR_TABLET_LICENSE unless the
        // third AppUtility check exempts the device. The tablet flag was stored while parsing a
        // full response.
        if (AppUtility.isTablet() && !ServerInfo.getTabletLicenseAvailability() &&
                !AppUtility.isGrandstream()) {
            notifyListener(ATTACH_ERROR_TABLET_LICENSE);
            return;
        }
        // Only an invalid call mode is replaced by the dialer's default, so a valid earlier choice
        // survives later attaches.
        if (UserInfo.getCallMode() == UserInfo.CALLMODE_INVALID) {
            ModuleManager.getModuleManager().getDialerInterface().setDefaultCallMode();
        }
        // Feature details are cleared before the offline feature list and the device data are
        // rebuilt from the merged features.
        mIFeatures.clearFeatureDetailsInThread();
        // update offline feature list
        mIFeatures.updateOfflineFeatureList();
        // update device data
        Data.getDevices().addAttachDevices();
        // update adhoc and myroom IDs
        if (provAvailable) {
            // UC_COLLABORATION data is read only when provisioning arrived. Missing keys become
            // empty strings, so meeting IDs from a previous attach are overwritten rather than
            // kept.
            Feature feature = Data.getFeatures().getFeatureByName("UC_COLLABORATION");
            if (feature != null) {
                String adhocId = feature.getFeatureData("adhocId");
                String myRoomId = feature.getFeatureData("myRoomId");
                UserInfo.setAdhocMeetingId(adhocId == null ? "" : adhocId);
                UserInfo.setMyRoomMeetingId(myRoomId == null ? "" : myRoomId);
            }
        }
        // Listeners get the result before any follow-up query starts. ATTACH_QUICK_SUCCESS tells
        // them provisioning was unavailable. For example, an empty failure value gives
        // provAvailable true and ATTACH_SUCCESS.
        notifyListener(provAvailable ? ATTACH_SUCCESS : ATTACH_QUICK_SUCCESS);

        // start background tasks (to let attach finish first)
        new Thread() {
            @Override
            public void run() {
                ClientLog.i(LOG_TAG, "init thread started");
                // get feature codes
                if (AppUtility.canSendPalRequests()) {
                    // Each of these requests gets its own plain PalServiceListener, so nothing in
                    // this class reacts to their responses.
                    MobileClientApp.sPalService.palGetFeatureCodes(new PalServiceListener());
                    // sync address book
                    MobileClientApp.sPalService.palGetAddressBook(ServerInfo.getContactsModifiedOn(), new PalServiceListener());
                    // get rich presence activity list
                    if (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
                        MobileClientApp.sPalService.palQueryRichPresenceActivityList(new PalServiceListener());
                    }
                    // query devices
                    MobileClientApp.sPalService.palQueryDevices(new AttachListener()); // include initial actions after this
                    // get call log and ums table
                    MobileClientApp.sPalService.palQueryCallLogsAndUms(0, new PalServiceListener());
                    // ACD call logs are requested only when both the server and the user flag
                    // allow them.
                    if (ServerInfo.hasAcdCallLogs() && UserInfo.hasAcdCallLogs()) {
                        MobileClientApp.sPalService.palQueryCallLogsAcd(ServerInfo.getNewestCallLogAcd(), new PalServiceListener());
                    }
                    // get meetings
                    if (ServerInfo.hasCollaborationMeetings()) {
                        MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener());
                    }
                    // read group presence
                    if (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
                        MobileClientApp.sPalService.palQueryGroupPresence(new PalServiceListener());
                    }
                    if (AppUtility.usePresenceMonitor() && MobileClientApp.sMainActivity != null) {
                        ClientLog.e(LOG_TAG, "starting presence monitor after attach");
                        MobileClientApp.sPalService.palStartPresenceMonitor(new PalServiceListener());
                    }
                    // start GSM call monitor
                    ClientLog.d(LOG_TAG, "start GSM call monitor after attach");
                    MobileClientApp.sPalService.palMakeSureGSMMonitorIsActiveOrQueryGSMCalls();
                }

                // start chat service or re-attach chat
                if (ServerInfo.isServerFeatureAvailable("IM") && UserInfo.isIMEnabled()) {
                    if (MobileClientApp.getChatService() == null) {
                        MobileClientApp.startChatService();
                    } else {
                        MobileClientApp.getChatService().chatAttach();
                    }
                }
                // read local device calendar
                CalendarEvents.readCalendarEvent(MobileClientApp.getInstance());
                // The local calendar is read last, after all PAL requests have been issued.
                ClientLog.i(LOG_TAG, "init thread finished");
            }
        }.start();
    }



    /**
     * Handles PAL responses for attach-related requests. onAttachResponse parses the attach
     * result. The two query overrides add push-token upload and dialog handling on top of the base
     * listener's behaviour.
     */
    public class AttachListener extends PalServiceListener {
        @Override
        public void onAttachResponse(ResponseData attachResponse, ResponseDataList featureList) {
            ClientLog.i(LOG_TAG, "onAttachResponse");
            // A non-final ReadyForEarlyUse event only advances the state machine. Listeners are
            // not notified and isMinimal is kept, because the final response follows.
            if (!attachResponse.isFinal() && attachResponse.event.equalsIgnoreCase("ReadyForEarlyUse")) {
                ClientLog.i(LOG_TAG, "onAttachResponse: ready for early use");
                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_EARLY_DONE);
                return; // not completed yet
            }
            // Failure path: known result strings map to specific codes, and anything unrecognised
            // stays ATTACH_ERROR. For example, "401 unauthorized" matches case-insensitively and
            // yields ATTACH_ERROR_AUTHENTICATION, while "WEB_ACCOUNT_LOCKED" must match exactly.
            if (!attachResponse.isSuccess()) {
                int errorType = ATTACH_ERROR;
                isMinimal = false; // reset isMinimal when errorHappens
                if (attachResponse.result.equals("USER_AUTHENTICATION_ERROR") ||
                        attachResponse.result.equals("USER_AUTHENTICATION_FAILED") ||
                        attachResponse.result.equalsIgnoreCase("401 Unauthorized")) {
                    errorType = ATTACH_ERROR_AUTHENTICATION;
                    ClientLog.v(LOG_TAG, "palAttachCallback AUTHENTICATION : USER_AUTHENTICATION_ERROR");
                } else if (attachResponse.result.equals("WEB_ACCOUNT_LOCKED")) {
                    errorType = ATTACH_ERROR_ACCOUNT_LOCKED;
                    ClientLog.v(LOG_TAG, "palAttachCallback AUTHENTICATION : WEB_ACCOUNT_LOCKED");
                } else if (attachResponse.result.equals(STR_CONNECTION_ERROR)) {
                    errorType = ATTACH_ERROR_CONNECTION;
                } else if (attachResponse.result.equals("TOO_MANY_DEVICES")) {
                    errorType = ATTACH_ERROR_TOO_MANY_DEVICES;
                }
                ClientLog.i(LOG_TAG, "onAttachResponse: attach failed with result=" + errorType);
                // The state machine learns of the failure before the listeners, and the session is
                // detached last.
                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_FAILED);
                notifyListener(errorType);
                // detach
                MobileClientApp.sPalService.palDetach(new PalServiceListener());
                return;
            }
            ClientLog.i(LOG_TAG, "onAttachResponse: isMinimal=" + isMinimal);
            // A minimal attach stops here. No provisioning data is stored, no features are merged
            // and afterAttach is not called.
            if (isMinimal) {
                isMinimal = false;
                MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_DONE);
                notifyListener(ATTACH_SUCCESS);
                return;
            }

            // check if provisioning server is reachable
            String failure = attachResponse.getValue("failure");
            boolean check = failure.isEmpty();
            if (!check) {
                ClientLog.w(LOG_TAG, "attach: provisioning server not available: " + failure);
            }

            // check reponse and fill data
            if (check) {
                // User identity fields are overwritten with whatever getValue returns for each
                // key.
                UserInfo.setUserId(attachResponse.getValue("user.id"));
                UserInfo.setFirstName(attachResponse.getValue("user.firstName"));
                UserInfo.setLastName(attachResponse.getValue("user.lastName"));
                UserInfo.setSipUri(attachResponse.getValue("user.sipUri"));
                UserInfo.setMobileNumber(attachResponse.getValue("user.mobileNumber"));
                UserInfo.setMobileNumber2(attachResponse.getValue("user.mobileNumber2"));
                UserInfo.setFaxNumber(attachResponse.getValue("user.fax1"));
                UserInfo.setEmail(attachResponse.getValue("user.email"));
                UserInfo.setHash(attachResponse.getValue("user.hash"));
                UserInfo.setBusinessPhone(attachResponse.getValue("user.businessPhone"));
                UserInfo.setProvisioningSipUri(attachResponse.getValue("provisioning.SIPURI"));

                // set new license popup information to 'true' if its no the first attach
                // and to 'false' if its the first attach
                mShowNewLicense = !(ServerInfo.isFirstAttach() ||
                        ServerInfo.getMobileCommunicatorLicenseAvailability());

                // mShowNewLicense, computed above, reads the stored MOBILE_COMMUNICATOR flag
                // before that flag is overwritten further down. The popup is therefore due only on
                // a non-first attach where that license was previously off.
                ServerInfo.setDomainId(attachResponse.getValue("user.domainId"));
                ServerInfo.setDomainDescription(attachResponse.getValue("domain.description"));
                ServerInfo.setDomainName(attachResponse.getValue("domain.domainName"));
                ServerInfo.setInternationalPrefix(attachResponse.getValue("domain.internationalPrefix"));
                ServerInfo.setHandoverNumber(attachResponse.getValue("domain.handoverNumber"));
                ServerInfo.setHeadNumber(attachResponse.getValue("domain.mobileOfficeHeadNumber"));
                // Defaults to 0 extension digits, which makes the call-through calculation keep
                // the whole head number.
                ServerInfo.setPostfixExtDigits(attachResponse.getIntValueOrDefault("domain.mobileOfficePostfixExtDigits", 0));
                ServerInfo.setFallbackNumberNotReachable(attachResponse.getValue("domain.fallbackNumberNotReachable"));

                // get the callthrough number
                ServerInfo.setCallthroughNumber(attachResponse.getValue("provisioning.CallThroughNumber"));

                // Starts from a fresh LdapServerInfo, so every field whose key is absent keeps
                // that class's default.
                ServerInfo.LdapServerInfo ldapServerInfo = new ServerInfo.LdapServerInfo();
                ldapServerInfo.host = attachResponse.getValue("provisioning.LDAP_HOST");
                ldapServerInfo.url_scheme = attachResponse.getValueOrDefault("provisioning.LDAP_URL_SCHEME", ldapServerInfo.url_scheme);
                // The port default depends on the scheme read on the previous line: "ldap" gives
                // 389 and any other scheme gives 636, the standard LDAP and LDAPS ports.
                ldapServerInfo.port = attachResponse.getIntValueOrDefault("provisioning.LDAP_PORT", ldapServerInfo.url_scheme.equals("ldap") ? 389 : 636);
                ldapServerInfo.baseDN = attachResponse.getValue("provisioning.LDAP_BASEDN");
                ldapServerInfo.userDN = attachResponse.getValue("provisioning.LDAP_USER");
                ldapServerInfo.password = attachResponse.getValue("provisioning.LDAP_PW");
                ldapServerInfo.objectClass = attachResponse.getValueOrDefault("provisioning.LDAP_OBJECT_CLASS", ldapServerInfo.objectClass);

                // LDAP mapping parameters
                ldapServerInfo.transFirstName = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_FIRSTNAME", ldapServerInfo.transFirstName);
                ldapServerInfo.transLastName = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_LASTNAME", ldapServerInfo.transLastName);
                ldapServerInfo.transStreet = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_STREET", ldapServerInfo.transStreet);
                ldapServerInfo.transCity = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_CITY", ldapServerInfo.transCity);
                ldapServerInfo.transZip = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_ZIP", ldapServerInfo.transZip);
                ldapServerInfo.transCountry = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_COUNTRY", ldapServerInfo.transCountry);
                ldapServerInfo.transBusinessPhone = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_PHONE", ldapServerInfo.transBusinessPhone);
                ldapServerInfo.transBusinessPhone2 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_PHHONE2", ldapServerInfo.transBusinessPhone2);
                ldapServerInfo.transBusinessPhone3 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_PHONE3", ldapServerInfo.transBusinessPhone3);
                ldapServerInfo.transHomePhone = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_HOME_PHONE", ldapServerInfo.transHomePhone);
                ldapServerInfo.transHomePhone2 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_HOME_PHONE2", ldapServerInfo.transHomePhone2);
                ldapServerInfo.transHomePhone3 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_HOME_PHONE3", ldapServerInfo.transHomePhone3);
                ldapServerInfo.transMobilePhone = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_MOBILE_PHONE", ldapServerInfo.transMobilePhone);
                ldapServerInfo.transMobilePhone2 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_MOBILE_PHONE2", ldapServerInfo.transMobilePhone2);
                ldapServerInfo.transBusinessFax = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_FAX", ldapServerInfo.transBusinessFax);
                ldapServerInfo.transEmail = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_EMAIL", ldapServerInfo.transEmail);
                ldapServerInfo.transEmail2 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_EMAIL2", ldapServerInfo.transEmail2);
                ldapServerInfo.transEmail3 = attachResponse.getValueOrDefault("provisioning.LDAP_TRANS_EMAIL3", ldapServerInfo.transEmail3);
                ServerInfo.setLdapServerInfo(ldapServerInfo);

                // in case there are no callthrough provisioning parameters, calculate number from head office number and mobileOfficeCallThroughNumber
                // provided in the domain settings

                if (ServerInfo.getCallthroughNumber().length() == 0) {
                    String callThroughNumber = attachResponse.getValue("domain.mobileOfficeCallThroughNumber");
                    if (callThroughNumber.length() > 0) {
                        String headOfficePrefix = ServerInfo.getHeadNumber();
                        headOfficePrefix = headOfficePrefix.replaceAll("[^\\.0123456789]","");
                        callThroughNumber = callThroughNumber.replaceAll("[^\\.0123456789]","");
                        String calculatedNumber = null;
                        // Identical numbers mean the domain value is already complete, so only a
                        // plus sign is prefixed.
                        if (headOfficePrefix.equals(callThroughNumber)) {
                            calculatedNumber = "+"+callThroughNumber;
                        } else {
                            // number of extension digits
                            int overlapNumbers = ServerInfo.getPostfixExtDigits();
                            ClientLog.i(LOG_TAG, "overlapNumbers=" + overlapNumbers);
                            headOfficePrefix = headOfficePrefix.replace("/","");
                            // Math.max keeps the cut at 0 when the digit count exceeds the head
                            // number's length, giving "+" plus the domain number.
                            calculatedNumber = "+" + headOfficePrefix.substring(0,Math.max(0, headOfficePrefix.length()-overlapNumbers)) + callThroughNumber;
                        }
                        ServerInfo.setCallthroughNumber(calculatedNumber);
                        ClientLog.i(LOG_TAG, "calculated callthroughNumber=" + calculatedNumber);
                    }
                }

                ServerInfo.setBuildNumber(attachResponse.getValue("serverInfo.buildNumber"));
                ServerInfo.setBuildVersion(attachResponse.getValue("serverInfo.buildVersion"));
                ServerInfo.sethasModifiedOnFilter(attachResponse.getBoolValueOrDefault("serverInfo.hasModifiedOnFilter", false));
                ServerInfo.setSipProxyPort(attachResponse.getValue("provisioning.OUTBOUND_PROXY_PORT"));
                ServerInfo.setSipProxyHost(attachResponse.getValue("provisioning.OUTBOUND_PROXY_HOST"));
                // This overwrite is the value the earlier mShowNewLicense computation compared
                // against.
                ServerInfo.setMobileCommunicatorLicenseAvailability(attachResponse.getBoolValueOrDefault("provisioning.MOBILE_COMMUNICATOR", false));
                ServerInfo.setPureMobileCommunicator(attachResponse.getBoolValueOrDefault("provisioning.MOBILE_COMMUNICATOR_WITHOUT_GSM", false));
                ServerInfo.setMobileOfficeLicenseAvailability(attachResponse.getBoolValueOrDefault("provisioning.MOBILE_OFFICE", false));

                // tablet license
                ServerInfo.setTabletLicenseAvailability(attachResponse.getBoolValueOrDefault("provisioning.MOBILE_TABLET", false));

                // normalizer parameters
                ServerInfo.setAreaCode(attachResponse.getValue("provisioning.NORMALIZE_AC"));
                ServerInfo.setCountryCode(attachResponse.getValue("provisioning.NORMALIZE_CC"));
                // This second write replaces the international prefix taken from the domain
                // settings, so the provisioning value wins.
                ServerInfo.setInternationalPrefix(attachResponse.getValue("provisioning.NORMALIZE_PLUS_REPLACE"));
                ServerInfo.setNationalPrefix(attachResponse.getValue("provisioning.NORMALIZE_NATIONAL"));
                ServerInfo.setNormalizeGreater(attachResponse.getValue("provisioning.NORMALIZE_GREATER"));
                ServerInfo.setOutsidePrefix(attachResponse.getValue("provisioning.NORMALIZE_EXTERNAL_CALL_PREFIX"));

                //other pl parameters
                ServerInfo.setShowVoIP(attachResponse.getBoolValueOrDefault("provisioning.SHOW_VOIP", true));
                ServerInfo.setShowCallBack(attachResponse.getBoolValueOrDefault("provisioning.SHOW_CALLBACK", true));
                ServerInfo.setShowCallThrough(attachResponse.getBoolValueOrDefault("provisioning.SHOW_CALLTHROUGH", true));
                ServerInfo.setShowRichPresenceCFU(attachResponse.getBoolValueOrDefault("provisioning.SHOW_RP_CFU", true));
                ServerInfo.setCallThroughHandover(attachResponse.getBoolValueOrDefault("provisioning.CALLTHROUGH_HANDOVER", false));
                ServerInfo.setTransferGSMCall(attachResponse.getBoolValueOrDefault("provisioning.GSM_CALL_TRANSFER", false));
                ServerInfo.setEncryptionAvailability(attachResponse.getBoolValueOrDefault("provisioning.SIPS_SRTP_MODE", false));
                ServerInfo.setCodecPriorityWifi(attachResponse.getValue("provisioning.CODEC_PRIORITY_WIFI"));
                ServerInfo.setCodecPriority3g(attachResponse.getValue("provisioning.CODEC_PRIORITY_3G"));
                ServerInfo.setCodecPriorityVideo(attachResponse.getValue("provisioning.VIDEO_CODEC_PRIORITY"));
                ServerInfo.setCodecPriorityChangeable(attachResponse.getBoolValueOrDefault("provisioning.CODEC_PRIORITY_CHANGEABLE", true));
                ServerInfo.setCodecPriorityVideoChangeable(attachResponse.getBoolValueOrDefault("provisioning.VIDEO_CODEC_PRIORITY_CHANGEABLE", true));
                // When no emergency numbers are provisioned, the built-in comma-separated default
                // is used.
                ServerInfo.setEmergencyNumbers(attachResponse.getValueOrDefault("provisioning.EMERGENCY_NUMBERS", "911,112"));
                ServerInfo.setServerAboutVersion(attachResponse.getValueOrDefault("provisioning.AboutBoxVersion", ""));
                // When the response has no value, the default comes from an AppUtility OEM check.
                ServerInfo.setDefaultValueForVoIPvia3G(attachResponse.getBoolValueOrDefault("provisioning.VOIP_OVER_GSM_DATA_NETWORK", AppUtility.isTurkcell()));
                ServerInfo.setWebMeetUri(attachResponse.getValueOrDefault("provisioning.WEBMEET_URL", ""));

                // other instant messaging parameters
                ServerInfo.setIMHosts(attachResponse.getValue("provisioning.IM_HOST"), attachResponse.getValue("provisioning.IM_HOST_2"));
                ServerInfo.setIMPort(attachResponse.getIntValueOrDefault("provisioning.IM_PORT", 5222));
                // Falls back to the user id set at the top of this block, so that assignment must
                // stay before this one.
                ServerInfo.setIMUser(attachResponse.getValueOrDefault("provisioning.IM_USER", UserInfo.getUserId()));
                ServerInfo.setIMPassword(attachResponse.getValueOrDefault("provisioning.IM_TOKEN", ""));
                ServerInfo.setIMDomain(attachResponse.getValueOrDefault("provisioning.IM_XMPP_DOMAIN", "im.example"));
                ServerInfo.setIMResourcePrefix(attachResponse.getValueOrDefault("provisioning.IM_RESOURCE_PREFIX", "c5-"));
                // The default upload endpoints are built from the IM hosts stored just above, so
                // setIMHosts must run first.
                String defaultFileTransfserService1 = "https://" + ServerInfo.getIMHost() + ":9091/plugins/c5-filetransfer";
                String defaultFileTransfserService2 = "https://" + ServerInfo.getIMHost2() + ":9091/plugins/c5-filetransfer";
                ServerInfo.setIMFileTransferServices(
                        attachResponse.getValueOrDefault("provisioning.IM_FILE_TRANSFER_SERVICE", defaultFileTransfserService1),
                        attachResponse.getValueOrDefault("provisioning.IM_FILE_TRANSFER_SERVICE_2", defaultFileTransfserService2)
                );
                // Certificate checking falls back to the OEM setting from AppUtility when the key
                // is absent.
                ServerInfo.setCertCheck(attachResponse.getBoolValueOrDefault("provisioning.CERT_CHECK", AppUtility.getOemCertCheck()));
                ServerInfo.setOwnDeviceId(attachResponse.getValueOrDefault("provisioning.DEV_ID", ""));
                // availableStackFeatures
                ServerInfo.setHasFunctionKeys(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.functionKeys", false));
                ServerInfo.setHasContactGroups(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.contactGroups", false));
                ServerInfo.setHasCallCenter(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.callCenter", false));
                ServerInfo.setHasCallLogSeenAttribute(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.markAsReadCallLog", false));
                ServerInfo.setHasPushServer(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.pushServer", false));
                ServerInfo.setHasDndDevices(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.centralDndDevIds", false));
                ServerInfo.setIsMobileUC(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.mobileUC", false));
                ServerInfo.setHasCollaborationMeetings(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.collaborationMeetings", false));
                ServerInfo.setHasTeamsBusyTarget(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.readAcdCallLog", false));
                ServerInfo.setHasAcdCallLogs(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.readAcdCallLog", false));
                ServerInfo.setHasClientDataStore(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.clientDataStore", false));
                ServerInfo.setHasGSMCallMonitor(attachResponse.getBoolValueOrDefault("availableStackFeatures.REST.monitorGSMCalls", false));

                // Runs after the changeable flags are stored. A server that forbids changes also
                // discards the user's customized-codec flags, which the codec update below then
                // reads.
                if (!ServerInfo.getCodecPriorityChangeable()) // disable user settings for audio codecs
                    UserInfo.setHasCustomizedCodecs(false);
                if (!ServerInfo.getCodecPriorityVideoChangeable()) // disable user settings for video codecs
                    UserInfo.setHasCustomizedVideoCodecs(false);

            } // endIf: provAvailable

            // Persisted on every successful full response. This includes responses without
            // provisioning, in which case the fields keep their earlier values.
            UserInfo.makePersistant();
            ServerInfo.makePersistant();
            mIApp.applyLogConfiguration(); // apply log configuration

            // update codecs
            if (ServerInfo.getCodecPriorityChangeable() && UserInfo.hasCustomizedCodecs()) {
                ClientLog.i(LOG_TAG, "onAttachResponse: ignore server codec configuration");
            } else {
                ClientLog.i(LOG_TAG, "onAttachResponse: use server provided codecs");
                Codecs codecs = new Codecs();
                codecs.add(Codecs.getFromServerList(ServerInfo.getCodecPriority3g().split("\\,", 0), Codec.NetworkType.MOBILE));
                codecs.add(Codecs.getFromServerList(ServerInfo.getCodecPriorityWifi().split("\\,", 0), Codec.NetworkType.WIFI));
                codecs.add(Codecs.getFromServerList(ServerInfo.getCodecPriorityVideo().split("\\,", 0), Codec.NetworkType.VIDEO));
                codecs.addAllMissing();
                Data.setCodecs(codecs);
                Data.writeCodecs();
            }

            // read hidden number list
            ArrayList<String> hiddenNumberList = Data.getHiddenNumberList();
            hiddenNumberList.clear();
            if (!attachResponse.getValue("user.features.feature.multiSimData.slaveNumber1").isEmpty()) {
                hiddenNumberList.add(attachResponse.getValue("user.features.feature.multiSimData.slaveNumber1"));
            }
            if (!attachResponse.getValue("user.features.feature.multiSimData.slaveNumber2").isEmpty()) {
                hiddenNumberList.add(attachResponse.getValue("user.features.feature.multiSimData.slaveNumber2"));
            }

            // features are no included, when provisioning is not available
            if (check) {
                if (featureList != null) {
                    boolean check1 = check;
                    ClientLog.i(LOG_TAG, "onAttachResponse: read features " + featureList.length());
                    Features responseData = new Features(featureList);
                    // Response features are merged into the stored set and written before
                    // afterAttach reads MOBILE_CONTROL from it.
                    Data.getFeatures().mergeFeatures(responseData);
                    Data.writeFeatures();
                    // do more in parallel now ...
                    afterAttach(check1);
                } else {
                    // check1 copies check into a local variable that the anonymous callback can
                    // capture.
                    boolean check1 = check;
                    MobileClientApp.sPalService.palGetFeatures(new PalServiceListener() {
                        @Override
                        public void onGetFeaturesResponse(ResponseDataList response) {
                            super.onGetFeaturesResponse(response);
                            afterAttach(check1);
                        }
                    });
                }
            } else {
                // do more in parallel now ...
                afterAttach(check);
            }
        }

        @Override
        public void onQueryPushDeviceResponse(ResponseDataList pushDeviceList) {
            // The id is read before the base handler runs, so the log can show the values before
            // and after; the push token is uploaded afterwards.
            String pushDeviceId = UserInfo.getPushDeviceId();
            super.onQueryPushDeviceResponse(pushDeviceList);
            ClientLog.i(LOG_TAG, "onQueryPushDeviceResponse: push deviceId has changed: old=" + pushDeviceId + " new=" + UserInfo.getPushDeviceId());
            AppUtility.getAndUploadPushToken();
        }

        @Override
        public void onQueryDevicesResponse(ResponseDataList devices) {
            // Answers the palQueryDevices call made in afterAttach. The this-device flag is
            // cleared and persisted before the dialog is queued, so the dialog appears once. The
            // battery check follows its dismissal, or runs directly when no dialog is needed.
            super.onQueryDevicesResponse(devices);
            final Activity activity = MobileClientApp.sMainActivity;
            // Without a main activity no dialog runs, including the new-license dialog further
            // down.
            if (activity == null) {
                ClientLog.i(LOG_TAG, "onQueryDeviceResponse without activity");
                return;
            } else if (UserInfo.getNeedsThisDevice()) {
                UserInfo.setNeedsThisDevice(false);
                UserInfo.makePersistant();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ThisDeviceDialog dialog = new ThisDeviceDialog();
                        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                checkBatteryDialogShowing();
                            }
                        }).show(activity);
                    }
                });
            } else {
                checkBatteryDialogShowing();
            }
            // The license dialog is queued independently of the device dialog and may appear
            // alongside it.
            if (mShowNewLicense && ServerInfo.getMobileCommunicatorLicenseAvailability()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewLicenseDialog dialog = new NewLicenseDialog();
                        dialog.show(activity);
                    }
                });
            }
        }
    }

    /****************************************************************************************************/
    /******************************************* Private - Methods *************************************/
    /****************************************************************************************************/



    private void startAttachTimer() {
        // Restarting cancels a running timer first, so at most one is active.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Counts down 30 s total in 1 s ticks. onTick is empty and onFinish only logs and clears
        // the field, so expiry reports nothing to the listeners.
        countDownTimer = new CountDownTimer(1000 * TIMOUT_FOR_ATTACH_RESPONSE, 1000) {
            @Override
            public void onFinish() {
                ClientLog.e(LOG_TAG, "todo: handle timeout");
                countDownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Called from notifyListener, so a delivered result cancels any pending timer.
     */
    private void stopAttachTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private static String getAbsoluteUrl(String serverUrl, int Servertype) {
        String ins_url = serverUrl.trim();
        ClientLog.v(LOG_TAG, "URL1  :" + ins_url);

        if (!ins_url.contains("http://") && !ins_url.contains("https://")) {
            serverUrl = "https://" + ins_url;
            ins_url = serverUrl;
        }

        ClientLog.v(LOG_TAG, "URL2  :" + ins_url);

        try {
            URL url = new URL(ins_url);

            String path = url.getPath();
            String authority = url.getAuthority();
            String protocol = url.getProtocol(); //returns eg.   https

            ClientLog.v(LOG_TAG, "protocol=" + protocol + " path=" + path + " authority=" + authority);

            serverUrl = protocol + "://" + authority;

            if (Servertype == SOAP)
                serverUrl += soapServerPath;
            else
                serverUrl += restServerPath;

            ClientLog.v(LOG_TAG, "extendedServerUrl:" + serverUrl);
        } catch (MalformedURLException e) {
            // On a malformed URL, serverUrl is returned without any server path. It is the trimmed
            // https-prefixed text when a prefix was added, and otherwise the argument unchanged.
            ClientLog.e(LOG_TAG, "malformed URL Exception");
            // continue with the given URL
        }
        return serverUrl;
    }


    /**
     * Called once from the constructor, so the module interfaces are read before any attach runs.
     */
    private void initializeModules() {
        ModuleManager mm = ModuleManager.getModuleManager();
        mIFeatures = mm.getFeatureInterface();
        mIApp = mm.getAppInterface();
    } // endOf: initializeModules

    /**
     * Builds a comma-joined list of license names from the ServerInfo flags and the oem_name
     * resource suffix. With all four present the result is
     * "QuateZo,MobileOffice,MobileCommunicator,Tablet".
     */
    private String getCompleteLicense() {
        String licenseData = "";
        if (ServerInfo.getQuateZoLicenseAvailability()) {
            licenseData = "QuateZo";
        }
        if (ServerInfo.getMobileOfficeLicenseAvailability()) {
            licenseData = licenseData + ",MobileOffice";
        }
        if (ServerInfo.getMobileCommunicatorLicenseAvailability()) {
            licenseData = licenseData + ",MobileCommunicator";
        }
        if (MobileClientApp.getInstance().getString(R.string.oem_name).endsWith("_tablet")) {
            licenseData = licenseData + ",Tablet";
        }
        return licenseData;
    }
    /**
     * Maps the oem_name resource to a display label by exact name or by prefix. The first matching
     * branch wins, and names that match no branch return "unknown".
     */
    private String getLicenseLayout() {
        String licenseType = "unknown";
        String oem = MobileClientApp.getInstance().getString(R.string.oem_name);
        if (oem.equals("white_label") || oem.equals("white_label_tablet")) {
            licenseType = "UC";
        } else if (oem.startsWith("gcm")) {
            licenseType = "Northwind Pocket";
        } else if (oem.startsWith("netvoip")) {
            licenseType = "Bluefield Voice";
        } else if (oem.startsWith("t3")) {
            licenseType = "Northwind Desk";
        } else if (oem.startsWith("telesag")) {
            licenseType = "Contoso";
        } else if (oem.startsWith("telesag_beta")) {
            licenseType = "Contoso Beta";
        } else if (oem.startsWith("tma")  ) {
            licenseType = "Fabrikam Carrier";
        } else if (oem.startsWith("commplus")) {
            licenseType = "Tailspin Telecom";
        } else if (oem.startsWith("vodacom")) {
            licenseType = "Wingtip Networks";
        } else if (oem.startsWith("itctec")) {
            licenseType = "Adatum";
        } else if (oem.startsWith("voip")) {
            licenseType = "UC";
        } else { // should not happen
            // Still the unknown licenseType
        }
        return licenseType;
    }

    /**
     * Shared by the success and failure paths. The timer is stopped, every queued listener gets
     * the code once, and then the list is emptied. With no listeners only the timer is affected.
     */
    private void notifyListener(int loginResult) {
        stopAttachTimer();
        for (AttachHelperListener listener : listenerList) {
            listener.onAttachComplete(loginResult);
        }
        listenerList.clear();
    }

    /**
     * Shows the battery dialog at most once: the flag is cleared and persisted before the dialog
     * is posted to the UI thread.
     */
    private void checkBatteryDialogShowing() {
        Activity activity = MobileClientApp.sMainActivity;
        if (activity != null && UserInfo.needsBatteryWarning()) {
            UserInfo.setNeedsBatteryWarning(false);
            UserInfo.makePersistant();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsView.showBatteryDialog(MobileClientApp.sMainActivity);
                }
            });
        }
    }
    /****************************************************************************************************/
    /******************************************* public - Methods ***************************************/
    /****************************************************************************************************/


    /**
     * Write the provided answer into the cache file.
     */
    public static void writeProvisioningFile(String answer) {
        try {
            // The file is opened, and therefore truncated, before the answer is examined, so an
            // answer without the markers leaves an empty cache file.
            FileOutputStream fileOutputStream = new FileOutputStream(MobileClientApp.getInstance().getFilesDir() + "/" + PROVISIONING_CACHE_FILE);
            // strip before and after provisioning
            String provXML = "";
            int start = answer.indexOf("<provisioning>");
            int end = answer.indexOf("</provisioning>");
            // Runs only when indexOf returns a positive position for both markers. The block is
            // kept from the opening marker through the closing one, and 15 is the length of
            // "</provisioning>". For example, start 10 and end 40 give substring(10, 55).
            if (start > 0 && end > 0) {
                end += 15;
                provXML = answer.substring(start, end);
            }
            // Written with the platform default charset; closing the writer also closes the file
            // stream.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(provXML);
            outputStreamWriter.close();
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "Exception File write failed: " + e.toString());
        }
    }

    /** Read the provisioning cache file.
     * @return provisining XML data (empty on error) */
    public static String readProvisioningFile() {
        String provisioningXML = "";
        try {
            // A missing or unreadable file raises an IOException, which is logged and yields an
            // empty string.
            InputStream inputStream = new FileInputStream(new File(MobileClientApp.getInstance().getFilesDir() + "/" + PROVISIONING_CACHE_FILE));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            boolean eof;
            // readLine strips line terminators and the lines are appended with no separator, so a
            // multi-line XML file comes back as a single line.
            do {
                line = bufferedReader.readLine();
                eof = line == null;
                if (!eof)
                    sb.append(line);
            } while (!eof);
            bufferedReader.close();
            inputStream.close();
            provisioningXML = sb.toString();
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "readProvisioningFile exception " + e.getMessage());
        }
        return provisioningXML;
    }
} // endClass: AttachHelper
