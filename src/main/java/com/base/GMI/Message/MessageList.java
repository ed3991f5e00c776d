/*
 * MessageList extends Json and declares the same list API as DraftList, over Message objects: get
 * or replace the ArrayList, add, read by position and count. It also has the getJson and
 * getJsonString overrides and older-form accessors returning a String and a JSONArray, plus error
 * strings.
 */
package com.base.GMI.Message;

import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * define operation of message list
 *
 */
public class MessageList extends Json{

	public MessageList() {
		throw new RuntimeException("Stub!");
	}

	 public ArrayList<Message> getMessages() {
		throw new RuntimeException("Stub!");
	}
	 
	public void setMessages(ArrayList<Message> messages) {
		throw new RuntimeException("Stub!");
	}
	
	public void addMessage(Message message) {
		throw new RuntimeException("Stub!");
	}
	
	public Message getMessage(int pos) {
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
     * These match DraftList's error constants except ERROR_INFORMATION and ERROR_SET, which name
     * messages; ERROR_NO_ITEM is again the digit "0" rather than a phrase, so compare results with
     * the constant, not with a sentence.
     */
    public final static String ERROR_NO_ITEM = "0";
    public final static String ERROR_PARAMETER = "wrong format";
    public final static String ERROR_INFORMATION = "get messages failed";
    public final static String ERROR_SET = "set message failded";
    public final static String ERROR_REMOVE = "remove message failed";


}
