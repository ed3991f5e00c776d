/*
 * Static facade over line and conference state. Each method gets the ApiClient singleton and
 * throws ApiUninitializedException if it is null; otherwise it fetches the object registered under
 * API, casts it to IBaseLineApi and returns its result as is. Counts, line lists, single lines
 * found by id, seat or status, and the conference object all come from that implementation. The
 * class adds no filtering, caching or null handling, so a lookup that finds nothing returns
 * whatever the implementation gives. The three update methods, addLineMember, updateCallDirection
 * and updateLineContactName, forward writes the same way.
 */
package com.gs.phone.api.line;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.LineMember;

import java.util.List;

public class BaseLineApi {

    /**
     * Lookup key passed to ApiClient.getApi by every wrapper in this class.
     */
    public static final String API = "BaseLineApi";

    /**
     * Contract for the registered object, grouped as idle-resource counts, line counts by view,
     * video line counts, lookups, busy-state checks and updates.
     */
    public interface IBaseLineApi extends IApi {
        int getIdleSipLineNum();
        int getIdleConfSeatNum();

        int getLineNumInConf();
        int getLineNumInSingle();

        int getVideoLineNumTotal();
        int getVideoLineNumInConf();
        int getVideoLineNumInSingle();

        /**
         * The returned lists are handed back as received; this class neither copies nor wraps
         * them, so whether they can be changed depends on the implementation.
         */
        List<BaseLine> getAllLines();
        List<BaseLine> getAllLinesInConf();
        /**
         * Single-line lookups by id, seat number or status are returned unchecked; the wrapper
         * does no null test on the result.
         */
        BaseLine getLineById(int lineId);
        BaseLine getLineBySeatId(int seatId);
        BaseLine getActiveVideoLineInConf();
        BaseLine getLineByStatus(int status);

        boolean isAnyLineBusy();
        boolean isAnyLineRinging();
        boolean isAnyLineOnPreview();
        boolean isEnableInviteVideoLine();

        BaseConf getConf();
        List<BaseLine> getSupportFeccLines();
        void addLineMember(int lineId, LineMember lineMember);
        boolean updateCallDirection(int lineId, int callDirection);
        void updateLineContactName(int lineId, String contactName);
    }

    /**
     * Get idle/available SIP/media lines' num
     *
     * @return idle sip lines num
     */
    public static int getIdleSipLineNum() {
        // Fetched on every call, so no stale client is kept between calls.
        ApiClient client = ApiClient.getInstance();

        // Fails fast when there is no client, before getApi is reached.
        if (null == client) {
            throw new ApiUninitializedException();
        }

        // The cast throws ClassCastException if the entry under API is not an IBaseLineApi; the
        // count is returned unchanged.
        return ((IBaseLineApi) client.getApi(API))
                .getIdleSipLineNum();
    }

    public static int getIdleConfSeatNum() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getIdleConfSeatNum();
    }

    /**
     * Get line num in conference
     *
     * @return line num in conference
     */
    public static int getLineNumInConf() {
        // Same guard as the other wrappers, written without blank lines; the behaviour is
        // identical.
        ApiClient client = ApiClient.getInstance();
        if (null == client) {
            throw new ApiUninitializedException();
        }
        return ((IBaseLineApi) client.getApi(API)).getLineNumInConf();
    }

    /**
     * Get line num in single view
     *
     * @return line num in single view
     */
    public static int getLineNumInSingle() {
        ApiClient client = ApiClient.getInstance();
        if (null == client) {
            throw new ApiUninitializedException();
        }
        return ((IBaseLineApi) client.getApi(API)).getLineNumInSingle();
    }

    /**
     * The total, in-conference and single-view video counts are three separate calls, so values
     * read at different moments need not add up.
     */
    public static int getVideoLineNumTotal() {
        ApiClient client = ApiClient.getInstance();
        if (null == client) {
            throw new ApiUninitializedException();
        }
        return ((IBaseLineApi) client.getApi(API)).getVideoLineNumTotal();
    }

    public static int getVideoLineNumInConf() {
        ApiClient client = ApiClient.getInstance();
        if (null == client) {
            throw new ApiUninitializedException();
        }
        return ((IBaseLineApi) client.getApi(API)).getVideoLineNumInConf();
    }

    public static int getVideoLineNumInSingle() {
        ApiClient client = ApiClient.getInstance();
        if (null == client) {
            throw new ApiUninitializedException();
        }
        return ((IBaseLineApi) client.getApi(API)).getVideoLineNumInSingle();
    }

    /**
     * @return list of all lines including conference, hand/speaker phone visual line.
     */
    public static List<BaseLine> getAllLines() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getAllLines();
    }

    /**
     * @return list of all lines in conference
     */
    public static List<BaseLine> getAllLinesInConf() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getAllLinesInConf();
    }

    /**
     * @param lineId line uid
     * @return line found by input line id
     */
    public static BaseLine getLineById(int lineId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getLineById(lineId);
    }

    /**
     * @param seatId line seat number
     * @return line found by input line seat id
     */
    public static BaseLine getLineBySeatId(int seatId) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getLineBySeatId(seatId);
    }

    /**
     * @return active video line in conference
     */
    public static BaseLine getActiveVideoLineInConf() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        // No null check is made here, so when no video line is active in the conference, the
        // caller gets whatever the implementation returns.
        return ((IBaseLineApi) client.getApi(API)).getActiveVideoLineInConf();
    }

    /**
     * @param status the line status to find
     * @return line found by input line status
     */
    public static BaseLine getLineByStatus(int status) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getLineByStatus(status);
    }

    /**
     * @return true if any one of the lines is on remote calling/ringing/hold state
     */
    public static boolean isAnyLineBusy() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .isAnyLineBusy();
    }

    /**
     * @return true if any one of the lines is on remote ringing state
     */
    public static boolean isAnyLineRinging() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .isAnyLineRinging();
    }

    /**
     * @return true if any one of the video lines is on preview
     */
    public static boolean isAnyLineOnPreview() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .isAnyLineOnPreview();
    }

    /**
     * @return true if have video line can invite
     */
    public static boolean isEnableInviteVideoLine() {
        // The boolean is taken as is; the rule for when a video line can be invited lives in the
        // implementation.
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .isEnableInviteVideoLine();
    }

    /**
     * Get the active conference session.
     *
     * @return the active conference
     */
    public static BaseConf getConf() {
        // The BaseConf is returned without a null check, so callers handle the case where no
        // conference exists.
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getConf();
    }

    public static List<BaseLine> getSupportFeccLines() {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .getSupportFeccLines();
    }

    /**
     * Void write: lineMember goes straight through with the lineId, null included, and nothing
     * here confirms that the line exists.
     */
    public static void addLineMember(int lineId, LineMember lineMember) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IBaseLineApi) client.getApi(API))
                .addLineMember(lineId, lineMember);
    }

    /**
     * isOut is forwarded unchanged as the interface's callDirection argument, with no mapping
     * between the two.
     */
    public static boolean updateCallDirection(int lineId, int isOut) {
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        return ((IBaseLineApi) client.getApi(API))
                .updateCallDirection(lineId, isOut);
    }

    /**
     * update contact name of a line.
     *
     * @param lineId line id
     */
    public static void updateLineContactName(int lineId, String contactName) {
        // contactName is forwarded as given, null included; there is no return value to show
        // whether a line with this id was found.
        ApiClient client = ApiClient.getInstance();

        if (null == client) {
            throw new ApiUninitializedException();
        }

        ((IBaseLineApi) client.getApi(API))
                .updateLineContactName(lineId, contactName);
    }

}
