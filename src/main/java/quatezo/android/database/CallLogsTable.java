/*
 * Defines the call log table schema and its static create and upgrade hooks. Unlike a
 * drop-and-recreate table, onUpgrade migrates in place and keeps existing rows, adding the
 * meetingid column when the old version is below 19. A static wasUpgraded flag, set by both hooks,
 * limits the migration to once per process. It also skips the migration entirely after onCreate,
 * whose statement already includes every column.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Call logs list.
 */
public class CallLogsTable {
    public static final String TABLE_CALLLOGS = "calllogs";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CALLLOGID = "calllogid";
    public static final String COLUMN_CALLTYPE = "calltype";
    public static final String COLUMN_CALLPARTYNUMBER = "callpartynumber";
    public static final String COLUMN_CALLPARTYDIALNUMBER = "callpartydialnumber";
    public static final String COLUMN_CALLPARTYNAME = "callpartyname";
    public static final String COLUMN_CALLSTART = "callstart";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CALLINFO = "callinfo";
    public static final String COLUMN_MESSAGEID = "messageid";
    public static final String COLUMN_MEETINGID = "meetingid";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_DELETED = "deleted";
    
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
              + TABLE_CALLLOGS
              + "("
              + COLUMN_ID + " integer primary key autoincrement,"
              + COLUMN_CALLLOGID + " text,"
              + COLUMN_CALLTYPE + " text,"
              + COLUMN_CALLPARTYNUMBER + " text,"
              + COLUMN_CALLPARTYDIALNUMBER + " text,"
              + COLUMN_CALLPARTYNAME + " text,"
              + COLUMN_CALLSTART + " long,"
              + COLUMN_DURATION + " int,"
              + COLUMN_DIRECTION + " text,"
              + COLUMN_STATUS + " int,"
              + COLUMN_CALLINFO + " text,"
              + COLUMN_MESSAGEID + " text,"
              + COLUMN_MEETINGID + " text,"
              + COLUMN_SEEN + " int,"
              + COLUMN_DELETED + " int"
              + ");";
    
    /**
     * Process-wide and never reset here; it is the only thing stopping onUpgrade from repeating
     * its ALTER statement.
     */
    private static boolean wasUpgraded = false;

    /**
     * On create
     * @param database
     */
    public static void onCreate(SQLiteDatabase database) {
    	//construct database
        database.execSQL(DATABASE_CREATE);
        // The table just created already contains meetingid, and SQLite rejects ADD COLUMN for a
        // column that exists, so onUpgrade must not run its migration afterwards.
        wasUpgraded = true;
    }

    /**
     * On upgrade
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Returns without checking the versions, because onCreate or an earlier onUpgrade in this
        // process has already brought the table up to date.
        if (wasUpgraded) {
            return;
        }
        /*
         * version 19: add column COLUMN_MEETINGID to calllogs
         */
        if (oldVersion < 19) {
             // For example, oldVersion 18 adds the column and existing rows then read '' rather
             // than NULL; oldVersion 19 or higher skips this, because the column is already there.
             database.execSQL("ALTER TABLE " + TABLE_CALLLOGS + " ADD COLUMN " + COLUMN_MEETINGID + " text default '';");
        }
        
        // Set after the migration, so a second onUpgrade call in the same process cannot attempt
        // the ALTER again.
        wasUpgraded = true;
    }
}
