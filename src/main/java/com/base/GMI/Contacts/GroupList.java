/*
 * Wraps an ArrayList of Group objects with access by index, a count and JSON output, including an
 * older string form that takes a boolean parameter named phone, plus error message constants.
 * Every method and the constructor throws a RuntimeException as shown, so none returns a value.
 */
package com.base.GMI.Contacts;

import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupList extends Json{
	public GroupList() {
		throw new RuntimeException("Stub!");
	}

	public ArrayList<Group> getGroups() {
		throw new RuntimeException("Stub!");
	}

	public void setGroups(ArrayList<Group> groups) {
		throw new RuntimeException("Stub!");
	}
	
	public void addGroup(Group group) {
		throw new RuntimeException("Stub!");
	}
	
	public Group getGroup(int index) {
		throw new RuntimeException("Stub!");
	}
	
	public int count() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public String getJsonString(JSONObject json) {
		throw new RuntimeException("Stub!");
	}
	
	public String getOldJsonString(boolean phone) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public JSONObject getJson(JSONObject jsonObject) {		
		throw new RuntimeException("Stub!");
	}
	
	
	
	
	public static final String ERROR_INFORMATION = "can\"t get groups information";
	public static final String ERROR_SET = "set contact failed";
	public static final String ERROR_REMOVE = "remove group failed";
	public static final String ERROR_CLEAR = "clear group failed";
	public static final String ERROR_PARAMETER = "wrong format";
	public static final String ERROR_COUNT = "can\"t get group count";
	/**
	 * As in ContactList, this is the string "0", so test it with equals rather than ==.
	 */
	public static final String ERROR_NO_ITEM = "0";
}
