/*
 * A JobService that listens for connectivity changes while its job runs. onCreate builds one
 * ConnectivityReceiver that reports back to this service; onStartJob registers it for connectivity
 * broadcasts and onStopJob unregisters it. The service itself only logs each change it is told
 * about.
 */
package quatezo.android.connectivity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import quatezo.android.app.ClientLog;

public class NetworkSchedulerService extends JobService implements ConnectivityReceiver.ConnectivityReceiverListener {
    private static final String LOG_TAG = NetworkSchedulerService.class.getSimpleName();

    private ConnectivityReceiver mConnectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        ClientLog.i(LOG_TAG, "service created");
        // The receiver is built once for each service instance, so it exists before the job
        // callbacks that register and unregister it.
        mConnectivityReceiver = new ConnectivityReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.i(LOG_TAG, "service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClientLog.i(LOG_TAG, "onStartCommand");
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        ClientLog.i(LOG_TAG, "onStartJob" + mConnectivityReceiver);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true tells JobScheduler the job is still running, so the receiver stays
        // registered until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ClientLog.i(LOG_TAG, "onStopJob");
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onStartJob having run first.
        unregisterReceiver(mConnectivityReceiver);
        // Returning true asks JobScheduler to reschedule the job.
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // The only response to a change is this log line.
        ClientLog.i(LOG_TAG, "Network is " + (isConnected ? "" : "NOT ") + "connected");
    }
}
