package com.gs.phone.api.line;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.BaseLine;

/**
 * Static facade over the API registered as "GsLineApi". It holds focus, transfer, HDMI and
 * Bluetooth line settings in the implementation; each call throws ApiUninitializedException before
 * the ApiClient exists.
 */
public class GsLineApi {

    /**
     * Registry key; the registered object must implement IGsLineApi or the casts throw
     * ClassCastException.
     */
    public static final String API = "GsLineApi";

    /**
     * Contract of per-line flags and ids. Setters here return nothing, so a caller cannot tell
     * whether an unknown lineId was accepted.
     */
    public interface IGsLineApi extends IApi {
        boolean isEnableNwayConf();
        boolean isAnyLineTransfering();
        int getTransferingLineId();
        void setTransferingLineId(int lineId);
        int getFocusLineId();
        void setFocusLineId(int lineId);
        void setVideoLineIdForHdmi(int lineId);
        int getVideoLineIdForHdmi();
        void setDtmfStr(int lineId, String dtmf);
        void setIsHoldByUser(int lineId, boolean isHoldByUser);
        void setIsEnableCallLog(int lineId, boolean isEnableCallLog);
        void setIsRingingMuted(int lineId, boolean isRingingMuted);
        void setIsDisplayPresentationStream(int lineId, boolean isDisplayPresentationStream);
        void setPresentationSource(int lineId, int sourceType);
        boolean hasBluetoothLine();
        BaseLine getBluetoothLine();
        boolean setRemoteContactName(int lineId, String remoteName);
    }

    /**
     * @return is enable n-way conference.
     */
    public static boolean isEnableNwayConf() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsLineApi) client.getApi(API))
                .isEnableNwayConf();
    }

    /**
     * @return is a line in transfering state
     */
    public static boolean isAnyLineTransfering() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsLineApi) client.getApi(API))
                .isAnyLineTransfering();
    }

    /**
     * @return transfering line id if a line is in transfering state
     */
    public static int getTransferingLineId() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        // The value returned when no line is transferring is decided by the implementation; check
        // isAnyLineTransfering first if that matters.
        return ((IGsLineApi) client.getApi(API))
                .getTransferingLineId();
    }

    /**
     * @param lineId line id
     */
    public static void setTransferingLineId(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setTransferingLineId(lineId);
    }

    /**
     * @return line id which is on focus by user if has
     */
    public static int getFocusLineId() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        // Returns the focus id as stored by setFocusLineId, through the implementation; there is
        // no local copy.
        return ((IGsLineApi) client.getApi(API))
                .getFocusLineId();
    }

    /**
     * @param lineId video line id
     */
    public static void setVideoLineIdForHdmi(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setVideoLineIdForHdmi(lineId);
    }

    /**
     * @return video line id used for HDMI
     */
    public static int getVideoLineIdForHdmi() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsLineApi) client.getApi(API))
                .getVideoLineIdForHdmi();
    }

    /**
     * @param lineId the line id which user focused on
     */
    public static void setFocusLineId(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setFocusLineId(lineId);
    }

    /**
     * send dtmf string for line.
     *
     * @param lineId line id
     * @param dtmf   send dtmf to callee
     */
    public static void setDtmfStr(int lineId, String dtmf) {
        // Despite the name, this forwards the DTMF string for the given line; the string is not
        // validated here.
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setDtmfStr(lineId, dtmf);
    }

    /**
     * Set a line is on hold by user if isHoldByUser is true, otherwise,
     * this line hold by remote user.
     *
     * @param lineId       line id
     * @param isHoldByUser true if hold by user
     */
    public static void setIsHoldByUser(int lineId, boolean isHoldByUser) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setIsHoldByUser(lineId, isHoldByUser);
    }

    /**
     * Set this line enable call log if isEnableCallLog is true
     *
     * @param lineId          line id
     * @param isEnableCallLog true if enable to record call log
     */
    public static void setIsEnableCallLog(int lineId, boolean isEnableCallLog) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setIsEnableCallLog(lineId, isEnableCallLog);
    }

    /**
     * Set this line will mute ringing sound.
     *
     * @param lineId         line id
     * @param isRingingMuted true if line ringing will be muted
     */
    public static void setIsRingingMuted(int lineId, boolean isRingingMuted) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setIsRingingMuted(lineId, isRingingMuted);
    }

    /**
     * Set whether a line displays the remote presentation stream.
     *
     * @param lineId                      line id
     * @param isDisplayPresentationStream true if is displaying presentation stream
     */
    public static void setIsDisplayPresentationStream(int lineId, boolean isDisplayPresentationStream) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setIsDisplayPresentationStream(lineId, isDisplayPresentationStream);
    }

    /**
     * Set the presentation source of a line.
     *
     * @param lineId     line id
     * @param sourceType presentation source type
     */
    public static void setPresentationSource(int lineId, int sourceType) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IGsLineApi) client.getApi(API))
                .setPresentationSource(lineId, sourceType);
    }

    /**
     * Use this before getBluetoothLine when a line may be absent; getBluetoothLine itself applies
     * no check.
     */
    public static boolean hasBluetoothLine() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsLineApi) client.getApi(API))
                .hasBluetoothLine();
    }

    /**
     * @return the bluetooth line
     */
    public static BaseLine getBluetoothLine() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IGsLineApi) client.getApi(API))
                .getBluetoothLine();
    }

    /**
     * @param lineId     line id
     * @param remoteName remote name
     */
    public static boolean setRemoteContactName(int lineId, String remoteName) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        // Unlike most setters in this class, this one returns the implementation's boolean result.
        return ((IGsLineApi) client.getApi(API))
                .setRemoteContactName(lineId, remoteName);
    }

}
