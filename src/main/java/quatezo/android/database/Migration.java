/*
 * Moves data kept in legacy storage into the stores behind Data, UserInfo and ServerInfo. The
 * legacy sources are tables in the app's SQLite database, two shared-preference XML files, a
 * contacts XML file and directories of files. start runs the steps in a fixed order. The offline
 * table goes first because it sets the SIP URI that later queries, preference keys and favorite
 * checks depend on; the user-specific steps run only when UserInfo.canAttach(); then UserInfo and
 * ServerInfo are persisted and files are moved. start2 separately migrates the feature table. Most
 * steps read every row with a counting loop, build model objects, write them through Data, then
 * delete the old rows.
 */
package quatezo.android.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.CallQueues;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Codecs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.datamodel.UmsMessages;
import quatezo.android.util.Utilities;

/**
 * {@link Migration} contains all the methods responsible to transfer old stored data
 * to the new storage format and structure.
 */
public class Migration {
	private final static String LOG_TAG = "Migration";
	/**
	 * Name of the dialer preference set, used both as the SharedPreferences name and as the XML
	 * file name checked under shared_prefs.
	 */
	private final static String DIALER_PREFERENCE_XML = "MControlDialer";
	/**
	 * Name of the main preference set, used the same two ways as the dialer name above.
	 */
	private static final String MCONTROL_PREFERENCE_XML = "mControlPreference";
	/**
	 * Contacts file in the app's files directory; it is read whole and then deleted once the
	 * address book has been rebuilt from it.
	 */
	private final static String CONTACTS_CACHE_FILE = "contacts.xml";

	/**
	 * Migrates the offline feature table.
	 */
	public static void start2(Context context) {

		ClientLog.d(LOG_TAG, "Migration start2");

		// migrateFeatures catches SQLiteException itself, so a missing feature table is only
		// logged and does not abort the caller.
		migrateFeatures();

	}

	/**
	 * Runs every migration except features, in an order that matters: setters run before
	 * persisting, and steps that read UserInfo.getSipUri() run after the offline table has set it.
	 * Each step deletes what it migrated, so a second call finds little or nothing left to move.
	 */
	public static void start(Context context) {

		ClientLog.d(LOG_TAG, "Migration start");

		// important, migrate this data first but keep in mind any dependencies the code may have
		migrateOfflineTable();
		// Both presence tables are read and then deleted whether or not they held rows.
		migrateRichPresence();
		migrateMyNumbers();
		migrateCodecs();
		// Runs after the offline table, so any non-empty password or server URI in this preference
		// file overwrites the value just taken from the table.
		migrateSharedPreferencesMC(context);
		// The dialer preferences are keyed by the SIP URI, so this only finds data once the
		// offline table has supplied that URI.
		migrateSharedPreferencesDialer(context);

		// migrate contacts and favorites only if the client can attach
		if (UserInfo.canAttach()) {
			// Must precede migrateFavorites: this step deletes and replaces the address book, and
			// migrateFavorites adds its entries to whatever Data.getAddressBook() returns at that
			// moment.
			migrateContactsFile(context);
			// Favorites are kept only for rows whose user column equals the current SIP URI.
			migrateFavorites();
			migrateCallLogs();
			migrateUms();
			migrateCallQueues();
			migrateFallbackModes();
		}

		// persist data stored in data tables
		UserInfo.makePersistant();
		ServerInfo.makePersistant();

		// go through the old stored files and move them into the caches directories
		migrateFiles(context, "ContactImages", null, "jpeg", Data.getContactImageStore()
				.getDirectory());
		migrateFiles(context, "Voicemail", null, null, Data.getVoicemailStore().getDirectory());
		migrateFiles(context, "Recordings", null, null, Data.getRecordingStore().getDirectory());
		migrateFiles(context, "Fax", context.getString(R.string.app_name) + "_", "pdf", Data
				.getFaxStore().getDirectory());

	}

