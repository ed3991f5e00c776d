/*
 * Defines the call queue table schema and its static create and upgrade hooks. onCreate drops any
 * existing table first, so it also resets the table. onUpgrade adds the ismaster column in place
 * when the old version is below 20. Both hooks set a shared static flag that makes onUpgrade a
 * no-op once either has run in this process.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Call queue items list.
 */
public class CallQueuesTable {

	public static final String TABLE_NAME = "callqueues";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_QUEUEID = "queueid";
	public static final String COLUMN_CALLCENTERID = "callcenterid";
	public static final String COLUMN_USERID = "userid";
	public static final String COLUMN_AGENTROLE = "agentrole";
	public static final String COLUMN_AGENTSTATE = "agentstate";
	public static final String COLUMN_CANCHANGESTATE = "canchangestate"; 
	public static final String COLUMN_ALLDEVICES = "alldevices";	
	public static final String COLUMN_DEVICE = "device";
	public static final String COLUMN_SELECTED = "selected";
	public static final String COLUMN_ISMASTER = "ismaster";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_NAME
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_NAME + " text,"
	+ COLUMN_DESCRIPTION + " text,"
	+ COLUMN_QUEUEID + " text,"
	+ COLUMN_CALLCENTERID + " text,"
	+ COLUMN_USERID + " text,"
	
	+ COLUMN_AGENTROLE + " text,"
	+ COLUMN_AGENTSTATE + " text,"
	+ COLUMN_CANCHANGESTATE + " integer,"

	+ COLUMN_ALLDEVICES + " integer,"
	+ COLUMN_DEVICE + " text,"
	+ COLUMN_SELECTED + " integer," 
	+ COLUMN_ISMASTER + " integer" 
	+ ");";

	/**
	 * Shared by every caller in the process and never cleared here, so the version check in
	 * onUpgrade runs at most once.
	 */
	private static boolean wasUpgraded = false;

	/**
	 * On create
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		//construct database
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// The preceding DROP makes this safe to repeat, and the created table already has
		// ismaster, so the flag set next keeps onUpgrade from adding it a second time.
		database.execSQL(DATABASE_CREATE);
		wasUpgraded = true;
		
	}

	/**
	 * On upgrade
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Skipping here prevents a duplicate ADD COLUMN, which SQLite would reject.
		if (wasUpgraded) {
			return;
		}
		/*
		 * version 20: add column COLUMN_ISMASTER to callqueues
		 */
		if (oldVersion < 20) {
			// With default 0, queue rows that existed before the migration read 0 in ismaster
			// rather than NULL; an oldVersion of 20 or above skips this step.
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ISMASTER + " integer default 0;");
		}
		
		wasUpgraded = true;
	}
}
