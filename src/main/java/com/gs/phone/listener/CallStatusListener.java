/*
 * Receives call-status callbacks through a binder stub and replays each one on the thread of a
 * chosen Looper. The stub built in initCallback packs each callback's arguments into a Message and
 * posts it to the shared handler, tagged with a MessageFlag code; the arguments go in a holder
 * object, in arg1 or as a boxed value in obj. MyHandler.handleMessage unpacks the Message and
 * calls the matching public hook, whose body is empty, so a subclass overrides only the hooks it
 * needs. The constructor creates the handler before the stub, and destroy drops queued messages
 * and releases both objects.
 */
package com.gs.phone.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.BaseConf;
import com.gs.phone.entity.BaseLine;
import com.gs.phone.entity.MpkMode;
import com.gs.phone.entity.ToastEvent;

import java.util.List;

/**
 * @package:com.gs.phone.listener
 * @description:通话状态改变监听回调处理，通过Handler分发到指定Looper所在线程
 */
public class CallStatusListener {
    /**
     * Tag for the verbose log in each callback and for the debug log written for every dispatched
     * message.
     */
    private static final String TAG = "CallStatusListener";
    /**
     * Handler on the target Looper. The stub posts to it and destroy clears it.
     */
    private Handler handler = null;
    /**
     * Binder stub whose methods run on whatever thread invokes them (a binder thread for remote
     * calls) and only forward work to the handler; null after destroy.
     */
    public ICallStatusListener callback;

    public CallStatusListener(Looper looper) {
        // Order matters: initCallback copies the handler into the stub, so building the stub first
        // would capture null and every sendToTarget would then throw a NullPointerException.
        initHandler(looper);
        initCallback();
    }

    /**
     * 不指定Looper时使用当前线程的Looper
     */
    public CallStatusListener() {
        // A null Looper makes initHandler use Handler's no-argument constructor, which binds to
        // the calling thread's Looper and throws if that thread has none, so this constructor must
        // run on a thread that has a Looper.
        this(null);
    }

    private void initCallback() {
        // Builds the stub only once, so a repeat call keeps the existing stub instead of replacing
        // it.
        if (callback == null) {
            // The anonymous class below posts through this captured copy rather than reading the
            // field.
            final Handler localHandler = handler;
            callback = new ICallStatusListener.Stub() {
                @Override
                public void onLineIdChanged(int oldLineId, int newLineId) throws RemoteException {
                    // The isLoggable check skips building the log string unless verbose logging is
                    // enabled for TAG; the other callbacks follow the same pattern.
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onLineIdChanged from " + oldLineId + " to " + newLineId);
                    }
                    // Two ints do not fit the single obj slot, so they travel in a LineIdObj; arg1
                    // and arg2 stay 0 and handleMessage reads only obj.
                    Message.obtain(localHandler, MessageFlag.onLineIdChanged, 0, 0, new LineIdObj(oldLineId, newLineId)).sendToTarget();
                }

                @Override
                public void onLineStatusChanged(int lineId, BaseLine line, List<BaseLine> lines) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onLineStatusChanged " + line.toString());
                    }
                    // All three arguments are bundled in one Obj because a Message carries a
                    // single obj.
                    Message.obtain(localHandler, MessageFlag.onLineStatusChanged, 0, 0, new Obj(lineId, line, lines)).sendToTarget();
                }

