/*
 * Binds grouped call-log entries to rows of a RecyclerView, with selection, swipe dismissal, drag
 * moves and a single expanded row whose index is kept in mExpandedPosition (-1 for none). Row
 * clicks toggle that expansion, report collapse, expand and click events to the ClickListener, and
 * rebind the affected rows; the expanded row also reports onExpandedItemBound each time it is
 * bound. Dismiss and move callbacks shift the stored index so it keeps pointing at the same entry,
 * and replacing the list clears it first. collapseExpanded reuses the click path by clicking the
 * expanded row's view.
 */
package quatezo.android.recents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogAcd;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.ui.ItemTouchHelperAdapter;
import quatezo.android.ui.RecyclerViewSelectableAdapter;
import quatezo.android.util.Utilities;

public class CallLogRecyclerViewAdapter extends RecyclerViewSelectableAdapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter
{
    private static final String LOG_TAG = CallLogRecyclerViewAdapter.class.getSimpleName();
    public static final int VIEW_ID = 5329;

    /**
     * Backing list, held by reference: dismissals and moves change it in place.
     */
    private List< GroupedCallLog > mListItems;
    private ItemViewHolder.ClickListener mClickListener;
    private RecyclerView mRecyclerView;

    /**
     * Adapter position of the one expanded row, or -1 when none; it is an index into mListItems,
     * so every list change must adjust or reset it.
     */
    private int mExpandedPosition;

    CallLogRecyclerViewAdapter( List< GroupedCallLog > listItems, ItemViewHolder.ClickListener clickListener )
    {
        mListItems = listItems;
        mClickListener = clickListener;
        mExpandedPosition = -1;
    }

