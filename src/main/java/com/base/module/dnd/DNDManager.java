/*
 * Holds string constants for DND state and icon changes, plus a shared accessor with on/off
 * setters and queries that work either with no argument or with a line id. Every body throws
 * RuntimeException("Stub!"), so none of these calls completes.
 */
package com.base.module.dnd;

public class DNDManager {
    public static final String ACTION = "action";
    public static final String ICON_TYPE = "icontype";
    public static final String TYPE_DND = "dnd";
    public static final String ACTION_ON = "on";
    public static final String ACTION_OFF = "off";
    public static final String DND_STATE_CHANGED_ACTION = "com.base.panel.iconchange.dnd";

    /**
     * Package-private; instance() is the public way to get an object, and it also throws.
     */
    DNDManager() {
        throw new RuntimeException("Stub!");
    }

    public static DNDManager instance() {
        throw new RuntimeException("Stub!");
    }

    /**
     * These synchronized instance methods all lock on the DNDManager object, so setters and
     * queries on one instance never run at the same time, and the overloads with and without
     * lineId share that one lock.
     */
    public synchronized void setDNDOn() {
        throw new RuntimeException("Stub!");
    }

    public synchronized void setDNDOn(int lineId) {
        throw new RuntimeException("Stub!");
    }

    public synchronized void setDNDOff() {
        throw new RuntimeException("Stub!");
    }

    public synchronized void setDNDOff(int lineId) {
        throw new RuntimeException("Stub!");
    }

    public synchronized boolean isDNDOn() {
        throw new RuntimeException("Stub!");
    }

    public synchronized boolean isDNDOn(int lineId) {
        throw new RuntimeException("Stub!");
    }
}
