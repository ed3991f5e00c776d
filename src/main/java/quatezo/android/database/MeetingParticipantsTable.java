/*
 * Defines the meeting participant table schema and its static create and upgrade hooks. onCreate
 * drops any existing table before creating it, so a create call also wipes stored participants.
 * onUpgrade logs, drops the table and calls onCreate, so no participant rows survive an upgrade.
 * No flag is kept between calls.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

/**
 * QuateZo database table <code>meeting_participants</code>.
 */
public class MeetingParticipantsTable{
   
	public static final String TABLE_NAME = "meeting_participants";
	/**
	 * Unlike the other tables in this package, the autoincrement key column is named id.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_MEETING_ID = "meeting_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_ROLE = "role";
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_LAST_NAME = "last_name";
	public static final String COLUMN_TOKEN = "token";
	public static final String COLUMN_USER_URL = "user_url";
   
   // Database creation sql statement
   private static final String DATABASE_CREATE = "CREATE TABLE "
        + TABLE_NAME
        + "("
        + COLUMN_ID + " integer primary key autoincrement,"
        + COLUMN_MEETING_ID + " text," 
        + COLUMN_USER_ID + " text,"
        + COLUMN_ROLE + " text,"
        + COLUMN_FIRST_NAME + " text,"
        + COLUMN_LAST_NAME + " text,"
        + COLUMN_TOKEN + " text,"
        + COLUMN_USER_URL + " text"
     + ");";
 
  
   /**
    * On create
    * 
    * @param database
    */
   public static void onCreate(SQLiteDatabase database) {
    
	  // This drop makes onCreate callable on a database that already has the table; the plain
	  // CREATE TABLE that follows would otherwise throw.
	  database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	  // Starts the new table empty; participants from before the call are gone.
	  database.execSQL(DATABASE_CREATE);
   }

   
   /**
    * On upgrade
    * 
    * @param database
    * @param oldVersion
    * @param newVersion
    */
   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
     
      // Logged at debug level through ClientLog, with the package name as the tag.
      ClientLog.d(
    		  MeetingParticipantsTable.class.getPackage().getName(),
              "Upgrading database from version " + oldVersion + " to "
              + newVersion + ", which will destroy all old data"
              );
      
      // onCreate drops the table again before creating it; IF EXISTS makes that second drop
      // harmless when the table is already gone.
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      // Rebuilds the table with the current schema, so its columns always match DATABASE_CREATE
      // after an upgrade.
      onCreate(database);
   }
}
