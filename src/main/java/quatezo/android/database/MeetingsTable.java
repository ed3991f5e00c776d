/*
 * Defines the meetings table's column names and its CREATE statement, and builds or migrates the
 * table when UserDatabase asks. onCreate drops any existing table before creating it, so it also
 * serves as the destructive rebuild. UserDatabase calls onUpgrade at steps 21, 22 and 23, passing
 * the same original version pair each time. The static wasUpgraded flag lets only the first of
 * those calls, or an earlier onCreate, do any work.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

/**
 *  Holds all meeting data.
 */
public class MeetingsTable {

    public static final String TABLE_NAME = "meetings";
    public static final String COLUMN_ID                    = "_id";
    public static final String COLUMN_MEETING_ID            = "meeting_id";
    public static final String COLUMN_NAME                  = "name";
    public static final String COLUMN_TYPE                  = "type";
    public static final String COLUMN_LAST_USAGE_TIMESTAMP  = "last_usage_timestamp";
    public static final String COLUMN_START_TIMESTAMP       = "start_timestamp";
    public static final String COLUMN_END_TIMESTAMP         = "end_timestamp";
    public static final String COLUMN_USER_TOKEN            = "user_token";
    public static final String COLUMN_USER_PIN              = "user_pin";
    public static final String COLUMN_USER_URL              = "user_url";
    public static final String COLUMN_USER_PASSPHRASE       = "user_passphrase";
    public static final String COLUMN_ADMIN_TOKEN           = "admin_token";
    public static final String COLUMN_ADMIN_PIN             = "admin_pin";
    public static final String COLUMN_ADMIN_URL             = "admin_url";
    public static final String COLUMN_ADMIN_PASSPHRASE      = "admin_passphrase";
    public static final String COLUMN_PINNED                = "pinned";
    public static final String COLUMN_UNIQUE_NAME           = "unique_name";


    // Database creation sql statement

    private static final String DATABASE_CREATE =
      "CREATE TABLE " + TABLE_NAME + "("
      + COLUMN_ID                    + " integer primary key autoincrement,"
      + COLUMN_MEETING_ID            + " text,"
      + COLUMN_NAME                  + " text,"
      + COLUMN_TYPE                  + " text,"
      + COLUMN_LAST_USAGE_TIMESTAMP  + " long,"
      + COLUMN_START_TIMESTAMP       + " long,"
      + COLUMN_END_TIMESTAMP         + " long,"
      + COLUMN_USER_TOKEN            + " text,"
      + COLUMN_USER_PIN              + " text,"
      + COLUMN_USER_URL              + " text,"
      + COLUMN_USER_PASSPHRASE       + " text,"
      + COLUMN_ADMIN_TOKEN           + " text,"
      + COLUMN_ADMIN_PIN             + " text,"
      + COLUMN_ADMIN_URL             + " text,"
      + COLUMN_ADMIN_PASSPHRASE      + " text,"
      + COLUMN_PINNED                + " long,"
      + COLUMN_UNIQUE_NAME           + " text"
      + ");";

    // once the table is up to date, further upgrade steps of the same run are skipped
    private static boolean wasUpgraded = false;
    /**
     * Dropping first means a call on a database that already holds the table rebuilds it empty
     * instead of failing. Setting the flag makes later onUpgrade calls in the same process return
     * at once, since nothing here resets it.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        database.execSQL(DATABASE_CREATE);
        wasUpgraded = true;
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (wasUpgraded) {
            return;
        }
        // The branch is chosen from the original oldVersion, not the current step. From 20, the
        // call at step 21 rebuilds the table and the calls at 22 and 23 return early. From 22,
        // only step 23 runs, and it just adds unique_name with an empty-string default, keeping
        // the existing rows.
        if(oldVersion < 22) {
            ClientLog.d(MeetingsTable.class.getPackage().getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            onCreate(database);
        } else if (oldVersion < 23) {
            database.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN " + COLUMN_UNIQUE_NAME + " text DEFAULT '';");
        }
        wasUpgraded = true;
    }
}
