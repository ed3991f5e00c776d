/*
 * Static queries for the hardware model string, OEM id and several feature-support flags, plus two
 * model-name string constants. Each method and the public constructor throw
 * RuntimeException("Stub!").
 */
package com.base.module.hwversion;

/**
 * Declared final, so it cannot be subclassed, and every query is static, so callers need no
 * instance.
 */
public final class HWVersion {
    public static final String HW_GXV3240 = "GXV3240";
    public static final String HW_GXV3275 = "GXV3275";

    /**
     * Unlike the other classes here, the constructor is public, but it throws in the same way.
     */
    public HWVersion() {
        throw new RuntimeException("Stub!");
    }

    public static String getHWVersion() {
        throw new RuntimeException("Stub!");
    }

    public static String getOEMId() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isCountrySecureOEM() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isWifiSupport() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isBtSupport() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isUsbSupport() {
        throw new RuntimeException("Stub!");
    }

    public static boolean isExtsdSupport() {
        throw new RuntimeException("Stub!");
    }
}
