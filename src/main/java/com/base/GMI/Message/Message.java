/*
 * Message extends Json and has the same set of members as Draft: constructors with or without an
 * Object array, set, getJson, getJsonString, getOldJson, and insert, update and delete on a
 * JSONObject. Its constants name an authority and the keys of a message record.
 */
package com.base.GMI.Message;

import android.net.Uri;

import com.base.GMI.json.Json;

import org.json.JSONObject;

public class Message extends Json {

	public Message() {
		throw new RuntimeException("Stub!");
	}

	public Message(Object[] datas) {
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

	@Override
	public String getJsonString(JSONObject rawData) {
		throw new RuntimeException("Stub!");
	}
	/**
     * store message handler
     */
    public final static String AUTHORITY = "com.base.module.providers.sms";
    /**
     * MESSAGE and CONTENT are both "message", so either constant reaches the same field; AUTHORITY
     * is the same string as in Draft, and PHOTO, NAME and CLOCK are keys Draft lacks.
     */
    public final static String MESSAGE = "message", ACCOUNT = "account",
    	    ID = "id", NUMBER = "number", CONTENT = "message", PHOTO = "photo",
    	    STATE = "state", TIME = "time", TYPE = "type", NAME = "name",
    	    CLOCK = "clock";

	
}
