/*
 * Takes an application Context and offers a protected doCallBack hook over an id and an Object
 * array, and both bodies throw RuntimeException("Stub!").
 */
package com.base.GMI;

import android.content.Context;

public class GMISystem {
    public GMISystem(Context applicationContext) {
        throw new RuntimeException("Stub!");
    }

    protected Object[] doCallBack(String id, Object[] params) {
        throw new RuntimeException("Stub!");
    }
}
