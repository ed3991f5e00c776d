/*
 * Binds a list of Contact objects to RecyclerView rows or grid cells, picks the item layout from
 * the options, and fills in the name, title, initials, picture, source and favourite icons,
 * presence, and optional call and drag controls. Pictures come through UpdateImageAsyncTask, which
 * either reads a local address-book photo from the contacts provider or queues a server request.
 * The bitmap is applied on the main thread only if the view is still tagged with the same contact.
 * The adapter works on the caller's list directly, so swipe and drag callbacks remove or reorder
 * entries in that list. A row click either opens the fragment's detail view for the contact's
 * bookId or goes to a listener supplied from outside.
 */
package quatezo.android.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.Utility;
import quatezo.android.ui.ItemTouchHelperAdapter;
import quatezo.android.ui.RecyclerViewFastScroller;
import quatezo.android.ui.RecyclerViewFragment;

public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewFastScroller.SectionedAdapter, ItemTouchHelperAdapter
{
    private static final String LOG_TAG = ContactsRecyclerViewAdapter.class.getSimpleName();

    /**
     * The same list object the constructor or setListItems received, with no copy made, so
     * removals and swaps here also change the caller's list.
     */
    private List<Contact> mListItems;
    /**
     * Supplies the layout type, the sorted-name flag and the flags that show or hide the local,
     * ldap, favourite and call controls during binding.
     */
    private GenericListViewOptions mOptions;
    /**
     * Receives detail-view requests from row clicks and is told to enable long-press dragging
     * while drag mode is on.
     */
    private RecyclerViewFragment mFragment;
    private RecyclerView mRecyclerView;
    private String mFilter;
    private boolean mDragAndDropMode;
    /**
     * When non-null, this replaces the default row click that opens the contact detail view.
     */
    private View.OnClickListener mItemOnClickListener;

    public View.OnClickListener getItemOnClickListener()
    {
        return mItemOnClickListener;
    }

    public void setItemOnClickListener(View.OnClickListener itemOnClickListener)
    {
        this.mItemOnClickListener = itemOnClickListener;
    }

    /**
     * Sends a presence query for the given user ids to the PAL service, off the main thread, with
     * a fresh listener; the integer result is always 0.
     */
    public static class QueryPresenceAsyncTask extends AsyncTask<Integer, Void, Integer>
    {
        List<String> mUserList;

        public QueryPresenceAsyncTask(List<String> userList)
        {
            mUserList = userList;
        }

        protected Integer doInBackground(Integer... dummy)
        {
            MobileClientApp.sPalService.palQueryUsersPresence(mUserList, new PalServiceListener());
            return 0;
        }
    }

    /**
     * Queues a picture download for the contact's bookId when PAL requests can be sent and the
     * stored picture is not up to date. It returns -1 when a request was queued and 0 otherwise;
     * there is no onPostExecute here to act on it.
     */
    public static class DownloadImageAsyncTask extends AsyncTask<Integer, Void, Integer>
    {
        Contact mContact;

        public DownloadImageAsyncTask(Contact contact)
        {
            mContact = contact;
        }

        protected Integer doInBackground(Integer... dummy)
        {
            // Fetch image if contact on PAL.
            if (AppUtility.canSendPalRequests() && !mContact.isPictureUpToDate())
            {
                Data.getContactImageStore().queueImageRequest(mContact.bookId);
                return -1;
            }

            return 0;
        }
    }

    public static class UpdateImageAsyncTask extends AsyncTask<Integer, Void, Integer>
    {
        Contact mContact;
        ImageView mImageView;
        Bitmap    mBitmap;

        /**
         * The tag is set here, on the calling (main) thread, before the background work starts. If
         * the holder is rebound to another contact, the newer binding overwrites it and this
         * task's result is dropped.
         */
        public UpdateImageAsyncTask(Contact contact, ImageView imageView)
        {
            mContact = contact;
            mImageView = imageView;
            mImageView.setTag(R.id.contactListImage, contact);
            mBitmap = null;
        }

        /**
         * Produces mBitmap in one of three ways: reading a local provider photo, taking the bitmap
         * already held by the contact, or leaving it null after queueing a server request. The
         * returned integer is ignored by onPostExecute, which decides only by whether mBitmap is
         * set.
         */
        protected Integer doInBackground(Integer... dummy)
        {
            // The local path runs only while pictureId still holds the "toBeDefined" marker. Once
            // the photo is found it becomes "hasLocalPicture", or "" when there is none, so later
            // binds skip the provider query.
            if (mContact.isLocal() && (mContact.pictureId != null) && (mContact.pictureId.equals("toBeDefined")))
            {
                // Retrieve local contacts picture.
                Uri imgUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(mContact.bookId.replace("_L_", ""))), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                // Example: a bookId of "_L_42" has "_L_" stripped to "42", giving the contact URI
                // with id 42 plus the photo directory. The bookId must therefore be "_L_" followed
                // by digits. The query asks only for the PHOTO column, read below as column 0.
                Cursor cursor = Data.getContentResolver().query(imgUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            byte[] data = cursor.getBlob(0);
                            // A row with a null blob leaves pictureId at "toBeDefined", so the
                            // provider is queried again on the next bind.
                            if (data != null)
                            {
                                // Storing the bytes on the contact lets getImageBitmap return them
                                // on later binds without another provider query.
                                mContact.addImage(data);  // Add this image to the contact object for later retrieval.
                                mContact.pictureId = "hasLocalPicture";

                                // Determine the bitmap for the image view.
                                mBitmap = mContact.getImageBitmap();
                            }
                        }
                        else
                        {
                            // No contact picture.
                            mContact.pictureId = "";
                        }
                    }
                    catch (Exception e)
                    {
                        ClientLog.e(LOG_TAG, "Fetch contacts photo exception * : " + e.getMessage());
                    }
                    finally
                    {
                        // Closed in finally so the cursor is released even when reading the blob
                        // or decoding the bitmap throws.
                        cursor.close();
                    }
                }
                else
                {
                    // Can't access the contact picture.
                    mContact.pictureId = "";
                }
            }
            else
            {
                // Get image from PAL server if contact on PAL.
                if (!mContact.isPictureUpToDate() && AppUtility.canSendPalRequests())
                {

                    Data.getContactImageStore().queueImageRequest(mContact.bookId);
                }
                else
                {
                    // Up to date, or no way to reach the server: whatever bitmap the contact
                    // already holds is used, possibly null.
                    mBitmap = mContact.getImageBitmap();
                    return 0;
                }
            }

            return -1;
        }

        /**
         * Runs on the main thread, so this is where the view may be touched. The task keeps the
         * ImageView it was given; if the holder was recycled for another contact while the task
         * ran, a later task has tagged the view with its contact and this bitmap is not applied.
         */
        protected void onPostExecute(final Integer num)
        {
            // Compares by reference against the keyed tag, so only the latest contact bound to
            // this view can place its picture there.
            if ( mBitmap != null && mImageView.getTag(R.id.contactListImage) == mContact )
            {
                mImageView.setImageBitmap(mBitmap);
            }
        }
    }

    public ContactsRecyclerViewAdapter(Context context, List<Contact> items, GenericListViewOptions options, RecyclerViewFragment fragment)
    {
        mListItems = items;
        mOptions = options;
        mFragment = fragment;
        mFilter = "";
        mDragAndDropMode = false;
    }

    public List<Contact> getListItems()
    {
        return mListItems;
    }

    @Override
    public int getItemCount()
    {
        return mListItems.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onItemDismiss(int position)
    {
        mListItems.remove(position);
        this.notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        Collections.swap(mListItems, fromPosition, toPosition);
        this.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDropped(int fromPosition, int toPosition)
    {
        // This has no function for this purpose.
    }

    public void setFilter(String filter)
    {
        mFilter = filter;
    }

    /**
     * Gives the fast scroller the upper-cased first letter of the contact at the position, or an
     * empty label for a null entry.
     */
    @Override
    public String getSectionName(int position)
    {
        Contact contact = mListItems.get(position);

        if (contact == null)
            return "";
        else
            return contact.getFirstLetter().toUpperCase();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ClientLog.v( LOG_TAG, "MAWI onCreateViewHolder " );

        int listLayout = R.layout.contactlist_item;

        // Layout types 1, 2 and 3 pick the large, small and xxl grid cells; any other value keeps
        // the list row. The viewType argument is not used, so all holders share the layout chosen
        // from the current options.
        switch ( mOptions.layoutType )
        {
            case 1:
                listLayout = R.layout.contactgrid_large_item;
                break;

            case 2:
                listLayout = R.layout.contactgrid_small_item;
                break;

            case 3:
                listLayout = R.layout.contactgrid_xxl_item;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate( listLayout, parent, false);

        return new ItemViewHolder( view );
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, int position)
    {
        ClientLog.v( LOG_TAG, "MAWI onBindViewHolder " + position );

        // cast holder to own view holder
        final ItemViewHolder item = (ItemViewHolder) holder;

        if ( mListItems.size() < position)
        {
            return ;
        }

        // The holder keeps the contact so that the click and call listeners below read it when
        // clicked, not when bound, and a recycled holder acts on its newest contact.
        item.contact = mListItems.get(position);

        // Set full name
        if (mOptions.useSortedNames)
        {
            item.mNameTextView.setText(Html.fromHtml(item.contact.getFullNameWithSortingHTML()));
        }
        else
        {
            item.mNameTextView.setText(item.contact.getFullName());
        }

        // Set company or job title.
        if ( item.mTitleTextView != null )
        {
            String nameTitle = item.contact.getCompanyOrJobTitle();

            if (!nameTitle.isEmpty())
            {
                item.mTitleTextView.setVisibility(View.VISIBLE);
                item.mTitleTextView.setText(nameTitle);
            }
            else
            {
                item.mTitleTextView.setVisibility(View.GONE);
            }
        }

        item.mInitialsTextView.setVisibility(View.VISIBLE);
        item.mInitialsTextView.setText(item.contact.getInitials());
        item.mInitialsTextView.setBackgroundResource(item.contact.getInititialsBackgroundResource());

        // Load the contact image asynchronously.
        if (item.contact.hasPicture() && UserInfo.showUserPictures())
        {
            // Remove placeholder image.
            item.mInitialsTextView.setVisibility( View.GONE );
            // The placeholder is shown right away so a recycled view does not keep the previous
            // contact's picture while the task runs.
            item.mImageView.setImageResource( R.drawable.user_profile_image );

            // Set contact image.
            new UpdateImageAsyncTask( item.contact,  item.mImageView).execute();
        }
        else
        {
            // No picture.
            item.mImageView.setTag( R.id.contactListImage, item.contact );
            item.mImageView.setImageResource( R.drawable.user_profile_image );
            // Replaces the placeholder with a bitmap drawn from the initials text view, so both
            // branches end up showing an image.
            item.mImageView.setImageBitmap(Utility.getBitmapFromTextView( item.mInitialsTextView, 160, 200, 22 ));
        }

        // Init local and ldap icons.
        item.mLocalImageView.setVisibility((item.contact.isLocal() && mOptions.showLocalImage) ? ImageView.VISIBLE : ImageView.INVISIBLE);
        item.mLdapImageView.setVisibility( (item.contact.isLdap() && mOptions.showLdapImage) ? ImageView.VISIBLE : ImageView.INVISIBLE);

        // Init favorite icon.
        item.mFavImageView.setVisibility((item.contact.isFavorite() && mOptions.showFavoritesImage) ? ImageView.VISIBLE : ImageView.INVISIBLE);

        // Init call button.
        if( item.mCallButtonLayout != null )
        {
            if ( mOptions.hasCallButton )
            {
                item.mCallButtonLayout.setVisibility(View.VISIBLE);
                item.mCallButtonView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Place call.
                        ModuleManager.getModuleManager().getDialerInterface().placeCall( item.contact.getDefaultNumber(), false);
                    }
                });
            }
            else
            {
                item.mCallButtonLayout.setVisibility( View.GONE );
            }
        }

        // Init drag button.
        if( item.mDragButtonLayout != null )
        {
            if ( mDragAndDropMode )
            {
                item.mDragButtonLayout.setVisibility(View.VISIBLE);
                // Drag mode both reveals the handle and turns on long-press dragging in the
                // fragment.
                mFragment.setLongPressDragEnabled( true );
            }
            else
            {
                item.mDragButtonLayout.setVisibility( View.GONE );
            }
        }

        // Set the presence status and text.
        ContactsUtility.updatePresenceViews(item.contact.userId, true, true,
                item.mPresenceTextView, item.mPresenceImageView,
                item.mPresenceStatusView, item.mPresenceLayout,
                null);

        // Reads the text back from the view, so an HTML-formatted sorted name is announced as
        // plain text.
        item.itemView.setContentDescription(item.mNameTextView.getText().toString());
        // The item view's tag holds the image view, and the image view's untagged slot holds the
        // contact. A listener given only the item view can reach the contact through two getTag
        // calls; this does not touch the keyed tag used by the image tasks.
        item.itemView.setTag(item.mImageView);
        ((ImageView)item.itemView.getTag()).setTag(item.contact);
        // Set the callback for showing contact detail.
        if (mItemOnClickListener == null)
        {
            item.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle args = new Bundle();
                    args.putString("bookId", item.contact.bookId);
                    mFragment.openDetailView(args);
                }
              });
        }
        else
        {
            item.itemView.setOnClickListener(mItemOnClickListener);
        }
    }

    /**
     * The list is cast without checking its elements, and no change is notified here, so the
     * caller must notify the adapter after swapping lists.
     */
    public void setListItems(List<? extends Object> list)
    {
        @SuppressWarnings("unchecked")
        List<Contact> contactList = (List<Contact>) list;
        mListItems = contactList;
    }

    /**
     * Scans in order and returns the index of the first contact whose userId equals the argument,
     * or -1 if none matches. Each contact scanned must have a non-null userId, since equals is
     * called on it.
     */
    public int getPosition( String userId )
    {
        for (int i = 0; i < mListItems.size(); i++)
        {
            if ( mListItems.get(i).userId.equals(userId) )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Display or hide the move handles.
     */
    public void setDragAndDropMode(boolean value)
    {
        ClientLog.i(LOG_TAG, "setDragAndDropMode " + value + " " + this);

        mDragAndDropMode = value;
        // Every visible row is rebound so each one shows or hides its drag handle and, when on,
        // re-enables long-press dragging.
        notifyDataSetChanged();
    }

    /**
     * Support method for adapter.
     */
    public void clearListItems()
    {
        // Empties the shared list itself, so the caller's list is cleared too. No change
        // notification is sent.
        mListItems.clear();
    }

    public int getListItemNumber()
    {
        return mListItems.size();
    }

    /**
     * Builds "prefix <b>word</b>", or only "<b>word</b>" when the prefix is empty. The word is not
     * escaped.
     */
    private String getBoldDisplay(String prefix, String word)
    {
        String resultString = "";

        resultString = ((prefix.length() > 0) ? prefix + " " : "");

        resultString += "<b>" + word + "</b>";

        return resultString;
    }

    /**
     * Looks up every child view once per inflated item. An id absent from the chosen layout leaves
     * its field null, and binding checks for null only on the title, call button and drag button
     * views.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public Contact contact;
        final ImageView mImageView;
        final TextView mNameTextView;
        final TextView mTitleTextView;
        final TextView mNumberTextView;
        final TextView mNumberTypeTextView;
        final TextView mInitialsTextView;
        final ImageView mPresenceImageView;
        final View mPresenceStatusView;
        final TextView mPresenceTextView;
        final ImageView mLocalImageView;
        final ImageView mLdapImageView;
        final ImageView mFavImageView;
        final View mPresenceLayout;
        final View mCallButtonLayout;
        final ImageView mCallButtonView;
        final View mDragButtonLayout;
        final ImageView mDragButtonView;

        ItemViewHolder(View view)
        {
            super(view);

            mImageView = (ImageView) view.findViewById(R.id.contactListImage);
            mNameTextView = (TextView) view.findViewById(R.id.name);
            mTitleTextView = (TextView) view.findViewById(R.id.name_title);
            mNumberTextView = (TextView) view.findViewById(R.id.number);
            mNumberTypeTextView = (TextView) view.findViewById(R.id.number_type);
            mInitialsTextView = (TextView) view.findViewById(R.id.contactInitials);
            mPresenceImageView = (ImageView) view.findViewById(R.id.presence_image);
            mPresenceStatusView = view.findViewById(R.id.presence_status);
            mPresenceTextView = (TextView) view.findViewById(R.id.presence_text);
            mLocalImageView = (ImageView) view.findViewById(R.id.local_contact_image);
            mLdapImageView = (ImageView) view.findViewById(R.id.ldap_contact_image);
            mFavImageView = (ImageView) view.findViewById(R.id.favorite_image);
            mPresenceLayout = view.findViewById(R.id.presence_layout);
            mCallButtonLayout = view.findViewById(R.id.callButtonLayout);
            mCallButtonView = (ImageView) view.findViewById(R.id.callButton);
            mDragButtonLayout = view.findViewById(R.id.dragButtonLayout);
            mDragButtonView = (ImageView) view.findViewById(R.id.dragButton);
        }

        public String toString()
        {
            return super.toString() + " '" + mNameTextView.getText();
        }
    }
}
