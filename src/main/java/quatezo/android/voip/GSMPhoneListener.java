/*
 * Tracks the phone's GSM call state and tells VoipEngine when a cellular call rings, is answered
 * or ends. onCallStateChanged ignores a repeat of the previous state and dispatches RINGING,
 * OFFHOOK and IDLE to their handlers. A GSM call that rings while a VoIP call is progressing is
 * ended through reflection. Otherwise, when a VoIP call is present, the ringer is rerouted, and
 * that route is undone on answer or idle. isFMCNotified makes gsmCallAnswered fire once per GSM
 * call, until IDLE resets it.
 */
package quatezo.android.voip;

import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import quatezo.android.app.ClientLog;

class GSMPhoneListener {
    /**
     * Starts at IDLE, so a first report of IDLE is ignored as a repeat.
     */
    private int prevCallState = TelephonyManager.CALL_STATE_IDLE;

    private static final String LOG_TAG = "GSMPhoneListener";

    /**
     * True while the ringer is rerouted for a GSM call during VoIP. Answer or idle turn vibration
     * back on, stop the ring and clear it.
     */
    private boolean isRingerRoute = false;
    private boolean isFMCNotified = false;

    private VoipEngine mVoipEngine;

    GSMPhoneListener(VoipEngine ve) {
        mVoipEngine = ve;
    }

    void onCallStateChanged(final int state) {
        ClientLog.d(LOG_TAG, "onCallStateChanged: PrevState: " + prevCallState + ", PresentState: " + state);

        // Repeats such as IDLE after IDLE return early. Any other value, including an unhandled
        // state, is stored as the previous state.
        if (prevCallState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                handleRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                handleAnswer();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                handleDisconnectedCall();
                break;
        }

        prevCallState = state;

        ClientLog.v(LOG_TAG, "onCallStateChanged: Exit");
    }

    private void handleRinging() {
        ClientLog.v(LOG_TAG, "GSM CALL handleRinging: Enter");

        ClientLog.v(LOG_TAG, "handleRinging: CALL_STATE_RINGING");

        // A progressing VoIP call ends the incoming GSM call, and the engine is not told it is
        // ringing. A call that is only present keeps the GSM call and reroutes the ringer.
        if (mVoipEngine.isCallProgressing()) {
            disconnectCall();
        } else {
            if (VoipEngine.isCallPresent) {
                ClientLog.v(LOG_TAG, "Call present, silent ringer");
                isRingerRoute = true;
                mVoipEngine.getRinger().setRingerRoute();
                mVoipEngine.getRinger().ring(false);
            }

            VoipEngine.isGSMCallRinging = true;
            mVoipEngine.gsmCallRinging();
        }
    }

    private void handleAnswer() {
        ClientLog.v(LOG_TAG, "handle Answer OR DIAL: Enter: ");

        VoipEngine.isGSMCallRinging = false;

        if (isRingerRoute) {
            mVoipEngine.getRinger().setVibratorOnOff(true);
            mVoipEngine.getRinger().stopRing();
            isRingerRoute = false;
        }

        // Repeated OFFHOOK reports are already filtered. This flag covers OFFHOOK, then RINGING
        // for a second call, then OFFHOOK again: the engine is told only once until IDLE.
        if (!isFMCNotified) {
            isFMCNotified = true;
            mVoipEngine.gsmCallAnswered();
        }
    }

    private void handleDisconnectedCall() {
        ClientLog.v(LOG_TAG, "handle DisconnectedCall: Enter");

        VoipEngine.isGSMCallRinging = false;

        if (isRingerRoute) {
            mVoipEngine.getRinger().setVibratorOnOff(true);
            mVoipEngine.getRinger().stopRing();
            isRingerRoute = false;
        }

        // Cleared so the next GSM call's answer notifies the engine again.
        isFMCNotified = false;
        mVoipEngine.gsmCallDisconnected();
    }

    /**
     * Any failure is printed and logged, not thrown. The GSM call then keeps ringing, and
     * handleRinging still does not call gsmCallRinging.
     */
    private void disconnectCall() {
        ClientLog.d(LOG_TAG, "disconnectCall");
        try {

            // Ends the GSM call through the hidden ITelephony interface via reflection
            Class cTelephony = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?>[] classes = cTelephony.getClasses();

            // Takes the first nested class of the interface as the stub that supplies asInterface.
            Class<?> telephonyStub = classes[0];
            Class serviceManager = Class.forName("android.os.ServiceManager");
            Class<?> cStub = Class.forName("android.os.ServiceManagerNative");
            Method getServiceMethod = serviceManager.getMethod("getService", String.class);
            Method serviceManagerAsInterface = cStub.getMethod("asInterface", IBinder.class);

            Binder b = new Binder();
            b.attachInterface(null, "fake");

            // Obtains the "phone" service binder through the service manager; its asInterface is
            // called with a local Binder.
            IBinder binder = (IBinder) getServiceMethod.invoke(serviceManagerAsInterface.invoke(null, b), "phone");

            Method telephonyAsInterface = telephonyStub.getMethod("asInterface", IBinder.class);
            Object telephony = telephonyAsInterface.invoke(null, binder);
            Method disconnectMethod;

            disconnectMethod = cTelephony.getMethod("endCall");

            disconnectMethod.invoke(telephony);

            ClientLog.v(LOG_TAG, "GSM Call Terminated as Voip call is in progress...");
        } catch (Exception e) {
            e.printStackTrace();
            ClientLog.v(LOG_TAG, "handle DisconnectedCall:  " + e);
        }
    }
}
