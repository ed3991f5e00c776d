/*
 * Declares integer mode codes for headsets and EHS next to device-state queries and mode setters.
 * Every constructor and method body throws RuntimeException with the message "Stub!", so no call
 * returns a value or changes state.
 */
package com.base.module.device;

public class DevStateManager {
    /**
     * The HEADSET_MODE_* and EHS_MODE_* groups overlap in value: 0 and 1 appear in both, so an int
     * on its own does not show which group it came from.
     */
    public static final int HEADSET_MODE_APPLE = 0;
    public static final int HEADSET_MODE_NOKIA = 1;
    public static final int EHS_MODE_HEADSET = 0;
    public static final int EHS_MODE_PLANTRONICS = 1;
    public static final int EHS_MODE_JABRA = 2;

    /**
     * Package-private, so code outside com.base.module.device cannot create an instance with new;
     * it throws as well.
     */
    DevStateManager() {
        throw new RuntimeException("Stub!");
    }

    public boolean isPoeOn() {
        throw new RuntimeException("Stub!");
    }

    public boolean isCameraOn() {
        throw new RuntimeException("Stub!");
    }

    public void setEhsMode(int mode) {
        throw new RuntimeException("Stub!");
    }

    public void setHeadsetMode(int mode) {
        throw new RuntimeException("Stub!");
    }

    public void setPCPortMode(int mode) {
        throw new RuntimeException("Stub!");
    }
}
