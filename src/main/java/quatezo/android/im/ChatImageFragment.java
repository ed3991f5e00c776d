/*
 * Shows one chat image attachment full-screen with pinch zoom and a share action that opens the
 * file in another app. The caller must call setChatMessageFile and setFileCache before the view is
 * created, because drawing and the share action use both without null checks. While the fragment
 * is resumed, a data listener watches for chat changes and redraws on the UI thread once the full
 * file finishes downloading. The tablet back key, and a return from the external viewer, both pop
 * this fragment off the back stack.
 */
package quatezo.android.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatImageFragment extends Fragment {
	
	private static final String LOG_TAG = "ChatImageFragment";
	

	/**
	 * The attachment being shown; it must be set before onCreateView runs.
	 */
	private ChatMessageFile mChatMessageFile;
	/**
	 * The cache's base directory is removed from the file's absolute path to build the content URI
	 * path.
	 */
	private InstantMessagingFileCache mFileCache;
    private ImageView mImageView;
    private ProgressBar mProgressBar;

    /**
     * Created only after the full image loads, so it is null while a preview or nothing is shown,
     * and again after onDestroy.
     */
    private PhotoViewAttacher mPhotoViewAttacher;
    
    public void setChatMessageFile(ChatMessageFile chatMessageFile) {
    	mChatMessageFile = chatMessageFile;
    }

    public void setFileCache(InstantMessagingFileCache fileCache) {
    	mFileCache = fileCache;
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        ClientLog.v( LOG_TAG, "onCreate" );
        // Reset so that a new attacher is built once the image loads in this instance.
        mPhotoViewAttacher = null;
        // Without this, onCreateOptionsMenu is never called and the share action does not appear.
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.chat_image_fragment, container, false);
        ClientLog.v( LOG_TAG, "onCreateView");
        if (view == null) {
            ClientLog.e( LOG_TAG, "onCreateView: super returned no view" );
            return container;
        }

        mProgressBar = (ProgressBar) view.findViewById (R.id.progress_bar);

        mImageView = (ImageView) view.findViewById (com.google.android.material.R.id.image);

        // Runs only after both views are looked up, because updateViews uses the progress bar and
        // the image view.
        updateViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.v( LOG_TAG, "onResume" );

        // On tablets the back key goes through the main activity, so a handler keyed by LOG_TAG is
        // registered to pop this fragment. The cast assumes the main activity is a
        // MainTabletActivity.
        if (AppUtility.isTablet()) {
            ((MainTabletActivity) MobileClientApp.sMainActivity).setOnBackKeyPressed(LOG_TAG, new GenericListener() {
                @Override
                public boolean invoke(boolean arg) {
                    dismiss();
                    return true;
                }
            });
        }

        // The listener is keyed by the simple class name, and onPause removes it by the same key,
        // so chat updates arrive only while resumed.
        Data.addListener(this.getClass().getSimpleName(), new LocalDataChangeListener());

    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.v( LOG_TAG, "onPause" );

        // Clears the handler so the back key stops reaching this fragment once it is paused.
        if (AppUtility.isTablet()) {
            ((MainTabletActivity) MobileClientApp.sMainActivity).setOnBackKeyPressed(LOG_TAG, null);
        }

        Data.removeListener(this.getClass().getSimpleName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.v( LOG_TAG, "onDestroy" );

        // Releases the attacher's hold on the image view.
        if (mPhotoViewAttacher != null) {
            mPhotoViewAttacher.cleanup();
            mPhotoViewAttacher = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ClientLog.v( LOG_TAG, "onCreateOptionsMenu() called");
        if (! isAdded()) {
        	ClientLog.e( LOG_TAG, "onCreateOptionsMenu() called: not added");
            return;
        }
        // Clearing the menu drops items added by the activity or other fragments, so only the
        // share action shows.
        menu.clear();
        menu.add(Menu.NONE,  1147, 1, getString(R.string.menu_add)).setIcon(android.R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every selected item leads to opening the file, whatever its id.
    	super.onOptionsItemSelected( item );

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri fileUri = Uri.parse("content://"
                        + MobileClientApp.getInstance().getString(R.string.file_provider)
                        + "/IM"
                        + mChatMessageFile.getFile().getAbsolutePath().replace(mFileCache.getBaseDirectory(), ""));

        intent.setDataAndType(fileUri, mChatMessageFile.getContentType());
        // The read grant lets the receiving app open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ClientLog.i(LOG_TAG, "onItemClicked: open file " + fileUri.toString());
        // If starting the activity throws, for example because no app can handle the type, the
        // error is logged and a toast is shown.
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // When the viewer returns, onActivityResult dismisses this fragment.
                startActivityForResult(intent, 0);
            }
        }
        catch (Exception e) {
            ClientLog.e( LOG_TAG, "Exception : " + e.getMessage());
            Utilities.showToast (R.string.fax_no_suppoted_applicaion);
        }

   	    return true;
    }

    /**
     * Shows the full file if it is downloaded, otherwise the preview, otherwise nothing. The
     * spinner appears while a download is pending.
     */
    private void updateViews() {

        // The spinner is hidden first, so a redraw after the download completes clears it.
        mProgressBar.setVisibility( View.GONE );

        ClientLog.v(LOG_TAG, "updateViews");
        if (mChatMessageFile.isFileDownloaded()) {
            ClientLog.v(LOG_TAG, "file present");

            Picasso.with(getContext())
                .load(mChatMessageFile.getFile())
                .into(mImageView, new LocalPicassoListener());

        }
        else if (mChatMessageFile.isPreviewDownloaded()) {
            ClientLog.v(LOG_TAG, "preview present");

            Picasso
                .with(getContext())
                .load(mChatMessageFile.getPreviewFile())
                .into(mImageView);
        }

        else {
            ClientLog.d(LOG_TAG, "MAWI: no preview and no file");
        }

        if (mChatMessageFile.isDownloadPending()) {
            mProgressBar.setVisibility( View.VISIBLE );
            // Raises the spinner above the image in the layout.
            mProgressBar.bringToFront();
        }

    }

    /**
     * Zoom is turned on only in this callback, so it applies to the full image and never to the
     * preview, which loads without a callback.
     */
    private class LocalPicassoListener implements Callback {
		@Override
		public void onSuccess() {
			// This check keeps a single attacher across repeated loads.
			if (mPhotoViewAttacher == null) {
				mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
			}
		}

		@Override
		public void onError() {
		}
	}

    private class LocalDataChangeListener extends GenericDataListener {	
    	@Override
    	public void onChatChange(Chat chat) {

            ClientLog.i(LOG_TAG, "onChatChange");

            // The visible spinner marks that a download was pending at the last draw. When the
            // file has arrived, updateViews hides the spinner, so later chat changes do not redraw
            // again.
            if (
                mChatMessageFile.isFileDownloaded() && mProgressBar.getVisibility() == View.VISIBLE) {

                ClientLog.d(LOG_TAG, "file download complete: key=" + mChatMessageFile.getKey() + " size=" + mChatMessageFile.getFileName() + "/" + mChatMessageFile.getFileSize());

                if (ChatImageFragment.this.getActivity() != null) {

                    // The redraw is posted to the UI thread because views may only be changed
                    // there.
                    ChatImageFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                        }
                    });
                }
            }

        }

    	@Override
    	public void onChatElementChange(Chat chat, ChatMessage chatMessage) {
          // A change to any message is handled the same way as a change to the whole chat.
          onChatChange(chat);
    	}

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClientLog.i(LOG_TAG, "onActivityResult: dismiss image fragment");
        // Closes the image on return from the viewer, whatever the result code.
        dismiss();
    }

    /**
     * Pops the top back-stack entry. It does nothing once the fragment is detached from its
     * activity.
     */
    private void dismiss() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

}
