/*
 * Re-reads the device contacts into the app's address book whenever the observed contact data
 * changes, as long as contacts may be read.
 */
package quatezo.android.app;

import android.database.ContentObserver;
import android.os.Handler;

import quatezo.android.datamodel.Data;

public class LocalContactContentObserver extends ContentObserver
{
    private static final String LOG_TAG = LocalContactContentObserver.class.getSimpleName();

    public LocalContactContentObserver(Handler handler)
    {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);

        // Without read-contacts permission the change is ignored.
        if(!Permissions.canReadContacts())
        {
            return;
        }

        ClientLog.d(LOG_TAG, "onChange called: re-reading local contacts");
        // re-read contacts
        Data.getAddressBook().readLocal();

    }
}