	/**
	 * Copies the user and server settings from the offline table into UserInfo and ServerInfo,
	 * then deletes all its rows. Text flags are read as true only when they equal "true".
	 */
	private static void migrateOfflineTable() {

		SQLiteDatabase db = MobileClientApp.getInstance().getMobileClientDB();

		Cursor cursor = db.query("offline", null, null, null, null, null, null);
		// More than one row is only logged: every row calls the same setters, so the last row's
		// values are the ones kept.
		int counter = cursor.getCount();

		if (counter > 1)
			ClientLog.e(LOG_TAG, "Migration.start: more than one row in offline table");
		// On an empty table moveToFirst has nowhere to go and counter is 0, so the loop body never
		// runs and the table is simply cleared.
		cursor.moveToFirst();

		for (int i = 0; i < counter; i++) {
			UserInfo.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
			UserInfo.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("firstName")));
			UserInfo.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
			UserInfo.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("lastName")));
			UserInfo.setMobileNumber(cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber")));
			UserInfo.setMobileNumber2(cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber2")));
			UserInfo.setFaxNumber(cursor.getString(cursor.getColumnIndexOrThrow("faxNumber")));
			UserInfo.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
			UserInfo.setHash(cursor.getString(cursor.getColumnIndexOrThrow("hash")));
			UserInfo.setSipUri(cursor.getString(cursor.getColumnIndexOrThrow("sipUri")));
			ServerInfo.setServerUri(cursor.getString(cursor.getColumnIndexOrThrow("serverUri")));
			UserInfo.setBusinessPhone(cursor.getString(cursor.getColumnIndexOrThrow("businessPhone")));
			ServerInfo.setUnExtendedServerUri(cursor.getString(cursor.getColumnIndexOrThrow("unExtendedServerUri")));
			ServerInfo.setHeadNumber(cursor.getString(cursor.getColumnIndexOrThrow("headNumber")));
			ServerInfo.setPostfixExtDigits(cursor.getInt(cursor.getColumnIndexOrThrow("postfixExtDigits")));
			ServerInfo.setSipProxyHost(cursor.getString(cursor.getColumnIndexOrThrow("sipProxyHost")));
			ServerInfo.setSipProxyPort(cursor.getString(cursor.getColumnIndexOrThrow("sipProxyPort")));
			ServerInfo.setSipProxy(cursor.getString(cursor.getColumnIndexOrThrow("sipProxy")));
			ServerInfo.setBuildNumber(cursor.getString(cursor.getColumnIndexOrThrow("buildNumber")));
			ServerInfo.setBuildVersion(cursor.getString(cursor.getColumnIndexOrThrow("buildVersion")));
			ServerInfo.setDomainId(cursor.getString(cursor.getColumnIndexOrThrow("domainId")));
			ServerInfo.setDomainName(cursor.getString(cursor.getColumnIndexOrThrow("domainName")));
			ServerInfo.setDomainDescription(cursor.getString(cursor.getColumnIndexOrThrow("domainDescription")));
			ServerInfo.setCallthroughNumber(cursor.getString(cursor
					.getColumnIndexOrThrow("mobileOfficeCallThroughNumberComplete")));
			ServerInfo.setHandoverNumber(cursor.getString(cursor.getColumnIndexOrThrow("handoverNumber")));
			ServerInfo.setInternationalPrefix(cursor.getString(cursor.getColumnIndexOrThrow("internationalPrefix")));

			ClientLog.v(LOG_TAG,
					"DB MO AVAILABILITY:" + cursor.getString(cursor.getColumnIndexOrThrow("mobileofficeAvailability")));

			ClientLog.v(LOG_TAG, "DB CALLTHROUGH COMEPLETE READ" + ServerInfo.getCallthroughNumber());

			// Mobile office counts as available only when the flag is "true" and the call-through
			// number read above is non-empty; "true" with "" yields false.
			if (cursor.getString(cursor.getColumnIndexOrThrow("mobileofficeAvailability")).equals("true")
					&& !ServerInfo.getCallthroughNumber().equals("")) {
				ServerInfo.setMobileofficeAvailability(true);
			} else {
				ServerInfo.setMobileofficeAvailability(false);
			}
			// No else branch here: a value other than "true" leaves the license flag as it was
			// before this call.
			if (cursor.getString(cursor.getColumnIndexOrThrow("mobileofficeLicenseAvailability"))
					.equals("true")) {
				ServerInfo.setMobileOfficeLicenseAvailability(true);
			}

			if (cursor.getString(cursor.getColumnIndexOrThrow("MobileCommunicatorLicenseAvailability"))
					.equals("true")) {
				ServerInfo.setMobileCommunicatorLicenseAvailability(true);
			} else {
				ServerInfo.setMobileCommunicatorLicenseAvailability(false);
			}

			if (cursor.getString(cursor.getColumnIndexOrThrow("cstaThirdPartyControlFeatureAvailibility"))
					.equals("true")) {
				ServerInfo.setCSTAThirdPartyControlFeatureAvailibility(true);
			} else {
				ServerInfo.setCSTAThirdPartyControlFeatureAvailibility(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("showvoip")).equals("true")) {
				ServerInfo.setShowVoIP(true);
			} else {
				ServerInfo.setShowVoIP(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("showcallback")).equals("true")) {
				ServerInfo.setShowCallBack(true);
			} else {
				ServerInfo.setShowCallBack(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("showcallthrough")).equals("true")) {
				ServerInfo.setShowCallThrough(true);
			} else {
				ServerInfo.setShowCallThrough(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("transferGSMCall")).equals("true")) {
				ServerInfo.setTransferGSMCall(true);
			} else {
				ServerInfo.setTransferGSMCall(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("richPresenceAvailability")).equals("true")) {
				ServerInfo.setRichPresenceAvailability(true);
			} else {
				ServerInfo.setRichPresenceAvailability(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("presenceAvailability")).equals("true")) {
				ServerInfo.setPresenceAvailability(true);
			} else {
				ServerInfo.setPresenceAvailability(false);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("hasModifiedOnFilter")).equals("true")) {
				ServerInfo.sethasModifiedOnFilter(true);
			} else {
				ServerInfo.sethasModifiedOnFilter(false);
			}
			ServerInfo.setCodecPriorityWifi(cursor.getString(cursor.getColumnIndexOrThrow("codecPriorityWifi")));
			ServerInfo.setCodecPriority3g(cursor.getString(cursor.getColumnIndexOrThrow("codecPriority3g")));
			// This column is compared with "0", not "true": only "0" gives false, and any other
			// text, such as "1" or "true", gives true.
			if (cursor.getString(cursor.getColumnIndexOrThrow("codecPriorityChangable")).equals("0")) {
				ServerInfo.setCodecPriorityChangeable(false);
			} else {
				ServerInfo.setCodecPriorityChangeable(true);
			}
			if (cursor.getString(cursor.getColumnIndexOrThrow("callthroughHandover")).equals("true")) {
				ServerInfo.setCallThroughHandover(true);
			} else {
				ServerInfo.setCallThroughHandover(false);
			}
			// Stored as the raw text from the column; any parsing happens inside ServerInfo.
			ServerInfo.setEmergencyNumbers(cursor.getString(cursor.getColumnIndexOrThrow("emergencyNumbers")));

			cursor.moveToNext();
		}
		cursor.close();
		// cleanup old data
		db.delete("offline", null, null);
	}

	/**
	 * Builds rich presence states from two tables. Definition rows create available states. User
	 * presence rows add call-forwarding data to the matching state, or to a new unavailable one,
	 * so definitions must be loaded first.
	 */
	private static void migrateRichPresence() {

		SQLiteDatabase mobileClientDB = MobileClientApp.getInstance().getMobileClientDB();
		boolean changed = false;
		Cursor cursor = mobileClientDB.query("presencedefinitioneoffline", null, null, null, null, null, null);

		int counter = cursor.getCount();
		cursor.moveToFirst();

		while (counter > 0) {

			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			// Rows with an empty name are skipped and do not mark the data as changed.
			if (name.length() > 0) {
				RichPresenceState rps = new RichPresenceState(name);
				rps.isAvailable = true;
				rps.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
				rps.setRefActivity(cursor.getString(cursor.getColumnIndexOrThrow("refActivity")));

				Data.addRichPresenceState(rps);
				changed = true;
			}
			cursor.moveToNext();
			counter--;
		}
		cursor.close();

		cursor = mobileClientDB.query("userpresenceoffline", null, null, null, null, null, null);
		counter = cursor.getCount();
		cursor.moveToFirst();

		while (counter > 0) {

			String name = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
			if (name.length() > 0) {

				// Reuses a state created from the definitions table, so its label and availability
				// survive; only names absent there get isAvailable false.
				RichPresenceState rps = Data.getRichPresenceState(name);
				if (rps == null) {
					rps = new RichPresenceState(name);
					rps.isAvailable = false;
				}

				rps.cfuTarget = cursor.getString(cursor.getColumnIndexOrThrow("cfuTarget"));
				// Forwarding counts as active only when the status text is exactly "true".
				rps.cfuIsActive = cursor.getString(cursor.getColumnIndexOrThrow("cfuTargetStatus")).equals("true");

				Data.addRichPresenceState(rps);
				changed = true;
			}

			cursor.moveToNext();
			counter--;

		}
		cursor.close();

		// Writing happens only if at least one state was added; both tables are cleared below in
		// either case.
		if (changed)
			Data.writeRichPresenceStates();

		mobileClientDB.delete("presencedefinitioneoffline", null, null);
		mobileClientDB.delete("userpresenceoffline", null, null);
	}

	/**
	 * Replaces the favorites with those the old table holds for the current SIP URI, converting
	 * contact ids to book ids, then clears the table.
	 */
	private static void migrateFavorites() {

		SQLiteDatabase mobileClientDB = MobileClientApp.getInstance().getMobileClientDB();
		boolean changed = false;

		Cursor cursor = mobileClientDB.query("favourite", null, null, null, null, null, null);
		int counter = cursor.getCount();
		cursor.moveToFirst();

		// Existing favorites are deleted only when the old table has rows, so an empty table
		// leaves current favorites untouched.
		if (counter > 0) {

			Data.deleteFavorites();

			while (counter > 0) {

				String user = cursor.getString(cursor.getColumnIndexOrThrow("user"));

				// Rows belonging to other users are skipped but still removed by the delete at the
				// end.
				if (user.equals(UserInfo.getSipUri())) {

					String contactid = cursor.getString(cursor.getColumnIndexOrThrow("contactid"));
					Favorite favorite = new Favorite();

					// A leading "@" marks a local contact id; for example "@42" becomes "_L_42",
					// while "abc" is kept as "abc".
					if (contactid.startsWith("@")) {
						favorite.bookId = "_L_" + contactid.substring(1);
					} else {
						favorite.bookId = contactid;
					}

					Data.getAddressBook().addFavorite(favorite);
					changed = true;
				}
				cursor.moveToNext();
				counter--;
			}
		}

		cursor.close();

		if (changed)
			Data.writeFavorites();

		mobileClientDB.delete("favourite", null, null);
	}

	/**
	 * Rebuilds the call log list from the old per-user table. Entries whose server id is listed in
	 * the deleted-log table are left out. Every new entry is a voice call marked as seen.
	 */
	private static void migrateCallLogs() {

		SQLiteDatabase mobileClientDB = MobileClientApp.getInstance().getMobileClientDB();

		CallLogs callLogs = new CallLogs();
		boolean changed = false;
		int type;

		// Server log ids the user had deleted; they are filled first so the main loop can exclude
		// them with a set lookup.
		HashSet<String> deletedraw = new HashSet<>();

		Cursor cursor = mobileClientDB.query("deletedServerCallLog", null, "user=?",
				new String[] { String.valueOf(UserInfo.getSipUri()) }, null, null, null);

		if (cursor != null) {
			int counter = cursor.getCount();
			cursor.moveToFirst();

			while (counter > 0) {

				String id = cursor.getString(cursor.getColumnIndexOrThrow("serverlogid"));
				if (id != null && id.length() > 0)
					deletedraw.add(id);

				cursor.moveToNext();
				counter--;
			}
			cursor.close();
		}

		cursor = mobileClientDB.query("callLogTable", null, "user=?",
				new String[] { String.valueOf(UserInfo.getSipUri()) }, null, null, null);

		if (cursor != null) {
			int counter = cursor.getCount();
			cursor.moveToFirst();

			while (counter > 0) {

				CallLog callLog = new CallLog();

				String id = cursor.getString(cursor.getColumnIndexOrThrow("serverlogid"));

				// Rows with a null or empty server id, or one found in the deleted set, produce no
				// entry.
				if (id != null && id.length() > 0 && !deletedraw.contains(id)) {

					// Id 0 leaves the new entry without a local id; the server id is kept in
					// callLogId.
					callLog.id = 0;
					callLog.callLogId = id;
					callLog.type = CallLog.CallType.VOICE;

					callLog.callPartyNumber = cursor.getString(cursor.getColumnIndexOrThrow("number"));
					callLog.callPartyDialNumber = "";
					callLog.callPartyName = "";
					callLog.callStart = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
					callLog.duration = (int) cursor.getLong(cursor.getColumnIndexOrThrow("duration"));

					callLog.direction = CallLog.CallDirection.UNKNOWN;
					type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
					// Old type codes map as follows: 1 gives incoming, 2 gives outgoing, and 3
					// gives incoming with duration forced to 0. Any other code keeps the UNKNOWN
					// direction set above.
					switch (type) {
					case 3:
						callLog.direction = CallLog.CallDirection.INCOMING;
						callLog.duration = 0;
						break;
					case 1:
						callLog.direction = CallLog.CallDirection.INCOMING;
						break;
					case 2:
						callLog.direction = CallLog.CallDirection.OUTGOING;
						break;
					}

					callLog.status = 0;
					callLog.additionalCallInfo = "";

					callLog.messageId = "";

					callLog.markAsSeen(true);

					callLogs.add(callLog);
				}
				cursor.moveToNext();
				counter--;
				// Set for every row read, skipped ones included, so a table holding only excluded
				// rows still replaces Data's call logs with an empty list.
				changed = true;

			}
			cursor.close();
		}

		if (changed) {
			Data.setCallLogs(callLogs);
			Data.writeCallLogs();
		}

		// Clears all three old tables for every user, including missedServerCallLog, which this
		// method does not read.
		mobileClientDB.delete("callLogTable", null, null);
		mobileClientDB.delete("missedServerCallLog", null, null);
		mobileClientDB.delete("deletedServerCallLog", null, null);
	}

	/**
	 * Rebuilds the message list from the old umsbox table. Each message keeps its id, peer,
	 * content URI, direction, creation time and duration, and is marked seen with 0 pages.
	 */
	private static void migrateUms() {

		Cursor cursor;
		SQLiteDatabase db = MobileClientApp.getInstance().getMobileClientDB();
		UmsMessages ums = new UmsMessages();
		boolean changed = false;

		cursor = db.query("umsbox", null, null, null, null, null, null);

		if (cursor != null) {

			int counter = cursor.getCount();
			cursor.moveToFirst();

			while (counter > 0) {
				String newGid = cursor.getString(cursor.getColumnIndexOrThrow("umsId"));
				int newMsgInt = cursor.getColumnIndexOrThrow("messageType");
				String newMsgStr = cursor.getString(newMsgInt);
				// The message type is converted from its stored text before the id is checked, so
				// even skipped rows go through this lookup.
				UmsMessage.MessageType newMsg = UmsMessage.getTypeFromString(newMsgStr);

				// Set before the id check, so any row at all causes Data's messages to be
				// replaced, even if every row is skipped.
				changed = true;

				// skip entries without message id
				if (newGid == null || newGid.isEmpty()) {
					cursor.moveToNext();
					counter--;
					continue;
				} else {
					UmsMessage ur = new UmsMessage(newMsg);
					// Id 0 leaves the new message without a local id; the old umsId is kept as the
					// message id.
					ur.setId(0);
					ur.setMessageId(newGid);
					ur.setPeerName(cursor.getString(cursor.getColumnIndexOrThrow("peerName")));

					ur.setPeerUri(cursor.getString(cursor.getColumnIndexOrThrow("peerUri")));
					ur.setContentUri(cursor.getString(cursor.getColumnIndexOrThrow("contentUrl")));
					// Incoming only when the text is exactly "true".
					ur.setIsIncoming(cursor.getString(cursor.getColumnIndexOrThrow("incoming")).equals("true"));
					ur.setCreatedOn(cursor.getLong(cursor.getColumnIndexOrThrow("createdOn")));
					ur.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
					ur.setPages(0);
					ur.setFlag(UmsMessage.MessageFlag.SEEN);
					ums.add(ur);
					cursor.moveToNext();
					counter--;
				}
			}
			cursor.close();
		}

		if (changed) {
			Data.setUmsMessages(ums);
			ums.write();
		}

		db.delete("umsbox", null, null);
	}

	/**
	 * Rebuilds call queues from the old offline queue table and hands them to Data, writing only
	 * when at least one row was read.
	 */
	private static void migrateCallQueues() {

		SQLiteDatabase db = MobileClientApp.getInstance().getMobileClientDB();
		CallQueues cQs = new CallQueues();

		Cursor cursor = db.query("callqueueoffline", null, null, null, null, null, null);

		boolean changed = false;

		if (cursor != null) {

			int counter = cursor.getCount();
			cursor.moveToFirst();

			while (counter > 0) {

				String callQueueId = cursor.getString(cursor.getColumnIndexOrThrow("callQueueId"));
				String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				String agentState = cursor.getString(cursor.getColumnIndexOrThrow("agentState"));
				// Stored as an integer; any non-zero value counts as selected.
				boolean selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) != 0;

				CallQueue callQueue = new CallQueue(callQueueId, name);
				callQueue.setAgentState(agentState);
				callQueue.setSelected(selected);
				cQs.add(callQueue);

				changed = true;

				cursor.moveToNext();
				counter--;
			}
			cursor.close();
		}

		if (changed) {
			Data.setCallQueues(cQs);
			cQs.write();
		}
	}

	/**
	 * Turns the old fallback-mode rows into a list of numeric call mode ids. An id is included
	 * when an active row exists for the current SIP URI whose callmode text equals that mode's
	 * current localized label.
	 */
	private static void migrateFallbackModes() {

		SQLiteDatabase db = MobileClientApp.getInstance().getMobileClientDB();
		// LinkedHashMap keeps insertion order 1, 3, 2, 4, which fixes the order of the result; for
		// example, matches for the voip and callback labels give [1, 2].
		Map<Integer, String> callModeMap = new LinkedHashMap<>();
		ArrayList<Integer> callModes = new ArrayList<>();
		boolean changed = false;

		callModeMap.put(1, MobileClientApp.getInstance().getResources().getString(R.string.voip));
		callModeMap.put(3,
				MobileClientApp.getInstance().getResources().getString(R.string.call_through));
		callModeMap.put(2,
				MobileClientApp.getInstance().getResources().getString(R.string.callmode_callback));
		callModeMap.put(4,
				MobileClientApp.getInstance().getResources().getString(R.string.direct_call));

		for (Map.Entry<Integer, String> cModeEntry : callModeMap.entrySet()) {

			// One query per mode, matching the stored label text against the string resource, so
			// rows saved under a different language label are not matched.
			Cursor cursor = db.query("fallbackmodes", null, "user=? AND status='active' AND callmode=?",
					new String[] { String.valueOf(UserInfo.getSipUri()), cModeEntry.getValue() }, null, null, null);

			if (cursor.getCount() > 0) {
				callModes.add(cModeEntry.getKey());
				changed = true;
			}

			cursor.close();
		}

		// The fallback list in UserInfo is replaced only when at least one mode matched; the table
		// is cleared either way.
		if (changed)
			UserInfo.setFallbackModes(callModes);

		db.delete("fallbackmodes", null, null);
	}

	/**
	 * Moves the current user's non-empty numbers, with their descriptions, into Data.
	 */
	private static void migrateMyNumbers() {

		SQLiteDatabase db = MobileClientApp.getInstance().getMobileClientDB();
		Cursor cursor = db.query("mynumber", null, "user=?", new String[] { String.valueOf(UserInfo.getSipUri()) },
				null, null, null);

		int counter = cursor.getCount();
		cursor.moveToFirst();

		String number;
		String description;

		List<MyNumber> numbers = new ArrayList<>();

		while (counter > 0) {

			number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
			description = cursor.getString(cursor.getColumnIndexOrThrow("description"));

			// Blank numbers are dropped, so a table holding only blank numbers produces an empty
			// list.
			if (number.length() > 0)
				numbers.add(new MyNumber(number, description));

			cursor.moveToNext();
			counter--;

		}
		cursor.close();

		// The table is deleted only when at least one number was migrated; otherwise its rows stay
		// in place.
		if (numbers.size() > 0) {
			Data.setMyNumberList(numbers);
			Data.writeMyNumberList();
			db.delete("mynumber", null, null);
		}

	}

	/**
	 * Converts each codec row into a Codec for its network type, with enabled state and priority,
	 * and stores the set in Data.
	 */
	private static void migrateCodecs() {

		SQLiteDatabase mobileClientDB = MobileClientApp.getInstance().getMobileClientDB();
		Cursor cursor = mobileClientDB.query("audiocodec", null, null, null, null, null, null);

		int counter = cursor.getCount();
		cursor.moveToFirst();

		String codecName, connectionType, strPriority, strStatus;

		Codecs codecs = new Codecs();
		while (counter > 0) {

			codecName = cursor.getString(cursor.getColumnIndexOrThrow("codec"));
			connectionType = cursor.getString(cursor.getColumnIndexOrThrow("connectionType"));
			strPriority = cursor.getString(cursor.getColumnIndexOrThrow("priority"));
			strStatus = cursor.getString(cursor.getColumnIndexOrThrow("status"));

			// Any connection type other than exactly "mobile" is treated as WIFI.
			Codec.NetworkType networkType = Codec.NetworkType.WIFI;

			if (connectionType.equals("mobile"))
				networkType = Codec.NetworkType.MOBILE;

			Codec codec = new Codec(codecName, networkType);

			// A null status or "false" disables the codec; any other text enables it.
			if (strStatus == null || strStatus.equals("false")) {
				codec.disable();
			} else {
				codec.enable();
			}

			// The priority text must be a decimal integer; Integer.parseInt throws
			// NumberFormatException otherwise, and it is not caught in this method.
			codec.setPriority(Integer.parseInt(strPriority));

			codecs.add(codec);
			cursor.moveToNext();
			counter--;

		}
		cursor.close();

		// Data and the table change only when at least one codec was read.
		if (codecs.size() > 0) {
			Data.setCodecs(codecs);
			Data.writeCodecs();
			mobileClientDB.delete("audiocodec", null, null);
		}
	}

	/**
	 * Copies feature rows into a new Features set, each with status UNKNOWN; the stored
	 * availability is not carried over.
	 */
	private static void migrateFeatures() {

		try {
			SQLiteDatabase mobileClientDB = MobileClientApp.getInstance().getMobileClientDB();

			Cursor cursor = mobileClientDB.query("featureoffline", null, null, null, null, null, null);

			int counter = cursor.getCount();
			cursor.moveToFirst();

			Features features = new Features();
			while (counter > 0) {

				String id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
				String featureName = cursor.getString(cursor.getColumnIndexOrThrow("featureName"));
				String featureCode = cursor.getString(cursor.getColumnIndexOrThrow("featureCode"));
				// The availability column is read but its value is discarded;
				// getColumnIndexOrThrow still fails if the column is absent.
				cursor.getString(cursor.getColumnIndexOrThrow("featureAvailibility"));
				features.add(new Feature(id, featureName, featureCode, Feature.Status.UNKNOWN));

				cursor.moveToNext();
				counter--;

			}
			cursor.close();

			// Data and the table change only when at least one feature was read.
			if (features.getAll().size() > 0) {
				Data.setFeatures(features);
				Data.writeFeatures();
				mobileClientDB.delete("featureoffline", null, null);
			}

		} catch (SQLiteException e) {
			// Reached when the query or a column lookup fails, for instance when the old table
			// does not exist; anything already read is dropped.
			ClientLog.d(LOG_TAG, "featureMigration: no featureoffline database");
		}

	}

	/**
	 * Reads the main legacy preference file, applies its non-empty values to UserInfo and
	 * ServerInfo, then deletes the XML file so a later run returns at the existence check.
	 */
	private static void migrateSharedPreferencesMC(Context context) {

		String path = context.getFilesDir().getPath();
		// The path goes from the files directory up to its sibling shared_prefs directory, where
		// the preference XML is stored by name.
		File file = new File(path + "/../shared_prefs/" + MCONTROL_PREFERENCE_XML + ".xml");

		if (!file.exists()) {
			return;
		}

		ClientLog.d(LOG_TAG, "migrateSharedPreferences");

		SharedPreferences preferences = context.getSharedPreferences(MCONTROL_PREFERENCE_XML, Context.MODE_PRIVATE);

		String value;

		value = preferences.getString("password", "");
		// Empty strings mean absent, so these keys never clear a value set earlier, such as the
		// password from the offline table.
		if (value.length() > 0)
			UserInfo.setPassword(value);

		value = preferences.getString("userName", "");
		if (value.length() > 0)
			UserInfo.setUsername(value);

		value = preferences.getString("serverUri", "");
		if (value.length() > 0)
			ServerInfo.setServerUri(value);

		// This key is the SIP URI followed by "displayNameAs", so it depends on the SIP URI set by
		// the offline table step.
		value = preferences.getString(UserInfo.getSipUri() + "displayNameAs", "");
		if (value.length() > 0)
			UserInfo.setDisplayNameAs(value);

		value = preferences.getString("userPresenceActivity", "");
		if (value.length() > 0)
			UserInfo.setPresenceState(value);

		value = preferences.getString("version", "");
		if (value.length() > 0)
			UserInfo.setClientVersion(value);

		value = preferences.getString("registerClientProduct", "");
		if (value.length() > 0)
			UserInfo.setClientRegisteredLicenses(value);

		// These two are always written; when the key is missing, the default "ALL" is stored.
		UserInfo.setCallLogFilterDeprecated(preferences.getString("calllogsCategoryType", "ALL"));
		UserInfo.setContactFilterDeprecated(preferences.getString("contactsCategoryType", "ALL"));

		UserInfo.setClientIsRegistered(preferences.getBoolean("registerClient", false));

		// Zero is the default for a missing key and is not applied.
		Long lastOnFilterDate = preferences.getLong("contactsModifiedOn", 0);
		if (lastOnFilterDate > 0)
			ServerInfo.setContactsModifiedOn(lastOnFilterDate);

		// delete file
		if (!file.delete())
			ClientLog.e(LOG_TAG, "migrateSharedPreferencesMC: file could not be deleted");

	}

	/**
	 * Converts the legacy call mode stored under the SIP URI key into the new call mode and
	 * callback type, and copies the custom callback number and the last dialed number.
	 */
	private static void migrateSharedPreferencesDialer(Context context) {

		String path = context.getFilesDir().getPath();
		File file = new File(path + "/../shared_prefs/" + DIALER_PREFERENCE_XML + ".xml");

		if (!file.exists()) {
			return;
		}

		ClientLog.d(LOG_TAG, "migrateSharedPreferences for MControlDialer");

		SharedPreferences preferences = context.getSharedPreferences(DIALER_PREFERENCE_XML, Context.MODE_PRIVATE);
		String value;

		// The value is the old call mode name; an empty string means no entry for this user.
		value = preferences.getString(UserInfo.getSipUri(), "");

		if (value.length() > 0) {

			// convert old call mode to new
			switch (value) {
			case "MobileNumber":
				UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
				UserInfo.setCallbackType(UserInfo.CALLBACK_MOBILEPHONE);
				break;
			case "MobileNumber2":
				UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
				UserInfo.setCallbackType(UserInfo.CALLBACK_MOBILEPHONE2);
				break;
			case "OfficeNumber":
				UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
				UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
				break;
			case "DirectCall":
				UserInfo.setCallMode(UserInfo.CALLMODE_DIRECTCALL);
				break;
			case "CallThrough":
				UserInfo.setCallMode(UserInfo.CALLMODE_CALLTHROUGH);
				break;
			case "CustomNumber":
				UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
				UserInfo.setCallbackType(UserInfo.CALLBACK_CUSTOM);
				break;
			case "Voip":
				UserInfo.setCallMode(UserInfo.CALLMODE_VOIP);
				break;
			case "ctimode":
				UserInfo.setCallMode(UserInfo.CALLMODE_CTI);
				break;
			}

			// The key joins "customNumber" and the old mode name; for example, mode "CustomNumber"
			// gives the key "customNumberCustomNumber".
			value = preferences.getString("customNumber" + value, "");
			if (value.length() > 0)
				UserInfo.setCallbackCustomNumber(value);

			// value was overwritten above, so the mode name is read again to build the key; for
			// example, mode "Voip" gives "VoipREDIAL".
			value = preferences.getString(preferences.getString(UserInfo.getSipUri(), "") + "REDIAL", "");
			if (value.length() > 0)
				UserInfo.setLastDialedNumber(value);
		}

		// delete file
		if (!file.delete())
			ClientLog.e(LOG_TAG, "migrateSharedPreferencesDialer: file could not be deleted");

	}

	/**
	 * Rebuilds the address book from the old contacts file, replacing the current one, then
	 * deletes the file.
	 */
	private static void migrateContactsFile(Context context) {

		ClientLog.v(LOG_TAG, "migrateContactsFile start");
		String contact;

		File file = new File(context.getFilesDir() + "/" + CONTACTS_CACHE_FILE);

		// Without the file the current address book is kept as it is.
		if (!file.exists())
			return;

		InputStream inputStream;

		try {
			inputStream = context.openFileInput(CONTACTS_CACHE_FILE);
		} catch (FileNotFoundException e) {
			ClientLog.e(LOG_TAG, "migrateContactsFile: contacts.xml could not be opened");
			return;
		}

		BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder reader = new StringBuilder();

		try {
			// readLine drops line terminators, so the lines are joined with no separator between
			// them.
			while ((contact = inputReader.readLine()) != null) {
				reader.append(contact);
			}
			inputReader.close();
			inputStream.close();
		} catch (IOException e) {
			// A read error is only logged; the text read so far still replaces the address book
			// below.
			ClientLog.e(LOG_TAG, "migrateContactsFile: error reading from file");
		}

		contact = reader.toString();

		// The old address book is removed before the new one is built from the text and written.
		Data.deleteAddressBook();
		Data.setAddressBook(new AddressBook(contact));
		Data.getAddressBook().write();

		// delete file
		if (!file.delete())
			ClientLog.e(LOG_TAG, "migrateContactsFile: file could not be deleted");

		ClientLog.v(LOG_TAG,
				"migrateContactsFile done. migrated " + Data.getAddressBook().getContactListRaw().size()
						+ " contacts with " + Data.getAddressBook().numberSet.size() + " numbers");

	}

	/**
	 * Copies every file from a legacy directory into dstDirectory. The name can lose removePrefix
	 * and gain "." plus appendSuffix. Each source file is removed after its copy, and the legacy
	 * directory is removed at the end.
	 */
	private static void migrateFiles(Context context, String filesDir, String removePrefix, String appendSuffix,
			String dstDirectory) {

		int count = 0;

		File cacheDir = context.getCacheDir();
		// With external storage mounted, the source is the <app_name>/<filesDir> directory on it;
		// otherwise the app's cache directory itself is used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory() + File.separator
					+ context.getString(R.string.app_name), filesDir);
		}

		if (!cacheDir.exists() || !cacheDir.isDirectory()) {
			return;
		}

		File[] files = cacheDir.listFiles();
		if (files == null) {
			// Each source file is deleted only after its copy succeeds, so a failed copy keeps
			// that file; count only reflects successful copies.
			return;
		}

		for (File file : files) {

			String destFilename = file.getName();
			// The prefix is removed only when present; for example, with prefix "A_" and suffix
			// "pdf", "A_7" becomes "7.pdf" and "B_7" becomes "B_7.pdf".
			if (removePrefix != null && destFilename.startsWith(removePrefix)) {
				destFilename = destFilename.substring(removePrefix.length());
			}
			if (appendSuffix != null) {
				destFilename += "." + appendSuffix;
			}

			// Utilities.copyFile returns whether the copy worked; on failure the source file is
			// kept and the count does not change.
			if (Utilities.copyFile(file.getAbsolutePath(), dstDirectory + File.separator + destFilename)) {
				count++;

				// delete file
				if (!file.delete())
					ClientLog.e(LOG_TAG, "migrateContactsFile: could not delete file " + file.getName());
			}

		}

		// remove directory
		if (!cacheDir.delete())
			ClientLog.e(LOG_TAG, "migrateContactsFile: could not remove directory");

		// Reports only the number of successful copies.
		ClientLog.i(LOG_TAG, "migrateContactImages: migrated " + count + " files");

	}

}
