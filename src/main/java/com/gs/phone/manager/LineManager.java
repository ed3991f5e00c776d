/*
 * Client-side proxy for a remote line service. It looks up an ILineManager binder named
 * gs_service_line on first use, caches it, and forwards every query and setter unchanged. One
 * instance serves three line API interfaces through the same cached proxy, so they share one
 * connection and one reset in onServiceDied. No line, conference or focus state is stored here:
 * getters such as getFocusLineId read the remote value each time, and setters take effect only on
 * the service side. When the service is missing or a RemoteException occurs, value-returning
 * methods fall back to null for objects and lists, false for flags, 0 for counts and -1 for line
 * ids.
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.phone.ILineManager;
import com.gs.phone.api.line.BaseLineApi;
import com.gs.phone.api.line.GsLineApi;
import com.gs.phone.api.line.IPVTLineApi;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.LineMember;

import java.util.List;

/**
 * Code holding the base, Gs or IPVT view of this object goes through the same lookup and cache.
 */
public class LineManager implements IDeathCallback, BaseLineApi.IBaseLineApi, GsLineApi.IGsLineApi, IPVTLineApi.IIPVTLineApi {
    private static final String TAG = "LineManager";
    /**
     * Cached remote proxy. It is null before the first successful lookup and after onServiceDied,
     * and getLineService treats null as the signal to look the service up.
     */
    private ILineManager lineService;

    /**
     * Returns the cached proxy or looks it up by name. Stub.asInterface yields null for a null
     * binder, so an unavailable service leaves the field null and the lookup is retried on the
     * next call.
     */
    private ILineManager getLineService() {
        if (lineService != null) {
            return lineService;
        }
        Log.i(TAG, "get LineService");
        lineService = ILineManager.Stub
                .asInterface(ServiceManager.get().getService("gs_service_line"));
        return lineService;
    }
    @Override
    public void onServiceDied(){
        // Only clears the cache; the next call to any method performs a fresh lookup.
        this.lineService = null;
    }

    @Override
    public int getIdleSipLineNum() {
        try {
            // The first call may perform the lookup; the second normally returns the proxy it just
            // cached.
            if (getLineService() != null) {
                return getLineService().getIdleSipLineNum();
            }
        } catch (RemoteException e) {
            // The exception is printed and swallowed, so control reaches the fallback return
            // instead of the caller seeing an error.
            e.printStackTrace();
        }
        // Counts fall back to 0, so with no service this reports no idle SIP lines rather than
        // failing.
        return 0;
    }

