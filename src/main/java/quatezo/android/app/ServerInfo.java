/*
 * Keeps the client's picture of the connected server as process-wide static state: addresses and
 * URIs, SIP and STUN endpoints, dialing prefixes, license and capability flags, instant-messaging
 * account data, codec priorities and emergency numbers. Setters store values from the caller, and
 * a few of them normalize the input first, such as the SIP port, the call-through number, the
 * device id and the normalize threshold. Getters return the stored values, and some substitute
 * defaults, such as the codec lists or a trailing slash on file-transfer URLs.
 * isServerFeatureAvailable combines these flags with the feature list from Data, the device's SIM
 * and GSM capability and per-user VoIP preferences to decide whether a named feature is offered.
 * makePersistant writes most fields to the "server" SharedPreferences file, read() loads them
 * back, and clearServerInfo resets most of them in memory only.
 */
package quatezo.android.app;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;

import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;

/**
 * Every member is static, so the whole app shares one copy of these values, and a change made
 * through any setter is seen at once by every caller.
 */
public class ServerInfo {

    /**
     * Tag passed to ClientLog for every message logged by this class.
     */
    private static final String LOG_TAG = "SERVERINFO";

    public static final boolean useServerDevices = true;

    /**
     * Set through setIsMobileUC and persisted under "isMobileUC". In isServerFeatureAvailable it
     * enables TRANSFER_GSM_CALL and PRESENCE on its own. For rich presence, voice mail, fax mail
     * and voice recording it stands in for a license, but those features still need their other
     * conditions.
     */
    private static boolean isMobileUC = false;
    private static boolean hasContactGroups = false;
    private static boolean hasMigratedContactGroups = false;
    private static boolean hasCallCenter = false;
    private static boolean hasFunctionKeys = false;
    private static boolean hasCallLogSeenAttribute = false;
    private static boolean hasPushServer = false;
    private static boolean hasDndDevices = false;
    /**
     * One of three flags (with mobileofficeAvailability and the mobile office license), any of
     * which enables call through, DTMF, call pickup and callback DTMF, provided the device reports
     * GSM capability.
     */
    private static boolean callThroughResidential = false;
    /**
     * These three flags are read only through private getters, and only inside
     * isServerFeatureAvailable (IM, VIDEO, COLLABORATION).
     */
    private static boolean instantMessagingAvailability = false;
    private static boolean videoAvailability = false;
    private static boolean collaborationAvailability = false;
    /**
     * Package-private, so other classes in the package can read or write it directly without going
     * through the setter.
     */
    static boolean richPresenceAvailability = false;
    static boolean presenceAvailability = false;
    static boolean bNightModeAvailability = false;
    private static boolean certCheck = false;
    private static boolean pureMobileCommunicator = false;
    /**
     * Never null. setOwnDeviceId turns null or the text "null" into the empty string.
     */
    private static String ownDeviceId = "";
    /**
     * Server addressing values. Each starts empty and is filled by its setter or by read().
     */
    static String serverIPAddress = "";
    static String serverHostname = "";
    static String serverSOAPUri = "";
    static String serverRestUri = "";
    static String serverUri = "";
    static String unExtendedServerUri = "";
    /**
     * Holds the result of UserInfo.getHostIPAddress for the name passed to setSipProxyHost, not
     * the raw name. stunServerHost below is set the same way.
     */
    static String sipProxyHost = "";
    static String sipProxyPort = "";
    static String stunServerHost = "";
    static String stunServerPort = "";
    static String sipProxy = "";
    static String webMeetUri = "";
    private static String domainId = "";
    private static String domainName = "";
    private static String domainDescription = "";
    private static String callthroughNumber = "";
    private static String handoverNumber = "";
    /**
     * hasFallbackNumber reports true whenever this is non-empty.
     */
    private static String fallbackNumberNotReachable = "";
    private static boolean hasAcdCallLogs = false;
    private static boolean hasClientDataStore = false;
    private static boolean hasGSMCallMonitor = false;
    private static boolean hasTeamsBusyTarget = false;
    private static String headNumber = "";
    private static int postfixExtDigits = 0;
    private static String buildVersion = "";
    private static String buildNumber = "";
    /**
     * Starts as a default instance whose host is empty, so hasLdap is false until a configured
     * instance is stored. setLdapServerInfo may store null, and hasLdap handles that case.
     */
    private static LdapServerInfo ldapServerInfo = new LdapServerInfo();
    private static boolean hasCollaborationMeetings = false;

    /**
     * Lowest server version for which CANCEL_PENDING is reported, read as major 3, minor 10. The
     * check in isServerFeatureAvailable compares the first two parts of the build version against
     * this pair.
     */
    static final int SERVER_MAJOR_MIN = 3;
    static final int SERVER_MINOR_MIN = 10;
    static final int SERVER_4_MAJOR_MIN = 4;
    static final int SERVER_4_MINOR_MIN = 0;
    static final int SERVER_4_SUBMINOR_MIN = 5;
    static final int SERVER_5_MAJOR_MIN = 5;
    static final int SERVER_5_MINOR_MIN = 0;
    static final int SERVER_5_SUBMINOR_MIN = 2;

    static boolean mobileofficeAvailability = false;
    static boolean bMobileofficeLicenseAvailability = false;
    static boolean bMobileCommunicatorLicenseAvailability = false;
    static boolean bQuateZoLicenseAvailability = false;
    static boolean bTabletLicenseAvailability = false;
    /**
     * The four bShow flags default to true and clearServerInfo resets them to true. A feature
     * therefore stays visible unless the server explicitly switches it off.
     */
    static boolean bShowCallBack = true;
    static boolean bShowCallThrough = true;
    static boolean bShowRichPresenceCFU = true;
    static boolean bShowVoIP = true;
    static boolean bCallThroughHandover = false;
    static boolean bhasModifiedOnFilter = false;
    static boolean bPickupFromOfficePhoneDisabled = false;
    static boolean bTransferGSMCall = false;
    static boolean bEncryptionAvailability = false;
    static boolean bCSTAThirdPartyControlFeature = false;
    private static String areaCode = "";
    private static String countryCode = "";
    private static String internationalPrefix = "";
    private static String nationalPrefix = "";
    private static String outsidePrefix = "";
    /**
     * Parsed from text by setNormalizeGreater. It falls back to 0 when the text is not an integer.
     */
    private static int normalizeGreater = 0;
    private static long contactsModifiedOn = 0;
    private static String serverAboutVersion = "";

    /**
     * Instant-messaging account data. FEATURE_IM also requires sIMPassword to be non-empty.
     */
    private static String sIMHost = "";
    private static String sIMHost2 = "";
    private static int sIMPort = 0;
    private static String sIMUser = "";
    private static String sIMPassword = "";
    private static String sIMDomain = "";
    private static String sIMResourcePrefix = "";
    private static String sIMFileTransferService = "";
    private static String sIMFileTransferService2 = "";
    /**
     * Public and mutable. getEmergencyNumbers returns this same instance, so edits made by a
     * caller change the stored list that makePersistant writes.
     */
    public  static ArrayList<String> emergencyNumbers = new ArrayList<>();
    private static boolean defaultValueForVoIPvia3G = false;

    /**
     * Persisted under the keys "newestCallLog" and "newestCallLogAcd". clearServerInfo resets both
     * to 0.
     */
    private static long sNewestCallLog = 0;
    private static long sNewestCallLogAcd = 0;

