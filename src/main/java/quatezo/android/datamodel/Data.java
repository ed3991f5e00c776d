/*
 * Keeps the app's shared data in static fields and moves it between memory, the content provider
 * and the registered DataListeners. The constructor assigns nearly every field, so it must run
 * before the static methods; building a second instance resets all in-memory state. Each read
 * method queries the provider, builds a fresh collection and installs it, some through a setter
 * that notifies listeners and some by plain assignment. Each write method turns the in-memory
 * collection into ContentValues, deletes the stored rows and bulk-inserts the new ones. Chat rooms
 * and messages come instead from a separate chat database through its DAOs.
 */
package quatezo.android.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.LdapConnector;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.database.Migration;
import quatezo.android.database.Update;
import quatezo.android.datamodel.dao.Databases;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;
import quatezo.android.datamodel.dao.chat.ChatFileEntity;
import quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity;
import quatezo.android.datamodel.dao.chat.ChatMessageEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomMemberEntity;
import quatezo.android.filecache.ContactImageCache;
import quatezo.android.filecache.FaxFileCache;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.filecache.RecordingFileCache;
import quatezo.android.filecache.VoicemailFileCache;
import quatezo.android.home.DashboardItem;
import quatezo.android.home.DashboardItemAdd;
import quatezo.android.home.DashboardItemContact;
import quatezo.android.home.DashboardItemSpeeddial;

/**
 * Central data model of the app. It holds the data (contacts, call logs, devices, settings etc.),
 * persists it via the content provider and notifies the registered DataListeners
 * when the related data has changed.
 */
public class Data {

	private static final String LOG_TAG = Data.class.getSimpleName();
	/**
	 * Set by the constructor; deleteChats uses it to delete the chat database file, and the two
	 * migrate methods pass it on.
	 */
	private static Context sAppContext;

	/**
	 * Listeners keyed by a source string, so adding a second listener under the same key replaces
	 * the first. Notifications copy the values before calling them.
	 */
	private static ConcurrentHashMap<String, DataListener> sListenerList;
	private static AddressBook sAddressBook;
	private static Presence sPresence;
	private static PresenceInfo sPresenceInfo;
	private static AnnouncementList sAnnouncementList;
	private static ContentResolver sContentResolver;
	private static MainContentProvider sContentProvider;
	private static Codecs sCodecs;
	private static Devices sDevices;
	/**
	 * Keyed by activity name. LinkedHashMap keeps the order in which states were added, so
	 * writeRichPresenceStates stores them in the order they were read or added.
	 * readRichPresenceStates and deleteRichPresenceStates replace the whole map.
	 */
	private static LinkedHashMap<String, RichPresenceState> sRichPresenceStates = new LinkedHashMap<String, RichPresenceState>();
	private static List<MyNumber> sMyNumberList;
	/**
	 * Filled only by callers through getHiddenNumberList; isHiddenNumber is the lookup.
	 */
	private static ArrayList<String> sHiddenNumberList;
	/**
	 * Stays null until set or read. getCallLogs creates it lazily, but cleanupTmpCallLogs and
	 * writeCallLogs use the field directly, so one of those must have run before them.
	 */
	private static CallLogs sCallLogs;
	private static CallLogsAcd sCallLogsAcd;
	private static ArrayList<Speeddial> sSpeeddialList;
	/**
	 * Dashboards in the order they were added; readDashboardList rebuilds this list from the
	 * stored item rows.
	 */
	private static ArrayList<Dashboard> sDashboardList;
	private static Features sFeatures;
	private static CallQueues sCallQueues;
	private static ContactGroups sContactGroups;
	private static UmsMessages sUmsMessages;
	
	private static Chats sChats;
	private static ChatPeers sChatPeers;

	private static Meetings sMeetings;
	private static FunctionKeys sFunctionKeys;
	private static GSMCalls sGSMCalls;
	private static RecordingFileCache sRecordingFileCache;
	private static VoicemailFileCache sVoicemailFileCache;
	private static FaxFileCache sFaxFileCache;
	private static Databases sDatabases;
	private static ContactImageCache sContactImageCache;
	/**
	 * Book id mapped to the time its contact image was retrieved. getContactImage treats a missing
	 * entry and a zero value alike as "no image".
	 */
	private static HashMap<String, Long> sContactImageRetrievedOnMap = new HashMap<String, Long>();
	/**
	 * The most recent background call log read. readCallLogsAsync cancels it before starting a new
	 * one.
	 */
	private static CallLogThread sCallLogThread;
	/**
	 * Favorites-group assignments whose "_L_" book id had no contact in the address book when the
	 * groups were read, mapped to their sort index. They are written back with the favorites group
	 * so they persist, and are resolved by resolveDelayedLocalFavorites.
	 */
	private static HashMap<String, Integer> sDelayedLocalFavorites;

	/**
	 * Although this is an instance constructor, it only assigns static fields, so it sets up
	 * global state. Meetings, function keys and GSM calls are set to null and created lazily by
	 * their getters. Codecs, call logs and ACD call logs are not assigned here, so they keep any
	 * earlier value.
	 */
	public Data(Context ctx) {
		ClientLog.v(LOG_TAG, "DataModel instantiated");
		
		sAppContext = ctx;
		// The provider is instantiated directly. Every read method queries this object, while all
		// writes and deletes go through sContentResolver.
		sContentProvider = new MainContentProvider();
		sContentResolver = ctx.getContentResolver();
		
		sDatabases = Databases.getInstance();
		
		sListenerList = new ConcurrentHashMap<String, DataListener>();

		sAddressBook = new AddressBook();
		sAnnouncementList = new AnnouncementList();
		sMyNumberList = new ArrayList<MyNumber>();
		sSpeeddialList = new ArrayList<Speeddial>();
		sDashboardList = new ArrayList<Dashboard>();
		sPresence = new Presence();
		sContactImageCache = new ContactImageCache(ctx);
		sVoicemailFileCache = new VoicemailFileCache(ctx);
		sRecordingFileCache = new RecordingFileCache(ctx);
		sFaxFileCache = new FaxFileCache(ctx);
		sUmsMessages = new UmsMessages();
		sCallLogThread = null;
		sChats = new Chats();
		sChatPeers = new ChatPeers();
		sDevices = new  Devices();
		sHiddenNumberList = new ArrayList<String>();
		sFeatures = new Features();
		sDelayedLocalFavorites = new HashMap<>();
		sContactGroups = new ContactGroups();
        sCallQueues = new CallQueues();
		sMeetings = null;
		sFunctionKeys = null;
		sGSMCalls = null;

		// Ensure that the ldap connector is instantiated
		LdapConnector.getInstance();

		ClientLog.v(LOG_TAG, "DataModel instantiation done");
	}
	
	/**
	 * Delegates to the static accessor on Databases; readChatRooms and readChatMessages fetch the
	 * database the same way.
	 */
	public static ChatDatabase getChatDatabase() {
		return Databases.getChatDatabase();
	}

	public static void initChatDatabase() {
		Databases.create();
	}
	
	public static ContentResolver getContentResolver() {
		return sContentResolver;
	}

	/**
	 * A null listener is logged and ignored. Registering under an existing src replaces the
	 * earlier listener, so each source has at most one listener.
	 */
	public static void addListener(String src, DataListener dl) {
		if (dl == null) {
			ClientLog.e(LOG_TAG, "trying to add a null data listener for src="+src);
			return;
		}
		synchronized(sListenerList) {
			sListenerList.put(src, dl);
		}
	}

	/**
	 * An unknown src is logged at info level and nothing else happens.
	 */
	public static void removeListener(String src) {
		if (!sListenerList.containsKey(src)) {
			ClientLog.i(LOG_TAG, "remove unavailable listener for src="+src);
			return;
		}
		synchronized(sListenerList) {
			sListenerList.remove(src);
		}
	}

	/**
	 * Returns the same resolver as getContentResolver, but is visible only to this package and
	 * subclasses.
	 */
	protected static ContentResolver getsContentResolver() {
		return sContentResolver;
	}
	
	public static ContactGroups getContactGroups() {
		return sContactGroups;
	}
	
	/**
	 * Replacing the groups fires onContactGroupsChanged, which notifies every listener and then
	 * checks the favorites group's sort index.
	 */
	public static void setContactGroups(ContactGroups contactGroups) {
		sContactGroups = contactGroups;
		onContactGroupsChanged();
	}


	public static AddressBook getAddressBook() {
		return sAddressBook;
	}
	
	public static Presence getPresence() {
		return sPresence;
	}
	
	/**
	 * Only replaces the in-memory object; no listener is notified and nothing is stored.
	 */
	public static void deletePresence() {
		sPresence = new Presence();
	}

	public static  ArrayList<Speeddial> getSpeeddialList() {
		return sSpeeddialList;
	}

	public static Codecs getCodecs() {
		return sCodecs;
	}

	public static void setCodecs(Codecs codecs) {
		sCodecs = codecs;
	}
	
	/**
	 * Builds a new Codecs from the stored rows and installs it with setCodecs, which notifies
	 * nobody. If the query returns null, an empty Codecs is installed and returned.
	 */
	public static Codecs readCodecs() {
		ClientLog.d(LOG_TAG, "readCodecs");
		
		Codecs codecs = new Codecs();
		Cursor c = sContentProvider.query(MainContentProvider.sCodecsContentUri, null, null, null, null);
		if (c != null) {
			ClientLog.d(LOG_TAG, "readCodecs got "+c.getCount()+"entries");
			
			if (c.moveToFirst()) {
				do {
					String name = c.getString(c.getColumnIndexOrThrow("name"));
					String type = c.getString(c.getColumnIndexOrThrow("type"));
					int priority = c.getInt(c.getColumnIndexOrThrow("priority"));
					int enabled = c.getInt(c.getColumnIndexOrThrow("status"));
					
					// The stored type string is turned back into a NetworkType; writeCodecs stores
					// the toString() form of the same enum.
					Codec.NetworkType networkType = Codec.NetworkType.getFromString(type);
					Codec codec = new Codec(name, networkType);
					codec.setPriority(priority);

					// Any positive status enables the codec, and zero or a negative value disables
					// it. writeCodecs stores 1 or 0, so a write followed by a read gives the same
					// state.
					if (enabled > 0) codec.enable(); else codec.disable();
					
					codecs.add(codec);
				} while(c.moveToNext()); 
			}
			c.close();
		}
		
		setCodecs(codecs);
		return codecs;
	}
	
