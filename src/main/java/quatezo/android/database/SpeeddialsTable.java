/*
 * Names the speeddials table and its three columns and builds its CREATE TABLE statement from
 * them; onCreate runs that statement.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * QuateZo database table <code>speeddials</code>: the name and number of each speed dial.
 */
public class SpeeddialsTable {

    public static final String TABLE_SPEEDDIALS = "speeddials";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NUMBER = "number";
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
          + TABLE_SPEEDDIALS
          + "("
          + COLUMN_ID + " integer primary key autoincrement,"
          + COLUMN_NAME + " text,"
          + COLUMN_NUMBER + " text"
          + ");";

    /**
     * On create
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
        // Run this only when the database is created: without IF NOT EXISTS, a second run throws.
        database.execSQL(DATABASE_CREATE);
    }
}
