/*
 * Defines the features table schema and its static create and upgrade hooks. onUpgrade makes no
 * database change and only sets a shared static flag, so existing feature rows and columns pass
 * through an upgrade untouched.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Features list.
 */
public class FeaturesTable {
	/**
	 * Public names let queries elsewhere match the columns built by DATABASE_CREATE.
	 */
	public static final String TABLE_NAME = "features";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FEATURENAME = "featurename";
	public static final String COLUMN_FEATURECODE = "featurecode";
	public static final String COLUMN_STATUS = "status";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
			+ TABLE_NAME
			+ "("
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_FEATURENAME + " text,"
			+ COLUMN_FEATURECODE + " text,"
			+ COLUMN_STATUS + " text"
			+ ");";

	/**
	 * Static and never reset here; both hooks set it, but onUpgrade has no migration for it to
	 * guard.
	 */
	private static boolean wasUpgraded = false;

	/**
	 * On create
	 * 
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		//construct database
		database.execSQL(DATABASE_CREATE);
		// Once this table is created, any later onUpgrade call in this process returns
		// immediately.
		wasUpgraded = true;
		
	}

	/**
	 * On upgrade
	 * 
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// After the first create or upgrade in the process, this returns without doing anything.
		if (wasUpgraded) {
			return;
		}
		wasUpgraded = true;
	}
}
