/*
 * Keeps one process-wide ModuleManager that holds the feature, VoIP, app and dialer interfaces.
 * The constructor fills in the default feature, VoIP and app implementations only where none are
 * set, and the dialer is created on the first getDialerInterface call. Callers such as the service
 * take the interfaces through the getters, and cleanAllModules resets everything so the next
 * getModuleManager starts over.
 */
package quatezo.android.app;

import quatezo.android.dialer.DialerUtility;
import quatezo.android.features.FeatureUtility;
import quatezo.android.voip.VoipUtility;

public class ModuleManager {

    private static ModuleManager mModuleManagerInstance;

    private static FeatureInterface mIFeatures;
    private static VoipInterface mIVoip;

    /**
     * These are public, and both the constructor and getDialerInterface fill them only when null,
     * so an implementation assigned beforehand is kept instead of the default.
     */
    public static DialerInterface mIDialer;
    public static AppInterface mIApp;

    private ModuleManager() {

        // Default implementation
        if (mIFeatures == null) {
            mIFeatures = new FeatureUtility();
        }

        // Default implementation
        if (mIVoip == null) {
            mIVoip = new VoipUtility();
        }

        // Default implementation
        if (mIApp == null) {
            mIApp = new AppUtility();
        }
    }

    public static ModuleManager getModuleManager() {
        if (mModuleManagerInstance == null) {
            mModuleManagerInstance = new ModuleManager();
        }
        return mModuleManagerInstance;
    }

    public synchronized DialerInterface getDialerInterface() {
        if (mIDialer == null) {
            mIDialer = new DialerUtility();
        }
        return mIDialer;
    }

    public synchronized FeatureInterface getFeatureInterface() {
        return mIFeatures;
    }

    public VoipInterface getVoipInterface() {
        return mIVoip;
    }

    public AppInterface getAppInterface() {
        return mIApp;
    }

    /**
     * Uninitializes app, dialer and VoIP in that order, then drops the manager so the next
     * getModuleManager rebuilds it. The dialer reference is cleared as well.
     */
    public void cleanAllModules() {
        if (mIApp != null)
            mIApp.uninitialize();

        if (mIDialer != null)
            mIDialer.uninitialize();

        if (mIVoip != null)
            mIVoip.uninitialize();

        mIApp = null;
        mIDialer = null;
        mIFeatures = null;
        mIVoip = null;
        mModuleManagerInstance = null;
    }
}