    /**
     * Names accepted by isServerFeatureAvailable. The same string is also looked up in the feature
     * list from Data. The method additionally matches the literals "VOICE_MAIL", "FAX_MAIL",
     * "VOICE_RECORDING" and "MS_365_PRESENCE".
     */
    public static final String FEATURE_CALL_THROUGH = "CALL_THROUGH";
    public static final String FEATURE_DTMF = "DTMF";
    public static final String FEATURE_CALL_PICKUP = "CALL_PICKUP";
    public static final String FEATURE_CALL_BACK = "CALL_BACK";
    public static final String FEATURE_CALL_BACK_DTMF = "CALL_BACK_DTMF";
    public static final String FEATURE_CANCEL_PENDING = "CANCEL_PENDING";
    public static final String FEATURE_CTI = "CTI";
    public static final String FEATURE_VOIP = "VOIP";
    public static final String FEATURE_HOCIS = "HOCIS";
    public static final String FEATURE_PRESENCE = "PRESENCE";
    public static final String FEATURE_RICH_PRESENCE = "RICH_PRESENCE";
    public static final String FEATURE_MODIFIED_ON = "MODIFIED_ON";
    public static final String FEATURE_VOICEMAIL_CFUTARGET = "VOICEMAIL_CFUTARGET";
    public static final String FEATURE_TRANSFER_GSM_CALL = "TRANSFER_GSM_CALL";
    public static final String FEATURE_DIRECTCALL = "DIRECTCALL";
    public static final String FEATURE_IM = "IM";
    public static final String FEATURE_VIDEO = "VIDEO";
    public static final String FEATURE_COLLABORATION = "COLLABORATION";
    public static final String FEATURE_USER_PICTURE = "USER_PICTURE";


    /**
     * An empty string means no server value. The matching getters then return a built-in priority
     * list instead.
     */
    static String bcodecPriorityWifi = "";
    static String bcodecPriority3g = "";
    static String bcodecPriorityVideo = "";
    static boolean bcodecPriorityChangeable = true;
    static boolean bcodecPriorityVideoChangeable = true;


    /**
     * Package-private. clearServerInfo empties it, but makePersistant does not store it.
     */
    static String globalError = "";

    public static void setBuildNumber(final String buildNumber) {
        ServerInfo.buildNumber = buildNumber;
    }

    public static void setBuildVersion(final String buildVersion) {
        ServerInfo.buildVersion = buildVersion;
    }

    public static void setServerUri(final String serverUri) {
        ServerInfo.serverUri = serverUri;
    }

    public static void setUnExtendedServerUri(final String unExtendedServerUri) {
        ServerInfo.unExtendedServerUri = unExtendedServerUri;
    }
    
    public static void setSipProxyHost(final String hostName) {
        // The stored value is whatever UserInfo.getHostIPAddress returns for the name, so
        // getSipProxyHost never returns the unresolved host name.
        sipProxyHost = UserInfo.getHostIPAddress(hostName);
    }

    public static void setStunServerHost(final String hostName) {
        stunServerHost = UserInfo.getHostIPAddress(hostName);
    }

    public static void setSipProxyPort(String value) {
        // An empty port becomes "5060". Any other value is stored unchanged, and a null argument
        // throws NullPointerException from equals.
        if (value.equals(""))
            value = "5060";
        ServerInfo.sipProxyPort = value;
    }

    public static void setStunServerPort(final String stunServerPort) {
        ServerInfo.stunServerPort = stunServerPort;
    }

    public static void setSipProxy(final String sipProxy) {
        ServerInfo.sipProxy = sipProxy;
    }

    public static void setServerHostname(final String serverHostname) {
        ServerInfo.serverHostname = serverHostname;
    }

    public static void setServerIPAddress(final String serverIPAddress) {
        ServerInfo.serverIPAddress = serverIPAddress;
    }

    public static void setServerSOAPUri(final String serverSOAPUri) {
        ServerInfo.serverSOAPUri = serverSOAPUri;
    }

    public static void setServerRestUri(final String serverRestUri) {
        ServerInfo.serverRestUri = serverRestUri;
    }

    public static void setDomainId(final String domainId) {
        ServerInfo.domainId = domainId;
    }

    public static void setDomainName(final String domainName) {
        ServerInfo.domainName = domainName;
    }

    public static void setWebMeetUri(final String uri) {
        webMeetUri = uri;
    }

    public static void setCallthroughNumber(final String callthroughNumber) {
        // The text "null" in any letter case is stored as empty. This matters because
        // FEATURE_CALL_THROUGH requires a non-empty number, so such a value switches call through
        // off.
        if (callthroughNumber.equalsIgnoreCase("null"))
            ServerInfo.callthroughNumber = "";
        else
            ServerInfo.callthroughNumber = callthroughNumber;
    }

    public static void setHandoverNumber(final String handoverNumber) {
        ServerInfo.handoverNumber = handoverNumber;
    }

    public static void setFallbackNumberNotReachable(final String stringValue) {
        fallbackNumberNotReachable = stringValue;
    }

    public static void setHeadNumber(final String headNumber) {
        ServerInfo.headNumber = headNumber;
    }

    public static void setPostfixExtDigits(final int value) {
        ServerInfo.postfixExtDigits = value;
    }

    public static void setDomainDescription(final String domainDescription) {
        ServerInfo.domainDescription = domainDescription;
    }

    public static void setMobileofficeAvailability(final boolean mobileofficeAvailability) {
        ServerInfo.mobileofficeAvailability = mobileofficeAvailability;
    }

    public static void setCallThroughResidential(final boolean value) {
        ServerInfo.callThroughResidential = value;
    }

    public static void setCertCheck(final boolean value) {
        ServerInfo.certCheck = value;
    }

    public static void setOwnDeviceId(final String value) {
        // A null argument or the text "null" (any case) becomes the empty string, so
        // getOwnDeviceId never returns null.
        if (value != null && !value.equalsIgnoreCase("null")) {
            ServerInfo.ownDeviceId = value;
        } else {
            ServerInfo.ownDeviceId = "";
        }
    }

    public static void setPureMobileCommunicator(final boolean value) {
        ServerInfo.pureMobileCommunicator = value;
    }

    public static void setRichPresenceAvailability(final boolean richPresenceAvailability) {
        ServerInfo.richPresenceAvailability = richPresenceAvailability;
    }

    public static void setInstantMessagingAvailability(final boolean value) {
        instantMessagingAvailability = value;
    }

    public static void setVideoAvailability(final boolean value) {
        videoAvailability = value;
    }

    public static void setCollaborationAvailability(final boolean value) {
        collaborationAvailability = value;
    }

    public static void setPresenceAvailability(boolean presenceAvailability) {
        ServerInfo.presenceAvailability = presenceAvailability;
    }

    public static void setNightModeAvailability(boolean bAvailability) {
        ServerInfo.bNightModeAvailability = bAvailability;
    }

    public static void setMobileOfficeLicenseAvailability(boolean bAvailability) {
        ServerInfo.bMobileofficeLicenseAvailability = bAvailability;
    }

    public static void setMobileCommunicatorLicenseAvailability(boolean bAvailability) {
        ServerInfo.bMobileCommunicatorLicenseAvailability = bAvailability;
    }

    public static void setQuateZoLicenseAvailability(boolean bAvailability) {
        ServerInfo.bQuateZoLicenseAvailability = bAvailability;
    }

    public static void setTabletLicenseAvailability(boolean bAvailability) {
        ServerInfo.bTabletLicenseAvailability = bAvailability;
    }

    public static void setShowCallBack(boolean bAvailability) {
        ServerInfo.bShowCallBack = bAvailability;
    }

    public static void setShowCallThrough(boolean bAvailability) {
        ServerInfo.bShowCallThrough = bAvailability;
    }

    public static void setShowVoIP(boolean bAvailability) {
        ServerInfo.bShowVoIP = bAvailability;
    }

    public static void setCallThroughHandover(boolean bAvailability) {
        ServerInfo.bCallThroughHandover = bAvailability;
    }

    public static void setPickupFromOfficePhoneDisabled(boolean bAvailability) {
        ServerInfo.bPickupFromOfficePhoneDisabled = bAvailability;
    }

    public static void setShowRichPresenceCFU(boolean bAvailability) {
        ServerInfo.bShowRichPresenceCFU = bAvailability;
    }

    public static void setTransferGSMCall(boolean bAvailability) {
        ServerInfo.bTransferGSMCall = bAvailability;
    }

    public static void setEncryptionAvailability(boolean bAvailability) {
        ServerInfo.bEncryptionAvailability = bAvailability;
    }

    public static void setAreaCode(final String areaCode) {
        ServerInfo.areaCode = areaCode;
    }

    public static void setCountryCode(final String countryCode) {
        ServerInfo.countryCode = countryCode;
    }

    public static void setInternationalPrefix(final String prefix) {
        ServerInfo.internationalPrefix = prefix;
    }

