/*
 * Defines the contact image table schema and its static create and upgrade hooks. Upgrading never
 * migrates rows: onUpgrade logs a warning, drops the table and calls onCreate, so every cached row
 * is discarded on each upgrade call. No flag is kept, so repeated onUpgrade calls each rebuild the
 * table.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Contact images list.
 */
public class ContactImagesTable {

	/**
	 * Public names let queries elsewhere match the columns built by DATABASE_CREATE.
	 */
	public static final String TABLE_CONTACTIMAGES = "contact_images";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BOOKID = "bookid";
	public static final String COLUMN_RETRIEVED = "retrievedon";
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_CONTACTIMAGES
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_BOOKID + " text,"
	+ COLUMN_RETRIEVED + " long"
	
	+ ");";

	/**
	 * On create
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		//construct database
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * On upgrade
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Logged at warning level through android.util.Log, with the class name as tag, because
		// the rows are about to be deleted.
		Log.w(ContactImagesTable.class.getName(),
		"Upgrading database from version " + oldVersion + " to "
		+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets the upgrade run on a database where the table is missing, and it clears
		// the name so that onCreate's plain CREATE TABLE cannot fail.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTIMAGES);
		onCreate(database);
	}
}