	/**
	 * Replaces the whole codecs table with the current in-memory list. sCodecs must already be set
	 * by readCodecs or setCodecs, because its size is read at once.
	 */
	public static void writeCodecs() {
		ClientLog.d(LOG_TAG, "writeCodecs size="+sCodecs.size());
		
		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (Codec codec: sCodecs.getAsList()) {
			ContentValues cv = new ContentValues();
			cv.put("name", codec.getName()); 
			cv.put("type", codec.getNetworkType().toString());
			cv.put("priority", codec.getPriority());
			cv.put("status", codec.isEnabled() ? 1 : 0);
			cvl.add(cv);
		}
		
	   	// bulkInsert takes an array, so the list is copied into one of the same length. The write
	   	// methods below repeat this step.
	   	ContentValues bulkCv[] = new ContentValues[cvl.size()];
    	int i = 0;
    	for (ContentValues cv: cvl) {
    		bulkCv[i++] = cv; 
    	}
    	
        // The table is emptied before the insert, so the stored rows end up equal to the list
        // instead of being appended to it.
        sContentResolver.delete(MainContentProvider.sCodecsContentUri, null, null);
	    int recs = sContentResolver.bulkInsert(MainContentProvider.sCodecsContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeCodecs: inserted="+recs);
	}

	/**
	 * Unlike setCodecs, this notifies every listener with onDevicesChanged.
	 */
	public static void setDevices(Devices devices) {
		sDevices = devices;
		onDevicesChanged();
	}

	public static Devices getDevices() {
		return sDevices;
	}

	public static void setFeatures(Features features) {
		sFeatures = features;
		onFeaturesChanged();
	}

	public static Features getFeatures() {
		return sFeatures;
	}
	
	public static ArrayList<String> getHiddenNumberList() {
		return sHiddenNumberList;
	}
	
	/**
	 * Null and empty numbers are never hidden; otherwise the number must equal a list entry
	 * exactly.
	 */
	public static boolean isHiddenNumber(String number) {
		return (number != null) && !number.isEmpty() && sHiddenNumberList.contains(number);
	}
	
	// Get devices from database
	public static Devices readDevices() {
		ClientLog.d(LOG_TAG, "readDevices");
		
		Devices devices = new Devices();
		Cursor cursor = sContentProvider.query(MainContentProvider.sDevicesContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readDevices got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String deviceId      = cursor.getString(cursor.getColumnIndexOrThrow("deviceid"));
					String name          = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String deviceType    = cursor.getString(cursor.getColumnIndexOrThrow("devicetype"));
					String serviceType   = cursor.getString(cursor.getColumnIndexOrThrow("servicetype"));
					String number        = cursor.getString(cursor.getColumnIndexOrThrow("number"));
					String sipUri        = cursor.getString(cursor.getColumnIndexOrThrow("sipUri"));
					String phoneId       = cursor.getString(cursor.getColumnIndexOrThrow("phoneid"));
					// Booleans are stored as integers, and any value above zero reads as true.
					boolean forCsta	     = cursor.getInt(cursor.getColumnIndexOrThrow("forCsta")) > 0;
					String localType     = cursor.getString(cursor.getColumnIndexOrThrow("localtype"));
					String callMode      = cursor.getString(cursor.getColumnIndexOrThrow("callmode"));
					boolean isActive     = cursor.getInt(cursor.getColumnIndexOrThrow("isActive")) > 0;
					boolean isThis       = cursor.getInt(cursor.getColumnIndexOrThrow("isThis")) > 0;
					String serverDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("serverdeviceid"));
					String serverName = cursor.getString(cursor.getColumnIndexOrThrow("servername"));

					// The local type and call mode strings are turned back into their enums;
					// writeDevices stores their toString() forms.
					Device device = new Device(deviceId, Device.Type.fromString(localType), name);
					device.setNumber(number);
					device.setSipUri(sipUri);
					device.setPhoneId(phoneId);
					device.setForCsta(forCsta);
					device.setDeviceType(deviceType);
					device.setServiceType(serviceType);
					device.setCallMode(CallMode.Type.fromString(callMode));
					device.setServerDeviceId(serverDeviceId); 
					device.setServerName(serverName);

					devices.add(device);
					
					// Mark the active device
					if (isActive) devices.setActive(device);
					
					// Mark the device on whose behalf we are currently acting
					if (isThis) devices.setThis(device);
					
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}

		setDevices(devices);
		return devices;
	}
	
	/**
	 * Deleting all stored devices
	 */
	public static void deleteDevices() {
		ClientLog.d(LOG_TAG, "deleteDevices()");
		sContentResolver.delete(MainContentProvider.sDevicesContentUri, null, null);
		setDevices(new Devices());
	}
	
