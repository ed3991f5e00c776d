/*
 * Holds the name, version and column-name constants for the app's local SQLite database
 * "mcontrol.db" and is the helper through which it is opened. Each group of constants names one
 * table and the columns other code uses in queries, so the literal strings must stay exactly as
 * they are to keep matching existing data. SQLiteOpenHelper opens the file lazily on the first
 * getReadableDatabase or getWritableDatabase call and then calls onCreate or onUpgrade depending
 * on the stored schema version. Here onCreate only logs a warning, and onUpgrade has an empty
 * body.
 */
package quatezo.android.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLConnectionFactory extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. A lower stored
	 * version triggers onUpgrade, after which 33 is written back. A higher stored version goes to
	 * onDowngrade, whose default throws.
	 */
	private static final int DATABASE_VERSION = 33;
	/**
	 * Resolved inside the app's private databases directory; a different name would open or create
	 * a separate file with none of the existing rows.
	 */
	private static final String DATABASE_NAME = "mcontrol.db";
	/**
	 * Resolves to "SQLConnectionFactory" and is used only for the onCreate log line.
	 */
	private final static String LOG_TAG = SQLConnectionFactory.class
			.getSimpleName();
	public static final String FAVOURITE_CONTACTID = "contactid";
	/**
	 * Several tables share the column name "user" (this one, KEY_USER, FALLBACKMODE_KEY_USER and
	 * CALLLOG_KEY_USER), so a query must pick the table by its table-name constant and not by the
	 * column.
	 */
	public static final String FAVOURITE_KEY_USER = "user";
	public static final String FAVOURITE_TABLE_NAME = "favourite";
	public static final String KEY_NUMBER_DESCRIPTION = "description";
	/**
	 * KEY_NUMBER and CALLLOG_KEY_NUMBER are both "number", so either constant produces the same
	 * SQL.
	 */
	public static final String KEY_NUMBER = "number";
	public static final String KEY_USER = "user";
	public static final String MYNUMBER_TABLE_NAME = "mynumber";
	public static final String FALLBACKMODE_TABLE_NAME = "fallbackmodes";
	public static final String FALLBACKMODE_STATUS = "status";
	public static final String FALLBACKMODE_KEY_USER = "user";
	public static final String FALLBACKMODE_CALLMODE = "callmode";

	public static final String CALLLOG_TABLE_NAME = "callLogTable";
	/**
	 * "_id" is the column name Android's CursorAdapter requires for row ids when a cursor over
	 * this table is bound to a list.
	 */
	public static final String CALLLOG_KEY_ID = "_id";
	public static final String CALLLOG_KEY_NUMBER = "number";
	public static final String CALLLOG_KEY_CACHED_NAME = "name";
	public static final String CALLLOG_KEY_CACHED_NUMBER_TYPE = "numbertype";
	public static final String CALLLOG_KEY_DATE = "date";
	public static final String CALLLOG_KEY_DURATION = "duration";
	public static final String CALLLOG_KEY_TYPE = "type";
	public static final String CALLLOG_KEY_USER = "user";
	public static final String CALLLOG_KEY_SERVER_ID = "serverlogid";

	/**
	 * Only table names are defined for the missed and deleted server call-log tables; their column
	 * names are not among these constants.
	 */
	public static final String SERVER_CALLLOG_MISSEDCALL_TABLE_NAME = "missedServerCallLog";
	public static final String SERVER_CALLLOG_DELETED_TABLE_NAME = "deletedServerCallLog";

	public static final String OFFLINE_TABLE_NAME = "offline";
	/**
	 * The value "userId" is the same as USERPRESENCE_USER_ID and UMSBOX_USERID, so rows in those
	 * tables can be matched on a column with one name.
	 */
	public static final String OFFLINE_ID = "userId";
	public static final String OFFLINE_SERVERURI = "serverUri";
	public static final String OFFLINE_UNEXTENDED_SERVERURI = "unExtendedServerUri";
	public static final String OFFLINE_SIPPROXY = "sipProxy";
	public static final String OFFLINE_SIPPROXYHOST = "sipProxyHost";
	public static final String OFFLINE_SIPPROXYPORT = "sipProxyPort";
	public static final String OFFLINE_SIPURI = "sipUri";
	public static final String OFFLINE_POSTFIXEXTDIGITS = "postfixExtDigits";
	public static final String OFFLINE_DOMAIN_DESCRIPTION = "domainDescription";
	public static final String OFFLINE_DOMAIN_ID = "domainId";
	public static final String OFFLINE_DOMAIN_NAME = "domainName";
	public static final String OFFLINE_HEADNUMBER = "headNumber";
	public static final String OFFLINE_PASSWORD = "password";
	public static final String OFFLINE_EMERGENCY_NUMBERS = "emergencyNumbers";
	public static final String OFFLINE_MOBILEOFFICE_CALLTHROUGH_NUMBER = "mobileOfficeCallThroughNumber";
	public static final String OFFLINE_MOBILEOFFICE_CALLTHROUGH_NUMBER_COMPLETE = "mobileOfficeCallThroughNumberComplete";
	public static final String OFFLINE_MOBILECOMMUNICATOR_LICENSE_AVAILABILITY = "MobileCommunicatorLicenseAvailability";
	public static final String OFFLINE_MOBILEOFFICE_LICENSE_AVAILABILITY = "mobileofficeLicenseAvailability";
	public static final String OFFLINE_MOBILEOFFICE_AVAILABILITY = "mobileofficeAvailability";
	public static final String OFFLINE_FEATURE_SHOW_VOIP = "showvoip";
	public static final String OFFLINE_FEATURE_SHOW_CALLBACK = "showcallback";
	public static final String OFFLINE_FEATURE_SHOW_CALLTHROUGH = "showcallthrough";
	/**
	 * The literal, spelling included, is the stored column name; changing it would make queries
	 * address a column that the existing rows do not have.
	 */
	public static final String OFFLINE_FEATURE_CSTA_THIRD_PARTY_CALL_CONTROL_AVAILABILITY = "cstaThirdPartyControlFeatureAvailibility";
	public static final String OFFLINE_FEATURE_CALLTHROUGH_HANDOVER = "callthroughHandover";
	public static final String OFFLINE_FIRSTNAME = "firstName";
	public static final String OFFLINE_LASTNAME = "lastName";
	public static final String OFFLINE_MOBILENUMBER = "mobileNumber";
	public static final String OFFLINE_MOBILENUMBER2 = "mobileNumber2";
	public static final String OFFLINE_HANDOVER_NUMBER = "handoverNumber";
	public static final String OFFLINE_PRESENCE_AVAILABILITY = "presenceAvailability";
	public static final String OFFLINE_RICH_PRESENCE_AVAILABILITY = "richPresenceAvailability";
	public static final String OFFLINE_TRANSFER_GSM_CALL_AVAILABILITY = "transferGSMCall";
	public static final String OFFLINE_STATE = "state";
	public static final String OFFLINE_TYPE = "type";
	public static final String OFFLINE_EMAIL = "email";
	public static final String OFFLINE_INTERNATIONAL_PREFIX = "internationalPrefix";
	public static final String OFFLINE_CODEC_PRIORITY_3G = "codecPriority3g";
	public static final String OFFLINE_CODEC_PRIORITY_WIFI = "codecPriorityWifi";
	/**
	 * Same rule as above: this literal spelling is the column key and must not be altered on its
	 * own.
	 */
	public static final String OFFLINE_CODEC_PRIORITY_CHANGEABLE = "codecPriorityChangable";
	public static final String OFFLINE_BUSINESS_PHONE = "businessPhone";
	public static final String OFFLINE_BUILD_VERSION = "buildVersion";
	public static final String OFFLINE_BUILD_NUMBER = "buildNumber";
	public static final String OFFLINE_FAXNUMBER = "faxNumber";
	public static final String OFFLINE_PRNG_WITH_MOBILE_ACTIVE = "prngWithMobileActive";
	public static final String OFFLINE_HASH = "hash";
	public static final String OFFLINE_HAS_MODIFIED_ON_FILTER = "hasModifiedOnFilter";

	public static final String USERPRESENCE_OFFLINE_TABLE_NAME = "userpresenceoffline";

	public static final String USERPRESENCE_USER_ID = "userId";
	public static final String USERPRESENCE_NOTE = "note";
	public static final String USERPRESENCE_VALIDUNTIL = "validUntil";
	/**
	 * Stored next to USERPRESENCE_VALIDUNTIL, so each validity time has two columns and both need
	 * writing together.
	 */
	public static final String USERPRESENCE_VALIDUNTILMILLIS = "validUntilMillis";
	public static final String USERPRESENCE_MODIFIED_ON = "modifiedOn";
	/**
	 * Likewise paired with USERPRESENCE_MODIFIED_ON, which gives the modification time in a second
	 * column.
	 */
	public static final String USERPRESENCE_MODIFIEDONMILLIS = "modifiedOnMillis";
	public static final String USERPRESENCE_ACTIVITY = "activity";
	public static final String USERPRESENCE_ACTIVITYLABEL = "activityLabel";
	public static final String USERPRESENCE_ACTIVITYICON = "activityIcon";
	public static final String USERPRESENCE_TALKING = "talking";
	public static final String USERPRESENCE_REGISTERED = "registered";
	public static final String USERPRESENCE_CFUTARGET = "cfuTarget";
	public static final String USERPRESENCE_CFUTARGET_STATUS = "cfuTargetStatus";
	public static final String USERPRESENCE_CALLSTATEPRESENCE = "callStatePresence";

	// CallQueue
	public static final String CALLQUEUE_TABLE_NAME = "callqueueoffline";
	public static final String CALLQUEUE_ID = "callQueueId";
	public static final String CALLQUEUE_NAME = "name";
	public static final String CALLQUEUE_AGENTSTATE = "agentState";
	public static final String CALLQUEUE_SELECTED = "selected";

	// FeatureOffline
	public static final String FEATUREOFFLINE_TABLE_NAME = "featureoffline";
	public static final String FEATUREOFFLINE_CODE = "featureCode";
	/**
	 * The literal's spelling is the stored key and has to stay as it is.
	 */
	public static final String FEATUREOFFLINE_AVAILIBILITY = "featureAvailibility";
	public static final String FEATUREOFFLINE_NAME = "featureName";

	// Audiocodec
	public static final String AUDIOCODEC_TABLE_NAME = "audiocodec";
	public static final String AUDIOCODEC_NAME = "codec";
	public static final String AUDIOCODEC_CONNECTION_TYPE = "connectionType";
	public static final String AUDIOCODEC_PRIORITY = "priority";
	public static final String AUDIOCODEC_STATUS = "status";

	/**
	 * The table name literal is used as written, extra letter included, so it must stay identical
	 * to the name already in the file.
	 */
	public static final String PRESENCE_DEFINITION_OFFLINE_TABLE_NAME = "presencedefinitioneoffline";
	public static final String PRESENCE_DEFINITION_LABEL = "label";
	public static final String PRESENCE_DEFINITION_NAME = "name";
	public static final String PRESENCE_DEFINITION_REF_ACTIVITY = "refActivity";

	// Umsbox
	public static final String UMSBOX_TABLE_NAME = "umsbox";
	public static final String UMSBOX_USERID = "userId";
	public static final String UMSBOX_ID = "umsId";
	public static final String UMSBOX_PEER_NAME = "peerName";
	public static final String UMSBOX_PEER_URI = "peerUri";
	public static final String UMSBOX_CONTENT_URL = "contentUrl";
	public static final String UMSBOX_INCOMING = "incoming";
	public static final String UMSBOX_MESSAGE_TYPE = "messageType";
	public static final String UMSBOX_MESSAGE_FLAG = "messageFlag";
	public static final String UMSBOX_DURATION = "duration";
	public static final String UMSBOX_CREATED_ON = "createdOn";

	/**
	 * Passing null as the CursorFactory gives the default SQLiteCursor. The constructor does not
	 * touch the disk; the file is opened on the first database request.
	 */
	public SQLConnectionFactory(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the file has no schema version yet, inside a
	 * transaction. Here it writes a warning-level log line and runs no SQL.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		ClientLog.w(LOG_TAG, "onCreate() ");

	}

	/**
	 * Because the body is empty, existing tables keep their old layout while the stored version is
	 * still raised to DATABASE_VERSION once this returns.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// No schema upgrade is performed.

	}

}
