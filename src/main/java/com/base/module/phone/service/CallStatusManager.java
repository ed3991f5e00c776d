/*
 * Shared call-status facade reached through instance(). It repeats all twelve ICallStatusService
 * methods by name and parameter types, but without the throws RemoteException clauses. It adds
 * bindPhoneService and unbindPhoneService, which take a Context, and two connection-listener types
 * with public fields and setters. Every body throws RuntimeException("Stub!"), so no query returns
 * and no listener is stored.
 */
package com.base.module.phone.service;

import android.content.Context;

public class CallStatusManager {
    /**
     * Both listener fields are public and non-final, so any caller can overwrite them directly.
     */
    public onConnectStatusListener mConnectListener;
    public OnConnectServiceListener mConnectServiceListener;

    /**
     * Package-private; callers outside com.base.module.phone.service obtain the object through
     * instance().
     */
    CallStatusManager() {
        throw new RuntimeException("Stub!");
    }

    public static CallStatusManager instance() {
        throw new RuntimeException("Stub!");
    }

    public boolean isCallViewShow() {
        throw new RuntimeException("Stub!");
    }

    public boolean isBusy() {
        throw new RuntimeException("Stub!");
    }

    public int getLineStatus(int lineId) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Returns a single LineObj for an int line id; getAllLineObjs returns them as an array.
     */
    public LineObj getLineObj(int lineId) {
        throw new RuntimeException("Stub!");
    }

    public LineObj[] getAllLineObjs() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Registers an IPhoneStatusListener; removePhoneStatusListener takes the same type to undo it.
     */
    public void setOnPhoneStatusListener(IPhoneStatusListener listener) {
        throw new RuntimeException("Stub!");
    }

    public void removePhoneStatusListener(IPhoneStatusListener listener) {
        throw new RuntimeException("Stub!");
    }

    public void endCall(int lineId) {
        throw new RuntimeException("Stub!");
    }

    public void endAllCall() {
        throw new RuntimeException("Stub!");
    }

    public boolean startRecord() {
        throw new RuntimeException("Stub!");
    }

    public void stopRecord() {
        throw new RuntimeException("Stub!");
    }

    public boolean isHookOn() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Takes a Context and is paired with unbindPhoneService, which takes one too.
     */
    public void bindPhoneService(Context context) {
        throw new RuntimeException("Stub!");
    }

    public void unbindPhoneService(Context context) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Deprecated; setOnConnectServiceListener below takes the non-deprecated listener type.
     */
    @Deprecated
    public void setOnConnectStatusListener(onConnectStatusListener listener) {
        throw new RuntimeException("Stub!");
    }

    public void setOnConnectServiceListener(OnConnectServiceListener listener) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The callback gets two booleans, connected and isCallActive, whereas
     * OnConnectServiceListener.onConnected gets only connected.
     */
    @Deprecated
    public interface onConnectStatusListener {
        void onStatusChanged(boolean connected, boolean isCallActive);
    }

    public interface OnConnectServiceListener {
        void onConnected(boolean connected);
    }
}
