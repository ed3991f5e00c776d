/*
 * Draft extends Json, so it must supply getJson and getJsonString, and it adds a set method taking
 * an Object array plus insert, update and delete taking a JSONObject, returning a Uri, an int and
 * an int. Its constants give an authority string and the JSON keys of a draft.
 */
package com.base.GMI.Message;

import android.net.Uri;

import com.base.GMI.json.Json;

import org.json.JSONObject;

public class Draft extends Json {
	
	public Draft() {
		throw new RuntimeException("Stub!");
	}	

	public Draft(Object[] datas) {
		throw new RuntimeException("Stub!");
	}
	
	public void set(Object[] datas) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public JSONObject getJson(JSONObject rawData) {
		throw new RuntimeException("Stub!");
	}

	public JSONObject getOldJson() {
		throw new RuntimeException("Stub!");
	}
	
	public Uri insert(JSONObject rawData) {
		throw new RuntimeException("Stub!");
	}

	public int update(JSONObject rawData) {
		throw new RuntimeException("Stub!");
	}

	public int delete(JSONObject rawData) {
		throw new RuntimeException("Stub!");
	}
	
	
    /**
     * draft fields
     */
    public final static String AUTHORITY = "com.base.module.providers.sms";
    /**
     * CONTENT is the key "message", not "content", so a draft's text is read and written under
     * "message"; DRAFT is its own separate key.
     */
    public final static String DRAFT = "draft", ACCOUNT = "account", ID = "id",
    	    NUMBER = "number", CONTENT = "message", STATE = "state",
    	    TIME = "time",TYPE="type";

    @Override
    public String getJsonString(JSONObject rawData) {
	throw new RuntimeException("Stub!");
    }

}
