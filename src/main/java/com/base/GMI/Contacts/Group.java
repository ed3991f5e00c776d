/*
 * Holds one contact group for JSON output and, as a DatabaseOperation, builds lists of
 * ContentProviderOperation for insert, update and delete from a JSON request. That list type is
 * the one ContentResolver.applyBatch accepts. Constants name the JSON keys used for the group's
 * fields. Every method and the constructor throws a RuntimeException as shown.
 */
package com.base.GMI.Contacts;

import android.content.ContentProviderOperation;

import com.base.GMI.Interface.DatabaseOperation;
import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONObject;

public class Group extends Json implements DatabaseOperation{
	// ContactID, Title(Group Name), Note, Ringtone, GroupMember


	public static final String PHONEMEMBER = "phonemember";
	public static final String NOTE = "note";
	public static final String TITLE = "title";
	public static final String RINGTONE = "ringtone";
	public static final String GROUP = "group";
	public static final String ID = "id";
	public static final String TOTALMEMBER = "totolmember";
	
	public Group() {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * The first four arguments are all strings, so swapping any two of them still compiles; only
	 * totalMember and id are ints.
	 */
	public void set(String title, String note, String ringtone,
			String phoneMember, int totalMember, int id) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public ArrayList<ContentProviderOperation> insert(JSONObject json) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public ArrayList<ContentProviderOperation> update(JSONObject json) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public ArrayList<ContentProviderOperation> delete(JSONObject json) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public JSONObject getJson(JSONObject jsonObject) {
		throw new RuntimeException("Stub!");
	}
	
	public JSONObject getOldJson() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public String getJsonString(JSONObject json) {
		throw new RuntimeException("Stub!");
	}
}