                @Override
                public void onConfStatusChanged(int lineId, BaseConf conf) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onConfStatusChanged ");
                    }
                    // Line id and conference detail are bundled in a ConfObj and unpacked again in
                    // the matching handleMessage case.
                    Message.obtain(localHandler, MessageFlag.onConfStatusChanged, 0, 0, new ConfObj(lineId, conf)).sendToTarget();
                }

                @Override
                public void onCfgChanged() throws RemoteException {
                    // No payload: the what code alone identifies this event.
                    Message.obtain(localHandler, MessageFlag.onCfgChanged, 0, 0, null).sendToTarget();
                }

                @Override
                public void onUcmCEIChanged(int lineId, String xml) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onUcmCEIChanged lineId=" + lineId + ",xml->" + xml);
                    }
                    // A CommonObj carries the line id and the XML text together.
                    Message.obtain(localHandler, MessageFlag.onUcmCEIChanged, 0, 0, new CommonObj(lineId, xml)).sendToTarget();
                }

                @Override
                public void onCallDetailChanged(int lineId) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onCallDetailChanged lineId=" + lineId);
                    }
                    // Reuses CommonObj with a null xml; the handler reads only lineId for this
                    // event.
                    Message.obtain(localHandler, MessageFlag.onCallDetailChanged, 0, 0, new CommonObj(lineId, null)).sendToTarget();
                }

                @Override
                public void onAudioRouteChanged(List<AudioRoute> routes, AudioRoute route) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onAudioRouteChanged ");
                    }
                    // The full route list and the current route travel together in an AudioObj.
                    Message.obtain(localHandler, MessageFlag.onAudioRouteChanged, 0, 0, new AudioObj(routes, route)).sendToTarget();
                }

                @Override
                public void onToastEvent(ToastEvent event) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onToastEvent ");
                    }
                    // The ToastEvent goes directly into obj and can be null if the sender passed
                    // none.
                    Message.obtain(localHandler, MessageFlag.onToastEvent, 0, 0, event).sendToTarget();
                }

                @Override
                public void onHdmiStatusChanged(int type, boolean isConnect) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onHdmiStatusChanged,type=" + type + ",isConnect=" + isConnect);
                    }
                    // type goes in arg1 and isConnect is autoboxed into obj; for example, type 2
                    // while connected gives arg1 = 2 and obj = Boolean.TRUE, which handleMessage
                    // reads back from the same slots.
                    Message.obtain(localHandler, MessageFlag.onHdmiStatusChanged, type, 0, isConnect).sendToTarget();
                }

                @Override
                public void onWifiDisplayStatusChanged(boolean isConnect) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onWifiDisplayStatusChanged,isConnect=" + isConnect);
                    }
                    // The connection flag is boxed into obj; arg1 is unused.
                    Message.obtain(localHandler, MessageFlag.onWifiDisplayStatusChanged, 0, 0, isConnect).sendToTarget();
                }

                @Override
                public void onHookEventChanged(int lineId, boolean isOffHook) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onHookEventChanged,isOffHook=" + isOffHook);
                    }
                    // Same layout as the HDMI event: lineId in arg1 and isOffHook boxed in obj.
                    Message.obtain(localHandler, MessageFlag.onHookEventChanged, lineId, 0, isOffHook).sendToTarget();
                }

                @Override
                public void onMpkListChanged(List<MpkMode> newMpkList) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onMpkListChanged,newMpkList=" + newMpkList);
                    }
                    // The list goes directly into obj and can be null when the sender passed a
                    // null list.
                    Message.obtain(localHandler, MessageFlag.onMpkListChanged, 0, 0, newMpkList).sendToTarget();
                }

                @Override
                public void onFocusLineChanged(int lineId) throws RemoteException {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onFocusLineChanged,lineId=" + lineId);
                    }
                    // Unlike the hook event, the line id is boxed into obj rather than placed in
                    // arg1, and the handler unboxes it from obj.
                    Message.obtain(localHandler, MessageFlag.onFocusLineChanged, 0, 0, lineId).sendToTarget();
                }

            };
        }
    }

    /**
     * Runs before initCallback in the constructor and creates the handler only once.
     */
    private void initHandler(Looper looper) {
        if (handler == null) {
            if (looper != null) {
                // Messages are processed on this Looper's thread, so every hook method runs there.
                handler = new MyHandler(looper);
            } else {
                handler = new MyHandler();
            }
        }
    }

    public void destroy() {
        // A null token matches every queued message, so no pending callback reaches a hook after
        // this point. Call this at most once, because handler is null afterwards.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        callback = null;
    }

    /**
     * Runs on the Looper's thread and maps each what code back to its hook, reversing the packing
     * done in the stub.
     */
    private class MyHandler extends Handler {
        MyHandler() {
            super();
        }

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Logs every dispatched message at debug level with its code in hex; for example, a
            // toast event logs what=0x100.
            Log.d(TAG, "what=0x" + Integer.toHexString(msg.what) + " msg=" + msg);
            // A code with no case is silently ignored; each case must cast obj to exactly the type
            // the stub method stored there.
            switch (msg.what) {
                case MessageFlag.onLineIdChanged:
                    LineIdObj o = (LineIdObj) msg.obj;
                    onLineIdChanged(o.oldLineId, o.newLineId);
                    break;
                case MessageFlag.onLineStatusChanged:
                    Obj m = (Obj) msg.obj;
                    onLineStatusChanged(m.lineId, m.line, m.lines);
                    break;
                case MessageFlag.onConfStatusChanged:
                    ConfObj co = (ConfObj) msg.obj;
                    onConfStatusChanged(co.lineId, co.conf);
                    break;
                case MessageFlag.onCfgChanged:
                    onCfgChanged();
                    break;
                case MessageFlag.onUcmCEIChanged:
                    CommonObj commonObj = (CommonObj) msg.obj;
                    onUcmCEIChanged(commonObj.lineId, commonObj.xml);
                    break;
                case MessageFlag.onCallDetailChanged:
                    CommonObj commonObj2 = (CommonObj) msg.obj;
                    onCallDetailChanged(commonObj2.lineId);
                    break;
                case MessageFlag.onAudioRouteChanged:
                    AudioObj audioObj = (AudioObj) msg.obj;
                    onAudioRouteChanged(audioObj.routes, audioObj.route);
                    break;
                case MessageFlag.onToastEvent:
                    onToastEvent((ToastEvent) msg.obj);
                    break;
                case MessageFlag.onHdmiStatusChanged:
                    // arg1 holds the HDMI type and obj the boxed connection flag, which is unboxed
                    // here.
                    onHdmiStatusChanged(msg.arg1, (Boolean) msg.obj);
                    break;
                case MessageFlag.onWifiDisplayStatusChanged:
                    onWifiDisplayStatusChanged((Boolean) msg.obj);
                    break;
                case MessageFlag.onHookEventChanged:
                    onHookEventChanged(msg.arg1, (Boolean) msg.obj);
                    break;
                case MessageFlag.onMpkListChanged:
                    // Unchecked cast; obj holds whatever List<MpkMode> the stub received, possibly
                    // null.
                    onMpkListChanged((List<MpkMode>) msg.obj);
                    break;
                case MessageFlag.onFocusLineChanged:
                    // For this event the line id is read from obj, not arg1.
                    onFocusLineChanged((Integer) msg.obj);
                    break;
            }

        }
    }

    /**
     * 当线路id改变时
     */
    public void onLineIdChanged(int oldLineId, int newLineId) {
    }

    /**
     * 当线路状态改变时，会上报所有线路信息
     *
     * @param eventLineId 状态改变的线路id
     * @param event       状态改变的线路
     * @param list        所有线路
     */
    public void onLineStatusChanged(int eventLineId, BaseLine event, List<BaseLine> list) {
    }

    /**
     * 当会议状态改变时
     *
     * @param lineId      线路id
     * @param confiDetail 会议详情
     */
    public void onConfStatusChanged(int lineId, BaseConf confiDetail) {
    }

    /**
     * 当phone配置改变时
     */
    public void onCfgChanged() {
    }

    /**
     * 当接收到CEI报文时
     */
    public void onUcmCEIChanged(int lineId, String xml) {
    }

    /**
     * 当通话详情改变时
     */
    public void onCallDetailChanged(int lineId) {
    }

    /**
     * 当音频路由改变时
     */
    public void onAudioRouteChanged(List<AudioRoute> allList, AudioRoute curr) {
    }

    /**
     * 当收到toast通知时
     */
    public void onToastEvent(ToastEvent event) {
    }

    /**
     * 当外部HDMI连接状态改变时
     */
    public void onHdmiStatusChanged(int type, boolean isConnect) {
    }

    /**
     * 当WifiDisplay连接状态改变
     */
    public void onWifiDisplayStatusChanged(boolean isConnect) {
    }

    /**
     * 当摘挂机状态改变时
     */
    public void onHookEventChanged(int lineId, boolean isOffHook) {
    }

    /**
     * 当mpk列表变化时
     */
    public void onMpkListChanged(List<MpkMode> newMpkList) {
    }

    /**
     * 当焦点线路改变时
     */
    public void onFocusLineChanged(int lineId) {
    }

    /**
     * Message what codes shared by the stub, which posts them, and handleMessage, which switches
     * on them; the values only need to be distinct, and the switch would not compile if two were
     * equal.
     */
    private static class MessageFlag {
        //线路变更
        private static final int onLineIdChanged = 0x01;
        //线路状态变更
        private static final int onLineStatusChanged = 0x02;
        //会议状态变更
        private static final int onConfStatusChanged = 0x04;
        //Phone配置变更
        private static final int onCfgChanged = 0x08;
        //CEI报文
        private static final int onUcmCEIChanged = 0x80;
        //通话详情
        private static final int onCallDetailChanged = 0x10;
        //音频路由
        private static final int onAudioRouteChanged = 0x20;
        //通知toast
        private static final int onToastEvent = 0x100;
        //HDMI状态改变
        private static final int onHdmiStatusChanged = 0x200;
        //Wifi显示 状态改变
        private static final int onWifiDisplayStatusChanged = 0x2000;
        //hook状态
        private static final int onHookEventChanged = 0x400;
        //mpk改变
        private static final int onMpkListChanged = 0x800;
        //焦点线路改变
        private static final int onFocusLineChanged = 0x1000;
    }

    /**
     * Holder that lets a Message carry both line ids of an id change in its single obj slot.
     */
    private static class LineIdObj {
        int oldLineId;
        int newLineId;

        LineIdObj(int oldLineId, int newLineId) {
            this.oldLineId = oldLineId;
            this.newLineId = newLineId;
        }
    }

    /**
     * Holder for a line id plus optional XML text; both the CEI and call-detail events use it, and
     * the call-detail event leaves xml null.
     */
    private static class CommonObj {
        int lineId;
        String xml;

        CommonObj(int lineId, String xml) {
            this.lineId = lineId;
            this.xml = xml;
        }
    }

    /**
     * Holder for the full route list and the current route of an audio route change.
     */
    private static class AudioObj {
        List<AudioRoute> routes;
        AudioRoute route;

        AudioObj(List<AudioRoute> routes, AudioRoute route) {
            this.routes = routes;
            this.route = route;
        }
    }

    /**
     * Holder for a line-status event: the changed line's id, its BaseLine and the list of all
     * lines.
     */
    private static class Obj {
        int lineId;
        BaseLine line;
        List<BaseLine> lines;

        Obj(int lineId, BaseLine line, List<BaseLine> lines) {
            this.lineId = lineId;
            this.line = line;
            this.lines = lines;
        }
    }

    /**
     * Holder for a conference-status event: the line id and its BaseConf.
     */
    private static class ConfObj {
        int lineId;
        BaseConf conf;

        ConfObj(int lineId, BaseConf conf) {
            this.lineId = lineId;
            this.conf = conf;
        }
    }
}
