/*
 * Loads the contacts of the Android device into this address book on a background thread. readAll
 * starts one thread that runs fetchContacts. A second call made while that thread runs only
 * reports false to its listener. fetchContacts queries the contacts provider for names, phones,
 * emails, postal addresses, organizations and excluded raw contacts. For each name row it then
 * builds a Contact by scanning every detail cursor for rows with the same contact id.
 * stopPendingOperations sets a flag that is checked once per contact, and the time spent in each
 * stage is logged at the end.
 */
package quatezo.android.datamodel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.HashMap;
import java.util.HashSet;

import quatezo.android.app.ClientLog;
import quatezo.android.util.GenericListener;

/**
 * Local android address book management
 */
public class AddressBookLocal extends AddressBook
{
    private static final String LOG_TAG = AddressBookLocal.class.getSimpleName();

    /**
     * Non-null while a read runs; the thread clears it itself after fetchContacts, which lets the
     * next readAll start.
     */
    private Thread mReadThread;
    /**
     * Set by a stop request and cleared when the next readAll starts a new read.
     */
    private boolean mShoudTerminate;
    
    public AddressBookLocal()
    {
    	super();
    	// Starts with an empty number map and an empty picture set for the base class to fill.
    	numberSet = new HashMap<String,Contact>();
    	pictureList = new HashSet<String>();
    	mReadThread = null;
    	mShoudTerminate = false;
    }
    
    /**
     * Runs asynchronously and returns at once. The listener gets false when a read is already
     * running, and true when this read finishes, even after a stop request.
     */
    void readAll(final GenericListener listener)
    {
    	if(mReadThread != null)
    	{
            ClientLog.i(LOG_TAG, "readAll: read thread pending");
    		if(listener != null)
    		{
    			listener.invoke(false);
    		}
    		return;
    	}    	
      	
    	// Cleared here so a stop request aimed at an earlier read cannot cancel this one.
    	mShoudTerminate = false;
    	mReadThread = new Thread()
    	{
    		@Override
	    	public void run()
			{       			
    			fetchContacts();
    			// Cleared before the notifications, so a listener or change handler may start
    			// another readAll.
    			mReadThread = null;
    			
    			// A stopped read skips the change notification, though the contacts added before
    			// the stop stay in the book.
    			if(!mShoudTerminate)
    			{
    				Data.onAddressBookChanged();
    			}
    			if(listener != null)
    				listener.invoke(true);
			}
    	};    	
    	mReadThread.start();
    }
    
	@Override
	public void stopPendingOperations()
	{
		// Only flags a running read; the thread finishes its current contact and leaves the loop.
		// With no read running, the call has no effect.
		if(mReadThread != null)
		{
			mShoudTerminate = true;
		}
	}
	
