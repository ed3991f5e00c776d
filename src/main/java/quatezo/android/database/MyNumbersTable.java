/*
 * Defines the mynumbers table, which stores numbers each paired with a description, and creates or
 * rebuilds it. onCreate issues a plain CREATE TABLE, so it fails if the table already exists.
 * onUpgrade drops the table first and then calls onCreate, discarding every stored row.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

/**
 * Table/Objects to store my numbers
 */
public class MyNumbersTable {

    public static final String TABLE_MYNUMBERS = "mynumbers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_DESCRIPTION = "description";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_MYNUMBERS
            + "("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_NUMBER + " text,"
            + COLUMN_DESCRIPTION + " text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        ClientLog.d(AnnouncementsTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets this rebuild also run when the table was never created.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MYNUMBERS);
        onCreate(database);
    }
}
