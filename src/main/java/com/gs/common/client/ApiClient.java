/*
 * Keeps a process-wide registry that maps API key strings to manager objects, and limits access to
 * the names an app declares. The registry is built once by reflection when the class loads. An app
 * calls ApiClient.builder.setContext(), then addApi() for each key it will use, then build().
 * build() creates the single ApiClient, hands it the declared names and starts ServiceManager's
 * connection polling. After that, getInstance().getApi(name) returns the manager registered under
 * a declared key. Manager or API classes absent from the classpath are logged and skipped, so only
 * modules present at runtime get registered.
 */
package com.gs.common.client;

import android.content.Context;
import android.util.Log;

import com.gs.common.core.ApiException;
import com.gs.common.core.ServiceManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is the dynamic-loading class of apis. because we do not know which apis our subclass will use first.
 * so ,we need dynamic initialization of apis.
 *
 * We hold a singleton,ApiClient.builder in list. When we want to use the ApiClient, we just need call builder.
 * eg: ApiClient.builder.setContext()...
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * Names declared through the Builder; getApi accepts only these, and both destroy methods set
     * this to null.
     */
    private Set<String> addedApis;
    /**
     * The Builder constructor is private, so this is the only builder; because build() marks it
     * initialized, build() succeeds once per process.
     */
    public static Builder builder = new Builder();
    /**
     * Set only by the first build(), so getInstance() returns null until then.
     */
    private static ApiClient instance = null;
    /**
     * Shared by every instance and filled once in the static block. Several keys can point to the
     * same object, e.g. the three account API keys all share the one object created from the
     * account manager class.
     */
    private static Map<String, IApi> apis = new HashMap<>();
    private static final boolean DEBUG = true;

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    static {
        // Each block below instantiates one manager by reflection. Only when that succeeds does it
        // register the manager under the API key of every API class it serves.
        IApi apiAccountManager = createApi("com.gs.account.manager.AccountManager");
        if (apiAccountManager != null) {
            apis.put(getApiKey("com.gs.account.api.BaseAccountApi"), apiAccountManager);
            apis.put(getApiKey("com.gs.account.api.SipAccountApi"), apiAccountManager);
            apis.put(getApiKey("com.gs.account.api.GsAccountApi"), apiAccountManager);
        }
        IApi apiCallManager = createApi("com.gs.phone.manager.CallManager");
        if (apiCallManager != null) {
            apis.put(getApiKey("com.gs.phone.api.call.BaseCallApi"), apiCallManager);
            apis.put(getApiKey("com.gs.phone.api.call.GsCallApi"), apiCallManager);
            apis.put(getApiKey("com.gs.phone.api.call.IPVTCallApi"), apiCallManager);
        }
        IApi apiPhoneManager = createApi("com.gs.phone.manager.PhoneManager");
        if (apiPhoneManager != null) {
            apis.put(getApiKey("com.gs.phone.api.service.GsPhoneApi"), apiPhoneManager);
        }
        IApi apiLineManager = createApi("com.gs.phone.manager.LineManager");
        if (apiLineManager != null) {
            apis.put(getApiKey("com.gs.phone.api.line.BaseLineApi"), apiLineManager);
            apis.put(getApiKey("com.gs.phone.api.line.GsLineApi"), apiLineManager);
            apis.put(getApiKey("com.gs.phone.api.line.IPVTLineApi"), apiLineManager);
        }
        IApi apiCallSettingMananger = createApi("com.gs.phone.manager.CallSettingManager");
        if (apiCallSettingMananger != null) {
            apis.put(getApiKey("com.gs.phone.api.setting.CallSettingApi"), apiCallSettingMananger);
        }
        IApi apiAudioRouteMananger = createApi("com.gs.phone.manager.AudioRouteManager");
        if (apiAudioRouteMananger != null) {
            apis.put(getApiKey("com.gs.phone.api.audio.AudioRouteApi"), apiAudioRouteMananger);
        }
        IApi apiDbusMananger = createApi("com.gs.dbus.manager.DbusManager");
        if (apiDbusMananger != null) {
            apis.put(getApiKey("com.gs.dbus.api.DbusApi"), apiDbusMananger);
        }
        IApi apiContactsMananger = createApi("com.gs.contacts.manager.ContactsManager");
        if (apiContactsMananger != null) {
            apis.put(getApiKey("com.gs.contacts.api.BaseContactsApi"), apiContactsMananger);
        }
        IApi apiCallTone = createApi("com.gs.phone.manager.CallToneManager");
        if (apiCallTone != null) {
            apis.put(getApiKey("com.gs.phone.api.audio.CallToneApi"), apiCallTone);
        }
        IApi apiCallLog = createApi("com.gs.calllog.manager.CallLogManager");
        if (apiCallLog != null) {
            apis.put(getApiKey("com.gs.calllog.api.CallLogApi"), apiCallLog);
        }
        IApi apiSms = createApi("com.gs.sms.SmsManager");
        if (apiSms != null) {
            apis.put(getApiKey("com.gs.sms.api.SmsManagerApi"), apiSms);
        }
        IApi apiSettingPhone = createApi("com.gs.settings.manager.SettingPhoneManager");
        if (apiSettingPhone != null) {
            apis.put(getApiKey("com.gs.settings.api.phone.SettingPhoneApi"), apiSettingPhone);
        }
        IApi apiHdmi = createApi("com.gs.hdmi.manager.HdmiManager");
        if (apiHdmi != null) {
            apis.put(getApiKey("com.gs.hdmi.api.BaseHdmiApi"), apiHdmi);
        }
        IApi apiCamera = createApi("com.gs.camera.manager.CameraManager");
        if (apiCamera != null) {
            apis.put(getApiKey("com.gs.camera.api.CameraApi"), apiCamera);
        }
        IApi apiGuestLogin = createApi("com.gs.api.guest.manager.GuestManager");
        if (apiGuestLogin != null) {
            apis.put(getApiKey("com.gs.api.guest.api.BaseGuestApi"), apiGuestLogin);
        }
        IApi apiLdapLogin = createApi("com.gs.ldap.manager.LDAPServiceManager");
        if (apiLdapLogin != null) {
            apis.put(getApiKey("com.gs.ldap.api.LDAPContactsApi"), apiLdapLogin);
        }
        IApi apiBroadSoft = createApi("com.gs.broadsoft.manager.BroadSoftManager");
        if (apiBroadSoft != null) {
            apis.put(getApiKey("com.gs.broadsoft.api.BroadSoftApi"), apiBroadSoft);
        }
    }

    /**
     * Reads the public field named API from the given class and returns its value as text. An
     * instance is created first so the field can be read whether or not it is static, which
     * requires a public no-argument constructor. Class, field, creation and access failures are
     * logged and yield null.
     */
    private static String getApiKey(String className) {
        try {
            Class<?> clsApi = Class.forName(className);
            Field field = clsApi.getField("API");
            if (field != null) {
                Object apiObj = clsApi.newInstance();
                Object result = field.get(apiObj);
                return result.toString();
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        } catch (InstantiationException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        }
        return null;
    }

    /**
     * Creates an instance by class name through its no-argument constructor; if the class is
     * missing or cannot be created, it logs and returns null.
     */
    private static IApi createApi(String className) {
        try {
            return (IApi) Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getApiIApi from " + className + ",error=" + e.toString());
        } catch (InstantiationException e) {
            Log.e(TAG, "getApiIApi from " + className + ",error=" + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getApiIApi from " + className + ",error=" + e.toString());
        }
        return null;
    }

    /**
     * Get the specified API from the api list
     * @param name api class's name
     * @return
     */
    public IApi getApi(String name) {
        // Declaration is checked before lookup, so an undeclared name throws even when a manager
        // is registered for it, while a declared name with no registered manager returns null.
        if (!hasApi(name)) {
            throw new ApiException("Must first call addApi(" + name + ") when initializing");
        }
        IApi api = apis.get(name);
        return api;
    }
    /**
     * Release Api resource
     */
    public void destroy() {
        Log.d(TAG, "destory");
        // Only the declared names are dropped; the managers in the static map stay registered.
        addedApis = null;
    }

    /**
     * Query if the Api is Initialized
     *
     * @param name the Api class's name
     * @return if the Api is Initialized
     */
    private boolean hasApi(String name) {
        return addedApis.contains(name);
    }


    /**
     * check the build permission
     *
     * @param name the Api's className
     * @return if the Api have permission to init itself
     */
    private static boolean checkPermission(String name) {
        return true;
    }

    /**
     * A builder for initializing ApiClient apis
     */
    public static class Builder {
        /**
         * Once true, both addApi and build throw, so this builder configures exactly one client.
         */
        private boolean initialized = false;
        private Context context;
        /**
         * A HashSet, so adding the same name twice keeps one entry; build() hands this very set to
         * the client as its addedApis.
         */
        private Set<String> apis = new HashSet<String>();
        /**
         * Set by build(); destroy() uses it to clear that client's declared names.
         */
        private ApiClient client;

        private Builder() {
        }

        /**
         * Sets the Context.need to be called before any calls to addApi()
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }


        /**
         * Add a new Api of type indicated by <code>name</code>
         */
        public Builder addApi(String name) {
            // Rejecting late additions keeps the set already handed to the client fixed after
            // building.
            if (initialized) {
                throw new ApiException("ApiClient.Builder has been initialized.");
            }
            // The context must be set first; within this class it is only read for the package
            // name in the log line below.
            if (context == null) {
                throw new ApiException("Must call setContext before addApi");
            }
            if (checkPermission(name)) {
                apis.add(name);
            } else {
                Log.e(TAG, "addApi " + name + ": no permission for " + context.getPackageName());
            }
            return this;
        }

        /**
         * Builds ApiClient instance.A instance is created at the
         * beginning of Application. return ApiClient
         */
        public ApiClient build() {
            Log.d(TAG, "build");
            if (initialized) {
                throw new ApiException("ApiClient.Builder has been initialized.");
            }
            // Marked before the instance check, so any call to build() locks the builder.
            initialized = true;
            if (instance == null) {
                // The first build creates the client, gives it the declared set and posts the
                // first connection-detect message. That message starts polling the remote service
                // manager every 250 ms until it reports ready.
                instance = client = new ApiClient();
                client.addedApis = apis;
                ServiceManager.get().init();

                return client;
            } else {
                return instance;
            }
        }

        /**
         * Call this method to destroy the builder
         */
        public void destroy() {
            Log.d(TAG, "builder destory");
            // Names are cleared only if this builder created the client; initialized stays true,
            // so the builder cannot be reused.
            if (client != null) {
                client.addedApis = null;
            }
        }

    }


    /**
     * Callback for service connect and disconnect events
     */
    public static class ApiCallBack {
        /**
         * Empty default hooks, so a subclass overrides only the events it needs.
         */
        public void onServiceConnect() {
        }

        public void onServiceDisconnect() {
        }
    }

}
