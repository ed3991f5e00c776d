/*
 * Intercepts the phone's outgoing-call broadcast and, when dialer integration is on, cancels the
 * native call and opens the app's welcome screen with the dialed number, so the app places the
 * call instead. A static one-shot flag lets a single call through untouched. Calls also pass
 * unchanged when integration is off.
 */
package quatezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.app.WelcomeScreen;

public class AndroidOutgoingCallReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = AndroidOutgoingCallReceiver.class.getSimpleName();

    /**
     * One-shot bypass: when true, the next outgoing-call broadcast is let through and the flag is
     * cleared, so only that one call skips interception.
     */
    public static boolean pass = false;

    @Override
    public void onReceive( Context context, Intent intent ) {
        ClientLog.e(LOG_TAG, "--------------------- MAWI: onReceive ------------------");

        try {
            if (pass) { // calls initiated by this app: must pass
                pass = false;
                ClientLog.i(LOG_TAG, "pass our own outgoing call");
            } else if (!UserInfo.isIntegratedWithAndroidDialer()) { // not configured?
                ClientLog.i(LOG_TAG, "pass outgoing call (integration=off)");
            } else {

                // set result to null to avoid native outgoing call
                setResultData(null);
                String number = getResultData();

                // intercept on "outgoing call"
                if (number == null)
                    number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                // calling number directly
                ClientLog.i(LOG_TAG, "handle native outgoing call to " + number);

                // NEW_TASK is required to start an activity from a receiver context; the number
                // travels in the "dial" extra.
                Intent iOutgoingCall = new Intent(context, WelcomeScreen.class);
                iOutgoingCall.putExtra("dial", number);
                iOutgoingCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                iOutgoingCall.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(iOutgoingCall);
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "onReceive exception " + e.getMessage());
        }
    }
}
