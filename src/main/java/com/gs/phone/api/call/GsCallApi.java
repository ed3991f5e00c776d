/*
 * Static facade over call control. Every public static method fetches the ApiClient singleton and
 * throws ApiUninitializedException when it is null. Otherwise it looks up the object registered
 * under API, casts it to IGsCallApi, forwards the arguments unchanged and returns the result as
 * given. This class holds no state: the view flags, selected account, presentation, Bluetooth line
 * and hook and seize state all live in the object the client returns. A setter here and its
 * matching getter therefore agree only through that object. The instance is fetched anew on each
 * call, so nothing is cached between calls.
 */
package com.gs.phone.api.call;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;

public class GsCallApi {

    /**
     * Lookup key passed to ApiClient.getApi by every method in this class; changing it changes
     * which registered object all of them reach.
     */
    public static final String API = "GsCallApi";

    /**
     * Contract the registered object must meet; each method has a static wrapper of the same name
     * in the outer class that passes its arguments through untouched.
     */
    public interface IGsCallApi extends IApi {
        boolean ucmControl(int CallParamCmd, int lineId, String DialStr, String AccountName);
        boolean externalServiceControl(int ServiceType, int ServiceControlAction, String ControlParam);
        /**
         * The transfer-view and dialing-view flags are getter/setter pairs whose values are kept
         * by the implementation; the wrappers add no defaulting or synchronization.
         */
        boolean isInTransferView();
        void setIsInTransferView(boolean isInTransferView);
        boolean isInDialingView();
        void setIsInDialingView(boolean isInDialingView);
        /**
         * The selected account id set through the wrapper is seen by later reads only if the
         * implementation stores it, because this class keeps no copy.
         */
        int getSelectedAccountId();
        void setSelectedAccountId(int accountId);
        boolean openPresentation(int lineId);
        boolean closePresentation(int lineId);
        boolean openConfPresentation(int lineId);
        boolean closeConfPresentation();
        /**
         * The Bluetooth line methods address a line by id; updateBluetoothLine also carries the
         * call state and remote party strings exactly as given, null included.
         */
        boolean requestBluetoothLine(int lineId);
        boolean releaseBluetoothLine(int lineId);
        boolean updateBluetoothLine(int lineId, int callState, String remoteNumber, String remoteDisplayName);
        boolean isHdmiInConnect();
        boolean isHdmiOutConnect();
        boolean isWifiDisplayConnect();
        void setSkipHookEvent(boolean skip);
        /**
         * seizeLine and unseizeLine are separate calls that nothing here pairs, so a caller that
         * seizes a line must release it itself.
         */
        void seizeLine(int lineId);
        void unseizeLine(int lineId);
        void sendBaudischUrl(String url);
        void privateHold(int lineId);
    }

    /**
     * private function for UCM to control call
     * parameter
     *     INT32    CallParamCmd      call Command
     *     INT32    LineId
     *     CHAR[]   DialStr
     *     CHAR[]   AccountName
     *
     * @return boolean
     */
    public static boolean ucmControl(int CallParamCmd, int lineId, String DialStr, String AccountName) {
        // Fetched on each call rather than held in a field, so the wrapper uses whatever client
        // instance exists at call time.
        ApiClient client = ApiClient.getInstance();

        // Guard shared by every wrapper: with no client there is nothing to reach, so the call
        // fails at once with ApiUninitializedException rather than with a NullPointerException on
        // getApi.
        if (null == client) {
            throw new ApiUninitializedException();
        }

        // The cast throws ClassCastException if the object registered under API does not implement
        // IGsCallApi; the boolean is returned exactly as the implementation reports it.
        return ((IGsCallApi) client.getApi(API))
                .ucmControl(CallParamCmd, lineId, DialStr, AccountName);
    }

    /**
     * send external control command (such as CTI, URL playback, etc) to third party application
     * parameter
     *     INT32   ServiceType
     *     INT32   ServiceControlAction
     *     CHAR[]  ControlParam
     *
     * @return boolean
     */
    public static boolean externalServiceControl(int ServiceType, int ServiceControlAction, String ControlParam) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        // No checks are made here: ServiceType and ServiceControlAction are plain ints whose
        // meaning is set entirely by the implementation, and ControlParam may be null.
        return ((IGsCallApi) client.getApi(API))
                .externalServiceControl(ServiceType, ServiceControlAction, ControlParam);
    }

    /**
     * @return true if dialer is on call transfer attended state
     */
    public static boolean isInTransferView() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API)).isInTransferView();
    }

    /**
     * @param isInTransferView set call transfer attended state
     */
    public static void setIsInTransferView(boolean isInTransferView) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API))
                .setIsInTransferView(isInTransferView);
    }

    /**
     * @return whether dialer is on dialing state
     */
    public static boolean isInDialingView() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .isInDialingView();
    }

    /**
     * @param isInDialingView set dialer dialing state
     */
    public static void setIsInDialingView(boolean isInDialingView) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API))
                .setIsInDialingView(isInDialingView);
    }

    /**
     * @return current selected account SIP id
     */
    public static int getSelectedAccountId() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .getSelectedAccountId();
    }

    /**
     * @param accountId set account SIP id
     */
    public static void setSelectedAccountId(int accountId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API))
                .setSelectedAccountId(accountId);
    }

    /**
     * @param lineId
     * @return open share file presentation for input line if success
     */
    public static boolean openPresentation(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .openPresentation(lineId);
    }

    /**
     * @param lineId
     * @return close share file presentation for input line if success
     */
    public static boolean closePresentation(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .closePresentation(lineId);
    }

    /**
     * Conference form of openPresentation; it takes a line id, while closeConfPresentation takes
     * none, so closing is not tied to a line by this signature.
     */
    public static boolean openConfPresentation(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .openConfPresentation(lineId);
    }

    public static boolean closeConfPresentation() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .closeConfPresentation();
    }

    /**
     * The value received as callState is forwarded unchanged as the interface's lineId argument.
     */
    public static boolean requestBluetoothLine(int callState) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .requestBluetoothLine(callState);
    }

    public static boolean releaseBluetoothLine(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .releaseBluetoothLine(lineId);
    }

    /**
     * Both strings pass through untouched, null included, along with the line id and call state.
     */
    public static boolean updateBluetoothLine(int lineId, int callState, String remoteNumber, String remoteDisplayName) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .updateBluetoothLine(lineId, callState, remoteNumber, remoteDisplayName);
    }

    public static boolean isHdmiInConnect() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .isHdmiInConnect();
    }

    public static boolean isHdmiOutConnect() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API))
                .isHdmiOutConnect();
    }

    public static boolean isWifiDisplayConnect() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsCallApi) client.getApi(API)).isWifiDisplayConnect();
    }

    /**
     * Void setter: a failure inside the implementation can only show up as an exception, because
     * there is no status to return.
     */
    public static void setSkipHookEvent(boolean skip) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API)).setSkipHookEvent(skip);
    }

    public static void seizeLine(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API)).seizeLine(lineId);
    }

    public static void unseizeLine(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API)).unseizeLine(lineId);
    }

    /**
     * The url is forwarded verbatim, with no encoding or validation done here.
     */
    public static void sendBaudischUrl(String url) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API)).sendBaudischUrl(url);
    }

    /**
     * Returns nothing, so a caller cannot learn from this call whether the hold took effect.
     */
    public static void privateHold(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsCallApi) client.getApi(API)).privateHold(lineId);
    }

}
