/*
 * Defines the ums message table, with peer, type, duration, flag, content link, page count and
 * user id columns, and creates or migrates it. UserDatabase calls onCreate at upgrade step 13 and
 * onUpgrade at step 14, passing the original version pair. Either method sets the static
 * wasUpgraded flag, which nothing here resets. Once it is set, onUpgrade does nothing for the rest
 * of the process.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class UmsTable {
    public static final String TABLE_NAME = "ums";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGEID = "messageid";
    public static final String COLUMN_CREATEDON = "createdon";
    public static final String COLUMN_PEERNAME = "peername";
    public static final String COLUMN_PEERURI = "peeruri";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_INCOMING = "imcoming";
    public static final String COLUMN_FLAG = "flag";
    public static final String COLUMN_CONTENTURI = "contenturi";
    public static final String COLUMN_PAGES = "pages";
    public static final String COLUMN_USERID = "userid";

    private static final String DATABASE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement,"
                    + COLUMN_MESSAGEID + " text,"
                    + COLUMN_CREATEDON + " long,"
                    + COLUMN_PEERNAME + " text,"
                    + COLUMN_PEERURI + " text,"
                    + COLUMN_TYPE + " text,"
                    + COLUMN_DURATION + " int,"
                    + COLUMN_INCOMING + " int,"
                    + COLUMN_FLAG + " text,"
                    + COLUMN_CONTENTURI + " text,"
                    + COLUMN_PAGES + " int,"
                    + COLUMN_USERID + " text"
                    + ");";

    private static boolean wasUpgraded = false;

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        wasUpgraded = true;
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if(wasUpgraded){
            return;
        }
        // From oldVersion 13, only step 14 runs, and this adds userid. From 12 or lower, step 13
        // has already created the table with userid and set the flag, so this ALTER, which would
        // fail on a duplicate column, is skipped.
        if(oldVersion < 14) {
            database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN userid text;");
        }
        wasUpgraded = true;
    }
}
