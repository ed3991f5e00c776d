/*
 * Defines the call-status callback contract and its binder plumbing, following Android's Binder
 * Stub and Proxy pattern. A caller holding a binder from another process gets a Proxy from
 * Stub.asInterface; each Proxy method writes an interface token and its arguments into a Parcel
 * and sends them one-way under a fixed transaction code. On the receiving side, Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the abstract method,
 * which an implementer such as CallStatusListener's anonymous stub provides. Within one process,
 * asInterface returns the Stub itself, so calls skip marshalling. Both sides must agree on
 * transaction numbers and on the order and encoding of every argument.
 */
package com.gs.phone.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.MpkMode;
import com.gs.phone.entity.ToastEvent;

import java.util.List;

/**
 * @package: com.gs.phone.listener
 */
public interface ICallStatusListener extends IInterface {

    /**
     * Each method here has a transaction code in Stub, a marshalling method in Proxy and a
     * decoding case in onTransact; adding or reordering a method means changing all three
     * together.
     */
    void onLineIdChanged(int oldLineId, int newLineId) throws RemoteException;

    /**
     * event is sent behind a presence flag, so it may be null; list is sent as a typed list and
     * may also be null.
     */
    void onLineStatusChanged(int eventLineId, BaseLine event, List<BaseLine> list) throws RemoteException;

    void onConfStatusChanged(int lineId, BaseConf confiDetail) throws RemoteException;

    void onCfgChanged() throws RemoteException;

    void onUcmCEIChanged(int lineId, String xml) throws RemoteException;

    void onCallDetailChanged(int lineId) throws RemoteException;

    /**
     * Written list first and then the current route; onTransact reads them in that same order.
     */
    void onAudioRouteChanged(List<AudioRoute> allList, AudioRoute curr) throws RemoteException;

    void onToastEvent(ToastEvent event) throws RemoteException;

    /**
     * isConnect crosses the binder as an int, 1 or 0.
     */
    void onHdmiStatusChanged(int type, boolean isConnect) throws RemoteException;

    void onWifiDisplayStatusChanged(boolean isConnect) throws RemoteException;

    /**
     * isOffHook crosses the binder as an int, 1 or 0, after lineId.
     */
    void onHookEventChanged(int lineId, boolean isOffHook) throws RemoteException;

    void onMpkListChanged(List<MpkMode> newMpkList) throws RemoteException;

    void onFocusLineChanged(int lineId) throws RemoteException;

