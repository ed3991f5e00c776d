/*
 * Wraps an ArrayList of Contact objects for JSON output, with access by index, a count, and two
 * serialization paths: the overridden Json methods and a separate older string form. Error message
 * strings sit alongside as constants. Every method and the constructor throws a RuntimeException
 * as shown, so none of these paths returns a value.
 */
package com.base.GMI.Contacts;

import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContactList extends Json {
	public ContactList() {
		throw new RuntimeException("Stub!");
	}

	public ArrayList<Contact> getContacts() {
		throw new RuntimeException("Stub!");
	}

	public void setContacts(ArrayList<Contact> contacts) {
		throw new RuntimeException("Stub!");
	}
	
	public void addContact(Contact contact) {
		throw new RuntimeException("Stub!");
	}
	
	public Contact getContact(int index) {
		throw new RuntimeException("Stub!");
	}
	
	public int count() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public String getJsonString(JSONObject json) {
		throw new RuntimeException("Stub!");
	}
	
	public String getOldJsonString() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public JSONObject getJson(JSONObject jsonObject) {		
		throw new RuntimeException("Stub!");
	}

	
	
	public static final String ERROR_INFORMATION = "can\"t get contacts information";
	public static final String ERROR_SET = "set contact failed";
	public static final String ERROR_REMOVE = "remove contact failed";
	public static final String ERROR_PARAMETER = "wrong format";
	public static final String ERROR_COUNT = "can\"t get contact count";
	/**
	 * This is the string "0", not an int, so comparisons against it need equals rather than ==.
	 */
	public static final String ERROR_NO_ITEM = "0";
}
