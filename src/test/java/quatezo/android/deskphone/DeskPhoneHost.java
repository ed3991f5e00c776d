// Stand-in for a desk phone's own system services (the phone is the host the app runs on): its
// service manager "gs_services" (com.gs.common.core.IServiceManager), which hands out the line
// service "gs_service_line" (ILineManager: it has a conference configuration, as a GXV3370 has) and
// the call service "gs_service_call" (ICallManager: it keeps the call status listeners the app adds,
// such as Deskphone's hook listener "monitor_handset"). install() registers the manager with
// Robolectric's ShadowServiceManager, as the phone's system would; other services are absent.
package quatezo.android.deskphone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.gs.common.core.IServiceManager;
import com.gs.phone.ICallManager;
import com.gs.phone.ILineManager;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.listener.ICallStatusListener;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static state. install() clears the listener map and registers the services again, so
 * each test that calls it starts with no listeners.
 */
public final class DeskPhoneHost {

    /** The call status listeners the app added, by their key. */
    public static final Map<String, ICallStatusListener> statusListeners = new ConcurrentHashMap<>();

    private DeskPhoneHost() {
    }

    /**
     * Must run before the app looks up the phone's services. The binders are local objects, so the
     * app gets these proxies directly rather than through IPC.
     */
    public static void install() {
        statusListeners.clear();
        Map<String, IBinder> services = new ConcurrentHashMap<>();
        // getConf returns an empty BaseConf; every other line method returns null or its primitive
        // default.
        services.put("gs_service_line", service(ILineManager.class, (name, args) ->
                name.equals("getConf") ? new BaseConf() : null));
        services.put("gs_service_call", service(ICallManager.class, (name, args) -> {
            if (name.equals("addStatusListener")) {
                // args[0] is the key and args[1] the listener; adding again with the same key
                // replaces the earlier listener.
                statusListeners.put((String) args[0], (ICallStatusListener) args[1]);
                return true;
            }
            if (name.equals("removeStatusListener")) {
                // Removes by listener, not by key: values().remove drops one entry holding it and
                // returns whether one was found.
                return statusListeners.values().remove(args[0]);
            }
            return null;
        }));
        // The manager answers only the names put in the map above; any other name gives null.
        ShadowServiceManager.addBinderService("gs_services", IServiceManager.class, new IServiceManager.Stub() {
            @Override
            public IBinder getService(String name) {
                return services.get(name);
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
    }

    /**
     * Gets the method name and arguments and returns the result, or null for the default.
     */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /** A local binder whose interface answers the named methods; the others give their type's default. */
    private static <T extends IInterface> IBinder service(Class<T> type, Answer answer) {
        Binder binder = new Binder();
        // Every call on the interface lands here. asBinder returns the binder that owns this
        // proxy, so converting between binder and interface gives back the same objects.
        IInterface impl = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getName().equals("asBinder")) {
                return binder;
            }
            Object r = answer.answer(m.getName(), args);
            // A null returned for a primitive would fail when unboxed, so boolean methods get
            // false and other primitive returns get 0.
            if (r == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
                return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
            }
            return r;
        });
        // With the interface attached, queryLocalInterface for this name returns impl, which is
        // how the app's asInterface obtains it.
        binder.attachInterface(impl, type.getName());
        return binder;
    }
}
