package com.gs.common.core;

/**
 * IConnectionObserver, notify the upper module that the service has connected or disconnected
 */

public interface IConnectionObserver {
    /**
     * service is disconnected, then these methods of subclass are invoked.
     */
    public void onServiceDisconnected();

    /**
     * service is connected, then these methods of subclass are invoked.
     */
    public void onServiceConnected();
}
