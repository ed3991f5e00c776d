/*
 * Forwards every audio-route, volume, call-mode and headset request through a binder proxy to a
 * remote service looked up by the name "gs_service_audio". getAudioService fetches the proxy
 * lazily and caches it in one field, and onServiceDied clears that field so the next call looks
 * the service up again. Every public method has the same shape: fetch the proxy, skip the call
 * when it is null, forward the call, and on RemoteException print the stack trace and fall through
 * to a default. The defaults are false for boolean queries, 0 for volume queries, null for route
 * queries and a silent no-op for void commands, so callers cannot tell a failed call from a real
 * false, 0 or null answer.
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.phone.IAudioRouteManager;
import com.gs.phone.api.audio.AudioRouteApi;
import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.IDispatchHeadsetState;

import java.util.List;

/**
 * Implements IDeathCallback so it is told when the remote side dies, and the route API so callers
 * use it in place of the raw binder interface. Its only state is the cached proxy.
 */
public class AudioRouteManager implements IDeathCallback, AudioRouteApi.IAudioRouteApi {

    private final static String logTag = "AudioRouteManager";

    /**
     * Cached binder proxy. It is null before the first successful lookup and again after
     * onServiceDied, and a null value makes getAudioService look the service up anew.
     */
    private IAudioRouteManager audioService;

    /**
     * Returns the cached proxy when present; otherwise it asks ServiceManager for the named binder
     * and wraps it.
     */
    private IAudioRouteManager getAudioService() {
        if (audioService != null) {
            return audioService;
        }
        Log.i(logTag, "get AudioService");
        // If the lookup yields no binder, the generated asInterface returns null and the field
        // stays null. Every later call then repeats the lookup and the log line until a binder is
        // found.
        audioService = IAudioRouteManager.Stub.asInterface(
                ServiceManager.get().getService("gs_service_audio"));
        return audioService;
    }

    /**
     * Drops the cached proxy so the next forwarding method fetches a fresh one instead of calling
     * into a dead binder, which would only throw RemoteException on every call.
     */
    @Override
    public void onServiceDied() {
        audioService = null;
    }

