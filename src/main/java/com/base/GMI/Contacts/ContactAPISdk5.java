/*
 * Extends ContactAPI with the same contact and group operations and query accessors, and adds
 * readers that each map a Cursor to one nested Contact data holder, one per kind of contact data
 * from nickname and name through phone, email, postal and website. It also adds a group lookup by
 * name, static helpers keyed by contact or raw contact id, MIME type and group membership, and a
 * static database-type setter and getter. As shown, every method and the constructor throws a
 * RuntimeException, so none returns and no instance can be built; construction would also fail
 * through super() into ContactAPI.
 */
package com.base.GMI.Contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;

public class ContactAPISdk5 extends ContactAPI {
	
	/**
	 * A static final int initialized with a literal is inlined into other classes at compile time,
	 * so changing it only takes effect in those classes once they are recompiled.
	 */
	public static final int MAX_APPLY_BATCH = 499;
	
	public ContactAPISdk5() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public Intent getContactIntent() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int getContactCount() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public ContactList getContactList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}
	
    /**
     * Each of these readers takes a Cursor and returns one nested Contact data type; the body
     * throws at once, so the cursor is neither read nor moved.
     */
    public Contact.NickNameData getNickname(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.NameData getStructuredName(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.EventData getEvent(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.GroupMembershipData getGroupMembership(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.NoteData getNote(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.OrganizationData getOrganization(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.PhoneData getPhone(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}

    public Contact.EmailData getEmail(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.ImData getIm(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.RelationData getRelation(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.SipData getSipAddress(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
    
    public Contact.PostalData getPostal(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}
	
	public Contact.WebsiteData getWebsite(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int deleteContactList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int setContactList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int getGroupCount() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public GroupList getGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int setGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}
	
	
	@Override
	public int deleteGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * Takes a plain group name and returns an int, unlike the JSON-driven group methods; it throws
	 * like them.
	 */
	public int queryGroup(String groupName) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public int clearGroupList(JSONObject contactJson) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public Cursor getCursor() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setCursor(Cursor cursor) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public ContentResolver getContentResolver() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setContentResolver(ContentResolver contentResolver) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String[] getProjection() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setProjection(String[] projection) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String getSelection() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setSelection(String selection) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String[] getSelectionArgs() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setSelectionArgs(String[] selectionArgs) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String getSortOrder() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void setSortOrder(String sortOrder) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Takes and returns int ids while the next two helpers take a long raw contact id, so passing
	 * a long into this one needs an explicit narrowing cast.
	 */
	public static int getRawContactId(int contactId) {
		throw new RuntimeException("Stub!");
	}
	
	public static long getDataIdWithType(long rawContactId, String mimeType, int type) {
		throw new RuntimeException("Stub!");
	}
	
	public static long getFirstGroupMembershipId(long rawContactId) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Static, so the setting is class-wide rather than per instance; both this setter and the
	 * getter below throw a RuntimeException.
	 */
	public static void setDatabaseType(int databaseType) {
		throw new RuntimeException("Stub!");
	}
	public static int getDatabaseType() {
		throw new RuntimeException("Stub!");
	}
}
