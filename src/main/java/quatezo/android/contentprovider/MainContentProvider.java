/*
 * Exposes the app's SQLite user database (user.db, opened through UserDatabase) as a content
 * provider, with one URI per table under an authority read from a string resource. onCreate must
 * run first: it fills the public static content URIs, the UriMatcher and two parallel lists that
 * map each matcher code, as a string, to its table name, and it opens the database. query, insert,
 * bulkInsert, delete and update look the matched code up in those lists to run plain single-table
 * SQL. Other codes go to per-code special cases: the contacts/numbers join, the rich-presence
 * upsert and typed contact batches. Write methods notify the content resolver on the request URI
 * unless they throw first, and query cursors watch that URI, so observers reload after changes.
 */
package quatezo.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.database.UserDatabase;
import quatezo.android.datamodel.Data;

public class MainContentProvider extends ContentProvider
{
	/**
	 * AUTHORITY for our sql provider.
	 */
	private static final String AUTHORITY =
			MobileClientApp.getInstance().getString(R.string.content_provider);
	final static String LOG_TAG = "MainContentProvider";
	/**
	 * Content URI for address book
	 */
	public static Uri sAddressBookContentUri;
	/**
	 * Content URI for the contacts table
	 */
	public static Uri sContactsContentUri;
	/**
	 * Content URI for the favorites table
	 */
	public static Uri sFavoritesContentUri;
	/**
	 * Content URI for the contact_images table
	 */
	public static Uri sContactImagesContentUri;
	/**
	 * Content URI for my Numbers
	 */
	public static Uri sMyNumbersContentUri;
	/**
	 * Content URI for all numbers
	 */
	public static Uri sNumbersContentUri;
	/**
	 * Content URI for features
	 */
	public static Uri sFeaturesContentUri;
	/**
	 * Content URI for my devices
	 */
	public static Uri sDevicesContentUri;
	/**
	 * Content URI for contact groups
	 */
	public static Uri sContactGroupsContentUri;
	/**
	 * Content URI for assignment of contacts to groups
	 */
	public static Uri sContactGroupAssignmentsContentUri;
	/**
	 * Content URI for codecs
	 */
	public static Uri sCodecsContentUri;
	/**
	 * Content URI for function keys
	 */
	public static Uri sFunctionKeysContentUri;
	/**
	 * Content URI for all meetings
	 */
	public static Uri sMeetingsContentUri;
	/**
	 * Content URI for all participant assignments to meeting
	 */
	public static Uri sMeetingParticipantsContentUri;
	/**
	 * Content URI for announcements
	 */
	public static Uri sAnnouncementsContentUri;
	/**
	 * Content URI for richpresence updates
	 */
	public static Uri sRichPresenceContentUri;
	/**
	 * Content URI for call logs
	 */
	public static Uri sCallLogsContentUri;
	/**
	 * Content URI for call logs acd
	 */
	public static Uri sCallLogsAcdContentUri;
	/**
	 * Content URI for ums
	 */
	public static Uri sUmsContentUri;
	/**
	 * Content URI for callqueue
	 */
	public static Uri sCallqueuesContentUri;
	/**
	 * Content URI for speed dials
	 */
	public static Uri sSpeeddialsContentUri;
	/**
	 * Content URI for dashboards
	 */
	public static Uri sDashboardsContentUri;

	/**
	 * URI matcher
	 */
	private static UriMatcher sURIMatcher;

	//URIMATCHER
	private final static int CONTACTS = 100;
	/**
	 * Matcher codes serve only as distinct keys: each is turned into a string and searched in
	 * sURIMatcherTableCodes, so any new code must differ from all others.
	 */
	private final static int FAVORITES = 102;
	private final static int ADDRESSBOOK = 120;
	private final static int CONTACT_ID = 110;
	private final static int CONTACT_IMAGES = 130;
	private final static int NUMBERS = 200;
	private final static int MYNUMBERS = 210;
	private final static int DEVICES = 211;
	private final static int CONTACTGROUPS = 620;
	private final static int CONTACTGROUP_ASSIGNMENTS = 621;
	private final static int CODECS = 220;
	private final static int FUNCTIONKEYS = 230;
	private final static int MEETINGS = 240;
	private final static int MEETING_PARTICIPANTS = 241;
	private final static int ANNOUNCEMENTS = 300;
	private final static int RICHPRESENCE = 400;
	private final static int CALLLOGS = 500;
	private final static int CALLLOGS_ACD = 501;
	private final static int UMS = 510;
	private final static int CALLQUEUES = 520;
	private final static int SPEEDDIALS = 600;
	private final static int DASHBOARDS = 610;
	private final static int FEATURES = 630;


