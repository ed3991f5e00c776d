/*
 * DraftList extends Json and declares a list API over Draft objects: get or replace the whole
 * ArrayList, add one, read one by position, and count. It also has the getJson and getJsonString
 * overrides and older-form accessors returning a String and a JSONArray. Its constants are result
 * strings for error cases.
 */
package com.base.GMI.Message;

import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DraftList extends Json {

	public DraftList() {
		throw new RuntimeException("Stub!");
	}

	public ArrayList<Draft> getDrafts() {
		throw new RuntimeException("Stub!");
	}

	public void setDrafts(ArrayList<Draft> drafts) {
		throw new RuntimeException("Stub!");
	}
	
	public void addDraft(Draft draft) {
		throw new RuntimeException("Stub!");
	}
	
	public Draft getDraft(int pos) {
		throw new RuntimeException("Stub!");
	}
	
	public int count() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	 public String getJsonString(JSONObject rawData) {
			throw new RuntimeException("Stub!");
	}
	 
	public String getOldJsonString() {
		throw new RuntimeException("Stub!");
	}
	 
	@Override
	public JSONObject getJson(JSONObject rawData) {
		throw new RuntimeException("Stub!");
	}

	public JSONArray getOldJsonArray() {
		throw new RuntimeException("Stub!");
	}

    /**
     * ERROR_NO_ITEM holds the digit string "0", while the other four constants hold readable
     * phrases, so a check that expects an error sentence will not match this case.
     */
    public final static String ERROR_NO_ITEM = "0";
    public final static String ERROR_PARAMETER = "wrong format";
    public final static String ERROR_INFORMATION = "can\"t get draft information";
    public final static String ERROR_SET = "set draft failed";
    public final static String ERROR_REMOVE = "remove draft failed";

}
