package com.base.GMI.Interface;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * database operation interface
 *
 */
public interface DatabaseOperation {
    /**
     * insert data to database {@link ContentProvider}
     * @param data
     * @return
     */
    public ArrayList<ContentProviderOperation> insert(JSONObject data);
    /**
     * update data in database {@link ContentProvider}
     * @param data
     * @return
     */
    public ArrayList<ContentProviderOperation> update(JSONObject data);
    /**
     * delete data in database {@link ContentProvider}
     * @param data
     * @return
     */
    public ArrayList<ContentProviderOperation> delete(JSONObject data);
}