    public static void setNationalPrefix(final String prefix) {
        ServerInfo.nationalPrefix = prefix;
    }
    public static void setNormalizeGreater(final String prefix) {
        // Example: "4" stores 4, while "x" or null stores 0. Integer.parseInt also throws
        // NumberFormatException for null, so both land in the catch.
        try {
            ServerInfo.normalizeGreater = Integer.parseInt(prefix);
        } catch (NumberFormatException ex) {
            ServerInfo.normalizeGreater = 0;
        }
    }

    public static void setOutsidePrefix(final String prefix) {
        ServerInfo.outsidePrefix = prefix;
    }

    public static void  setCSTAThirdPartyControlFeatureAvailibility(boolean bflag) {
        bCSTAThirdPartyControlFeature = bflag;
    }

    public static void sethasModifiedOnFilter(final boolean value) {
        bhasModifiedOnFilter = value;
    }

    public static void setCodecPriorityWifi(final String value){
        bcodecPriorityWifi = value;
    }

    public static void setCodecPriority3g(final String value){
        bcodecPriority3g = value;
    }

    public static void setDefaultValueForVoIPvia3G(final boolean value){
        defaultValueForVoIPvia3G = value;
    }

    public static boolean getDefaultValueForVoIPvia3G(){
        return defaultValueForVoIPvia3G;
    }

    public static void setCodecPriorityVideo(final String value){
        bcodecPriorityVideo = value;
    }

    public static void setCodecPriorityChangeable(final boolean value){
        bcodecPriorityChangeable = value;
    }

    public static void setCodecPriorityVideoChangeable(final boolean value){
        bcodecPriorityVideoChangeable = value;
    }

    public static void setEmergencyNumbers(final String emergencyNumbersStr) {
        // The limit of -1 keeps empty pieces. "112,110" gives ["112","110"], "112," gives
        // ["112",""], and an empty string gives a single empty entry. The list is cleared first,
        // so each call replaces the previous numbers rather than adding to them.
        String[] nrs = emergencyNumbersStr.split("\\,",-1);
        emergencyNumbers.clear();
        for (int i=0; i < nrs.length; i++) {
            ClientLog.v(LOG_TAG, "Emergency number: " + nrs[i]);
            emergencyNumbers.add(nrs[i]);
        }
    }

    public static void setContactsModifiedOn(final Long modifiedOn) {
        // The Long argument is unboxed into the long field, so passing null throws
        // NullPointerException.
        ServerInfo.contactsModifiedOn = modifiedOn;
    }
    
    public static void setServerAboutVersion(String value) {
        ServerInfo.serverAboutVersion = value;
    }

    public static void setHasFunctionKeys(final boolean value) {
        ServerInfo.hasFunctionKeys = value;
    }

    public static void setHasContactGroups(final boolean value) {
        ServerInfo.hasContactGroups = value;
    }

    public static void setHasMigratedContactGroups(final boolean value) { ServerInfo.hasMigratedContactGroups = value; }

    public static void setHasCallCenter(final boolean value) {
        ServerInfo.hasCallCenter = value;
    }

    public static void setHasCallLogSeenAttribute(final boolean value) {
        ServerInfo.hasCallLogSeenAttribute = value;
    }

    public static void setHasPushServer(final boolean value) {
        ServerInfo.hasPushServer = value;
    }

    public static void setHasDndDevices(final boolean value) {
        ServerInfo.hasDndDevices = value;
    }

    public static void setIsMobileUC(final boolean value) {
        ServerInfo.isMobileUC = value;
    }

    public static void setHasCollaborationMeetings(final boolean value) {
        ServerInfo.hasCollaborationMeetings = value;
    }

    public static void setIMHosts(final String host1, final String host2) {
        // Both hosts are replaced together. They are persisted under the keys "IMHost" and
        // "IMHost2".
        ServerInfo.sIMHost = host1;
        ServerInfo.sIMHost2 = host2;
    }

    public static void setIMPort(final int port) {
        ServerInfo.sIMPort = port;
    }

    public static void setIMUser(final String user) {
        ServerInfo.sIMUser = user;
    }

    public static void setIMPassword(final String pwd) {
        ServerInfo.sIMPassword = pwd;
    }

    public static void setIMDomain(final String value) {
        ServerInfo.sIMDomain = value;
    }

    public static void setIMResourcePrefix(final String value) {
        ServerInfo.sIMResourcePrefix = value;
    }

    public static void setIMFileTransferServices(final String value1, final String value2) {
        // The stored values are kept as given. The getters add a trailing slash when one is
        // missing.
        ServerInfo.sIMFileTransferService = value1;
        ServerInfo.sIMFileTransferService2 = value2;
    }

    public static String getBuildNumber() {
        return buildNumber;
    }

    public static String getBuildVersion() {
        return buildVersion;
    }

    public static String getServerUri() {
        return serverUri;
    }

    public static String getUnExtendedServerUri() {
        return unExtendedServerUri;
    }

    public static String getSipProxyHost() {
        return sipProxyHost;
    }

    public static String getSipProxyPort() {
        return sipProxyPort;
    }

    public static String getStunServerHost() {
        return stunServerHost;
    }

    public static String getStunServerPort() {
        return stunServerPort;
    }

    public static String getSipProxy() {
        return sipProxy;
    }

    public static String getServerHostname() {
        return serverHostname;
    }

    public static String getServerIPAddress() {
        return serverIPAddress;
    }

    public static String getServerSOAPUri() {
        return serverSOAPUri;
    }

    public static String getServerRestUri() {
        return serverRestUri;
    }

    public static String getWebMeetUri() {
        return webMeetUri;
    }

    public static String getDomainId() {
        return domainId;
    }

    public static String getDomainName() {
        return domainName;
    }

    public static String getDomainDescription() {
        return domainDescription;
    }

    public static String getCallthroughNumber() {
        return callthroughNumber;
    }

    public static String getHandoverNumber() {
        return handoverNumber;
    }

    public static boolean hasLdap() {
        // True only when an LDAP configuration object is present and its host is non-empty. The
        // default instance's host is "", so the result is false until a configured instance is
        // stored.
        return ldapServerInfo != null &&
            ldapServerInfo.host != null && !ldapServerInfo.host.isEmpty();
    }

    /**
     * Returns true if collaboration is available and conference meetings are enabled.
     * 
     * @return Whether conference numbers can be shown/edited
     */
    public static boolean hasConferences() {
        // Runs the full COLLABORATION check in isServerFeatureAvailable, which also logs the
        // result, and then requires the meetings flag.
        return isServerFeatureAvailable(FEATURE_COLLABORATION) && hasCollaborationMeetings();
    }
    
    public static boolean hasFallbackNumber() {
        // The field is never null after clearServerInfo or read(), but a null passed to
        // setFallbackNumberNotReachable would make this throw.
        return !fallbackNumberNotReachable.isEmpty();
    }

    public static void setHasTeamsBusyTarget(final boolean hasTeamsBusyTarget) {
        ServerInfo.hasTeamsBusyTarget = hasTeamsBusyTarget;
    }
    
    public static boolean hasTeamsBusyTarget() {
        return hasTeamsBusyTarget;
    }

    public static void setHasAcdCallLogs(boolean value) {
        ServerInfo.hasAcdCallLogs = value;
    }

    public static void setHasClientDataStore(final boolean value) {
        ServerInfo.hasClientDataStore = value;
    }

    public static void setHasGSMCallMonitor(final boolean value) {
        ServerInfo.hasGSMCallMonitor = value;
    }

    public static boolean hasAcdCallLogs() {
        return hasAcdCallLogs;
    }

    public static boolean hasClientDataStore() {
        return hasClientDataStore;
    }

    public static boolean hasGSMCallMonitor() {
        return hasGSMCallMonitor;
    }

    public static String getHeadNumber() {
        return headNumber;
    }

    public static int getPostfixExtDigits() {
        return postfixExtDigits;
    }

    public static boolean getMobileofficeAvailability() {
        return mobileofficeAvailability;
    }

    public static boolean getCallThroughResidential() {
        return callThroughResidential;
    }

    public static boolean getCertCheck() {
        return certCheck;
    }

    public static String getOwnDeviceId() {
        return ownDeviceId;
    }