    @Override
    public int getIdleConfSeatNum() {
        try {
            if (getLineService() != null) {
                return getLineService().getIdleConfSeatNum();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getLineNumInConf() {
        try {
            if (getLineService() != null) {
                return getLineService().getLineNumInConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getLineNumInSingle() {
        try {
            if (getLineService() != null) {
                return getLineService().getLineNumInSingle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The total, in-conference and single video counts come from three separate remote calls. A
     * caller combining them may read values taken at different moments, so the total need not
     * equal the in-conference count plus the single count if a line changes state between calls.
     */
    @Override
    public int getVideoLineNumTotal() {
        try {
            if (getLineService() != null) {
                return getLineService().getVideoLineNumTotal();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getVideoLineNumInConf() {
        try {
            if (getLineService() != null) {
                return getLineService().getVideoLineNumInConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getVideoLineNumInSingle() {
        try {
            if (getLineService() != null) {
                return getLineService().getVideoLineNumInSingle();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Lists are returned exactly as the binder produced them. On failure the result is null rather
     * than an empty list, so callers must null-check before iterating.
     */
    @Override
    public List<BaseLine> getAllLines() {
        try {
            if (getLineService() != null) {
                return getLineService().getAllLines();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<BaseLine> getAllLinesInConf() {
        try {
            if (getLineService() != null) {
                return getLineService().getAllLinesInConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * null comes back when the service is unreachable or the call throws; the binder call can also
     * return null itself, and the two cases look the same here.
     */
    @Override
    public BaseLine getLineById(int lineId) {
        try {
            if (getLineService() != null) {
                return getLineService().getLineById(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public BaseLine getLineBySeatId(int seatId) {
        try {
            if (getLineService() != null) {
                return getLineService().getLineBySeatId(seatId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public BaseLine getActiveVideoLineInConf() {
        try {
            if (getLineService() != null) {
                return getLineService().getActiveVideoLineInConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isAnyLineBusy() {
        try {
            if (getLineService() != null) {
                return getLineService().isAnyLineBusy();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAnyLineRinging() {
        try {
            if (getLineService() != null) {
                return getLineService().isAnyLineRinging();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAnyLineOnPreview() {
        try {
            if (getLineService() != null) {
                return getLineService().isAnyLineOnPreview();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * status is a raw int whose meaning is defined by the service; no check is done on this side.
     */
    @Override
    public BaseLine getLineByStatus(int status) {
        try {
            if (getLineService() != null) {
                return getLineService().getLineByStatus(status);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isEnableInviteVideoLine() {
        try {
            if (getLineService() != null) {
                return getLineService().isEnableInviteVideoLine();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public BaseConf getConf() {
        try {
            if (getLineService() != null) {
                return getLineService().getConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<BaseLine> getSupportFeccLines() {
        try {
            if (getLineService() != null) {
                return getLineService().getSupportFeccLines();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * member crosses the binder as a parcelable. The call returns nothing, so a failed add shows
     * only in the printed stack trace.
     */
    @Override
    public void addLineMember(int lineId, LineMember member) {
        try {
            if (getLineService() != null) {
                getLineService().addLineMember(lineId, member);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the void setters, this one reports a result: false covers both an update the service
     * refused and a call that never reached it.
     */
    @Override
    public boolean updateCallDirection(int lineId, int direction) {
        try {
            if (getLineService() != null) {
                return getLineService().updateCallDirection(lineId, direction);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void updateLineContactName(int lineId, String name) {
        try {
            if (getLineService() != null) {
                getLineService().updateLineContactName(lineId, name);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isEnableNwayConf() {
        try {
            if (getLineService() != null) {
                return getLineService().isEnableNwayConf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAnyLineTransfering() {
        try {
            if (getLineService() != null) {
                return getLineService().isAnyLineTransfering();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Line-id getters fall back to -1 rather than 0, so callers should treat -1 as "no id known"
     * whether or not the service answered.
     */
    @Override
    public int getTransferingLineId() {
        try {
            if (getLineService() != null) {
                return getLineService().getTransferingLineId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The value is stored only on the service side. A later getTransferingLineId returns it only
     * if this call got through; otherwise the getter sees -1 or an older value.
     */
    @Override
    public void setTransferingLineId(int transferingLineId) {
        try {
            if (getLineService() != null) {
                getLineService().setTransferingLineId(transferingLineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getFocusLineId() {
        try {
            if (getLineService() != null) {
                return getLineService().getFocusLineId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Focus lives in the service, so every client reading getFocusLineId sees this change once the
     * call succeeds; a failed call leaves the old focus in place.
     */
    @Override
    public void setFocusLineId(int lineId) {
        try {
            if (getLineService() != null) {
                getLineService().setFocusLineId(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getVideoLineIdForHdmi() {
        try {
            if (getLineService() != null) {
                return getLineService().getVideoLineIdForHdmi();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Paired with getVideoLineIdForHdmi, which falls back to -1 when the service cannot be
     * reached.
     */
    @Override
    public void setVideoLineIdForHdmi(int lineId) {
        try {
            if (getLineService() != null) {
                getLineService().setVideoLineIdForHdmi(lineId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * dtmfStr is forwarded unchanged, including null or an empty string; any validation belongs to
     * the service.
     */
    @Override
    public void setDtmfStr(int lineId, String dtmfStr) {
        try {
            if (getLineService() != null) {
                getLineService().setDtmfStr(lineId, dtmfStr);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsHoldByUser(int lineId, boolean isHoldByUser) {
        try {
            if (getLineService() != null) {
                getLineService().setIsHoldByUser(lineId, isHoldByUser);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsRingingMuted(int lineId, boolean isRingingMuted) {
        try {
            if (getLineService() != null) {
                getLineService().setIsRingingMuted(lineId, isRingingMuted);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsEnableCallLog(int lineId, boolean isEnableCallLog) {
        try {
            if (getLineService() != null) {
                getLineService().setIsEnableCallLog(lineId, isEnableCallLog);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIsDisplayPresentationStream(int lineId, boolean isDisplay) {
        try {
            if (getLineService() != null) {
                getLineService().setIsDisplayPresentationStream(lineId, isDisplay);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPresentationSource(int lineId, int presentationSource) {
        try {
            if (getLineService() != null) {
                getLineService().setPresentationSource(lineId, presentationSource);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasBluetoothLine() {
        try {
            if (getLineService() != null) {
                return getLineService().hasBluetoothLine();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public BaseLine getBluetoothLine() {
        try {
            if (getLineService() != null) {
                return getLineService().getBluetoothLine();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the service's answer, unlike updateLineContactName, which returns nothing; false
     * here also covers an unreachable service.
     */
    @Override
    public boolean setRemoteContactName(int lineId, String remoteContactName) {
        try {
            if (getLineService() != null) {
                return getLineService().setRemoteContactName(lineId, remoteContactName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The IPVT getters follow the same pattern: -1 for ids, false for hasAnyIPVTLine and null for
     * getIPVTActiveLine when the service cannot be reached.
     */
    @Override
    public int getIPVTActiveLineId() {
        try {
            if (getLineService() != null) {
                return getLineService().getIPVTActiveLineId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getIPVTConnectLineId() {
        try {
            if (getLineService() != null) {
                return getLineService().getIPVTConnectLineId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean hasAnyIPVTLine() {
        try {
            if (getLineService() != null) {
                return getLineService().hasAnyIPVTLine();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This line and getIPVTActiveLineId come from separate remote calls, so they can disagree if
     * the active line changes in between.
     */
    @Override
    public BaseLine getIPVTActiveLine() {
        try {
            if (getLineService() != null) {
                return getLineService().getIPVTActiveLine();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
