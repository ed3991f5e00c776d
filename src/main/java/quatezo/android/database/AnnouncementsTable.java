/*
 * Defines the announcements table as public column-name constants plus one CREATE TABLE statement,
 * with static hooks to build the table and to rebuild it. onUpgrade never migrates rows: it logs,
 * drops the table and calls onCreate, so every stored announcement is lost whatever the two
 * version numbers are.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

/**
 * QuateZo database table <code>ANNOUNCEMENTS</code>.
 */
public class AnnouncementsTable {

    /**
     * Names are public so that queries elsewhere use the same identifiers as DATABASE_CREATE; on
     * an existing database, a renamed column only appears after onUpgrade drops and recreates the
     * table.
     */
    public static final String TABLE_ANNOUNCEMENTS = "announcements";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ANNOUNCEMENTID = "announcementid";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DOMAINID = "domainid";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_VISIBLE = "visible";
     // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
          + TABLE_ANNOUNCEMENTS
          + "("
          + COLUMN_ID + " integer primary key autoincrement,"
          + COLUMN_ANNOUNCEMENTID + " text,"
          + COLUMN_TYPE + " text,"
          + COLUMN_DOMAINID + " text,"
          + COLUMN_DESCRIPTION + " text,"
          + COLUMN_FILENAME  + " long,"
          + COLUMN_VISIBLE + " integer"
          +");";

    /**
     * constructor
     */
    public AnnouncementsTable(){
    }

    /**
     * On create
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
       // The statement has no IF NOT EXISTS, so calling this on a database that already holds the
       // table makes execSQL throw; onUpgrade avoids that by dropping first.
       database.execSQL(DATABASE_CREATE);
    }

    /**
     * On upgrade
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      ClientLog.d(
    		  AnnouncementsTable.class.getName(),
    	      "Upgrading database from version " + oldVersion + " to "
              + newVersion + ", which will destroy all old data");
      // IF EXISTS lets this run even if the table was never created, so onCreate always starts
      // with no table of this name.
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_ANNOUNCEMENTS);
      onCreate(database);
    }

}