    public static boolean isPureMobileCommunicator() {
        return pureMobileCommunicator;
    }

    /**
     * These four getters are private and exist for isServerFeatureAvailable.
     */
    private static boolean getInstantMessagingAvailability() {
        return instantMessagingAvailability;
    }
    
    private static boolean getVideoAvailability() {
        return videoAvailability;
    }
    
    private static boolean getCollaborationAvailability() {
        return collaborationAvailability;
    }
    
    private static boolean getRichPresenceAvailability() {
        return richPresenceAvailability;
    }

    public static boolean getPresenceAvailability() {
        return presenceAvailability;
    }

    public static boolean getNightModeAvailability() {
        return bNightModeAvailability;
    }

    public static boolean getMobileOfficeLicenseAvailability() {
        return bMobileofficeLicenseAvailability;
    }

    public static boolean getMobileCommunicatorLicenseAvailability() {
        // A pure mobile communicator counts as holding the license. Every feature check that uses
        // this getter (VOIP, PRESENCE, RICH_PRESENCE, VOICE_MAIL, FAX_MAIL, VOICE_RECORDING)
        // therefore passes for such setups without the license flag.
        return bMobileCommunicatorLicenseAvailability || isPureMobileCommunicator();
    }

    public static boolean getQuateZoLicenseAvailability() {
        return bQuateZoLicenseAvailability;
    }

    public static boolean getTabletLicenseAvailability() {
        return bTabletLicenseAvailability;
    }

    public static boolean getShowCallBack() {
        return bShowCallBack;
    }

    public static boolean getShowCallThrough() {
        return bShowCallThrough;
    }

    public static boolean getShowCallVoIP() {
        return bShowVoIP;
    }

    public static boolean getCallThroughHandover() {
        return bCallThroughHandover;
    }

    public static boolean getShowRichPresenceCFU() {
        return bShowRichPresenceCFU;
    }

    public static boolean getPickupFromOfficePhoneDisabled() {
        return bPickupFromOfficePhoneDisabled;
    }

    public static boolean getTransferGSMCall() {
        return bTransferGSMCall;
    }

    public static boolean getEncryptionAvailability() {
        return bEncryptionAvailability;
    }

