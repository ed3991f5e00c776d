/*
 * Declares a list type over Callhistory entries, with accessors by position, a count and JSON
 * conversions, plus three error-message constants. The constructor and every method throw a
 * RuntimeException with the message "Stub!", so only the constants can be used.
 */
package com.base.GMI.Callhistory;

import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallhistoryList extends Json {

    /**
     * These three messages are compile-time constants, so callers can read them even though no
     * CallhistoryList can be constructed.
     */
    public static final String ERROR_FAILED = "get history call failed";
    public static final String ERROR_FORMAT = "wrong type format";
    public static final String ERROR_REMOVE = "remove call failed";

    public CallhistoryList() {
        throw new RuntimeException("Stub!");
    }

    public ArrayList<Callhistory> getCallhistorys() {
        throw new RuntimeException("Stub!");
    }

    public void setCallhistorys(ArrayList<Callhistory> callhistorys) {
        throw new RuntimeException("Stub!");
    }

    public void addCallhistory(Callhistory callhistory) {
        throw new RuntimeException("Stub!");
    }

    public Callhistory getCallhistory(int position) {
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
    public JSONObject getJson(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    public JSONArray getOldJsonArray() {
        throw new RuntimeException("Stub!");
    }

}
