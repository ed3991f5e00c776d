/*
 * Acts as the process-wide gateway to the remote service manager. It looks up the manager's binder
 * by name through the hidden android.os.ServiceManager via reflection, caches it, and forwards
 * getService and isReady to it. The same singleton owns the background thread and AsyncHandler
 * that poll for readiness, and the ConnectionSubject that publishes connection state. When the
 * remote binder dies, the cache is cleared and API managers implementing IDeathCallback are told.
 * A death message then restarts polling, and the next getService or isReady call repeats the
 * lookup.
 */
package com.gs.common.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.gs.common.client.ApiClient;
import com.gs.common.death.IDeathCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *
 * It is service Manager. It is used to obtain the service of the platform
 * and then connect the service to obtain the association service.
 */
public class ServiceManager extends IServiceManager.Stub {
    private static final String TAG = "ServiceManager";
    /**
     * Simple names looked up in ApiClient when the remote dies; only names the client declared and
     * that resolve to an IDeathCallback are notified.
     */
    private static String[] apiNames = {"BaseLineApi","CallLogApi","BaseContactsApi","DbusApi","AudioRouteApi",
            "CallToneApi","CallSettingApi","SettingPhoneApi", "BaseAccountApi", "BaseCallApi", "LDAPContactsApi"};
    private static ServiceManager INSTANCE = new ServiceManager();
    private ConnectionSubject connectionSubject;                                 //监听Service 连接状态改变对象
    private IServiceManager remoteManager = null;                       //gs_services对应的对象
    private HandlerThread handlerThread = null;                         //处理message的管理
    private Handler syncHandler = null;                                 //定时器操作

    private ServiceManager() {

    }

    public static ServiceManager get() {
        return INSTANCE;
    }

    public void init() {
        Log.i(TAG, "init");
        // Posts the first detect message, which starts the polling loop run by AsyncHandler.
        getSyncHandler().obtainMessage(AsyncHandler.MSG_CONNECTION_DETECT).sendToTarget();
    }

    public Handler getSyncHandler() {
        // The thread and handler are created lazily on first use; getLooper() waits until the new
        // thread's looper exists, so the handler can be built right after start().
        if (handlerThread == null) {
            handlerThread = new HandlerThread("connect_service");
            handlerThread.start();
        }
        if (syncHandler == null) {
            syncHandler = new AsyncHandler(handlerThread.getLooper());
        }
        return syncHandler;
    }

    public ConnectionSubject getConnectionSubject() {
        if (connectionSubject == null) {
            connectionSubject = new ConnectionSubject();
        }
        return connectionSubject;
    }

    private IServiceManager getRemoteManager() {
        if (remoteManager == null) {
            try {
                Class<?> c = Class.forName("android.os.ServiceManager");
                Method get = c.getMethod("getService", String.class);
                // getService is static, so the receiver is null; a name with no registered service
                // yields a null binder.
                IBinder binder = (IBinder) get.invoke(null, "gs_services");

                // Linked before the liveness check; if the binder is already dead, linkToDeath
                // throws RemoteException, which is only printed.
                linkDeathRecipient(binder);
                if (binder != null && !binder.isBinderAlive()) {
                    // A binder that died before the link was made is not cached.
                    binder = null;
                }

                // asInterface(null) returns null, so remoteManager stays null and the next call
                // retries the lookup.
                remoteManager = IServiceManager.Stub.asInterface(binder);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return remoteManager;
    }

    /**
     * 通过gs_services得到name对应的binder
     * @param name
     * @return
     */
    @Override
    public IBinder getService(String name) {
        IServiceManager remote = getRemoteManager();
        if (remote != null) {
            try {
                return remote.getService(name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Null when the remote manager cannot be reached or the call throws RemoteException.
        return null;
    }

    @Override
    public boolean isReady() {
        IServiceManager remote = getRemoteManager();
        if (remote != null) {
            try {
                return remote.isReady();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // False on any failure, which keeps AsyncHandler polling.
        return false;
    }

    /**
     * 监听死亡代理，当remoteManager异常时，通知Api处理
     * @param binder
     */
    private void linkDeathRecipient(IBinder binder) {
        if (binder == null) {
            return;
        }
        IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                onBinderDied();
            }
        };
        // The outer recipient unlinks itself before forwarding, so a single death of this binder
        // runs onBinderDied once.
        IBinder.DeathRecipient dr = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                binder.unlinkToDeath(this, 0);
                recipient.binderDied();
            }
        };
        try {
            binder.linkToDeath(dr, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onBinderDied() {
        Log.d(TAG, "doBinderDied");
        // Clearing the cache forces a fresh lookup on the next getService or isReady call.
        remoteManager = null;
        for (String api : apiNames) {
            IDeathCallback deathCallback = null;
            try {
                // Any exception here, including an undeclared name or no ApiClient built yet,
                // leaves deathCallback null, so that name is skipped.
                deathCallback = (IDeathCallback)ApiClient.getInstance().getApi(api);
            } catch (Exception e) {

            }
            if(deathCallback != null){
                deathCallback.onServiceDied();
            }
        }


        //通知syncHandler去进行轮询连接
        Message msg = getSyncHandler().obtainMessage(AsyncHandler.MSG_CONNECTION_DEATH);
        // Placed at the front of the queue so the death is handled before any detect messages
        // already waiting.
        getSyncHandler().sendMessageAtFrontOfQueue(msg);
    }
}
