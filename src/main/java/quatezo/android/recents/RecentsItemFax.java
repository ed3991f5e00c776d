/*
 * Shows a downloaded fax in a recents list row: a tappable area with up to three page thumbnails
 * that opens the fax file in another app. Binding, download handling and view states come from the
 * superclass; this class adds thumbnail views and a cached page count. Each update() on a
 * downloaded message fades the fax area in and starts a background task that reads the page count
 * once and then the thumbnails. The task fills bitmaps off the UI thread and assigns them to the
 * views on the UI thread.
 */
package quatezo.android.recents;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.unboundid.util.Nullable;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.ui.RecyclerViewSelectableAdapter;
import quatezo.android.util.Utilities;

// RecentsItem for Faxes:
// shows 1 to 3 thumbnails of fax content
public class RecentsItemFax extends RecentsItemFile {

    private static final String LOG_TAG = RecentsItemFax.class.getSimpleName();

    private View mUmsFaxLayout;

    private ImageView mThumbnailView;
    private ImageView mThumbnailView1;
    private ImageView mThumbnailView2;

    /**
     * Cached page count: 0 means not yet read. The background task fills it, so getPages() is only
     * called while it is still 0.
     */
    private int mPages;

    RecentsItemFax(GroupedCallLog groupedCallLog) {
        super(groupedCallLog);
        ClientLog.d(LOG_TAG, "RecentsItemFax");
        mPages = 0;
    }


    @Override
    void bindView(View view, @Nullable final RecyclerViewSelectableAdapter adapter, final int position) {
        super.bindView(view, adapter, position);

        mUmsFaxLayout = view.findViewById(R.id.ums_fax_layout);

        // Order matters: the background task puts these three views into an array as indexes 0, 1
        // and 2, matching page numbers.
        mThumbnailView = (ImageView) view.findViewById(R.id.fax_thumbnail);
        mThumbnailView1 = (ImageView) view.findViewById(R.id.fax_thumbnail1);
        mThumbnailView2 = (ImageView) view.findViewById(R.id.fax_thumbnail2);


        // Click on fax -> open app for fax (if available)
        mUmsFaxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // open downloaded file with an external app
                if (mUmsMessage.isDownloaded()) {
                    // Only a downloaded fax opens; otherwise the click does nothing. The URI is
                    // the file provider authority from resources plus the Fax folder and the
                    // file's name.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("content://" + MobileClientApp.getInstance().getString(R.string.file_provider) + "/Fax/" +
                            mUmsMessage.getFile().getName()));
                    // Lets the receiving app read this content URI without holding a permission of
                    // its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // startActivity throws, for example, when no installed app handles the intent;
                    // the user then gets a toast instead of a crash.
                    try {
                        MobileClientApp.sMainActivity.startActivity(intent);
                    } catch (Exception e) {
                        ClientLog.e(LOG_TAG, "cannot open fax: " + e.getMessage());
                        Utilities.showToast(R.string.fax_no_suppoted_applicaion);
                    }
                }
            }
        });
    }


    @Override
    void update() {
        super.update();

        // mPages is 0 until the task has run, so on a first update both extra thumbnails are
        // hidden and onPostExecute reveals them. With mPages=2, thumbnail 1 is visible and
        // thumbnail 2 is gone.
        mThumbnailView1.setVisibility(mPages > 1 ? View.VISIBLE : View.GONE);
        mThumbnailView2.setVisibility(mPages > 2 ? View.VISIBLE : View.GONE);

        if ((mUmsMessage != null) && mUmsMessage.isDownloaded()) {
            mUmsFaxLayout.setVisibility(View.VISIBLE);
            // Resetting alpha to 0 before animating to 1 makes every update fade the area in
            // again.
            mUmsFaxLayout.setAlpha(0f);
            mUmsFaxLayout.animate().alpha(1f);
            // A new task is started on every update of a downloaded message. This item goes in as
            // params[0].
            new ReadFaxFileAsyncTask().execute(this);
        }
    }

    @Override
    public void release() {
        super.release();
        // Fades the fax area out on release, mirroring the fade-in in update().
        mUmsFaxLayout.animate().alpha(0f);
    }


    // Callback if downloading is complete or error occurs
    @Override
    void onDownloadCompleted() {
        // The superclass clears the downloading flag and calls update(). Because update() is
        // overridden, this also starts thumbnail reading when the download succeeded.
        super.onDownloadCompleted();
        ClientLog.i(LOG_TAG, "onDownloadCompleted");

        if (!mUmsMessage.isDownloaded()) {
            // Download not possible
            Utilities.showToast(R.string.fax_downloading_err);
        }
    }

    // read fax async in background
    private static class ReadFaxFileAsyncTask extends AsyncTask<RecentsItemFax, Void, Integer> {
        Bitmap[] bitmaps;
        ImageView[] thumbnails;
        int pages;

        @Override
        protected Integer doInBackground(RecentsItemFax... params) {
            // Runs off the UI thread, so only data is read here; the views are touched later in
            // onPostExecute.
            final UmsMessage umsMessage = params[0].mUmsMessage;

            if (params[0].mPages == 0) {
                // read number of fax pages
                params[0].mPages = umsMessage.getPages();
            }

            pages = params[0].mPages;

            thumbnails = new ImageView[]{
                    params[0].mThumbnailView,
                    params[0].mThumbnailView1,
                    params[0].mThumbnailView2
            };

            // Sized to the full page count, so a thumbnail is read for every page even though only
            // three views exist.
            bitmaps = new Bitmap[pages];

            for (int i=0; i< params[0].mPages; ++i) {
                // read fax thumbnails
                bitmaps[i] = umsMessage.getFaxThumbnail(i);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread. The index check limits display to three: with pages=5,
            // bitmaps 0 to 4 are read but only 0 to 2 are shown, and null bitmaps leave their view
            // unchanged.
            for (int i=0; i< pages; ++i) {
                ClientLog.i(LOG_TAG, "fax index=" + i);
                if ((bitmaps[i] != null) && (i < thumbnails.length)) {
                    thumbnails[i].setVisibility(View.VISIBLE);
                    thumbnails[i].setImageBitmap(bitmaps[i]);
                }
            }
        }
    }
}
