/*
 * Defines the dashboards table schema and its static create and upgrade hooks. Upgrading never
 * migrates rows: onUpgrade logs, drops the table and calls onCreate, so every stored dashboard
 * item and position is discarded. No state is shared between calls, so each onUpgrade call
 * rebuilds the table again.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

/**
 * QuateZo database table <code>DASHBOARDS</code>.
 */
public class DashboardsTable {

    public static final String TABLE_DASHBOARDS = "dashboards";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ITEM = "item";
    public static final String COLUMN_DASHBOARD = "dashboard";
    public static final String COLUMN_POSITION = "position";
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
          + TABLE_DASHBOARDS
          + "("
          + COLUMN_ID + " integer primary key autoincrement,"
          + COLUMN_ITEM + " text,"
          + COLUMN_DASHBOARD + " text,"
          + COLUMN_POSITION + " int"
          + ");";

    /**
     * The class holds only static members, so instances carry no state.
     */
    public DashboardsTable() {
    }

    /**
     * On create
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
        
    	// The statement has plain CREATE TABLE, so on a database that already holds dashboards it
    	// throws; onUpgrade drops first for that reason.
    	database.execSQL(DATABASE_CREATE);
    }

    /**
     * On upgrade
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
          int newVersion) {
      
    	// This is written through ClientLog.d at debug level, with the AnnouncementsTable class
    	// name as the tag.
    	ClientLog.d(AnnouncementsTable.class.getName(),
          "Upgrading database from version " + oldVersion + " to "
              + newVersion + ", which will destroy all old data");
      // Clearing the name first lets the onCreate call below succeed whether or not the table
      // existed.
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_DASHBOARDS);
      onCreate(database);
    }

}
