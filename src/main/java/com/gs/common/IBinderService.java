package com.gs.common;

import android.content.Intent;

/**
 *
 * A interface for connect or disconnect Api service.
 */
public interface IBinderService {

    /**
     * Connect Service
     */
    public void connect();

    /**
     * Disconnect Service
     */
    public void disconnect();

    /**
     * Get Binder-Interface intent
     */
    public Intent getServiceIntent();

}
