/*
 * Names the codecs table and its columns and builds the CREATE TABLE statement from those same
 * constants, so queries written with the constants match the schema; onCreate executes that
 * statement on a new database.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * QuateZo database table <code>codecs</code>: the audio codecs with their network type, priority
 * and status (1 enabled, 0 disabled).
 */
public class CodecsTable {

    public static final String TABLE_CODECS = "codecs";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_STATUS = "status";
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
          + TABLE_CODECS
          + "("
          + COLUMN_ID + " integer primary key autoincrement,"
          + COLUMN_NAME + " text,"
          + COLUMN_TYPE + " text,"
          + COLUMN_PRIORITY + " int,"
          + COLUMN_STATUS + " int"
          + ");";

    /**
     * On create
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
        // The statement has no IF NOT EXISTS, so running it on a database that already holds a
        // codecs table makes execSQL throw.
        database.execSQL(DATABASE_CREATE);
    }
}
