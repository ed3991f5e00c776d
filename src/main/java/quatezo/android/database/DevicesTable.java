/*
 * Defines the device table schema and its static create and upgrade hooks. onUpgrade migrates in
 * place and keeps existing rows; when the old version is below 11, it adds the serverdeviceid and
 * servername columns. A static wasUpgraded flag, set by both hooks, stops the migration after
 * onCreate and stops it from running twice in one process.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Device list.
 */
public class DevicesTable {

	/**
	 * Public names let queries elsewhere refer to the same columns that DATABASE_CREATE builds;
	 * the constant COLUMN_TYPE maps to the column devicetype.
	 */
	public static final String TABLE_DEVICES = "devices";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DEVICEID = "deviceid";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SERVICETYPE = "servicetype";
	public static final String COLUMN_TYPE = "devicetype";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_SIPURI = "sipUri";
	public static final String COLUMN_PHONEID = "phoneid";
	public static final String COLUMN_FORCSTA = "forCsta";
	public static final String COLUMN_LOCALTYPE = "localtype";
	public static final String COLUMN_CALLMODE = "callmode";
	public static final String COLUMN_ISACTIVE = "isActive";
	public static final String COLUMN_ISTHIS = "isThis";
	public static final String COLUMN_SERVERDEVICEID = "serverdeviceid";
	public static final String COLUMN_SERVERNAME = "servername";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_DEVICES
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_DEVICEID + " text,"
	+ COLUMN_NAME + " text,"
	+ COLUMN_TYPE + " text,"
	+ COLUMN_SERVICETYPE + " text,"
	+ COLUMN_NUMBER + " text,"
	+ COLUMN_SIPURI + " text,"
	+ COLUMN_PHONEID + " text,"
	+ COLUMN_FORCSTA + " int,"
	+ COLUMN_LOCALTYPE + " text,"
	+ COLUMN_CALLMODE + " text,"
	+ COLUMN_ISACTIVE + " int,"
	+ COLUMN_ISTHIS + " int,"
	+ COLUMN_SERVERDEVICEID + " text,"
	+ COLUMN_SERVERNAME + " text"
	+ ");";

	/**
	 * Process-wide and never reset here; it guards the two ADD COLUMN statements from repeating,
	 * which SQLite would reject.
	 */
	private static boolean wasUpgraded = false;

	/**
	 * On create
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
	//construct database
		database.execSQL(DATABASE_CREATE);
		// The table just created already has both server columns, so marking it done keeps
		// onUpgrade from adding them again.
		wasUpgraded = true;
	}

	/**
	 * On upgrade
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	// Returns without reading the versions, because onCreate or an earlier onUpgrade in this
	// process has already made the schema current.
	if (wasUpgraded) {
		return;
	}
	/*
	 * version 11: new columns SERVERDEVICE_ID and SERVER_NAME added
	 */
	if (oldVersion < 11) {
		// For example, oldVersion 10 runs both statements; no default is given, so existing
		// devices read NULL in the new columns, while oldVersion 11 or higher skips this block.
		database.execSQL("ALTER TABLE " + TABLE_DEVICES + " ADD COLUMN " + COLUMN_SERVERDEVICEID + " text;");
		database.execSQL("ALTER TABLE " + TABLE_DEVICES + " ADD COLUMN " + COLUMN_SERVERNAME + " text;");
	}
	// Reached only if both ALTER statements succeed; a failure throws before the flag is set.
	wasUpgraded = true;
	}
}
