/*
 * Client-side proxy for a remote tone service. Each public method gets an ICallToneManager proxy,
 * forwards the call unchanged and, when the service is missing or a RemoteException occurs, falls
 * back to false, 0 or no action. The proxy is looked up lazily in getCallToneService and kept in
 * one field that onServiceDied clears, so the next call repeats the lookup. No tone state is kept
 * locally: every query, including isAnyToneInPlay and getCurToneType, is answered by the remote
 * side. Start and stop calls are independent forwards, so pairing them is up to the caller.
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.phone.ICallToneManager;
import com.gs.phone.api.audio.CallToneApi;

/**
 * One object implements both the death callback and the tone API, so the cached proxy and the
 * means to drop it live in the same instance.
 */
public class CallToneManager implements IDeathCallback,CallToneApi.ICallToneApi {
    private static final String TAG = "CallToneManager";
    /**
     * Cached remote proxy. It is null until the first successful lookup and null again after
     * onServiceDied; getCallToneService uses that null to decide whether to query the service
     * manager.
     */
    private ICallToneManager callToneService;

    /**
     * Returns the cached proxy or looks it up by the name gs_service_tone. Stub.asInterface
     * returns null for a null binder, so a failed lookup leaves the field null. The caller then
     * takes its fallback path, and the lookup is tried again on the next call.
     */
    private ICallToneManager getCallToneService() {
        if (callToneService != null) {
            return callToneService;
        }
        // Logged only when a lookup happens, not on cache hits, so repeated entries show how often
        // the proxy had to be fetched again.
        Log.i(TAG, "get CallToneService");
        callToneService = ICallToneManager.Stub
                .asInterface(ServiceManager.get().getService("gs_service_tone"));
        return callToneService;
    }
    @Override
    public void onServiceDied(){
        // Drops the proxy rather than reconnecting, which keeps reconnection lazy: nothing is
        // looked up until the next API call.
        this.callToneService = null;
    }
    @Override
    public boolean isAnyToneInPlay() {
        try {
            // The first call may trigger the lookup; the second normally returns the field the
            // first one just cached.
            if (getCallToneService() != null) {
                return getCallToneService().isAnyToneInPlay();
            }
        } catch (RemoteException e) {
            // A RemoteException from the binder call is printed and swallowed, and control falls
            // to the fallback return below. Other runtime exceptions are not caught here and reach
            // the caller.
            e.printStackTrace();
        }
        // false comes back both when the service is unreachable and when it reports no tone, so
        // callers cannot tell these apart from the value alone.
        return false;
    }

    @Override
    public boolean isRingToneInPlay() {
        try {
            if (getCallToneService() != null) {
                return getCallToneService().isRingToneInPlay();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isDialToneInPlay() {
        try {
            if (getCallToneService() != null) {
                return getCallToneService().isDialToneInPlay();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isDtmfToneInPlay() {
        try {
            if (getCallToneService() != null) {
                return getCallToneService().isDtmfToneInPlay();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void stopAllTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopAllTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopRingtone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopRingtone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startDtmfTone(int digit) {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startDtmfTone(digit);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopDtmfTone(int digit) {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopDtmfTone(digit);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startCallWaitingTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startCallWaitingTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopCallWaitingTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopCallWaitingTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startRingbackTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startRingbackTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopRingbackTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopRingbackTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startBusyTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startBusyTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopBusyTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopBusyTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startDialTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startDialTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopDialTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopDialTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startConfirmTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startConfirmTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopConfirmTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopConfirmTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startReorderTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startReorderTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopReorderTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopReorderTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startRingtone(int vol) {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startRingtone(vol);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playSystemRingtone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().playSystemRingtone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playDndTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().playDndTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startVMDialTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startVMDialTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopVMDialTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopVMDialTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startAutoAnswerTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().startAutoAnswerTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopAutoAnswerTone() {
        try {
            if (getCallToneService() != null) {
                getCallToneService().stopAutoAnswerTone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCurToneType() {
        try {
            if (getCallToneService() != null) {
                return getCallToneService().getCurToneType();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void controlRingbackToneToRemote(boolean flag) {
        try {
            if (getCallToneService() != null) {
                getCallToneService().controlRingbackToneToRemote(flag);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