	/**
	 * Used for storing the devices in the database.
	 */
	public static void writeDevices() {
		ClientLog.d(LOG_TAG, "writeDevices size="+sDevices.getAll().size());
		
		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (Device device: sDevices.getAll()) {
			ContentValues cv = new ContentValues();
			cv.put("deviceid", device.getDeviceId()); 
			cv.put("name", device.getName());
			cv.put("devicetype", device.getDeviceType());
			cv.put("servicetype", device.getServiceType());
			cv.put("number", device.getNumber());
			cv.put("sipUri", device.getSipUri());
			cv.put("phoneid", device.getPhoneId());
			cv.put("forCsta", device.getForCsta());
			cv.put("localtype", device.getType().toString());
			cv.put("callmode", device.getCallMode().toString());
			cv.put("isActive", device.isActive());
			cv.put("isThis", device.isThisDevice());
			cv.put("serverdeviceid", device.getServerDeviceId());
			cv.put("servername", device.getServerName());
			cvl.add(cv);
		}
		
	   	ContentValues bulkCv[] = new ContentValues[cvl.size()];
    	int i = 0;
    	for (ContentValues cv: cvl) {
    		bulkCv[i++] = cv; 
    	}
    	
        sContentResolver.delete(MainContentProvider.sDevicesContentUri, null, null);
	    int recs = sContentResolver.bulkInsert(MainContentProvider.sDevicesContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeDevices inserted="+recs);
	}
	
	// Features
	
	// Get features from database
	public static Features readFeatures() {
		ClientLog.d(LOG_TAG, "readFeatures");
		
		Features features = new Features();
		Cursor cursor = sContentProvider.query(MainContentProvider.sFeaturesContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readFeatures got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String id      = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
					String featureName          = cursor.getString(cursor.getColumnIndexOrThrow("featurename"));
					String featureCode    = cursor.getString(cursor.getColumnIndexOrThrow("featurecode"));
					String status   = cursor.getString(cursor.getColumnIndexOrThrow("status"));				

					Feature feature = new Feature(id, featureName, featureCode, Feature.Status.fromString(status));

					features.add(feature);
					
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}

		setFeatures(features);
		return features;
	}
	
	/**
	 * Deleting all stored features
	 */
	public static void deleteFeatures() {
		ClientLog.d(LOG_TAG, "deleteFeatures");
		sContentResolver.delete(MainContentProvider.sFeaturesContentUri, null, null);
		setFeatures(new Features());
	}

	/**
	 * Used for storing the features in the database.
	 */
	public static void writeFeatures() {
		ClientLog.d(LOG_TAG, "writeFeatures size="+sFeatures.getAll().size());
		
		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (Feature feature: sFeatures.getAll()) {
			ContentValues cv = new ContentValues();
			cv.put("featurename", feature.getFeatureName()); 
			cv.put("featurecode", feature.getFeatureCode());
			cv.put("status", feature.getStatusString());
			cvl.add(cv);
		}
		
	   	ContentValues bulkCv[] = new ContentValues[cvl.size()];
    	int i = 0;
    	for (ContentValues cv: cvl) {
    		bulkCv[i++] = cv; 
    	}
    	
        sContentResolver.delete(MainContentProvider.sFeaturesContentUri, null, null);
	    int recs = sContentResolver.bulkInsert(MainContentProvider.sFeaturesContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeFeatures inserted="+recs);
	}
	
	
	// Fetch the contact groups and their contact assignments
	public static ContactGroups readContactGroups() {
		ClientLog.d(LOG_TAG, "readContactGroups");
		
		ContactGroups contactGroups = new ContactGroups();
		
		// Read all contactGroups
		Cursor cursor = sContentProvider.query(MainContentProvider.sContactGroupsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readContactGroups got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String serverId = cursor.getString(cursor.getColumnIndexOrThrow("serverId"));
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					int sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
					int isClosed = cursor.getInt(cursor.getColumnIndex("collapsed"));
					int rows = cursor.getInt(cursor.getColumnIndex("rows"));
					String viewMod  = cursor.getString(cursor.getColumnIndex("viewMode"));

					ContactGroup contactGroup = new ContactGroup(serverId, name);
					contactGroup.setSortIndex(sortIndex);
					// Only the stored value 1 counts as collapsed; _writeContactGroups stores 1 or
					// 0.
					contactGroup.setCollapsed(isClosed == 1);
					// A stored row count of zero or less is normalised to 0.
					contactGroup.setCustomizedRows(rows > 0 ? rows : 0);
					contactGroup.setCustomizedView(viewMod);
					
					contactGroups.addGroupAt(contactGroup, sortIndex);
					
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}

		// Read all entries from contactGroupAssignments
		cursor = sContentProvider.query(MainContentProvider.sContactGroupAssignmentsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readContactGroupAssignments got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String groupId = cursor.getString(cursor.getColumnIndexOrThrow("serverGroupId"));
					String bookId = cursor.getString(cursor.getColumnIndexOrThrow("contactBookId"));
					int sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
					
					// Assignments that point to a group not read in the first pass are logged and
					// skipped.
					ContactGroup contactGroup = contactGroups.getById(groupId);
					if (contactGroup == null) {
						ClientLog.e(LOG_TAG, "contactgroup assignment for unknown groupId="+groupId+" bookId="+bookId);
					} else {
						Contact contact = getAddressBook().getContactByBookId(bookId);
						if (contact != null) {
							// Uses the variant that sends no notification, because
							// setContactGroups at the end notifies once for the whole read.
							contactGroup.addContactAtWithoutListener(contact, sortIndex); // contacts are already in the addressbook!
							ClientLog.v(LOG_TAG, "contactgroup "+contactGroup.getServerName()+": read contact "+contact.getFullName()+" sort="+sortIndex);
						} else {
							// Only book ids starting with "_L_" that belong to the favorites group
							// are kept for later, together with their sort index. Any other
							// unknown book id is dropped. The error log below runs in both cases.
							if (bookId.startsWith("_L_") && contactGroup.isFavoritesGroup()) {
								ClientLog.i(LOG_TAG, "contactgroup assignment for not yet available local contact. bookId="+bookId);
								sDelayedLocalFavorites.put(bookId, sortIndex);
							}
							ClientLog.e(LOG_TAG, "contactgroup assignment for unknown bookId="+bookId);
						}
					}		
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}
			
		// Installing the groups notifies the listeners once, after all assignments are attached.
		setContactGroups(contactGroups);
		return contactGroups;
	}

	/**
	 * Handle favorites for not yet available local contacts. They were recorded in
	 * a hash map and can now be added to the favorites when the local address book is available.
	 */
    static void resolveDelayedLocalFavorites() {
        ClientLog.i(LOG_TAG, "resolveDelayedLocalFavotes: size="+sDelayedLocalFavorites.size());
		ContactGroup favSg = Data.getContactGroups().getFavoritesGroup();
		if (favSg == null) {
			ClientLog.e(LOG_TAG, "resolveDelayedLocalFavorites: no favorite group");
			return;
		}
		boolean haveResolved = false;
		for (String bookId: sDelayedLocalFavorites.keySet()) {
			Contact contact = getAddressBook().getContactByBookId(bookId);
			if (contact == null) {
				ClientLog.e(LOG_TAG, "resolveDelayedLocalFavotes: no local contact for bookId="+bookId);
				continue;
			}
			Integer sortIndex = sDelayedLocalFavorites.get(bookId);
			if (sortIndex != null) {
			    favSg.addContactAtWithoutListener(contact, sortIndex);
                ClientLog.e(LOG_TAG, "resolveDelayedLocalFavotes: resolved "+contact.getFullName()+" bookId="+bookId);
			    haveResolved = true;
			}
        }
        // Clearing the map before writeContactGroup matters. _writeContactGroups appends every
        // entry still in the map as an extra assignment, so a resolved contact would otherwise be
        // stored twice: once from the group's contact list and once from the map.
        sDelayedLocalFavorites.clear();
        // The group is written and listeners are told only when at least one contact was actually
        // added.
        if (haveResolved) {
            writeContactGroup(favSg);
            onContactGroupChanged(favSg);
        }
    }
	
	/**
	 * Delete a single contact group and its assignments from the database
	 */
	public static void deleteContactGroup(ContactGroup contactGroup) {
		
		sContentResolver.delete(MainContentProvider.sContactGroupAssignmentsContentUri, "serverGroupId=?", new String[] { contactGroup.getServerId() });
		sContentResolver.delete(MainContentProvider.sContactGroupsContentUri, "serverId=?", new String[] { contactGroup.getServerId() });
	
	}
	
	/**
	 * Delete and write single contact group
	 */
	public static void writeContactGroup(ContactGroup contactGroup) {
        deleteContactGroup(contactGroup);
		_writeContactGroups(contactGroup);
	}
	
	/**
	 * Delete all stored contact groups
	 */
	public static void deleteContactGroups() {
		ClientLog.d(LOG_TAG, "deleteContactGroups");
		sContentResolver.delete(MainContentProvider.sContactGroupAssignmentsContentUri, null, null);
		sContentResolver.delete(MainContentProvider.sContactGroupsContentUri, null, null);
		setContactGroups(new ContactGroups());
	}

	/**
	 * Write all contactGroups to the database, replacing the stored ones.
	 */
	public static void writeContactGroups() {
		ClientLog.d(LOG_TAG, "writeContactGroups size="+sContactGroups.getGroupList().size());
		_writeContactGroups(null);
	}
	
		
	/**
	 * Write the contactGroup to the database. If contactGroup is null then all contactgroups are written;
	 * otherwise only the one contactgroup!
	 */
	private static void _writeContactGroups(ContactGroup cgFilter) { 
		List<ContentValues> cvlGroups = new ArrayList<ContentValues>();
		List<ContentValues> cvlAssignments = new ArrayList<ContentValues>();
	
		for (ContactGroup contactGroup: sContactGroups.getGroupList()) {
			// Groups are matched to the filter by server name, while deleteContactGroup deletes by
			// server id.
			if ((cgFilter != null) && !(cgFilter.getServerName().equals(contactGroup.getServerName()))) {
				continue;
			}
			// Build contactGroups/ContentValues
			ContentValues cv = new ContentValues();
			cv.put("name", contactGroup.getServerName()); 
			cv.put("serverId", contactGroup.getServerId()); 
			cv.put("sortIndex", contactGroup.getSortIndex());
			cv.put("rows", contactGroup.getCustomizedGridRows());
			cv.put("collapsed", contactGroup.isCollapsed() ? 1 : 0);
			cv.put("viewMode", contactGroup.getCustomizedViewAsString());
			
			cvlGroups.add(cv);
			
			// Build contactGroupAssignments/ContentValues
			for (Contact contact: contactGroup.getContactList()) {
				cv = new ContentValues();
				cv.put("serverGroupId", contactGroup.getServerId()); 
				cv.put("contactBookId", contact.bookId); 
				cv.put("sortIndex", contactGroup.getContactSortIndex(contact));
				cvlAssignments.add(cv);
			}
			
			// If Favorites group: add local Favorite contacts
			if (contactGroup.isFavoritesGroup() && (sDelayedLocalFavorites.size() > 0)) {
				for (String bookId: sDelayedLocalFavorites.keySet()) {
					cv = new ContentValues();
					cv.put("serverGroupId", contactGroup.getServerId()); 
					cv.put("contactBookId", bookId); 
					cv.put("sortIndex", sDelayedLocalFavorites.get(bookId));
					cvlAssignments.add(cv);
				}
			}
				
			
		}
		
		
	   	ContentValues bulkCvGroups[] = new ContentValues[cvlGroups.size()];
	   	ContentValues bulkCvAssignments[] = new ContentValues[cvlAssignments.size()];
    	int i = 0;
    	for (ContentValues cv1: cvlGroups) {
    		bulkCvGroups[i++] = cv1; 
    	}
    	i = 0;
    	for (ContentValues cv2: cvlAssignments) {
    		bulkCvAssignments[i++] = cv2; 
    	}
    	// Only a full write empties the tables here; the single-group path relies on
    	// writeContactGroup having deleted that group's rows.
    	if (cgFilter == null) {
	        sContentResolver.delete(MainContentProvider.sContactGroupAssignmentsContentUri, null, null);
	        sContentResolver.delete(MainContentProvider.sContactGroupsContentUri, null, null);
    	}
        
	    int recs1 = sContentResolver.bulkInsert(MainContentProvider.sContactGroupsContentUri, bulkCvGroups);
	    int recs2 = sContentResolver.bulkInsert(MainContentProvider.sContactGroupAssignmentsContentUri, bulkCvAssignments);
		ClientLog.d(LOG_TAG, "writeContactGroups inserted="+recs1+" assignments="+recs2);
	}

	
	/**
	 * Read function key information.
	 */
	public static FunctionKeys readFunctionKeys() {
		ClientLog.d(LOG_TAG, "readFunctionKeys");
		
		FunctionKeys functionKeys = new FunctionKeys();
		Cursor cursor = sContentProvider.query(MainContentProvider.sFunctionKeysContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readFunctionKeys got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					FunctionKey f = new FunctionKey();
					f.setId( cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					f.setKeyNum( cursor.getInt(cursor.getColumnIndexOrThrow("keynum")));
					f.setNum( cursor.getString(cursor.getColumnIndexOrThrow("num")));
					f.setAction( cursor.getString(cursor.getColumnIndexOrThrow("_action")));
					f.setLabel( cursor.getString(cursor.getColumnIndexOrThrow("label")));

					functionKeys.add(f);
					
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}
		
		return functionKeys;
	}
	
	/**
	 * Write an update of function key to the storage.
	 */
	public static FunctionKey writeFunctionKey(FunctionKey functionKey) {
		ClientLog.d(LOG_TAG, "writeFunctionKey");
		FunctionKey tempFunctionKey = null;
		for(int i = 0; i < sFunctionKeys.size(); i++) {
			if(functionKey.getKeyNum() == sFunctionKeys.getFunctionKeyById(i).getKeyNum()) {
				sFunctionKeys.getFunctionKeyById(i).setNum(functionKey.getNum());
				sFunctionKeys.getFunctionKeyById(i).setAction(functionKey.getAction());
				sFunctionKeys.getFunctionKeyById(i).setLabel(functionKey.getLabel());
				tempFunctionKey = sFunctionKeys.getFunctionKeyById(i);
				ContentValues cv = new ContentValues();
				cv.put("_id", sFunctionKeys.getFunctionKeyById(i).getId());
				cv.put("keynum", sFunctionKeys.getFunctionKeyById(i).getKeyNum());
				cv.put("num", sFunctionKeys.getFunctionKeyById(i).getNum());
				cv.put("_action", sFunctionKeys.getFunctionKeyById(i).getAction());
				cv.put("label", sFunctionKeys.getFunctionKeyById(i).getLabel());
				// The where clause is built from the integer id, so no selection arguments are
				// needed.
				sContentResolver.update(MainContentProvider.sFunctionKeysContentUri, cv, "_id=" + sFunctionKeys.getFunctionKeyById(i).getId(), null);
			}
		}
		onFunctionKeysChanged();
		return tempFunctionKey;
	}

	/** 
	 * Write function key information to the storage.
	 */
	public static void writeFunctionKeys() {
		ClientLog.d(LOG_TAG, "writeFunctionKeys size="+sFunctionKeys.size());
		
		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for(int i = 0; i < sFunctionKeys.size(); i++) {
			FunctionKey functionkey = sFunctionKeys.getFunctionKeyById(i);
			ContentValues cv = new ContentValues();
			cv.put("_id", functionkey.getId());
			cv.put("keynum", functionkey.getKeyNum());
			if ((functionkey.getNum() != null) && (!functionkey.getNum().equals(""))) {
				cv.put("num", functionkey.getNum());
			}
			if ((functionkey.getAction() != null) && (!functionkey.getAction().equals(""))) {
				cv.put("_action", functionkey.getAction());
			}
			if ((functionkey.getLabel() != null) && (!functionkey.getLabel().equals(""))) {
				cv.put("label", functionkey.getLabel());
			}
			cvl.add(cv);
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv; 
		}
		sContentResolver.delete(MainContentProvider.sFunctionKeysContentUri, null, null);
		int recs = sContentResolver.bulkInsert(MainContentProvider.sFunctionKeysContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeFunctionKeys: inserted="+recs);
	}	
	
	/**
	 * Created on first access, because the constructor sets this field to null.
	 */
	public static FunctionKeys getFunctionKeys() {
		if (sFunctionKeys == null ) sFunctionKeys = new FunctionKeys();
		return sFunctionKeys;
	}
		
	public static void setFunctionKeys(FunctionKeys functionkeys) {
		sFunctionKeys = functionkeys;
		onFunctionKeysChanged();
	}

	/**
	 * deleting all stored function keys.
	 */
	public static void deleteFunctionKeys() {
		ClientLog.d(LOG_TAG, "deleteFunctionKeys");
		  sContentResolver.delete(MainContentProvider.sFunctionKeysContentUri, null, null);
		  setFunctionKeys(new FunctionKeys());
	}

	/**
	 * Read meeting information including the participants.
	 */
	public static Meetings readMeetings() {
		ClientLog.d(LOG_TAG, "readMeetings");

		Cursor cursorParticipants = sContentProvider.query(MainContentProvider.sMeetingParticipantsContentUri, null, null, null, null);
		Meetings meetings = new Meetings();

		Cursor cursor = sContentProvider.query(MainContentProvider.sMeetingsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readMeetings got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					Meeting meeting = new Meeting();

					meeting.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					meeting.setMeetingId(cursor.getString(cursor.getColumnIndexOrThrow("meeting_id")));
					meeting.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));

					meeting.setLastUsageTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("last_usage_timestamp")));
					meeting.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_timestamp")));
					meeting.setEndTime(cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp")));

					meeting.setUserToken(cursor.getString(cursor.getColumnIndexOrThrow("user_token")));
					meeting.setUserPIN(cursor.getString(cursor.getColumnIndexOrThrow("user_pin")));
					meeting.setUserUrl(cursor.getString(cursor.getColumnIndexOrThrow("user_url")));
					meeting.setUserPassphrase(cursor.getString(cursor.getColumnIndexOrThrow("user_passphrase")));

					meeting.setAdminToken(cursor.getString(cursor.getColumnIndexOrThrow("admin_token")));
					meeting.setAdminPIN(cursor.getString(cursor.getColumnIndexOrThrow("admin_pin")));
					meeting.setAdminUrl(cursor.getString(cursor.getColumnIndexOrThrow("admin_url")));
					meeting.setAdminPassphrase(cursor.getString(cursor.getColumnIndexOrThrow("admin_passphrase")));

					// Only a stored value of exactly 1 means pinned; the write methods store 1 or
					// 0.
					meeting.setPinned(cursor.getLong(cursor.getColumnIndexOrThrow("pinned")) == 1);
					meeting.setUniqueName(cursor.getString(cursor.getColumnIndexOrThrow("unique_name")));
					
					// fill participant info
					if(cursorParticipants.moveToFirst()) {
						// loop over all participants
						do {
							if(meeting.getMeetingId().equals(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("meeting_id")))) { // collect all participants of a meeting
								// Enum.valueOf throws IllegalArgumentException if the stored role
								// string is not a MemberRole constant.
								Meeting.MemberRole role = Meeting.MemberRole.valueOf(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("role")));
								// generate a new participant
								Participant participant = new Participant(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("user_id")), role);

								// The participant that is the user also sets the meeting's own
								// member role from the same stored role string.
								if (participant.isMe()) {
									// set the own role too
									meeting.setMemberRole(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("role")));
								}

								participant.setLastName(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("last_name")));
								participant.setToken(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("token")));
								participant.setUserUrl(cursorParticipants.getString(cursorParticipants.getColumnIndexOrThrow("user_url")));