	private static ArrayList<String> sURIMatcherTableNames;  // sql table names
	/**
	 * Matcher codes as decimal strings, index-aligned with sURIMatcherTableNames; onCreate appends
	 * to both lists in pairs, so a code's position here is its table's position there.
	 */
	private static ArrayList<String> sURIMatcherTableCodes;



	/**
	 * Static and assigned only in onCreate; query checks it for null before use.
	 */
	private static UserDatabase database;

	@Override
	public boolean onCreate()
	 {
		ClientLog.v(LOG_TAG, "onCreate");

		// AUTHORITY is read from MobileClientApp's string resource during class initialization, so
		// the application instance must exist before this class loads; these URIs stay null until
		// onCreate runs.
		sAddressBookContentUri = Uri.parse("content://" + AUTHORITY + "/ab");
		sContactsContentUri = Uri.parse("content://" + AUTHORITY + "/contacts");
		sFavoritesContentUri = Uri.parse("content://" + AUTHORITY + "/favorites");
		sContactImagesContentUri = Uri.parse("content://" + AUTHORITY + "/contact_images");
		sNumbersContentUri = Uri.parse("content://" + AUTHORITY + "/numbers");
		sMyNumbersContentUri = Uri.parse("content://" + AUTHORITY + "/mynumbers");
		sDevicesContentUri = Uri.parse("content://" + AUTHORITY + "/devices");
		sFeaturesContentUri = Uri.parse("content://" + AUTHORITY + "/features");
		sContactGroupsContentUri = Uri.parse("content://" + AUTHORITY + "/contactgroups");
		sContactGroupAssignmentsContentUri = Uri.parse("content://" + AUTHORITY + "/contactgroup_assignments");
		sCodecsContentUri = Uri.parse("content://" + AUTHORITY + "/codecs");
		sFunctionKeysContentUri = Uri.parse("content://" + AUTHORITY + "/functionkeys");
		sMeetingsContentUri = Uri.parse("content://" + AUTHORITY + "/meetings");
		sMeetingParticipantsContentUri = Uri.parse("content://" + AUTHORITY + "/meeting_participants");
		sAnnouncementsContentUri = Uri.parse("content://" + AUTHORITY + "/announcements");
		sRichPresenceContentUri = Uri.parse("content://" + AUTHORITY + "/richpresence");
		sCallLogsContentUri = Uri.parse("content://" + AUTHORITY + "/calllogs");
		sCallLogsAcdContentUri = Uri.parse("content://" + AUTHORITY + "/calllogs_acd");
		sUmsContentUri = Uri.parse("content://" + AUTHORITY + "/ums");
		sCallqueuesContentUri = Uri.parse("content://" + AUTHORITY + "/callqueues");
		sSpeeddialsContentUri = Uri.parse("content://" + AUTHORITY + "/speeddials");
		sDashboardsContentUri = Uri.parse("content://" + AUTHORITY + "/dashboards");

		// setup simple tokens according to table names and to URI type.
		sURIMatcherTableNames = new ArrayList<String>();
		sURIMatcherTableCodes = new ArrayList<String>();

		// With UriMatcher(-1) an unmatched URI returns -1, and "-1" is in neither list, so it
		// reaches the default branches that throw IllegalArgumentException.
		sURIMatcher = new UriMatcher(-1);
		sURIMatcher.addURI(AUTHORITY, "numbers", NUMBERS);
		sURIMatcher.addURI(AUTHORITY, "ab", ADDRESSBOOK);

		sURIMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
			// Example: contacts puts "100" and "contacts" at index 0 of their lists; after all
			// pairs, dashboards sits at index 19 of 20 entries.
			sURIMatcherTableCodes.add( new Integer(CONTACTS).toString() );
			sURIMatcherTableNames.add("contacts");

		sURIMatcher.addURI(AUTHORITY, "favorites", FAVORITES);
			sURIMatcherTableCodes.add( new Integer(FAVORITES).toString() );
			sURIMatcherTableNames.add("favorites");

		sURIMatcher.addURI(AUTHORITY, "contact_images", CONTACT_IMAGES);
			sURIMatcherTableCodes.add( new Integer(CONTACT_IMAGES).toString() );
			sURIMatcherTableNames.add("contact_images");

		sURIMatcher.addURI(AUTHORITY, "mynumbers", MYNUMBERS);
			sURIMatcherTableCodes.add( new Integer(MYNUMBERS).toString() );
			sURIMatcherTableNames.add("mynumbers");

		sURIMatcher.addURI(AUTHORITY, "devices", DEVICES);
			sURIMatcherTableCodes.add( new Integer(DEVICES).toString() );
			sURIMatcherTableNames.add("devices");

		sURIMatcher.addURI(AUTHORITY, "features", FEATURES);
			sURIMatcherTableCodes.add( new Integer(FEATURES).toString() );
			sURIMatcherTableNames.add("features");

		sURIMatcher.addURI(AUTHORITY, "contactgroups", CONTACTGROUPS);
			sURIMatcherTableCodes.add( new Integer(CONTACTGROUPS).toString() );
			sURIMatcherTableNames.add("contactgroups");

		sURIMatcher.addURI(AUTHORITY, "contactgroup_assignments", CONTACTGROUP_ASSIGNMENTS);
			sURIMatcherTableCodes.add( new Integer(CONTACTGROUP_ASSIGNMENTS).toString() );
			sURIMatcherTableNames.add("contactgroup_assignments");

		sURIMatcher.addURI(AUTHORITY, "codecs", CODECS);
			sURIMatcherTableCodes.add( new Integer(CODECS).toString() );
			sURIMatcherTableNames.add("codecs");

		sURIMatcher.addURI(AUTHORITY, "functionkeys", FUNCTIONKEYS);
			sURIMatcherTableCodes.add( new Integer(FUNCTIONKEYS).toString() );
			sURIMatcherTableNames.add("functionkeys");

		sURIMatcher.addURI(AUTHORITY, "meetings", MEETINGS);
			sURIMatcherTableCodes.add( new Integer(MEETINGS).toString() );
			sURIMatcherTableNames.add("meetings");

		sURIMatcher.addURI(AUTHORITY, "meeting_participants", MEETING_PARTICIPANTS);
			sURIMatcherTableCodes.add( new Integer(MEETING_PARTICIPANTS).toString() );
			sURIMatcherTableNames.add("meeting_participants");

		sURIMatcher.addURI(AUTHORITY, "announcements", ANNOUNCEMENTS);
			sURIMatcherTableCodes.add( new Integer(ANNOUNCEMENTS).toString() );
			sURIMatcherTableNames.add("announcements");

		sURIMatcher.addURI(AUTHORITY, "richpresence", RICHPRESENCE);
			sURIMatcherTableCodes.add( new Integer(RICHPRESENCE).toString() );
			sURIMatcherTableNames.add("richpresence");

		sURIMatcher.addURI(AUTHORITY, "calllogs", CALLLOGS);
			sURIMatcherTableCodes.add( new Integer(CALLLOGS).toString() );
			sURIMatcherTableNames.add("calllogs");

		sURIMatcher.addURI(AUTHORITY, "calllogs_acd", CALLLOGS_ACD);
			sURIMatcherTableCodes.add( new Integer(CALLLOGS_ACD).toString() );
			sURIMatcherTableNames.add("calllogs_acd");

		sURIMatcher.addURI(AUTHORITY, "ums", UMS);
			sURIMatcherTableCodes.add( new Integer(UMS).toString() );
			sURIMatcherTableNames.add("ums");

		sURIMatcher.addURI(AUTHORITY, "callqueues", CALLQUEUES);
			sURIMatcherTableCodes.add( new Integer(CALLQUEUES).toString() );
			sURIMatcherTableNames.add("callqueues");

		sURIMatcher.addURI(AUTHORITY, "speeddials", SPEEDDIALS);
			sURIMatcherTableCodes.add( new Integer(SPEEDDIALS).toString() );
			sURIMatcherTableNames.add("speeddials");

		sURIMatcher.addURI(AUTHORITY, "dashboards", DASHBOARDS);
			sURIMatcherTableCodes.add( new Integer(DASHBOARDS).toString() );
			sURIMatcherTableNames.add("dashboards");

		database = new UserDatabase(getContext(), "user.db");
		ClientLog.d(LOG_TAG, "onCreate end: database="+database);

		return false;
	}


