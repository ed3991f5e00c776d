/*
 * Declares a call-log record type that extends Json and names its fields through public String
 * constants. Its constructor and each of its methods throw a RuntimeException with the message
 * "Stub!", so no instance can be built and only the constants can be used.
 */
package com.base.GMI.Callhistory;

import android.net.Uri;

import com.base.GMI.json.Json;

import org.json.JSONObject;

public class Callhistory extends Json {

    /**
     * These are compile-time String literals, so code that reads them gets the inlined value
     * without ever running the constructor below.
     */
    public static final String CALL_HISTORY = "callhistory";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String TYPE = "type";
    public static final String DATE = "date";
    public static final String DURATION = "duration";
    public static final String ACCOUNT = "account";
    public static final String NAME = "name";
    public static final String IS_VIDEO = "isVideo";

    /**
     * Any subclass constructor must call this one first, so it throws too. For example, new Sub()
     * fails here before Sub's own body runs.
     */
    public Callhistory() {
        throw new RuntimeException("Stub!");
    }

    public void set(int id, String number, int type, int date, int duration,
            String account, int is_video, int name) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public JSONObject getJson(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    public JSONObject getOldJson() {
        throw new RuntimeException("Stub!");
    }

    public Uri insert(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    public int update(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    public int delete(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getJsonString(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

}
