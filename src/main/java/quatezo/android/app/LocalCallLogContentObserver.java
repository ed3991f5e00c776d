/*
 * Merges the device call log into the app's call logs when the device content changes, but only
 * while showing local call history is enabled. Data listeners are notified only when the merge
 * added at least one entry.
 */
package quatezo.android.app;

import android.database.ContentObserver;
import android.os.Handler;

import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.settings.SettingsView;

public class LocalCallLogContentObserver extends ContentObserver
{
    private static final String LOG_TAG = LocalCallLogContentObserver.class.getSimpleName();

    /**
     * The handler decides which thread onChange runs on.
     */
    LocalCallLogContentObserver(Handler handler)
    {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        if(SettingsView.getShowLocalCallHistoryStatus())
        {
            ClientLog.d(LOG_TAG, "onChange called: re-reading local call logs");
            CallLogs callLogs = Data.getCallLogs();
            // merge returns how many entries readLocal supplied that were new; 0 means the stored
            // logs were unchanged.
            int nrOfNewLogs = callLogs.merge(callLogs.readLocal());
            if(nrOfNewLogs > 0)
            {
                ClientLog.e(LOG_TAG, "read " + nrOfNewLogs + " new local call logs");
                Data.onCallLogsChanged();
            }
        }
    }
}