    /**
     * reads contact information from the android address book
     */
    private void fetchContacts()
    {
    	// Every cursor is declared outside the try so the finally block can close whichever ones
    	// were opened.
    	Cursor listCursor = null;
    	Cursor phoneCursor = null;
    	Cursor emailCursor = null;
    	Cursor addressCursor = null;
    	Cursor organizationCursor = null;
    	Cursor pictureCursor = null;
    	Cursor caCursor = null;
    	try
    	{
    		// Per-stage timers in milliseconds, summed over all contacts. startTime is reset after
    		// each stage, so each timer holds only its own stage.
    		long fetchStartTime;
    		long startTime;
    		long endTime;
    		long contactsTime = 0;
    		long localSorageCheck = 0;
    		long createContactTime = 0;
    		long numbersTime = 0;
    		long emailTime = 0;
    		long addressTime = 0;
    		long companyTime = 0;
    		long addContactTime = 0;
    		int contactsCnt = 0;
    		long headerTimeMS = 0;
    		
    		fetchStartTime = System.nanoTime();
    		
            ContentResolver cr = Data.getContext().getContentResolver();
            ClientLog.i(LOG_TAG, "Fetch contacts content URI: " + ContactsContract.Data.CONTENT_URI);           
            // Selects only structured-name rows, sorted by contact id; each row can become at most
            // one Contact.
            listCursor = cr.query(
            		ContactsContract.Data.CONTENT_URI, 
            		new String[]{ContactsContract.Data.CONTACT_ID, StructuredName.DISPLAY_NAME,
            			StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, 
            			StructuredName.MIDDLE_NAME, StructuredName.PREFIX,
            			StructuredName.SUFFIX},                    
            		ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'",
                    null,
                    ContactsContract.Data.CONTACT_ID);
            
            ClientLog.i(LOG_TAG, "Fetch contacts phones URI: " + ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // The detail cursors are rewound with moveToFirst before each per-contact scan. Each
            // scan walks all rows, so the work grows with the number of contacts times the number
            // of detail rows.
            phoneCursor = cr.query(
            		Phone.CONTENT_URI, 
            		new String[]{ContactsContract.Data.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_ID, Phone.PHOTO_URI},                    
                    null,
                    null,
                    Phone.CONTACT_ID);
            if(phoneCursor != null){
            	phoneCursor.moveToFirst();
            }
            
            ClientLog.i(LOG_TAG, "Fetch contacts emails URI: " + ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            emailCursor = cr.query(
            		Email.CONTENT_URI, 
            		new String[]{Email.CONTACT_ID, Email.ADDRESS},                    
                    null,
                    null,
                    Email.CONTACT_ID);
            if(emailCursor != null){
            	emailCursor.moveToFirst();
            }
            
           
            ClientLog.i(LOG_TAG, "Fetch contacts addresses URI: " + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
            addressCursor = cr.query(
            		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, 
            		new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},                    
                    null,
                    null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID);
            if(addressCursor != null){
            	addressCursor.moveToFirst();
            }
            
            ClientLog.i(LOG_TAG, "Fetch contacts companies URI: " + ContactsContract.Data.CONTENT_URI);
            // Organization rows are picked by a bound MIMETYPE parameter rather than a literal in
            // the selection string.
            String where = ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParameters = new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

            organizationCursor = cr.query(
            		ContactsContract.Data.CONTENT_URI, 
            		new String[]{ContactsContract.Data.CONTACT_ID, Organization.COMPANY, Organization.DEPARTMENT, Organization.TITLE},                    
                    where,
                    whereParameters,
                    ContactsContract.Data.CONTACT_ID);
            if(organizationCursor != null){
            	organizationCursor.moveToFirst();
            }
            
            ClientLog.i(LOG_TAG, "Fetch contacts photos URI: " + ContactsContract.Contacts.PHOTO_URI);
            pictureCursor = cr.query(
            		ContactsContract.Contacts.CONTENT_URI, 
            		new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI},                    
                    null,
                    null,
                    ContactsContract.Contacts._ID);
            if(pictureCursor != null){
            	pictureCursor.moveToFirst();
            }
            
            //Find out if any exclusion is needed
            caCursor = Data.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_TYPE, 
            		ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DELETED}, 
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.DELETED + "=?",
                    new String[]{"com.teles.c5",                    		
        					"0"}, Phone.CONTACT_ID);	
            
            
			endTime = System.nanoTime();
			// Nanoseconds divided by 1,000,000 give whole milliseconds, for example 25,400,000 ns
			// becomes 25 ms.
			headerTimeMS = (endTime - fetchStartTime) / 1000000;
			
			ClientLog.i(LOG_TAG, "Fetch contacts header took: " + headerTimeMS + " msec ");
			
			startTime = System.nanoTime();
            // The list cursor starts before its first row, so moveToNext visits the first row as
            // well.
            while(listCursor.moveToNext()){
            	
            	// The stop flag is checked once per contact, so a stop takes effect before the
            	// next contact is built.
            	if(mShoudTerminate)
            	{
            		// no move effort to add data if we have to terminate
            		break;
            	}
            	
            	endTime = System.nanoTime();
            	// This timer covers moveToNext and the loop step since the previous contact
            	// finished.
            	contactsTime += ((endTime - startTime) / 1000000);

            	startTime = System.nanoTime();

            	// create unique ID, prefix with _L_
        		String id = listCursor.getString(listCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            	// Missing name parts become empty strings, so later string handling on the contact
            	// never sees null.
            	String firstName = listCursor.getString(listCursor.getColumnIndex(StructuredName.GIVEN_NAME));
            	if(firstName == null){
            		firstName = "";
            	}
            	String lastName = listCursor.getString(listCursor.getColumnIndex(StructuredName.FAMILY_NAME));
            	if(lastName == null){
            		lastName = "";
            	}         
            	
            	boolean isContactToIgnore = false;
    			// Linear scan of the raw contacts that belong to one fixed account type and are
    			// not deleted. A match stops the scan and the contact is skipped.
    			if(caCursor != null && caCursor.moveToFirst()) {
    				do {
    					
    					String localId = caCursor.getString(caCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
    					
    					if(id.equals(localId)) {
    						isContactToIgnore = true;
    						break;
    					}
    					isContactToIgnore = false;
    				}while(caCursor.moveToNext());
    			}	            	

            	if(isContactToIgnore){
            		ClientLog.d(LOG_TAG, "Fetch contacts: ignored id=" + id);
        			endTime = System.nanoTime();
        			// Skipped contacts still charge their time to the check timer and reset
        			// startTime, so the next loop-step measurement starts fresh.
        			localSorageCheck += ((endTime - startTime) / 1000000);
                	startTime = System.nanoTime();
            		continue;
            	}
        			
    			endTime = System.nanoTime();
    			localSorageCheck += ((endTime - startTime) / 1000000);
            	startTime = System.nanoTime();
            	
            	
            	
	            Contact contact = new Contact();
	            // Local ids get the "_L_" prefix, for example contact id 17 becomes "_L_17".
	            // pictureId stays empty unless one of the contact's phone rows carries a photo id.
	            contact.bookId = "_L_" + id;
	            contact.isLocal = true;
	            contact.firstName = firstName;
	            contact.lastName = lastName;
	            contact.pictureId = "";
	            
	            endTime = System.nanoTime();
	            createContactTime += ((endTime - startTime) / 1000000);
            	startTime = System.nanoTime();
	            
	            if(phoneCursor != null && phoneCursor.moveToFirst()) {
	            	do {
	            		// Only rows of the current contact count; rows of other contacts are
	            		// passed over on each scan.
	            		if(phoneCursor.getString(phoneCursor.getColumnIndex(Phone.CONTACT_ID)).equals(id)){
	            			if(phoneCursor.getString(phoneCursor.getColumnIndex(Phone.PHOTO_ID)) != null){
	            				// Any phone row of the contact that has a PHOTO_ID marks the
	            				// contact as having a picture.
	            				contact.pictureId = "toBeDefined";
	            			}
	            			String numberContent = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
	            			if(numberContent == null || numberContent.length() == 0){
	            				ClientLog.w(LOG_TAG, "skip local contact without number");
	            			}
	            			else{
		            			int typeIndex = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
		            			PhoneNumber phoneNumber = new PhoneNumber();
		            			phoneNumber.number = numberContent;						
		            			
		            			// Maps Android phone types to this app's numeric type codes. Work
		            			// and other share one code, and any unlisted type, for example
		            			// Phone.TYPE_PAGER, gets 999.
		            			switch(typeIndex){
				                    case Phone.TYPE_HOME: 
				                        phoneNumber.type = 300;
				                        break;
									case Phone.TYPE_MOBILE: 
				                        phoneNumber.type = 200;
				                        break;
				                    case Phone.TYPE_WORK: 
				                    case Phone.TYPE_OTHER: 
				                        phoneNumber.type = 100;
				                        break;
									case Phone.TYPE_FAX_WORK:
				                        phoneNumber.type = 401;
				                        break;
				                    case Phone.TYPE_FAX_HOME: 
				                        phoneNumber.type = 402;
				                        break;
				                    case Phone.TYPE_OTHER_FAX: 
				                        phoneNumber.type = 400;
				                        break;
		                        	default: 
		                        		phoneNumber.type = 999;
		                        }
		            			contact.addNumber(phoneNumber);
	            			}
	            		}
	            	}
	            	while(phoneCursor.moveToNext());
	            }
	            
	            endTime = System.nanoTime();
	            numbersTime += ((endTime - startTime) / 1000000);
            	startTime = System.nanoTime();
	            
	            if(emailCursor != null && emailCursor.moveToFirst()) {
	            	do {
	            		// Emails are stored in the number list with their own type code 900, so a
	            		// contact that has only emails is still kept by the check below.
	            		if(emailCursor.getString(emailCursor.getColumnIndex(Email.CONTACT_ID)).equals(id)){
	            			String emailContent = emailCursor.getString(phoneCursor.getColumnIndex(Email.ADDRESS));
	            			if(emailContent == null || emailContent.length() == 0){
	            				ClientLog.w(LOG_TAG, "skip local contact without email");
	            			}
	            			else{
			                    PhoneNumber phoneNumber =  new PhoneNumber();
			                    phoneNumber.number = emailContent;
			                    phoneNumber.type = 900;
			                    contact.addNumber(phoneNumber);
	            			}
	            		}
	            	}
	            	while(emailCursor.moveToNext());
	            }
	            
	            endTime = System.nanoTime();
	            emailTime += ((endTime - startTime) / 1000000);
            	startTime = System.nanoTime();
	            
	            if(addressCursor != null && addressCursor.moveToFirst()) {
	            	do {
	            		if(addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID)).equals(id)){
	            			String addressContent = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
	            			if(addressContent == null || addressContent.length() == 0){
	            				ClientLog.w(LOG_TAG, "skip local contact without address");
	            			}
	            			else{
			                    // If a contact has several addresses, each non-empty one
			                    // overwrites the previous one, so the last in cursor order wins.
			                    contact.address = addressContent;
	            			}
	            		}
	            	}
	            	while(addressCursor.moveToNext());
	            }
	            
	            endTime = System.nanoTime();
	            addressTime += ((endTime - startTime) / 1000000);
            	startTime = System.nanoTime();
	            	            
	            
	            if(organizationCursor != null && organizationCursor.moveToFirst()) {
	            	do {
	            		if(organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)).equals(id)){
	            			String company = organizationCursor.getString(organizationCursor.getColumnIndex(Organization.COMPANY));
	            			if(company == null || company.length() == 0){
	            				ClientLog.w(LOG_TAG, "skip local contact without company");
	            			}
	            			else{
		            			
	            			    String department = organizationCursor.getString(organizationCursor.getColumnIndex(Organization.DEPARTMENT));
	            			    if((department != null) && (department.length() > 0)){
	            			    	// For example company "Shop", department "Sales" and title
	            			    	// "Lead" give "Shop, Sales, Lead"; with an empty department
	            			    	// the result is "Shop, Lead". Rows without a company are
	            			    	// ignored, even when they have a department or title.
	            			    	company += ", " + department;
	            			    }
	            			    String title = organizationCursor.getString(organizationCursor.getColumnIndex(Organization.TITLE));
	            			    if((title != null) && (title.length() > 0)){
	            			    	company += ", " + title;
	            			    }
	            			    contact.company = company;
	            			}
	            		}
	            	}
	            	while(organizationCursor.moveToNext());
	            }
	            endTime = System.nanoTime();
	            companyTime += ((endTime - startTime) / 1000000);
            	startTime = System.nanoTime();
	            
	            
	            // Contacts whose number list stays empty are timed but not added; contactsCnt
	            // counts only the contacts that were added.
	            if(contact.numberList.size() == 0){
	            	endTime = System.nanoTime();
	            	addContactTime += ((endTime - startTime) / 1000000);
	            	startTime = System.nanoTime();
	            }
	            else{
	            	contactsCnt++;	            
	            	addContact(contact);
	            	endTime = System.nanoTime();
	            	addContactTime += ((endTime - startTime) / 1000000);
	            	startTime = System.nanoTime();
	            }
            }
            
        	ClientLog.e(LOG_TAG, "Fetch contacts - loop - took: " + contactsTime + " msec ");
            ClientLog.e(LOG_TAG, "Fetch contacts - android contacts check - took: " + localSorageCheck + " msec ");
            ClientLog.e(LOG_TAG, "Fetch contacts - create contact part - took: " + createContactTime + " msec ");               
            ClientLog.e(LOG_TAG, "Fetch contacts - phones part - took: " + numbersTime + " msec ");
            ClientLog.e(LOG_TAG, "Fetch contacts - email part - took: " + emailTime + " msec ");
            ClientLog.e(LOG_TAG, "Fetch contacts - add contact part - took: " + addressTime + " msec ");
            ClientLog.e(LOG_TAG, "Fetch contacts - add company part - took: " + companyTime + " msec ");               
            ClientLog.e(LOG_TAG, "Fetch contacts - add contact part - took: " + addContactTime + " msec ");            
            // Netto adds up the stage timers named in the sum, each already truncated to
            // milliseconds. Brutto is the wall time measured from the start of the fetch.
            ClientLog.e(LOG_TAG, "Fetch contacts took (netto): " + (contactsTime + localSorageCheck + createContactTime + numbersTime + emailTime + companyTime + addContactTime + headerTimeMS) + " msec ");            
            ClientLog.e(LOG_TAG, "Fetch contacts took (brutto): " + ((System.nanoTime() - fetchStartTime)/1000000) + " msec ");            
            ClientLog.e(LOG_TAG, "Fetch contacts taken: " + contactsCnt);
            
    	}
    	catch(Exception e)
    	{
    		// Any exception ends the read; contacts added before it stay, and readAll still runs
    		// its notifications afterwards.
    		ClientLog.e(LOG_TAG, "Fetch contacts exception * : " + e.getMessage());
    	}
    	finally
    	{
    		// Runs on success and on exception; closeCursor skips null cursors from queries that
    		// returned nothing or never ran.
    		closeCursor(caCursor);
    		closeCursor(phoneCursor);
    		closeCursor(listCursor);
    		closeCursor(emailCursor);
    		closeCursor(addressCursor);
    		closeCursor(organizationCursor);
    		closeCursor(pictureCursor);
    	}
    }

    private static void closeCursor(Cursor cursor)
    {
    	if(cursor != null)
    	{
    		cursor.close();
    	}
    }
}
