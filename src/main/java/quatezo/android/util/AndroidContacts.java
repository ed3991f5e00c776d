/*
 * Keeps the Android contacts provider in step with the app's own address book, scoped to one
 * account type. Writing goes through batches of ContentProviderOperation: the private add appends
 * one raw contact insert and its data rows, and applyAdd submits the whole batch. Deletes go to
 * RawContacts as a sync adapter, either for the whole account type (optionally limited) or by
 * contact ids in chunks. calculateSyncLists reads the account's Data rows and groups them by
 * contact id into a rebuilt Contact. It checks each one against the app contact of the same
 * display name via contactHasChanged, returning ids to delete and contacts to add again. Static
 * members share one cached Account used by createAccount, deleteAccount, getAccount and
 * manuallyStartContactSync.
 */
package quatezo.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PhoneNumber;

/**
 * this class provides an interface to the android contact list
 *
 */
public class AndroidContacts
{
	private static final String LOG_TAG = "AndroidContacts";

	public static final String ACCOUNT_TYPE_C5 = "com.teles.c5";
    public static final String ACCOUNT_TYPE_DEBUG = "com.teles.debug";
    /**
     * Shared by all static account methods: createAccount sets it, deleteAccount clears it,
     * getAccount and manuallyStartContactSync read it. manuallyStartContactSync passes it as is,
     * so it is null until createAccount has run.
     */
    private static Account sAccount = null;

	// app internal phone number types
	private final int[] mNumberTypes =
	{
		300,
		301,
		200,
		201,
		100,
		101,
		402,
		401,
		400
	};

	// app internal email types
	private final int[] mEmailTypes =
	{
			900,
			901,
			902
	};

	/**
	 * Stamped on each raw contact this instance inserts and used as the selection filter by every
	 * instance query and delete, so an instance only sees rows of its own account type.
	 */
	private final String mAccountType;

	/**
	 * constructor
	 * @param accountType
	 */
	public AndroidContacts(String accountType)
	{
		ClientLog.d(LOG_TAG, "constructor accountType="+accountType);
		mAccountType = accountType;
	}

	/**
	 * this class holds the list of users to add and the list of owned contacts to delete
	 */
	public class SyncLists
	{
        /**
		 * list of ids to delete
		 */
		public ArrayList<String> delList;

        /**
		 * list of contacts to add
		 */
		public ArrayList<Contact> addList;

        /**
		 * constructor
		 * @param _delList
		 * @param _addList
		 */
		SyncLists(ArrayList<String> _delList, ArrayList<Contact> _addList)
		{
			// Stores the given lists without copying; calculateSyncLists passes in lists it built
			// itself.
			delList = _delList;
			addList = _addList;
		}
	}