    @Override
    public void onAttachedToRecyclerView( RecyclerView recyclerView )
    {
        super.onAttachedToRecyclerView( recyclerView );
        // Kept so collapseExpanded can look up the view holder currently showing the expanded
        // position.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onItemDismiss( int position )
    {
        // After removal the indices above shift down by one, so the expanded index follows its
        // entry: with row 5 expanded, dismissing row 2 makes it 4, and dismissing row 5 itself
        // clears expansion.
        mListItems.remove( position );
        if ( mExpandedPosition == position )
            mExpandedPosition = -1;
        else if ( position < mExpandedPosition )
            mExpandedPosition--;
        notifyItemRemoved( position );
    }

    @Override
    public void onItemDropped( int firstPosition, int secondPosition )
    {
    }

    @Override
    public boolean onItemMove( int fromPosition, int toPosition )
    {
        // Swapping two entries swaps their indices too, so the expanded index moves with its
        // entry: with row 3 expanded, moving 3 to 4 yields 4, and moving 4 to 3 also yields 4.
        Collections.swap( mListItems, fromPosition, toPosition );
        if ( mExpandedPosition == fromPosition )
            mExpandedPosition = toPosition;
        else if ( mExpandedPosition == toPosition )
            mExpandedPosition = fromPosition;
        notifyItemMoved( fromPosition, toPosition );
        return true;
    }

    protected void setExpandedPosition( int pos )
    {
        mExpandedPosition = pos;
    }

    private int getExpandedPosition()
    {
        return mExpandedPosition;
    }

    private RecyclerView getRecyclerView()
    {
        return mRecyclerView;
    }

    @Override
    public int getItemCount()
    {
        return mListItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        ClientLog.v( LOG_TAG, "onCreateViewHolder" );
        // Every row uses the same call-log layout and holder type; viewType is not consulted.
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.calllog_item, parent, false );
        return new ItemViewHolder( view, mClickListener, this );
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, final int position )
    {
        ClientLog.v( LOG_TAG, "onBindViewHolder pos=" + position );

        final ItemViewHolder item = (ItemViewHolder) holder;

        // A position beyond the list is logged and skipped, leaving the holder showing whatever it
        // last bound.
        if ( mListItems.size() <= position )
        {
            ClientLog.e( LOG_TAG, "onBindViewHolder at invalid position " + position );
            return;
        }
        final GroupedCallLog groupedCallLog = mListItems.get( position );
        // The holder keeps the bound group so its click handlers read the current entry when they
        // fire, not one captured at an earlier bind.
        item.groupedCallLog = groupedCallLog;

        final Contact contact = groupedCallLog.contact;

        // get first call log of the group
        final CallLog callLog = groupedCallLog.getFirstCallLog();

        // A call-queue entry is one whose first call log is a CallLogAcd; only those show the
        // queue symbol.
        boolean isCallQueue = callLog != null && (callLog instanceof CallLogAcd);

        if ( callLog != null )
        {
            final UmsMessage ums = callLog.getUmsMessage();

            // The name falls back from the contact's full name to the call party name, then the
            // party number, then the dialed number if still empty; a group of 3 entries gets "
            // (3)" appended.
            String name;
            if ( contact != null )
                name = contact.getFullName();
            else if ( !callLog.callPartyName.isEmpty() )
                name = callLog.callPartyName;
            else
                name = callLog.callPartyNumber;
            if ( name.isEmpty() )
                name = callLog.callPartyDialNumber;

            if ( groupedCallLog.isGrouped() )
            {
                name += " (" + groupedCallLog.size() + ")";
            }

            // Holders are recycled, so each indicator is reset here and shown again only when this
            // entry needs it.
            item.mRecSymbol.setVisibility(View.GONE);
            if(ums != null && ums.isRecording())
                item.mRecSymbol.setVisibility(View.VISIBLE);

            item.mCqSymbol.setVisibility(isCallQueue ? View.VISIBLE : View.GONE);

            item.mDirectionImageView.setImageDrawable( callLog.getDrawable() );
            item.mDirectionGroupImageView.setVisibility(View.GONE);
            item.mNameTextView.setText( name );

            int color;
            if ( AppUtility.getTheme() == R.style.darkStyle )
                color = R.color.lighter_grey;
            else
                color = R.color.text_black;

            // Later assignments win: a local call is blue even if unseen, an unseen one is red,
            // otherwise the theme's default text colour is used.
            if ( !groupedCallLog.isSeen() )
                color = R.color.unseen_entry_red;
            if ( callLog.isLocal() )
                color = R.color.app_blue;

            item.mNameTextView.setTextColor( ContextCompat.getColor( MobileClientApp.getInstance(), color ) );

            // The second line starts as the group's description text and is replaced by the
            // matched contact's label for the call party number when the contact has that number.
            String number = MobileClientApp.getInstance().getString( groupedCallLog.getDescriptionId() );
            if ( contact != null )
            {
                PhoneNumber phoneNumber = contact.getPhoneNumber( callLog.callPartyNumber );

                if ( phoneNumber != null )
                    number = phoneNumber.getLanguageString();
                else
                    ClientLog.e( LOG_TAG, "onBindViewHolder: no number for matched contact: number=" + number + " contact=" + contact.getFullName() );
            }

            // Extra call info is only appended for a single-entry group; the call-queue names from
            // the UMS message and from the queue-id lookup are each appended when present.
            if ( groupedCallLog.size() == 1 && callLog.hasAdditionalCallInfo() )
                number += " " + callLog.getAdditionalCallInfoLanguageString();
            if ( ums != null )
            {
                String queueName = ums.getCallQueueName();
                if ( !queueName.isEmpty() )
                    number += " via call queue " + queueName;
            }
            if ( callLog instanceof CallLogAcd )
            {
                CallLogAcd callQueue = (CallLogAcd) callLog;
                CallQueue queue = Data.getCallQueues().getByQueueId( callQueue.queueId );
                if ( queue != null )
                    number += " via " + queue.getName();
            }
            item.mNumberTextView.setText( number );
            item.mDateTimeTextView.setText( Utilities.getShortTimeOrDate( callLog.callStart ) );
            // Reset the avatar to the default image and hide the initials, since a recycled holder
            // may still show a previous contact's.
            item.mImageView.setImageResource( R.drawable.user_profile_image );
            item.mInitialsTextView.setVisibility( View.GONE );

            ClientLog.i( LOG_TAG, "onBindView: contact=" + (contact != null?contact.getFullName():"null") );

            if ( contact != null )
            {
                // A picture is used only for non-local contacts that have one while user pictures
                // are enabled; every other matched contact gets its initials on a coloured
                // background.
                if ( UserInfo.showUserPictures() && !contact.isLocal() && contact.hasPicture() )
                {
                    item.mImageView.setImageBitmap( contact.getImageBitmap() );

                    // trigger pal contact picture download if outdated
                    if ( AppUtility.canSendPalRequests() && !contact.isPictureUpToDate() )
                    {
                        new ContactsRecyclerViewAdapter.DownloadImageAsyncTask( contact ).execute();
                    }
                }
                else
                {
                    item.mInitialsTextView.setVisibility( View.VISIBLE );
                    item.mInitialsTextView.setText( contact.getInitials() );
                    item.mInitialsTextView.setBackgroundResource( contact.getInititialsBackgroundResource() );
                }
            }
            else
            {
                // Without a contact the default image stays, except for meeting calls, which get
                // the meeting icon.
                if ( callLog.isMeeting() )
                {
                    item.mImageView.setImageResource( R.drawable.meeting_permanent );
                }
            }

            // Presence is looked up by the contact's user id, or by null when no contact matched.
            ContactsUtility.updatePresenceViews( contact != null ? contact.userId : null, true, true, null, null, item.mPresenceStatusView, null, null );

            int visibility;

            // Selection uses INVISIBLE rather than GONE, so the overlay keeps its space in the
            // layout.
            boolean selected = isSelected( position );
            visibility = selected ? View.VISIBLE : View.INVISIBLE;
            item.mSelectedView.setVisibility( visibility );

            // The call button is hidden here but still gets a handler that dials the first call's
            // party number, or shows a toast when that number is empty.
            item.mCallButtonImageView.setVisibility( View.GONE );
            item.mCallButtonImageView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // get first call log of the group
                    String callPartyNumber = item.groupedCallLog.getFirstCallLog().callPartyNumber;
                    if ( callPartyNumber.length() == 0 )
                    {
                        Utilities.showToast(R.string.calllog_unknown_number );
                        return;
                    }
                    ModuleManager.getModuleManager().getDialerInterface().placeCall( callPartyNumber, false );
                }
            } );

            // Expansion is driven only by mExpandedPosition, so a rebind after notifyItemChanged
            // redraws the row in its new state.
            boolean expand = position == mExpandedPosition;

            ClientLog.v( LOG_TAG, "onBindViewHolder pos=" + position + " expandedPos=" + mExpandedPosition );

            visibility = expand ? View.VISIBLE : View.INVISIBLE;
            item.mExpandedView.setVisibility( visibility );
            item.mView.setActivated( expand );

            if ( expand )
                item.mView.setBackgroundColor( MobileClientApp.getInstance().getResources().getColor( R.color.light_grey_transparent ) );
            else
                item.mView.setBackgroundResource( 0 );

            // The listener can fill the expanded view each time the expanded row is bound, for
            // example after scrolling back to it.
            if ( expand )
            {
                if ( mClickListener != null )
                    mClickListener.onExpandedItemBound( item.mExpandedView, position );
            }

            visibility = expand ? View.VISIBLE : View.GONE;
            item.mHeaderLayout.setVisibility( visibility );

            // hide buttons for anonymous calls
            visibility = expand && !groupedCallLog.getFirstCallLog().isAnonymous() ? View.VISIBLE : View.GONE;
            item.mButtonLayout.setVisibility( visibility );

            // The UMS audio and fax layouts are only forced hidden when collapsed; in the expanded
            // state they are left as they are.
            if ( !expand )
            {
                item.mUmsAudioLayout.setVisibility( View.GONE );
                item.mUmsFaxLayout.setVisibility( View.GONE );
            }

            // Clicking collapses any expanded row first; clicking the expanded row itself only
            // collapses it, clicking another row moves the expansion there. The position is read
            // from the holder at click time.
            item.mView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // NO_POSITION means the holder no longer maps to an item, for example while
                    // its row is being removed, so the click is dropped.
                    int clickedPos = item.getAdapterPosition();
                    if ( clickedPos == RecyclerView.NO_POSITION )
                        return;
                    int expanded_pos = getExpandedPosition();
                    ClientLog.i( LOG_TAG, "onClick expanded_pos=" + expanded_pos );

                    if ( expanded_pos != -1 )
                    {
                        if ( mClickListener != null )
                            mClickListener.onItemCollapsed( v, expanded_pos );
                        setExpandedPosition( -1 );
                        // The old row is rebound so it redraws collapsed from the cleared index.
                        notifyItemChanged( expanded_pos );
                    }

                    if ( expanded_pos != clickedPos )
                    {
                        ClientLog.i( LOG_TAG, "onClick: add expanded view" );
                        // The expanded view is made visible at once, before the rebind triggered
                        // below redraws the row from the new index.
                        item.mExpandedView.setVisibility( View.VISIBLE );

                        if ( mClickListener != null )
                        {
                            mClickListener.onItemExpanded( item.mExpandedView, clickedPos );
                        }
                        setExpandedPosition( clickedPos );
                        notifyItemChanged( clickedPos );
                    }

                    // onItemClicked fires on every handled click, after the expansion state has
                    // been updated.
                    if ( mClickListener != null )
                        mClickListener.onItemClicked( clickedPos );
                }
            } );

        }
        else
            ClientLog.e( LOG_TAG, "no callLog for groupedCallLog" );

    }

    /**
     * Collapses by clicking the expanded row's view, which runs the row click handler; if that row
     * has no attached holder, for example when it has scrolled off screen, nothing happens and the
     * index stays set.
     */
    void collapseExpanded()
    {
        if ( mExpandedPosition == -1 )
            return;

        RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition( mExpandedPosition );
        if ( holder != null )
        {
            View view = holder.itemView;
            view.performClick();
        }
    }

    void setListItems(List< GroupedCallLog > listItems)
    {
        ClientLog.d( LOG_TAG, "setListItems" );
        // The expansion is cleared and its row rebound before the swap, since the stored index
        // would otherwise point into the new list.
        if ( mExpandedPosition != -1 )
        {
            int p = mExpandedPosition;
            mExpandedPosition = -1;
            notifyItemChanged( p );
        }
        mListItems = listItems;
        notifyDataSetChanged();
    }

    /**
     * Row holder: looks up its views once, keeps the bound group for click handlers, and forwards
     * long clicks to the listener.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener
    {
        final View mView;
        final View mSelectedView;
        final LinearLayout mExpandedView;
        final ImageView mImageView;
        final TextView mNameTextView;
        final TextView mInitialsTextView;
        final TextView mNumberTextView;
        final TextView mDateTimeTextView;
        final ImageView mDirectionImageView;
        final ImageView mDirectionGroupImageView;
        final View mPresenceStatusView;
        final ImageView mCallButtonImageView;
        final View mHeaderLayout;
        final View mUmsAudioLayout;
        final View mUmsFaxLayout;
        final View mButtonLayout;
        final View mRecSymbol;
        final View mCqSymbol;

        public String bookId;
        public Contact contact;
        GroupedCallLog groupedCallLog;

        ContactsRecyclerViewAdapter.UpdateImageAsyncTask loadImageTask;
        private CallLogRecyclerViewAdapter mAdapter;

        private ClickListener listener;

        ItemViewHolder( View itemView, ClickListener listener, CallLogRecyclerViewAdapter adapter )
        {
            super( itemView );

            this.listener = listener;
            this.mAdapter = adapter;

            this.loadImageTask = null;

            itemView.setOnLongClickListener( this );
            mView = itemView;

            mSelectedView = itemView.findViewById( R.id.selected_overlay );
            mExpandedView = (LinearLayout) itemView.findViewById( R.id.expanded_view );
            mImageView = (ImageView) itemView.findViewById( R.id.contactListImage );
            mNameTextView = (TextView) itemView.findViewById( R.id.name );
            mInitialsTextView = (TextView) itemView.findViewById( R.id.contactInitials );
            mNumberTextView = (TextView) itemView.findViewById( R.id.number );
            mDateTimeTextView = (TextView) itemView.findViewById( R.id.date_time );
            mDirectionImageView = (ImageView) itemView.findViewById( R.id.direction_image );
            mDirectionGroupImageView = (ImageView) itemView.findViewById( R.id.direction_group_image );
            mPresenceStatusView = itemView.findViewById( R.id.presence_status );
            mCallButtonImageView = (ImageView) itemView.findViewById( R.id.callButton );

            mHeaderLayout = itemView.findViewById( R.id.header_layout );
            mUmsAudioLayout = itemView.findViewById( R.id.ums_audio_layout );
            mUmsFaxLayout = itemView.findViewById( R.id.ums_fax_layout );
            mButtonLayout = itemView.findViewById( R.id.button_layout );
            mRecSymbol = itemView.findViewById( R.id.rec_symbol );
            mCqSymbol = itemView.findViewById( R.id.cq_symbol );
            this.contact = null;
            this.groupedCallLog = null;
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + mNameTextView.getText();
        }

        @Override
        public boolean onLongClick( View view )
        {
            if ( listener != null )
            {
                // A long click is consumed only if the listener says so; without a listener false
                // is returned, so it is not consumed.
                return listener.onItemLongClicked( getAdapterPosition() );
            }
            return false;
        }

        /**
         * Per click, the callbacks arrive in order: onItemCollapsed for the previously expanded
         * row, onItemExpanded for the newly expanded one, then onItemClicked; onExpandedItemBound
         * comes from binding.
         */
        public interface ClickListener
        {
            void onItemClicked( int position );

            boolean onItemLongClicked( int position );

            void onItemExpanded( View view, int position );

            void onExpandedItemBound( View view, int position );

            void onItemCollapsed( View view, int position );
        }

    }

}
