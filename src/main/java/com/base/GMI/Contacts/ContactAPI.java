/*
 * Declares the operations for reading, writing and deleting phone contacts and contact groups from
 * JSON requests, with counts returned as ints and lists wrapped in ContactList and GroupList.
 * Query state, such as cursor, resolver, projection, selection, arguments and sort order, sits
 * behind paired getters and setters so a subclass can assemble a content query across calls.
 * String constants name request actions and JSON keys. As shown, the constructor and the static
 * factory each throw a RuntimeException, so no instance can be obtained through this class.
 */
package com.base.GMI.Contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;

public abstract class ContactAPI {
	
	/**
	 * Every subclass constructor runs this through its implicit super() call, so constructing
	 * ContactAPISdk3 or ContactAPISdk5 throws before the subclass body starts.
	 */
	public ContactAPI() {
		throw new RuntimeException("Stub!");
	}
	
	public abstract int getContactCount();
	public abstract Intent getContactIntent();
	public abstract ContactList getContactList(JSONObject contactJson);
	public abstract int setContactList(JSONObject contactJson);
	public abstract int deleteContactList(JSONObject contactJson);
	
	public abstract int getGroupCount();
	public abstract GroupList getGroupList(JSONObject contactJson);
	public abstract int setGroupList(JSONObject contactJson);
	public abstract int deleteGroupList(JSONObject contactJson);
	public abstract int clearGroupList(JSONObject contactJson);
	
	/** For query */
	public abstract Cursor getCursor();
	public abstract void setCursor(Cursor cursor);
	
	public abstract ContentResolver getContentResolver();
	public abstract void setContentResolver(ContentResolver contentResolver);
	
	public abstract String[] getProjection();
	public abstract void setProjection(String[] projection);
	
	public abstract String getSelection();
	public abstract void setSelection(String selection);
	
	public abstract String[] getSelectionArgs();
	public abstract void setSelectionArgs(String[] selectionArgs);
	
	public abstract String getSortOrder();
	public abstract void setSortOrder(String sortOrder);
	/** For query end */
	
	
	public static final String INSERT = "insert";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String CLEAR = "clear";
	
	public static final String NAME = "name";
	public static final String IDS = "id";
	public static final String ALL = "all";
	public static final String STARRED = "starred";
	public static final String SEGMENT = "segment";
	public static final String GROUP = "group";
	
	/**
	 * These non-final statics start as null, Java's default, and no shown code assigns them.
	 */
	public static String CONTENT_ITEM_TYPE;
	public static String CONTACT_ID;
	public static String DATA_MIMETYPE;
	public static String RAW_CONTACT_ENTITY_ID;
	public static String GROUP_ROW_ID;
	public static String GROUP_ID;
	
	/**
	 * Throws a RuntimeException on each call, so callers cannot get an instance through it.
	 */
	public static ContactAPI getContactAPI(){
		throw new RuntimeException("Stub!");
	}
	
	
}
