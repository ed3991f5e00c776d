/*
 * Defines the ACD call log table schema and its static create and upgrade hooks. onCreate drops
 * any existing table before creating it, so it doubles as a full reset that discards all rows.
 * Both hooks set the process-wide wasUpgraded flag. onUpgrade makes no database change at all, so
 * this table's schema only changes through onCreate.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * ACD call logs list.
 */
public class CallLogsAcdTable {
    public static final String TABLE_CALLLOGSACD = "calllogs_acd";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CALLLOGID = "calllogid";
    public static final String COLUMN_CALLTYPE = "calltype";
    public static final String COLUMN_ORGNUMBER = "orgnumber";
    public static final String COLUMN_DESTNUMBER = "destnumber";
    public static final String COLUMN_TRANSNUMBER = "transnumber";
    public static final String COLUMN_STARTED = "started";
    public static final String COLUMN_RELEASED = "released";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_QUEUEID = "queueid";
    public static final String COLUMN_RELEASECAUSE = "releasecause";
    public static final String COLUMN_SEEN = "seen";
    
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_CALLLOGSACD
            + "("
            + COLUMN_ID + " integer primary key autoincrement,"
            + COLUMN_CALLLOGID + " text,"
            + COLUMN_CALLTYPE + " text,"
            + COLUMN_ORGNUMBER + " text,"
            + COLUMN_DESTNUMBER + " text,"
            + COLUMN_TRANSNUMBER + " text,"
            + COLUMN_STARTED + " long,"
            + COLUMN_RELEASED + " long,"
            + COLUMN_DIRECTION + " text,"
            + COLUMN_STATE + " text,"
            + COLUMN_QUEUEID + " text,"
            + COLUMN_RELEASECAUSE + " text,"
            + COLUMN_SEEN + " int"
            + ");";
    
    /**
     * Static, so it is shared by every caller for the life of the process and is never cleared
     * here; after the first create or upgrade, onUpgrade returns at once.
     */
    private static boolean wasUpgraded = false;

    /**
     * On create
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
        //construct database
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOGSACD);
        // The DROP just before this makes the create succeed even when the table already exists,
        // at the cost of every stored ACD log row.
        database.execSQL(DATABASE_CREATE);
        // The table just built has the current schema, so a later onUpgrade in the same process
        // has nothing to do.
        wasUpgraded = true;
    }

    /**
     * On upgrade
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // True after onCreate or an earlier onUpgrade in this process; either way the table is
        // already in its final form.
        if (wasUpgraded) {
            return;
        }
        
    	/*
        * dropping and recreating the table is already done in onCreate()
        */
        wasUpgraded = true;
    }
}