    /**
     * Returns the service's answer. False covers a refused mode change and also the cases where no
     * service is reachable or the call threw, so false does not prove the service saw the request.
     */
    @Override
    public boolean setPhoneMode(int mode) {
        try {
            // getAudioService is called twice, once for the null check and once for the call. The
            // second call normally returns the same cached proxy, because only onServiceDied
            // clears it.
            if (getAudioService() != null) {
                return getAudioService().setPhoneMode(mode);
            }
        } catch (RemoteException e) {
            // The RemoteException is printed and swallowed so that no binder failure reaches the
            // caller, and execution falls through to the default below.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Void commands are fire-and-forget: when the service is missing or the call throws, nothing
     * is sent and the caller gets no signal.
     */
    @Override
    public void requestAudioFocus(){
        try {
            if (getAudioService() != null) {
                getAudioService().requestAudioFocus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseAudioFocus() {
        try {
            if (getAudioService() != null) {
                getAudioService().releaseAudioFocus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream type and direction flag go to the service unchanged. No range check happens here,
     * so any validation is left to the service.
     */
    @Override
    public void adjustStreamVolume(int type, boolean raiseVolum) {
        try {
            if (getAudioService() != null) {
                getAudioService().adjustStreamVolume(type, raiseVolum);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * index is passed through as given; this class neither checks it nor clamps it against
     * getStreamMaxVolume.
     */
    @Override
    public void setStreamVolume(int type, int index) {
        try {
            if (getAudioService() != null) {
                getAudioService().setStreamVolume(type, index);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the service is missing or throws, which looks the same as a stream whose
     * maximum really is 0. A caller that scales a level, such as current 5 of max 10 giving one
     * half, must guard against 0 before dividing.
     */
    @Override
    public int getStreamMaxVolume(int streamType) {
        try {
            if (getAudioService() != null) {
                return getAudioService().getStreamMaxVolume(streamType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getStreamCurrentVolume(int streamType) {
        try {
            if (getAudioService() != null) {
                return getAudioService().getStreamCurrentVolume(streamType);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The list comes straight from the binder call. Null means no service or a failed call, so
     * callers must null-check it before iterating rather than expect an empty list.
     */
    @Override
    public List<AudioRoute> getAllUsableAudioRoutes() {
        try {
            if (getAudioService() != null) {
                return getAudioService().getAllUsableAudioRoutes();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null here covers no service, a failed call, and any null the service itself returns.
     */
    @Override
    public AudioRoute getInUseAudioRoute() {
        try {
            if (getAudioService() != null) {
                return getAudioService().getInUseAudioRoute();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * The type code is passed through without validation. An unknown code gets whatever the
     * service returns, and the result is null when the call cannot be made.
     */
    @Override
    public AudioRoute getAudioRouteByType(int audioRoutetype) {
        try {
            if (getAudioService() != null) {
                return getAudioService().getAudioRouteByType(audioRoutetype);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }

        return null;
    }

    @Override
    public AudioRoute getUsableHeadset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().getUsableHeadset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * This method, like every switchVoiceTo method below, only forwards the request. The class
     * keeps no record of the chosen route, so queries such as isVoiceOnSpeaker always ask the
     * service afresh.
     */
    @Override
    public void switchVoiceAfterHookEvent() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceAfterHookEvent();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToAuto() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToAuto();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToIdle() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToIdle();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToSpeaker() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToSpeaker();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToHandset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToHandset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToUsbHeadset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToUsbHeadset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToRJ9Headset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToRJ9Headset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToEarphone() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToEarphone();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToBlueToothHeadset() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToBlueToothHeadset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchVoiceToHdmi() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchVoiceToHdmi();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void switchCurrentVoiceWithSpeaker() {
        try {
            if (getAudioService() != null) {
                getAudioService().switchCurrentVoiceWithSpeaker();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    /**
     * The int code is forwarded as is, with no mapping or check in this class.
     */
    @Override
    public void setLastSelectHeadset(int devicesName) {
        try {
            if (getAudioService() != null) {
                getAudioService().setLastSelectHeadset(devicesName);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void setIsEnableHeadsetSoftKey(boolean IsEnableHeadsetSoftKey) {
        try {
            if (getAudioService() != null) {
                getAudioService().setIsEnableHeadsetSoftKey(IsEnableHeadsetSoftKey);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    /**
     * The flag and the route object go to the service together in one call. audioRoute is
     * forwarded whatever the flag's value.
     */
    @Override
    public void setIsUseHeadsetAlways(boolean IsUseHeadsetAlways, AudioRoute audioRoute) {
        try {
            if (getAudioService() != null) {
                getAudioService().setIsUseHeadsetAlways(IsUseHeadsetAlways, audioRoute);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    /**
     * Each mode query is a separate binder call, so reading isModeInNormal, isModeInCall and
     * isModeInRing one after another can see the mode change between them. All three return false
     * when the service is unreachable.
     */
    @Override
    public boolean isModeInNormal() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isModeInNormal();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isModeInCall() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isModeInCall();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isModeInRing() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isModeInRing();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnSpeaker() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnSpeaker();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnHandset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnHandset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnUsbHeadset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnUsbHeadset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnRJ9Headset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnRJ9Headset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnEarphone() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnEarphone();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnBlueToothHeadset() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnBlueToothHeadset();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceOnHdmi() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceOnHdmi();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isVoiceUnknown() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isVoiceUnknown();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * isOnHook and isOffHook are separate calls and both default to false, so with no service both
     * report false at once. Callers should not derive one as the negation of the other.
     */
    @Override
    public boolean isOnHook() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isOnHook();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isOffHook() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isOffHook();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isEnableHeadsetSoftKey() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isEnableHeadsetSoftKey();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * A false result may mean that no headset is connected, or that the service could not be
     * reached.
     */
    @Override
    public boolean isAnyHeadsetConnected() {
        try {
            if (getAudioService() != null) {
                return getAudioService().isAnyHeadsetConnected();
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forwards a headset state change with its audio type code; this class checks neither value.
     */
    @Override
    public void handleHeadsetState(int state, int audioType) {
        try {
            if (getAudioService() != null) {
                getAudioService().handleHeadsetState(state, audioType);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }

    /**
     * cb is registered only on the current proxy. When the service dies, onServiceDied just drops
     * the proxy and this class never registers cb again, so a caller that needs callbacks after a
     * restart must call this method again.
     */
    @Override
    public void registerCallback(IDispatchHeadsetState cb) {

        try {
            if (getAudioService() != null) {
                getAudioService().registerCallback(cb);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }

    }

    /**
     * When the service is unreachable, unregistering is a silent no-op, and a RemoteException is
     * only printed. The caller gets no confirmation that cb was removed.
     */
    @Override
    public void unregisterCallback(IDispatchHeadsetState cb) {

        try {
            if (getAudioService() != null) {
                getAudioService().unregisterCallback(cb);
            }
        } catch (RemoteException e) {

            e.printStackTrace();
        }
    }
}