	/**
	 * add the given contact to the operations array list
     * @param contact
     * @param operations array list
     */
	private void add(Contact contact, ArrayList<ContentProviderOperation> operations)
	{
		List<PhoneNumber>phoneNumbers;
		List<PhoneNumber>addressNumbers;
		int counter;
		int type;
		int androidType;

		// Position the raw contact insert takes in the batch. Each data row below uses it as the
		// back reference for RAW_CONTACT_ID, so rows of several contacts in one batch attach to
		// their own raw contact. Example: if earlier contacts left 7 operations in the list, this
		// contact's raw contact is operation 7 and all its rows refer back to 7.
		counter = operations.size();

		// Only a non-empty account type gets a raw contact insert, owned by the current username
		// as account name.
		if(mAccountType.length() > 0) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccountType)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, UserInfo.getUsername())
                    .build());
        }

		// add phone numbers
		phoneNumbers = contact.getPhoneNumbers(mNumberTypes);
		// Consumes the list from the front. Each pass converts the first entry's internal type,
		// appends its row and removes the entry, so the loop ends once every number of the listed
		// types has been written.
		while(!phoneNumbers.isEmpty()) {
			type = phoneNumbers.get(0).type;

			// Internal types come in pairs per Android type. Example: 201 gives TYPE_MOBILE, 402
			// gives TYPE_FAX_HOME, and a type not listed here falls back to TYPE_OTHER.
			switch(type) {
			case 100:
			case 101:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				break;
			case 200:
			case 201:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				break;
			case 300:
			case 301:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				break;
			case 400:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
				break;
			case 401:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
				break;
			case 402:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
				break;
			default:
				androidType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
				break;
			}

			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, counter)
					.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumbers.get(0).number)
					.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, androidType)
					.build());

			phoneNumbers.remove(0);
		}

		// add name
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, counter)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFullName())
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName)
                .build());

        // email
        addressNumbers = contact.getPhoneNumbers(mEmailTypes);
        // Only the first entry of the email types is written, even when the contact holds several.
        if(!addressNumbers.isEmpty()) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, counter)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, addressNumbers.get(0).number)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, "2") // entspricht "Arbeit"
                    .build());
        }

		// add adress
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, counter)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contact.address)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contact.city)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contact.zipCode)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contact.country)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, "3") // entspricht "Andere"
			.build());

		// add organization data
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, counter)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle)
			.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
			.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, "0") // entspricht "Custom"
			.build());

		// The picture is stored as JPEG at quality 80. A contact that reports a picture but yields
		// no bitmap simply gets no photo row.
		if(contact.hasPicture()) {
			// add picture
			final Bitmap b = contact.getImageBitmap();
			if(b != null) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				final byte[] imageBytes = baos.toByteArray();
				operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, counter)
						.withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, imageBytes)
						.build());
			}
		}
	}

	/**
	 * add the operations list to the phone contacts
	 * @param operations ArrayList of operations
	 */
	private void applyAdd(ArrayList<ContentProviderOperation> operations)
	{
		// The whole list goes to the provider in one applyBatch call. Any exception is only
		// logged, so callers get neither a result nor an error.
		try {
			final ContentResolver cr = Data.getContentResolver();
			cr.applyBatch(ContactsContract.AUTHORITY, operations);
		}catch(Exception e){
			ClientLog.e(LOG_TAG, "exception "+e.getMessage()+": "+ Log.getStackTraceString(e));
		}
	}


	/**
	 * add the given android contact to the phone address book
	 * @param contact android contact to add
     */
	public void add(Contact contact)
	{
		ClientLog.d(LOG_TAG, "add contact="+contact.getFullName());

		// A fresh list, so this contact's raw contact insert is operation 0 and its back
		// references point there.
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		add(contact, operations);
		applyAdd(operations);
	}

	/**
	 * add the contacts in the given list to the phone contacts
	 * @param contactList list of android contacts to add
     */
	public void add(Collection<Contact> contactList)
	{
		// contactList must not be null, since its size is read before the loop.
		ClientLog.d(LOG_TAG, "add contacts. size="+contactList.size());

		// All contacts share one batch. Each call to the private add records its own starting
		// index, so back references of different contacts stay apart.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for(Contact contact: contactList) {
			add(contact, operations);
		}
		applyAdd(operations);
	}

	/**
	 * remove all contacts belonging to the app from the android contacts
	 * @return number of deleted contacts
     */
	public int removeAll()
	{
		// A limit of 0 adds no LIMIT clause, so every raw contact of the account type is removed.
		return removeWithLimit(0);
	}

	/**
	 * Deletes raw contacts of this account type with CALLER_IS_SYNCADAPTER set, which makes the
	 * provider remove the rows rather than only flag them as deleted. Returns the provider's
	 * count, or 0 when the call throws.
	 */
	public int removeWithLimit(int limit)
	{
		ClientLog.d(LOG_TAG, "removeWithLimit: limit="+limit);

		// The clause is appended directly after the selection. Example: limit 20 gives
		// "ACCOUNT_TYPE=? LIMIT 20", while zero or a negative limit leaves just "ACCOUNT_TYPE=?".
		final String limitStr = (limit > 0 ? "LIMIT " + limit : "");

		try {
			final ContentResolver cr = Data.getContentResolver();
			final Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			int deletedContacts = cr.delete(uri, ContactsContract.RawContacts.ACCOUNT_TYPE + "=? " + limitStr,
					new String[]{mAccountType});
			return deletedContacts;
		}catch(Exception e){
			ClientLog.e(LOG_TAG, "removeAll exception: "+e.getMessage()+" "+ Log.getStackTraceString(e));
		}
		return 0;
	}

	/**
	 * Deletes raw contacts of this account whose CONTACT_ID is in idList, at most 20 ids per
	 * delete. On the first failing chunk it returns what earlier chunks removed and skips the
	 * rest.
	 */
	public int removeList(List<String> idList)
	{
		ClientLog.d(LOG_TAG, "removeList: size="+idList.size());

		final int MAX_PER_DELETION = 20;
		int pos0 = 0;
		int len;
		int i;
		int deletedContacts = 0;
        int size;

        while(pos0 < idList.size()) {
            int pos1 = pos0 + MAX_PER_DELETION;
            // Copied so that inserting the account type at index 0 below does not write through
            // the sub list view into idList. Example: 45 ids give chunks [0,20), [20,40) and
            // [40,45).
            final List<String> subList = new ArrayList<String>(idList.subList(pos0, Math.min(pos1, idList.size())));
            pos0 += MAX_PER_DELETION;
            len = subList.size();

            // One placeholder per id. Example: three ids give "?,?,?".
            StringBuilder sb = new StringBuilder(len * 2);

            for(i=0; i<len; i++) {
                if(i > 0) sb.append(",");

                sb.append("?");
            }

            // Goes first because the selection's first placeholder is the ACCOUNT_TYPE=? test,
            // followed by the IN list in id order.
            subList.add(0, mAccountType);

            size = subList.size();
            String[] args = subList.toArray(new String[size]);

            try {
                final ContentResolver cr = Data.getContentResolver();
                final Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build();

                int n = cr.delete(uri, ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " +
                                ContactsContract.RawContacts.CONTACT_ID + " IN (" + sb.toString() + ")", args);
                // Summed over all chunks so the return value covers the whole list.
                deletedContacts += n;
                ClientLog.d(LOG_TAG, "removed " + n + " (" + Arrays.toString(args) + ")");
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "removeList exception: " + e.getMessage() + " " + Log.getStackTraceString(e));
                return deletedContacts;
            }
        }
        ClientLog.d(LOG_TAG, "removeList removed "+deletedContacts);

		return deletedContacts;
	}

	/**
	 * @return count of app contacts
     */
	public int getCount()
	{
		// Without read permission 0 is returned, which callers cannot tell apart from an account
		// with no contacts.
		if(!Permissions.canReadContacts()) {
			ClientLog.w(LOG_TAG, "getCount: no permission to access contacts");
			return 0;
		}

		final ContentResolver cr = Data.getContentResolver();
		Cursor cur = null;

		try {
			// Counts only raw contacts not flagged DELETED, since the provider keeps flagged rows
			// until a sync adapter removes them.
			cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DELETED},
					ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.DELETED+ "=?",
					new String[]{mAccountType,"0"}, null);
		} catch(Exception e) {
			ClientLog.e(LOG_TAG, "getCount exception: "+e.getMessage()+" "+ Log.getStackTraceString(e));
			return 0;
		}

		if(cur == null) {
            ClientLog.e(LOG_TAG, "getCount: cursor=null");
            return 0;
        }

		// Only the row count is used, so the cursor is closed right after reading it.
		final int count = cur.getCount();
		cur.close();

        ClientLog.i(LOG_TAG, "getCount "+count);

		return count;
	}

	/**
	 * calculate the lists of contacts which have changed
	 * @return class with two lists, because contacts with different data contents must be deleted and added again
     */
	public SyncLists calculateSyncLists()
	{
		ClientLog.d(LOG_TAG, "calculateSyncLists");

		String columnName;
		String mimeType;
		String displayName;
		String accountType;
		String photoUri;
		String contactId;
		// Integer.toString never yields this text, so the first row always starts a new contact
		// group.
		String lastContactId = "bla";
		String data;
		int columnIndex;
		int columnType;
		// Set when a group's name row differs from the matched app contact's full name. It forces
		// that contact into both the delete and the add list, whatever contactHasChanged says.
		boolean nameDiff = false;
		Contact appContact = null;
		Contact androidContact = null;
		// Keyed by bookId, so a contact reached more than once still appears only once in the add
		// list.
		final HashMap<String, Contact> toAddMap = new HashMap<String, Contact>();
		final ArrayList<String> toDelList = new ArrayList<String>();
		SyncLists syncLists;

		if(!Permissions.canReadContacts()) {
			ClientLog.w(LOG_TAG, "calculateSyncLists: no permission to access contacts");
			return new SyncLists(new ArrayList<String>(), new ArrayList<Contact>());
		}

		final ContentResolver contentResolver= Data.getContentResolver();
		// Starts with every app contact by bookId. Each one found unchanged is removed, and what
		// remains joins the add list at the end, so app contacts with no Android counterpart are
		// added.
		final HashMap<String, Contact> map = new HashMap<String, Contact>();
        final Collection<Contact> contactList =Data.getAddressBook().getContactListRaw();
		for(Contact contact: contactList) {
			map.put(contact.bookId, contact);
		}

		final String[] sColumns = new String[]
		{
				ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Data.PHOTO_URI,
				ContactsContract.Contacts.STARRED,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
		};

		final Uri uri = ContactsContract.Data.CONTENT_URI;
		// The grouping below treats any change of CONTACT_ID between rows as the end of one
		// contact's rows. A null cursor skips the scan, so every app contact then ends up in the
		// add list.
		final Cursor cur = contentResolver.query(uri, sColumns, ContactsContract.RawContacts.ACCOUNT_TYPE+"=?",
				new String[]{mAccountType}, "sort_key_alt");
		if(cur != null) {
			while(cur.moveToNext()) {
				columnName = ContactsContract.Contacts.DISPLAY_NAME;
				columnIndex = cur.getColumnIndex(columnName);
				displayName = cur.getString(columnIndex);

				columnName = ContactsContract.Data.CONTACT_ID;
				columnIndex = cur.getColumnIndex(columnName);
				contactId = Integer.toString(cur.getInt(columnIndex));

				columnName = ContactsContract.Data.PHOTO_URI;
				columnIndex = cur.getColumnIndex(columnName);
				photoUri = cur.getString(columnIndex);

				columnName = ContactsContract.RawContacts.ACCOUNT_TYPE;
				columnIndex = cur.getColumnIndex(columnName);
				accountType = cur.getString(columnIndex);

				// A new contact id closes the previous group. Its rebuilt androidContact is
				// compared with its appContact first, then the state is reset for the new id.
				if(!lastContactId.equals(contactId)) {
					if((androidContact != null) && (appContact != null)) {
                        if(appContact.getFullName().equals("Jane Sample")) {
                            ClientLog.i(LOG_TAG, "found jane");
                        }

						// Unchanged contacts leave map so they are not added again. Changed ones
						// are queued for deletion by their Android contact id and for a fresh add.
						if(!contactHasChanged(androidContact, appContact) && !nameDiff) {
                            ClientLog.v(LOG_TAG, "contact unchanged: " + appContact.getFullName());
							map.remove(appContact.bookId);
                        } else {
                            ClientLog.v(LOG_TAG, "contact changed!!! " + appContact.getFullName() + "/" + lastContactId + " merged="+nameDiff);
                            toDelList.add(lastContactId);
                            toAddMap.put(appContact.bookId, appContact);
                        }
					}

					ClientLog.v(LOG_TAG, "name="+displayName+"/"+contactId+" account="+accountType+" photo="+photoUri);

					// Android contacts are matched to app contacts by display name alone.
					final Collection<Contact> nameContacts = Data.getAddressBook().getContactsByName(displayName);

					// No match or several matches make the Android contact unusable. It is queued
					// for deletion, and clearing androidContact makes the check below skip the
					// rest of its rows.
					if(nameContacts.size() != 1) {
							ClientLog.e(LOG_TAG, "contact not found or multiple for "+displayName);
							toDelList.add(contactId);
							lastContactId = contactId;
							androidContact = null;
						continue; /////////////////////////////////// CONTINUE /////
					}

					Iterator<Contact> iterator = nameContacts.iterator();
					appContact = iterator.next();

					androidContact = new Contact();
					lastContactId = contactId;
					nameDiff = false;
				}

				if((appContact == null) || (androidContact == null)) {
					ClientLog.v(LOG_TAG, "data for ignored contact "+displayName);
					continue; /////////////////////////////////// CONTINUE /////
				}

				// Reads the generic columns data2 and data1 by name. For phone rows they hold type
				// and number, for emails type and address, for names, postal and organization rows
				// data1 holds the display name, formatted address and company. The type is only
				// logged.
				columnName = "data2";
				columnIndex = cur.getColumnIndex(columnName);
				columnType = cur.getInt(columnIndex);

				columnName = "data1";
				columnIndex = cur.getColumnIndex(columnName);
				data = cur.getString(columnIndex);

				columnName = "mimetype";
				columnIndex = cur.getColumnIndex(columnName);
				mimeType = cur.getString(columnIndex);

				// lastName receives the display name; contactHasChanged does not compare it.
				androidContact.lastName = displayName;

				ClientLog.v(LOG_TAG, "   elements:  type="+columnType+" mime="+mimeType+" data="+data);

				switch(mimeType) {
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
						ClientLog.d(LOG_TAG, "phone=" + data);
						if(data != null) {
							PhoneNumber phoneNumber = new PhoneNumber();
							phoneNumber.number = data;
							// Every phone row becomes internal type 100 and every email row 900,
							// whatever its Android type. This places them in mNumberTypes and
							// mEmailTypes when compared.
							phoneNumber.type = (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) ? 900 : 100);
							androidContact.addNumber(phoneNumber);
						}
						break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
						ClientLog.d(LOG_TAG, "name="+data);
						if(data != null) {
							// Only the full name is compared; family and given names are not read.
							if(!data.equals(appContact.getFullName())) {
                                ClientLog.e(LOG_TAG, "NAME diff!!! this contact must be merged!");
                                nameDiff = true;
                            }
						}
						break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
						ClientLog.v(LOG_TAG, "address=" + data);
						// data1 holds the formatted address here, which contactHasChanged searches
						// for each app address part. A later postal row overwrites an earlier one.
						if(data != null) androidContact.address = data;
						break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
						ClientLog.v(LOG_TAG, "company="+data);
						if(data != null) {
							// Only the first organization row's company is kept; isEmpty needs
							// company to be non-null on a new Contact.
							if(androidContact.company.isEmpty()) androidContact.company = data;
						}
						break;
					default:
						ClientLog.v(LOG_TAG, "unknown="+data);
						break;
				}
			}

			cur.close();
		}

		// The last group has no following contact id to close it, so it is checked here the same
		// way.
		if((androidContact != null) && (appContact != null)) {
			if(contactHasChanged(androidContact, appContact) || nameDiff) {
                ClientLog.d(LOG_TAG, "contact changed!!! " + appContact.getFullName());
                toDelList.add(lastContactId);
				toAddMap.put(appContact.bookId, appContact);
			} else {
                ClientLog.d(LOG_TAG, "contact unchanged: " + appContact.getFullName());
                map.remove(appContact.bookId);
			}
		}

		// App contacts still in map join the add list. A changed contact already added above is
		// only put again under the same key.
		toAddMap.putAll(map);

        ClientLog.i(LOG_TAG, "contacts to_del="+toDelList.size()+" to_add="+toAddMap.size());

        for(String id: toDelList) {
            ClientLog.v(LOG_TAG, "   delete " + id);
        }

        for(Contact c: toAddMap.values()) {
            ClientLog.v(LOG_TAG, "   add "+c.getFullName()+"/"+c.bookId);
		}

		syncLists = new SyncLists(toDelList, new ArrayList<Contact>(toAddMap.values()));

		return syncLists;
	}

	/**
	 * compare all data of an android contact with the data of an internal contact
	 * @param androidContact contact from the android address book
	 * @param appContact contact from the internal app address book
     * @return false if all data is the same, else true
     */
	private boolean contactHasChanged(Contact androidContact, Contact appContact)
	{
		List<PhoneNumber>appPhoneNumberList;
		List<PhoneNumber>androidPhoneNumberList;
		List<PhoneNumber>appEmailList;
		List<PhoneNumber>androidEmailList;
		String androidAddress;
		boolean emailDiff = false;
		// Starts as true so a null argument reports a change.
		boolean changed = true;

		if((androidContact == null) || (appContact == null)) {
			ClientLog.e(LOG_TAG, "contactHasChanged: wrong param "+androidContact+", "+appContact);
		} else {
			androidAddress = androidContact.address;
			appPhoneNumberList = appContact.getPhoneNumbers(mNumberTypes);
			androidPhoneNumberList = androidContact.getPhoneNumbers(mNumberTypes);
			// Holds app numbers, then removes every number Android has, leaving app numbers
			// missing on Android. Extra Android numbers do not count. Example: app {A,B} and
			// Android {B,C} leave {A}, so the contact counts as changed.
			HashSet<String> compareSet = new HashSet<String>();
			for(PhoneNumber number: appPhoneNumberList) {
				compareSet.add(number.number);
			}
			// appContact numbers must be a subset of android numbers
			for(PhoneNumber number: androidPhoneNumberList) {
				compareSet.remove(number.number);
			}
            ClientLog.d(LOG_TAG, "numbers: "+appPhoneNumberList.size()+" vs "+androidPhoneNumberList.size()+" diff="+compareSet.size());

			appEmailList = appContact.getPhoneNumbers(mEmailTypes);
			androidEmailList = androidContact.getPhoneNumbers(mEmailTypes);
			// Only the first Android email is compared. A change is reported when it matches none
			// of the app emails, or when Android has no email but the app has one. Example: app
			// {x,y} and Android first email y give no change.
			if(androidEmailList.size() != 0) {
				emailDiff = true;
				for(PhoneNumber n: appEmailList) {
					if(n.number.equals(androidEmailList.get(0).number)) emailDiff = false;
				}
			} else if(appEmailList.size() != 0) {
				emailDiff = true;
			}
            // logs whether the emails match
            ClientLog.d(LOG_TAG, "email: "+!emailDiff);

			if(!androidContact.company.equals(appContact.company)) {
                ClientLog.d(LOG_TAG, "company has changed for " + appContact.getFullName() + ": " + androidContact.company + " vs " + appContact.company);
			}

			// Each address part is searched for inside Android's one address string, so the order
			// and formatting of the parts do not matter, and an empty app part always matches.
			changed =
					!androidAddress.contains(appContact.address) ||
					!androidAddress.contains(appContact.city) ||
					!androidAddress.contains(appContact.country) ||
					!androidAddress.contains(appContact.zipCode) ||
					!androidContact.company.equals(appContact.company) ||
					(compareSet.size() != 0) ||
					emailDiff;
		}

		return changed;
	}

	/**
	 * check if the given id is in the address book
	 * @param id id of the contact to check for
	 * @return true if id is found
     */
	public boolean isImported(String id)
	{
		// Matches on CONTACT_ID among raw contacts of this account that are not flagged deleted. A
		// failing query or a null cursor counts as not imported.
		final ContentResolver cr = Data.getContentResolver();
		Cursor cur = null;

		try {
			cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DELETED},
					ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.DELETED+ "=? AND " + ContactsContract.RawContacts.CONTACT_ID+"=?",
					new String[]{mAccountType,"0",id}, null);
		} catch(Exception e) {
			ClientLog.e(LOG_TAG, "getCount exception: "+e.getMessage()+" "+ Log.getStackTraceString(e));
			return false;
		}

		if(cur == null) {
			ClientLog.e(LOG_TAG, "getCount: cursor=null");
			return false;
		}

		final int count = cur.getCount();
		cur.close();

		return count > 0;
	}

	/**
	 * add test contacts
	 * @param nrOfContacts number of test contacts to add
     */
	public void addTests(int nrOfContacts)
	{
		// Numbering continues from the current count of this account's raw contacts. Example: with
		// 120 existing and nrOfContacts 30, i runs from 120 to 149.
		final int startOffset = getCount();
		final int totalcount = startOffset + nrOfContacts;

		final ArrayList<Contact> list = new ArrayList<Contact>();

		for(int i=startOffset; i<totalcount; i++) {
			final Contact contact = new Contact();
			String uppercaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ";

			// The letter is taken at i % 50 from the doubled alphabet, so pos+1 stays within its
			// 52 characters. Example: i = 77 gives pos 27 and the letter "B".
			int pos = i % 50;
			contact.firstName = uppercaseChars.substring(pos, pos+1) + "_Test";
			contact.lastName = "Contact" + i;
			final PhoneNumber number = new PhoneNumber();
			number.number = "+4930555" + i;
			number.type = 100;
			contact.addNumber(number);
			list.add(contact);

			// add the contacts in batches of 50
			if((list.size() == 50) || (i+1 == totalcount)) {
				add(list);
				list.clear();
			}
		}

        // Counts again after all batches, so the log shows the total including any earlier
        // contacts.
        ClientLog.e(LOG_TAG, "addTests: #test_contacts="+getCount());
	}

	/**
	 * dump all contacts (for debugging purposes only) : synchronous!
	 */
	public static void dump()
	{
		ClientLog.d(LOG_TAG, "dump");

		final String[] columns = {
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
			ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
			ContactsContract.CommonDataKinds.StructuredName.PREFIX,
			ContactsContract.CommonDataKinds.StructuredName.SUFFIX
		};

		Cursor cur = null;

		try {
			// Runs entirely on the calling thread: one query lists all aggregated contacts, then
			// each contact gets two more queries for its name row and its raw contacts.
			final ContentResolver cr = Data.getContext().getContentResolver();

			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

			if(cur != null) {
				ClientLog.v(LOG_TAG, "dump: Local contacts count=" + cur.getCount());
			} else {
				ClientLog.e(LOG_TAG, "dump: null cursor");
				if(cur != null) {
					cur.close();
				}
				return;
			}

			while(cur.moveToNext())
			{
				final String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor nameCur = cr.query(
					ContactsContract.Data.CONTENT_URI,
					columns,
					ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" + " AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = '" + id + "'",
					null,
					null);

				if(nameCur == null) {
					ClientLog.e(LOG_TAG, "nameCur is null");
					continue;
				}

				String mFirstName = "";
				String mLastName = "";

				if(nameCur.moveToFirst()) {
					mFirstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					mLastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				}

				nameCur.close();

				if(mFirstName == null) mFirstName = "";
				if(mLastName == null) mLastName = "";

				int totalLength = mFirstName.trim().length() + mLastName.trim().length();

				// Contacts whose first and last names are both blank after trimming are skipped.
				if(totalLength == 0) continue;

				// The built contact is only used for the log line below.
				Contact contact = new Contact();
				contact.bookId = "_L_" + id;
				contact.isLocal = true;
				contact.firstName = mFirstName;
				contact.lastName = mLastName;

				ClientLog.i(LOG_TAG, "found contact id="+id+" name="+ contact.getFullName());

				Cursor rawContactCursor = Data.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DELETED },
						ContactsContract.RawContacts.CONTACT_ID+"=?", new String[]{String.valueOf(id)}, null);

				if(rawContactCursor != null) {
					int keyIndex;
					String neueID;
					String sourceID;
					String sourceType;
					String accountName;
					String deleted;

					while(rawContactCursor.moveToNext()) {
						keyIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID);
						neueID = rawContactCursor.getString(keyIndex);

						keyIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID);
						sourceID = rawContactCursor.getString(keyIndex);

						keyIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
						sourceType = rawContactCursor.getString(keyIndex);

						keyIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
						accountName = rawContactCursor.getString(keyIndex);

						keyIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.DELETED);
						// DELETED is read as an int and logged as its decimal text.
						deleted = Integer.valueOf(rawContactCursor.getInt(keyIndex)).toString();

						ClientLog.i(LOG_TAG, "   raw_contact id=" + neueID+" display="+sourceID+" account_type="+sourceType+" account_name="+accountName+" deleted="+deleted);
					}

					rawContactCursor.close();
				}

				ClientLog.i(LOG_TAG, "---");
			}

			cur.close();

		} catch(Exception e) {
			ClientLog.e(LOG_TAG, "Exception * : " + e.getMessage());
		} finally {
			// Also closes the cursor when an exception interrupts the scan.
			if(cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * call android app to synchronize address book
	 */
	public static void manuallyStartContactSync()
	{
		// The manual and expedited flags ask the sync manager to start this contacts sync now
		// instead of waiting for its own schedule.
		final Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		// Uses the cached account as is, so createAccount must have run for a sync to be requested
		// for it.
		ContentResolver.requestSync(sAccount, ContactsContract.AUTHORITY, bundle);
	}

	public static Account createAccount(Context context)
	{
		// Later calls return the cached account without reaching AccountManager, even if the
		// username has changed since.
		if(sAccount != null) return sAccount;

		// Built from the current username and the fixed account type, with no password or extra
		// data.
		final Account c5Account = new Account(UserInfo.getUsername(), ACCOUNT_TYPE_C5);

        // addAccountExplicitly returns false when the account already exists. The existing
        // account is then cached and returned.
        if(((AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE)).addAccountExplicitly(c5Account, null, null)) {
            ClientLog.i(LOG_TAG, "createAccount for "+UserInfo.getUsername());
            sAccount = c5Account;
        } else {
            ClientLog.w(LOG_TAG, "createAccount: already exists");
            sAccount = c5Account;
        }

		return sAccount;
	}

	public static void deleteAccount(Context context)
	{
		// Without a cached account nothing is removed, even if an account of that type exists in
		// AccountManager.
		if(sAccount == null) {
			ClientLog.w(LOG_TAG, "deleteAccount: no account");
			return;
		} else {
			if(sAccount != null) {
				((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE)).removeAccount(sAccount, null, null);
				// removeAccount runs asynchronously with no callback. Clearing the cache right
				// away lets the next createAccount build a new account.
				sAccount = null;
			}
		}
	}

    public static Account getAccount()
    {
        // Null until createAccount runs and again after deleteAccount.
        return sAccount;
    }
}
