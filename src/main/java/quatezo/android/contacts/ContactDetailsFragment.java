/*
 * Shows one contact's details, or only a name when no address book entry matches, and offers
 * actions on it: call, video, chat or chat invite, SMS, mail, map, copy, and marking the contact
 * and its preferred number as favorite. onCreateView reads the arguments, resolves the contact,
 * fills the header through updateContent and the action rows through buildContactDetailList. It
 * then may schedule a refresh from the server or from LDAP, 500 ms later. Refresh results, data
 * listener callbacks, onResume and favorite clicks all refresh the header or rebuild the shared
 * mListItems in place and notify its adapter. Menu calls reach this fragment through the main
 * activity's options menu listener stack: the fragment is pushed in onCreateView and popped in
 * onDestroy.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Dashboard;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.home.DashboardItemContact;
import quatezo.android.im.ChatSubscription;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.Utilities;

/**
 * Gets item clicks from the detail list, swipe refresh requests, and options menu calls that the
 * main activity forwards while this fragment is on top of its listener stack.
 */
public class ContactDetailsFragment extends Fragment implements 
      AdapterView.OnItemClickListener,
      SwipeRefreshLayout.OnRefreshListener, OnCreateOptionsMenuListener
{

  private final static String LOG_TAG = "ContactDetailsFragment";

  /**
   * Argument keys read in onCreateView. A book id wins over a name, and a fragment with neither a
   * resolvable contact nor a name closes itself.
   */
  public static final String ARG_BOOKID = "bookId";
  public static final String ARG_NAME = "name";
  public static final String ARG_NUMBER = "number";
  public static final String ARG_MESSAGEID = "messageId";
  public static final String ARG_CALLLOGID = "callLogId";
  public static final String ARG_OPENED_FROM_CHAT = "openedFromChat";
  public static final String ARG_DASHBOARD = "dashboardName";

  /** Dashboard that gets the contact added when it is marked as favorite. */
  private String mDashboardName;
  /** True if opened from a chat; the chat action then just closes this fragment. */
  private boolean mOpenedFromChat;

  /**
   * One row of the detail list: a label string resource, the value shown and passed to the action,
   * and the action code. The favorite fields are set only for call rows built from typed phone
   * numbers.
   */
  private static class ContactDetailListItem
  {
    

    /**
     * Action codes that performClickAction switches on; each must stay distinct or a row would run
     * another row's action.
     */
    private final static int ACTION_CALL = 1;
    private final static int ACTION_EMAIL = 2;
    private final static int ACTION_SMS = 3;
    private final static int ACTION_MAP = 4;
    private final static int ACTION_CHAT = 5;
    private final static int ACTION_CHAT_INVITE = 6;

    /**
     * Favorite fields start cleared; buildContactDetailList fills them in after construction for
     * call rows.
     */
    ContactDetailListItem(int res_action,
                          String value, int click)
    {
    
      this.res_action = res_action;
      this.value = value;
      this.click = click;

      this.favNumber = "";
      this.is_favorite = false;
    }

    /**
     * Holds a number, a mail address, a postal address, a full name or the bare name, depending on
     * the action. It is also the text copied by the context menu.
     */
    public String value;
    public int click;
    /**
     * String resource id for the row label; the adapter passes it to getString, so it must be a
     * valid string id.
     */
    private final int res_action;
    /**
     * String a Favorite stores to select this number; stays empty for rows not built from typed
     * phone numbers, including the "other" numbers.
     */
    private String favNumber;
    private boolean is_favorite;
  }

  /**
   * The adapter is built over this very list instance. Every rebuild therefore uses clear and
   * addAll and never assigns a new list, which would leave the adapter showing stale rows.
   */
  private ArrayList<ContactDetailListItem> mListItems;
  private ArrayAdapter<ContactDetailListItem> mListItemAdapter;

  /**
   * Inflated in onCreateView. updateContent finds all its views through it, so updateContent must
   * not run before inflation.
   */
  private View mRoot;
  /**
   * Null when only a name was passed or when the book id is not in the address book.
   */
  private Contact mContact;
  private GroupedCallLog mGroupedCallLog;
  /**
   * Null when a book id was passed. An empty string marks an anonymous caller, see isAnonymous.
   */
  private String mName;
  /**
   * Used only as the query for the LDAP lookup started in onCreateView.
   */
  private String mNumber;

  /**
   * Set when a row is long-pressed and read, then reset, when the copy item is chosen.
   */
  private String mContextMenuItemValue;

  // set once closing has been requested, so it is not requested again
  private boolean mClosed;

  /** Callbacks from C4 data model changes. */
  private final GenericDataListener mDataListener = new AddressBookDataListener();

  /**
   * Returns null, after requesting the close, when arguments are missing or no contact or name can
   * be resolved. Otherwise it builds the view in a fixed order: header, group list, call log
   * block, header content, favorite button, action list, call button, menu listener, and finally
   * the delayed refresh.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    ClientLog.d(LOG_TAG, "onCreateView(): ");

    Bundle args = getArguments();
    if (args == null) {
      closeFragmentWithToast(R.string.contact_unavailable);
      return null;
    }


    // Either a bookId for a known contact, or a name otherwise.
    String bookId = args.getString(ARG_BOOKID);
    // getContactByBookId can return null. mName is then null as well, so the check below closes
    // the fragment. Example: a book id that was deleted from the address book leaves both null.
    if (bookId != null) {
      mContact = Data.getAddressBook().getContactByBookId(bookId);
      mName = null;
    } else {
      mName = args.getString(ARG_NAME);
      mContact = null;
    }

    mNumber = args.getString(ARG_NUMBER);
    mDashboardName = args.getString(ARG_DASHBOARD);
    mOpenedFromChat = args.getBoolean(ARG_OPENED_FROM_CHAT, false);

    if (mContact == null && mName == null) {
      closeFragmentWithToast(R.string.contact_unavailable);
      return null;
    }

    mRoot = inflater.inflate(R.layout.contact_details, container, false);

    // A literal key, not one of the ARG_ constants; the title bar stays hidden unless a caller
    // sets it true.
    if (args.getBoolean("hasTitleBar", false)) {
      View titleBar = mRoot.findViewById(R.id.titleBar);
      titleBar.setVisibility(View.VISIBLE);
    }

    ExpandableListView groupEditList = (ExpandableListView) mRoot.findViewById(R.id.group_edit_list);
    // The group editor needs a contact that can have groups; name-only views hide it.
    if (mContact != null && mContact.canHaveGroups()) {
      groupEditList.setAdapter(new GroupAssignmentAdapter(getActivity(),
                                                          mContact,
                                                          groupEditList));
    } else {
      groupEditList.setVisibility(View.GONE);
    }

    args.getString(ARG_MESSAGEID);
    String callLogId = args.getString(ARG_CALLLOGID);
    mGroupedCallLog = null;
    // An unknown call log id leaves mGroupedCallLog null. The call log block then stays hidden and
    // the call log menu is not inflated.
    if (callLogId != null) {
      mGroupedCallLog = Data.getCallLogs().getGroupedCallLogByCallLogId(callLogId);
      if (mGroupedCallLog != null) {
        mRoot.findViewById(R.id.calllog_details).setVisibility(View.VISIBLE);

        Drawable drawable = mGroupedCallLog.getFirstCallLog().getDrawable();
        ImageView direction = (ImageView) mRoot.findViewById(R.id.direction_image);
        direction.setImageDrawable(drawable);
        // A group with more than one call shows a second copy of the same direction icon.
        if (mGroupedCallLog.size() > 1) {
          ImageView direction_group = (ImageView) mRoot.findViewById(R.id.direction_group_image);
          direction_group.setVisibility(View.VISIBLE);
          direction_group.setImageDrawable(drawable);
        }
        TextView descr_view = (TextView) mRoot.findViewById(R.id.direction_text);
        descr_view.setText(mGroupedCallLog.getDescriptionId());

        // Builds one line per call in the group, each ending in a newline.
        StringBuilder logs = new StringBuilder();
        for (CallLog cl : mGroupedCallLog.callLogList) {
          logs.append(cl.getFormattedString(MobileClientApp.getInstance()));
          logs.append("\n");
        }

        TextView callLogView = (TextView) mRoot.findViewById(R.id.calllog_list);
        callLogView.setText(logs.toString());
      }
    }

    // Runs after mRoot is set, because updateContent looks up all its views through mRoot.
    updateContent();

    // Favourites button
    ToggleButton favBtn = (ToggleButton) mRoot.findViewById(R.id.contactDetailFavouriteButton);
    // Hidden for name-only views and for contacts that cannot be favorites, so
    // LocalFavoriteButtonListener can rely on mContact being non-null.
    if (mContact == null || !mContact.canBeFavorite()) {
      favBtn.setVisibility(View.GONE);
    } else {
      favBtn.setChecked(mContact.isFavorite());
      favBtn.setOnClickListener(new LocalFavoriteButtonListener());
    }

    // Build the list of phone numbers, addresses and emails.
    mListItems = buildContactDetailList(mContact);

    mListItemAdapter = new ContactDetailArrayAdapter(getActivity(),
                                                     R.layout.contactdetailactionrowlayout,
                                                     mListItems);
    ListView detail_list = (ListView) mRoot.findViewById(R.id.contactDetailListViewLinearLayout);
    detail_list.setAdapter(mListItemAdapter);
    detail_list.setOnItemClickListener(this);
    registerForContextMenu(detail_list);
    // Must follow setAdapter, since the height is measured from the adapter's rows. It is measured
    // only here, so later rebuilds of the list keep this height.
    setListViewHeightBasedOnChildren(detail_list);

    // Call button; call default/favourite number
    ImageButton mCallButton = (ImageButton) mRoot.findViewById(R.id.call_button);
    // An anonymous view has no rows and nothing to call, so the button is hidden.
    if (isAnonymous()) {
      mCallButton.setVisibility(View.GONE);
    } else {
      mCallButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          // Prefers the call row marked favorite. Call rows are built first, so the first row is a
          // call row whenever the contact has any phone number. Without numbers it can be a chat,
          // mail or map row, and that action runs instead.
          for (ContactDetailListItem lvi : mListItems) {
            if (lvi.click == ContactDetailListItem.ACTION_CALL && lvi.is_favorite) {
              performClickAction(lvi);
              return;
            }
          }

          // An empty list makes the button do nothing.
          if (mListItems.size() > 0) {
            performClickAction(mListItems.get(0));
          }
        }
      });
    }

    setHasOptionsMenu(true);

    // Pushed here and popped in onDestroy; the pair keeps the main activity's listener stack
    // balanced.
    MobileClientApp.sMainActivity.pushMainOptionsMenuListener(this, LOG_TAG);
    if (getActivity() != null) {
      getActivity().invalidateOptionsMenu();
    }

    // Request a contact update from the C5 server or from LDAP if needed.
    if (mContact != null) {
      // C5 wins over LDAP: when both flags are true, only the C5 branch of the runnable runs.
      final boolean updateFromC5 = mContact.hasC5Features() &&
                                   AppUtility.canSendPalRequests();
      final boolean updateFromLdap = mContact.isLdap() &&
                                     ServerInfo.hasLdap() &&
                                     UserInfo.isLdapEnabled();
      if (updateFromC5 || updateFromLdap) {
        // The only place the data listener is added. onPause removes it by the same tag.
        Data.addListener(LOG_TAG, mDataListener);

        // The Handler is bound to the thread running onCreateView, so this runnable runs on that
        // thread 500 ms later. The synchronous LDAP query runs on a separate thread.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run()
          {
            // mContact is read when the runnable runs, 500 ms later, not when it is posted.
            if (updateFromC5) {
              MobileClientApp.sPalService.palGetAddressBook(mContact.bookId, new LocalPalServiceListener());
              if (UserInfo.showUserPictures() && mContact.hasPicture() &&
                  !mContact.isPictureUpToDate()) {
                // A picture is requested only when pictures are enabled, the contact has one, and
                // the stored copy is not current.
                MobileClientApp.sPalService.palReadUserPicture(mContact.bookId, new PalServiceListener());
              }

              if (SettingsView.isPresenceAvailable()) {
                // Query presence if the stored one is outdated.
                List<String> ids = new ArrayList<String>();
                ids.add(mContact.userId);
                // Only ids whose stored presence is outdated are queried; an empty result starts
                // no task.
                List<String> outdatedIds = Data.getPresence().getOutdatedPresenceUsers(ids);
                if (outdatedIds.size() > 0) {
                  ContactsRecyclerViewAdapter.QueryPresenceAsyncTask t =
                          new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdatedIds);
                  t.execute();
                }
              }
            } else if (updateFromLdap) {
              // The LDAP lookup needs a number; without ARG_NUMBER nothing is queried.
              if (mNumber != null) {
                new Thread(new Runnable() {
                  @Override
                  public void run()
                  {
                ClientLog.i(LOG_TAG, "lookupContacts: querySync for " + mNumber);
                // queryNumberSync blocks until the LDAP answer arrives, which is why this runs on
                // its own thread and not on the Handler's thread.
                Contact c = Data.getAddressBook().getAddressBookLdap().queryNumberSync(mNumber, mNumber);
                if (c != null) {
                  ClientLog.i(LOG_TAG, "lookupContacts: querySync for " + mNumber
                                             + " done. found " + c.getFullName() + "/" + c.bookId);
                  // getActivity returns null once the fragment is detached. The view update is
                  // then skipped, but the LDAP book is still written.
                  Activity activity = getActivity();
                  if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run()
                      {
                        updateContent();
                      }
                    });
                  }
                  Data.getAddressBook().getAddressBookLdap().write();
                }
                  }
                }).start();
              }
            }
          }
        }, 500);
      }
    }

    return mRoot;
  }

  /**
   * Handler for PalService events in C5 mode.
   */
  private class LocalPalServiceListener extends PalServiceListener
  {
    /**
     * Builds a temporary AddressBook from the response and looks up the shown contact's book id in
     * it. On a match it replaces mContact and refreshes the header on the UI thread, whatever
     * thread delivered the response. The action rows are not rebuilt here.
     */
    @Override
    public void onGetAddressBookResponse(ResponseDataList response,
                                         boolean isComplete)
    {
      super.onGetAddressBookResponse(response, isComplete);

      // Process response and see if it contains the contact we displayed.
      AddressBook addressBook = new AddressBook(response);
      Contact c = addressBook.getContactByBookId(mContact.bookId);
      // A response without this contact, or one that arrives after detaching, leaves the view
      // unchanged.
      if (c == null || getActivity() == null) {
        return;
      }

      mContact = c;

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          updateContent();
        }
      });
    }
  }

  /**
   * Receive C4 data changes like presence or IM peer store changes.
   * C5 contact updates are handled by LocalPalServiceListener.
  */
  private class AddressBookDataListener extends GenericDataListener implements DataListener
  {
    /**
     * Refreshes the header for any presence change; the userId is not compared with the shown
     * contact.
     */
    @Override
    public void onUserPresenceChange(String userId)
    {
      if (getActivity() == null) {
        return;
      }

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          updateContent();
        }
      });
    }

    /**
     * Chat and invite rows depend on canChat and canChatSubscribe, so the rows are rebuilt as well
     * as the header.
     */
    @Override
    public void onChatPeersChange()
    {
      if (getActivity() == null) {
        return;
      }

      // Update views that check if a contact can be chatted with.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          updateContent();
          mListItems.clear();
          mListItems.addAll(buildContactDetailList(mContact));
          mListItemAdapter.notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ClientLog.v(LOG_TAG, "onActivityCreated();");
  }

  /**
   * Rebuilds the rows on each resume so that changes made elsewhere, such as a new favorite
   * number, show up. mClosed keeps a fragment that onCreateView already closed from showing the
   * toast a second time.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    // A fragment without a contact or a name is closed, unless onCreateView has already closed it.
    if (mContact == null && mName == null) {
      if (!mClosed)
        closeFragmentWithToast(R.string.contact_unavailable);
      return;
    }
    
    ClientLog.v(LOG_TAG, "onResume");
    updateContent();
    
    // Name-only rows depend only on mName, which never changes after creation, so only contact
    // rows are rebuilt.
    if (mContact != null) {
        ArrayList<ContactDetailListItem> newData = buildContactDetailList(mContact);

        mListItems.clear();
        mListItems.addAll(newData);
        mListItemAdapter.notifyDataSetChanged();
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
     MobileClientApp.sMainActivity.popMainOptionsMenuListener(this, LOG_TAG);
  }
  
  @Override public void onSaveInstanceState(Bundle outState)
  {
    ClientLog.v(LOG_TAG, "onSaveInstanceState");
    super.onSaveInstanceState(outState);
  }

  /**
   * Stops data listener callbacks while the fragment is not in front, and lets the activity
   * rebuild its menu without this fragment's items.
   */
  @Override
  public void onPause()
  {
    ClientLog.d(LOG_TAG, "onPause()");
    super.onPause();

    if (mContact != null) {
      Data.removeListener(LOG_TAG);
    }

    Activity activity = getActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }
  }

  /**
   * Clears the menu so only this fragment's items appear. Item id 1, add as contact, is offered
   * only without a contact; the call log menu only when a call log was resolved.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    ClientLog.d(LOG_TAG, "onCreateOptionsMenu() called");
    
    // Also reached through onCreateMainOptionsMenu, possibly while the fragment is not added,
    // where getString would fail.
    if (!isAdded()) {
      return;
    }

    menu.clear();

    if (mContact == null) {
      MenuItem item = menu.add(Menu.NONE, 1, 1, getString(R.string.menu_add_as_contact));
      item.setIcon(R.drawable.ic_menu_add);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
    if (mGroupedCallLog != null && getActivity() != null) {
      getActivity().getMenuInflater().inflate(R.menu.calllogmenu, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);

    // Opens the system's insert-contact screen with mName, the only identity known without a
    // contact, prefilled as the phone.
    if (item.getItemId() == 1) {
      Intent i = new Intent(Intent.ACTION_INSERT);
      i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
      i.putExtra(ContactsContract.Intents.Insert.PHONE, mName);
      i.putExtra("finishActivityOnSaveCompleted", true);
      // Any failure to start the insert screen is logged and turns into a retry toast, not a
      // crash.
      try
      {
        startActivity(i);
      }
      catch (Exception e)
      {
        ClientLog.e(LOG_TAG, "exception on intent to add new contact: " + e.getMessage());
        Utilities.showToast(R.string.request_retry);
      }
      return true;
    }
    else if (item.getItemId() == 2) {
      // Item id 2 removes an LDAP contact from the local LDAP book, writes it, and detaches it
      // from the shown call log group so call log views refresh. For any other contact it only
      // closes.
      if(mContact != null && mContact.isLdap()) {
        AddressBook addressbookLdap = Data.getAddressBook().getAddressBookLdap();
        addressbookLdap.removeContact(mContact);
        addressbookLdap.write();
        if (mGroupedCallLog!=null) {
          mGroupedCallLog.contact = null;
          Data.onCallLogsChanged();
        }
      }
      closeFragment();
      return true;
    }
    else if (item.getItemId() == R.id.calllog_menu_delete)
    {
      // Without network the server delete is skipped with a toast, but the local group is still
      // marked deleted, written, and consolidated. Marking comes before writing so that the
      // written state includes the deletion.
      if (mGroupedCallLog != null) {
        if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
          for (CallLog callLog : mGroupedCallLog.getList()) {
            MobileClientApp.sPalService.palDeleteCallLog(callLog);
          }
        }
        else {
          Utilities.showToast(R.string.not_deleted_on_server);
        }
        mGroupedCallLog.markAsDeleted();
        Data.writeCallLogs();
        Data.getCallLogs().consolidateDeleted();
        closeFragment();
      }
      return true;
    }

    return false;
  }

  /**
   * Entry point used by the main activity's listener stack; it delegates to the regular menu code.
   */
  @Override public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater)
  {
    ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
    onCreateOptionsMenu(menu,inflater);
  }

  @Override public boolean onMainOptionsItemSelected(MenuItem item)
  {
    ClientLog.i(LOG_TAG, "onOptionsItemSelected");    
    return onOptionsItemSelected(item);
  }

  /**
   * Records the long-pressed row's value. The single copy item gets the default item id 0, which
   * onContextItemSelected checks for.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    ContactDetailListItem lvi = mListItemAdapter.getItem(info.position);

    mContextMenuItemValue = lvi.value;

    menu.add(R.string.copy);
  }

  /**
   * Puts the value on the clipboard as both label and text, shows it in a toast and resets it. It
   * returns true for every item, so other handlers never see context item clicks.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    if (item.getItemId() == 0) {
      ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText(mContextMenuItemValue, mContextMenuItemValue));

      Utilities.showToast(mContextMenuItemValue);
      mContextMenuItemValue = "";
    }

    return true;
  }

  /**
   * Sets mClosed before popping so that onResume does not request the close again. popBackStack
   * removes the top entry of the activity's back stack.
   */
  private void closeFragment()
  {
    mClosed = true;
    FragmentActivity activity = getActivity();
    if (activity != null) {
        activity.getSupportFragmentManager().popBackStack();
    }
  }

  private void closeFragmentWithToast(int id)
  {
    closeFragment();
    Utilities.showToast(id);
  }
  
  /**
   * Row order: internal, business, mobile, home and other call rows; one chat or invite row; SMS
   * rows in the same number order; mail rows; one address row. It returns a new list, and callers
   * copy it into mListItems.
   */
  private ArrayList<ContactDetailListItem> buildContactDetailList(Contact contact)
  {
    ArrayList<ContactDetailListItem> newData = new ArrayList<ContactDetailListItem>();

    if (contact != null) {
      // Phone numbers.
      String fav_nr = "";
      if (contact.isFavorite()) {
        fav_nr = contact.getFavorite().getFavNumber();
      }
      List<PhoneNumber> allNumbers = new ArrayList<PhoneNumber>();

      // The codes passed to getPhoneNumbers select number types; code 500 rows get the internal
      // label and no SMS row.
      List<PhoneNumber> internalNumbers = contact.getPhoneNumbers(new int[]{500});
      for (PhoneNumber p : internalNumbers) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_number_type_internal,
                                                              p.number, ContactDetailListItem.ACTION_CALL);
        // The length check keeps an empty stored favorite from matching numbers whose favorite
        // string is also empty.
        lvi.is_favorite = (fav_nr.length() > 0 && fav_nr.equals(p.getFavoriteNumberString()));
        lvi.favNumber = p.getFavoriteNumberString();
        newData.add(lvi);
      }
      allNumbers.addAll(internalNumbers);

      List<PhoneNumber> busPhones = contact.getPhoneNumbers(new int[]{100, 101});
      for (PhoneNumber p : busPhones) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_call_business_phone,
                                                                p.number, ContactDetailListItem.ACTION_CALL);
        lvi.is_favorite = (fav_nr.length() > 0 && fav_nr.equals(p.getFavoriteNumberString()));
        lvi.favNumber = p.getFavoriteNumberString();
        newData.add(lvi);
      }
      allNumbers.addAll(busPhones);

      List<PhoneNumber> mobile = contact.getPhoneNumbers(new int[]{200, 201});
      for (PhoneNumber p : mobile) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_call_mobile,
                                                                p.number, ContactDetailListItem.ACTION_CALL);
        lvi.is_favorite = (fav_nr.length() > 0 && fav_nr.equals(p.getFavoriteNumberString()));
        lvi.favNumber = p.getFavoriteNumberString();
        newData.add(lvi);
      }
      allNumbers.addAll(mobile);

      List<PhoneNumber> home = contact.getPhoneNumbers(new int[]{300, 301});
      for (PhoneNumber p : home) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_call_home,
                                                              p.number, ContactDetailListItem.ACTION_CALL);
        lvi.is_favorite = (fav_nr.length() > 0 && fav_nr.equals(p.getFavoriteNumberString()));
        lvi.favNumber = p.getFavoriteNumberString();
        newData.add(lvi);
      }
      allNumbers.addAll(home);

      // These rows get no favorite fields, so they are never marked favorite.
      List<PhoneNumber> other = contact.getPhoneNumbers(new int[]{999});
      for (PhoneNumber p : other) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_call_other,
                                                              p.number, ContactDetailListItem.ACTION_CALL);
        newData.add(lvi);
      }
      allNumbers.addAll(other);


      // Chat with the contact if possible, else offer to subscribe to the contact.
      if (ServerInfo.isServerFeatureAvailable("IM") && UserInfo.isIMEnabled()) {
        if (mContact.canChat()) {
          ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_chat, mContact.getFullName(),
              ContactDetailListItem.ACTION_CHAT);
          newData.add(lvi);
        }
        else if (mContact.canChatSubscribe()) {
          int chatSubscribeResourceID = mContact.getChatSubscribeResourceId();
          ContactDetailListItem lvi = new ContactDetailListItem(chatSubscribeResourceID, mContact.getFullName(),
              ContactDetailListItem.ACTION_CHAT_INVITE);
          newData.add(lvi);
        }
      }

      // Send SMS for all numbers except internal ones
      for (PhoneNumber p : allNumbers) {
        if (p.type == 500) {
          continue;
        }
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_send_message, p.number,
                                                              ContactDetailListItem.ACTION_SMS);
        newData.add(lvi);
      }

      // Email addresses.
      List<PhoneNumber> email = contact.getPhoneNumbers(new int[]{900, 901, 902});
      for (PhoneNumber p : email) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_send_mail, p.number,
                                                              ContactDetailListItem.ACTION_EMAIL);
        newData.add(lvi);
      }

      // Addresses
      String address = contact.getFullAddress();
      // An empty full address adds no map row; getFullAddress must not return null here.
      if (address.length() > 0) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_view_address, address,
                                                              ContactDetailListItem.ACTION_MAP);
        newData.add(lvi);
      }
    } else {
      // Without a contact, offer to call the given name.
      if (!isAnonymous()) {
        ContactDetailListItem lvi = new ContactDetailListItem(R.string.contact_call_other, mName,
                                                              ContactDetailListItem.ACTION_CALL);
        newData.add(lvi);
      }
    }

    return newData;
  }

  /**
   * Refreshes the header from mContact or mName and rebinds the video and chat button listeners.
   * It can run any number of times after mRoot is set.
   */
  private void updateContent()
  {
    // Name source: the contact's full name, else the anonymous label for an empty mName, else
    // mName itself.
    String name = "";
    if (mContact != null) {
      name = mContact.getFullName();
    } else if (isAnonymous()) {
      name = getString(R.string.calllog_anonymous);
    } else {
      name = mName;
    }


    TextView names = (TextView) mRoot.findViewById(R.id.contactDetailName);
    names.setText(name);

    if (mContact != null) {
      TextView jobTitle = (TextView) mRoot.findViewById(R.id.contactDetailJobTitle);
      // jobTitle must be non-null; an empty one hides the field.
      if (mContact.jobTitle.length() > 0) {
        jobTitle.setText(mContact.jobTitle);
        jobTitle.setVisibility(View.VISIBLE);
      } else {
        jobTitle.setVisibility(View.GONE);
      }

      TextView company = (TextView) mRoot.findViewById(R.id.contactDetailCompanyName);
      company.setText(mContact.company);

      // "local" and "ldap" icons.
      mRoot.findViewById(R.id.local_contact_image).setVisibility(mContact.isLocal() ?  View.VISIBLE : View.GONE);
      mRoot.findViewById(R.id.ldap_contact_image).setVisibility(mContact.isLdap() ?  View.VISIBLE : View.GONE);

      // Initials or user picture.
      TextView initials = (TextView) mRoot.findViewById(R.id.contactInitials);
      // Initials are shown first and are hidden only when a picture bitmap is available and
      // pictures are enabled.
      initials.setText(mContact.getInitials());
      initials.setBackgroundResource(mContact.getInititialsBackgroundResource());
      initials.setVisibility(View.VISIBLE);

      if (UserInfo.showUserPictures()) {
        Bitmap bitmap = mContact.getImageBitmap();
        if (bitmap != null) {
          ImageView imageView = (ImageView) mRoot.findViewById(R.id.contactDetailImage);
          imageView.setImageBitmap(bitmap);
          initials.setVisibility(View.GONE);
        }
      }
    }

    // Also do this for anonymous contacts.
    TextView presenceText = (TextView) mRoot.findViewById(R.id.presence_text);
    ImageView presenceImage = (ImageView) mRoot.findViewById(R.id.presence_image);
    View presenceLayout = mRoot.findViewById(R.id.presence_layout);
    View presenceStatus = mRoot.findViewById(R.id.presence_status);
    // Name-only and anonymous views pass an empty user id, so the presence views are still
    // updated.
    String userId = mContact != null ? mContact.userId : "";
    ContactsUtility.updatePresenceViews(userId, true,
                                        true,
                                        presenceText, presenceImage,
                                        presenceStatus, presenceLayout,
                                        null);

    // Show the call by video button.
    ImageButton videoButton = (ImageButton) mRoot.findViewById(R.id.video_button);
    // This only ever makes the button visible; otherwise the layout's initial visibility applies.
    if (mContact != null && !mContact.isLocal() &&
        ServerInfo.isServerFeatureAvailable("VIDEO") &&
        !mContact.getDefaultNumber().isEmpty()) {
      videoButton.setVisibility(View.VISIBLE);
      videoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Calls the value of the first row at click time, which is read from the current
          // mListItems.
          ModuleManager.getModuleManager().getDialerInterface().placeVideoCall(mListItems.get(0).value);
        }
      });
    }

    ImageButton chatButton = (ImageButton) mRoot.findViewById(R.id.chat_button);
    if (mContact != null && mContact.canChat() && UserInfo.isIMEnabled()) {
      chatButton.setVisibility(View.VISIBLE);
      chatButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          // When opened from a chat, closing returns to that chat instead of opening another one.
          if (mOpenedFromChat) {
            closeFragment();
          } else {
            MobileClientApp.openChat(mContact,
                                     getFragmentManager());
          }
        }
      });
    } else {
      chatButton.setVisibility(View.GONE);
    }


  }

  /**
   * Set the list view height from the measured height of its items,
   * at least the screen height, plus a fixed margin.
   *
   * @param listView
   */
  private static void setListViewHeightBasedOnChildren(ListView listView) {
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null) {
      // pre-condition
      return;
    }

    // The width spec is UNSPECIFIED, so rows are measured without a width limit.
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

    int totalHeight = 0;
    View view = null;
    for (int i = 0; i < listAdapter.getCount(); i++) {
        // Passing the previous view back as convertView measures every row with one recycled view.
        view = listAdapter.getView(i, view, listView);
        if (i == 0) {
            view.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A height spec of 0 is UNSPECIFIED mode, so each row reports its natural height.
        view.measure(widthMeasureSpec, 0);
        totalHeight += view.getMeasuredHeight();
    }

    // Compute the max height
    DisplayMetrics dm = MobileClientApp.getInstance().getResources().getDisplayMetrics();
    int max_height = (int) (dm.heightPixels / dm.density);
    // Dividers number one fewer than the rows; with zero rows this subtracts one divider height,
    // which max then covers.
    totalHeight = Math.max(max_height, totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)));
    
    // Set the speculated list view height.
    totalHeight = totalHeight + 400;
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight;
    listView.setLayoutParams(params);

  }

  /**
   * Handle clicks on items in the contact details list view. Clicks are
   * forwarded to performClickAction().
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
    // Runs the row view's own click handling before the action runs.
    view.performClick();

    // position indexes mListItems, the list that backs the adapter.
    ContactDetailListItem lvi = mListItems.get(position);
    if (lvi == null) {
      ClientLog.e(LOG_TAG,"onItemClick: no item at position " + position);
      return;
    }

    performClickAction(lvi);
  }

  /**
   * Requests the contact again with a base PalServiceListener, so this response does not update
   * this fragment's views directly.
   */
  @Override
  public void onRefresh()
  {
      ClientLog.v(LOG_TAG, "onRefresh");

      if (mContact != null && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
          MobileClientApp.sPalService.palGetAddressBook(mContact.bookId, new PalServiceListener());
      }
  }

  /**
   * Return if the contact is "Anonymous" and has an empty name.
   * @return true if an anonymous contact is shown.
   */
  private boolean isAnonymous()
  {
    return mContact == null && mName != null && mName.length() == 0;
  }

  /** Perform the action associated with the list item. */
  private void performClickAction(ContactDetailListItem lvi)
  {
    // Each intent action is wrapped so that a missing app leads to a toast; a call and a chat go
    // through app modules instead.
    switch (lvi.click) {
    case ContactDetailListItem.ACTION_CALL:
      ModuleManager.getModuleManager().getDialerInterface().placeCall(lvi.value, false);
      break;
    case ContactDetailListItem.ACTION_EMAIL: {
      try {
        // EXTRA_EMAIL takes an array of recipients. The chooser lets the user pick the mail app.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{lvi.value});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.setType("plain/text");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_send_mail)));
      } catch (Exception e) {
        Utilities.showToast(R.string.contact_error_send_mail);
      }

      break;
    }

    case ContactDetailListItem.ACTION_SMS:
      try {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The smsto scheme opens a message composer addressed to the row's number.
        intent.setData(Uri.parse("smsto:" + lvi.value));
        startActivity(intent);

      } catch (Exception e) {
        ClientLog.e(LOG_TAG, "action_sms exception: " + e.getMessage());
        Utilities.showToast(R.string.contact_error_send_message);
      }

      break;

    case ContactDetailListItem.ACTION_MAP:
      try {
        // A geo URI with 0,0 and a q parameter asks the map app to search for the address text.
        Uri geo_address = Uri.parse("geo:0,0?q=" + lvi.value);
        Intent map_intent = new Intent(Intent.ACTION_VIEW, geo_address);
        startActivity(map_intent);
      } catch (Exception e) {
        Utilities.showToast(R.string.contact_error_view_address);
        ClientLog.e(LOG_TAG, "onItemClick: exception when opening map for " + lvi.value);
      }

      break;

    case ContactDetailListItem.ACTION_CHAT:
      if (mOpenedFromChat) {
        closeFragment();
      } else {
        MobileClientApp.openChat(mContact, getFragmentManager());
      }
      break;

    case ContactDetailListItem.ACTION_CHAT_INVITE:
      // Subscribe to peer chat, requires peer approval.
      String jabberId = mContact.getJabberId();
      ChatSubscription.handleUserAction(jabberId);

      break;
    }
  }

  /**
   * An ArrayAdapter which adds a "favourite position" widget on the
   * right.
   */
  private class ContactDetailArrayAdapter extends ArrayAdapter<ContactDetailListItem> {
    private ContactDetailArrayAdapter(Context context, int resource, List<ContactDetailListItem> objects)
    {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Reuses the recycled row when one is given and inflates a new one only otherwise.
      View rowView = convertView;
      if (rowView == null) {
        Activity activity = getActivity();
        if (activity == null) {
          ClientLog.e(LOG_TAG,"getView: no activity");
          return parent;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
          ClientLog.e(LOG_TAG,"getView: no layout inflater");
          return parent;
        }
        rowView = inflater.inflate(R.layout.contactdetail_item, parent, false);
      }

      // A position beyond the list returns the row unbound instead of failing.
      if (position >= mListItems.size()) {
        ClientLog.e(LOG_TAG,"getView: no item or textView at position " + position);
        return rowView;
      }

      final ContactDetailListItem lvi = mListItems.get(position);
      TextView value = (TextView) rowView.findViewById(R.id.contactDetailActionValue);
      TextView type = (TextView) rowView.findViewById(R.id.contactDetailActionLabel);
      ImageView favion = (ImageView) rowView.findViewById(R.id.favourite_number);

      if (lvi == null || value == null || type == null || favion == null) {
        ClientLog.e(LOG_TAG,"getView: no item or textView at position " + position);
        return rowView;
      }

      value.setText(lvi.value);
      type.setText(getString(lvi.res_action));

      // The star is shown only on call rows of a contact that is a favorite: filled on the
      // favorite row, empty on the others.
      if (mContact != null && mContact.isFavorite() && lvi.click == ContactDetailListItem.ACTION_CALL) {
        favion.setImageResource(lvi.is_favorite ? R.drawable.favourite_number:R.drawable.favourite_number_off);
        favion.setVisibility(View.VISIBLE);

        // The current favorite row gets no listener; other rows set their own number as favorite
        // when tapped.
        if (lvi.is_favorite) {
          favion.setOnClickListener(null);
        } else {
          favion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Favorite fav = mContact.getFavorite();
              // Changes the existing Favorite in place, writes it, and rebuilds the rows so the
              // filled star moves to the tapped row.
              fav.setFavNumber(lvi.favNumber);

              Data.writeFavorites();
              mListItems.clear();
              mListItems.addAll(buildContactDetailList(mContact));
              mListItemAdapter.notifyDataSetChanged();

              // Modify the contactgroup to sync with the server.
              boolean doServerSync = ServerInfo.hasContactGroups() && mContact.hasC5Features();
              if (doServerSync && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                ArrayList<Favorite> add = new ArrayList<>();
                add.add(fav);
                ArrayList<Favorite> remove = new ArrayList<>();
                MobileClientApp.sPalService.palModifyContactGroup(add, remove);
                Utilities.showToast(R.string.favourite_number_saved);
              }

            }
          });
        }

      } else {
        favion.setVisibility(View.GONE);
      }

    return rowView;
  }
}

  /** Mark or unmark the contact as favourite, locally and on the server. */
  private class LocalFavoriteButtonListener implements View.OnClickListener
    {
    @Override
    public void onClick(View arg0)
    {
            // ToggleButton flips its checked state before calling click listeners, so isChecked is
            // the new state.
            ToggleButton tb = (ToggleButton) arg0;

      Favorite fav = new Favorite(mContact.bookId);

      // This is the default favorite.
      fav.setFavNumber("BUSINESS");
      // Try favorite a number
      if (mListItems.size()>0) {
        PhoneNumber number = mContact.getPhoneNumber(mListItems.get(0).value);
        if (number!=null) {
          String numberString = number.getFavoriteNumberString();
          fav.setFavNumber(numberString);
        }
      }

      boolean doServerSync = ServerInfo.hasContactGroups() && mContact.hasC5Features();
      // A contact that needs server sync while requests cannot be sent is neither saved nor
      // removed; the change is refused with a toast.
      if (doServerSync && !AppUtility.canSendPalRequests()) {
        // Make sure the client can send commands to server before updating the favorite.
        Utilities.showToast(R.string.favourites_not_saved);
        return;
      }

      if (tb.isChecked()) {
        // For favorite from a dashboard item, when storing the favorite, update the dashboard item too.
        if (mDashboardName!=null) {
          Dashboard dashboard = Data.getDashboard(mDashboardName);
          if (dashboard!=null) {
            DashboardItemContact dashboardItem = new DashboardItemContact(mDashboardName, mContact);
            dashboard.addItem(dashboardItem);
            Data.writeDashboardList();
          }
        }

        // Save local.
        Data.getAddressBook().addFavorite(fav);

        if (doServerSync) {
          // Send to server when marked as favorite.
          ArrayList<Favorite> add = new ArrayList<Favorite>();
          // Sends the favorite read back from the contact after the local add, not the object
          // created above.
          add.add(mContact.getFavorite());
          ArrayList<Favorite> remove = new ArrayList<Favorite>();
          MobileClientApp.sPalService.palModifyContactGroup(add, remove);
        }

        Utilities.showToast(R.string.favourites_saved);
      } else {
        // Save locally.
        Data.getAddressBook().deleteFavorite(fav.bookId);

        if (doServerSync) {
          // Remove from server when not marked as favorite.
          ArrayList<Favorite> add = new ArrayList<Favorite> ();
          ArrayList<Favorite> remove = new ArrayList<> ();
          // Removal sends the new object built from the book id, with an empty add list.
          remove.add(fav);
          MobileClientApp.sPalService.palModifyContactGroup(add, remove);
        }

        Utilities.showToast(R.string.favourites_removed);
      }

      // Favorites are written in both branches, after the local add or delete.
      Data.writeFavorites();

      // Locally update the static contactgroup of favorites.
      ContactGroup group = Data.getContactGroups().getFavoritesGroup();
      if (group != null) {
          Data.writeContactGroup(group);
      }

      // Reloads the contact so its favorite state is current, then rebuilds the rows so the stars
      // match it.
      mContact = Data.getAddressBook().getContactByBookId(mContact.bookId);
      mListItems.clear();
      mListItems.addAll(buildContactDetailList(mContact));
      mListItemAdapter.notifyDataSetChanged();
    }
  }

}
