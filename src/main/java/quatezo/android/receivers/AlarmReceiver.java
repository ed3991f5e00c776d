/*
 * Handles an alarm broadcast by running the background task of the shared contact import dialog
 * instance, logging on receipt and on failure.
 */
package quatezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quatezo.android.app.ClientLog;
import quatezo.android.contacts.ContactImportDialog;

public class AlarmReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive( Context context, Intent intent )
    {
        ClientLog.i( LOG_TAG, "onReceive" );

        // An exception from the import is caught and only its message is logged, so it does not
        // escape onReceive.
        try
        {
            ContactImportDialog.getInstance().backgroundTask();
        }
        catch ( Exception e )
        {
            ClientLog.e( LOG_TAG, "onReceive: exception while processing contact import alarm. " + e.getMessage() );
        }
    }
}
