/*
 * Shows the user's chats in a swipe-to-refresh recycler view, filtered to all, group or unread
 * chats, and keeps that list current. The constructor asks the chat service to attach when no chat
 * engine exists yet. onResume registers data and chat-engine listeners and rebuilds the list.
 * onPause and onDestroy remove those listeners again. Data callbacks are posted through
 * runOnUiThread to updateViews, which rebuilds mList from Data.getChats() and hands it to both the
 * base-class models and the adapter. Swiping a row shows a pin toggle, which is saved through
 * storeClientData when a client data store exists and locally otherwise.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ServiceManager;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;

/**
 * Implements OnRefreshListener for the pull-down gesture, and OnCreateOptionsMenuListener so a
 * host can forward its main menu calls here.
 */
public class ChatListFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        OnCreateOptionsMenuListener {
    private static final String LOG_TAG = "ChatListFragment"; //$NON-NLS-1$
    private RecyclerView mRecyclerView;
    private View mErrorLayout;
    private TextView mErrorText;
    private View mEmptyLayout;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Current list filter, ALL from the constructor on; changed by the spinner, the group menu
     * item and setFilter, and also read by openChatAddFragment to decide whether the new chat is a
     * group chat.
     */
    private Chats.Filter filter;
    private ChatListRecyclerViewAdapter mAdapter; // for direct access to adapter
    /**
     * Local copy of the filtered chats; swipe button positions index into it, so it must stay in
     * the same order as the adapter's rows.
     */
    private List<Chat> mList;
    /**
     * Key for registering and unregistering the chat engine listener; it is set once in the
     * constructor so onDestroy removes the same entry that onResume added.
     */
    private String mInstanceId;
    /**
     * Menu item ids matched in onOptionsItemSelected.
     */
    public static final int CHAT_ADD_MENU_ITEM = 4812;
    public static final int CHAT_GROUP_MENU_ITEM = 4813;
    private SwipeButtonsHelper swipeButtonsHelper;

