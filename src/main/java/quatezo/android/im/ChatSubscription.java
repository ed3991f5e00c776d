/*
 * Lets the user act on the presence subscription with a chat peer. After checking that the chat
 * engine exists and is connected, the peer's current subscription state decides what happens: a
 * request is sent at once, or a yes/no dialog is shown whose buttons call subscribed or
 * unsubscribe on the engine. Each engine call is followed by a toast chosen by the boolean it
 * returns. revoke unsubscribes directly, without a dialog.
 */
package quatezo.android.im;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Data;
import quatezo.android.util.Utilities;

/**
 * Subscription management helper class for handling IM-related user-actions in order to
 * modify the subscription state.
 */
public class ChatSubscription {
    private static final String LOG_TAG = "ChatSubscription";

    //------------------------------------------------------------------
    // public static methods
    //------------------------------------------------------------------

    /**
     * Handles a user action on the subscription of a chat peer, using the main activity.
     * @param jid the jid for which the action is requested
     */
    public static void handleUserAction(String jid) {
        // Uses the app's stored main activity as the context for any dialog.
        handleUserAction(MobileClientApp.sMainActivity, jid);
    }

    /**
     * Handles a user action on the subscription of a chat peer.
     * Depending on the current subscription state a respective dialog is popped up in order to
     * give the user the possibility to perform an action (i.e. accept or reject request, etc.)
     * @param context context for UI operations
     * @param jid the jid for which the action is requested
     */
    public static void handleUserAction(final Context context, final String jid) {
        ClientLog.i(LOG_TAG, "handleUserAction " + jid);
        // Both checks show the same not-connected toast, so a missing engine and a disconnected
        // engine look alike to the user.
        if (MobileClientApp.getChatEngine() == null) {
            ClientLog.e(LOG_TAG, "handleUserAction: no chat service");
            Utilities.showToast(R.string.im_not_connected);
            return;
        }
        if (!MobileClientApp.getChatEngine().isConnected()) {
            ClientLog.e(LOG_TAG, "handleUserAction: not connected");
            Utilities.showToast(R.string.im_not_connected);
            return;
        }

        ChatPeers.SubscriptionState subscriptionState = Data.getChatPeers().getSubscriptionState(jid);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        // Captured as final so the dialog button listeners can use it after this method returns.
        final ChatEngine chatEngine = MobileClientApp.getChatEngine();

        switch (subscriptionState) {
            case UNSUBSCRIBED:
            {
                // An unsubscribed peer gets a subscription request at once, with no confirmation
                // dialog.
                boolean sent = MobileClientApp.getChatEngine().subscribe(jid);
                Utilities.showToast(sent ? R.string.chat_invitation_sent : R.string.chat_invitation_failed);
                break;
            }
            case SUBSCRIBE_RECEIVED:
                // For a request received from the peer, yes approves it through subscribed and no
                // declines it through unsubscribe.
                dialog.setTitle(R.string.chat_invitation_accept_title)
                        .setMessage(R.string.chat_invitation_accept_text)
                        .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean sent = chatEngine.subscribed(jid);
                                Utilities.showToast(sent ? R.string.chat_invitation_accept_sent : R.string.chat_invitation_accept_failed);
                            }
                        })
                        .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean sent = chatEngine.unsubscribe(jid);
                                Utilities.showToast(sent ? R.string.chat_invitation_denied_sent : R.string.chat_invitation_denied_failed);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
                break;
            case SUBSCRIBED:
                // For an existing subscription, yes cancels it through unsubscribe and no only
                // closes the dialog.
                dialog.setTitle(R.string.chat_subscription_cancel_title)
                    .setMessage(R.string.chat_subscription_cancel_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean sent = chatEngine.unsubscribe(jid);
                            Utilities.showToast(sent ? R.string.chat_invitation_revoke_sent
                                    : R.string.chat_invitation_revoke_failed);
                        }
                    })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info).show();
                    break;
            case SUBSCRIBE_SENT:
                // For a request this user sent that is still pending, yes withdraws it through
                // unsubscribe.
                dialog.setTitle(R.string.chat_invitation_cancel_title)
                        .setMessage(R.string.chat_invitation_cancel_text)
                        .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean sent = chatEngine.unsubscribe(jid);
                                Utilities.showToast(sent ? R.string.chat_invitation_cancel_sent : R.string.chat_invitation_cancel_failed);
                            }
                        })
                        .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info).show();
                break;
            // Any other state shows no dialog and changes nothing.
            default:
                // do nothing
                break;
        }
    }

    /**
     * Unsubscribes without asking the user or checking the connection, shows the revoke toast and
     * returns whether the engine reported the request as sent.
     */
    static boolean revoke(String jabberId) {
        ClientLog.i(LOG_TAG, "revoke " + jabberId);
        boolean sent = MobileClientApp.getChatEngine().unsubscribe(jabberId);
        Utilities.showToast(sent ? R.string.chat_invitation_revoke_sent : R.string.chat_invitation_revoke_failed);
        return sent;
    }

}