    public static String getAreaCode() {
        return areaCode;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getInternationalPrefix() {
        return internationalPrefix;
    }

    public static boolean gethasModifiedOnFilter() {
        return bhasModifiedOnFilter;
    }

    public static int getNormalizeGreater() {
        return normalizeGreater;
    }

    public static String getOutsidePrefix() {
        return outsidePrefix;
    }

    public static boolean getCSTAThirdPartyControlFeatureAvailibility() {
        return bCSTAThirdPartyControlFeature;
    }

    public static String getNationalPrefix() {
        return nationalPrefix;
    }

    public static String getCodecPriorityWifi() {


        // An empty stored value falls back to the built-in list. clearServerInfo empties this
        // field, so the default applies after a reset.
        if (bcodecPriorityWifi.isEmpty()) {
            return "G722,OPUS,G711U,G711A";
        }
        return bcodecPriorityWifi;
    }

    public static String getCodecPriority3g() {

        // As with the Wi-Fi list, an empty value, such as the one left by clearServerInfo, yields
        // the built-in list.
        if (bcodecPriority3g.isEmpty()) {
            return "G711U,G711A,G722,OPUS,iLBC,GSM,G729";
        }
        return bcodecPriority3g;
    }

    public static String getCodecPriorityVideo() {


        // An empty value yields the built-in video codec list.
        if (bcodecPriorityVideo.isEmpty()) {
            return "VP8,H264,H263";
        }
        return bcodecPriorityVideo;
    }
    public static boolean getCodecPriorityChangeable() {
        return bcodecPriorityChangeable;
    }

    public static boolean getCodecPriorityVideoChangeable() {
        return bcodecPriorityVideoChangeable;
    }

    public static ArrayList<String> getEmergencyNumbers() {
        // Returns the live list, not a copy.
        return emergencyNumbers;
    }

    public static String getEmergencyNumbersAsString() {
        // Joins the entries with commas, for example ["112","110"] becomes "112,110". An empty
        // result becomes "-". This covers both an empty list and a list holding only one empty
        // entry, which is what setEmergencyNumbers("") leaves behind.
        String nrStr = "";
        for (int i=0; i < emergencyNumbers.size(); i++) {
            if (i==0) {
                nrStr = emergencyNumbers.get(i);
            } else {
                nrStr = nrStr + "," + emergencyNumbers.get(i);
            }
        }
        if (nrStr.isEmpty()) {
            nrStr = "-";
        }
        return nrStr;
    }

    public static long getNewestCallLog() {
        return sNewestCallLog;
    }

    public static void setNewestCallLog(long value) {
        sNewestCallLog = value;
    }

    public static long getNewestCallLogAcd() {
        return sNewestCallLogAcd;
    }

    public static void setNewestCallLogAcd(long value) {
        sNewestCallLogAcd = value;
    }

    public static boolean isIP2IPHandoverSupported() {
        // Reads the build version as major.minor. Example: "6.2.1" gives true, "7" gives true, and
        // "6.1" or "6" gives false. An empty or non-numeric version throws NumberFormatException,
        // which is logged and yields false.
        String[] version = getBuildVersion().split("\\.");
        try {
            if (version.length > 0) {
                int major = Integer.parseInt(version[0]);
                // Any major above 6 is enough. The minor part is only consulted when the major is
                // exactly 6.
                if (major > 6) {
                    return true;
                }
                else if (version.length > 1) {
                    int minor = Integer.parseInt(version[1]);
                    if (major == 6 && minor >= 2) {
                        return true;
                    }
                }
            }
        }
        catch (NumberFormatException e) {
            ClientLog.e(LOG_TAG, "isIP2IPHandoverSupported: unexpected buildVersion " + getBuildVersion());
        }
        return false;
    }

    public static Long getContactsModifiedOn() {
        return contactsModifiedOn;
    }
    
    public static String getServerAboutVersion() {
        return serverAboutVersion;
    }

    public static boolean hasContactGroups() {
        return hasContactGroups;
    }

    public static boolean hasMigratedContactGroups() {
        return hasMigratedContactGroups;
    }

    public static boolean isHasCallCenter() {
        return hasCallCenter;
    }

    public static boolean hasFunctionKeys() {
        return hasFunctionKeys;
    }

    public static boolean hasCollaborationMeetings() {
        return hasCollaborationMeetings;
    }

    public static boolean hasPresenceDuration() {
        // Always returns false.
        return false;
    }

    public static boolean hasCallLogSeenAttribute() {
        return hasCallLogSeenAttribute;
    }

    public static boolean hasPushServer() {
        return hasPushServer;
    }

    public static boolean hasDndDevices() {
        return hasDndDevices;
    }

    public static boolean isMobileUC() {
        return isMobileUC;
    }

    public static String getIMHost() {
        return sIMHost;
    }

    public static String getIMHost2() {
        return sIMHost2;
    }

    public static int getIMPort() {
        return sIMPort;
    }

    public static String getIMUser() {
        return sIMUser;
    }

    public static String getIMPassword() {
        return sIMPassword;
    }

    public static String getIMDomain() {
        return sIMDomain;
    }

    public static String getIMResourcePrefix() {
        return sIMResourcePrefix;
    }

    public static String getIMFileTransferService() {
        // Adds a trailing slash when missing, so "host/files" becomes "host/files/". An empty
        // value becomes "/".
        if (sIMFileTransferService.endsWith("/") == true) {
            return sIMFileTransferService;
        }
        return sIMFileTransferService + "/";
    }

    public static String getIMFileTransferService2() {
        // Same rule as getIMFileTransferService, applied to the second service.
        if (sIMFileTransferService2.endsWith("/") == true) {
            return sIMFileTransferService2;
        } 
        return sIMFileTransferService2 + "/";
    }

    public static boolean hasJabberIds() {
        // Always returns false.
        return false;
    }
    
    /**
     * Mutable holder with public fields describing an LDAP directory and how its attribute names
     * map to contact fields. The defaults are scheme "ldap", port 389, object class inetOrgPerson
     * and the standard attribute names shown. The second and third phone and mail mappings start
     * empty.
     */
    public static class LdapServerInfo {
        public String host = "";
        public String url_scheme = "ldap";
        public int port = 389;
        public String baseDN = "";
        public String userDN = "";
        public String password = "";
        public String objectClass = "inetOrgPerson";
        public String transFirstName = "givenName";
        public String transLastName = "sn";
        public String transStreet = "street";
        public String transCity = "l";
        public String transZip = "postalCode";
        public String transCountry = "co";
        public String transBusinessPhone = "telephoneNumber";
        public String transBusinessPhone2 = "";
        public String transBusinessPhone3 = "";
        public String transHomePhone = "homePhone";
        public String transHomePhone2 = "";
        public String transHomePhone3 = "";
        public String transMobilePhone = "mobile";
        public String transMobilePhone2 = "";
        public String transBusinessFax = "facsimileTelephoneNumber";
        public String transEmail = "mail";
        public String transEmail2 = "";
        public String transEmail3 = "";
    }
    
    public static LdapServerInfo getLdapServerInfo() {
        // Returns the stored instance itself, so changing its fields changes what hasLdap and
        // other readers see.
        return ldapServerInfo;
    }
    
    public static void setLdapServerInfo(LdapServerInfo serverInfo) {
        // Stores the reference as given, and null is accepted. This object is neither persisted by
        // makePersistant nor reset by clearServerInfo.
        ldapServerInfo = serverInfo;
    }
    
    /** No server build version is known yet. */
    public static boolean isFirstAttach() {
        // clearServerInfo empties buildVersion, so this returns true again after a reset until a
        // version is set or read() restores one.
        return buildVersion.isEmpty();
    }

    /**
     * Resets state in memory only. The "server" preferences file is untouched, so a later read()
     * brings the stored values back, and a later makePersistant overwrites them with these reset
     * values. Host names and IP address, SOAP, REST and web meet URIs, the IM account fields, the
     * video codec list, the LDAP data, the own device id and defaultValueForVoIPvia3G are not
     * touched here.
     */
    public  static void clearServerInfo() {
        ServerInfo.serverUri = "";

        ServerInfo.unExtendedServerUri = "";

        ServerInfo.sipProxyHost = "";
        ServerInfo.sipProxyPort = "";
        ServerInfo.sipProxy = "";

        ServerInfo.stunServerHost = "";
        ServerInfo.stunServerPort = "";

        ServerInfo.domainId = "";
        ServerInfo.domainName = "";
        ServerInfo.domainDescription = "";

        ServerInfo.callthroughNumber = "";
        ServerInfo.handoverNumber = "";
        ServerInfo.fallbackNumberNotReachable = "";

        ServerInfo.headNumber = "";
        ServerInfo.postfixExtDigits = 0;

        ServerInfo.mobileofficeAvailability = false;
        ServerInfo.callThroughResidential = false;
        ServerInfo.certCheck = false;

        ServerInfo.pureMobileCommunicator = false;

        ServerInfo.instantMessagingAvailability = false;
        ServerInfo.videoAvailability = false;
        ServerInfo.collaborationAvailability = false;
        ServerInfo.richPresenceAvailability = false;
        ServerInfo.presenceAvailability = false;
        ServerInfo.bNightModeAvailability = false;

        ServerInfo.bCSTAThirdPartyControlFeature = false;

        ServerInfo.bMobileofficeLicenseAvailability = false;
        ServerInfo.bMobileCommunicatorLicenseAvailability = false;
        ServerInfo.bQuateZoLicenseAvailability = false;
        ServerInfo.bTabletLicenseAvailability = false;
        // The show flags go back to true, their visible default, while the license and
        // availability flags above go back to false.
        ServerInfo.bShowCallBack = true;
        ServerInfo.bShowCallThrough = true;
        ServerInfo.bShowVoIP = true;
        ServerInfo.bShowRichPresenceCFU = true;


        ServerInfo.bCallThroughHandover = false;
        ServerInfo.bPickupFromOfficePhoneDisabled = false;
        ServerInfo.bTransferGSMCall = false;
        ServerInfo.bEncryptionAvailability = false;

        ServerInfo.bhasModifiedOnFilter = false;
        ServerInfo.hasContactGroups = false;
        ServerInfo.hasMigratedContactGroups = false;
        ServerInfo.hasCallCenter = false;
        ServerInfo.hasCallLogSeenAttribute = false;
        ServerInfo.hasPushServer = false;
        ServerInfo.hasFunctionKeys = false;
        ServerInfo.hasCollaborationMeetings = false;
        ServerInfo.hasTeamsBusyTarget = false;
        ServerInfo.hasAcdCallLogs = false;
        ServerInfo.hasClientDataStore = false;
        ServerInfo.hasGSMCallMonitor = false;
        ServerInfo.hasDndDevices = false;
        ServerInfo.isMobileUC = false;

        ServerInfo.buildNumber = "";
        // Emptying the version makes isFirstAttach true. It also makes the CANCEL_PENDING and
        // IP2IP handover checks return false.
        ServerInfo.buildVersion = "";

        globalError = "";

        ServerInfo.areaCode = "";
        ServerInfo.countryCode = "";
        ServerInfo.internationalPrefix = "";
        ServerInfo.nationalPrefix = "";
        ServerInfo.normalizeGreater = 0;
        ServerInfo.outsidePrefix = "";

        // Both changeable flags become false here, even though their field initializers are true.
        ServerInfo.bcodecPriorityChangeable = false;
        ServerInfo.bcodecPriorityVideoChangeable = false;

        ServerInfo.bcodecPriority3g = "";
        // Empty codec strings make the Wi-Fi and 3G getters return their built-in lists.
        ServerInfo.bcodecPriorityWifi = "";

        ServerInfo.contactsModifiedOn = 0L;

        ServerInfo.sNewestCallLog = 0L;
        ServerInfo.sNewestCallLogAcd = 0L;

        ServerInfo.serverAboutVersion = "";
        
        // Leaves an empty list, so getEmergencyNumbersAsString returns "-".
        emergencyNumbers.clear();
    }


    /**
     * Looks the name up in Data's feature list, then follows the one branch whose name matches.
     * Each branch derives the answer from the flags in this class, device capabilities or
     * preferences. An unknown name matches no branch and yields false, and any exception inside
     * the try also yields false. The result is logged in every case that reaches the end.
     */
    public static boolean isServerFeatureAvailable(final String feature) {
        // Obtained before the try, so an exception here reaches the caller instead of turning into
        // false.
        final AppInterface appIf = ModuleManager.getModuleManager().getAppInterface();

        boolean result = false;

        try {
            // Looked up for every name, but only the VOICE_MAIL, FAX_MAIL and VOICE_RECORDING
            // branches use it. They need the server to list the feature, not just a license.
            Feature f = Data.getFeatures().getFeatureByName(feature);

            if (feature.equals(FEATURE_CALL_BACK)) {
                // Callback depends only on the server's show flag. No license or device check is
                // made.
                result = ServerInfo.getShowCallBack();
            }
            else if (feature.equals(FEATURE_CALL_THROUGH) ||
                feature.equals(FEATURE_DTMF) ||
                feature.equals(FEATURE_CALL_PICKUP) ||
                feature.equals(FEATURE_CALL_BACK_DTMF)
            ) {
                // Needs one of the three office-type flags and GSM capability on the device.
                // Example: residential true but no GSM capability gives false.
                result = (ServerInfo.getMobileofficeAvailability() ||
                    ServerInfo.getMobileOfficeLicenseAvailability() ||
                    ServerInfo.getCallThroughResidential()) &&
                    AppUtility.getGSMCapability();
                // Call through must also pass three more checks: the show flag must be on, a SIM
                // slot must be available, and a call-through number must be configured. The first
                // failed check sets false.
                if (result && feature.equals(FEATURE_CALL_THROUGH)) {
                    if (!ServerInfo.getShowCallThrough()) {
                        result = false;
                    } else if (!appIf.getSimSlotAvailability()) {
                        result = false;
                    } else if (ServerInfo.getCallthroughNumber().isEmpty()) {
                        result = false;
                    }
                }
            }
            else if (feature.equals(FEATURE_CANCEL_PENDING)) {
                ClientLog.v(LOG_TAG, "FEATURE_CANCEL_PENDING:");
                // Example: "3.10.0" gives major 3 and minor 10, which passes. A version with no
                // dot throws ArrayIndexOutOfBoundsException, which is logged by the generic catch
                // as "ERROR". An empty version throws NumberFormatException, which the first catch
                // swallows without logging. Both yield false.
                String[] version = getBuildVersion().split("\\.", -1);
                int majorNumber = Integer.parseInt(version[0]);
                int minorNumber = Integer.parseInt(version[1]);
                ClientLog.v(LOG_TAG, "majorNumber:" + majorNumber);
                ClientLog.v(LOG_TAG, "minorNumber:" + minorNumber);
                // "4.0" passes on the major alone. "3.9" fails because the minor is below
                // SERVER_MINOR_MIN, and "3.10" passes.
                if (majorNumber > SERVER_MAJOR_MIN) {
                    result = true;
                }
                else if (majorNumber == SERVER_MAJOR_MIN && minorNumber >= SERVER_MINOR_MIN) {
                    result = true;
                }
            }
            else if (feature.equals(FEATURE_VOIP)) {
                ClientLog.v(LOG_TAG, "inside FEATURE_VOIP");
                // Both the license (or pure mobile communicator) and the bShowVoIP flag must hold.
                // Without the license the show flag is never consulted.
                boolean bVOIPLicense = ServerInfo.getMobileCommunicatorLicenseAvailability();
                if (!bVOIPLicense ) {
                    ClientLog.v(LOG_TAG, "inside FEATURE_VOIP false");
                    result = false;
                } else {
                    ClientLog.v(LOG_TAG, "inside FEATURE_VOIP true");
                    if (ServerInfo.getShowCallVoIP()) {
                        result = true; 
                    }
                }
            }
            else if (feature.equals(FEATURE_CTI)) {
                // The CSTA flag is only logged. The decision below depends on the mobile office
                // license alone.
                ClientLog.d(LOG_TAG, "checking CTI feature: MO=" + ServerInfo.getMobileOfficeLicenseAvailability());
                ClientLog.d(LOG_TAG, "checking CTI feature: CSTA=" + ServerInfo.getCSTAThirdPartyControlFeatureAvailibility());
                if (ServerInfo.getMobileOfficeLicenseAvailability()) {
                    result = true;
                }
            }
            
            else if (feature.equals(FEATURE_DIRECTCALL)) {
                // Only the device's SIM slot availability counts here, with no server flag.
                result = appIf.getSimSlotAvailability();
            }
            
            else if (feature.equals(FEATURE_TRANSFER_GSM_CALL)) {
                // Java groups this as (license && transfer flag) || isMobileUC. A mobile UC setup
                // therefore gets the feature regardless of the other two flags.
                if ((ServerInfo.getMobileOfficeLicenseAvailability()) &&
                    ServerInfo.getTransferGSMCall() || isMobileUC()) {
                    result = true;
                }
            }
            
            else if (feature.equals(FEATURE_HOCIS)) {
                // Preferences are keyed per user by prefixing the SIP URI. The manual flag
                // defaults to true, so the result is false only when the manual flag has been
                // stored as false and the automatic flag is not true.
                final SharedPreferences prefs =
                    MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings",
                    Activity.MODE_PRIVATE);
                final boolean hocisAutomatic = prefs.getBoolean(UserInfo.getSipUri() + "hocisAutomatic", false);
                final boolean hocisManual = prefs.getBoolean(UserInfo.getSipUri() + "hocisManual", true);
                result = hocisManual || hocisAutomatic;
                
            }            
            // Rich presence
            else if (feature.equals(FEATURE_RICH_PRESENCE)) {
                // Some license route (mobile office, mobile communicator or mobile UC) must hold,
                // and the server must also report rich presence.
                if ((ServerInfo.getMobileOfficeLicenseAvailability() ||
                     ServerInfo.getMobileCommunicatorLicenseAvailability() || isMobileUC()) && ServerInfo.getRichPresenceAvailability()) {
                    result = true;
                }
            }
            else if (feature.equals(FEATURE_PRESENCE)) {
                // Plain presence needs only a license route. The presenceAvailability flag is not
                // consulted here.
                if (ServerInfo.getMobileOfficeLicenseAvailability() || 
                    ServerInfo.getMobileCommunicatorLicenseAvailability() || isMobileUC()) {
                    result = true;
              }
            }
            else if (feature.equals(FEATURE_USER_PICTURE)) {
                    // User pictures are always reported as available.
                    result = true;
            }
            else if (feature.equals("VOICE_MAIL")) {
                ClientLog.d(LOG_TAG, "getVMAvailability: " + f);
                // The server must list VOICE_MAIL in Data's features and some license route must
                // hold. The FAX_MAIL and VOICE_RECORDING branches below use the same rule for
                // their own entries.
                if ((f != null) && (ServerInfo.getMobileOfficeLicenseAvailability() ||
                                    ServerInfo.getMobileCommunicatorLicenseAvailability() || isMobileUC())) {
                    result = true;
                }
            }
            else if (feature.equals(FEATURE_VOICEMAIL_CFUTARGET)) {
                // Only the presence of the VOICE_MAIL entry counts here. No license is checked,
                // unlike the VOICE_MAIL branch itself.
                if (Data.getFeatures().getFeatureByName("VOICE_MAIL") != null) {
                    result = true;
                }
            }
            else if (feature.equals("FAX_MAIL")) {
                if ((f != null) && (ServerInfo.getMobileOfficeLicenseAvailability() ||
                                    ServerInfo.getMobileCommunicatorLicenseAvailability() || isMobileUC())) {
                    result = true;
                }
            }
            else if (feature.equals(FEATURE_MODIFIED_ON)) {
                ClientLog.v(LOG_TAG, "FEATURE_MODIFIED_ON:" + ServerInfo.gethasModifiedOnFilter());
                // The result equals the stored modified-on flag.
                result = ServerInfo.gethasModifiedOnFilter() == true? true:false;
            } 
            else if (feature.equals("VOICE_RECORDING")) {
                if ((f != null) && (ServerInfo.getMobileOfficeLicenseAvailability() ||
                                    ServerInfo.getMobileCommunicatorLicenseAvailability() || isMobileUC())) {
                    result = true;
                }
            }
            
            else if (feature.equals(FEATURE_IM)) {
                // Either collaboration or IM must be enabled, and an IM password must have been
                // stored. Without the password the feature is reported off even when the server
                // enables it.
                if ((ServerInfo.getCollaborationAvailability() ||
                        ServerInfo.getInstantMessagingAvailability()) &&
                        !ServerInfo.getIMPassword().isEmpty()) {
                    result = true;
                }
            }
            
            else if (feature.equals(FEATURE_VIDEO)) {
                // Either collaboration or video on its own is enough.
                if (ServerInfo.getCollaborationAvailability() ||
                        ServerInfo.getVideoAvailability()) {
                    result = true;
                }
            }
            
            else if (feature.equals(FEATURE_COLLABORATION)) {
                result = getCollaborationAvailability();

            }
            
            else if (feature.equals("MS_365_PRESENCE")) {
                // Always reported as available.
                result = true;
            }
            
        } catch (final NumberFormatException e) {
        } catch (final Exception e) {
            // Any other failure, such as a null feature name or an index error from a short build
            // version, is logged and leaves result false.
            ClientLog.e(LOG_TAG, "ERROR");
        }

        // Logged for every call that returns normally, including the false results from the
        // catches.
        ClientLog.v(LOG_TAG, "isServerFeatureAvailable (" + feature + "):" + result);

        return result;
    }

