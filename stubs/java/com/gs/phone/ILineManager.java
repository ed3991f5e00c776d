// Stand-in for the desk phone's AIDL interface com.gs.phone.ILineManager: its line service
// ("gs_service_line"), a system service of the phone, not served by any registry. Only the methods
// that LineManager (under src/main/java/com/gs) calls. There is no marshalling here: a service
// registered in this process (e.g. with Robolectric's ShadowServiceManager) is used directly, another
// binder gives null.
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.LineMember;
import java.util.List;

public interface ILineManager extends IInterface {
    int getIdleSipLineNum() throws RemoteException;
    int getIdleConfSeatNum() throws RemoteException;
    int getLineNumInConf() throws RemoteException;
    int getLineNumInSingle() throws RemoteException;
    int getVideoLineNumTotal() throws RemoteException;
    int getVideoLineNumInConf() throws RemoteException;
    int getVideoLineNumInSingle() throws RemoteException;
    List<BaseLine> getAllLines() throws RemoteException;
    List<BaseLine> getAllLinesInConf() throws RemoteException;
    BaseLine getLineById(int lineId) throws RemoteException;
    BaseLine getLineBySeatId(int seatId) throws RemoteException;
    BaseLine getActiveVideoLineInConf() throws RemoteException;
    boolean isAnyLineBusy() throws RemoteException;
    boolean isAnyLineRinging() throws RemoteException;
    boolean isAnyLineOnPreview() throws RemoteException;
    BaseLine getLineByStatus(int status) throws RemoteException;
    boolean isEnableInviteVideoLine() throws RemoteException;
    BaseConf getConf() throws RemoteException;
    List<BaseLine> getSupportFeccLines() throws RemoteException;
    void addLineMember(int lineId, LineMember member) throws RemoteException;
    boolean updateCallDirection(int lineId, int direction) throws RemoteException;
    void updateLineContactName(int lineId, String name) throws RemoteException;
    boolean isEnableNwayConf() throws RemoteException;
    boolean isAnyLineTransfering() throws RemoteException;
    int getTransferingLineId() throws RemoteException;
    void setTransferingLineId(int transferingLineId) throws RemoteException;
    int getFocusLineId() throws RemoteException;
    void setFocusLineId(int lineId) throws RemoteException;
    int getVideoLineIdForHdmi() throws RemoteException;
    void setVideoLineIdForHdmi(int lineId) throws RemoteException;
    void setDtmfStr(int lineId, String dtmfStr) throws RemoteException;
    void setIsHoldByUser(int lineId, boolean isHoldByUser) throws RemoteException;
    void setIsRingingMuted(int lineId, boolean isRingingMuted) throws RemoteException;
    void setIsEnableCallLog(int lineId, boolean isEnableCallLog) throws RemoteException;
    void setIsDisplayPresentationStream(int lineId, boolean isDisplay) throws RemoteException;
    void setPresentationSource(int lineId, int presentationSource) throws RemoteException;
    boolean hasBluetoothLine() throws RemoteException;
    BaseLine getBluetoothLine() throws RemoteException;
    boolean setRemoteContactName(int lineId, String remoteContactName) throws RemoteException;
    int getIPVTActiveLineId() throws RemoteException;
    int getIPVTConnectLineId() throws RemoteException;
    boolean hasAnyIPVTLine() throws RemoteException;
    BaseLine getIPVTActiveLine() throws RemoteException;

    abstract class Stub extends Binder implements ILineManager {
        private static final String DESCRIPTOR = "com.gs.phone.ILineManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILineManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // AIDL-generated code would hand back a Proxy that marshals calls for a binder with no
            // local interface, and its Stub would unpack transactions in onTransact; this stub has
            // neither, so a non-local binder gives null and incoming transactions get Binder's
            // default reply.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ILineManager ? (ILineManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
