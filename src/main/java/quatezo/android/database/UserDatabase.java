/*
 * Opens one SQLite database per given name and keeps its schema at version 23 through
 * SQLiteOpenHelper's callbacks. A new file gets every table from onCreate, and a newer file is
 * emptied and rebuilt by onDowngrade. An older file is stepped forward one version at a time in
 * onUpgrade, where each case creates or migrates the tables that version introduced. Some table
 * classes keep static flags set by their onCreate and onUpgrade, so which later steps still do
 * work depends on earlier calls in the same process.
 */
package quatezo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import quatezo.android.app.ClientLog;

/**
 * Database with the tables of one user
 */
public class UserDatabase extends SQLiteOpenHelper
{

    private static final String LOG_TAG = "UserDatabase";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. Each new number needs
     * a matching case in the onUpgrade switch, or that step only logs an error.
     */
    private static final int DATABASE_VERSION = 23;

    public UserDatabase(Context context, String DATABASE_NAME)
    {
        // A null cursor factory gives the default cursors. The file is not opened until a readable
        // or writable database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * called when the database does not exist yet
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        /* If tables are added here, add them also to onUpgrade function below to avoid empty
         * tables in case of updating the app
         */
        ContactsTable.onCreate(database);
        FavoritesTable.onCreate(database);
        NumbersTable.onCreate(database);
        RichPresenceTable.onCreate(database);
        AnnouncementsTable.onCreate(database);
        MyNumbersTable.onCreate(database);
        CodecsTable.onCreate(database);
        ContactImagesTable.onCreate(database);
        CallLogsTable.onCreate(database);
        CallLogsAcdTable.onCreate(database);
        SpeeddialsTable.onCreate(database);
        DashboardsTable.onCreate(database);
        DevicesTable.onCreate(database);
        ContactGroupsTable.onCreate(database);
        ContactGroupAssignmentsTable.onCreate(database);
        UmsTable.onCreate(database);
        CallQueuesTable.onCreate(database);
        FeaturesTable.onCreate(database);
        FunctionKeysTable.onCreate(database);
        // MeetingsTable.onCreate and UmsTable.onCreate set their static flags, so onUpgrade calls
        // to those two tables later in the same process return without changes.
        MeetingsTable.onCreate(database);
        MeetingParticipantsTable.onCreate(database);
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is higher than 23. Every table is
     * dropped by name and onCreate rebuilds them empty, so all stored data is lost rather than
     * converted.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        ClientLog.e(LOG_TAG, "database downgrade not supported: oldVersion=" + oldVersion +
                                    " newVersion=" + newVersion);
        database.execSQL("DROP TABLE IF EXISTS contacts");
        database.execSQL("DROP TABLE IF EXISTS favorites");
        database.execSQL("DROP TABLE IF EXISTS " +  NumbersTable.TABLE_NUMBERS);
        database.execSQL("DROP TABLE IF EXISTS " +  RichPresenceTable.TABLE_RICHPRESENCE);
        database.execSQL("DROP TABLE IF EXISTS announcements");
        database.execSQL("DROP TABLE IF EXISTS " +  MyNumbersTable.TABLE_MYNUMBERS);
        database.execSQL("DROP TABLE IF EXISTS codecs");
        database.execSQL("DROP TABLE IF EXISTS contact_images");
        database.execSQL("DROP TABLE IF EXISTS calllogs");
        database.execSQL("DROP TABLE IF EXISTS calllogs_acd");
        database.execSQL("DROP TABLE IF EXISTS speeddials");
        database.execSQL("DROP TABLE IF EXISTS dashboards");
        database.execSQL("DROP TABLE IF EXISTS devices");
        database.execSQL("DROP TABLE IF EXISTS contactgroups");
        database.execSQL("DROP TABLE IF EXISTS contactgroup_assignments");
        database.execSQL("DROP TABLE IF EXISTS " +  UmsTable.TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS callqueues");
        database.execSQL("DROP TABLE IF EXISTS features");
        database.execSQL("DROP TABLE IF EXISTS functionkeys");
        database.execSQL("DROP TABLE IF EXISTS " +  MeetingsTable.TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS meeting_participants");
        onCreate(database);
    }

    // Called when the stored database version is older than DATABASE_VERSION.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // SQLiteOpenHelper only calls onUpgrade with oldVersion below newVersion, so this branch
        // is reached only by a direct call. It drops the same tables as onDowngrade but returns
        // without calling onCreate.
        if (oldVersion >= newVersion) {
            ClientLog.e(LOG_TAG, "database downgrade not supported: oldVersion=" + oldVersion +
                    " newVersion=" + newVersion);
            database.execSQL("DROP TABLE IF EXISTS contacts");
            database.execSQL("DROP TABLE IF EXISTS favorites");
            database.execSQL("DROP TABLE IF EXISTS " + NumbersTable.TABLE_NUMBERS);
            database.execSQL("DROP TABLE IF EXISTS " + RichPresenceTable.TABLE_RICHPRESENCE);
            database.execSQL("DROP TABLE IF EXISTS announcements");
            database.execSQL("DROP TABLE IF EXISTS " + MyNumbersTable.TABLE_MYNUMBERS);
            database.execSQL("DROP TABLE IF EXISTS codecs");
            database.execSQL("DROP TABLE IF EXISTS contact_images");
            database.execSQL("DROP TABLE IF EXISTS calllogs");
            database.execSQL("DROP TABLE IF EXISTS calllogs_acd");
            database.execSQL("DROP TABLE IF EXISTS speeddials");
            database.execSQL("DROP TABLE IF EXISTS dashboards");
            database.execSQL("DROP TABLE IF EXISTS devices");
            database.execSQL("DROP TABLE IF EXISTS contactgroups");
            database.execSQL("DROP TABLE IF EXISTS contactgroup_assignments");
            database.execSQL("DROP TABLE IF EXISTS " + UmsTable.TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS callqueues");
            database.execSQL("DROP TABLE IF EXISTS features");
            database.execSQL("DROP TABLE IF EXISTS functionkeys");
            database.execSQL("DROP TABLE IF EXISTS " + MeetingsTable.TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS meeting_participants");
            return;
        }
        // updates from old versions here
        ClientLog.i(LOG_TAG, "database update from version " +oldVersion+ " to " +newVersion);
        // Each table's onUpgrade receives the original oldVersion and newVersion, not the current
        // step. Example: from 20 to 23 the loop visits 21, 22 and 23. Step 21 rebuilds meetings
        // because 20 is below 22, and steps 22 and 23 find the flag set and do nothing.
        int version = oldVersion;
        while(version < newVersion){
            version++;
            switch(version){
                // SQLiteOpenHelper hands version 0 to onCreate, so this case is not reached
                // through it; case 2 repeats the same three calls.
                case  1:  ContactsTable.onUpgrade(database, oldVersion, newVersion);
                          NumbersTable.onUpgrade(database, oldVersion, newVersion);
                          AnnouncementsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case  2:  ContactsTable.onUpgrade(database, oldVersion, newVersion);
                          NumbersTable.onUpgrade(database, oldVersion, newVersion);
                          AnnouncementsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                // RichPresenceTable creates the table only if it is absent, so this step keeps an
                // existing richpresence table.
                case  3:  RichPresenceTable.onCreate(database);
                          break;
                case  4:  FavoritesTable.onCreate(database);
                          break;
                case  5:  MyNumbersTable.onCreate(database);
                          break;
                case  6:  ContactImagesTable.onCreate(database);
                          CallLogsTable.onCreate(database);
                          FavoritesTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case  7:  SpeeddialsTable.onCreate(database);
                          DashboardsTable.onCreate(database);
                          break;
                case  8:  FavoritesTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case  9:  CodecsTable.onCreate(database);
                          break;
                case 10:  DevicesTable.onCreate(database);
                          break;
                case 11:  DevicesTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 12:  ContactGroupsTable.onCreate(database);
                          ContactGroupAssignmentsTable.onCreate(database);
                          break;
                // Creating ums here sets its flag, so UmsTable.onUpgrade at step 14 is skipped in
                // this run. Only a database already at 13 gets the userid column added there.
                case 13:  UmsTable.onCreate(database);
                          ContactGroupsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 14:  CallQueuesTable.onCreate(database);
                          UmsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 15:  ContactsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 16:  FeaturesTable.onCreate(database);
                          break;
                case 17:  FunctionKeysTable.onCreate(database);
                          break;
                // MeetingsTable.onCreate drops and recreates the table with every current column
                // and sets the flag. As a result, the meetings calls at steps 21 to 23 do nothing
                // for a database starting below 18.
                case 18:  MeetingsTable.onCreate(database);
                          MeetingParticipantsTable.onCreate(database);
                          break;
                case 19:  CallLogsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 20:  CallQueuesTable.onUpgrade(database, oldVersion, newVersion);
                          CallLogsAcdTable.onCreate(database);
                          break;
                // Cases 21 to 23 make the same call, and whichever runs first acts while the rest
                // return early. The original oldVersion alone decides between a rebuild (below 22)
                // and adding unique_name (exactly 22).
                case 21:  MeetingsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 22:  MeetingsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                case 23:  MeetingsTable.onUpgrade(database, oldVersion, newVersion);
                          break;
                // Reached only for a step above 23; the step is logged and the loop continues with
                // no schema change.
                default:
                    ClientLog.e(LOG_TAG, "unexpected version on upgrade. version=" + version);
            }
        }
        // An execSQL failure throws before this line. SQLiteOpenHelper runs onUpgrade in a
        // transaction, so in that case the stored version stays unchanged.
        ClientLog.i(LOG_TAG, "database update successful");
    }
}