    /**
     * Multiplies each decimal digit of the number by the hex digit at the same index of the
     * secret, sums the products, and keeps the last two decimal digits, zero-padded. Example:
     * number "12" and secret "3A" give 1*3 + 2*10 = 23, so the result is "23". A sum of 105 gives
     * "05". An empty number gives "00".
     */
    public static String calculateChecksum(String terminatingNumber, String secretHex) {
        try {
            ClientLog.v(LOG_TAG,"calculateChecksum() : terminating number  = "+terminatingNumber);

            long result =0;
            int checkSum = 0;
            for(int i=0; i<terminatingNumber.length(); i++) {
                // Each character is parsed alone, so a non-digit such as '+' throws
                // NumberFormatException and the method returns "-1".
                result = Integer.parseInt(""+terminatingNumber.charAt(i));
                // The secret is indexed with the number's positions. A secret shorter than the
                // number throws StringIndexOutOfBoundsException, which the generic catch turns
                // into "-1".
                checkSum = (checkSum + (Integer.parseInt(""+secretHex.charAt(i), 16))*((int)result));
            }
            // The sum is never negative, since each digit is 0 to 9 and each hex digit is 0 to 15,
            // so the remainder lies in 0..99 and fits two characters after padding.
            checkSum = checkSum % 100;
            return (checkSum < 10) ? "0"+checkSum : ""+checkSum;
        } catch (NumberFormatException e) {
            ClientLog.e(LOG_TAG,"OFFLINE calculateChecksum() : NumberFormatException");
            return "-1";
        } catch (Exception e) {
            ClientLog.e(LOG_TAG,"OFFLINE calculateChecksum()  Exception");
            return "-1";
        }
    }

