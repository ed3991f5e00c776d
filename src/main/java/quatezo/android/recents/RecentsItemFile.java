/*
 * Adds file download handling to a recents list row for a stored message, such as a fax or
 * voicemail. A download button or expanding the row calls startDownload. startDownload checks the
 * message, shows a progress layout and sends a download request; the reply comes back on the UI
 * thread in onDownloadCompleted. A single flag, mIsDownloading, links these steps. It blocks a
 * second request, and update() reads it to choose between progress, error and plain views.
 * update() is overridden by subclasses, so the refresh after a download also runs their view
 * logic.
 */
package quatezo.android.recents;

import android.view.View;
import android.widget.Button;

import com.unboundid.util.Nullable;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.ui.RecyclerViewSelectableAdapter;
import quatezo.android.util.Utilities;

class RecentsItemFile extends RecentsItem {

    private static final String LOG_TAG = RecentsItemFile.class.getSimpleName();

    private Button mDownloadButton;
    /**
     * True only from sending the request until onDownloadCompleted; update() shows the progress
     * layout while it is set.
     */
    private boolean mIsDownloading;


    RecentsItemFile(GroupedCallLog groupedCallLog) {
        super(groupedCallLog);
        ClientLog.d(LOG_TAG, "RecentsItemFile");
        mIsDownloading = false;
    }

    @Override
    void bindView(View view, @Nullable final RecyclerViewSelectableAdapter adapter, final int position) {
        super.bindView(view, adapter, position);
        ClientLog.d(LOG_TAG, "bindView");

        // Every click calls startDownload; its pending and validity checks make repeated clicks
        // harmless.
        mDownloadButton = (Button) view.findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startDownload();
            }
        });
    }


    // update view
    @Override
    void update(){
        super.update();
        ClientLog.d(LOG_TAG, "update");

        // Without a message nothing can be downloaded, so only the error layout shows, faded in.
        if (mUmsMessage == null) {
            downloadLayout.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.setAlpha(0f);
            errorLayout.animate().alpha(1f);

        } else {
            downloadLayout.setVisibility(mIsDownloading ? View.VISIBLE : View.GONE);
            mDownloadButton.setVisibility(View.VISIBLE);
            // The error layout shows only for a message that is neither downloaded nor
            // downloading. For example, after a failed download both are false, so the error
            // appears.
            errorLayout.setVisibility(mUmsMessage.isDownloaded() || mIsDownloading ? View.GONE : View.VISIBLE);
        }
    }


    // Callback if downloading is completed or error occurs
    void onDownloadCompleted() {
        ClientLog.d(LOG_TAG, "onDownloadCompleted");
        // Cleared before update() so the progress layout hides and a later retry is not rejected
        // as pending.
        mIsDownloading = false;

        if (!mUmsMessage.isDownloaded()) {
            // Download not possible
            Utilities.showToast(mUmsMessage.isFax() ? R.string.fax_downloading_err : R.string.voicemail_downloading_err);
        }
        update();
    }


    @Override
    void expanded() {
        super.expanded();
        ClientLog.d(LOG_TAG, "expanded");

        // auto start download when expanding item
        if ((mUmsMessage != null) && !mUmsMessage.isDownloaded()) {
            startDownload();
        }
        // startDownload may already have called update() on the no-network path; this call also
        // covers the case where no download was started.
        update();
    }


    @Override
    void release() {
        super.release();
        ClientLog.d(LOG_TAG, "release");

        // Fades out both status layouts when the row is released.
        downloadLayout.animate().alpha(0f);
        errorLayout.animate().alpha(0f);
    }


    // start download file from server
    private void startDownload() {
        ClientLog.i(LOG_TAG, "startDownload");

        // check for pending download
        if (mIsDownloading) {
            ClientLog.w(LOG_TAG, "startDownload: pending");
            return;
        }

        // Needs a message, a non-empty id and a target file. This toast always uses the voicemail
        // error text, even for faxes.
        if ((mUmsMessage == null) || mUmsMessage.getMessageId().isEmpty() || (mUmsMessage.getFile() == null)) {
            ClientLog.e(LOG_TAG, "start download for invalid ums message");
            Utilities.showToast(R.string.voicemail_downloading_err);
            return;
        }

        // Progress is shown before the network check; on the no-network path, onDownloadCompleted
        // hides it again.
        downloadLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);


        if (!AppUtility.canSendPalRequests()) {
            // no network
            ClientLog.i(LOG_TAG, "startDownload: no network");
            // Reports completion at once with the flag still false. The file is not downloaded, so
            // a toast appears and update() shows the error layout.
            onDownloadCompleted();

        } else {

            // send request to server
            ClientLog.i(LOG_TAG, "startDownload: send PAL request for " + mUmsMessage.getFile());
            // Set before sending so clicks during the request return early as pending.
            mIsDownloading = true;

            MobileClientApp.sPalService.palDownloadUmsContent(
                    mUmsMessage.getMessageId(),
                    mUmsMessage.getFile(),
                    new PalServiceListener(){
                        @Override
                        public void onDownloadUmsContent(ResponseData response) {
                            super.onDownloadUmsContent(response);
                            ClientLog.i(LOG_TAG, "file downloaded");

                            // Callback from server -> continue on UI thread
                            if (MobileClientApp.sMainActivity != null) {
                                // The listener may run on a non-UI thread, and onDownloadCompleted
                                // changes views, so it is posted to the UI thread. With no main
                                // activity, the callback is skipped.
                                MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDownloadCompleted();
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }
}