    /**
     * When the chat engine does not exist yet, a service manager listener is added so the engine
     * listener can be registered once the service starts.
     */
    public ChatListFragment() {
        init(R.layout.chatlist_fragment);
        mAdapter = null;
        mInstanceId = this.toString();
        if(MobileClientApp.getChatEngine() == null) {
            MobileClientApp.getServiceManager().addListener(LOG_TAG, new LocalServiceManagerListener());
            if(MobileClientApp.getChatService() != null) {
                MobileClientApp.getChatService().chatAttach();
            }
        }
        this.filter = Chats.Filter.ALL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreate"); //$NON-NLS-1$
        this.setHasOptionsMenu(false);
        setAnimation(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreateView"); //$NON-NLS-1$
        if(view == null || getActivity() == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view or activity");
            return null;
        }
        boolean hasToolbar = true;
        Bundle args = getArguments();
        if(args != null) {
            // Defaults to true, so a missing argument or a missing bundle both set up the filter
            // spinner.
            hasToolbar = args.getBoolean("hasToolbar", true);
        }

        // get references to UI widgets
        View spinnerParent = view;
        // On a tablet the spinner lives inside this fragment's view; on a phone it lives in the
        // activity's toolbar.
        if(!AppUtility.isTablet()) {
            spinnerParent = getActivity().findViewById(R.id.toolbar);
        }
        ClientLog.i(LOG_TAG, "onCreateView: spinnerParent=" + spinnerParent); //$NON-NLS-1$
        if(spinnerParent != null && hasToolbar) {
            spinnerParent.setVisibility(View.VISIBLE);
            Spinner spinner = spinnerParent.findViewById(R.id.toolbar_spinner);
            spinner.setVisibility(View.VISIBLE);
            // The order of these entries must match the switch cases below: 0 all, 1 groups, 2
            // unread.
            String[] items = new String[] {
                    getString(R.string.chat_filter_all),
                    getString(R.string.chat_filter_groups),
                    getString(R.string.chat_filter_unread) };
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.toolbar_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ClientLog.i(LOG_TAG, "onItemSelected: i=" + i); //$NON-NLS-1$
                    // Comparing against the previous filter keeps a reselection of the same entry,
                    // including the spinner's first selection callback at index 0 while the filter
                    // is still ALL, from rebuilding the list.
                    Chats.Filter lastFilter = filter;
                    switch(i) {
                        // Any index outside 0 to 2 falls through to ALL.
                        default:
                        case 0:
                            filter = Chats.Filter.ALL;
                            spinner.getLayoutParams().width = -100;
                            break;
                        case 1:
                            filter = Chats.Filter.GROUP_CHAT;
                            spinner.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            break;
                        case 2:
                            filter = Chats.Filter.UNREAD_CHAT;
                            spinner.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            break;
                    }
                    // Needed so the width change takes effect on screen.
                    spinner.requestLayout();
                    if(filter != lastFilter) {
                        updateViews();
                    }
                }
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // configure UI widgets
        mSwipeContainer = view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        mErrorLayout = view.findViewById(R.id.error_layout);
        mErrorText = view.findViewById(R.id.error_message);
        // Shows the connection error banner now if the chat engine is already known to be
        // disconnected.
        updateErrorView();

        mRecyclerView = view.findViewById(R.id.contactRecyclerView);
        mEmptyLayout = view.findViewById(R.id.empty_layout);

        // Each swiped row gets exactly one underlay button, whose title and action depend on that
        // row's chat.
        swipeButtonsHelper = new SwipeButtonsHelper(getContext(), mRecyclerView, new LocalSwipeListener()) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                // Fallback title used when the position is out of range or the chat is null.
                int titleId = R.string.pin_upin;
                // The adapter position can be negative while the holder is not bound, hence the
                // range check before reading mList.
                int pos = viewHolder.getAbsoluteAdapterPosition();
                if(pos >= 0 && pos < mList.size()) {
                    Chat chat = mList.get(pos);
                    if(chat != null) {
                        titleId = chat.isPinned() ? R.string.unpin : R.string.pin;
                    }
                }
                underlayButtons.add(new UnderlayButton(
                        ChatListFragment.this.getString(titleId),
                        0, ResourcesCompat.getColor(ChatListFragment.this.getResources(), R.color.app_blue, null), clickPos -> {
                        // The clickPos + 1 <= size test is the same as clickPos < size.
                        if(clickPos >= 0 && clickPos + 1 <= mList.size()) {
                            final Chat chat = mList.get(clickPos);
                            // Without a server connection nothing changes and a toast is shown
                            // instead.
                            if(AppUtility.canSendPalRequests()) {
                                // The shared pinned set is updated first and then sent as text;
                                // the chat's own flag flips only in the response. Example: for a
                                // pinned chat, removePinnedChat runs, storeClientData sends the
                                // new set, and on response setPinned(false), write and
                                // onChatsChanged run, which reaches onChatsChange and so
                                // updateViews.
                                if(chat.isPinned()) {
                                    Data.getChats().removePinnedChat(chat);
                                } else {
                                    Data.getChats().addPinnedChat(chat);
                                }
                                if(ServerInfo.hasClientDataStore()) {
                                    MobileClientApp.sPalService.storeClientData("all.chats.pinned",
                                            Data.getChats().getPinnedChats().toString(), new PalServiceListener() {
                                                @Override
                                                public void onStoreClientDataResponse(ResponseData responseData) {
                                                    super.onStoreClientDataResponse(responseData);
                                                    chat.setPinned(!chat.isPinned());
                                                    chat.write();
                                                    Data.onChatsChanged();
                                                }
                                            });
                                } else {
                                    // With no client data store, the flag flips, is written and
                                    // the list refreshes at once.
                                    chat.setPinned(!chat.isPinned());
                                    chat.write();
                                    Data.onChatsChanged();
                                }
                                ClientLog.i(LOG_TAG, "pin/unpin clicked for pos=" + clickPos); //$NON-NLS-1$
                            } else {
                                Utilities.showToast(R.string.im_not_connected);
                            }
                        } else {
                            ClientLog.e(LOG_TAG, "swipe pin for invalid pos=" + clickPos); //$NON-NLS-1$
                        }
                }));
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume"); //$NON-NLS-1$
        // The same key, the simple class name, is used by removeListener in onPause.
        Data.addListener(this.getClass().getSimpleName(), new LocalDataChangeListener());
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        if(chatEngine != null) {
            chatEngine.registerListener(mInstanceId, new LocalChatEngineListener());
            ClientLog.i(LOG_TAG, "onResume chat engine listener registered");
            // Reconnects on resume so the list and banner reflect a live connection.
            if(!chatEngine.isConnected()) {
                chatEngine.reconnect();
            }
        }
        // Pinned state is fetched before the list is rebuilt, and the reply updates the pinned set
        // when it arrives.
        queryClientData();
        updateViews();
        updateErrorView();
    }

    @Override
    public void onPause()  {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause"); //$NON-NLS-1$
        // Only the data listener is removed here; the chat engine listener stays registered until
        // onDestroy, so connection status updates still reach updateErrorView while the fragment
        // is paused.
        Data.removeListener(this.getClass().getSimpleName());
        if(mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(false);
        }
    }

    /**
     * Starts both queries asynchronously and clears the refresh indicator right away rather than
     * when they finish; without a connection it shows a toast and stops.
     */
    public void onRefresh() {
        updateErrorView();
        if(!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        if(chatEngine == null) {
            ClientLog.e(LOG_TAG, "onRefresh: chatEngine null");
            return;
        }
        queryClientData();
        chatEngine.queryMamAsync();
        mSwipeContainer.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSwipeContainer = null;
        setAdapter(null);
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        if(chatEngine != null) {
            // Uses the same key as registerListener, so only this instance's listener is removed.
            chatEngine.unregisterListener(mInstanceId);
        }
    }
    /**
     * Reads back the value stored under the same key by the pin toggle and passes it to
     * setPinnedChats; it does nothing when the server has no client data store.
     */
    private void queryClientData() {
        if(ServerInfo.hasClientDataStore()) {
            MobileClientApp.sPalService.queryClientData("all.chats.pinned",
                    new PalServiceListener() {
                        @Override
                        public void onQueryClientDataResponse(ResponseData response) {
                            super.onQueryClientDataResponse(response);
                            Data.getChats().setPinnedChats(response.getValue("kvpairs.kvpair.value"));
                        }
                    });
        }
    }

    /**
     * Builds the first list and the adapter; updateViews and updatePresenceViews call mAdapter
     * directly, so this must have run before either of them.
     */
    @Override
    public void setupModelAdapter() {
        mList = new ArrayList<>(Data.getChats().getAllWithFilter(this.filter));
        setModels(mList);

        mAdapter = new ChatListRecyclerViewAdapter(mList, getFragmentManager());
        setAdapter(mAdapter);
    }

    // implementation of interface OnCreateOptionsMenuListener
    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        // Forwards to this fragment's own menu handling.
        onCreateOptionsMenu(menu, inflater);
    }

    // implementation of interface OnCreateOptionsMenuListener
    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Returns early when the fragment is not added, because getString needs a context.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu called"); //$NON-NLS-1$
        if(!isAdded()) {
            ClientLog.e(LOG_TAG, "onCreateOptionsMenu() called: not added"); //$NON-NLS-1$
            return;
        }
        MenuItem item;
        String text;
        text = this.getString(R.string.menu_add);
        item = menu.add(Menu.NONE, CHAT_ADD_MENU_ITEM, 1, text);
        item.setIcon(R.drawable.ic_menu_chat_add).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of the base call is ignored; only the ids below decide the return value.
        super.onOptionsItemSelected(item);
        boolean ret = false;
        int menuId = item.getItemId();
        if(menuId == CHAT_ADD_MENU_ITEM) {
            openChatAddFragment();
            return true;
        }
        // Cycles ALL to GROUP_CHAT to SINGLE_USER_CHAT and back to ALL; any other filter, such as
        // UNREAD_CHAT set by the spinner, goes to ALL.
        if(menuId == CHAT_GROUP_MENU_ITEM) {
            if(filter == Chats.Filter.ALL) {
                filter = Chats.Filter.GROUP_CHAT;
            } else {
                if(filter == Chats.Filter.GROUP_CHAT) {
                    filter = Chats.Filter.SINGLE_USER_CHAT;
                }
                else {
                    filter = Chats.Filter.ALL;
                }
            }
            updateViews();
            return true;
        }
        // Unknown items return false so other handlers may still take them.
        ClientLog.e(LOG_TAG, "onOptionsItemSelected: unknown menu item " + item.getItemId());
        return ret;
    }

