/*
 * Defines the contact group assignment table schema and its static create and upgrade hooks.
 * onUpgrade changes nothing in the database and only sets the shared static flag, so rows and
 * columns survive an upgrade unchanged.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Contact group assignments list.
 */
public class ContactGroupAssignmentsTable {

	public static final String TABLE_NAME = "contactgroup_assignments";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVER_GROUPID = "serverGroupId";
	public static final String COLUMN_CONTACT_BOOKID = "contactBookId";
	public static final String COLUMN_SORTINDEX = "sortIndex";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_NAME
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_SERVER_GROUPID + " string," 
	+ COLUMN_CONTACT_BOOKID + " string," 
	+ COLUMN_SORTINDEX + " int" 
	+ ");";


	/**
	 * Static and never reset here; it is set by both onCreate and onUpgrade, but onUpgrade has no
	 * work to guard.
	 */
	private static boolean wasUpgraded = false;

	/**
	 * On create
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		//construct database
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
		// After onCreate or an earlier onUpgrade in this process, this returns at once.
		if (wasUpgraded) {
			return;
		}
		wasUpgraded = true;
	}
	
}
