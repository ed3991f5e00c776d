/*
 * Shows a searchable, letter-indexed list of address book contacts or chats, used either to tick
 * contacts for the favorites group, a contact group or a dashboard, or to pick one partner and
 * open a chat with them. onCreate turns the fragment arguments into mode flags and builds the rows
 * through setupItemList, which runs again on every change to the search text. The ticked book ids
 * are kept in mSelectedHash so that ticks survive each rebuild. In chat mode a tap opens the chat;
 * otherwise a tap toggles a row, and the add button later walks every row to write favorites,
 * group membership or dashboard entries. Every exit goes through dismiss, which closes the popup
 * or finishes the activity.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Dashboard;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.MucChat;
import quatezo.android.home.DashboardItemContact;
import quatezo.android.im.ChatRoomDialog;
import quatezo.android.im.ChatSubscription;
import quatezo.android.util.Utilities;

/**
 * The Contacts select list fragment contains a list with the user's address book contacts.
 * <p>
 * The implementation contains an specific interface to add contacts to the favorites group.
 * Furthermore it also can be used to add contacts to contact groups or to a dashboard.
 * </p><p>
 * A call to group or individual chat indicates the calling activity and shows a restricted
 * list of chat able contacts or group chats accordingly.
 * </p>
 */
public class ContactsSelectFragment extends ListFragment
{
    /**
     * Arguments:
     * ARG_IS_POPUP: true if true than perform a PopupContainer#dismissPopup() else activity#finish()
     */
    public static final String ARG_IS_POPUP = "isPopup";

    /**
     * Arguments:
     * ARG_IS_CHAT: true if true chat contact list else select contacts list
     */
    public static final String ARG_IS_CHAT = "isChat";

    /**
     * Arguments:
     * ARG_IS_GROUP_CHAT: if true show the chat room button and list the group chats
     */
    public static final String ARG_IS_GROUPCHAT = "isGroupChat";

    /**
     * Arguments:
     * ARG_ATTACHMENTS: if chat, an optional list of attachments to send to the selected contact
     *
     */
    public static final String ARG_ATTACHMENTS = "attachments";

    /**
     * Arguments:
     * ARG_ATTACHMENT_TYPES: if chat, an optional list of mimetypes for the attachments ARG_ATTACHMENTS
     *
     */
    public static final String ARG_ATTACHMENT_TYPES = "attachmentTypes";

    /**
     * One list row. bookId keys the selection set and the address book lookups, jabberId keys the
     * chat lookups, lastName drives the fast-scroll sections, and isChecked is the only field that
     * changes after the row is built.
     */
    public class ListViewItem
    {
        public final String bookId, jabberId, lastName;
        final Spanned fullName;
        public boolean isChecked;

        ListViewItem( String bookId, String jabberId, String lastName, Spanned fullName )
        {
            this.bookId = bookId;
            this.jabberId = jabberId;
            this.lastName = lastName;
            this.fullName = fullName;
            isChecked = false;
        }
    }

    private static final String LOG_TAG = ContactsSelectFragment.class.getSimpleName();

    /**
     * Each flag keeps its default when the matching argument is absent.
     */
    private boolean mIsPopup = false;
    private boolean mIsChat = false;
    private boolean mIsGroupChat = false;
    /**
     * Set only when the named contact group is actually found, so an unknown name falls back to
     * favorites mode.
     */
    private boolean mIsContactGroup = false;
    private String mDashboardName; // dash board
    /**
     * Rebuilt together with mItems on every setupItemList call, so its sections always match the
     * current rows.
     */
    private ArrayAdapter mAdapter;
    /**
     * Current filtered rows in display order. List positions from clicks index straight into this
     * list because the adapter wraps the same instance.
     */
    private List<ListViewItem> mItems;
    /**
     * Book ids ticked by the user. Rows are rebuilt from scratch on each search, so this set is
     * what carries their ticks over.
     */
    private HashSet<String> mSelectedHash;
    private String mSearchQuery;
    private SearchView mSearchView;
    private Button mAddButton;
    /**
     * Number of rows the user has ticked in this view. In contact-group mode the save handler also
     * raises it once for each membership change.
     */
    private int mCount;
    private ContactGroup mContactGroup = null;
    private ArrayList<String> mAttachments = null;
    private ArrayList<String> mAttachmentTypes = null;

