package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Favorite items list.
 */
public class FavoritesTable {


	public static final String TABLE_FAVORITES = "favorites";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BOOKTYPE = "booktype";
	public static final String COLUMN_BOOKID = "bookid";
	public static final String COLUMN_FAVNUMBER = "favnumber";
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE "
	+ TABLE_FAVORITES
	+ "("
	+ COLUMN_ID + " integer primary key autoincrement,"
	+ COLUMN_BOOKTYPE + " text,"
	+ COLUMN_BOOKID + " text,"
	+ COLUMN_FAVNUMBER + " text"
	
	+ ");";

	/**
	 * Process-wide guard; set only by onUpgrade here, because onCreate does not set it.
	 */
	private static boolean wasUpgraded = false;
	
	/**
	 * On create
	 * 
	 * @param database
	 */
	public static void onCreate(SQLiteDatabase database) {
		//construct database
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * On upgrade
	 * 
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (wasUpgraded) {
			return;
		}
		/*
		 * version 6: prefix local book ids with '_L_'
		 */
		if (oldVersion < 6) {
			// Runs before the column addition below. Each LOCAL row's bookid gets the '_L_'
			// prefix, e.g. '42' becomes '_L_42'. Running it twice would prefix twice.
			database.execSQL("UPDATE " + TABLE_FAVORITES +" SET " + COLUMN_BOOKID + " ='_L_' || " + COLUMN_BOOKID + " where " + COLUMN_BOOKTYPE + "='LOCAL';");
		}
		if (oldVersion < 8) {
			// Databases from before version 8 gain favnumber; old rows get null.
			database.execSQL("ALTER TABLE " + TABLE_FAVORITES + " ADD COLUMN " +  COLUMN_FAVNUMBER + " text;");
		}
		wasUpgraded = true;
		
	}
}