    /**
     * Used by the host for its main action button; it opens the same add-chat screen as the menu
     * item.
     */
    View.OnClickListener getMainButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChatAddFragment();
            }
        };
    }
    /**
     * Opens the add-chat screen either as a popup dialog on a tablet or as a HelperActivity on a
     * phone; in both cases the current filter decides isGroupChat. If sMainActivity is null,
     * nothing opens and an error is logged.
     */
    private void openChatAddFragment() {
        Activity mainActivity = MobileClientApp.sMainActivity;
        if(mainActivity == null) {
            ClientLog.e(LOG_TAG, "openChatAddFragment: no mainActivity");
        } else {
            if(AppUtility.isTablet()) {
                Bundle args = new Bundle();
                args.putInt("popupType", 8);
                args.putBoolean("isGroupChat", filter == Chats.Filter.GROUP_CHAT);
                PopupContainer f = new PopupContainer();
                f.setArguments(args);
                FragmentManager fm = getFragmentManager();
                // The popup is shown only while a fragment manager is available.
                if(fm != null) {
                    f.show(fm, LOG_TAG);
                }
            } else {
                Intent intent = new Intent(mainActivity, HelperActivity.class);
                intent.putExtra("fragment", 15);
                intent.putExtra("isGroupChat", filter == Chats.Filter.GROUP_CHAT);
                // The activity is started from sMainActivity rather than from this fragment, with
                // the new-task flag set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }
    /**
     * Unlike the spinner handler, this always rebuilds the list, even when the filter is
     * unchanged.
     */
    void setFilter(Chats.Filter _filter) {
        this.filter = _filter;
        updateViews();
    }

    private void updateViews() {
        // A fresh ArrayList is made each time, so removals made in onSwiped change only this copy.
        mList = new ArrayList<>(Data.getChats().getAllWithFilter(this.filter));
        updateModels(mList);
        mAdapter.notifyDataSetChanged();
        if(mList.isEmpty()) {
            ClientLog.i(LOG_TAG, "updateViews: empty list"); //$NON-NLS-1$
            mEmptyLayout.setVisibility(View.VISIBLE);
            // Brought to the front so the empty message is drawn above the recycler view.
            mEmptyLayout.bringToFront();
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Presence changes leave list membership and order unchanged, so only the rows are rebound.
     */
    private void updatePresenceViews() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts to the UI thread because it is also called from engine and service callbacks. It does
     * nothing when the fragment is detached, and leaves the banner as it is when no chat engine
     * exists yet.
     */
    private void updateErrorView() {
        if(!isAdded() || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ChatEngine chatEngine = MobileClientApp.getChatEngine();
                if(chatEngine != null) {
                    ClientLog.d(LOG_TAG, "updateErrorView isConnected=" + chatEngine.isConnected());
                    if(chatEngine.isConnected()) {
                        mErrorLayout.setVisibility(View.GONE);
                    } else {
                        mErrorLayout.setVisibility(View.VISIBLE);
                        // The engine supplies a string resource id describing why it is
                        // disconnected.
                        mErrorText.setText(chatEngine.getErrorMessageId());
                        mErrorLayout.bringToFront();
                    }
                }
            }
        });
    }
    /**
     * Registers the engine listener once the service starts, which covers the constructor case
     * where no chat engine existed yet.
     */
    private class LocalServiceManagerListener extends ServiceManager.ServiceManagerListener {
        @Override
        public void onServiceStarted(String name) {
            ClientLog.d(LOG_TAG, "onServiceStarted: name=" + name);
            updateErrorView();
            ChatEngine chatEngine = MobileClientApp.getChatEngine();
            if(chatEngine != null) {
                chatEngine.registerListener(mInstanceId, new LocalChatEngineListener());
            }
        }
    }
    private class LocalChatEngineListener extends ChatEngineListener {
        public void onConnectionStatusChanged() {
            updateErrorView();
        }
    }
    /**
     * Every callback checks for an activity first, since it may arrive after the fragment has been
     * detached. Presence changes only rebind the rows; chat and peer changes rebuild the whole
     * list.
     */
    private class LocalDataChangeListener extends GenericDataListener {

        @Override
        public void onUserPresenceChange(String partnerId) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClientLog.v(LOG_TAG, "onUserPresenceChange"); //$NON-NLS-1$
                        updatePresenceViews();
                    }
                });
            }
        }

        public void onChatPeersChange() {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClientLog.v(LOG_TAG, "onChatPeersChange"); //$NON-NLS-1$
                        updateViews();
                    }
                });
            }
        }

        public void onChatsChange() {
            ClientLog.d(LOG_TAG, "onChatsChange"); //$NON-NLS-1$
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClientLog.v(LOG_TAG, "update views"); //$NON-NLS-1$
                        updateViews();
                    }
                });
            }
        }
        @Override
        public void onChatChange(Chat chat) {
            ClientLog.d(LOG_TAG, "onChatChange"); //$NON-NLS-1$
            // The contact may be null, and it is used only for logging.
            Contact contact = chat.getContact();
            if (contact != null)
                ClientLog.d(LOG_TAG, "onChatChange for contact " + contact.getFullName()); //$NON-NLS-1$
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClientLog.v(LOG_TAG, "update views"); //$NON-NLS-1$
                        updateViews();
                    }
                });
            }
        }
    }
    /**
     * Removes the row from the local list and the adapter only; the next updateViews rebuilds
     * mList from Data and brings the chat back.
     */
    private class LocalSwipeListener implements SwipeButtonsHelper.SwipeHelperListener {
        public void onSwiped(int pos) {
            ClientLog.e(LOG_TAG, "SwipeButtonsHelper listener called: swiped pos=" + pos); //$NON-NLS-1$
            mList.remove(pos);
            updateModels(mList);
            mAdapter.notifyItemRemoved(pos);
        }
    }
}
