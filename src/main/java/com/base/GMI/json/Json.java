package com.base.GMI.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  data handler base method
 *
 */
public abstract class Json {
	
	/**
	 * Base for every record and list type here; each subclass supplies getJson and getJsonString
	 * from a request object.
	 */
	public Json() {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get object by parameter type
	 * @param rawData
	 * @return
	 */
	public abstract JSONObject getJson(JSONObject rawData);
	/**
	 * get json string
	 * @param rawData
	 * @return
	 */
	public abstract String getJsonString(JSONObject rawData);
	/**
	 * build success json string 
	 * @param jsonString
	 * @return
	 */
	public static String getSuccessJson(String jsonString) {
		// Success and error replies are built by these two helpers so every reply carries the keys
		// defined at the bottom of this class.
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * build error json string
	 * @param jsonString
	 * @return
	 */
	public static String getErrorJson(String jsonString) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get string array from JSONObject
	 * @param key
	 * @param object
	 * @return
	 */
	public static ArrayList<String> getStringArrayFromJson(String key, JSONObject object) {
		// The get*FromJson helpers read one key from a JSONObject, with the key first and the
		// object second in every one.
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get JSONObject from other JSONObject
	 * @param key
	 * @param object
	 * @return
	 */
	public static JSONObject getJsonObjectFromJson(String key, JSONObject object) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get JSONArray from JSONObject
	 * @param key
	 * @param object
	 * @return
	 */
	public static JSONArray getJsonArrayFromJson(String key, JSONObject object) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get string from JSONObject
	 * @param key
	 * @param object
	 * @return
	 */
	public static String getStringFromJson(String key, JSONObject object) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get integer from JSONObject
	 * @param key
	 * @param object
	 * @return
	 */
	public static int getIntFromJson(String key, JSONObject object) {
		// Returns a primitive int, so a missing key cannot be told apart by null.
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * get long integer from JSONObject
	 * @param key
	 * @param object
	 * @return
	 */
	public static long getLongFromJson(String key, JSONObject object) {
		throw new RuntimeException("Stub!");
	}
    /**
     * store json handler
     */
    public final static String JSON_MESSAGE = "msg";
    /**
     * Reply keys: JSON_SUCCESS and JSON_ERROR mark the outcome, JSON_RESULT and JSON_MESSAGE carry
     * the payload and text.
     */
    public final static String JSON_SUCCESS = "success";
    public final static String JSON_RESULT = "res";
    public final static String JSON_ERROR = "error";

}