    @Override
    public void onCreate( Bundle savedState )
    {
        super.onCreate( savedState );

        Bundle args = getArguments();
        if( args != null )
        {
            mIsPopup = args.getBoolean( ARG_IS_POPUP, mIsPopup );
            mIsChat = args.getBoolean( ARG_IS_CHAT, mIsChat );
            mIsGroupChat = args.getBoolean( ARG_IS_GROUPCHAT, mIsGroupChat );
            // Each attachment list is replaced only when its argument is present, so the field
            // stays null when nothing is passed.
            if( args.getStringArrayList( ARG_ATTACHMENTS ) != null )
                mAttachments = args.getStringArrayList( ARG_ATTACHMENTS );

            if( args.getStringArrayList( ARG_ATTACHMENT_TYPES ) != null )
                mAttachmentTypes = args.getStringArrayList( ARG_ATTACHMENT_TYPES );

            // The dashboard and contact group are passed under literal keys rather than the
            // constants above.
            mDashboardName = args.getString( "dashboardName" );
            String contactGroupName = args.getString( "contactGroup" );
            if( contactGroupName != null )
            {
                mContactGroup = Data.getContactGroups().getByName( contactGroupName );
                if( mContactGroup == null )
                {
                    ClientLog.e( LOG_TAG, "onCreate: contact group not found " + contactGroupName );
                }
                else
                {
                    mIsContactGroup = true;
                }
            }
        }
        // An empty query means no filtering in chat mode, and the same empty string is handed to
        // the address book query otherwise.
        mSearchQuery = "";
        mSelectedHash = new HashSet<>();
        ClientLog.i( LOG_TAG, "onCreate args: isPopup=" + mIsPopup + " isChat=" + mIsChat );
        // The rows are built before any view exists, so the adapter is already set when
        // onCreateView returns.
        setupItemList();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        ClientLog.d( LOG_TAG, "onCreateView" );
        View rootView = inflater.inflate( R.layout.contactselectlist, container, false );
        // The count restarts whenever the view is inflated, but mSelectedHash is not cleared here.
        mCount = 0; // reset selection count

        mSearchView = (SearchView) rootView.findViewById( R.id.search_view );
        mSearchView.setIconifiedByDefault( false );

        mSearchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit( String s )
            {
                // Submitting and typing both rebuild the list. Returning false leaves the
                // SearchView's default handling in place.
                mSearchQuery = s;
                setupItemList();
                return false;
            }

            @Override
            public boolean onQueryTextChange( String s )
            {
                mSearchQuery = s;
                setupItemList();
                return false;
            }
        } );

        mAddButton = (Button) rootView.findViewById( R.id.addButton );

        mAddButton.setOnClickListener( new LocalOnClickListener() );

        // A chat pick opens a chat straight away, so the favourites button layout is hidden in
        // this mode.
        if( mIsChat )
        {
            View favouriteLayout = rootView.findViewById( R.id.favouriteButtonLayout );
            favouriteLayout.setVisibility( View.GONE );
        }

        // Group chat mode adds a floating button that opens the create-room dialog.
        if( mIsGroupChat )
        {
            FloatingActionButton button = (FloatingActionButton) rootView.findViewById( R.id.floating_button );
            button.setOnClickListener( new FloatingButtonClickListener() );

            button.show();
        }

        ListView listView = rootView.findViewById( android.R.id.list );
        listView.setFastScrollEnabled( true );

        if( mIsGroupChat )
        {
            listView.setLongClickable( true );
            // A long press offers to delete a room only when the user owns it. Returning false
            // otherwise leaves the gesture unconsumed.
            listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
                {
                    ListViewItem item = mItems.get( position );
                    MucChat mucChat = Data.getChats().getByRoomJabberId( item.jabberId );
                    // delete only if ME is the owner
                    if( mucChat != null && mucChat.isMeOwner() )
                    {
                        ChatRoomDialog dialog = new ChatRoomDialog( ChatRoomDialog.Type.ROOM_DELETE, getActivity() );
                        dialog.setListener( new ChatRoomChangeListener() ).setMucChat( mucChat ).show();
                        return true;
                    }
                    return false;
                }
            } );
        }

        return rootView;
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id )
    {
        ListViewItem item = mItems.get( position );
        if( mIsChat )
        {
            // prioritize the chat list
            Contact contact = null;
            // An existing chat is preferred because group chat rows come from the chat list and
            // may have no address book entry.
            Chat chat = Data.getChats().getByJabberId( item.jabberId );
            if( chat != null )
            {
                contact = chat.getContact();
            }
            else
            {
                // no chat yet, take the address book contact
                contact = Data.getAddressBook().getContactByBookId( item.bookId );
            }

            if( contact != null )
            {
                // A contact that cannot chat yet first goes through the subscription handling, and
                // the chat is then opened anyway.
                if( !contact.canChat() )
                {
                    ChatSubscription.handleUserAction( getContext(), contact.getJabberId() );
                }
                MobileClientApp.openChat( contact, getFragmentManager(), mAttachments, mAttachmentTypes );
            }
            // The fragment closes after a pick even when no contact was found.
            dismiss();
        }
        else
        {
            // Toggling both flips the row and keeps mSelectedHash and mCount in step, so the tick
            // survives a later search.
            item.isChecked = !item.isChecked;

            if( item.isChecked )
            {
                mSelectedHash.add( item.bookId );
                ++mCount;
            }
            else
            {
                --mCount;
                mSelectedHash.remove( item.bookId );
            }

            // The button label reads "save" in contact-group mode; otherwise it is the add label
            // followed by the count, e.g. three ticks give "Add (3)" and zero ticks give the bare
            // label.
            String text = getString( R.string.menu_add );
            if( mIsContactGroup )
            {
                text = getString( R.string.save );
            }
            else if( mCount > 0 )
            {
                text += " (" + mCount + ")";
            }
            mAddButton.setText( text );

            // Only the tapped row's checkbox is updated through its ViewHolder, so the list is not
            // rebound.
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.addCheckBox.setChecked( item.isChecked );
        }
    }

    private void setupItemList()
    {
        // A fresh row list is built on each call, so rows dropped by an earlier query come back
        // once the query is widened.
        mItems = new ArrayList<>();
        ArrayList<Contact> list;

        if( mIsChat )
        {
            if( mIsGroupChat )
            {
                // Group chat mode lists chat rooms; single chat mode lists only contacts that can
                // chat.
                list = Data.getChats().getGroupContactList();
            }
            else
            {
                list = Data.getAddressBook().getChattableContactList();
            }

            // A final copy lets the Runnable reach the list.
            final ArrayList<Contact> ref = list;
            Runnable callback = new Runnable()
            {
                @Override
                public void run()
                {
                    // run() is called directly below, so this sleep blocks whichever thread called
                    // setupItemList (onCreate or a query listener) for two seconds.
                    SystemClock.sleep( 2000 );

                    // still nothing to send the attachments to: give up
                    if( mAttachments != null ) {
                        if( ref.size() == 0 ) {
                            Utilities.showToast( R.string.voip_account_error_server_error );
                            dismiss();
                        }
                    }
                }
            };

            // When attachments are waiting and there is no one to send them to, the callback
            // waits, shows an error toast and closes the fragment.
            if( mAttachments != null ) {
                if( ref.size() == 0 )
                {
                    callback.run();
                }
            }

            if( !mSearchQuery.isEmpty() )
            {
                // Rows whose contact reports NO_MATCH for the query are removed from the returned
                // list in place through the iterator.
                for( Iterator<Contact> iterator = list.iterator(); iterator.hasNext(); )
                {
                    AddressBookMatch.MatchType type = iterator.next().matches( mSearchQuery );
                    if( type == AddressBookMatch.MatchType.NO_MATCH )
                    {
                        iterator.remove();
                    }
                }
            }
        }
        else
        {
            // Outside chat mode the address book applies the query itself.
            list = Data.getAddressBook().getContactList( -1, mSearchQuery );
        }

        // Chat mode keeps every contact. Favorites mode drops contacts that are already favorites.
        // Contact-group mode keeps favorites, but for a group that is not the favorites group it
        // drops local contacts.
        for( Contact contact : list )
        {
            // skip existing favorites when adding favorites, and local contacts for server contact groups
            if( ( mIsChat || mIsContactGroup || !contact.isFavorite() )
                && !( mIsContactGroup && !mContactGroup.isFavoritesGroup() && contact.isLocal ) )
            {
                ListViewItem item = new ListViewItem( contact.bookId, contact.getJabberId(), contact.lastName,
                    Html.fromHtml( contact.getFullNameHTML() ) );
                // A row starts ticked when the user ticked it earlier or when it is already a
                // member of the edited contact group.
                if( mSelectedHash.contains( item.bookId ) || mIsContactGroup && mContactGroup.containsContact( contact ) )
                {
                    item.isChecked = true;
                }
                mItems.add( item );
            }
        }
        // A new adapter recomputes the section index from the rows that survived filtering.
        mAdapter = new ContactsSelectArrayAdapter( getActivity(), mItems );
        setListAdapter( mAdapter );
    }

    private class LocalOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            // Without a network, mCount is zeroed, so favorites and dashboard changes are skipped;
            // contact-group mode still saves because it does not depend on the count.
            if( !UserInfo.isNetworkAvailable( MobileClientApp.sMainActivity ) )
            {
                Utilities.showToast( R.string.favourites_not_saved );
                mCount = 0;
            }
            if( mCount > 0 || mIsContactGroup )
            {
                boolean isServerContactGroups = ServerInfo.hasContactGroups();
                ArrayList<Favorite> newFavorites = new ArrayList<>();
                ArrayList<Contact> addedContacts = new ArrayList<>();
                ArrayList<Contact> removedContacts = new ArrayList<>();
                Dashboard dashboard = null;
                // A dashboard name makes each ticked contact also become a dashboard entry, next
                // to the favorite or group handling below.
                if( mDashboardName != null )
                {
                    dashboard = Data.getDashboard( mDashboardName );
                }
                for( ListViewItem item : mItems )
                {
                    if( item.isChecked )
                    {
                        if( dashboard != null )
                        {
                            Contact contact = Data.getAddressBook().getContactByBookId( item.bookId );
                            if( contact != null )
                            {
                                // The dashboard list is written once for each added contact rather
                                // than once after the loop.
                                dashboard.addItem( new DashboardItemContact( mDashboardName, contact ) );
                                Data.writeDashboardList();
                            }
                        }
                        // Contact-group mode reconciles membership: ticked non-members are added
                        // and, in the branch below, unticked members are removed, each change
                        // raising mCount so that the saved toast appears.
                        if( mIsContactGroup )
                        {
                            Contact contact = Data.getAddressBook().getContactByBookId( item.bookId );
                            if( contact != null && !mContactGroup.containsContact( contact ) )
                            {
                                ClientLog.i( LOG_TAG, "add contact " + contact.getFullName() + " to contact group " + mContactGroup.getServerName() );
                                mContactGroup.addContact( contact );
                                addedContacts.add( contact );
                                ++mCount;
                            }
                        }
                        else
                        {
                            // In favorites mode every ticked row becomes a Favorite. Only
                            // non-local favorites are collected for the server, and only when the
                            // server supports contact groups.
                            Favorite favorite = new Favorite( item.bookId );
                            Data.getAddressBook().addFavorite( favorite );
                            if( isServerContactGroups && !favorite.isLocal() )
                            {
                                newFavorites.add( favorite );
                            }
                        }
                    }
                    else if( mIsContactGroup )
                    {
                        Contact contact = Data.getAddressBook().getContactByBookId( item.bookId );
                        if( contact != null && mContactGroup.containsContact( contact ) )
                        {
                            ClientLog.i(LOG_TAG, "remove contact " + contact.getFullName() + " from contact group " + mContactGroup.getDisplayName());
                            mContactGroup.removeContact( contact );
                            removedContacts.add( contact );
                            ++mCount;
                        }
                    }
                }

                // Favorites are written locally in every case, and the server call is made only
                // when there is something to add, with an empty removal list.
                if( !mIsContactGroup )
                {
                    Data.writeFavorites();
                    if( isServerContactGroups && newFavorites.size() > 0 )
                    {
                        MobileClientApp.sPalService.palModifyContactGroup( newFavorites, new ArrayList<Favorite>() );
                    }
                }
                else
                {
                    // For a contact group, both change lists go to the server in one call, and
                    // then the group is stored locally.
                    MobileClientApp.sPalService.palModifyContactGroup( mContactGroup, addedContacts, removedContacts );
                    Data.writeContactGroup( mContactGroup );
                }

                if( mCount > 0 )
                {
                    Utilities.showToast( mIsContactGroup ? R.string.contactgroup_saved : R.string.favourites_saved );
                }
            }
            // The fragment closes whether or not anything was saved.
            dismiss();
        }
    }

    private class FloatingButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            ChatRoomDialog dialog = new ChatRoomDialog( ChatRoomDialog.Type.ROOM_CREATE, getActivity() );
            dialog.setListener( new ChatRoomChangeListener() ).show();
        }
    }

    private class ChatRoomChangeListener implements ChatRoomDialog.Listener
    {
        /**
         * Taken when the dialog is opened so that onComplete can still open the chat after
         * dismiss() has closed the popup or finished the activity.
         */
        FragmentManager fragmentManager;

        ChatRoomChangeListener()
        {
            fragmentManager = getFragmentManager();
        }

        @Override
        public void onComplete( MucChat mucChat, boolean success )
        {
            // A failed or cancelled room change leaves the list open.
            if( success && mucChat != null )
            {
                // On success the list closes, and the room's chat opens with the invite dialog so
                // that members can be added.
                dismiss();
                Contact contact = mucChat.getContact();
                MobileClientApp.openChatWithInviteDialog( contact, fragmentManager );
                ClientLog.i( LOG_TAG, "room created. now invite members" );
            }
        }
    }

    private void dismiss()
    {
        if( mIsPopup )
        {
            // Popup mode only closes the popup and leaves the hosting activity running.
            PopupContainer.dismissPopup(); // just close the popup
        }
        else
        {
            Activity activity = getActivity();
            if( activity != null )
            {
                activity.finish();
                // The activity closes with a slide animation.
                activity.overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right );
            }
        }
    }

    /**
     * Caches the child views of a row in the row's tag. getView reads it back when recycling, and
     * onListItemClick reads it back to tick the checkbox.
     */
    private class ViewHolder
    {
        ImageView contactImage;
        TextView fullNameTextView;
        CheckBox addCheckBox;
        ImageView chatStateImage;
        ImageView localContactImage;
    }

    private class ContactsSelectArrayAdapter extends ArrayAdapter<ListViewItem> implements SectionIndexer
    {
        private String[] mSections;

        ContactsSelectArrayAdapter( Context context, List<ListViewItem> items )
        {
            // Sections come from the upper-cased first letter of each last name, with every
            // non-letter grouped as "#" and empty names skipped. For example, "miller", "Adams"
            // and "3M" give {"M", "A", "#"}, sorted to ["#", "A", "M"] because '#' sorts before
            // letters.
            super( context, R.layout.contactselectlist_item, items );

            // calculate sections from the first letters of the last names
            Set<String> unique = new HashSet<>();
            for( ListViewItem item : items )
            {
                if( item.lastName.length() > 0 )
                {
                    char c = item.lastName.charAt( 0 );
                    if( !Character.isLetter( c ) )
                    {
                        unique.add( "#" );
                    }
                    else
                    {
                        unique.add( Character.toString( Character.toUpperCase( c ) ) );
                    }
                }
            }

            mSections = new String[unique.size()];
            int k = 0;

            for( String s : unique )
            {
                mSections[k++] = s;
            }
            Arrays.sort( mSections );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            final ViewHolder holder;
            // Recycled rows reuse their cached ViewHolder, so every field below must be set again
            // for each row.
            if( convertView == null )
            {
                LayoutInflater inflater = LayoutInflater.from( getContext() );
                convertView = inflater.inflate( R.layout.contactselectlist_item, parent, false );
                holder = new ViewHolder();

                holder.contactImage = (ImageView) convertView.findViewById( R.id.contactListImage );
                holder.fullNameTextView = (TextView) convertView.findViewById( R.id.fullName );
                holder.addCheckBox = (CheckBox) convertView.findViewById( R.id.addCheckBox );
                holder.chatStateImage = (ImageView) convertView.findViewById( R.id.chatStateImage );
                holder.localContactImage = (ImageView) convertView.findViewById( R.id.local_contact_image );
                convertView.setTag( holder );
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            ListViewItem item = getItem( position );
            if( item != null )
            {
                // The default image is set first so that a recycled row never shows the previous
                // contact's bitmap when this contact has none.
                holder.contactImage.setImageResource( R.drawable.user_profile_image );
                Contact contact = Data.getAddressBook().getContactByBookId( item.bookId ); // default with contact
                if( contact != null )
                {
                    Bitmap bitmap = contact.getImageBitmap();
                    if( bitmap != null )
                    {
                        holder.contactImage.setImageBitmap( bitmap );
                    }
                }

                // In chat mode a group chat row gets the server-group or plain group image instead
                // of a contact picture.
                if( mIsChat )
                {
                    Chat chat = Data.getChats().getByJabberId( item.jabberId );
                    if( chat != null && chat.isGroupChat() )
                    {
                        int resId = chat.getMucChat().isServerGroup() ? R.drawable.group_server_profile_image : R.drawable.group_profile_image;
                        holder.contactImage.setImageResource( resId );
                    }
                }

                holder.fullNameTextView.setText( item.fullName );
                holder.addCheckBox.setChecked( item.isChecked );
                // The local-contact marker is hidden first and shown only for local contacts,
                // again because rows are recycled.
                holder.localContactImage.setVisibility( View.GONE );
                if( contact != null && contact.isLocal() )
                {
                    holder.localContactImage.setVisibility( View.VISIBLE );
                }
                // The chat state icon defaults to the invite bubble. In group chat mode it is
                // always the group bubble. Otherwise a contact that can chat shows online or
                // offline, and a row with no address book contact shows the group bubble when its
                // chat is a group chat.
                if( mIsChat )
                {
                    int resId = R.drawable.chat_bubble_invite;
                    if( !mIsGroupChat )
                    {
                        contact = Data.getAddressBook().getContactByBookId( item.bookId );
                        if( contact != null )
                        {
                            if( contact.canChat() )
                            {
                                boolean online = Data.getChatPeers().isOnline( contact.getJabberId() );
                                resId = online ? R.drawable.chat_bubble_online : R.drawable.chat_bubble_offline;
                            }
                        }
                        else
                        {
                            Chat chat = Data.getChats().getByJabberId( item.jabberId );
                            if( chat != null && chat.isGroupChat() )
                            {
                                resId = R.drawable.chat_bubble_group;
                            }
                        }
                    }
                    else
                    {
                        resId = R.drawable.chat_bubble_group;
                    }
                    holder.chatStateImage.setImageResource( resId );
                    holder.chatStateImage.setVisibility( View.VISIBLE );
                }
            }
            // A tap opens the chat in chat mode, so the checkbox is hidden there.
            if( mIsChat )
            {
                holder.addCheckBox.setVisibility( View.GONE );
            }

            return convertView;
        }

        @Override
        public int getPositionForSection( int section )
        {
            // The "#" section maps to the top of the list. A letter section maps to the first row
            // whose last name starts with that upper-case letter; the comparison is
            // case-sensitive, and when no row matches the result is the row count.
            String c = mSections[section];
            if( !Character.isLetter( c.charAt( 0 ) ) )
                return 0;

            for( int i = 0; i < mItems.size(); ++i )
            {
                if( mItems.get( i ).lastName.startsWith( c ) )
                {
                    return i;
                }
            }
            return mItems.size();
        }

        @Override
        public int getSectionForPosition( int position )
        {
            // Empty and non-letter last names map to section 0. Otherwise the upper-cased first
            // letter is looked up, e.g. "adams" gives "A", which is index 1 in ["#", "A", "M"].
            ListViewItem item = mItems.get( position );
            if( item.lastName.length() == 0 )
            {
                return 0;
            }
            char c = item.lastName.charAt( 0 );
            if( !Character.isLetter( c ) )
            {
                return 0;
            }
            String s = item.lastName.substring( 0, 1 ).toUpperCase();
            for( int i = 0; i < mSections.length; ++i )
            {
                if( mSections[i].equals( s ) )
                    return i;
            }
            return 0;
        }

        @Override
        public Object[] getSections()
        {
            // The array itself is returned, and the fast scroller shows these strings as its
            // section labels.
            return ( mSections );
        }
    }
}
