/*
 * Builds and holds the app's single Room chat database. getInstance lazily creates the singleton,
 * whose constructor calls create(), which stores the database in a static field. getChatDatabase
 * returns null until create() has run once.
 */
package quatezo.android.datamodel.dao;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.dao.chat.ChatDatabase;

/**
 * Factory Class for the Apps Databases.
 *
 * currently only one database with all necessary tables / classes
 * (see {@link ChatDatabase}).
 */
public class Databases {
    public static final String CHAT_DATABASE = "chat.db";

    /**
     * Created on the first getInstance call.
     */
    private static Databases ourInstance;


    /**
     * Replaced each time create() runs.
     */
    private static ChatDatabase sChatDatabase;

    public static Databases getInstance() {
        if (ourInstance == null) {
            ourInstance = new Databases();
        }
        return ourInstance;
    }

    private Databases() {
        create();
    }

    public static ChatDatabase getChatDatabase() {
        return sChatDatabase;
    }

    /**
     * builds the chat database.
     */
    public static void create() {
        // Schema versions 1 to 4 are upgraded step by step with the migrations below. For any
        // other version gap, fallbackToDestructiveMigration lets Room drop and recreate the
        // tables, which loses the stored data.
        sChatDatabase = Room.databaseBuilder(MobileClientApp.getInstance().getApplicationContext(),
                ChatDatabase.class, CHAT_DATABASE)
                .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4
                )
                .fallbackToDestructiveMigration()
                .build();


        ClientLog.i("bla", "dir=" + MobileClientApp.getInstance().getDatabasePath(CHAT_DATABASE).getAbsolutePath());

    }


    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get 0 here, which ChatDao_Impl.getAll turns into a Date at epoch 0
            // rather than null.
            database.execSQL("ALTER TABLE 'ChatEntity' ADD COLUMN 'notificationdismissed' INTEGER DEFAULT 0");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Create the new table
            database.execSQL("CREATE TABLE 'ChatGroupStatusEntity' ("
                    + "'id' TEXT NOT NULL, 'jid' TEXT, 'mode' TEXT, "
                    + "'name' TEXT, PRIMARY KEY('id'), "
                    + "FOREIGN KEY('id') REFERENCES 'ChatMessageEntity'('id') ON UPDATE CASCADE ON DELETE CASCADE );\n");

        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // NOT NULL with default 0 leaves every existing chat unpinned, and getAll reads 0 as
            // false.
            database.execSQL("ALTER TABLE 'ChatEntity' ADD COLUMN 'ispinned' INTEGER NOT NULL DEFAULT 0");
        }
    };


}