    /**
     * Copies most static fields into the private "server" preferences file under fixed keys.
     * read() must use the same keys and types, or a value silently falls back to its in-memory
     * default. The LDAP data, own device id, globalError and defaultValueForVoIPvia3G are not
     * written.
     */
    public static void makePersistant() {
        final SharedPreferences settings = MobileClientApp.getInstance().getSharedPreferences("server", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putString("buildVersion", buildVersion);
        editor.putString("buildNumber", buildNumber);
 
        editor.putString("serverUri", serverUri);
        editor.putString("unExtendedServerUri", unExtendedServerUri);

        editor.putString("sipProxyHost", sipProxyHost);
        editor.putString("sipProxyPort", sipProxyPort);

        editor.putString("stunServerHost", stunServerHost);
        editor.putString("stunServerPort", stunServerPort);

        editor.putString("sipProxy", sipProxy);
        
        editor.putString("serverHostname", serverHostname);
        editor.putString("serverIPAddress", serverIPAddress);
        
        editor.putString("serverSOAPUri", serverSOAPUri);
        editor.putString("serverRestUri", serverRestUri);
        editor.putString("webMeetUri", webMeetUri);
        
        editor.putString("domainId", domainId);
        editor.putString("domainName", domainName);
        editor.putString("domainDescription", domainDescription);
        
        editor.putString("callthroughNumber", callthroughNumber);
        editor.putString("handoverNumber", handoverNumber);
        editor.putString("fallbackNumberNotReachable", fallbackNumberNotReachable);
        
        editor.putString("headNumber", headNumber);
        editor.putInt("postfixExtDigits", postfixExtDigits);

        editor.putBoolean("MobileOfficeAvailability", mobileofficeAvailability);
        editor.putBoolean("CallThroughResidential", callThroughResidential);
        editor.putBoolean("CertCheck", certCheck);
        editor.putBoolean("PureMobileCommunicator", pureMobileCommunicator);

        editor.putBoolean("InstantMessagingAvailability", instantMessagingAvailability);
        editor.putBoolean("VideoAvailability", videoAvailability);
        editor.putBoolean("CollaborationAvailability", collaborationAvailability);
        editor.putBoolean("RichPresenceAvailability", richPresenceAvailability);
        editor.putBoolean("NightModeAvailability", bNightModeAvailability);
        editor.putBoolean("PresenceAvailability",presenceAvailability);
        editor.putBoolean("CSTAThirdPartyControlFeature",bCSTAThirdPartyControlFeature);

        editor.putBoolean("bMobileofficeLicenseAvailability", bMobileofficeLicenseAvailability);
        editor.putBoolean("bMobileCommunicatorLicenseAvailability", bMobileCommunicatorLicenseAvailability);
        editor.putBoolean("bQuateZoLicenseAvailability", bQuateZoLicenseAvailability);
        editor.putBoolean("bTabletLicenseAvailability", bTabletLicenseAvailability);
        editor.putBoolean("bShowCallBack", bShowCallBack);
        editor.putBoolean("bShowCallThrough", bShowCallThrough);
        editor.putBoolean("bShowVoIP", bShowVoIP);
        editor.putBoolean("bShowRichPresenceCFU", bShowRichPresenceCFU);

        editor.putBoolean("bCallThroughHandover",bCallThroughHandover);
        editor.putBoolean("bPickupFromOfficePhoneDisabled",bPickupFromOfficePhoneDisabled);
        editor.putBoolean("bTransferGSMCall",bTransferGSMCall);
        editor.putBoolean("bEncryptionAvailability",bEncryptionAvailability);
        editor.putBoolean("bhasModifiedOnFilter",bhasModifiedOnFilter);
        editor.putString("bcodecPriorityWifi",bcodecPriorityWifi);
        // The key uses a capital G and read() uses the same spelling. Renaming one side without
        // the other makes the 3G list fall back to its default.
        editor.putString("bcodecPriority3G",bcodecPriority3g);
        editor.putString("bcodecPriorityVideo", bcodecPriorityVideo);

        editor.putBoolean("bcodecPriorityChangeable",bcodecPriorityChangeable);
        editor.putBoolean("bcodecPriorityVideoChangeable",bcodecPriorityVideoChangeable);

        editor.putBoolean("hasFunctionKeys", hasFunctionKeys);
        editor.putBoolean("hasCollaborationMeetings", hasCollaborationMeetings);

        editor.putBoolean("hasTeamsBusyTarget", hasTeamsBusyTarget);

        editor.putBoolean("hasAcdCallLogs", hasAcdCallLogs);
        editor.putBoolean("hasClientDataStore", hasClientDataStore);
        editor.putBoolean("hasGSMCallMonitor", hasGSMCallMonitor);

        editor.putBoolean("hasContactGroups", hasContactGroups);
        editor.putBoolean("hasMigratedContactGroups", hasMigratedContactGroups);
        editor.putBoolean("hasCallCenter", hasCallCenter);
        editor.putBoolean("hasCallLogSeenAttribute", hasCallLogSeenAttribute);
        editor.putBoolean("hasPushServer", hasPushServer);
        editor.putBoolean("hasDndDevices", hasDndDevices);

        editor.putString("areaCode", areaCode);
        editor.putString("countryCode", countryCode);
        editor.putString("internationalPrefix", internationalPrefix);
        editor.putString("nationalPrefix", nationalPrefix);
        editor.putString("outsidePrefix", outsidePrefix);
        editor.putInt("normalizeGreater", normalizeGreater);

        editor.putLong("newestCallLog", sNewestCallLog);
        editor.putLong("newestCallLogAcd", sNewestCallLogAcd);

        editor.putLong("contactsModifiedOn", contactsModifiedOn);
        
        editor.putString("IMHost", sIMHost);
        editor.putString("IMHost2", sIMHost2);
        editor.putInt("IMPort", sIMPort);
        
        editor.putString("sIMFileTransferService", sIMFileTransferService);
        editor.putString("sIMFileTransferService2", sIMFileTransferService2);
        
        editor.putString("IMUser", sIMUser);
        editor.putString("IMPassword", sIMPassword);
        editor.putString("IMDomain", sIMDomain);
        editor.putString("IMResourcePrefix", sIMResourcePrefix);
        
        editor.putBoolean("isMobileUC", isMobileUC);
        
        // convert emergencyNumbers array list into comma separated string
        String nrs = "";
        // Joins the list with commas so setEmergencyNumbers can split it again. ["112","110"] is
        // stored as "112,110".
        for (String nr : emergencyNumbers) {
            if (nrs.length() > 0) {
                nrs += ",";
            }
            nrs += nr;
        }
        editor.putString("emergencyNumbers", nrs);
        
        editor.putString("serverAboutVersion", serverAboutVersion);

        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so this call does not wait for the file write.
        editor.apply();
    }
    
    
    /**
     * Loads the values written by makePersistant. Each read passes the field's current value as
     * the default, so a missing key leaves that field as it is rather than resetting it. Call this
     * before relying on persisted state after a process start.
     */
    public static void read() {
        final SharedPreferences settings = MobileClientApp.getInstance().getSharedPreferences("server", Activity.MODE_PRIVATE);

        // The restored version decides isFirstAttach, CANCEL_PENDING and IP2IP handover support.
        buildVersion = settings.getString("buildVersion",buildVersion);
        buildNumber = settings.getString("buildNumber",buildNumber);

        serverUri = settings.getString("serverUri",serverUri);
        unExtendedServerUri = settings.getString("unExtendedServerUri", unExtendedServerUri);

        sipProxyHost = settings.getString("sipProxyHost",sipProxyHost);
        sipProxyPort = settings.getString("sipProxyPort",sipProxyPort);

        stunServerHost = settings.getString("stunServerHost",stunServerHost);
        stunServerPort = settings.getString("stunServerPort",stunServerPort);

        sipProxy = settings.getString("sipProxy",sipProxy);
        
        serverHostname = settings.getString("serverHostname",serverHostname);
        serverIPAddress = settings.getString("serverIPAddress",serverIPAddress);
        
        serverSOAPUri = settings.getString("serverSOAPUri",serverSOAPUri);
        serverRestUri = settings.getString("serverRestUri",serverRestUri);
        webMeetUri = settings.getString("webMeetUri",webMeetUri);
        
        domainId = settings.getString("domainId",domainId);
        domainName = settings.getString("domainName",domainName);
        domainDescription = settings.getString("domainDescription",domainDescription);
        
        callthroughNumber = settings.getString("callthroughNumber",callthroughNumber);
        handoverNumber = settings.getString("handoverNumber",handoverNumber);
        fallbackNumberNotReachable = settings.getString("fallbackNumberNotReachable", fallbackNumberNotReachable);
        
        headNumber = settings.getString("headNumber",headNumber);
        postfixExtDigits = settings.getInt("postfixExtDigits",postfixExtDigits);

        mobileofficeAvailability = settings.getBoolean("MobileOfficeAvailability",mobileofficeAvailability);
        callThroughResidential = settings.getBoolean("CallThroughResidential",callThroughResidential);
        certCheck = settings.getBoolean("CertCheck", certCheck);
        pureMobileCommunicator = settings.getBoolean("PureMobileCommunicator",pureMobileCommunicator);

        instantMessagingAvailability = settings.getBoolean("InstantMessagingAvailability",instantMessagingAvailability);
        videoAvailability = settings.getBoolean("VideoAvailability",videoAvailability);
        collaborationAvailability = settings.getBoolean("CollaborationAvailability",collaborationAvailability);
        richPresenceAvailability = settings.getBoolean("RichPresenceAvailability", richPresenceAvailability);
        bNightModeAvailability = settings.getBoolean("NightModeAvailability",bNightModeAvailability);
        presenceAvailability = settings.getBoolean("PresenceAvailability", presenceAvailability);
        bCSTAThirdPartyControlFeature = settings.getBoolean("CSTAThirdPartyControlFeature",bCSTAThirdPartyControlFeature);

        bMobileofficeLicenseAvailability = settings.getBoolean("bMobileofficeLicenseAvailability",bMobileofficeLicenseAvailability);
        bMobileCommunicatorLicenseAvailability = settings.getBoolean("bMobileCommunicatorLicenseAvailability",bMobileCommunicatorLicenseAvailability);
        bTabletLicenseAvailability = settings.getBoolean("bTabletLicenseAvailability",bTabletLicenseAvailability);
        bQuateZoLicenseAvailability = settings.getBoolean("bQuateZoLicenseAvailability",bQuateZoLicenseAvailability);
        bShowCallBack = settings.getBoolean("bShowCallBack",bShowCallBack);
        bShowCallThrough = settings.getBoolean("bShowCallThrough",bShowCallThrough);
        bShowVoIP = settings.getBoolean("bShowVoIP",bShowVoIP);
        bShowRichPresenceCFU = settings.getBoolean("bShowRichPresenceCFU",bShowRichPresenceCFU);

        bCallThroughHandover = settings.getBoolean("bCallThroughHandover",bCallThroughHandover);
        bPickupFromOfficePhoneDisabled = settings.getBoolean("bPickupFromOfficePhoneDisabled",bPickupFromOfficePhoneDisabled);
        bTransferGSMCall = settings.getBoolean("bTransferGSMCall",bTransferGSMCall);
        bEncryptionAvailability = settings.getBoolean("bEncryptionAvailability",bEncryptionAvailability);

        bhasModifiedOnFilter = settings.getBoolean("bhasModifiedOnFilter",bhasModifiedOnFilter);
        bcodecPriorityWifi = settings.getString("bcodecPriorityWifi",bcodecPriorityWifi);
        bcodecPriority3g = settings.getString("bcodecPriority3G",bcodecPriority3g);
        bcodecPriorityVideo = settings.getString("bcodecPriorityVideo",bcodecPriorityVideo);

        bcodecPriorityChangeable = settings.getBoolean("bcodecPriorityChangeable",bcodecPriorityChangeable);
        bcodecPriorityVideoChangeable = settings.getBoolean("bcodecPriorityVideoChangeable",bcodecPriorityVideoChangeable);


        hasFunctionKeys = settings.getBoolean("hasFunctionKeys", hasFunctionKeys);
        hasCollaborationMeetings = settings.getBoolean("hasCollaborationMeetings", hasCollaborationMeetings);
        
        hasTeamsBusyTarget = settings.getBoolean("hasTeamsBusyTarget", hasTeamsBusyTarget);
        
        hasAcdCallLogs = settings.getBoolean("hasAcdCallLogs", hasAcdCallLogs);
        hasClientDataStore = settings.getBoolean("hasClientDataStore", hasClientDataStore);
        hasGSMCallMonitor = settings.getBoolean("hasGSMCallMonitor", hasGSMCallMonitor);

        hasContactGroups = settings.getBoolean("hasContactGroups", hasContactGroups);
        hasMigratedContactGroups = settings.getBoolean("hasMigratedContactGroups", hasMigratedContactGroups);
        hasCallCenter = settings.getBoolean("hasCallCenter", hasCallCenter);
        hasCallLogSeenAttribute = settings.getBoolean("hasCallLogSeenAttribute", hasCallLogSeenAttribute);
        hasPushServer = settings.getBoolean("hasPushServer", hasPushServer);
        hasDndDevices = settings.getBoolean("hasDndDevices", hasDndDevices);

        areaCode = settings.getString("areaCode",areaCode);
        countryCode = settings.getString("countryCode",countryCode);
        internationalPrefix = settings.getString("internationalPrefix",internationalPrefix);
        nationalPrefix = settings.getString("nationalPrefix",nationalPrefix);
        outsidePrefix = settings.getString("outsidePrefix",outsidePrefix);
        normalizeGreater = settings.getInt("normalizeGreater",normalizeGreater);

        sNewestCallLog = settings.getLong("newestCallLog", sNewestCallLog);
        sNewestCallLogAcd = settings.getLong("newestCallLogAcd", sNewestCallLogAcd);

        contactsModifiedOn = settings.getLong("contactsModifiedOn", contactsModifiedOn);
        serverAboutVersion = settings.getString("serverAboutVersion", serverAboutVersion);
        
        sIMHost = settings.getString("IMHost", sIMHost);
        sIMHost2 = settings.getString("IMHost2", sIMHost2);
        sIMFileTransferService = settings.getString("sIMFileTransferService", sIMFileTransferService);
        sIMFileTransferService2 = settings.getString("sIMFileTransferService2", sIMFileTransferService2);
        sIMPort = settings.getInt("IMPort", sIMPort);
        sIMUser = settings.getString("IMUser", sIMUser);
        sIMPassword = settings.getString("IMPassword", sIMPassword);
        sIMDomain = settings.getString("IMDomain", sIMDomain);
        sIMResourcePrefix = settings.getString("IMResourcePrefix", sIMResourcePrefix);
        
        isMobileUC = settings.getBoolean("isMobileUC", isMobileUC);
        
        // Goes through the splitting setter. When nothing was stored, the empty default leaves a
        // list holding one empty entry, which getEmergencyNumbersAsString shows as "-".
        setEmergencyNumbers(settings.getString("emergencyNumbers", ""));      
    }
}
