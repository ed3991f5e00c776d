/*
 * Static facade for IPVT call features. Each method gets the ApiClient singleton and throws
 * ApiUninitializedException if it is null. It then looks up the object registered under API, casts
 * it to IIPVTCallApi and returns that object's result unchanged. The class keeps no state: the
 * role, hand-raise and recording status are read from the implementation on every call.
 */
package com.gs.phone.api.call;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;

public class IPVTCallApi {

    /**
     * Registry key used by every wrapper here; it differs from GsCallApi's key, so the two facades
     * look up different entries.
     */
    public static final String API = "IPVTCallApi";

    /**
     * Contract for the registered object; a cast failure at any wrapper means the entry under API
     * does not implement it.
     */
    public interface IIPVTCallApi extends IApi {
        String getIPVTErrorReasonByCode(String code);
        boolean handUpOrDown(int line);
        int getIPVTRole();
        boolean isIPVTHandUp();
        boolean startOrStopIPVTRecording(boolean start);
        boolean closeOrOpenCamera(int line, boolean isLiving);
        boolean endIPVTMixingConf(boolean isMix);
        boolean endIPVTCall(int line, boolean isCellular);
        boolean isIPVTRecording();
    }

    /**
     * The code string is passed through unchanged, null included; the reason text comes entirely
     * from the implementation.
     */
    public static String getIPVTErrorReasonByCode(String code) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .getIPVTErrorReasonByCode(code);
    }

    public static boolean handUpOrDown(int line) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .handUpOrDown(line);
    }

    /**
     * The role is returned as a raw int, with no mapping or range check here.
     */
    public static int getIPVTRole() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API)).getIPVTRole();
    }

    public static boolean isIPVTHandUp() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API)).isIPVTHandUp();
    }

    public static boolean startOrStopIPVTRecording(boolean start) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .startOrStopIPVTRecording(start);
    }

    /**
     * Both the line and the isLiving flag are forwarded unchanged; this wrapper decides nothing
     * about the camera state.
     */
    public static boolean closeOrOpenCamera(int line, boolean isLiving) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .closeOrOpenCamera(line, isLiving);
    }

    public static boolean endIPVTMixingConf(boolean isMix) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .endIPVTMixingConf(isMix);
    }

    /**
     * isCellular is forwarded as given alongside the line number; the boolean result is whatever
     * the implementation reports.
     */
    public static boolean endIPVTCall(int line, boolean isCellular) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .endIPVTCall(line, isCellular);
    }

    public static boolean isIPVTRecording() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IIPVTCallApi) client.getApi(API))
                .isIPVTRecording();
    }

}
