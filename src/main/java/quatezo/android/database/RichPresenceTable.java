/*
 * Defines the richpresence table of presence activities, each with an availability value, a
 * reference activity, a label, a cfu target, a cfu active value and a duration, and creates or
 * rebuilds it. The CREATE uses IF NOT EXISTS, so onCreate leaves an existing table and its rows
 * untouched. This is what lets UserDatabase call it at upgrade step 3 without failing. onUpgrade
 * drops the table and recreates it empty.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

public class RichPresenceTable
{

    public static final String TABLE_RICHPRESENCE = "richpresence";
    public static final String COLUMN_ID = "_id";
    /**
     * The table declares this column unique, so inserting a second row with the same activity
     * fails with a constraint error.
     */
    public static final String COLUMN_ACTIVITY = "activity";
    public static final String COLUMN_ISAVAILABLE = "isavailable";
    public static final String COLUMN_REFACTIVITY = "refactivity";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_CFUTARGET = "cfutarget";
    public static final String COLUMN_CFUISACTIVE = "cfuisactive";
    public static final String COLUMN_DURATION = "duration";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_RICHPRESENCE
            + "("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_ACTIVITY + " text unique,"
            + COLUMN_ISAVAILABLE + " text,"
            + COLUMN_REFACTIVITY + " text,"
            + COLUMN_LABEL + " text,"
            + COLUMN_CFUTARGET + " text,"
            + COLUMN_CFUISACTIVE + " text,"
            + COLUMN_DURATION + " long"
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion)
    {
        ClientLog.d(AnnouncementsTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_RICHPRESENCE);
        onCreate(database);
    }
}
