/*
 * Defines the contacts table schema and its static create and upgrade hooks. The upgrade path
 * depends on the old version: at version 2 or below it discards the table and rebuilds it through
 * onCreate; from 3 to 15 it adds the jabberid column in place; above 15 it does nothing. A static
 * wasUpgraded flag, set by onCreate and at the end of onUpgrade, makes onUpgrade a no-op after
 * either has run in the process.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Contact list.
 */
public class ContactsTable {

	public static final String TABLE_CONTACTS = "contacts";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BOOKTYPE = "booktype";
	public static final String COLUMN_BOOKID = "bookid";
	public static final String COLUMN_USERID = "userid";
	public static final String COLUMN_MODIFIED = "modifiedon";
	public static final String COLUMN_FIRSTNAME = "firstname";
	public static final String COLUMN_LASTNAME = "lastname";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_ZIPCODE = "zipcode";
	public static final String COLUMN_COUNTRY = "country";
	public static final String COLUMN_COMPANY = "company";
	public static final String COLUMN_DEPARTMENT = "department";
	public static final String COLUMN_OFFICE = "office";
	public static final String COLUMN_JOBTITLE = "jobtitle";
	public static final String COLUMN_PICTUREID = "pictureid";

	/**
	 * The only column added by migration; every other column exists in all schemas that survive
	 * onUpgrade.
	 */
	public static final String COLUMN_JABBERID = "jabberid";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_CONTACTS
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_BOOKTYPE + " text,"
	+ COLUMN_BOOKID + " text,"
	+ COLUMN_USERID + " text,"
	+ COLUMN_MODIFIED + " long,"
	+ COLUMN_FIRSTNAME + " text,"
	+ COLUMN_LASTNAME + " text,"
	+ COLUMN_ADDRESS + " text,"
	+ COLUMN_CITY + " text,"
	+ COLUMN_ZIPCODE + " text,"
	+ COLUMN_COUNTRY + " text,"
	+ COLUMN_COMPANY + " text,"
	+ COLUMN_DEPARTMENT + " text,"
	+ COLUMN_OFFICE + " text,"
	+ COLUMN_JOBTITLE + " text,"
	+ COLUMN_PICTUREID + " text,"
	+ COLUMN_JABBERID + " text"
	+ ");";

	/**
	 * Process-wide and never reset here; it stops a second onUpgrade from attempting the ADD
	 * COLUMN again.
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
		// The created table already includes jabberid, so the flag keeps onUpgrade from trying to
		// add it.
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
		// True after onCreate or an earlier onUpgrade in this process, so both version branches
		// are skipped.
		if (wasUpgraded) {
			return;
		}
		/*
		 * up to version 2 the table is recreated, up to version 15 the jabberid column is added
		 */
		if (oldVersion <= 2) {
			// Logged at warning level because the branch below deletes every stored contact.
			Log.w(ContactsTable.class.getName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			// IF EXISTS allows this even when the old table is absent, and clearing the name lets
			// the plain CREATE TABLE in onCreate succeed.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
			// onCreate builds the full current schema, jabberid included; the else below is
			// therefore needed, because adding jabberid after this would be rejected as a
			// duplicate column.
			onCreate(database);
		} else if (oldVersion <= 15){
			// For example, oldVersion 10 takes this branch and existing contacts read '' in
			// jabberid; oldVersion 2 took the rebuild instead, and 16 takes neither branch.
			database.execSQL("ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + COLUMN_JABBERID + " text DEFAULT '';");
		}
		
		// This is redundant after the rebuild branch, whose onCreate call already set the flag,
		// but it is needed for the other two paths.
		wasUpgraded = true;
	}
}
