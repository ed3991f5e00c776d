/*
 * Keeps the signed-in user's account data, display and filter preferences, call settings,
 * presence, push and DND state in static fields that the whole process shares through plain
 * setters and getters. makePersistant writes most of these fields to the private "user"
 * SharedPreferences file and then notifies every registered UserInfoListener. read() loads the
 * same keys back, using each field's current in-memory value as the default, so the two key lists
 * must stay in step. clearUserInfo resets most fields in memory only, and the static initializer
 * builds a fresh IM resource when the class loads. Filters, tabs, sortings and list fields are
 * converted to strings or ints for storage and converted back on reading.
 */
package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.util.Utilities;

/**
 * Every field and method here is static, so one copy of this state serves the whole app; there is
 * no instance to create or pass around.
 */
public class UserInfo {
	private static final String LOG_TAG = UserInfo.class.getSimpleName();

	/**
	 * Listeners are called by makePersistant in the order they were added; the ArrayList allows
	 * the same listener twice, in which case it is called twice.
	 */
	private static ArrayList<UserInfoListener> sListenerList = new ArrayList<>();

	/**
	 * The numeric values are what makePersistant stores under "defaultTab", and read() turns them
	 * back into a Tab through getTab, so changing a number breaks previously stored settings.
	 */
	public enum Tab {
		CHAT(1), RECENTS(2), CONTACTS(3), DIALER(4), FEATURES(5), FAVORITES(6);

		private final int value;

		Tab(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any number outside 1..6 falls back to DIALER, so 0 or 7 both yield DIALER and a missing
		 * or corrupt stored tab still gives a usable value.
		 */
		public static Tab getTab(int value) {
			switch (value) {
				case 1 : return CHAT;
				case 2 : return RECENTS;
				case 3 : return CONTACTS;
				case 4 : return DIALER;
				case 5 : return FEATURES;
				case 6 : return FAVORITES;
				default :
					return DIALER;
			}

		}
	}

	public enum ContactSorting {
		SORT_FIRSTNAME, SORT_LASTNAME;

		/**
		 * The match ignores case, and every other string, including garbage, yields SORT_LASTNAME;
		 * a null value throws NullPointerException because equalsIgnoreCase is called on it.
		 */
		public static ContactSorting fromString(String value) {
			if (value.equalsIgnoreCase(SORT_FIRSTNAME.toString())) {
				return SORT_FIRSTNAME;
			} else {
				return SORT_LASTNAME;
			}
		}