	@Override
	public Cursor query(Uri uri, String[] projections, String selection,
									 String[] selectionArgs, String sort)
	{

		ClientLog.d(LOG_TAG, "query start: database="+database);
		if(database == null) {
			ClientLog.e(LOG_TAG, "query without database");
			return null;
		}
		// The writable handle is used for reads too.
		SQLiteDatabase db = database.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;

		int matched_uri = sURIMatcher.match(uri);

		// Generic path: the matched code's index in the codes list picks the table at the same
		// index; e.g. .../calllogs matches 500 at index 14, so the query runs on calllogs with the
		// caller's projection, selection, arguments and sort.
		if( sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()) >= 0  ) {

			qb.setTables( sURIMatcherTableNames.get(sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString())) );
			c = qb.query(db, projections, selection,
						 selectionArgs, null, null, sort);
		}
		else {
			switch(matched_uri) {

				// The raw join ignores projection, selection, arguments and sort; LEFT OUTER JOIN
				// keeps contacts that have no numbers (number columns null), and the aliases
				// expose each row's contact id and number id under separate names.
				case NUMBERS:
					// join the contacts with their numbers
					c = db.rawQuery("SELECT contacts._id AS _contactid, numbers._id AS _numberid,* FROM contacts LEFT OUTER JOIN Numbers ON numbers._contactid==contacts._id",
									null);
					break;
				case CONTACT_ID:
					// query the contents of contacts and append the ID from the URI.
					qb.setTables( "contacts" );
					// The id comes from the URI's last segment; SQLiteQueryBuilder ANDs this
					// clause with the caller's selection.
					qb.appendWhere( "_id="+uri.getLastPathSegment() );
					c = qb.query(db, projections, selection,
								 selectionArgs, null, null, sort);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}

		// assure the URI is registered for change nofications
		c.setNotificationUri(Data.getContentResolver(), uri);
		ClientLog.d(LOG_TAG, "query end: count="+c.getCount());
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{

		SQLiteDatabase db = database.getWritableDatabase();
		long rowId = -1;

		int matched_uri = sURIMatcher.match(uri);
		String ret_rawUri = "";

		// mutually exclusive
		if(  sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()) >= 0  && matched_uri != RICHPRESENCE) {

			ret_rawUri = sURIMatcherTableNames.get(sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()));
			rowId = db.insert(ret_rawUri, null, values);
			// A callqueues insert is reported under ums in the returned URI; the row itself still
			// goes into callqueues.
			if(ret_rawUri == "callqueues") ret_rawUri="ums";
		}
		else if(matched_uri == RICHPRESENCE) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("richpresence");
			// Upsert keyed on activity: if no row has this activity one is inserted; otherwise
			// that row is updated, and rowId then holds the updated-row count returned by update
			// rather than a row id.
			Cursor c = qb.query(db, null, "activity=?", new String[] { (String) values.get("activity") }, null, null, null);
			if(c.getCount() <= 0) {
				rowId = db.insert("richpresence", null, values);
			}
			else {
				c.moveToFirst();
				rowId = db.update("richpresence", values, "activity=?", new String[] { c.getString(c.getColumnIndexOrThrow("activity")) });
			}
			c.close();
			ret_rawUri = "presence";
		}
		else {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Data.getContentResolver().notifyChange(uri, null);
		// The result is a relative "name/rowId" URI, not a content URI: inserting contacts row 17
		// yields contacts/17, a failed insert (db.insert returns -1) yields contacts/-1, and rich
		// presence yields presence/<count>.
		Uri ret_uri = Uri.parse(ret_rawUri + "/" + rowId);
		return ret_uri;
	}
	


	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = database.getWritableDatabase();
		long rowId = -1;

		int matched_uri = sURIMatcher.match(uri);
		int rows = 0;

		// mutually exclusive. handle contacts separately
		if(  sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()) >= 0  && matched_uri != CONTACTS ) {

			String ret_rawUri = sURIMatcherTableNames.get(sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()));

			// One transaction per batch: each row replaces a conflicting one, only positive row
			// ids are counted, and an exception skips setTransactionSuccessful, so endTransaction
			// rolls the whole batch back and the count becomes 0.
			db.beginTransaction();
			int count = 0;
			try {
				for (ContentValues cv : values) {
					rowId = db.insertWithOnConflict(ret_rawUri , null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					if (rowId > 0) {
						count++;
					}
				}
				db.setTransactionSuccessful();
			}
			catch(Exception e) {
				ClientLog.e(LOG_TAG, "exception on function keys bulkInsert");
				count = 0;
			}
			finally {
				db.endTransaction();
			}
			rows = count;

		}
		else if(matched_uri == CONTACTS) {
			db.beginTransaction();
			int count = 0;
			try {
				// The batch is a flat sequence whose __type values route each entry; numbers
				// attach to the latest contact. Example: contact A, number 1, number 2, contact B,
				// number 3 links 1 and 2 to A's new id and 3 to B's; a number seen before any
				// contact, or after a failed contact insert, is skipped.
				long lastContactId = -1;
				for (ContentValues cv : values) {
					String type = cv.getAsString("__type");
					if(type.equals("contact")) {
						// __type is removed first so the routing marker is not written as a
						// column.
						cv.remove("__type");
						lastContactId = db.insertWithOnConflict("contacts" , null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						if (lastContactId > 0) {
							count++;
						}
						else
						{
							ClientLog.e(LOG_TAG, "bulkInsert failed to insert contact");
						}
					}
					else if(type.equals("number")) {
						if(lastContactId <= 0) {
							ClientLog.e(LOG_TAG, "bulkInsert no contact id when inserting number");
						}
						else {
							cv.remove("__type");
							cv.put("_contactid", lastContactId);
							rowId = db.insertWithOnConflict("numbers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
							if (rowId > 0) {
								count++;
							} else {
								ClientLog.e(LOG_TAG, "bulkInsert failed to insert number for cId=" + lastContactId);
							}
						}
					}
					else
					{
						ClientLog.e(LOG_TAG, "bulkInsert value without __type");
					}
				}
				db.setTransactionSuccessful();
			}
			catch(Exception e) {
				ClientLog.e(LOG_TAG, "exception on contacts bulkInsert");
				count = 0;
			}
			finally {
				db.endTransaction();
			}
			// The returned count includes both contact rows and number rows.
			rows = count;
		}
		else {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The batch URI is notified even when the batch was rolled back.
		Data.getContentResolver().notifyChange(uri, null);

		return rows;
	}



	@Override
	public int delete(Uri uri, String selection,
								   String[] selectionArgs)
	{
		int count = 0;
		int matched_uri = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();

		try
		{
			// Generic path: the caller's selection and arguments are passed straight to the table
			// found at the code's index.
			if( sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()) >= 0  ) {
				count = db.delete( sURIMatcherTableNames.get(sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString())) , selection, selectionArgs);
			}
			else {
				switch (matched_uri)
				{
					case CONTACT_ID:
						String contactId = uri.getLastPathSegment();
						if (TextUtils.isEmpty(selection))
						{
							// With no selection only the id filter applies; otherwise the caller's
							// selection is ANDed after it, with its placeholders bound from
							// selectionArgs.
							count = db.delete("contacts", "_id=" + contactId, null);
						} else
						{
							count = db.delete("contacts", "_id=" + contactId + " and " + selection,
											  selectionArgs);
						}
						break;

					// This IllegalArgumentException is caught below, so delete logs an unknown URI
					// and returns 0 instead of throwing.
					default:
						throw new IllegalArgumentException("Unknown URI: " + uri);
				}
			}
		}
		catch (Exception ex)
		{
			ClientLog.e(LOG_TAG, "delete exception " + ex.getMessage());
		}

		// Observers are notified even when the delete failed or matched no rows.
		Data.getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
								   String[] selectionArgs)
	{
		int count = 0;
		int matched_uri = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();

		if( sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString()) >= 0  ) {
			count = db.update( sURIMatcherTableNames.get(sURIMatcherTableCodes.indexOf(new Integer(matched_uri).toString())), values, selection,
							   selectionArgs);
		}
		else {
			// Unlike delete, nothing is caught here: database errors and unknown URIs reach the
			// caller.
			switch (matched_uri)
			{
				case CONTACT_ID:
					String contactId = uri.getLastPathSegment();
					if (TextUtils.isEmpty(selection))
					{
						count = db.update("contacts", values, "_id=" + contactId, null);
					} else
					{
						count = db.update("contacts", values,
										  "_id=" + contactId + " and " + selection,
										  selectionArgs);
					}
					break;

				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}

		Data.getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		return null;
	}
}
