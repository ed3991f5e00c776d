package com.gs.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

/**
 * 只在调用aidl.Stub时带Callback的调用，需要使用此类
 */
public abstract class BaseServiceCallback<T extends IInterface, C extends IInterface> implements IBinderService {

    private static final String TAG = "BaseServiceCallback";
    protected T mService;
    /**
     * remote services may not be immediately available at start-up,so the mechanism of ServiceConnection
     * allows an Activity to bind a Service, meaning that it will be reconnected when the service becomes available
     */
    private boolean connected = false;
    private boolean bound = false;
    C callback;
    private Context context;

    /**
     * Connection between service and Activity
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface may return null for a binder it cannot convert; in that case the client
            // stays disconnected and no callback is registered.
            mService = asInterface(service);
            if (mService == null) {
                connected = false;
                Log.i(TAG, "onServiceConnected mService == null");
            } else {
                connected = true;
                Log.i(TAG, "onServiceConnected mService != null");
                // A callback set before the connection exists is registered here, so it is
                // registered again each time the service reconnects.
                if (callback != null) {
                    registerCallback(callback);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // Dropping the proxy makes callServiceConnected return false, and that call starts a
            // new bind.
            mService = null;
            connected = false;
        }

    };

    /**
     * Initial Api
     *
     * @param context
     */
    public void init(Context context) {
        // Only records the context; binding waits until connect() is called.
        this.context = context;
        this.connected = false;
    }

    /**
     * Connect Service
     * each method call has a connection detection,if not connected to the service,then the connection is executed
     */
    @Override
    public void connect() {
        // Without a context there is nothing to bind through, so the call only logs.
        if (context == null) {
            Log.w(TAG, "connect: the Api has not been added " + getClass().getSimpleName());
            return;
        }
        // An existing binding is released first, so repeated connect() calls do not stack several
        // bindings on the same connection object.
        if (connected) {
            context.unbindService(serviceConnection);
        }
        Intent intent = getServiceIntent();
        // The flag value 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not
        // running.
        context.bindService(intent, serviceConnection, 1);
        bound = true;
    }

    /**
     * Disconnect Service
     */
    @Override
    public void disconnect() {
        if (context == null) {
            Log.w(TAG, "connect: the Api has not been added " + getClass().getSimpleName());
            return;
        }
        // unbindService is called only while a binding is held, so a second disconnect() or one made
        // before binding does nothing.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            connected = false;
        }
    }

    /**
     * Conversion service
     *
     * @param service the target service
     * @return the target service interface
     */
    protected abstract T asInterface(IBinder service);

    /**
     * this callback of this  is used to to notify the upper layer of the status of the communication with the service
     * otherwise,this method should not to call if there is no call service
     *
     * @param callback the callback interface
     */
    public abstract void registerCallback(C callback);

    /**
     * cancel the registered callback interface
     *
     * @param callback the callback interface
     */
    public abstract void unregisterCallback(IInterface callback);

    /**
     * call service Connected
     *
     * @return calling is successful
     */
    protected boolean callServiceConnected() throws RemoteException {
        // Returns false when there is no proxy and starts a rebind. The caller must skip its
        // remote call and retry later, because the bind completes asynchronously.
        if (mService == null) {
            Log.w(TAG, "no call service found ! start registering ! please try again !");
            connect();
            return false;
        } else {
            return true;
        }
    }

}
