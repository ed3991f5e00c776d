/*
 * Defines the function key table and fills it with one placeholder row per key number. onCreate
 * creates the table, then runs an INSERT built by onPrepopulate for key numbers 0 through 31. This
 * leaves 32 rows whose num, action and label are empty strings. onUpgrade logs, drops the table
 * and calls onCreate, so any saved key settings are replaced by fresh blank rows.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

/**
 * QuateZo database table <code>functionkeys</code>.
 */
public class FunctionKeysTable{
   
   public static final String TABLE_NAME = "functionkeys";
   public static final String COLUMN_ID = "_id";
   public static final String COLUMN_KEYNUM = "keynum";
   public static final String COLUMN_NUM = "num";
   /**
    * The column name here is _action, not action; queries must use this constant.
    */
   public static final String COLUMN_ACTION = "_action";
   public static final String COLUMN_LABEL = "label";
   
   
   // Database creation sql statement
   private static final String DATABASE_CREATE = "CREATE TABLE "
        + TABLE_NAME
        + "("
        + COLUMN_ID + " integer primary key autoincrement,"
        + COLUMN_KEYNUM + " integer," 
        + COLUMN_NUM + " text,"
        + COLUMN_ACTION + " text,"
        + COLUMN_LABEL + " text"
     + ");";
 

   /**
    * 
    * @param keyNumber
    * @return sql command string
    */  
   public static String onPrepopulate(int keyNumber){
      // The key number is concatenated into the SQL text, and the other three columns get literal
      // empty strings; for example, keyNumber 5 yields INSERT INTO
      // functionkeys(keynum,num,_action,label) VALUES (5,'','','').
      return " INSERT INTO "
                + TABLE_NAME
                +"(" 
                + COLUMN_KEYNUM +
                ","+
                COLUMN_NUM +
                ","+
                COLUMN_ACTION +
                ","+
                COLUMN_LABEL +
                ")"
                +"  VALUES ("
                + new Integer(keyNumber).toString()
                +",''"
                +",''"
                +",''"
                +")";
   }
   
   
   /**
    * 
    * @param database
    */
   public static void onCreate(SQLiteDatabase database) {
    
     // Plain CREATE TABLE, so calling this while the table exists throws before any rows are
     // inserted; onUpgrade drops first to avoid that.
     database.execSQL(DATABASE_CREATE);
     // This inserts keynum values 0 to 31, one row each; a caller that reads keys by number
     // depends on all 32 rows being present after creation.
     for (int i=0; i<32; i++){
        database.execSQL(onPrepopulate(i));
     }
   }

   
   /**
    * onUpgrade 
    * @param database
    * @param oldVersion
    * @param newVersion
    */
   
   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
     
      // The log tag is the package name rather than the class name.
      ClientLog.d(
    		  FunctionKeysTable.class.getPackage().getName(),
              "Upgrading database from version " + oldVersion + " to "
              + newVersion + ", which will destroy all old data"
              );
      
      // Dropping first clears both the schema and the 32 rows, so onCreate can recreate and
      // repopulate the table without clashing with the old one.
      database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
      onCreate(database);
   }
   
   
   
   
}