    /**
     * Receiving side: registers itself under DESCRIPTOR and turns incoming transactions into calls
     * on the abstract methods, which run on a binder thread when the caller is remote.
     */
    public abstract class Stub extends Binder implements ICallStatusListener {
        /**
         * Interface token that every request carries first and that is checked on receipt; it must
         * be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.gs.phone.listener.ICallStatusListener";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and rise by one per method; Proxy and onTransact
         * use these same constants, so renumbering one side alone would route calls to the wrong
         * method.
         */
        static final int TRANSACTION_onLineIdChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onLineStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onConfStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onCfgChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onUcmCEIChanged = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onCallDetailChanged = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onAudioRouteChanged = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onToastEvent = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onHdmiStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onWifiDisplayStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onHookEventChanged = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onMpkListChanged = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onFocusLineChanged = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the binder lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when the binder belongs to this process,
         * and otherwise a new Proxy wrapping the binder.
         */
        public static ICallStatusListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test turns away a local object registered under this descriptor that
            // does not implement ICallStatusListener; such a binder gets a Proxy instead.
            if (iin != null && iin instanceof ICallStatusListener) {
                return (ICallStatusListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel request, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLineIdChanged: {
                    // enforceInterface reads the token that Proxy wrote with writeInterfaceToken
                    // and throws if it differs from DESCRIPTOR.
                    request.enforceInterface(DESCRIPTOR);
                    int arg0 = request.readInt();
                    int arg1 = request.readInt();
                    this.onLineIdChanged(arg0, arg1);
                    return true;
                }

                case TRANSACTION_onLineStatusChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    int arg0 = request.readInt();
                    BaseLine arg1;
                    // A nonzero flag means a BaseLine follows in the parcel; zero means the sender
                    // passed null and nothing follows. For example, flag 1 makes createFromParcel
                    // read the object, while flag 0 leaves arg1 null.
                    if (0 != request.readInt()) {
                        arg1 = BaseLine.CREATOR.createFromParcel(request);
                    } else {
                        arg1 = null;
                    }
                    // Reads the list that writeTypedList produced; a null list was written with
                    // length -1 and comes back as null.
                    List<BaseLine> arg2 = request.createTypedArrayList(BaseLine.CREATOR);
                    this.onLineStatusChanged(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onConfStatusChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    int arg0 = request.readInt();
                    BaseConf arg1;
                    if (0 != request.readInt()) {
                        arg1 = BaseConf.CREATOR.createFromParcel(request);
                    } else {
                        arg1 = null;
                    }
                    this.onConfStatusChanged(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onCfgChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    this.onCfgChanged();
                    return true;
                }
                case TRANSACTION_onUcmCEIChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    int arg0 = request.readInt();
                    String arg1 = request.readString();
                    this.onUcmCEIChanged(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onCallDetailChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    int arg0 = request.readInt();
                    this.onCallDetailChanged(arg0);
                    return true;
                }
                case TRANSACTION_onAudioRouteChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    // Here the list comes before the single object, the reverse of the line-status
                    // layout, matching Proxy.onAudioRouteChanged.
                    List<AudioRoute> arg0 = request.createTypedArrayList(AudioRoute.CREATOR);
                    AudioRoute arg1;
                    if (0 != request.readInt()) {
                        arg1 = AudioRoute.CREATOR.createFromParcel(request);
                    } else {
                        arg1 = null;
                    }
                    this.onAudioRouteChanged(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onToastEvent: {
                    request.enforceInterface(DESCRIPTOR);
                    ToastEvent arg0;
                    // Presence flag again: the ToastEvent is read only when the sender wrote 1.
                    if (0 != request.readInt()) {
                        arg0 = ToastEvent.CREATOR.createFromParcel(request);
                    } else {
                        arg0 = null;
                    }
                    this.onToastEvent(arg0);
                    return true;
                }
                case TRANSACTION_onHdmiStatusChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt yields type and
                    // the second the flag; any nonzero int reads as true.
                    this.onHdmiStatusChanged(request.readInt(), 0 != request.readInt());
                    return true;
                }
                case TRANSACTION_onWifiDisplayStatusChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    // The single int is the connection flag; nonzero means connected.
                    this.onWifiDisplayStatusChanged(0 != request.readInt());
                    return true;
                }
                case TRANSACTION_onHookEventChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    // Same left-to-right reading: lineId first, then the off-hook flag.
                    this.onHookEventChanged(request.readInt(), 0 != request.readInt());
                    return true;
                }
                case TRANSACTION_onMpkListChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    // A null list sent by Proxy arrives here as null.
                    this.onMpkListChanged(request.createTypedArrayList(MpkMode.CREATOR));
                    return true;
                }
                case TRANSACTION_onFocusLineChanged: {
                    request.enforceInterface(DESCRIPTOR);
                    this.onFocusLineChanged(request.readInt());
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which returns false for
            // unknown codes.
            return super.onTransact(code, request, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // The local object serves as its own binder.
            return this;
        }

        /**
         * Sending side for a binder in another process. Each method marshals its arguments and
         * calls transact with FLAG_ONEWAY, so it returns without waiting for the receiver and
         * never reads a reply.
         */
        private static class Proxy implements ICallStatusListener {
            /**
             * The binder that every transact call in this class goes to.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Reports the same DESCRIPTOR token that every request carries.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onLineIdChanged(int oldLineId, int newLineId) throws RemoteException {
                // data comes from Parcel's pool and is recycled in finally even if transact
                // throws; reply stays null because one-way calls get no answer.
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(oldLineId);
                    data.writeInt(newLineId);
                    // With FLAG_ONEWAY, transact returns once the request is handed off, so work
                    // done by the receiver and exceptions it raises do not reach this caller.
                    remote.transact(TRANSACTION_onLineIdChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onLineStatusChanged(int eventLineId, BaseLine event, List<BaseLine> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventLineId);
                    // Writes flag 1 followed by the object's fields, or only 0 for null;
                    // onTransact mirrors this with its readInt check.
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // writeTypedList writes the size and then each element, or -1 for a null list.
                    data.writeTypedList(list);
                    remote.transact(TRANSACTION_onLineStatusChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConfStatusChanged(int lineId, BaseConf confiDetail) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lineId);
                    if (confiDetail != null) {
                        data.writeInt(1);
                        // Same presence-flag encoding as the line-status event: 1 and the
                        // conference fields, or 0 alone.
                        confiDetail.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onConfStatusChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }


            /**
             * 当phone配置改变时
             */
            @Override
            public void onCfgChanged() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; onTransact reads nothing more for this code.
                    remote.transact(TRANSACTION_onCfgChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当接收到CEI报文时
             */
            @Override
            public void onUcmCEIChanged(int lineId, String xml) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lineId);
                    // writeString accepts null, and readString on the receiving side returns null
                    // for it.
                    data.writeString(xml);
                    remote.transact(TRANSACTION_onUcmCEIChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }


            /**
             * 当通话详情改变时
             */
            @Override
            public void onCallDetailChanged(int lineId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A single int; onTransact passes it straight to onCallDetailChanged.
                    data.writeInt(lineId);
                    remote.transact(TRANSACTION_onCallDetailChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当音频路由改变时
             */
            @Override
            public void onAudioRouteChanged(List<AudioRoute> allList, AudioRoute curr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Route list first, then the flagged current route, in the order onTransact
                    // reads them.
                    data.writeTypedList(allList);
                    if (curr != null) {
                        data.writeInt(1);
                        curr.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onAudioRouteChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当收到toast通知时
             */
            @Override
            public void onToastEvent(ToastEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        data.writeInt(1);
                        // The event's fields follow flag 1; onTransact rebuilds it with
                        // ToastEvent.CREATOR.
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onToastEvent, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当外部HDMI连接状态改变时
             */
            @Override
            public void onHdmiStatusChanged(int type, boolean isConnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    // The boolean is written as 1 or 0 and converted back in onTransact with 0 !=
                    // value.
                    data.writeInt(isConnect ? 1 : 0);
                    remote.transact(TRANSACTION_onHdmiStatusChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当WifiDisplay连接状态改变
             */
            @Override
            public void onWifiDisplayStatusChanged(boolean isConnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the flag follows the token; onTransact makes one readInt for this code.
                    data.writeInt(isConnect ? 1 : 0);
                    remote.transact(TRANSACTION_onWifiDisplayStatusChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当摘挂机状态改变时
             */
            @Override
            public void onHookEventChanged(int lineId, boolean isOffHook) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(lineId);
                    // lineId precedes the flag; onTransact depends on this order.
                    data.writeInt(isOffHook ? 1 : 0);
                    remote.transact(TRANSACTION_onHookEventChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * 当mpk列表变化时
             */
            @Override
            public void onMpkListChanged(List<MpkMode> newMpkList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null list is written as -1 and read back as null by createTypedArrayList.
                    data.writeTypedList(newMpkList);
                    remote.transact(TRANSACTION_onMpkListChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFocusLineChanged(int lineId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A plain int, read back with a single readInt in onTransact.
                    data.writeInt(lineId);
                    remote.transact(TRANSACTION_onFocusLineChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

    }
}
