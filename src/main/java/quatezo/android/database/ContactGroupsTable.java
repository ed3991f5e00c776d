/*
 * Defines the contact groups table schema and its static create and upgrade hooks. onUpgrade
 * migrates in place when the old version is below 13, adding the rows, viewMode and collapsed
 * columns while keeping existing groups. A static flag set by both hooks stops the migration from
 * running after onCreate or a second time in the same process.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Contact groups list.
 */
public class ContactGroupsTable {

	public static final String TABLE_NAME = "contactgroups";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVERID = "serverId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SORTINDEX = "sortIndex";
	public static final String COLUMN_ROWS = "rows";
	public static final String COLUMN_VIEWMODE = "viewMode";
	public static final String COLUMN_COLLAPSED = "collapsed";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_NAME
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_SERVERID + " text," 
	+ COLUMN_NAME + " text," 
	+ COLUMN_SORTINDEX + " int," + COLUMN_ROWS + " int,"
	+ COLUMN_VIEWMODE + " text," + COLUMN_COLLAPSED + " int" 

	+ ");";


	/**
	 * This flag guards the three ADD COLUMN statements; if they ran against a table that already
	 * has those columns, the first one would throw.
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
		// After onCreate the columns already exist, so returning here avoids a duplicate-column
		// error.
		if (wasUpgraded) {
			return;
		}
		// For example, oldVersion 12 adds all three columns; these have no default, so existing
		// groups read NULL in them until they are rewritten.
		if (oldVersion < 13) {
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ROWS + " int;");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VIEWMODE + " text;");
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_COLLAPSED + " int;");
		}
		// Set only after all three statements succeed; if one of them throws, this line is not
		// reached.
		wasUpgraded = true;
	}

}
