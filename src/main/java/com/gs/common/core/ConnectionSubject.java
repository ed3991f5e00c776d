/*
 * Holds the shared connected flag and notifies registered listeners only when it flips. Each
 * listener is wrapped in one ConnectionObserver, which reads the state back on update.
 */
package com.gs.common.core;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * WatchDog listens for service connection status
 */
public class ConnectionSubject extends Observable {
    private boolean connected;
    private HashMap<IConnectionObserver, Observer> observerMap = new HashMap<IConnectionObserver, Observer>();

    public ConnectionSubject() {

    }


    public synchronized void set(boolean connected) {
        // The flag starts false, so an initial set(false) notifies nobody, and repeated equal
        // values are ignored.
        if (this.connected != connected) {
            this.connected = connected;
            setChanged();
            notifyObservers();
        }
    }

    public boolean getState() {
        return this.connected;
    }

    public void setObserver(IConnectionObserver observer) {
        synchronized (observerMap) {
            // A listener registered twice keeps its first wrapper and is notified once per change.
            if (!observerMap.containsKey(observer)) {
                Observer o = new ConnectionObserver(observer);
                observerMap.put(observer, o);
                super.addObserver(o);
            }
        }

    }


}
