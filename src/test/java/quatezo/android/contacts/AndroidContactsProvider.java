/*
 * Keeps an in-memory SQLite database, built in onCreate, with raw_contacts and data tables and a
 * view_data view that joins each data row to its raw contact's columns. insert, query and delete
 * choose their table from the URI's single path segment. update and getType do nothing. Inserting
 * a raw contact sets its contact_id to its own id, and a structured-name data row copies its names
 * into its raw contact, so queries see them through the view. delete first collects the matching
 * ids, then either removes the rows or sets their deleted flag.
 */
package quatezo.android.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (the system's address book, authority
 * com.android.contacts), which Robolectric does not have: raw contacts and their data rows in an
 * SQLite database, each raw contact its own contact (no aggregation). It serves what the app's
 * export into the Android address book (util/AndroidContacts) calls: insert into raw_contacts and
 * data, query both (data joined with its raw contact's account, name and sort key), and delete raw
 * contacts with their data (for a sync adapter at once, else marked deleted). A selection is used
 * after WHERE as the system's provider does, so a trailing "LIMIT n" limits a delete. Other paths
 * answer nothing, as without a provider.
 */
public class AndroidContactsProvider extends ContentProvider {

    /**
     * Created in onCreate, so it exists only after that and lives only as long as this provider
     * instance.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                + " display_name TEXT, sort_key_alt TEXT)");
        StringBuilder cols = new StringBuilder();
        // Builds the columns data1 to data14 as TEXT. data15 is added separately with BLOB type.
        for (int i = 1; i <= 14; i++) {
            cols.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT" + cols + ", data15 BLOB)");
        // Data queries read this view, so their selections may name raw-contact columns such as
        // account_name. photo_uri and starred are constants, NULL and 0.
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, r.account_type AS account_type,"
                + " r.account_name AS account_name, r.deleted AS deleted, r.display_name AS display_name,"
                + " r.sort_key_alt AS sort_key_alt, NULL AS photo_uri, 0 AS starred"
                + " FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id");
        return true;
    }

    /**
     * Only a URI with exactly one path segment names a table. ".../raw_contacts" gives
     * raw_contacts, while ".../raw_contacts/5" has two segments and gives "", which matches no
     * case.
     */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 1 ? path.get(0) : "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (table(uri)) {
            case "raw_contacts": {
                // SQLite's insert returns -1 on failure. The update then matches no row, and the
                // returned URI ends in -1.
                long id = db.insert("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                // Each raw contact is its own contact: raw contact 7 gets contact_id 7.
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id=?", new String[]{"" + id});
                return ContentUris.withAppendedId(uri, id);
            }
            case "data": {
                long id = db.insert("data", null, values);
                // Only the structured-name row touches the raw contact. Rows of other mimetypes
                // are stored as given.
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    // the contact's names: display name and the family-name-first sort key
                    ContentValues names = new ContentValues();
                    names.put("display_name", values.getAsString("data1"));
                    // Family name first: data3 "Miller" and data2 "Ann" give "Miller, Ann". A
                    // missing part becomes the text null through string concatenation, as in
                    // "null, Ann".
                    names.put("sort_key_alt", values.getAsString("data3") + ", " + values.getAsString("data2"));
                    db.update("raw_contacts", names, "_id=?", new String[]{values.getAsString("raw_contact_id")});
                }
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (table(uri)) {
            case "raw_contacts":
                // Projection, selection, arguments and sort order go to SQLite unchanged, so any
                // column a caller names must exist in the table.
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case "data":
                // Reading the joined view brings the raw contact's account, name and deleted
                // columns along with each data row.
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                // Unknown paths answer with a null cursor.
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!table(uri).equals("raw_contacts")) {
            return 0;
        }
        List<String> ids = new ArrayList<>();
        // Ids are collected before anything changes, so the selection is evaluated once against
        // the unchanged table.
        try (Cursor c = db.rawQuery("SELECT _id FROM raw_contacts"
                + (selection == null ? "" : " WHERE " + selection), selectionArgs)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        // Only the exact value "true" counts as a sync-adapter call. Anything else only marks the
        // rows.
        boolean syncAdapter = "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
        for (String id : ids) {
            if (syncAdapter) {
                // Data rows are removed first, then their raw contact.
                db.delete("data", "raw_contact_id=?", new String[]{id});
                db.delete("raw_contacts", "_id=?", new String[]{id});
            } else {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                // Marked rows stay in raw_contacts and in view_data, so queries that do not filter
                // the deleted column still return them.
                db.update("raw_contacts", deleted, "_id=?", new String[]{id});
            }
        }
        // Counts every matched raw contact, whether it was removed or only marked.
        return ids.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
