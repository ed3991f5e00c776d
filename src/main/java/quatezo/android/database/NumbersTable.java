/*
 * Defines the numbers table, whose rows tie a number and an integer type to a contact through the
 * required _contactid column, and creates or rebuilds it. onUpgrade logs, drops the table and
 * recreates it empty. UserDatabase calls it at upgrade steps 1 and 2, so an upgrade that passes
 * through either step loses every stored number.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * all Objects to hold all numbers associated with contacts
 */
public class NumbersTable {

    public static final String TABLE_NUMBERS = "numbers";
    public static final String COLUMN_ID = "_id";
    /**
     * The column is declared not null, so an insert without a contact id fails.
     */
    public static final String COLUMN_CONTACTID = "_contactid";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_TYPE = "type";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NUMBERS
            + "("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_CONTACTID + " integer not null," +
            COLUMN_NUMBER + " text," + COLUMN_TYPE + "  integer" +
            ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(NumbersTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NUMBERS);
        onCreate(database);
    }
}