		@Override
		public String toString() {
			switch (this) {
				case SORT_FIRSTNAME :
					return "SORT_FIRSTNAME";
				case SORT_LASTNAME :
					return "SORT_LASTNAME";
				default :
					throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Identity fields start as empty strings rather than null, so length checks in canAttach and
	 * the concatenation in getFullName work before read() has run.
	 */
	private static String id = "", username = "", password = "", firstName = "", lastName = "", email = "",
			faxNumber = "", mobileNumber = "", mobileNumber2 = "", businessPhone = "", hash = "", bookId = "";
	/**
	 * These starting values match the ones clearUserInfo restores.
	 */
	private static boolean isFirstLogin = false, needsBatteryWarning = true, runInBackground = false, useCallManager = true;

	public static void setUsername(String usernameLocal) {
		username = usernameLocal;
	}

	public static void setEmail(String emailLocal) {
		email = emailLocal;
	}

	public static void setFaxNumber(String faxNumberLocal) {
		faxNumber = faxNumberLocal;
	}

	public static void setFirstName(String firstNameLocal) {
		firstName = firstNameLocal;
	}

	public static void setUserId(String idLocal) {
		id = idLocal;
	}

	public static void setLastName(String lastNameLocal) {
		lastName = lastNameLocal;
	}

	public static void setMobileNumber(String mobileNumberLocal) {
		mobileNumber = mobileNumberLocal;
	}

	public static void setMobileNumber2(String mobileNumberLocal) {
		mobileNumber2 = mobileNumberLocal;
	}

	public static void setPassword(String passwordLocal) {
		password = passwordLocal;
	}

	public static void setHash(String hashLocal) {
		hash = hashLocal;
	}

	public static void setSipUri(String sipUriLocal) {
		sipUri = sipUriLocal;
	}

	public static void setIsFirstLogin(boolean value) {
		isFirstLogin = value;
	}

	public static boolean isFirstLogin() {
		return isFirstLogin;
	}

	/**
	 * Sets whether the battery saver warning still needs to be shown
	 * @param value
	 */
	public static void setNeedsBatteryWarning(boolean value) {
		needsBatteryWarning = value;
	}

	/**
	 * Battery saver only relevant with servers that support VoIP
	 */
	public static boolean needsBatteryWarning() {
		// The stored flag alone is not enough: the warning is reported only when the server also
		// offers the "VOIP" feature and battery optimization is currently on, so turning
		// optimization off hides it without touching the flag.
		return needsBatteryWarning && ServerInfo.isServerFeatureAvailable("VOIP") && Utilities.isBatteryOptimizationOn();
	}

	public static void setUseCallManager(boolean value) {
		useCallManager = value;
	}

	/**
	 *
	 * @return boolean value whether the call manager is used
	 */
	public static boolean useCallManager(){
		return useCallManager;
	}

	public static void setRunInBackground(boolean value) {
		runInBackground = value;
	}

	public static boolean getRunInBackground() {
        // The result comes from AppUtility.isDeskphone(); the value given to setRunInBackground is
        // only stored, persisted and restored.
        return AppUtility.isDeskphone();
	}

	/**
	 * Declared after the methods that use it, which Java allows for static fields; both are
	 * emptied by clearUserInfo and saved by makePersistant.
	 */
	private static String sipUri = "", provisioningSipUri = "";

	public static void setProvisioningSipUri(String value) {
		provisioningSipUri = value;
	}

	public static void setBusinessPhone(String businessPhoneLocal) {
		businessPhone = businessPhoneLocal;
	}

	/**
	 * getDisplayName recognizes "userName", "businessPhone" and "businessPhone@domain"; any other
	 * value, including empty, falls back to first and last name.
	 */
	private static String displayNameAs = "";

	public static void setDisplayNameAs(String nameAs) {
		displayNameAs = nameAs;
	}

	private static boolean needsThisDevice = false;

	public static void setNeedsThisDevice(boolean value) {
		needsThisDevice = value;
	}

	private static String callLogFilter = "ALL";

	/**
	 * Stores the filter as a name: 1 becomes "MISSED" and 7 "CALLQUEUE"; any other number, such as
	 * 0 or 8, becomes "ALL", which getCallLogFilter reports back as 0.
	 */
	public static void setCallLogFilter(int filter) {
		if (filter == 1) {
			callLogFilter = "MISSED";
		} else if (filter == 2) {
			callLogFilter = "INCOMING";
		} else if (filter == 3) {
			callLogFilter = "OUTGOING";
		} else if (filter == 4) {
			callLogFilter = "VOICEMAIL";
		} else if (filter == 5) {
			callLogFilter = "FAX";
		} else if (filter == 6) {
			callLogFilter = "RECORDING";
		} else if (filter == 7) {
			callLogFilter = "CALLQUEUE";
		} else {
			callLogFilter = "ALL";
		}
	}

	/**
	 * @deprecated use setCallLogFilter(int filter) instead
	 *
	 * @param filter
	 *            string based filter
	 */
	public static void setCallLogFilterDeprecated(String filter) {
		// The string is stored without checking, so a value outside the known names later reads
		// back as 0 from getCallLogFilter.
		callLogFilter = filter;
	}

	private static String contactFilter = "ALL";

	/**
	 * Only 1 and 2 are recognized; every other number stores "ALL". getContactFilter reports "ALL"
	 * as -1, so setContactFilter(0) followed by getContactFilter() gives -1, not 0.
	 */
	public static void setContactFilter(int filter) {
		if (filter == 1) {
			contactFilter = "ENTERPRISE";
		} else if (filter == 2) {
			contactFilter = "PRIVATE";
		} else {
			contactFilter = "ALL";
		}
	}

	/**
	 * @deprecated use setContactFilter(int filter) instead
	 *
	 * @param filter
	 *            string based filter
	 */
	public static void setContactFilterDeprecated(String filter) {
		// The string is stored as given; getContactFilter returns -1 for anything other than
		// "ENTERPRISE" or "PRIVATE".
		contactFilter = filter;
	}

	private static boolean showFavoritesAsGroupedView = true;

	public static void setShowFavoritesAsGroupedView(boolean value) {
		showFavoritesAsGroupedView = value;
	}

	private static boolean showFavoritesInContactView = true;

	public static void setShowFavoritesInContactView(boolean value) {
		showFavoritesInContactView = value;
	}

	private static Tab defaultTab = Tab.DIALER;

	public static void setDefaultTab(Tab value) {
		defaultTab = value;
	}

	/**
	 * SORT_LASTNAME is also the value clearUserInfo restores and the default read() uses when no
	 * sorting is stored.
	 */
	private static ContactSorting contactSorting = ContactSorting.SORT_LASTNAME;

	public static void setContactSorting(ContactSorting sorting) {
		contactSorting = sorting;
	}

	private static String presenceState = "", presenceNote = "", teamsPresenceCFUTarget = "";
	private static boolean teamsPresenceCFUTargetActive = false;
	/**
	 * Persisted with the presence state and note, and reset to 0 by clearUserInfo.
	 */
	private static long presenceValidUntil = 0;

	public static void setPresenceState(String state) {
		// Each change is logged through ClientLog before the field is overwritten.
		ClientLog.d(LOG_TAG, "setPresenceState " + state);
		presenceState = state;
	}

	private static String cfuTarget = "";

	public static void setCFUTarget(String target) {
		cfuTarget = target;
	}

	public static void setPresenceNote(String note) {
		presenceNote = note;
	}

	public static void setTeamsPresenceCFUTarget(String target) {
		teamsPresenceCFUTarget = target;
	}

	public static String getTeamsPresenceCFUTarget() {
		return teamsPresenceCFUTarget;
	}

	public static void setTeamsPresenceCFUTargetActive(boolean active) {
		teamsPresenceCFUTargetActive = active;
	}

	public static boolean isTeamsPresenceCFUTargetActive() {
		return teamsPresenceCFUTargetActive;
	}

	public static void setPresenceValidUntil(long validUntil) {
		presenceValidUntil = validUntil;
	}

	private static String clientVersion = "", clientRegisteredLicenses = "";
	private static boolean clientIsRegistered = false;

	public static void setClientVersion(String version) {
		clientVersion = version;
	}

	public static void setClientIsRegistered(boolean isRegistered) {
		clientIsRegistered = isRegistered;
	}

	public static void setClientRegisteredLicenses(String licenses) {
		clientRegisteredLicenses = licenses;
	}

	public static void setBookId(String id) {
		bookId = id;
	}

	/**
	 * These codes are stored as ints under "callMode" and in the fallback list;
	 * getCallModeLocalizedString and getFallbackModesAsCallModes map only 1 to 5, so 0, 900 and
	 * 901 yield "" or are skipped there.
	 */
	public static final int CALLMODE_INVALID = 0;
	public static final int CALLMODE_VOIP = 1;
	public static final int CALLMODE_CALLBACK = 2;
	public static final int CALLMODE_CALLTHROUGH = 3;
	public static final int CALLMODE_DIRECTCALL = 4;
	public static final int CALLMODE_CTI = 5;
	public static final int CALLMODE_CALLTHROUGH_DTMF = 900;
	public static final int CALLMODE_CALLBACK_DTMF = 901;

	private static int callMode = CALLMODE_INVALID;

	public static void setCallMode(int callmode) {
		callMode = callmode;
	}

	/**
	 * Callback types use steps of ten; the setter takes any int without checking it against these
	 * constants.
	 */
	public static final int CALLBACK_OFFICEPHONE = 10;
	public static final int CALLBACK_MOBILEPHONE = 20;
	public static final int CALLBACK_MOBILEPHONE2 = 30;
	public static final int CALLBACK_CUSTOM = 40;

	private static int callbackType = CALLBACK_OFFICEPHONE;

	public static void setCallbackType(int type) {
		callbackType = type;
	}

	private static String callbackCustomNumber = "";

	public static void setCallbackCustomNumber(String number) {
		callbackCustomNumber = number;
	}

	private static String lastDialedNumber = "";

	public static void setLastDialedNumber(String number) {
		lastDialedNumber = number;
	}

	/**
	 * Holds call-mode codes in order; makePersistant stores them as a comma-separated string and
	 * read() parses them back.
	 */
	private static ArrayList<Integer> fallbackModes = new ArrayList<Integer>();

	private static long lastMissedCallDismissed = 0;

	public static void setLastMissedCallDismissed(long timestamp) {
		lastMissedCallDismissed = timestamp;
	}

	private static long lastVoiceMailDismissed = 0;

	public static void setLastVoiceMailDismissed(long timestamp) {
		lastVoiceMailDismissed = timestamp;
	}

	private static long lastFaxDismissed = 0;

	public static void setLastFaxDismissed(long timestamp) {
		lastFaxDismissed = timestamp;
	}

	public static void setFallbackModes(ArrayList<Integer> fallbacks) {
		// The caller's list object is kept by reference, so later changes the caller makes to it
		// show up here, and getFallbackModes hands out the same object.
		fallbackModes = fallbacks;
	}

	public static boolean isIntegratedWithAndroidDialer() {
		// Returns a constant false; the integratedWithAndroidDialer field is only set, persisted,
		// restored and reset.
		return false;
	}

	private static boolean integratedWithAndroidDialer = false;

	public static void setIntegratedWithAndroidDialer(boolean status) {
		integratedWithAndroidDialer = status;
	}

	private static boolean isContactImport = false;

	public static void setContactImport(boolean value) {
		isContactImport = value;
	}

	private static int webMeet = 0;

	public static void setWebMeet(int number) {
		webMeet = number;
	}

	public static final String DND_MODE_USER = "USER";
	public static final String DND_MODE_CLIENT = "CLIENT";

	private static String dndMode = DND_MODE_USER;

	public static void setDndMode(String mode) {
		// The comparison ignores case and the mode is stored as passed, so "user" is kept in
		// lowercase; isDndModeUser and isDndModeClient also ignore case and still match it. An
		// unknown mode is logged and the previous mode stays, and a null mode throws
		// NullPointerException.
		if (mode.equalsIgnoreCase(DND_MODE_USER) || mode.equalsIgnoreCase(DND_MODE_CLIENT)) {
			dndMode = mode;
		} else {
			ClientLog.e(LOG_TAG, "setDndMode: unknown mode=" + mode);
		}
	}

	/**
	 * A set, so adding an id twice keeps one entry. Neither makePersistant nor clearUserInfo
	 * touches it, so it lives only in memory and empties only through removeDndDevice or
	 * clearDndDevices.
	 */
	private static HashSet<String> dndDevices = new HashSet<String>();

	public static void addDndDevice(String deviceId) {
		// Null or empty ids are refused with an error log instead of an exception.
		if (deviceId == null || deviceId.isEmpty()) {
			ClientLog.e(LOG_TAG, "addDndDevice for empty deviceId");
		} else {
			dndDevices.add(deviceId);
		}
	}

	public static void removeDndDevice(String deviceId) {
		// Removing an id that is null, empty or not in the set only logs an error; the set is left
		// as it was.
		if (deviceId == null || deviceId.isEmpty() || !dndDevices.contains(deviceId)) {
			ClientLog.e(LOG_TAG, "removeDndDevice for not set deviceId=" + deviceId);
		} else {
			dndDevices.remove(deviceId);
		}
	}

	public static void clearDndDevices() {
		dndDevices.clear();
	}

	private static boolean screenLockDisabled = false;

	public static void setScreenLockDisabled(boolean status) {
		screenLockDisabled = status;
	}

	public static final String CALENDAR_EVENT_PRESENCE_UNKNOWN = "UNKNOWN";

	/**
	 * isCalendarEventPresence treats every value other than "UNKNOWN" as an active calendar
	 * presence, including an empty string.
	 */
	private static String calendarEventPresenceActivity = CALENDAR_EVENT_PRESENCE_UNKNOWN;

	public static void setCalendarEventPresenceActivity(String activity) {
		calendarEventPresenceActivity = activity;
	}

	private static long lastContactImport = 0;

	public static void setLastContactImport(long timestamp) {
		lastContactImport = timestamp;
	}

	// Indicates whether user has changed codecs config compared to server settings
	private static boolean hasCustomizedCodecs = false;

	public static void setHasCustomizedCodecs(boolean value) {
		hasCustomizedCodecs = value;
	}

	// Indicates whether user has changed video codecs config compared to server settings
	private static boolean hasCustomizedVideoCodecs = false;

	public static void setHasCustomizedVideoCodecs(boolean value) {
		hasCustomizedVideoCodecs = value;
	}

	private static String videoQuality = "";

	public static void setVideoQuality(String value) {
		videoQuality = value;
	}

	public static String getVideoQuality() {
		// A stored value containing "1920x1080" is rewritten in the field itself to "1280x720
		// (HD)", so the change sticks and the next makePersistant stores the rewritten value.
		if (videoQuality.contains("1920x1080")) {
			videoQuality = "1280x720 (HD)";
		}
		return videoQuality;
	}

	private static int theme = 0;

	public static final int THEME_LIGHT = 0;

	public static final int THEME_DARK = 1;

	public static void setTheme(int new_theme) {
		// Any int is accepted; only THEME_LIGHT (0) and THEME_DARK (1) are defined here, and
		// clearUserInfo does not reset the theme.
		theme = new_theme;
	}

	private static String pushToken = "";

	private static String pushTokenIM = "";

	/**
	 * Stored as one comma-joined string by getPushTokenIdsAsString and split back by read(); an
	 * empty list saves as "" and reads back as a list holding one empty string, because splitting
	 * "" yields one empty element.
	 */
	private static ArrayList<String> pushTokenIds = new ArrayList<String>();

	private static String pushDeviceId = "";

	public static void setPushToken(String token) {
		pushToken = token;
	}

	public static void setPushTokenIM(String token) {
		pushTokenIM = token;
	}

	public static void setPushTokenIds(ArrayList<String> idList) {
		// The caller's list is kept by reference, and getPushTokenIds returns that same object.
		pushTokenIds = idList;
	}

	public static void setPushDeviceId(String deviceId) {
		pushDeviceId = deviceId;
	}

	public static String getUsername() {
		return username;
	}

	public static String getEmail() {
		return email;
	}

	public static String getFaxNumber() {
		return faxNumber;
	}

	public static String getFirstName() {
		return firstName;
	}

	public static String getUserId() {
		return id;
	}

	/**
	 * Jabber ID is built from the user id and the IM domain
	 *
	 * @return user id + "@" + IM domain, or empty if no IM domain is set
	 */
	public static String getJabberId() {
		// No IM domain means no Jabber ID at all, even when the user id is set; otherwise the
		// result is the user id, "@", and the domain.
		if (ServerInfo.getIMDomain().isEmpty()) {
			return "";
		}
		return id + "@" + ServerInfo.getIMDomain();
	}

	private static String imResource = "";

	/**
	 * Builds the resource from the server's prefix, the app name with everything but ASCII letters
	 * and digits removed, and the current time in milliseconds. For an app name "My App!" the
	 * middle part is "MyApp", and each call gives a new value because the timestamp changes.
	 */
	public static String resetIMResource() {
		String appName = MobileClientApp.getInstance().getString(R.string.app_name);
		imResource = ServerInfo.getIMResourcePrefix() + appName.replaceAll("[^a-zA-Z0-9]", "") + System.currentTimeMillis();
		return imResource;
	}

	public static String getIMResource() {
		return imResource;
	}

	public static String getFullJabberId() {
		// When getJabberId returns "" the result still has the form "/" plus the resource, so
		// callers cannot test this for emptiness.
		return getJabberId() + "/" + getIMResource();
	}

	public static String getLastName() {
		return lastName;
	}

	public static String getMobileNumber() {
		return mobileNumber;
	}

	public static String getMobileNumber2() {
		return mobileNumber2;
	}

	public static String getPassword() {
		return password;
	}

    /**
     * Escaping "&" first keeps the entities added by the later steps intact: for "a<b&" the result
     * is "a&lt;b&amp;", whereas escaping "&" last would turn "&lt;" into "&amp;lt;".
     */
    public static String getEncodedPassword() {
        // Escapes ampersands first, then angle brackets and quotes.
        return password.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
    }

	public static String getHash() {
		return hash;
	}

	public static String getSipUri() {
		return sipUri;
	}

	public static String getProvisioningSipUri() {
		return provisioningSipUri;
	}

	public static String getBusinessPhone() {
		return businessPhone;
	}

	public static String getFullName() {
		// Trimming removes the joining space when one part is missing: a first name "Ann" with an
		// empty last name gives "Ann", and two empty names give "".
		return (firstName + " " + lastName).trim();
	}

	/**
	 * For "businessPhone@domain", a business phone "200" gives "200@" followed by
	 * ServerInfo.getDomainName(). The final trim removes the stray space when a name part is
	 * empty, and also surrounding spaces in the phone value.
	 */
	public static String getDisplayName() {
		String displayName;
		if (displayNameAs.equals("userName")) {
			displayName = firstName + " " + lastName;
		} else if (displayNameAs.equals("businessPhone")) {
			displayName = getBusinessPhone();
		} else if (displayNameAs.equals("businessPhone@domain")) {
			displayName = getBusinessPhone() + "@" + ServerInfo.getDomainName();
		} else { // fallback
			displayName = firstName + " " + lastName;
		}

		return displayName.trim();
	}

	public static String getDisplayNameAs() {
		return displayNameAs;
	}

	public static String getCFUTarget() {
		return cfuTarget;
	}

	public static boolean hasCustomizedCodecs() {
		return hasCustomizedCodecs;
	}

	public static boolean hasCustomizedVideoCodecs() {
		return hasCustomizedVideoCodecs;
	}

	public static boolean getNeedsThisDevice() {
		return needsThisDevice;
	}

	private static long lastPushTokenUpload = 0;

	public static long getLastPushTokenUpload() {
		return lastPushTokenUpload;
	}

	public static void setLastPushTokenUpload(long value) {
		lastPushTokenUpload = value;
	}

	/**
	 * Inverse of setCallLogFilter; unknown strings read back as 0, the same as "ALL".
	 */
	public static int getCallLogFilter() {
		if (callLogFilter.equals("MISSED")) {
			return 1;
		} else if (callLogFilter.equals("INCOMING")) {
			return 2;
		} else if (callLogFilter.equals("OUTGOING")) {
			return 3;
		} else if (callLogFilter.equals("VOICEMAIL")) {
			return 4;
		} else if (callLogFilter.equals("FAX")) {
			return 5;
		} else if (callLogFilter.equals("RECORDING")) {
			return 6;
		} else if (callLogFilter.equals("CALLQUEUE")) {
			return 7;
		} else {
			return 0;
		}
	}

	/**
	 * "ALL" and any unrecognized string map to -1, so this is not the exact inverse of
	 * setContactFilter, which takes 0 for "ALL".
	 */
	public static int getContactFilter() {
		if (contactFilter.equals("ENTERPRISE")) {
			return 1;
		} else if (contactFilter.equals("PRIVATE")) {
			return 2;
		} else {
			return -1;
		}
	}

	public static ContactSorting getContactSorting() {
		return contactSorting;
	}

	public static boolean showFavoritesAsGroupedView() {
		return showFavoritesAsGroupedView;
	}

	public static boolean showFavoritesInContactView() {
		return showFavoritesInContactView;
	}

	public static Tab getDefaultTab() {
		return defaultTab;
	}

	/**
	 * @deprecated use getContactFilter() instead
	 *
	 * @return string based filter
	 */
	public static String getContactFilterDeprecated() {
		return contactFilter;
	}

	public static String getPresenceState() {
		return presenceState;
	}

	public static String getPresenceNote() {
		return presenceNote;
	}

	public static long getPresenceValidUntil() {
		return presenceValidUntil;
	}

	public static String getClientVersion() {
		return clientVersion;
	}

	public static boolean getClientIsRegistered() {
		return clientIsRegistered;
	}

	public static String getClientRegisteredLicenses() {
		return clientRegisteredLicenses;
	}

	/**
	 * In case when no BookId is set
	 *
	 * @return the BookId to be used for own book dummy
	 */
	public static String getBookId() {
		// When no book id has been stored, the fixed placeholder "_BOOKID_OWN_DUMMY" is returned
		// in place of an empty string.
		if (bookId.isEmpty()) {
			return "_BOOKID_OWN_DUMMY";
		} else {
			return bookId;
		}
	}

	/**
	 *
	 * @return integer constant defined in UserInfo
	 */
	public static int getCallMode() {
		return callMode;
	}

	public static String getCallModeLocalizedString(int callMode) {
		// The default branch comes first, which Java allows because cases match by value, not by
		// position; CALLMODE_INVALID, 900, 901 and any unknown code give "". The texts come from
		// the app's string resources through MobileClientApp.
		switch (callMode) {
			default :
				return "";
			case CALLMODE_VOIP :
				return MobileClientApp.getInstance().getString(R.string.voip);
			case CALLMODE_CALLBACK :
				return MobileClientApp.getInstance().getString(R.string.callback);
			case CALLMODE_CALLTHROUGH :
				return MobileClientApp.getInstance().getString(R.string.call_through);
			case CALLMODE_DIRECTCALL :
				return MobileClientApp.getInstance().getString(R.string.direct_call);
			case CALLMODE_CTI :
				return MobileClientApp.getInstance().getString(R.string.callmode_cti);
		}
	}

	public static boolean hasAcdCallLogs() {
		// Decided entirely by Data.getCallQueues().isMaster(); no field here is consulted.
		return Data.getCallQueues().isMaster();
	}

	public static int getCallbackType() {
		return callbackType;
	}

	public static String getCallbackCustomNumber() {
		return callbackCustomNumber;
	}

	public static String getLastDialedNumber() {
		return lastDialedNumber;
	}

	public static long getLastMissedCallDismissed() {
		return lastMissedCallDismissed;
	}

	public static long getLastVoiceMailDismissed() {
		return lastVoiceMailDismissed;
	}

	public static long getLastFaxDismissed() {
		return lastFaxDismissed;
	}

	/**
	 *
	 * @return ArrayList<Integer> with the current fallback call modes
	 */
	public static ArrayList<Integer> getFallbackModes() {
		return fallbackModes;
	}

	/**
	 *
	 * @return ArrayList<CallMode.Type> with current fallback modes
	 */
	public static ArrayList<CallMode.Type> getFallbackModesAsCallModes() {

		// A new list is built on each call, so changing it does not affect fallbackModes.
		ArrayList<CallMode.Type> fallbackList = new ArrayList<>();

		// Order and duplicates are kept, and codes without a CallMode.Type are skipped: [1, 900,
		// 3] becomes [VOIP, CALLTHROUGH].
		for (int fallback : fallbackModes) {
			switch (fallback) {
				case CALLMODE_VOIP:
					fallbackList.add(CallMode.Type.VOIP);
					break;
				case CALLMODE_CALLBACK:
					fallbackList.add(CallMode.Type.CALLBACK);
					break;
				case CALLMODE_CALLTHROUGH:
					fallbackList.add(CallMode.Type.CALLTHROUGH);
					break;
				case CALLMODE_DIRECTCALL:
					fallbackList.add(CallMode.Type.DIRECTCALL);
					break;
				case CALLMODE_CTI:
					fallbackList.add(CallMode.Type.CTI);
					break;
			}
		}
		return fallbackList;
	}

	/**
	 *
	 * @param callMode to check
	 * @return true if this call mode is currently enabled in fallback list
	 */
	public static boolean isFallbackActive(int callMode) {
		// The int is boxed to an Integer, so contains compares by value and not by index.
		return fallbackModes.contains(callMode);
	}

	public static long getLastContactImport() {
		return lastContactImport;
	}

	/**
	 * Joins the codes with commas and no spaces: [1, 3] gives "1,3" and an empty list gives "".
	 */
	private static String getFallbackModesString() {
		String persistentString = "";
		for (int fallback : fallbackModes) {
			if (persistentString.length() > 0) {
				persistentString += ",";
			}
			persistentString += Integer.toString(fallback);
		}
		return persistentString;
	}

	/**
	 * Each comma-separated token is parsed on its own, and tokens that do not parse are logged and
	 * dropped. "1,x" yields [1], and "" yields an empty list, because splitting "" gives one empty
	 * token, which fails to parse.
	 */
	private static ArrayList<Integer> getFallbackModesList(String modesList) {
		ArrayList<Integer> fallbackList = new ArrayList<Integer>();
		for (String mode : modesList.split(",")) {
			try {
				fallbackList.add(Integer.parseInt(mode));
			} catch (NumberFormatException e) {
				ClientLog.e(LOG_TAG, "getFallbackModesList: unknown call mode " + mode);
			}
		}
		return fallbackList;
	}

	/**
	 *
	 * @return SIP user name without "@domain" part
	 */
	public static String getSipUserFromSipUri() {
		// The user part is cut only when "@" appears after the first character: "100@host" gives
		// "100", while a value with no "@" or starting with "@" is returned whole.
		if (sipUri.indexOf("@") > 0) {
			return sipUri.substring(0, sipUri.indexOf("@"));
		}
		return sipUri;
	}

	/**
	 *
	 * @return true if user has set dnd mode
	 */
	public static boolean isDndModeUser() {
		return dndMode.equalsIgnoreCase(DND_MODE_USER);
	}

	/**
	 *
	 * @return true if client is setting dnd mode
	 */
	public static boolean isDndModeClient() {
		return dndMode.equalsIgnoreCase(DND_MODE_CLIENT);
	}

	/**
	 *
	 * @return comma list of device names
	 */
	public static String getDndDevicesString() {
		// Each id is looked up in Data.getDevices(); a known device contributes its name and an
		// unknown one its raw id, joined by ", ". The order follows the HashSet's iteration and is
		// not guaranteed to be stable.
		String result = "";
		for (String deviceId : dndDevices) {
			Device device = Data.getDevices().getByDeviceId(deviceId);
			result += result.isEmpty() ? "" : ", ";
			result += device != null ? device.getName() : deviceId;
		}
		return result;
	}

	/**
	 *
	 * @return list of device ids with activated dnd device
	 */
	public static ArrayList<String> getDndDevices() {
		// Returns a copy, so callers can change the list without affecting the DND set.
		return new ArrayList<String>(dndDevices);
	}

	/**
	 *
	 * @param deviceId
	 * @return true if dnd is active for this device id
	 */
	public static boolean isDndDevice(String deviceId) {
		return dndDevices.contains(deviceId);
	}

	public static int getTheme() {
		return theme;
	}

	public static boolean isContactImport() {
		return isContactImport;
	}

	public static boolean showUserPictures() {
		return true;
	}

	private static boolean showUserPictures = true;

	public static void setShowUserPictures(boolean value) {
		showUserPictures = value;
	}

	public static boolean showUserPresence() {
		return true;
	}

	private static boolean showUserPresence = true;

	public static void setShowUserPresence(boolean value) {
		showUserPresence = value;
	}

	private static long microphoneLevel = 100;

	public static void setMicrophoneLevel(long value) {
		microphoneLevel = value;
	}

	public static long getMicrophoneLevel() {
		return microphoneLevel;
	}

	public static boolean isScreenLockDisabled() {
		return screenLockDisabled;
	}

	public static boolean isCalendarEventPresence() {
		return !calendarEventPresenceActivity.equals(CALENDAR_EVENT_PRESENCE_UNKNOWN);
	}

	public static String getCalendarEventPresenceActivity() {
		return calendarEventPresenceActivity;
	}

	public static String getPushToken() {
		return pushToken;
	}

	public static String getPushTokenIM() {
		return pushTokenIM;
	}

	public static ArrayList getPushTokenIds(){
		return pushTokenIds;
	}

	public static String getPushTokenIdsAsString(){
		// This joined form is what makePersistant stores under "pushTokenIds".
		return TextUtils.join(",", pushTokenIds);
	}

	public static String getPushDeviceId(){
		return pushDeviceId;
	}

	public static boolean isNetworkAvailable(Context context) {
		// A null context reports no network instead of failing on getSystemService.
		if(context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean isIMEnabled() {
		// Returns a constant true; imEnabled is only set, persisted, restored and reset.
		return true;
	}

	private static boolean imEnabled = true;

	public static void setIMEnabled(boolean value) {
		imEnabled = value;
	}

	private static boolean ldapEnabled = true;

	public static void setLdapEnabled(boolean value) {
		ldapEnabled = value;
	}

	public static boolean isLdapEnabled() {
		return ldapEnabled;
	}

	public static boolean isIMPush() {
		// Because isIMEnabled always returns true, the result currently equals
		// imNotificationsEnabled.
		return isIMEnabled() && isIMNotificationsEnabled();
	}

	private static boolean imNotificationsEnabled = true;

	public static void setIMNotificationsEnabled(boolean value) {
		imNotificationsEnabled = value;
	}

	public static boolean isIMNotificationsEnabled() {
		return imNotificationsEnabled;
	}

	/**
	 *
	 * @return true if username, password and server uri are set, so attach methods can be used
	 */
	public static boolean canAttach() {
		// All three values must be non-empty: the stored username and password, and the server URI
		// from ServerInfo.
		return (username.length() > 0 && password.length() > 0 && ServerInfo.getServerUri().length() > 0);
	}

	private static long lastGroupPresenceQuery = 0;

	private static String adhocMeetingId = "";

	public static void setAdhocMeetingId(String value) {
		adhocMeetingId = value;
	}

	public static String getAdhocMeetingId() {
		return adhocMeetingId;
	}

	private static String myRoomMeetingId = "";

	public static void setMyRoomMeetingId(String value) {
		myRoomMeetingId = value;
	}

	public static String getMyRoomMeetingId() {
		return myRoomMeetingId;
	}

	public static boolean hasWebMeet() {
		// Any positive count counts as having web meetings; 0 and negative values do not.
		return webMeet > 0;
	}

	// ------------------------------------------------------------------------
	// --- UserInfoListener ---------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Base class that all objects registering listeners for UserInfo events need to extend.
	 */
	public static class UserInfoListener {
		/**
		 * The default does nothing, so subclasses override only what they need; it runs after the
		 * preferences edit has been applied.
		 */
		public void onMakePersistant() {}
	}

	/**
	 * Resets memory only: the "user" preferences keep their old values until makePersistant runs,
	 * and a read() before that brings them back. Some fields are left as they are, for example
	 * theme, callbackType, lastDialedNumber, videoQuality and the DND mode and devices.
	 */
	public static void clearUserInfo() {
		username = "";
		email = "";
		firstName = "";
		id = "";
		lastName = "";
		mobileNumber = "";
		mobileNumber2 = "";
		password = "";
		hash = "";
		sipUri = "";
		provisioningSipUri = "";
		businessPhone = "";
		faxNumber = "";
		displayNameAs = "";
		callLogFilter = "ALL";
		contactFilter = "ALL";
		contactSorting = ContactSorting.SORT_LASTNAME;
		showFavoritesAsGroupedView = true;
		showFavoritesInContactView = true;
		defaultTab = Tab.DIALER;
		showUserPictures = true;
		showUserPresence = true;
		microphoneLevel = 100;
		clientVersion = "";
		clientIsRegistered = false;
		clientRegisteredLicenses = "";
		presenceNote = "";
		presenceState = "";
		presenceValidUntil = 0;
		// A new list is assigned rather than the old one cleared, so a list a caller obtained
		// through getFallbackModes or passed to setFallbackModes is not emptied.
		fallbackModes = new ArrayList<Integer>();
		callMode = CALLMODE_INVALID;
		integratedWithAndroidDialer = false;
		isContactImport = false;
		hasCustomizedCodecs = false;
		hasCustomizedVideoCodecs = false;
		screenLockDisabled = false;
		lastContactImport = 0;
		imEnabled = true;
		imNotificationsEnabled = true;
		ldapEnabled = true;
		pushToken = "";
		pushTokenIM = "";
		// A new empty list is assigned, leaving any list handed out earlier by getPushTokenIds
		// unchanged.
		pushTokenIds = new ArrayList<String>();
		pushDeviceId = "";
		lastPushTokenUpload = 0;
		runInBackground = false;
		isFirstLogin = false;
		useCallManager = true;
		needsBatteryWarning = true;
		teamsPresenceCFUTargetActive = false;
		teamsPresenceCFUTarget = "";
		webMeet = 0;
	}

	/**
	 * Returns the host's address from the "DNSCache" preferences after a lookup attempt. On
	 * success that is the address just resolved; on failure it is the last address cached for that
	 * host, or "" if none was ever stored.
	 */
	public static String getHostIPAddress(final String hostName) {
		String hostIP = "";
		// Addresses are cached per host name in their own preferences file, separate from the
		// "user" file.
		final SharedPreferences settings = MobileClientApp.getInstance().getSharedPreferences("DNSCache", Context.MODE_PRIVATE);
		Thread childThreadForIp = null;
		try {
			childThreadForIp = new Thread() {
				public void run() {
					try {
						InetAddress address = InetAddress.getByName(hostName);
						String hostAddress = address.getHostAddress();
						SharedPreferences.Editor ed = settings.edit();
						ed.putString(hostName, hostAddress);
						// apply() updates the in-memory preferences at once, so the getString
						// after join already sees this address even before the disk write
						// finishes.
						ed.apply();
					} catch (Exception e) {
						// The cached value is read here only to log it; the returned value is read
						// again after join.
						String cachedDNS = settings.getString(hostName, "");
						ClientLog.e(LOG_TAG, "Exception childThreadForServerAddr:" + hostName + ":" + cachedDNS);
						ClientLog.e(LOG_TAG, e.getMessage() + ": " + Log.getStackTraceString(e));
					}
				}
			};
			childThreadForIp.start();
			// join blocks the caller until the lookup thread ends, so the method is synchronous
			// despite the extra thread. An InterruptedException goes to the outer catch, and the
			// method returns "".
			childThreadForIp.join();

			String cachedDNS = settings.getString(hostName, "");
			hostIP = cachedDNS;
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "Exception getHostIPAddress(), Host:" + hostName + ":" + e.getMessage());
		}
		ClientLog.d(LOG_TAG, "IP Address of Host," + hostName + ":" + hostIP);
		return hostIP;
	}

	/**
	 * Base64 of the UTF-8 bytes; if the charset is refused, the plain input is returned unchanged.
	 */
	private static String encodePassword(String password) {
		try {
			byte[] pwBytes = password.getBytes("utf-8");
			password = Base64.encodeBytes(pwBytes);
		} catch (UnsupportedEncodingException e) {
			ClientLog.e(LOG_TAG, "encoding exception for charset utf-8");
		}
		return password;
	}

	/**
	 * Reverses encodePassword; if decoding throws IOException, the input is returned unchanged.
	 */
	private static String decodePassword(String password) {
		try {
			byte[] pwBytes = Base64.decode(password);
			password = new String(pwBytes, "utf-8");
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "decoding exception for charset utf-8");
		}
		return password;
	}

	/**
	 * Stores UserInfo and calls callback function in all event listeners that UserInfo was made persistant
	 */
	public static void makePersistant() {
		// Writes to the same "user" preferences file and key names that read() loads, so a key
		// renamed here must be renamed there too.
		Context context = MobileClientApp.getInstance();
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("username", username);
		// The password is stored Base64-encoded, and read() passes the stored value through
		// decodePassword; the two must stay paired.
		ed.putString("password", encodePassword(password));
		ed.putString("email", email);
		ed.putString("faxNumber", faxNumber);
		ed.putString("firstName", firstName);
		ed.putString("id", id);
		ed.putString("lastName", lastName);
		ed.putString("mobileNumber", mobileNumber);
		ed.putString("mobileNumber2", mobileNumber2);
		ed.putString("hash", hash);
		ed.putString("sipUri", sipUri);
		ed.putString("provisioningSipUri", provisioningSipUri);
		ed.putString("businessPhone", businessPhone);
		ed.putString("displayNameAs", displayNameAs);
		ed.putString("callLogFilter", callLogFilter);
		ed.putString("contactFilter", contactFilter);
		ed.putString("contactSorting", contactSorting.toString());
		ed.putBoolean("showFavoritesAsGroupedView", showFavoritesAsGroupedView);
		ed.putBoolean("showFavoritesInContactView", showFavoritesInContactView);
		ed.putBoolean("showUserPictures", showUserPictures);
		ed.putBoolean("showUserPresence", showUserPresence);
		ed.putInt("defaultTab", defaultTab.getValue());
		ed.putLong("microphoneLevel", microphoneLevel);
		ed.putString("clientVersion", clientVersion);
		ed.putBoolean("clientIsRegistered", clientIsRegistered);
		ed.putString("clientRegisteredLicenses", clientRegisteredLicenses);
		ed.putInt("theme", theme);
		ed.putString("presenceState", presenceState);
		ed.putString("presenceNote", presenceNote);
		ed.putLong("presenceValidUntil", presenceValidUntil);
		ed.putInt("callMode", callMode);
		ed.putInt("callbackType", callbackType);
		ed.putString("callbackCustomNumber", callbackCustomNumber);
		ed.putString("lastDialedNumber", lastDialedNumber);
		ed.putLong("lastMissedCallDismissed", lastMissedCallDismissed);
		ed.putLong("lastVoiceMailDismissed", lastVoiceMailDismissed);
		ed.putLong("lastFaxDismissed", lastFaxDismissed);
		// The list is flattened to a string such as "1,3" because SharedPreferences has no list
		// type here.
		ed.putString("fallbackModes", getFallbackModesString());
		ed.putBoolean("integratedWithAndroidDialer", integratedWithAndroidDialer);
		ed.putBoolean("isContactImport", isContactImport);
		ed.putBoolean("screenLockDisabled", screenLockDisabled);
		ed.putString("calendarEventPresenceActivity", calendarEventPresenceActivity);
		ed.putLong("lastContactImport", lastContactImport);
		ed.putBoolean("hasCustomizedCodecs", hasCustomizedCodecs);
		ed.putBoolean("hasCustomizedVideoCodecs", hasCustomizedVideoCodecs);
		ed.putString("videoQuality", videoQuality);
		ed.putBoolean("imEnabled", imEnabled);
		ed.putBoolean("imNotificationsEnabled", imNotificationsEnabled);
		ed.putBoolean("ldapEnabled", ldapEnabled);
		ed.putString("pushToken", pushToken);
		ed.putString("pushTokenIM", pushTokenIM);
		ed.putString("pushTokenIds", getPushTokenIdsAsString());
		ed.putString("pushDeviceId", pushDeviceId);
		ed.putLong("lastPushTokenUpload", lastPushTokenUpload);
		ed.putBoolean("runInBackground", runInBackground);
		ed.putBoolean("isFirstLogin", isFirstLogin);
		ed.putBoolean("needsBatteryWarning", needsBatteryWarning);
		ed.putBoolean("useCallManager", useCallManager);

		ed.putString("teamsPresenceCFUTarget", teamsPresenceCFUTarget);
		ed.putBoolean("teamsPresenceCFUTargetActive", teamsPresenceCFUTargetActive);
		ed.putInt("webMeet", webMeet);

		// apply() commits to memory at once and writes to disk in the background, so listeners
		// called next already read the new values through the preferences.
		ed.apply();

		// Listeners run on the calling thread, in the order they were added.
		for (UserInfoListener listener : sListenerList) {
			listener.onMakePersistant();
		}
	}

	/**
	 * Every key's default is the field's current in-memory value, so a missing key leaves that
	 * field unchanged; on first launch all fields keep their initial values.
	 */
	public static void read() {
		Context context = MobileClientApp.getInstance();
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		username = prefs.getString("username", username);
		password = decodePassword(prefs.getString("password", password));
		email = prefs.getString("email", email);
		firstName = prefs.getString("firstName", firstName);
		lastName = prefs.getString("lastName", lastName);
		id = prefs.getString("id", id);
		mobileNumber = prefs.getString("mobileNumber", mobileNumber);
		mobileNumber2 = prefs.getString("mobileNumber2", mobileNumber2);
		businessPhone = prefs.getString("businessPhone", businessPhone);
		faxNumber = prefs.getString("faxNumber", faxNumber);
		hash = prefs.getString("hash", hash);
		sipUri = prefs.getString("sipUri", sipUri);
		provisioningSipUri = prefs.getString("provisioningSipUri", provisioningSipUri);
		displayNameAs = prefs.getString("displayNameAs", displayNameAs);
		callLogFilter = prefs.getString("callLogFilter", callLogFilter);
		contactFilter = prefs.getString("contactFilter", contactFilter);
		// Unlike the other fields, the default here is always SORT_LASTNAME, and fromString also
		// maps any unknown stored string to SORT_LASTNAME.
		contactSorting = ContactSorting.fromString(prefs.getString("contactSorting", ContactSorting.SORT_LASTNAME.toString()));
		showFavoritesAsGroupedView = prefs.getBoolean("showFavoritesAsGroupedView", showFavoritesAsGroupedView);
		showFavoritesInContactView = prefs.getBoolean("showFavoritesInContactView", showFavoritesInContactView);
		showUserPictures = prefs.getBoolean("showUserPictures", showUserPictures);
		showUserPresence = prefs.getBoolean("showUserPresence", showUserPresence);
		microphoneLevel = prefs.getLong("microphoneLevel", microphoneLevel);
		clientVersion = prefs.getString("clientVersion", clientVersion);
		clientIsRegistered = prefs.getBoolean("clientIsRegistered", clientIsRegistered);
		clientRegisteredLicenses = prefs.getString("clientRegisteredLicenses", clientRegisteredLicenses);
		theme = prefs.getInt("theme", theme);
		// getTab turns a stored number outside 1..6 into DIALER.
		defaultTab = Tab.getTab(prefs.getInt("defaultTab", defaultTab.getValue()));
		presenceState = prefs.getString("presenceState", presenceState);
		presenceNote = prefs.getString("presenceNote", presenceNote);
		presenceValidUntil = prefs.getLong("presenceValidUntil", presenceValidUntil);
		callMode = prefs.getInt("callMode", callMode);
		callbackType = prefs.getInt("callbackType", callbackType);
		callbackCustomNumber = prefs.getString("callbackCustomNumber", callbackCustomNumber);
		lastDialedNumber = prefs.getString("lastDialedNumber", lastDialedNumber);
		lastMissedCallDismissed = prefs.getLong("lastMissedCallDismissed", lastMissedCallDismissed);
		lastVoiceMailDismissed = prefs.getLong("lastVoiceMailDismissed", lastVoiceMailDismissed);
		lastFaxDismissed = prefs.getLong("lastFaxDismissed", lastFaxDismissed);
		// The default is the current list as a string, so a missing key parses back to the same
		// codes.
		fallbackModes = getFallbackModesList(prefs.getString("fallbackModes", getFallbackModesString()));
		integratedWithAndroidDialer = prefs.getBoolean("integratedWithAndroidDialer", integratedWithAndroidDialer);
		screenLockDisabled = prefs.getBoolean("screenLockDisabled", screenLockDisabled);
		calendarEventPresenceActivity = prefs.getString("calendarEventPresenceActivity", calendarEventPresenceActivity);
		lastContactImport = prefs.getLong("lastContactImport", lastContactImport);
		isContactImport = prefs.getBoolean("isContactImport", isContactImport);
		hasCustomizedCodecs = prefs.getBoolean("hasCustomizedCodecs", hasCustomizedCodecs);
		hasCustomizedVideoCodecs = prefs.getBoolean("hasCustomizedVideoCodecs", hasCustomizedVideoCodecs);
		videoQuality = prefs.getString("videoQuality", videoQuality);
		imEnabled = prefs.getBoolean("imEnabled", imEnabled);
		imNotificationsEnabled = prefs.getBoolean("imNotificationsEnabled", imNotificationsEnabled);
		ldapEnabled = prefs.getBoolean("ldapEnabled", ldapEnabled);
		pushToken = prefs.getString("pushToken", pushToken);
		pushTokenIM = prefs.getString("pushTokenIM", pushTokenIM);
		// A stored "" comes back as a one-element list holding an empty string, because of how
		// split handles an empty input.
		pushTokenIds = new ArrayList<String>(Arrays.asList(prefs.getString("pushTokenIds", getPushTokenIdsAsString()).split(",")));
		pushDeviceId = prefs.getString("pushDeviceId", pushDeviceId);
		lastPushTokenUpload = prefs.getLong("lastPushTokenUpload", lastPushTokenUpload);
		runInBackground = prefs.getBoolean("runInBackground", runInBackground);
		isFirstLogin = prefs.getBoolean("isFirstLogin", isFirstLogin);
		needsBatteryWarning = prefs.getBoolean("needsBatteryWarning", needsBatteryWarning);
		useCallManager = prefs.getBoolean("useCallManager", useCallManager);

		teamsPresenceCFUTarget = prefs.getString("teamsPresenceCFUTarget", teamsPresenceCFUTarget);
		teamsPresenceCFUTargetActive = prefs.getBoolean("teamsPresenceCFUTargetActive", teamsPresenceCFUTargetActive);
		webMeet = prefs.getInt("webMeet", webMeet);
	}

	/**
	 * Add event listener to listener list
	 *
	 * @param listener
	 *            Event listener to be added.
	 */
	public static void addListener(UserInfoListener listener) {
		// No duplicate check is made; adding the same listener twice means it is notified twice
		// per makePersistant.
		sListenerList.add(listener);
	}

	/**
	 * Remove event listener from listener list
	 *
	 * @param listener
	 *            Event listener to be removed.
	 */
	public static void removeListener(UserInfoListener listener) {
		// Removes only the first matching entry, compared with equals; a listener that is not
		// present is ignored.
		sListenerList.remove(listener);
	}

	static {
		// Runs when the class is first loaded; resetIMResource reads the app name through
		// MobileClientApp.getInstance(), so that instance must be usable before UserInfo is first
		// touched.
		resetIMResource();
	}
}