								meeting.addParticipant(participant);
							}
						} while(cursorParticipants.moveToNext());
					}

					meetings.add(meeting);
					
				} while(cursor.moveToNext()); 
			}
			cursor.close();
			cursorParticipants.close();
		}

		return meetings;
	}

	/**
	 * Write a single meeting to the store
	 */
	public static Meeting writeMeeting(Meeting meeting) {
		ClientLog.d(LOG_TAG, "writeMeeting");

		ContentValues values = new ContentValues();

		values.put("meeting_id", meeting.getMeetingId());
		values.put("last_usage_timestamp", meeting.getLastUsageTimestamp());
		values.put("pinned", meeting.isPinned() ? 1 : 0);

		values.put("start_timestamp", meeting.getStartTime());
		values.put("end_timestamp", meeting.getEndTime());

		values.put("admin_token", meeting.getAdminToken());
		values.put("admin_pin", meeting.getAdminPIN());
		values.put("admin_url", meeting.getAdminUrl());
		values.put("admin_passphrase", meeting.getAdminPassphrase());

		values.put("user_token", meeting.getUserToken());
		values.put("user_pin", meeting.getUserPIN());
		values.put("user_url", meeting.getUserUrl());
		values.put("user_passphrase", meeting.getUserPassphrase());

		values.put("unique_name", meeting.getUniqueName());

		sContentResolver.update(MainContentProvider.sMeetingsContentUri, values, "meeting_id=?", new String[] { meeting.getMeetingId() });

		// remove the old participants of this meeting from the database
		sContentResolver.delete(MainContentProvider.sMeetingParticipantsContentUri, "meeting_id=?", new String[] { meeting.getMeetingId() });

		// One ContentValues object is reused for each participant; every iteration puts the same
		// five keys again before the insert, so no value from the previous participant is left.
		ContentValues meetingParticipantData = new ContentValues();
		for(Participant participant : meeting.getParticipants()) {
			meetingParticipantData.put("meeting_id", meeting.getMeetingId());
			meetingParticipantData.put("user_id", participant.getUserId());
			meetingParticipantData.put("role", participant.getMemberRole().toString());
			// Here first_name is always stored empty and the name goes into last_name;
			// writeMeetings stores the name in both.
			meetingParticipantData.put("first_name", "");
			meetingParticipantData.put("last_name", participant.getName());

			sContentResolver.insert(MainContentProvider.sMeetingParticipantsContentUri, meetingParticipantData);
		}

		return meeting;
	}
	
	/**
	 * Write meeting information to the storage.
	 */
	public static void writeMeetings() {
		ClientLog.d(LOG_TAG, "writeMeetings size="+sMeetings.size());
	    
		List<ContentValues> cvlMeetings = new ArrayList<>();
		List<ContentValues> cvlParticipants = new ArrayList<>();

		for (Meeting meeting: sMeetings.getAsList()) {
			ContentValues cvm = new ContentValues();
			
			cvm.put("meeting_id", meeting.getMeetingId());
			cvm.put("name", meeting.getName());
			cvm.put("last_usage_timestamp", meeting.getLastUsageTimestamp());
			cvm.put("start_timestamp", meeting.getStartTime());
			cvm.put("end_timestamp", meeting.getEndTime());
			cvm.put("admin_token", meeting.getAdminToken());
			cvm.put("admin_pin", meeting.getAdminPIN());
			cvm.put("admin_url", meeting.getAdminUrl());
			cvm.put("admin_passphrase", meeting.getAdminPassphrase());
			cvm.put("user_token", meeting.getUserToken());
			cvm.put("user_pin", meeting.getUserPIN());
			cvm.put("user_url", meeting.getUserUrl());
			cvm.put("user_passphrase", meeting.getUserPassphrase());
			cvm.put("pinned", meeting.isPinned() ? 1 : 0);
			cvm.put("unique_name", meeting.getUniqueName());

			cvlMeetings.add(cvm);

			// now the participants
			for(Participant participant : meeting.getParticipants()) {
				ContentValues cvp = new ContentValues();
				cvp.put("meeting_id", meeting.getMeetingId());
				cvp.put("user_id", participant.getUserId());
				cvp.put("role", participant.getMemberRole().toString());
				cvp.put("first_name", participant.getName());
				cvp.put("last_name", participant.getName());
				cvlParticipants.add(cvp);
			}
		}

		ContentValues bulkCvMeetings[] = new ContentValues[cvlMeetings.size()];
		int i = 0;
		for (ContentValues cv: cvlMeetings) {
			bulkCvMeetings[i++] = cv;
		}

		ContentValues bulkCvParticipants[] = new ContentValues[cvlParticipants.size()];
		int j = 0;
		for (ContentValues cv: cvlParticipants) {
			bulkCvParticipants[j++] = cv;
		}
	    
		// delete all previous data
        sContentResolver.delete(MainContentProvider.sMeetingParticipantsContentUri, null, null);
		sContentResolver.delete(MainContentProvider.sMeetingsContentUri, null, null);

		// write all new data
	    int meetingsInserted = sContentResolver.bulkInsert(MainContentProvider.sMeetingsContentUri, bulkCvMeetings);
		int participantsInserted = sContentResolver.bulkInsert(MainContentProvider.sMeetingParticipantsContentUri, bulkCvParticipants);

		ClientLog.d(LOG_TAG, "writeMeetings: inserted="+meetingsInserted+ " participants="+participantsInserted);
	}

	/**
	 * Created on first access, because the constructor sets the field to null.
	 */
	public static Meetings getMeetings() {
		if (sMeetings == null ) sMeetings = new Meetings();
		return sMeetings;
	}
		
	/**
	 * Installing meetings notifies the listeners; readMeetings does not call this itself.
	 */
	public static void setMeetings(Meetings meetings) {
		sMeetings = meetings;
		onMeetingsChanged();
	}

	/**
	 * deleting all stored meetings.
	 */
	public static void deleteMeetings() {
		ClientLog.d(LOG_TAG, "deleteMeetings");
		  sContentResolver.delete(MainContentProvider.sMeetingsContentUri, null, null);
		  setMeetings(new Meetings());
	}
	
	// GSM Support
    public static GSMCalls getGSMCalls() {
        if (sGSMCalls == null )
        	sGSMCalls = new GSMCalls();
        return sGSMCalls;
    }

    public static void setGSMCalls(GSMCalls GSMCalls) {
        sGSMCalls = GSMCalls;
        onGSMCallsChanged();
    }
	
	/**
     * resetting the GSM calls in memory.
     */
    public static void deleteGSMCalls() {
        ClientLog.d(LOG_TAG, "deleteGSMCalls");
        setGSMCalls(new GSMCalls());
    }
	
	public static List<MyNumber> getMyNumberList() {
		return sMyNumberList;
	}
	
	/**
	 * Replaces the list without notifying anyone and without storing it.
	 */
	public static void setMyNumberList(List<MyNumber> numbers) {
		sMyNumberList = numbers;
	}
	
	/**
	 * Read speed dial configuration information.
	 */
	public static ArrayList<Speeddial> readSpeeddialList() {
		ClientLog.d(LOG_TAG, "readSpeeddialList");
		
		ArrayList<Speeddial> speeddialList = new ArrayList<>();
		Cursor cursor = sContentProvider.query(MainContentProvider.sSpeeddialsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readSpeeddialList got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String name   = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
					
					speeddialList.add(new Speeddial(name, number));
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}
		
		sSpeeddialList = speeddialList;
		
		return speeddialList;
	}
	
	/**
	 * Installing new queues notifies the listeners through onCallqueuesChanged.
	 */
	public static void setCallQueues(CallQueues callQueues) {
		sCallQueues = callQueues;
		onCallqueuesChanged();
	}
	
	public static CallQueues getCallQueues() {
		return sCallQueues;
	}

	public static void setUmsMessages(UmsMessages messages) {
		sUmsMessages = messages;
		onUmsChanged();
	}
	
	public static UmsMessages getUmsMessages() {
		return sUmsMessages;
	}

	/**
	 * Plain assignment with no notification; onCallLogsChanged has to be called separately if
	 * listeners must hear of it.
	 */
	public static void setCallLogs(CallLogs callLogs) {
		sCallLogs = callLogs;
	}
	
	public static CallLogs getCallLogs() {
		if (sCallLogs == null)sCallLogs= new CallLogs();
		return sCallLogs;
	}
	
	public static void setCallLogsAcd(CallLogsAcd callLogsAcd) {
		sCallLogsAcd = callLogsAcd;
	}
	
	public static CallLogsAcd getCallLogsAcd() {
		if (sCallLogsAcd == null)sCallLogsAcd = new CallLogsAcd();
		return sCallLogsAcd;
	}
	
	/**
	 * Write a call log to the database.
	 */
	public static void writeCallLog(CallLog callLog) {
		if (callLog.isLocal()) {
			// Do not write local call log to the DB.
			ClientLog.e(LOG_TAG, "writeCallLog for local call");
			return;
		}
		
		ContentValues cv = getContentValuesFromCallLog(callLog);
		sContentResolver.insert(MainContentProvider.sCallLogsContentUri, cv);
	}

	/**
	 * Write a grouped call log to the database.
	 */
	public static void writeGroupedCallLog(GroupedCallLog groupedCallLog) {
		for(CallLog c : groupedCallLog.callLogList) {
			if (c.isLocal()) {
				// Do not write local call log to the DB.
				ClientLog.e(LOG_TAG, "writeGroupedCallLog for local call");
				continue;
			}

			ContentValues cv = getContentValuesFromCallLog(c);
			sContentResolver.insert(MainContentProvider.sCallLogsContentUri, cv);
		}
    }
	
	/**
	 * Removes temporary entries from the in-memory list through its iterator, so the removal does
	 * not break the iteration. Storage is not touched.
	 */
	public static void cleanupTmpCallLogs() {
		ListIterator<CallLog> i = sCallLogs.getIterator();
		while(i.hasNext()) {
			CallLog c = i.next();
			if (c.isTmp()) i.remove();
		}
	}
	
	/**
	 * Write the call log to the database.
	 */
	public static void writeCallLogs() {
		ClientLog.d(LOG_TAG, "writeCallLogs size="+sCallLogs.size());
		
		ListIterator<CallLog> iterator = sCallLogs.getIterator();

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		while (iterator.hasNext()) {
			CallLog callLog = iterator.next();
			
			if (callLog.isLocal()) {
				// Do not write local call log to the DB.
				continue;
			}
			
			ContentValues cv = getContentValuesFromCallLog(callLog);
			cvl.add(cv);
		}
		
	   	ContentValues bulkCv[] = new ContentValues[cvl.size()];
    	int i = 0;
    	for (ContentValues cv: cvl) {
    		bulkCv[i++] = cv; 
    	}
    	
        sContentResolver.delete(MainContentProvider.sCallLogsContentUri, "deleted != 1", null);
	    int recs = sContentResolver.bulkInsert(MainContentProvider.sCallLogsContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeCallLogs inserted="+recs);
	}
	
	/**
	 * Preparing the values of a calllog to store them in the DB.
	 */
	private static ContentValues getContentValuesFromCallLog(CallLog callLog) {
		ContentValues cv = new ContentValues();
		if (callLog.id != 0) cv.put("_id", callLog.id);
		cv.put("calllogid", callLog.callLogId);
		cv.put("calltype", callLog.getCallTypeString());
		cv.put("callpartynumber", callLog.callPartyNumber);
		cv.put("callpartydialnumber", callLog.callPartyDialNumber);
		cv.put("callpartyname", callLog.callPartyName);
		cv.put("callstart", callLog.callStart);
		cv.put("duration", callLog.duration);
		cv.put("direction", callLog.getDirectionString());
		cv.put("status", callLog.status);
		cv.put("callinfo", callLog.additionalCallInfo);
		cv.put("messageid", callLog.messageId);
		cv.put("meetingid", callLog.meetingId);
		cv.put("seen", callLog.isSeen() ? 1 : 0);
		cv.put("deleted", callLog.isDeleted() ? 1 : 0);
		return cv;
	}

	/**
	 * Reads the call logs in a background thread and notifies the DataListeners when done.
	 * A still pending read is cancelled first.
	 */
	public static void readCallLogsAsync(boolean readLocal) {
		ClientLog.v(LOG_TAG, "readCallLogsAsync readLocal="+readLocal);
		if(sCallLogThread != null) {
			sCallLogThread.cancel(true);
			ClientLog.v(LOG_TAG, "readCallLogsAsync: cancel pending thread");
		}
		sCallLogThread = new CallLogThread();
		sCallLogThread.execute(readLocal);
	} 
	
	/**
	 * Runs readCallLogs off the main thread and fires onCallLogsChanged in onPostExecute, on the
	 * main thread. The Integer result is always 0 and only completes the AsyncTask signature.
	 */
	private static class CallLogThread extends AsyncTask<Boolean, Long, Integer> {	
		
		@Override
		protected Integer doInBackground(Boolean... params) {
            readCallLogs(params[0]);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			ClientLog.v(LOG_TAG, "readCallLogsAsync: onPostExecute");
			onCallLogsChanged();
		}
	}

	/**
	 * Builds a complete new CallLogs before assigning it, so sCallLogs moves from the old list to
	 * a fully sorted and grouped new one. Rows marked deleted are not loaded; their ids go to
	 * addDeleted instead. This method does not notify listeners; readCallLogsAsync does.
	 */
	public static void readCallLogs(boolean readLocal) {
		ClientLog.d(LOG_TAG, "readCallLogs: readLocal="+readLocal);
		CallLogs callLogs = new CallLogs();
		
		// Fetch call logs from the local database
		Cursor cursor = sContentProvider.query(MainContentProvider.sCallLogsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readCallLogs got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String callLogId = cursor.getString(cursor.getColumnIndexOrThrow("calllogid"));
					boolean del = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) > 0;
					if (del) {
						// Add to the list of deleted call logs so that they cannot accidentally be added again
						callLogs.addDeleted(callLogId);
					} else {
						CallLog callLog = new CallLog();

						callLog.id                 = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						callLog.callLogId          = callLogId;
						callLog.type               = CallLogs.callTypeFromString(cursor.getString(cursor.getColumnIndexOrThrow("calltype")));
						callLog.callPartyNumber    = cursor.getString(cursor.getColumnIndexOrThrow("callpartynumber"));
						callLog.callPartyDialNumber= cursor.getString(cursor.getColumnIndexOrThrow("callpartydialnumber"));
						callLog.callPartyName      = cursor.getString(cursor.getColumnIndexOrThrow("callpartyname"));
						callLog.callStart          = cursor.getLong(cursor.getColumnIndexOrThrow("callstart"));
						callLog.duration           = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
						callLog.direction          = CallLogs.callDirectionFromString(cursor.getString(cursor.getColumnIndexOrThrow("direction")));
						callLog.status             = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
						callLog.additionalCallInfo = cursor.getString(cursor.getColumnIndexOrThrow("callinfo"));
						callLog.messageId          = cursor.getString(cursor.getColumnIndexOrThrow("messageid"));
						callLog.meetingId          = cursor.getString(cursor.getColumnIndexOrThrow("meetingid"));
						boolean seen 			   = cursor.getInt(cursor.getColumnIndexOrThrow("seen")) > 0;
						callLog.markAsSeen(seen);
						callLogs.add(callLog);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		// Additionally we read from the native android call log
		if (readLocal && Permissions.canReadCallLogs()) {
			List<CallLog> localCallLog = callLogs.readLocal();
			for (CallLog callLog: localCallLog) {
				callLogs.add(callLog);
			}
		}
		
		// The list is sorted and grouped before it is installed.
		callLogs.sort();
		// Sorting happens before grouping, so the groups are built from entries already in sorted
		// order.
		callLogs.buildGroupedCallLogs(true);
		sCallLogs = callLogs;
		ClientLog.v(LOG_TAG, "readCallLogs done");	                   
	}
	
	/**
	 * Returns the first entry whose number equals the argument exactly, or null if none does.
	 */
	public static MyNumber getMyNumberFromNumber(String number) {
		for(MyNumber n : sMyNumberList) {
			if (n.getNumber().equals(number)) return n;
		}
		return null;
	}

	public static MyNumber getMyNumberFromDescription(String description) {
		for(MyNumber n : sMyNumberList) {
			if (n.getDescription().equals(description)) return n;
		}
		return null;
	}
	
	/**
	 * Changes memory only and notifies the listeners; writeSpeeddialList must be called to store
	 * the change.
	 */
	public static void addSpeeddial(Speeddial speedial) {
		sSpeeddialList.add(speedial);
		onSpeeddialChanged();
	}
	
	public static void deleteSpeeddial(Speeddial speedial) {
		sSpeeddialList.remove(speedial);
		onSpeeddialChanged();
	}
	
	public static Speeddial getSpeeddialByName(String name) {
		for(Speeddial s : sSpeeddialList) {
			if (s.getName().equals(name)) return s;
		}
		return null;
	}
	
	/**
	 * The item id is the name followed directly by the number, so "Desk" with "100" matches
	 * "Desk100". readDashboardList uses this after removing the "_S_" prefix.
	 */
	public static Speeddial getSpeeddialByItemId(String itemId) {
		for(Speeddial s : sSpeeddialList) {
			if ((s.getName() + s.getNumber()).equals(itemId)) return s;
		}
		return null;
	}

	public static void addMyNumber(MyNumber number) {
		sMyNumberList.add(number);
	}

	/**
	 * Removes only the first entry with the same description; the number is not compared and
	 * nothing is stored.
	 */
	public static void removeMyNumber(MyNumber number) {
		ListIterator<MyNumber> i = sMyNumberList.listIterator();
		while(i.hasNext()) {
			MyNumber c = i.next();
			if (c.getDescription().equals(number.getDescription())) {
				i.remove();
				break;
			}
		}
	}

	/**
	 * Assembling the MyNumber objects (phone numbers of the user) from the database.
	 */
	public static List<MyNumber> readMyNumberList() {
		ClientLog.d(LOG_TAG, "readMyNumberList");

		List<MyNumber> myNumbers = new ArrayList<>();
		// Fetch the numbers from the local database
		Cursor cursor = sContentProvider.query(MainContentProvider.sMyNumbersContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readMyNumberList got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String number      = cursor.getString(cursor.getColumnIndexOrThrow("number"));
					String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
					myNumbers.add(new MyNumber(number, description));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		sMyNumberList = myNumbers;
		return myNumbers;
	}

	/**
	 * Removing all stored phone numbers of the user.
	 */
	public static void deleteMyNumbers() {
		ClientLog.d(LOG_TAG, "deleteMyNumbers()");
		sContentResolver.delete(MainContentProvider.sMyNumbersContentUri, null, null);
		sMyNumberList = new ArrayList<>();
	}

	/**
	 * Storing the phone numbers of the user in the database.
	 */
	public static void writeMyNumberList() {
		ClientLog.d(LOG_TAG, "writeMyNumberList size="+sMyNumberList.size());

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (MyNumber myNumber: sMyNumberList) {
			ContentValues cv = new ContentValues();
			cv.put("number", myNumber.getNumber());
			cv.put("description", myNumber.getDescription());
			cvl.add(cv);
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv;
		}

		sContentResolver.delete(MainContentProvider.sMyNumbersContentUri, null, null);
		int recs = sContentResolver.bulkInsert(MainContentProvider.sMyNumbersContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeMyNumbers inserted="+recs);
	}

	/**
	 * Storing the speed dials of the user in the database.
	 */
	public static void writeSpeeddialList() {
		ClientLog.d(LOG_TAG, "writeSpeedDialList size="+sSpeeddialList.size());

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (Speeddial speeddial: sSpeeddialList) {
			ContentValues cv = new ContentValues();
			cv.put("name", speeddial.getName());
			cv.put("number", speeddial.getNumber());
			cvl.add(cv);
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv;
		}

		sContentResolver.delete(MainContentProvider.sSpeeddialsContentUri, null, null);
		int recs = sContentResolver.bulkInsert(MainContentProvider.sSpeeddialsContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeSpeeddials inserted="+recs);
	}
	
	/**
	 * Returns the named dashboard's items and creates and registers the dashboard if it does not
	 * exist yet. An add item is appended only if the dashboard has none, so repeated calls add at
	 * most one.
	 */
	public static List<DashboardItem> getDashboardList(String dashboardName) {
		Dashboard dashboard = Data.getDashboard(dashboardName);
		if (dashboard == null) {
			dashboard = new Dashboard(dashboardName);
			addDashboard(dashboard);
		}
		if (!dashboard.containsAddItem()) {
			DashboardItemAdd addItem = new DashboardItemAdd();
			addItem.setDashboardName(dashboardName);
			dashboard.addItem(addItem);
		}
		return dashboard.getItems();
	}
	
	/**
	 * Concatenates the items of all dashboards into a new list, in dashboard order and then item
	 * order.
	 */
	public static List<DashboardItem> getDashboardList() {
		List<DashboardItem> contactList = new ArrayList<DashboardItem>();
		for (Dashboard dashboard: sDashboardList) {
			contactList.addAll(dashboard.getItems());
		}
		return contactList;
	}
	
	public static Dashboard getDashboard(String dashboardName) {
		for (Dashboard dashboard: sDashboardList) {
			if (dashboard.getName().equals(dashboardName)) return dashboard;
		}
		return null;
	}
	
	public static void addDashboard(Dashboard dashboard) {
		sDashboardList.add(dashboard);
	}
	
	/**
	 * Removes the first dashboard whose name equals the argument; any later dashboard with the
	 * same name stays.
	 */
	public static void removeDashboard(String id) {
		ListIterator<Dashboard> i = sDashboardList.listIterator();
		while(i.hasNext()) {
			Dashboard c = i.next();
			if (c.getName().equals(id)) {
				i.remove();
				break;
			}
		}
	}
	
	/**
	 * Creates and registers the item's dashboard on demand, so items can be added without setting
	 * up dashboards first.
	 */
	public static void addDashboardItem(DashboardItem item) {
		Dashboard dashboard = Data.getDashboard(item.getDashboardName());
		if (dashboard == null) {
			dashboard = new Dashboard(item.getDashboardName());
			addDashboard(dashboard);
		}
		dashboard.addItem(item);
	}
	
	public static void addDashboard(String dashboardName, List<DashboardItem> itemList) {
		Dashboard dashboard = Data.getDashboard(dashboardName);
		if (dashboard == null) {
			dashboard = new Dashboard(dashboardName);
			addDashboard(dashboard);
		}
		dashboard.addItems(itemList);
	}
	
	/**
	 * Read dashboard related information from the database.
	 */
	public static void readDashboardList() {
		ClientLog.d(LOG_TAG, "readDashboardList");
		
		List<DashboardItem> itemList = new ArrayList<DashboardItem>();
		// Rows arrive ordered by position across all dashboards; grouping them by dashboard name
		// afterwards restores each dashboard's own order.
		Cursor cursor = sContentProvider.query(MainContentProvider.sDashboardsContentUri, null, null, null, "position ASC");
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readDashboardList got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String itemId      = cursor.getString(cursor.getColumnIndexOrThrow("item"));
					String dashboardId = cursor.getString(cursor.getColumnIndexOrThrow("dashboard"));
					int position       = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
					
					if (itemId.startsWith("_C_")) {
						Contact contact = Data.getAddressBook().getContactByBookId(itemId.substring(3));
						if (contact != null) {
							itemList.add(new DashboardItemContact(dashboardId, contact));
						}
					} else if (itemId.startsWith("_S_")) {
						Speeddial speedial = Data.getSpeeddialByItemId(itemId.substring(3));
						if (speedial != null) {
							itemList.add(new DashboardItemSpeeddial(dashboardId, speedial));
						}
					}
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}
		
		// Create the dashboards from the information read from the database
		sDashboardList = new ArrayList<Dashboard>();
		for (DashboardItem item: itemList) {
			addDashboardItem(item);
		}
	}
	
	/**
	 * Writing dashboard related information to the database
	 */
	public static void writeDashboardList() {
		ClientLog.d(LOG_TAG, "writeDashboardList");

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (Dashboard dashboard: sDashboardList) {
			// positions are counted per dashboard
			int position = 0;
			for(DashboardItem item : dashboard.getItems()) {
				ContentValues cv = new ContentValues();
				cv.put("item", item.getItemId());
				cv.put("dashboard", item.getDashboardName());
				cv.put("position", position++);
				cvl.add(cv);
			}
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv; 
		}

		sContentResolver.delete(MainContentProvider.sDashboardsContentUri, null, null);
		int recs = sContentResolver.bulkInsert(MainContentProvider.sDashboardsContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeDashboards inserted="+recs);
	}

	/**
	 * Installs a new address book but keeps the previous book's local address book, and its
	 * favorite list when that list is not empty. The LDAP book is set again from the new book
	 * itself. Listeners are notified once everything is in place.
	 */
	public static void setAddressBook(AddressBook ab) {
		ClientLog.i(LOG_TAG, "setAddressBook");
		AddressBookLocal savedAddressBookLocal = null;
		List<Favorite> savedFavoriteList = new ArrayList<Favorite>();
		if (sAddressBook != null) {
			savedAddressBookLocal = sAddressBook.getAddressBookLocal();
			savedFavoriteList = sAddressBook.favoriteList;
		}
		sAddressBook = ab;
		sAddressBook.setAddressBookLocal(savedAddressBookLocal);
		sAddressBook.setAddressBookLdap(ab.getAddressBookLdap());
		if (savedFavoriteList.size() > 0)
			sAddressBook.favoriteList = savedFavoriteList;
		onAddressBookChanged();
	}
	
	/**
	 * States with an empty activity are rejected with a log. An existing activity has its value
	 * replaced while keeping its place in the map's order.
	 */
	public static void addRichPresenceState(RichPresenceState richPresenceState) {
		if (richPresenceState.activity.length() == 0) {
			ClientLog.e(LOG_TAG, "addRichPresenceState without activity set");
			return;
		}
		sRichPresenceStates.put(richPresenceState.activity, richPresenceState);
	}
	
	/**
	 * This removes all states which are not marked as available.
	 */
	public static void consolidateRichPresenceStates() {
		if (sRichPresenceStates == null) return;
		
		Iterator<Map.Entry<String, RichPresenceState>> iterator = sRichPresenceStates.entrySet().iterator();
		while (iterator.hasNext()) {
			RichPresenceState value = iterator.next().getValue();
			if (!value.isAvailable) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Returns the rich presence state for the given activity, or null if it is not available.
	 */
	public static RichPresenceState getRichPresenceState(String activity) {
		RichPresenceState state = sRichPresenceStates.get(activity);
		if ((state != null) && !state.isAvailable) {
			return null;
		}
		if(activity.equals("BUSY")) {
			state = new RichPresenceState("BUSY");
		}
		if(activity.equals("TEAMS")) {
			state = new RichPresenceState("TEAMS");
			String cfuTarget = UserInfo.getTeamsPresenceCFUTarget();
			state.cfuIsActive = !cfuTarget.isEmpty();
			state.cfuTarget = cfuTarget;
		}
		return state;
	}
	
	/**
	 * A third-party activity whose enhanced activity is IN_A_CALL or PRESENTING maps to a plain
	 * new "TEAMS" state, without the forwarding fields that getRichPresenceState fills in.
	 * Everything else is looked up by the basic activity.
	 */
	public static RichPresenceState getRichPresenceStateEnhanced(PresenceInfo presenceInfo) {
		String[] enhancedStates = {"IN_A_CALL", "PRESENTING"};
		if(presenceInfo.isThirdPartyActivity() && Arrays.asList(enhancedStates).contains(presenceInfo.getEnhancedActivity()))
			return new RichPresenceState("TEAMS");
		return getRichPresenceState(presenceInfo.activity);
	}
	
	/**
	 * setting the current presence information
	 */
	public static void setPresenceInfo(PresenceInfo presenceInfo) {
		sPresenceInfo = presenceInfo;
	}
	
	/**
	 * Each notifier copies the listener values into a new list first, so a listener that registers
	 * or removes one during its callback does not affect the current pass.
	 */
	public static void userPresenceChanged(String userId) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onUserPresenceChange(userId);
		}
	}
	
	public static void ownPresenceChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onOwnPresenceChange();
		}
	}
	
	public static void onAddressBookChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onAddressBookChange(sAddressBook);
		}
	}

    public static void onAddressBookLdapChanged() {
        List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());

        ListIterator<DataListener> iterator = listenerList.listIterator();
        while (iterator.hasNext()) {
            DataListener changeContact = iterator.next();
            changeContact.onAddressBookLdapChange(sAddressBook.getAddressBookLdap());
        }
    }
	
	/**
	 * After notifying, it logs an error if a favorites group exists and its sort index is not 1;
	 * nothing is corrected.
	 */
	public static void onContactGroupsChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onContactGroupsChange();
		}
		if (getContactGroups().getFavoritesGroup() != null) {
			if (getContactGroups().getFavoritesGroup().getSortIndex() != 1) {
				ClientLog.e(LOG_TAG, "MAWI: fav sort index unexpected!");
			}
		}
	}
	
	public static void onContactGroupChanged(ContactGroup contactGroup) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onContactGroupChange(contactGroup);
		}
	}

	public static void onContactGroupOrderChanged(ContactGroup contactGroup) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());

		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onContactGroupOrderChange(contactGroup);
		}
	}
	
	// Called when the user changed her own address book entry
	public static void onOwnAddressBookEntryChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onOwnAddressBookEntryChange();
		}
	}
	
	/**
	 * Call log listeners get both the change and the seen-state callback, so a full reload also
	 * refreshes seen counters.
	 */
	public static void onCallLogsChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onCallLogsChange();
			changeContact.onCallLogsSeenChange();

		}
	}
	
	/**
	 * Same pair of callbacks as onCallLogsChanged, for the ACD call logs.
	 */
	public static void onCallLogsAcdChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onCallLogsAcdChange();
			changeContact.onCallLogsAcdSeenChange();
		}
	}

	/**
	 * Sends only the seen-state callback, for changes where the list itself is unchanged.
	 */
	public static void onCallLogsSeenChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());

		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onCallLogsSeenChange();
		}
	}

	public static void onUmsChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onUmsChange();
		}
	}

	public static void onCallqueuesChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onCallqueuesChange();
		}
	}
	
	public static void onMeetingsChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onMeetingsChange();
		}
	}

	public static void onMeetingChanged(Meeting meeting) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onMeetingChange(meeting);
		}
	}

	public static void onConferenceChanged(Conference conference) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onConferenceChange(conference);
		}
	}

	public static void onConferenceParticipantChanged(Conference conference, String participantId) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onConferenceParticipantChange(conference, participantId);
		}
	}

	public static void onGSMCallsChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onGSMCallsChange();
		}
	}
	
	public static void onFunctionKeysChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onFunctionKeysChange();
		}
	}

	public static void onChatsChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onChatsChange();
		}
	}

	public static void onChatChanged(Chat chat) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onChatChange(chat);
		}
	}

	public static void onChatElementChanged(Chat chat, ChatMessage chatMessage) {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onChatElementChange(chat, chatMessage);
		}
	}

	public static void onChatPeersChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onChatPeersChange();
		}
	}

	public static void onSpeeddialChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onSpeeddialChange();
		}
	}
	public static void onDevicesChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeContact = iterator.next();
			changeContact.onDevicesChange();
		}
	}
	public static void onFeaturesChanged() {
		List<DataListener> listenerList = new ArrayList<DataListener>(sListenerList.values());
		
		ListIterator<DataListener> iterator = listenerList.listIterator();
		while(iterator.hasNext()) {
			DataListener changeListener = iterator.next();
			changeListener.onFeaturesChange();
		}
	}
	
	/**
	 * write favorite list to the database
	 */
	public static void writeFavorites() {
		ClientLog.d(LOG_TAG, "writeFavorites size="+sAddressBook.favoriteList.size());

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		for (Favorite favorite: sAddressBook.favoriteList) {
			ContentValues cv = new ContentValues();
			if (favorite.id != 0) cv.put("_id", favorite.id); 
			cv.put("bookid", favorite.bookId); 
			cv.put("booktype", favorite.isLocal() ? "LOCAL" : "SERVER"); 
			cv.put("favnumber", favorite.getFavNumber());
			cvl.add(cv);
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv; 
		}
        sContentResolver.delete(MainContentProvider.sFavoritesContentUri, null, null);
        int recs = sContentResolver.bulkInsert(MainContentProvider.sFavoritesContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeFavorites inserted="+recs);
	}

	/**
	 * removing all favorites from the local AddressBook 
	 * and from the database
	 */
	public static void deleteFavorites() {
		ClientLog.d(LOG_TAG, "deleteFavorites");

		sContentResolver.delete(MainContentProvider.sFavoritesContentUri, null, null);
		sAddressBook.deleteFavorites();
	}

	/**
	 * removing single favorite from the database
	 */
	public static void deleteFavorite(Favorite favorite) {

		sContentResolver.delete(MainContentProvider.sFavoritesContentUri, "_id="+favorite.id, null);
	}

	/**
	 * Clears the contacts, numbers and favorites tables and installs a new empty AddressBook
	 * directly. Unlike setAddressBook, it keeps no local book or favorites and notifies nobody.
	 */
	public static void deleteAddressBook() {
		ClientLog.d(LOG_TAG, "deleteAddressBook");

		sContentResolver.delete(MainContentProvider.sContactsContentUri, null, null);
		sContentResolver.delete(MainContentProvider.sNumbersContentUri, null, null);
		sContentResolver.delete(MainContentProvider.sFavoritesContentUri, null, null);
		sAddressBook = new AddressBook();
	}

	/**
	 * Wipes the contacts and numbers from the database.
	 * This does not touch the in-memory data.
	 */
	public static void deleteAddressBookDatabase() {
		ClientLog.d(LOG_TAG, "deleteAddressBook");

		sContentResolver.delete(MainContentProvider.sContactsContentUri, null, null);
		sContentResolver.delete(MainContentProvider.sNumbersContentUri, null, null);
	}
	
	/**
	 * Deletes every call log row, including the rows marked deleted that writeCallLogs keeps, and
	 * resets the in-memory list.
	 */
	public static void deleteCallLogs() {
		ClientLog.d(LOG_TAG, "deleteCallLogs()");
		sContentResolver.delete(MainContentProvider.sCallLogsContentUri, null, null);
		sCallLogs = new CallLogs();		
	}
	
	/**
	 * Reading announcements from the DB.
	 */
	public static AnnouncementList readAnnouncements() {
		ClientLog.d(LOG_TAG, "readAnnouncements");
		
		AnnouncementList announcementList = new AnnouncementList();
		Cursor cursor = sContentProvider.query(MainContentProvider.sAnnouncementsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readAnnouncements got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					Announcement announcement = new Announcement();
					
					announcement.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					announcement.setAnnouncementId(cursor.getString(cursor.getColumnIndexOrThrow("announcementid")));
					announcement.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
					announcement.setDomainId(cursor.getString(cursor.getColumnIndexOrThrow("domainid")));
					announcement.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
					announcement.setFilename(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
					announcement.setVisible((cursor.getInt(cursor.getColumnIndexOrThrow("visible")) > 0));
					announcementList.add(announcement);
					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		sAnnouncementList = announcementList;
		return announcementList;
	}
	
	public static AnnouncementList getAnnouncementList() {
		return sAnnouncementList;
	}
	
	public static void setAnnouncementList(AnnouncementList announcementList) {
		sAnnouncementList = announcementList;
	}
	
	
	/**
	 * Write the announcements to the storage.
	 */
	public static void writeAnnouncementList() {
		ClientLog.d(LOG_TAG, "writeAnnoucenementList size="+sAnnouncementList.size());
		Iterator<Announcement> iterator = sAnnouncementList.getIterator();

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		while (iterator.hasNext()) {
			Announcement announcement = iterator.next();

			ContentValues cv = new ContentValues();
			if (announcement.getId() != 0) cv.put("_id", announcement.getId());
			cv.put("announcementid", announcement.getAnnouncementId());
			cv.put("type", announcement.getType());
			cv.put("domainid", announcement.getDomainId());
			cv.put("description", announcement.getDescription());
			cv.put("filename", announcement.getFilename());
			cv.put("visible", announcement.isVisible() ? 1 : 0);

			cvl.add(cv);
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv;
		}

		sContentResolver.delete(MainContentProvider.sAnnouncementsContentUri, null, null);
		int recs = sContentResolver.bulkInsert(MainContentProvider.sAnnouncementsContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeAnnouncements inserted="+recs);

	}
	
	/**
	 * Clears the in-memory announcements and writes the empty list.
	 */
	public static void deleteAnnouncements() {
		ClientLog.d(LOG_TAG, "deleteAddressBook");

		sAnnouncementList = new AnnouncementList();
		writeAnnouncementList();
	}

	/**
	 * reading RPSs from DB
	 */
	public static void readRichPresenceStates() {
		ClientLog.d(LOG_TAG, "readRichPresenceStates");

		sRichPresenceStates = new LinkedHashMap<String, RichPresenceState>();
		
		Cursor cursor = sContentProvider.query(MainContentProvider.sRichPresenceContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readReachPresenceStates got "+cursor.getCount()+"entries");
			if (cursor.moveToFirst()) {
				do {
					String activity = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
					RichPresenceState rps = new RichPresenceState(activity);

					rps.activity = activity;
					rps.isAvailable = cursor.getString(cursor.getColumnIndexOrThrow("isavailable")).equals("true");
					rps.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
					rps.cfuTarget = cursor.getString(cursor.getColumnIndexOrThrow("cfutarget"));
					rps.cfuIsActive = cursor.getString(cursor.getColumnIndexOrThrow("cfuisactive")).equals("true");
					rps.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
					rps.setRefActivity(cursor.getString(cursor.getColumnIndexOrThrow("refactivity")));
					
					addRichPresenceState(rps);
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}
	}
	
	/**
	 * Writing the RPS to the database. Do not run this from a DataListener.onRichPresenceListChange() 
	 * handler because this sends notifications to those DataListeners!
	 */
	public static void writeRichPresenceStates() {
		ClientLog.d(LOG_TAG, "writeRichPresenceStates size="+sRichPresenceStates.size());

		List<ContentValues> cvl = new ArrayList<ContentValues>();
		
	    sContentResolver.delete(MainContentProvider.sRichPresenceContentUri, null, null);
	    int recs = 0;
		for (Map.Entry<String, RichPresenceState> entry: sRichPresenceStates.entrySet()) {
			RichPresenceState rps = entry.getValue();
			
			ContentValues cv = new ContentValues();
			cv.put("activity", rps.activity);
			cv.put("isavailable", rps.isAvailable ? "true" : "false");
			cv.put("refactivity", rps.getRefActivity());
			cv.put("label", rps.label);
			cv.put("cfutarget", rps.cfuTarget);
			cv.put("cfuisactive", rps.cfuIsActive ? "true" : "false");
			cv.put("duration", rps.duration);
			
			sContentResolver.insert(MainContentProvider.sRichPresenceContentUri, cv);
			recs++;
		}
	
		ClientLog.d(LOG_TAG, "writeRichPresenceStates inserted="+recs);
		
		for (Map.Entry<String, DataListener> entry: sListenerList.entrySet()) {
			DataListener dl = entry.getValue();
			dl.onRichPresenceListChange();
		}
	}
	
	/**
	 * Deleting RPSs from the in memory data - not from the database!
	 */
	public static void deleteRichPresenceStates() {
		sRichPresenceStates = new LinkedHashMap<String, RichPresenceState>();
	}
	
	public static int countRichPresenceStates() {
		return sRichPresenceStates.size();
	}
	
	public static ArrayList<RichPresenceState> getRichPresenceStatesList() {
		return new ArrayList<RichPresenceState>(sRichPresenceStates.values());
	}
	
	/**
	 * Marks all RPSs as not available.
	 */
	public static void invalidateRichPresenceStates() {
		for (Map.Entry<String, RichPresenceState> entry: sRichPresenceStates.entrySet()) {
			RichPresenceState value = entry.getValue();
			value.isAvailable = false;
		}
	}

	/**
	 * Read chat messages from the database
	 */
	public static Chats readChats() {
		sChats = new Chats();

		sChatPeers.read();
		readChatRooms();
		readChatMessages();

		return sChats;
	}

	/**
	 * Delete the chats from both the memory as well as from the chat DB.
	 */
	public static void deleteChats() {
		sChats = new Chats();
		sChatPeers = new ChatPeers();
		getChatDatabase().close();
		sAppContext.deleteDatabase("chat.db");
	}

	/**
	 * storing the chats
	 */
	public static void setChats(Chats chats) {
		// Installing new chats notifies the listeners; readChats assigns the field directly and
		// does not.
		sChats = chats;
		onChatsChanged();
	}

	public static Chats getChats() {
		return sChats;
	}

	public static ChatPeers getChatPeers() {
		return sChatPeers;
	}

	public static void setChatPeers(ChatPeers chatPeers) {
		sChatPeers = chatPeers;
		onChatPeersChanged();
	}
	
	public static void migrateFromOld() {
		ClientLog.d(LOG_TAG, "migrateFromOld");
		Migration.start2(sAppContext);
	}
	
	public static void migrateFromNew() {
		ClientLog.d(LOG_TAG, "migrateFromNew");
        Update.start(sAppContext);
	}
	
	public static Context getContext() {
		return sAppContext;
	}

	public static ContactImageCache getContactImageStore() {
		return sContactImageCache;
	}
	
	public static FaxFileCache getFaxStore() {
		return sFaxFileCache;
	}
	
	public static RecordingFileCache getRecordingStore() {
		return sRecordingFileCache;
	}
	
	public static VoicemailFileCache getVoicemailStore() {
		return sVoicemailFileCache;
	}
	
	/**
	 * Returns null when the book id has no entry or a zero timestamp. Otherwise it builds a new
	 * ContactImage that carries only the book id and the retrieval time.
	 */
	protected static ContactImage getContactImage(String bookId) {
		long retrievedOn = sContactImageRetrievedOnMap.containsKey(bookId) ? sContactImageRetrievedOnMap.get(bookId) : 0;
		if (retrievedOn == 0) return null;
		ContactImage contactImage = new ContactImage();
		contactImage.bookId = bookId;
		contactImage.retrievedOn = retrievedOn;
		return contactImage;
	}
	
	/**
	 * Updates the map, then rewrites the whole contact image table from it.
	 */
	protected static void addContactImage(ContactImage contactImage) {
		sContactImageRetrievedOnMap.put(contactImage.bookId, contactImage.retrievedOn);
		writeContactImages();
	}

	/**
	 * Inserts a single row, including the image's _id, without touching the map.
	 */
	protected static void writeContactImage(ContactImage contactImage) {
		ContentValues cv = new ContentValues();
		cv.put("_id", contactImage.id);
		cv.put("bookid", contactImage.bookId);
		cv.put("retrievedon", contactImage.retrievedOn);
		sContentResolver.insert(MainContentProvider.sContactImagesContentUri, cv);
	}

	/**
	 * Clears the map before reading. If a book id appears in several rows, the last row read wins.
	 */
	public static void readContactImages() {
		ClientLog.d(LOG_TAG, "readContactImages");
		
		sContactImageRetrievedOnMap.clear();
		Cursor cursor = sContentProvider.query(MainContentProvider.sContactImagesContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "readContactImages got "+cursor.getCount()+" entries");
			if (cursor.moveToFirst()) {
				do {
					String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookid"));
					long retrievedOn = cursor.getLong(cursor.getColumnIndexOrThrow("retrievedon"));
					sContactImageRetrievedOnMap.put(bookId, retrievedOn);
				} while(cursor.moveToNext()); 
			}
			cursor.close();
		}
	}

	/**
	 * Replaces the table with one row per map entry; no _id is written.
	 */
	public static void writeContactImages() {
		ClientLog.d(LOG_TAG, "writeContactImages size="+sContactImageRetrievedOnMap.size());
		List<ContentValues> cvl = new ArrayList<ContentValues>();

		for (Map.Entry<String, Long> entry: sContactImageRetrievedOnMap.entrySet()) {
			ContentValues cv = new ContentValues();
			cv.put("bookid", entry.getKey());
			cv.put("retrievedon", entry.getValue());
			cvl.add(cv);
		}

		ContentValues bulkCv[] = new ContentValues[cvl.size()];
		int i = 0;
		for (ContentValues cv: cvl) {
			bulkCv[i++] = cv; 
		}

		sContentResolver.delete(MainContentProvider.sContactImagesContentUri, null, null);
		int recs = sContentResolver.bulkInsert(MainContentProvider.sContactImagesContentUri, bulkCv);
		ClientLog.d(LOG_TAG, "writeContactImages inserted="+recs);
	}

	/**
	 * Only the in-memory map is reset; stored rows remain.
	 */
	public static void deleteContactImages() {
		sContactImageRetrievedOnMap = new HashMap<String, Long>();
	}

	public static void stopPendingOperations() {
		ClientLog.d(LOG_TAG, "stopPendingOperations");
		if (sAddressBook != null) sAddressBook.stopPendingOperations();
	}

	public static void deleteChatRooms() {
		getChatDatabase().chatRoomDao().deleteAll();
	}
	
	/**
	 * Turns each stored room into a MucChat. Its Contact is made from the room's name and jabber
	 * id, and its members and roles come from the member rows for that room.
	 */
	private static void readChatRooms() {
		ChatDatabase chatDatabase = Databases.getChatDatabase();
		List<ChatRoomEntity> chatRoomEntities = chatDatabase.chatRoomDao().getAll();
		for(ChatRoomEntity chatRoomEntity : chatRoomEntities) {
			Contact contact = new Contact(chatRoomEntity.getName(), chatRoomEntity.getJabberId());
			ChatRoom chatRoom = new ChatRoom(chatRoomEntity.getJabberId(), chatRoomEntity.getName(), chatRoomEntity.getCreated());
			List<ChatRoomMemberEntity> chatRoomMemberEntities = chatDatabase.chatRoomMemberDao().getForRoomJabberId(chatRoom.getJabberId());
			for (ChatRoomMemberEntity chatRoomMemberEntity : chatRoomMemberEntities) {
				chatRoom.addMember(chatRoomMemberEntity.getUserJabberId(), chatRoomMemberEntity.getRole());
			}
			MucChat mucChat = new MucChat(contact, chatRoom);
			getChats().add(mucChat);		
		}
	}

	/**
	 * Decides which chat each stored message belongs to. Group types and messages sent by the user
	 * go to the "to" id; messages sent to the user, or with no "to" id, go to the "from" id. Any
	 * other message is skipped. For example, a message from peer P to the user lands in chat P.
	 */
	private static void readChatMessages() {
		ChatDatabase chatDatabase = Databases.getChatDatabase();
		List<ChatMessageEntity> chatMessageEntities = chatDatabase.chatMessageDao().getAll();
		for(ChatMessageEntity chatMessageEntity : chatMessageEntities) {
			Chat chat = null;
			String chatJabberId = null;
			String from = chatMessageEntity.getFrom();
			String to = chatMessageEntity.getTo();

			ChatMessage.Type type = chatMessageEntity.getType();
			if (type == ChatMessage.Type.GROUP_MESSAGE || type == ChatMessage.Type.GROUP_FILE	|| type == ChatMessage.Type.GROUP_STATUS || (from != null && from.equals(UserInfo.getJabberId())))
				chatJabberId = to;
			else if (to == null || to.equals(UserInfo.getJabberId()))
				chatJabberId = from;

			if (chatJabberId != null) {
				// An existing chat is used when there is one. Otherwise a direct chat is created
				// only if the address book has a contact with that jabber id, and the message is
				// dropped if it has none.
				chat = Data.getChats().getByJabberId(chatJabberId);
				if (chat == null) {
					Contact contact = Data.getAddressBook().getContactByJabberId(chatJabberId);
					if (contact != null) {
						chat = new Chat(contact);
						Data.getChats().add(chat);
					}
				}
				if (chat != null) {
					switch(chatMessageEntity.getType()) {
						case SUBSCRIBE_RECEIVED:
						case SUBSCRIBE_SENT: {
							ChatMessageSubscriptionStatus chatMessageSubscriptionStatus = new ChatMessageSubscriptionStatus(chatMessageEntity.getId(), chatMessageEntity.getFrom(), chatMessageEntity.getTo(), chatMessageEntity.getType());
							chatMessageSubscriptionStatus.setTimestamp(chatMessageEntity.getTimestamp());
							chat.addMessage(chatMessageSubscriptionStatus);
							break;
						}
						// A file message is kept only if its file row exists. The preview and the
						// file are attached only if they exist on disk in the cache for this
						// chat's jabber id.
						case FILE:
						case GROUP_FILE: {
							ChatFileEntity chatFileEntity = chatDatabase.chatFileDao().getByMessageId(chatMessageEntity.getId());
							if (chatFileEntity != null) {
								ChatMessageFile chatMessageFile = new ChatMessageFile(chatMessageEntity.getId(), chatMessageEntity.getFrom(), chatMessageEntity.getTo(), chatFileEntity.getFilename(), chatFileEntity.getContentType(), chatFileEntity.getSize(), chatFileEntity.getKey(), (type == ChatMessage.Type.GROUP_FILE));
								chatMessageFile.setState(chatMessageEntity.getState());
								chatMessageFile.setTimestamp(chatMessageEntity.getTimestamp());
								InstantMessagingFileCache instantMessagingFileCache = new InstantMessagingFileCache(MobileClientApp.getInstance(), chatJabberId);
								File previewFile = instantMessagingFileCache.getPreviewFile(chatFileEntity.getKey(), chatFileEntity.getFilename());
								if (previewFile.exists()) chatMessageFile.setPreviewFile(previewFile);
								File file = instantMessagingFileCache.getFile(chatFileEntity.getKey(), chatFileEntity.getFilename());
								if (file.exists()) chatMessageFile.setFile(file);
								chat.addMessage(chatMessageFile);
							}
							break;
						}
						// A group status message is kept only if its status row exists, and it
						// takes its id from that row rather than from the message row.
						case GROUP_STATUS: {
							ChatGroupStatusEntity chatGroupStatusEntity = chatDatabase.chatGroupStatusDao().getByMessageId(chatMessageEntity.getId());
							if (chatGroupStatusEntity != null) {
								ChatMessageGroupStatus chatMessageChatRoomStatus = new ChatMessageGroupStatus(chatGroupStatusEntity.getId(), chatMessageEntity.getFrom(), chatMessageEntity.getTo(), chatGroupStatusEntity.getJid(), chatGroupStatusEntity.getMode(), chatGroupStatusEntity.getName());
								chatMessageChatRoomStatus.setTimestamp(chatMessageEntity.getTimestamp());
								chat.addMessage(chatMessageChatRoomStatus);
							}
							break;
						}
						// Every other type becomes a plain message with its body, state, type and
						// timestamp.
						default: {
							ChatMessage chatMessage = new ChatMessage(chatMessageEntity.getId(), chatMessageEntity.getFrom(), chatMessageEntity.getTo());
							chatMessage.setBody(chatMessageEntity.getBody());
							chatMessage.setState(chatMessageEntity.getState());
							chatMessage.setType(chatMessageEntity.getType());
							chatMessage.setTimestamp(chatMessageEntity.getTimestamp());
							chat.addMessage(chatMessage);
						}
					}
				}
			}
		}		

		// A second pass applies the read and dismissal timestamps once all chats exist. For group
		// chats, a member entry sets that member's received confirmation under its node plus "@"
		// plus the IM domain, and any other entry sets the user's sent and dismissed times. Direct
		// chats get all three timestamps.
		List<ChatEntity> chatEntities = chatDatabase.chatDao().getAll();
		for (ChatEntity chatEntity : chatEntities) {
			Chat chat = Data.getChats().getByJabberId(chatEntity.getChatJabberId());
			if (chat == null)
				ClientLog.e(LOG_TAG, "found no chat for chatEntity: jabberId=" + chatEntity.getJabberId());
			else {
				if (chat.isGroupChat()) {
					MucChat mucChat = (MucChat)chat;
					if (chatEntity.isGroupMember())
						mucChat.setLastReadConfirmationReceived(chatEntity.getChatRoomMemberNode() + "@" + ServerInfo.getIMDomain(), chatEntity.getLastReadConfirmationReceived().getTime());
					else {
						chat.setLastReadConfirmationSent(chatEntity.getLastReadConfirmationSent().getTime());
						chat.setNotificationDismissed(chatEntity.getNotificationDismissed().getTime());
					}
				}
				else {
					chat.setLastReadConfirmationReceived(chatEntity.getLastReadConfirmationReceived().getTime());
					chat.setLastReadConfirmationSent(chatEntity.getLastReadConfirmationSent().getTime());
					chat.setNotificationDismissed(chatEntity.getNotificationDismissed().getTime());
				}
			}
		}
	}
}
