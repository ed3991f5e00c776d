/*
 * Shows a one-to-one or group chat as a scrolling list and lets the user send text, photos, videos
 * and files to the chat partner. onCreate resolves the contact and chat from the arguments or
 * saved state, opens a session on the app's chat engine and starts a background archive query.
 * onResume rebuilds the ChatView item list from the chat, registers a data listener and starts the
 * session; onPause saves the scroll state, reports INACTIVE and stops the session. Engine and data
 * listener callbacks hand their view work to runOnUiThread, and the mQueryPending flag makes chat
 * change events wait while an archive query or an older page is loading. Scrolling to the top
 * loads older pages. Outgoing files are copied into a per-contact file cache, added to the chat as
 * file messages and then uploaded.
 */
package quatezo.android.im;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.ChipGroupClassListener;
import quatezo.android.util.ChipGroupUtilities;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;
import quatezo.android.vnc.ScreenSharingFragment;

/**
 * Serves as the swipe-refresh target and as the event listener for ChatActionList, so the action
 * menu under the title calls back into this fragment to close itself, end the chat, or open
 * contact details or screen sharing.
 */
public class ChatFragment extends RecyclerViewFragment
        implements SwipeRefreshLayout.OnRefreshListener, ChatActionList.EventListener {

    private static final String LOG_TAG = "ChatFragment";

    /**
     * Argument keys read in onCreate. The attachment lists run in parallel: entry i of the types
     * list ("TEXT" or "FILE") describes entry i of the attachments list, so the types list must be
     * at least as long as the attachments list.
     */
    public static final String ARG_ATTACHMENTS = "attachments";
    public static final String ARG_ATTACHMENT_TYPES = "attachmentTypes";
    public static final String ARG_JABBER_ID = "argJabberId";
    public static final String ARG_CONTACT_ID = "argContactId";
    public static final String ARG_WITH_INVITE_DIALOG = "argWithInviteDialog";

    /**
     * Request codes that onActivityResult switches on to tell the video camera, photo camera,
     * gallery and file picker results apart.
     */
    private static final int ACTIVITY_GET_VIDEO_CAMERA = 800;
    private static final int ACTIVITY_GET_IMAGE_CAMERA = 801;
    private static final int ACTIVITY_GET_IMAGE_GALLERY = 802;
    private static final int ACTIVITY_GET_FILE = 804;
    private static final int ACTIVITY_OPEN_FILE = 805;

    /**
     * Found in createRecyclerView. Its layout manager is used for restoring scroll state and for
     * the paging scroll positions.
     */
    private RecyclerView mRecyclerView;

    // runtime data
    private Contact mContact;
    /**
     * Always taken from the resolved contact, never straight from the arguments. It names the
     * session peer and the file cache, and it filters engine status callbacks. It stays null when
     * no contact could be resolved.
     */
    private String mJabberId;
    /**
     * Null when no contact was resolved. onResume then returns early, before any listener is
     * registered or the session is started.
     */
    private Chat mChat;
    /**
     * Created in onCreate after initChatFromContactId, because it is keyed by mJabberId.
     */
    private InstantMessagingFileCache mFileCache;
    /**
     * Attachments handed in through the arguments. They are sent once in onCreateView and then set
     * to null.
     */
    private ArrayList<String> mAttachments;
    private ArrayList<String> mAttachmentTypes;

    /**
     * Remembered when a downloaded file is opened in another app, so that a failed
     * ACTIVITY_OPEN_FILE result can fall back to the in-app preview. Both fields are cleared after
     * that fallback.
     */
    private View mSelectedView;
    private ChatMessageFile mSelectedChatMessageFile;

    // data flow indicators
    private int mScrollToAfterQuery;

    /**
     * Item model behind the adapter. It is replaced by a new ChatView(mChat) on resume and on
     * every handled chat change.
     */
    private ChatView mChatView;
    /**
     * Cached online state of the partner. onChatPeersChange compares against it so the title is
     * redrawn only when the state actually flips.
     */
    private boolean mIsOnline;
    /**
     * Set by the archive query task when a query returns no messages. After that the on-top
     * listener stops scheduling further page loads.
     */
    private boolean mTopReached;
    /**
     * One-shot flag. It is cleared just before the add/remove participants screen is opened in
     * onResume, so that screen opens only once.
     */
    private boolean mWithInviteDialog;

    /**
     * Title view used on tablets. Phones use the custom view of mActionBar instead.
     */
    private View mToolBar;
    // actionbar related
    private ActionBar mActionBar;
    /**
     * Assigned in updateTitleView. It is rotated to 180 degrees while the chat actions are open
     * and back to 0 when they close, and it is hidden while the image viewer is shown.
     */
    private ImageView mActionDownImage;

    private View mErrorLayout;
    private View mActionLayout;
    private ListView mActionListView;
    private TextView mStatisticsTextView;
    private TextView mGroupInfoTextView;
    private TextView mGroupRoleTextView;
    private View mHideEnterTextLayout;
    private ChipGroup mChipGroup;
    private EditText mEditText;
    /**
     * Height captured in onCreateView. It is the translationY target when the action layout slides
     * in.
     */
    private int mActionLayoutHeight;
    private View mSelectInputLayout;
    /**
     * Measured once on the first global layout, before the panel is hidden. The more button shifts
     * the list by this amount.
     */
    private int mSelectInputLayoutHeight;

    /**
     * True while the initial archive query or a page load is running. The chat and element change
     * listeners return early while it is set.
     */
    private boolean mQueryPending;
    /**
     * May be null when the layout has no swipe container. onRefresh assumes it exists, because it
     * only runs as that container's listener.
     */
    private SwipeRefreshLayout mSwipeContainer;

    // chatEngine related
    private ChatEngine mChatEngine;
    /**
     * Created in initChatFromContactId. onResume and onPause start and stop it, and onDestroy
     * removes it from the engine and clears it.
     */
    private ChatSession mChatSession;
    /**
     * Last local status sent through the session. The composing timer reads it to decide whether
     * to send PAUSED.
     */
    private ChatEngine.ChatStatus mStatus;
    /**
     * Last status reported by the partner. A repeated identical status is dropped before any view
     * work.
     */
    private ChatEngine.ChatStatus mRemoteStatus;
    private LocalDataChangeListener mListener;
    /**
     * Ten-second composing timeout, created on the first applyChatStatus call. mIsTimerRunning
     * records whether it has been started so that it is cancelled only when running.
     */
    private CountDownTimer mTimer;
    private boolean mIsTimerRunning;
    private ChatRecyclerViewAdapter mAdapter;

    /**
     * Layout manager state saved in onPause and applied once in onResume, then cleared.
     */
    private Bundle mBundleRecyclerViewState;
    /**
     * Key under which the engine listener is registered in the constructor and unregistered in
     * onDestroy. Both calls must use the same string.
     */
    private String mInstanceId;

    static private final boolean slowDown = false;

    /**
     * Runs when the fragment is instantiated. It loads the local address book first so that the
     * contact lookups in onCreate find entries, passes the layout to the base class and registers
     * the engine listener if an engine exists.
     */
    public ChatFragment() {
        // init address book
        Data.getAddressBook().readLocal();
        // Must be set before registerListener below, which uses it as the key.
        mInstanceId = this.toString();
        init(R.layout.chat_fragment);
        mDetailsFragmentId = R.id.chat_fragment;
        mChatEngine = MobileClientApp.getChatEngine(); // init chat engine
        if (mChatEngine != null) {
            ClientLog.i(LOG_TAG, "constructor: no chat engine yet");
            mChatEngine.registerListener(mInstanceId, new LocalChatEngineListener());
        }
        mQueryPending = false;
        mAdapter = null;
        // create data change listeners
        mListener = new LocalDataChangeListener();
        // Empty placeholder so that mChatView is never null before onResume builds one from the
        // chat.
        mChatView = new ChatView();
        mTopReached = false;
    }

    /**
     * Chat screen can be passed contactId or jabberId. ContactId is preferred.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreate");
        // Without arguments mChat, mJabberId and mFileCache all stay null, and the rest of the
        // fragment sees an empty screen.
        Bundle args = getArguments();
        if (args == null) {
            ClientLog.e(LOG_TAG, "missing arguments for chat");
            return;
        }

        mAttachments = args.getStringArrayList(ARG_ATTACHMENTS);
        mAttachmentTypes = args.getStringArrayList(ARG_ATTACHMENT_TYPES);
        String jabberId = args.getString(ARG_JABBER_ID, "");
        String contactId = args.getString(ARG_CONTACT_ID, "");
        boolean withInviteDialog = args.getBoolean(ARG_WITH_INVITE_DIALOG, false);
        // After recreation, the values written by onSaveInstanceState replace the original
        // arguments. For example, after a rotation contact_id holds the resolved contact's bookId
        // even if the fragment was opened with only a jabber id.
        if (savedInstanceState != null) {
            // if savedinstancestate is reloading chatfragment, then the initial mContactId is not valid
            contactId = savedInstanceState.getString("contact_id", "");
            jabberId = savedInstanceState.getString("jabber_id", "");
            withInviteDialog = savedInstanceState.getBoolean("withInviteDialog", false);
            ClientLog.v(LOG_TAG, "onCreate(): retrieving fragment arg from savedInstanceState: mContactId=" + contactId);
        }
        // With neither id there is no chat; onResume then leaves the screen empty.
        if (contactId.isEmpty() && jabberId.isEmpty()) {
            ClientLog.e(LOG_TAG, "no contact passed for chat");
            return;
        }

        // remove notification for chat partner
        if (mChatEngine != null) {
            // Uses the raw argument, which is empty when only a contact id was given. onResume
            // repeats the call with the resolved mJabberId.
            LocalNotificationManager.getInstance().disableChatForJabberId(jabberId);
        }
        // retrieve the contact based on bookId or jabberId
        initChatFromContactId(contactId, jabberId);
        mWithInviteDialog = withInviteDialog;
        // create up to date file cache
        mFileCache = new InstantMessagingFileCache(getActivity(), mJabberId);
        // Needed for onCreateOptionsMenu to run, which then removes every menu item.
        setHasOptionsMenu(true);
        // enable animation on recyclerview
        setAnimation(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreateView");
        if (rootView == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return null;
        }

        // On tablets the toolbar inside the layout holds the title. On phones the title is the
        // action bar's custom view, set further down.
        if (AppUtility.isTablet()) {
            View toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            mToolBar = toolbar.findViewById(R.id.chat_actionbar);
        }
        createRecyclerView(rootView);
        // Page loading starts only when no query is pending and the archive top has not been
        // reached. The 200 ms delay lets a short scroll finish before queryMessagesIfOnTop checks
        // again that the list is still at the top.
        setOnTopListener(new GenericListener() {
            @Override
            public void invoke() {
                // user scrolls up
                if (!isLoadingMode() && !mTopReached) {
                    // add 200 milliseconds delay, so that for a short scrolling without effect, the animations still work
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClientLog.i(LOG_TAG, "OnTopListener: queryMessages" );
                            queryMessagesIfOnTop();
                        }
                    }, 200);
                }
            }
        });
        createSendLayout(rootView);
        mSwipeContainer = rootView.findViewById(R.id.swipe_container);
        // only set listeners, if swipecontainer is valid
        if (mSwipeContainer != null) {
            mSwipeContainer.setOnRefreshListener(this);
            mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        }
        // define a drawable for the dropdown
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(R.layout.chat_actionbar);
        }

        mErrorLayout = rootView.findViewById(R.id.error_layout);
        mErrorLayout.setVisibility(View.GONE);
        mActionLayout = rootView.findViewById(R.id.action_layout);
        mActionLayoutHeight = mActionLayout.getHeight();
        mActionLayout.setVisibility(View.GONE);
        // A tap on the dimmed action layout closes it. dismissChatActions works by clicking the
        // title view, whose listener toggles the layout.
        mActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissChatActions();
            }
        });

        mActionListView = rootView.findViewById(R.id.action_list);
        // init list and listeners
        new ChatActionList(mActionListView, mChat, mFileCache, getActivity(), getActivity(), this);

        mStatisticsTextView = rootView.findViewById(R.id.action_statistics);
        View groupInfoLayout = rootView.findViewById(R.id.action_groupinfo_layout);
        groupInfoLayout.setVisibility(mChat != null && mChat.isGroupChat() ? View.VISIBLE : View.GONE);

        mGroupInfoTextView = rootView.findViewById(R.id.action_groupinfo);
        mGroupRoleTextView = rootView.findViewById(R.id.action_groupinfo_role);
        mChipGroup = rootView.findViewById(R.id.participants_chips);

        mEditText = rootView.findViewById(R.id.messageEditText);

        // TEXT entries are placed in the edit field and sent one at a time through doSendClick,
        // which clears the field after each. FILE entries are file paths sent through doSendImage
        // after the storage permission is granted. The lists are then dropped and removed from the
        // arguments, so a recreated view does not send them again.
        if (mAttachments != null && mAttachmentTypes != null) {
            for (int i=0;i<mAttachments.size();i++) {
                if (mAttachmentTypes.get(i).equals("TEXT")) {
                    mEditText.setText(mAttachments.get(i));
                    doSendClick(mEditText);
                }
                if (mAttachmentTypes.get(i).equals("FILE")) {
                    doSendImage(null, mAttachments.get(i));
                }
            }
            mAttachments = null;
            mAttachmentTypes = null;
            getArguments().remove(ARG_ATTACHMENTS);
            getArguments().remove(ARG_ATTACHMENT_TYPES);
        }

        // The root must be focusable and focused to receive key events. Back is consumed only to
        // close a visible action layout; returning false otherwise leaves back handling to the
        // activity.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // if back is pressed
                if( keyCode == KeyEvent.KEYCODE_BACK && mActionLayout.getVisibility()==View.VISIBLE) {
                    dismissChatActions();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }
    /**
     * Passed to every participant chip. Removing a chip needs no action here.
     */
    private class ChipChangeListener extends ChipGroupClassListener {
        @Override
        public void onChipRemoved(ChipGroup cg, Chip chip){
        }
    }

    public void getParticipantsChipGroup (MucChat mucChat, ChipGroup chipGroup, String input) {
        ArrayList<String> members =  mChat.getMucChat().getChatRoom().getMembersJabberIdList();
        Chip chipAll =  ChipGroupUtilities.addChip(getActivity(),chipGroup, "ALL", false, new ChipChangeListener(),
                false, false, true);
        chipAll.setOnClickListener(getChipOnClickListener());
        chipAll.setChipStrokeWidth(2);
        for (String memberJabberId : members) {
            Contact memberContact = Data.getAddressBook().getContactByJabberId(memberJabberId);
            if ( mChat.getMucChat().getChatRoom().getRole(memberJabberId) != ChatRoom.Role.OWNER
                && memberContact != null
                && memberContact.getFullName().toUpperCase().indexOf(input.replace("@","").toUpperCase()) == 0)  {
                Chip chip = ChipGroupUtilities.addChip(getActivity(), chipGroup, memberJabberId, false, new ChipChangeListener(),
                        false, false, true);
                chip.setChipStrokeWidth(2);
                chip.setOnClickListener(getChipOnClickListener());

            }
        }
    }

    private View.OnClickListener getChipOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip)v;
                String[] text = mEditText.getText().toString().split(" ");
                String newText = "";
                for (int n = 0; n < text.length; n++) {
                   if (n != text.length-1) {
                       newText = newText + (newText == "" ? "" : " ") + text[n];
                   } else {
                       String allString = MobileClientApp.getInstance().getString(R.string.chat_all_message);
                       String allShortString = MobileClientApp.getInstance().getString(R.string.chat_all_message_short);
                       newText = newText + (newText == "" ? "" : " ") + "@" + (chip.getText().toString().equals(allString) ? allShortString : chip.getText().toString()) + " ";
                   }
                }

                mEditText.setText(newText);
                mEditText.setSelection(mEditText.getText().length());

                // setText has already run the text watcher, which shows the chips again for the
                // new "@" word. Hiding them here, afterwards, removes them once a choice is made.
                mChipGroup.removeAllViews();
                mChipGroup.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Writes the keys that onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ClientLog.v(LOG_TAG, "onSaveInstanceState()");
        // Stores an empty id if no contact was resolved in onCreate.
        outState.putString("contact_id", mContact != null ? mContact.bookId : "");
        // Can be null when no contact was resolved. Bundle.getString with a default then returns
        // the empty default in onCreate.
        outState.putString("jabber_id", mJabberId);
        outState.putBoolean("withInviteDialog", mWithInviteDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.v(LOG_TAG, "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.v(LOG_TAG, "onResume");

        // Runs on every resume. Its completion redraws the title with the partner's last-activity
        // text.
        AsyncQueryLastActivityTask task = new AsyncQueryLastActivityTask(this);
        task.execute();

        // Runs before the null check below, so the title and error bar are set up even when there
        // is no chat.
        updateTitleView();
        updateErrorView();
        // Without a contact initChatFromContactId made no chat and no session, so there is
        // nothing to show or to listen to.
        if (mChat == null) {
            return;
        }

        // listen to presence updates
        Data.addListener(getClass().getSimpleName(), mListener);

        // rebuild the chat view from the chat
        mChatView = new ChatView(mChat);
        updateModels(mChatView.getItemList());
        // Baseline for the online-state comparison in onChatPeersChange.
        mIsOnline = Data.getChatPeers().isOnline(mJabberId);
        // show read confirmation if there should be one
        sendReadConfirmation();

        if (mChatEngine != null) {
            // update active chat, disable notifications
            LocalNotificationManager.getInstance().disableChatForJabberId(mJabberId);
            // A non-null mChat with a non-null engine means initChatFromContactId created the
            // session, so mChatSession is set here. It pairs with stopChat in onPause.
            mChatSession.startChat();
        }
        // Restores the scroll position saved in onPause, once.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable("recyclerState");
            if (mRecyclerView.getLayoutManager() != null) {
                mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }
            mBundleRecyclerViewState = null;
        }

        // if mWithInviteDialog is set and this is a group chat
        if (mWithInviteDialog && mChat.isGroupChat()) {
            // Cleared before the transaction so that a later resume does not open the participants
            // screen again.
            mWithInviteDialog = false;
            FragmentManager fm = null;
            try {
                fm = getActivity().getSupportFragmentManager();
            } catch (IllegalStateException e) {
                ClientLog.e(LOG_TAG, "openEditMeetingFragment: no fragment manager");
                return;
            }

            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.drawerItem, new ChatContactsAddRemoveFragment(mChat.getMucChat()))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause");

        // Saved here and applied on the next onResume. This keeps the scroll position across a
        // pause when the view survives.
        mBundleRecyclerViewState = new Bundle();
        if (mRecyclerView.getLayoutManager() != null) {
            Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable("recyclerState", listState);
        }

        // remove connection state/buddy presence change listeners
        Data.removeListener(getClass().getSimpleName());
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(false);
        }
        if (mChatSession != null) {
            // INACTIVE is sent while the session is still running, just before stopChat.
            // applyChatStatus also cancels a running composing timer because the new status is not
            // COMPOSING.
            applyChatStatus(ChatEngine.ChatStatus.INACTIVE);
            // remove chat session
            mChatSession.stopChat();
            // resubscribe all notifications
            LocalNotificationManager.getInstance().enableChatForAll();
        }
    }

    /**
     * Swipe-to-refresh handler. Both branches stop the refresh indicator; with no network a toast
     * is shown first.
     */
    @Override
    public void onRefresh() {
        if (!UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }

        mSwipeContainer.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.v(LOG_TAG, "onDestroy");
        mSwipeContainer = null;
        // Unregisters with the same instance key used in the constructor, then removes the session
        // from the engine and clears it.
        if (mChatEngine != null) {
            mChatEngine.unregisterListener(mInstanceId);
        }
        if (mChatSession != null) {
            if (mChatEngine != null) {
                mChatEngine.removeSession(mChatSession);
            }
            mChatSession = null;
        }
    }

    /**
     * Sets the models and a new adapter on the current mChatView item list. onChatChange calls it
     * again after replacing mChatView, so the adapter always points at the newest list.
     */
    @Override
    public void setupModelAdapter() {
        // create the model data from chatView
        setModels(mChatView.getItemList());
        // create the adapter from model data
        mAdapter = new ChatRecyclerViewAdapter(mChatView.getItemList(), this);
        setAdapter(mAdapter);
    }


    /**
     * Removes every item, including any added by super, so this screen shows no options menu. Chat
     * actions are reached through the title view instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu() called");

        if (!isAdded()) {
            ClientLog.e(LOG_TAG, "onCreateOptionsMenu() called: not added");
            return;
        }
        // wipe all menu items
        menu.clear();

    }

    /**
     * Returns false for every item, so the selection is left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        super.onOptionsItemSelected(item);
        return false;
    }

    /**
     * Must be called before onCreateView on phones. Both the custom title view and
     * dismissChatActions depend on it.
     */
    public void setActionBar(ActionBar actionBar) {
        this.mActionBar = actionBar;
    }

    /**
     * Looks up the contact by book id first and then, if that fails, through the existing chat for
     * the jabber id. It returns with mChat null when neither finds one. Otherwise it takes
     * mJabberId from the contact, fetches or creates and registers the Chat, resets both statuses
     * to UNKNOWN, opens a session if an engine exists, and starts the initial archive query.
     */
    private void initChatFromContactId(String contactId, String jabberId) {
        ClientLog.d(LOG_TAG, "initChatFromContactId contactId=" + contactId + " jabberId=" + jabberId);
        // retrieve contact from addressbook
        mContact = null;
        if (!contactId.isEmpty()) {
            mContact = Data.getAddressBook().getContactByBookId(contactId);
        }
        if (mContact == null && !jabberId.isEmpty()) {
            Chat chat = Data.getChats().getByJabberId(jabberId);
            if (chat != null) {
                mContact = chat.getContact();
            }
        }
        if (mContact == null) {
            ClientLog.e(LOG_TAG, "initChatFromContactId without contact");
            return;
        }

        ClientLog.i(LOG_TAG, "initChat for " + mContact.getFullName());
        mJabberId = mContact.getJabberId();

        // get the chat model for this contact
        Chats chats = Data.getChats();
        // Creating and adding the chat when it is missing ensures the later Data lookups and
        // change events find this chat.
        mChat = chats.getByContact(mContact);
        mStatus = ChatEngine.ChatStatus.UNKNOWN;
        mRemoteStatus = ChatEngine.ChatStatus.UNKNOWN;
        // add chat if necessary
        if (mChat  == null) {
            mChat = new Chat(mContact);
            chats.add(mChat);
        }

        if (mChatEngine != null) {
            mChatSession = mChatEngine.createSession(mJabberId);
        }
        // Set before the query starts so that element change events are ignored until the task's
        // onPostExecute clears it. The argument 0 selects the full archive query instead of a page
        // load.
        mQueryPending = true;
        AsyncQueryTask task = new AsyncQueryTask(this);
        task.execute(0L);

    }
    // adapter event callbacks

    void onItemClicked(View sharedView, ChatViewItem item) {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if ( layoutManager instanceof LinearLayoutManager) {
            // The position found here is only logged.
            int scrollToAfterUpdate = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
            ClientLog.e(LOG_TAG, "found scroll position " + scrollToAfterUpdate);
        }
        ClientLog.i(LOG_TAG, "onItemClicked");
        if (item.isMessage()) {
            ClientLog.i(LOG_TAG, "onItemClicked: text message");
            ChatMessage message = item.getChatMessage();
            if (message.isSendFailed()) {
                ClientLog.i(LOG_TAG, "onItemClicked: resend message with id=" + message.getId());
                // Resends under the original id and stores the id the session returns. Only a
                // successful resend changes the state to SENT and sends a change notification.
                ChatSession.SendMessageResult result = mChatSession.sendMessageWithId(message.getBody(), message.getId());
                message.setId(result.id);
                if (result.success == false) {
                    message.setState(ChatMessage.State.SEND_FAILED);
                    Utilities.showToast(R.string.im_chat_resend_failure);
                } else {
                    message.setState(ChatMessage.State.SENT);
                    Utilities.showToast(R.string.im_chat_resend_success);
                    Data.onChatElementChanged(mChat, message);
                }
            }
            else if ( mChat.isGroupChat() ) {
                // For group chats the toast lists who has read up to this message's timestamp.
                Utilities.showToastLong(mChat.getMucChat().getLocalizedReadContactList(message.getTimestamp()));
            }
            return;
        }
        if (item.isSubscriptionStatus()) {
            ChatSubscription.handleUserAction(getActivity(), mChat.getJabberId());
            return;
        }

        ClientLog.i(LOG_TAG, "onItemCLicked: file or image");
        final ChatMessageFile messageFile = item.getChatMessageFile();
        // sendFileForItem ignores the tap while an upload for this message is still pending.
        if (messageFile.isSendFailed()) {
            ClientLog.i(LOG_TAG, "onItemClicked: resend failed file");
            sendFileForItem(messageFile);
            return;
        }
        if (item.isImage()) {
            ClientLog.i(LOG_TAG, "onItemClicked: open image");
            if (!messageFile.isFileDownloaded()) {
                ClientLog.i(LOG_TAG, "onItemClicked: download file");
                // The pending flag and the change notification let the row show the download. The
                // image viewer opens right away even while the download is still running.
                messageFile.setDownloadPending(true);
                mChatSession.downloadFile(messageFile);
                Data.onChatElementChanged(mChat, messageFile);
            }
            if ( mChat.isGroupChat() ) {
                Utilities.showToastLong(mChat.getMucChat().getLocalizedReadContactList(messageFile.getTimestamp()));
            }
            openChatImageFragment(sharedView, messageFile);
        } else {
            // is file
            if (!messageFile.isFileDownloaded()) {
                ClientLog.i(LOG_TAG, "onItemClicked: download file");
                messageFile.setDownloadPending(true);
                mChatSession.downloadFile(messageFile);
                Data.onChatElementChanged(mChat, messageFile);
            } else {
                ClientLog.i(LOG_TAG, "onItemClicked: open file");
                // Kept for the ACTIVITY_OPEN_FILE fallback in onActivityResult.
                mSelectedView = sharedView;
                mSelectedChatMessageFile = messageFile;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri contentUri = Uri.parse("content://" + MobileClientApp.getInstance().getString(R.string.file_provider) + "/IM"             + messageFile.getFile().getAbsolutePath().replace(mFileCache.getBaseDirectory(), ""));
                intent.setDataAndType(contentUri, messageFile.getContentType());
                // Gives the receiving app read access to this one URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ClientLog.i(LOG_TAG, "onItemClicked: open file " + contentUri.toString());
                // Any failure to start a viewer, such as no app for the content type, shows a
                // toast instead.
                try {startActivity(intent); }
                catch ( Exception e) {
                    ClientLog.e(LOG_TAG, "Exception : " + e.getMessage() );
                    Utilities.showToast(R.string.fax_no_suppoted_applicaion);
                }
            }
        }
    }

    /**
     * Null-safe, so it can be called before a chat exists.
     */
    protected boolean isGroupChat() {
        return mChat != null && mChat.isGroupChat();
    }

    private boolean isServerGroup() {
        return isGroupChat() && mChat.getMucChat().isServerGroup();
    }

    /**
     * Ends the whole hosting activity, not only this fragment.
     */
    private void closeChatFragment() {
        ClientLog.i(LOG_TAG, "closeChatFragment");
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Hides the title arrow and blackens the action bar; updateTitleView restores both later.
     * Tablets show the viewer as a detail fragment. Phones replace the drawer item with it, using
     * a shared element transition on Lollipop and newer.
     */
    private void openChatImageFragment(final View sharedView, final ChatMessageFile messageFile) {
        mActionDownImage.setVisibility(View.INVISIBLE);
        if (mActionBar != null) {
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        ChatImageFragment newFragment = new ChatImageFragment();
        newFragment.setChatMessageFile(messageFile);
        newFragment.setFileCache(mFileCache);

        if (AppUtility.isTablet()) {
            ((MainTabletActivity) MobileClientApp.sMainActivity).addDetailFragment(newFragment);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // first set transitions of new fragment
                newFragment.setSharedElementEnterTransition(new DetailsTransition());
                newFragment.setSharedElementReturnTransition(new DetailsTransition());
                // Fade animations for items that do not have a shared view
                newFragment.setEnterTransition(new Fade());
                setExitTransition(new Fade());
            }
            if (getActivity() != null) {
                // Get the transaction
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // The shared element name is built from the tapped view. The entering fragment's
                // view must carry the same transition name for the shared image animation to
                // match.
                transaction.addSharedElement(sharedView, "target_image" + sharedView.toString());

                transaction
                        .replace(R.id.drawerItem, newFragment)
                        .addToBackStack(null)
                        .commit();
            }
            else {
                ClientLog.e(LOG_TAG, "openChatImageFragment without activity");
            }
        }
    }

    /**
     * Jumps straight to the last item and then smooth-scrolls to it. For example, with 5 items
     * both calls target position 4; with 1 item only the smooth scroll runs; with 0 items nothing
     * happens.
     */
    private void scrollToLastMessage() {
        if (mRecyclerView.getAdapter() == null) {
            return;
        }
        // scroll to last position
        final int itemCount = mRecyclerView.getAdapter().getItemCount();
        // if there are more than two messages, scroll directly to the position before the last to force immediate animations
        if (itemCount > 1) {
            mRecyclerView.scrollToPosition(itemCount - 1);
        }
        if (itemCount > 0) {
            mRecyclerView.smoothScrollToPosition(itemCount - 1);
        }
    }

    /**
     * Closes the actions by clicking the title view, whose listener toggles the layout. Callers
     * therefore invoke it only while the actions are showing, as the back key handler checks.
     */
    private void dismissChatActions() {
        View titleView;
        if (AppUtility.isTablet()) {
            titleView = mToolBar;
        } else {
            titleView = mActionBar.getCustomView();
        }
        if (titleView != null) {
            titleView.performClick();
        } else {
            ClientLog.e(LOG_TAG, "dismissChatActions: cannot find titleView");
        }
    }

    private void createRecyclerView(View rootView) {
        mRecyclerView = rootView.findViewById(R.id.contactRecyclerView);
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                // Reacts when the list's bottom edge moves up, for example from 1800 to 1100
                // pixels, and keeps the newest message in view. A bottom of 0 is ignored. The 10
                // ms delay lets the new layout settle before scrolling.
                if (bottom > 0 && bottom < oldBottom) {
                    ClientLog.e(LOG_TAG, "DEV: recyclerview is scrolling!");
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToLastMessage();
                        }
                    }, 10);
                }
            }
        });
    }

    /**
     * Wires the input area: it measures the attachment panel, reports composing status and
     * @-mention chips as the user types, and hooks up the send, more, video, camera, gallery, file
     * and emoji buttons.
     */
    private void createSendLayout(View rootView) {
        mHideEnterTextLayout = rootView.findViewById(R.id.hideEnterTextLayout);
        mSelectInputLayout = rootView.findViewById(R.id.selectInputLayout);
        // register on layout listener to have initial height
        ViewTreeObserver vto = mSelectInputLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // Ensure you call it only once
                mSelectInputLayoutHeight = mSelectInputLayout.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mSelectInputLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mSelectInputLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                mSelectInputLayout.setVisibility(View.GONE);
            }
        });
        final EditText editText = rootView.findViewById(R.id.messageEditText);
        editText.addTextChangedListener(new TextWatcher() {
            boolean metaEntry = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change that leaves text sends COMPOSING, which restarts the ten-second
                // timer that later sends PAUSED.
                if (s.length() > 0) {
                    applyChatStatus(ChatEngine.ChatStatus.COMPOSING);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In group chats the chips follow the last space-separated word. "hello @ma" shows
                // members whose name starts with "ma", while an empty field or a last word without
                // "@" hides and empties the chip group. A trailing space does not end the mention,
                // because split drops trailing empty strings.
                if (mChat.isGroupChat()) {
                    mChipGroup.setVisibility(View.VISIBLE);
                    String[] text = s.toString().split(" ");
                    if (text.length > 0 && text[text.length-1].length()>0 && text[text.length-1].substring(0,1).equals("@")) {
                        mChipGroup.removeAllViews();
                        getParticipantsChipGroup(mChat.getMucChat(), mChipGroup, text[text.length-1]);
                    } else {
                        mChipGroup.setVisibility(View.GONE);
                        mChipGroup.removeAllViews();
                    }
                }

            }
        });
        ImageButton sendButton = rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              doSendClick(editText);
                                          }
                                      }
        );
        final ImageButton moreButton = rootView.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // Toggles the attachment panel. Opening fades it in
                                              // and, on phones, moves the list up by
                                              // mSelectInputLayoutHeight; closing moves the list
                                              // back by the same amount. The arrow turns 180
                                              // degrees each way. For a 240-pixel panel the list
                                              // moves by -240 and then +240.
                                              if (mSelectInputLayout.getVisibility() == View.GONE) {
                                                  mSelectInputLayout.setVisibility(View.VISIBLE);
                                                  mSelectInputLayout.setAlpha(0.0f);
                                                  mSelectInputLayout.animate().setDuration(500l).translationY(0f).alpha(1f).setListener(null);

                                                  if (!AppUtility.isTablet()) {
                                                      mRecyclerView.animate().setDuration(500l).translationYBy(0 - mSelectInputLayoutHeight);
                                                  } else {
                                                      ValueAnimator valueAnimator = ValueAnimator.ofInt(mRecyclerView.getHeight(), 0 - mSelectInputLayoutHeight);
                                                      valueAnimator.setDuration(500);
                                                      valueAnimator.start();
                                                  }
                                                  moreButton.animate().setDuration(500l).rotationBy(180.0f);
                                              } else {
                                                  if (!AppUtility.isTablet()) {
                                                      mRecyclerView.animate().setDuration(500l).translationYBy(mSelectInputLayoutHeight);
                                                  } else {
                                                      ValueAnimator valueAnimator = ValueAnimator.ofInt(mRecyclerView.getHeight(), mSelectInputLayoutHeight);
                                                      valueAnimator.setDuration(500);
                                                      valueAnimator.start();
                                                  }
                                                  // The panel slides down by its own height while
                                                  // fading out. It becomes GONE only when the
                                                  // animation ends, so it stays visible for the whole
                                                  // fade.
                                                  mSelectInputLayout.animate().setDuration(500l).translationY((float) mSelectInputLayout.getHeight()).alpha(0f).setListener(new AnimatorListenerAdapter() {
                                                      @Override
                                                      public void onAnimationEnd(Animator animation) {
                                                          super.onAnimationEnd(animation);
                                                          mSelectInputLayout.setVisibility(View.GONE);
                                                      }
                                                  });
                                                  moreButton.animate().setDuration(500l).rotationBy(-180.0f);
                                              }
                                          }
                                      }
        );

        // Runs after camera permission is granted. The capture is written through the file
        // provider to camera.mp4 in the cache, at quality 1, with a size limit of 10 * 1024 * 1024
        // = 10,485,760 bytes and a duration limit of 10 seconds. onActivityResult reads camera.mp4
        // from the app cache directory.
        Permissions.ResultListener videoListener = new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                Uri contentUri = Uri.parse("content://" + MobileClientApp.getInstance().getString(R.string.file_provider) + "/cache/camera.mp4");
                ClientLog.e(LOG_TAG, "captureImage uri=" + contentUri.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10 * 1024 * 1024l);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                startActivityForResult(intent, ACTIVITY_GET_VIDEO_CAMERA);
            }
        };
        ImageButton videoButton = rootView.findViewById(R.id.videoButton);
        videoButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Permissions.requestCamera(getActivity(), videoListener);

                                              }
                                          }
        );

        // Same as the video flow, but for a still photo saved as camera.jpeg, which
        // onActivityResult sends as image/jpeg.
        Permissions.ResultListener cameraListener = new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri contentUri = Uri.parse("content://" + MobileClientApp.getInstance().getString(R.string.file_provider) + "/cache/camera.jpeg");
                ClientLog.e(LOG_TAG, "captureImage uri=" + contentUri.toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                startActivityForResult(intent, ACTIVITY_GET_IMAGE_CAMERA);
            }
        };
        ImageButton cameraButton = rootView.findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Permissions.requestCamera(getActivity(), cameraListener);
                                          }
                                      }
        );
        ImageButton galleryButton = rootView.findViewById(R.id.galleryButton);
        // Picks an image from the gallery. The returned URI is turned into a file name only after
        // the storage permission is granted in onActivityResult.
        galleryButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Intent intent = new Intent(Intent.ACTION_PICK);
                                              intent.setType("image/*");
                                              startActivityForResult(intent, ACTIVITY_GET_IMAGE_GALLERY);
                                          }
                                      }
        );
        ImageButton fileButton = rootView.findViewById(R.id.fileButton);
        // Lets the user choose any openable file through a chooser. The result URI goes to
        // doSendImage, which works out the MIME type.
        fileButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                  intent.addCategory(Intent.CATEGORY_OPENABLE);
                                                  intent.setType("*/*");
                                                  Intent chooser = Intent.createChooser(intent, getString(R.string.file_select_title));
                                                  startActivityForResult(chooser, ACTIVITY_GET_FILE);
                                              }
                                          }
        );
        ImageButton emojiButton = rootView.findViewById(R.id.emojiButton);
        emojiButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Character.toChars returns a surrogate pair for a
                                                  // code point above U+FFFF, so a single character is
                                                  // appended at the end of the text, not at the
                                                  // cursor.
                                                  String smileyString = new String(Character.toChars(0x1F60A));
                                                  editText.append(smileyString);
                                              }
                                          }
        );
    }

    /**
     * Sends the trimmed text, so "  hi " is sent as "hi". Blank input returns without clearing the
     * field. The session returns the message id, and the state is LOCAL or SEND_FAILED depending
     * on the result. ACTIVE cancels the composing timer, the message is added to the chat and it
     * is saved in the background. Without a session only a toast is shown, but the field is still
     * cleared.
     */
    private void doSendClick(EditText editText) {
        String body = editText.getText().toString().trim();
        if (body.isEmpty() ) {
            return;
        }
        ClientLog.i(LOG_TAG, "send message " + body);
        // send the chat message via network
        if ( mChatSession != null) {
            ChatSession.SendMessageResult result = mChatSession.sendMessage(body);
            ChatMessage message = new ChatMessage(result.id, UserInfo.getJabberId(), mJabberId);
            message.setBody(body);
            message.setState(result.success ? ChatMessage.State.LOCAL : ChatMessage.State.SEND_FAILED);
            applyChatStatus(ChatEngine.ChatStatus.ACTIVE);
            // and add chat message to list
            mChat.addMessage(message);
            // write the chat message
            new AsyncWriteChatMessageTask(message).execute();
        } else {
            Utilities.showToast(R.string.im_chat_resend_failure);
        }
        editText.setText("");

    }

    /**
     * Loads an older page when the list is at the top. Once the session says the archive is
     * complete, an end marker is added once (addItemInfoEnd reports whether it was added). A new
     * page starts only when connected, not already loading, at the top and with a layout manager.
     */
    private void queryMessagesIfOnTop() {
        if (mChatEngine == null || mChatSession == null) {
            return;
        }
        if ( !mChatEngine.isConnected() ) {
            ClientLog.d(LOG_TAG, "queryMessagesIfOnTop: no connection to server");
            return;
        }
        if (mChatSession.queryIsComplete()) {
            if (mChatView.addItemInfoEnd()) {
                ClientLog.i(LOG_TAG, "queryMessagesIfOnTop: end of query reached");
                updateModels(mChatView.getItemList());
                mAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (isLoadingMode()) {
            ClientLog.i(LOG_TAG, "queryMessagesIfOnTop: isLoadingMode");
            return;
        }
        if (!isOnTop() || mRecyclerView.getLayoutManager() == null) {
            return;
        }
        ClientLog.i(LOG_TAG, "queryMessagesIfOnTop: start loading");
        // Sets mQueryPending and shows the loading row before the task starts, so the on-top
        // listener cannot start a second query meanwhile.
        enterLoadingMode();

        int visibleItems = mRecyclerView.getLayoutManager().getChildCount();
        mScrollToAfterQuery = Math.max(visibleItems - 3, 0);

        int firstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        mScrollToAfterQuery = Math.max(lastVisibleItem - 3, 0);
        // The first visible position is the one the task scrolls back to, shifted by the number of
        // items the page adds.
        mScrollToAfterQuery = firstVisibleItem;
        ClientLog.e(LOG_TAG, "DEV visible=" + visibleItems + " first=" + firstVisibleItem + " last=" + lastVisibleItem);

        AsyncQueryTask task = new AsyncQueryTask(this);
        // query previous in background
        task.execute(1L);
    }

    /**
     * Sends status through the session and manages the composing timeout. A COMPOSING status
     * starts a ten-second timer, and any other status cancels it. If no new COMPOSING comes within
     * ten seconds, PAUSED is sent. For example, keystrokes at 0 s and 3 s lead to PAUSED at 13 s.
     * Without a session nothing is recorded.
     */
    private void applyChatStatus(final ChatEngine.ChatStatus status) {
        ClientLog.i(LOG_TAG, "setChatStatus status=" + status);
        if (mChatSession == null) {
            ClientLog.e(LOG_TAG, "applyChatStatus without ChatSession. status=" + status);
            return;
        }
        if (mTimer == null) {
            // The tick interval equals the whole duration, so only onFinish matters. Its PAUSED
            // call cancels nothing and starts no new timer.
            mTimer = new CountDownTimer(10000, 10000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    mIsTimerRunning = false;
                    if (mStatus == ChatEngine.ChatStatus.COMPOSING) {
                        applyChatStatus(ChatEngine.ChatStatus.PAUSED);
                    }
                }
            };
            mIsTimerRunning = false;
        }

        mStatus = status;
        mChatSession.setChatStatus(status);

        // update timeout, de-dupe timeout events
        if (mIsTimerRunning) {
            mIsTimerRunning = false;
            mTimer.cancel();
        }
        if (mStatus == ChatEngine.ChatStatus.COMPOSING) {
            mIsTimerRunning = true;
            mTimer.start();
        }
    }

    /**
     * Redraws the title on the UI thread: the name, the dropdown arrow and its toggle, presence or
     * group member info, last seen, initials or picture, and whether text input is covered. It
     * works without a chat; the title is then disabled and shows no name.
     */
    private void updateTitleView() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ChatFragment reference = this;
        // update must run on main thread
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        View titleView;
                        if (AppUtility.isTablet()) {
                            titleView = mToolBar;
                        } else {
                            titleView = (mActionBar == null) ? null : mActionBar.getCustomView();

                        }
                        if (titleView == null) {
                            ClientLog.e(LOG_TAG, "updateTitleView without actionBar");
                            return;
                        }
                        if (mActionBar != null) {
                            // Resets the action bar colour, undoing the black set by
                            // openChatImageFragment.
                            mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_blue_dark)));
                        }
                        TextView textView = titleView.findViewById(R.id.chatName);
                        Contact contact = null;
                        if (mChat != null) {
                            contact = mChat.getContact();
                            textView.setText(contact.getFullName());
                        }
                        // define dropdown image
                        mActionDownImage = titleView.findViewById(R.id.downImage);
                        mActionDownImage.setVisibility(View.VISIBLE);

                        // make the title clickable to toggle the chat actions, which need a chat
                        titleView.setClickable(true);
                        titleView.setFocusable(true);
                        titleView.setEnabled(mChat != null);
                        titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opening closes the keyboard, rebuilds the action list, turns the
                                // arrow, then slides and fades in the layout and fills the
                                // statistics. Those show the group creation time or the oldest
                                // message, plus the cached file count and size, for example
                                // "Downloaded files: 3 (1.2 MB)". Closing fades the layout out and
                                // marks it GONE at the end.
                                if (mActionLayout.getVisibility() == View.GONE) {
                                    if (getActivity() != null) {
                                        Utilities.closeSoftKeyboard(getActivity());
                                    }
                                    new ChatActionList(mActionListView, mChat, mFileCache, getActivity(), getActivity(), reference);
                                    mActionDownImage.animate().setDuration(500l).rotation(180.0f);
                                    mActionLayout.setVisibility(View.VISIBLE);
                                    mActionLayout.bringToFront();
                                    mActionLayout.setAlpha(0);
                                    mActionLayout.animate().setDuration(500l).translationY(mActionLayoutHeight).alpha(1.0f).setListener(null);

                                    String statistics = "";
                                    if (mChat.isGroupChat()) {
                                        statistics = "Group created: " + Utilities.formatDateTime(mChat.getMucChat().getCreated().getTime()) + "\n";
                                    } else {
                                        ChatMessage message = mChat.getFirstMessage();
                                        if (message != null) {
                                            statistics = "Oldest message: " + Utilities.formatDateTime(message.getTimestamp()) + "\n";
                                        }
                                    }
                                    statistics += "Downloaded files: " + mFileCache.getFileCount() + " ("  + Utilities.formatFileSize(mFileCache.getFileStorageSize()) + ")";
                                    mStatisticsTextView.setText(statistics);
                                    if ( mChat.isGroupChat() ) {
                                        mGroupInfoTextView.setVisibility(View.VISIBLE);
                                        mGroupInfoTextView.setText(mChat.getMucChat().getMemberListString());
                                        mGroupInfoTextView.setMovementMethod(new ScrollingMovementMethod());
                                        mGroupRoleTextView.setText(mChat.getMucChat().getMyLocalizedRole());
                                    }
                                    // The error bar is hidden while the actions are visible, so it
                                    // is re-evaluated whenever they open or close.
                                    updateErrorView();
                                } else {
                                    mActionLayout.animate().setDuration(500l).translationY(0).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            mActionLayout.setVisibility(View.GONE);
                                            updateErrorView();
                                        }
                                    });
                                    mActionDownImage.animate().setDuration(500l).rotation(0.0f);
                                }
                            }
                        });
                        ImageView imageView = titleView.findViewById(R.id.im_image);
                        ImageView groupImageView = titleView.findViewById(R.id.im_group_image);
                        TextView statusView = titleView.findViewById(R.id.im_status);
                        TextView lastSeenText = titleView.findViewById(R.id.im_last_seen);
                        ImageView lastSeenImage = titleView.findViewById(R.id.im_last_seen_image);
                        String lastSeenString = "";
                        // Cleared on every redraw so an old last-seen text does not remain. It is
                        // shown again only for one-to-one chats when the session supplies a
                        // non-empty string.
                        lastSeenText.setText(lastSeenString);
                        lastSeenImage.setVisibility(View.GONE);

                        if (mChat != null) {
                            if (mChat.isGroupChat()) {
                                imageView.setVisibility(View.GONE);
                                groupImageView.setVisibility(View.VISIBLE);
                                statusView.setText(mChat.getMucChat().getMembersListOrNumber());
                            } else {
                                imageView.setVisibility(View.VISIBLE);
                                groupImageView.setVisibility(View.GONE);
                                ContactsUtility.updatePresenceViews(mContact.userId, true, true, statusView, imageView, null, null, null);
                                // update last seen string and make visible, if string is not empty
                                if ( mChatSession != null) {
                                    lastSeenString = mChatSession.getLocalizedLastSeenString();
                                }
                                if (!lastSeenString.isEmpty()){
                                    lastSeenText.setText(lastSeenString);
                                    lastSeenImage.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // set initials
                        TextView contactInitials = titleView.findViewById(R.id.contactInitials);
                        contactInitials.setVisibility(View.VISIBLE);
                        if (contact != null) {
                            contactInitials.setText(contact.getInitials());
                            contactInitials.setBackgroundResource(contact.getInititialsBackgroundResource());
                        }

                        // set image if available
                        ImageView userImage = titleView.findViewById(R.id.userImage);
                        userImage.setVisibility(View.INVISIBLE);
                        if (contact != null && contact.hasPicture()) {
                            contactInitials.setVisibility(View.GONE);
                            userImage.setVisibility(View.VISIBLE);

                            // An out-of-date picture with network access only queues a fetch, and
                            // no bitmap is set in this pass. Otherwise the stored bitmap is shown
                            // even if it is old.
                            if (!contact.isPictureUpToDate() && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                                Data.getContactImageStore().queueImageRequest(contact.bookId);
                            } else {
                                userImage.setImageBitmap(contact.getImageBitmap());
                            }
                        } else if (isGroupChat()) {
                            contactInitials.setVisibility(View.GONE);
                            userImage.setVisibility(View.VISIBLE);
                            // Group chats without a contact picture show a built-in image, with a
                            // separate one for server groups.
                            userImage.setImageResource(isServerGroup() ? R.drawable.group_server_profile_image : R.drawable.group_profile_image);
                        }

                        // Input is covered when there is no chat or the user may not send, using the
                        // group's send permission for group chats and the chat's own otherwise.
                        if (mChat == null || (!isGroupChat() && !mChat.canISend()) || (isGroupChat() && !mChat.getMucChat().canISend()) ) {
                            mHideEnterTextLayout.setVisibility(View.VISIBLE);
                            mHideEnterTextLayout.bringToFront();
                        } else {
                            mHideEnterTextLayout.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    /**
     * Registered with the engine in the constructor. Its view work is posted to the UI thread and
     * runs only while the fragment is added.
     */
    private class LocalChatEngineListener extends ChatEngineListener {


        @Override
        public void onConnectionStatusChanged() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateErrorView();
                        updateTitleView();
                    }
                });
            }
        }

        @Override
        public void onFileTransferNotification(ChatMessageFile messageFile) {
            // Only logs the incoming transfer; the transfer itself is handled elsewhere.
            ClientLog.d(LOG_TAG, "onFileTransferReceived file=" +messageFile.getFileName() + " size=" + messageFile.getFileSize() + " contenttype=" + messageFile.getContentType() + " key=" + messageFile.getKey());
        }

        @Override
        public void onChatStatusChanged(final String jabberId, final ChatEngine.ChatStatus status) {
            // Ignores status for other peers and repeats of the last status. mRemoteStatus is
            // updated before the post, so the runnable acts on the newest status when it runs.
            if (!isAdded() || !jabberId.equals(mJabberId)) {
                return;
            }
            if (mRemoteStatus ==  status) {
                return;
            }
            mRemoteStatus = status;
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            ClientLog.i(LOG_TAG, "onChatStatusChanged: status=" + mRemoteStatus.toString());
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // COMPOSING adds a typing row, showing the contact name in groups.
                            // ACTIVE marks messages as seen up to the last read confirmation
                            // received and scrolls to show them. Any other status removes the
                            // typing row.
                            switch (mRemoteStatus) {
                                case COMPOSING:
                                    boolean needUpdate = false;
                                    if ( mChat.isGroupChat() ) {
                                        Contact contact = Data.getAddressBook().getContactByJabberId(mJabberId);
                                        if ( contact != null ) {
                                            needUpdate = mChatView.addItemTypingWithName(contact.getFullName());
                                        }
                                    }
                                    else {
                                        needUpdate = mChatView.addItemTyping();
                                    }
                                    // The typing row is appended at the end of the item list, so
                                    // the insertion is reported at the last index.
                                    if (needUpdate) {
                                        // The typing row is added as the last item, so its index
                                        // is the list size minus one.
                                        mAdapter.notifyItemInserted(mChatView.getItemList().size() - 1);
                                        // if at bottom, scroll to typing status indicator
                                        scrollToLastMessage();
                                    }
                                    break;
                                case ACTIVE:
                                    if (mChatView.updateSeen(mChat.getLastReadConfirmationReceived()) > 0) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    updateModels(mChatView.getItemList());
                                    // scroll to bottom in order to show confirmation
                                    scrollToLastMessage();
                                    break;
                                default:
                                    if (mChatView.removeItemTyping()) {
                                        // After removal, the row's old index equals the new size.
                                        // For example, with 10 items where the typing row is at 9,
                                        // removing it leaves a size of 9, so position 9 is
                                        // reported removed.
                                        mAdapter.notifyItemRemoved(mChatView.getItemList().size());
                                        // scroll to last message after typing indicator disappeared
                                        scrollToLastMessage();
                                    }
                                    break;
                            }
                        }
                    });
        }
    }
    /**
     * Registered with Data in onResume and removed in onPause. It keeps the title, the list and
     * read confirmations in step with presence, peer and chat changes.
     */
    private class LocalDataChangeListener extends GenericDataListener {
        /**
         * Method invoked when state of user online status changes
         */
        @Override
        public void onUserPresenceChange(String userId) {
            updateTitleView();
        }

        /**
         * Method invoked when ChatPeer data set changes
         */
        @Override
        public void onChatPeersChange() {
            ClientLog.d(LOG_TAG, "onChatPeersChange: state=" + Data.getChatPeers().getSubscriptionState(mJabberId));
            // For contacts that can chat, the title is redrawn only when the online state flips,
            // and mIsOnline is toggled to match. For other contacts every peer change redraws it.
            if ( mContact.canChat() ) {
                if (mIsOnline != Data.getChatPeers().isOnline(mJabberId)) {
                  mIsOnline = !mIsOnline;
                    updateTitleView();
                }
            }
            else  {
                updateTitleView();
            }
        }

        @Override
        public void onChatChange(Chat chat) {
            ClientLog.d(LOG_TAG, "onChatChange");
            // Skipped while loading. leaveLoadingMode clears the flag first and then raises a chat
            // change, so the page's messages are picked up afterwards.
            if (isLoadingMode()) {
                ClientLog.v(LOG_TAG, "onChatChange: isLoadingMode");
                return;
            }
            // only update if the change concerns this chat
            if (!chat.getContact().isSameUser(mChat.getContact())) {
                return;
            }
            // Replaced before the UI post, so setupModelAdapter in the runnable binds the new
            // list.
            mChatView = new ChatView(mChat);
            // make this run from main thread
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                ClientLog.d(LOG_TAG, "onChatChange: update list: " + mChat.getMessages().size());
                                // remember whether the list is scrolled to the bottom
                                boolean atBottom = isAtBottom();
                                setAnimation(false);
                                setupModelAdapter();
                                setAnimation(true);
                                mAdapter.notifyDataSetChanged();
                                updateTitleView();
                                ClientLog.d(LOG_TAG, "onChatChange: update chatview: " + mChatView.getItemSize());
                                // if we were at bottom, scroll to bottom again (e.g.to show seen message)
                                if ( atBottom ) {
                                    scrollToLastMessage();
                                }
                                // Confirms any newly received messages now that they are on
                                // screen.
                                sendReadConfirmation();
                            }
                        } );
            }
        }

        @Override
        public void onChatElementChange(final Chat chat, final ChatMessage chatMessage) {
            ClientLog.d(LOG_TAG, "onChatElementChange");
            // Ignored during a query so that single-row updates do not race the full rebuild that
            // follows it.
            if (mQueryPending) {
                return;
            }
            if (!chat.getContact().isSameUser(mChat.getContact()) ) {
                return;
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // find the message in chatView by id
                                int position = mChatView.getItemPosById(chatMessage.getId());
                                // A message found by its id updates one row. Otherwise the whole
                                // list is refreshed.
                                if (position >= 0) {
                                    mAdapter.notifyItemChanged(position);
                                } else {
                                    mAdapter.notifyDataSetChanged();
                                    ClientLog.e(LOG_TAG, "DEV: this should be changed to notifyItem!");
                                }
                            }
                        } );
            }
        }
    }


    // item adapter callbacks for dialog actions

    @Override
    public void onChatActionClose() {
        // any click on action item collapses
        dismissChatActions();
    }

    /**
     * Ending the chat closes the hosting activity.
     */
    @Override
    public void onChatTerminated() {
        // close complete chat
        closeChatFragment();
    }

    /**
     * Tablets show the contact details as a detail fragment. Phones replace the container in
     * mDetailsFragmentId with slide animations, on the back stack, so back returns to the chat.
     */
    @Override
    public void onContactDetailsSelected(Bundle bundle) {
        // open details fragment
        ContactDetailsFragment newFragment = new ContactDetailsFragment();
        newFragment.setArguments(bundle);

        if (AppUtility.isTablet()) {
            ((MainTabletActivity) MobileClientApp.sMainActivity).showDetailFragment(newFragment);
        } else if (getActivity() != null) {
            // Get the transaction
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // animate
            transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_out_right, android.R.anim.slide_out_right
            );
            transaction
                    .replace(mDetailsFragmentId, newFragment)
                    .addToBackStack(null)
                    .commit();
        }
        else {
            ClientLog.e(LOG_TAG, "onContactDetailsSelected: no activity");
        }
    }

    /**
     * On phones the screen sharing fragment replaces the drawer item under the back stack entry
     * "remote_screen".
     */
    @Override
    public void onScreenSharingSelected() {
        // open screeen sharing fragment
        if (AppUtility.isTablet()) {
            ((MainTabletActivity) MobileClientApp.sMainActivity).openScreenSharing();
        } else if (getActivity() != null) {
            ScreenSharingFragment newFragment = new ScreenSharingFragment();
            // open fragment
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.drawerItem, newFragment)
                    .addToBackStack("remote_screen");
            transaction.commit();
        }
        else  {
            ClientLog.e(LOG_TAG, "onScreenSharingSelected without activity");
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
    }

    // query task
    private static class AsyncQueryTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * The static task holds an explicit fragment reference. An argument of 0 queries the full
         * archive for mJabberId, and any other value queries the previous page. A result of 0
         * messages sets mTopReached. The returned flag says whether this was a page load.
         */
        ChatFragment ref;

        AsyncQueryTask(ChatFragment reference) {
            ref = reference;
        }

        protected synchronized Boolean doInBackground(Long... timestamps) {
            // initiate a message query
            ClientLog.i(LOG_TAG, "query previous page in background: timestamp=" + timestamps[0]);
            // if chat session is not yet available, abort here
            if (ref.mChatSession == null) {
                return false;
            }
            int result = 0;
            if (timestamps[0] == 0) {
                result = ref.mChatSession.queryMessageArchive(ref.mJabberId);
            } else {
                result = ref.mChatSession.queryMessageArchivePrevious();
            }
            ClientLog.e(LOG_TAG, "DEV: retrieved message count=" + result);
            if ( result == 0 ) {
                ref.mTopReached = true;
            }
            return timestamps[0] != 0;
        }

        /**
         * For a page load it waits 1000 ms, counts the items before and after leaving loading
         * mode, and scrolls to the saved position plus the number of new items. For example, if
         * there were 21 items before and a fresh ChatView has 40, the difference is 19; a saved
         * position of 0 then scrolls to 19, keeping the same message at the top. The difference
         * never goes below 0.
         */
        protected void onPostExecute(final Boolean wasPagingQuery) {
            ClientLog.i(LOG_TAG, "query in background done: wasPagingQuery=" + wasPagingQuery);
            if (wasPagingQuery) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int diff = 0;
                        int before = ref.mChatView.getItemSize();
                        ref.leaveLoadingMode();
                        int after = new ChatView(ref.mChat).getItemSize();
                        diff = Math.max(after - before, 0);

                        // If the user scrolled away from the top during the delay, their current
                        // first visible row becomes the target instead.
                        if (!ref.isOnTop() && ref.mRecyclerView.getLayoutManager() != null) {
                            // update, where to scroll after the reply has been received
                            ref.mScrollToAfterQuery = ((LinearLayoutManager) ref.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        }
                        ClientLog.e(LOG_TAG, "DEV: scrolling debug: before=" + before + " after=" + after + " diff=" + diff);
                        if (ref.mRecyclerView.getLayoutManager() != null) {
                            ((LinearLayoutManager) ref.mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(ref.mScrollToAfterQuery + diff, 0);
                        }
                    }
                }, 1000);

            } else {
                // The initial query ends at the newest message and confirms reading, which needs
                // mChat to be set. That holds here, because this path starts only after a chat was
                // resolved.
                ref.scrollToLastMessage();
                // show read confirmation
                ref.sendReadConfirmation();
            }
            // Cleared here only for the initial query; for paging it is cleared inside
            // leaveLoadingMode after the delay, so chat change events are ignored until then.
            if (!wasPagingQuery) {
                ref.mQueryPending = false;
            }
        }
    }

    // last activity query task
    private static class AsyncQueryLastActivityTask extends AsyncTask<Void, Void, Boolean> {

        ChatFragment ref;

        AsyncQueryLastActivityTask(ChatFragment reference) {
            ref = reference;
        }

        /**
         * Asks the session for the partner's last activity off the main thread. onPostExecute then
         * redraws the title, which reads the last-seen text from the session.
         */
        protected synchronized Boolean doInBackground(Void... voids) {
            // query the last activity of the chat partner
            if (ref.mChatSession != null) {
                ref.mChatSession.queryLastActivity();
            }
            return true;
        }

        protected void onPostExecute(final Boolean result) {
            ref.updateTitleView();
        }
    }

    private static class AsyncWriteReadConfirmationTask extends AsyncTask<Void, Void, Boolean> {

        Chat chat;

        AsyncWriteReadConfirmationTask(Chat chat) {
            this.chat = chat;
        }

        /**
         * Saves the chat after sendReadConfirmation has updated lastReadConfirmationSent, keeping
         * the write off the main thread.
         */
        protected synchronized Boolean doInBackground(Void... voids) {
            // persist chat
            chat.write();
            return true;
        }
    }

    private static class AsyncWriteChatMessageTask extends AsyncTask<Void, Void, Boolean> {

        ChatMessage chatMessage;

        AsyncWriteChatMessageTask(ChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        /**
         * Saves one outgoing text message in the background after it has been added to the chat.
         */
        protected synchronized Boolean doInBackground(Void... voids) {
            // persist chat message
            this.chatMessage.write();
            return true;
        }
    }

    /**
     * Marks a query as pending and adds the loading row, refreshing the whole list so the row
     * appears at once.
     */
    private void enterLoadingMode() {
        ClientLog.e(LOG_TAG, "enterLoadingMode");
        mQueryPending = true;
        mChatView.addItemLoading();
        updateModels(mChatView.getItemList());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The flag is cleared before Data.onChatChanged, so this fragment's own chat change listener
     * handles the event and rebuilds the list.
     */
    private void leaveLoadingMode() {
        ClientLog.e(LOG_TAG, "leaveLoadingMode");
        // remove loading item at position 0 and update (animated) recyclerview
        mChatView.removeItemLoading();
        updateModels(mChatView.getItemList());
        mQueryPending = false;
        // notify listeners about the changed chat
        Data.onChatChanged(mChat);
    }

    private boolean isLoadingMode() {
        return mQueryPending;
    }

    /**
     * Confirms reading only when the chat reports it needs a confirmation. If the local status is
     * already ACTIVE, PAUSED is sent first so that ACTIVE goes out as a change. The time of the
     * last received message is then stored as confirmed and saved. mChat must not be null, and
     * every caller runs only once a chat exists.
     */
    private void sendReadConfirmation() {
        if ( mChatEngine == null ) {
            return;
        }

        if (mChat.needsReadConfirmation()) {
            ClientLog.i(LOG_TAG, "sendReadConfirmation");
            if (mStatus == ChatEngine.ChatStatus.ACTIVE) {
                // set current status to pause
                applyChatStatus(ChatEngine.ChatStatus.PAUSED);
            }
            // set status to active (should send a new message although it has the same state)
            applyChatStatus(ChatEngine.ChatStatus.ACTIVE);

            // remember timestamp until which messages were confirmed
            ChatMessage chatMessage = mChat.getLastMessageReceived();
            if (chatMessage != null) {
                mChat.setLastReadConfirmationSent(chatMessage.getTimestamp());
                ClientLog.i(LOG_TAG, "sendReadConfirmation: up to " + new Date(mChat.getLastReadConfirmationSent()).toString());
                new AsyncWriteReadConfirmationTask(mChat).execute();
            }
        }
    }

    /**
     * Results are handled in a later pass of the message loop. Failed camera, gallery and file
     * results show an error toast and stop. A failed open-file result falls back to the in-app
     * preview of the remembered file.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        ClientLog.v(LOG_TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

        // process the result in a later pass of the message loop
        final Utilities.ActivityResult result = new Utilities.ActivityResult(requestCode, resultCode, intent);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.result != Activity.RESULT_OK) {
                    ClientLog.e(LOG_TAG, "handleActivityResult: resultCode=" + result.result + " for request=" + result.request);
                }
                switch (result.request) {
                    case ACTIVITY_GET_VIDEO_CAMERA:
                        if (result.result != Activity.RESULT_OK) {
                            Utilities.showToast(R.string.profile_video_select_error);
                            return;
                        }
                        // Storage permission is requested before the captured file is read from
                        // the cache directory and sent.
                        Permissions.requestStorage(getActivity(), new Permissions.ResultListener() {
                            @Override
                            public void onPermissionGranted(String[] permissions) {
                                String srcFile = MobileClientApp.getInstance().getCacheDir() + File.separator + "camera.mp4";
                                sendMediaFile(srcFile, "video/mp4");
                            }
                        });
                        break;
                    case ACTIVITY_GET_IMAGE_CAMERA:
                        if (result.result != Activity.RESULT_OK) {
                            Utilities.showToast(R.string.profile_image_select_error);
                            return;
                        }
                        Permissions.requestStorage(getActivity(), new Permissions.ResultListener() {
                            @Override
                            public void onPermissionGranted(String[] permissions) {
                                String srcFile = MobileClientApp.getInstance().getCacheDir() + File.separator + "camera.jpeg";
                                sendMediaFile(srcFile, "image/jpeg");
                            }
                        });
                        break;
                    case ACTIVITY_GET_IMAGE_GALLERY:
                        if (result.result != Activity.RESULT_OK) {
                            Utilities.showToast(R.string.profile_image_select_error);
                            return;
                        }
                        // The URI is read now, while the result is available, and used inside the
                        // permission callback.
                        final Uri imageUri = result.intent.getData();
                        Permissions.requestStorage(getActivity(), new Permissions.ResultListener() {
                            @Override
                            public void onPermissionGranted(String[] permissions) {
                                String srcFile = Utilities.getPictureFilename(imageUri);
                                sendMediaFile(srcFile, "image/jpeg");
                            }
                        });
                        break;
                    case ACTIVITY_GET_FILE:
                        if (result.result != Activity.RESULT_OK) {
                            Utilities.showToast(R.string.file_select_error);
                            return;
                        }
                        Uri selectedfile = result.intent.getData(); //The uri with the location of the file
                        doSendImage(selectedfile, null);
                        break;
                    case ACTIVITY_OPEN_FILE:
                        if (result.result != Activity.RESULT_OK) {
                            // try to open the file in an own fragment
                            ClientLog.i(LOG_TAG, "onActivityResult: OPEN_FILE failed, open preview instead");
                            // Works only if a file was opened from onItemClicked. Both remembered
                            // values are cleared so the fallback happens once.
                            if (mSelectedView != null && mSelectedChatMessageFile != null) {
                                openChatImageFragment(mSelectedView, mSelectedChatMessageFile);
                                mSelectedView = null;
                                mSelectedChatMessageFile = null;
                            }
                        } else {
                            ClientLog.i(LOG_TAG, "onActivityResult: OPEN_FILE okay");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Sends a file given by a content uri or, if there is none, by a file path
     */
    private void doSendImage(Uri uri, String path) {
        // Runs after storage permission. A URI is turned into a file path, and its MIME type comes
        // from the file extension, with application/octet-stream when none is known; for example,
        // "report.pdf" gives application/pdf. A path given without a URI is always sent as
        // application/octet-stream. A URI that yields no path shows an error. With both null
        // nothing is sent.
        final Uri sfile = uri;
        final String file = path;
        Permissions.requestStorage(getActivity(), new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {

                // Get the path from the Uri
                if (sfile != null) {
                    final String filePath = Utilities.getPathFromUri(MobileClientApp.getInstance(), sfile);
                    if (filePath != null) {
                        ClientLog.e(LOG_TAG, "DEV file selected: " + filePath + " size=" + new File(filePath).length());
                        String mimeType = "application/octet-stream";
                        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                        if (extension != null && !extension.isEmpty()) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String foundType = mime.getMimeTypeFromExtension(extension);
                            if (foundType != null) {
                                mimeType = foundType;
                            }
                        }
                        sendMediaFile(filePath, mimeType);
                    } else {
                        Utilities.showToast(R.string.file_select_error);
                    }
                } else if (file != null) {
                    sendMediaFile(file, "application/octet-stream");
                }
            }
        });
    }

    /**
     * Copies the source into the file cache under the same file name. If the copy fails, a toast
     * is shown and no message is created. Without a source, a random UUID name is used and nothing
     * is copied. The new file message gets its own UUID id, size 0 and an empty key, starts as
     * LOCAL, is added to the chat and is handed to sendFileForItem.
     */
    private void sendMediaFile(String srcFile, String contentType) {
        ClientLog.i(LOG_TAG, "sendMediaFile: file=" + (srcFile != null ? srcFile : "content only" ) + " content=" + contentType);
        // without source file, generate a new random filename
        File src = (srcFile != null) ? new File(srcFile):new File(UUID.randomUUID().toString());
        String fileName = src.getName();
        File imFile = mFileCache.createLocalFile(fileName);

        if ( srcFile != null ) {
            if (!Utilities.copyFile(srcFile, imFile.getAbsolutePath())) {
                Utilities.showToast(R.string.im_chat_file_copy_failed);
                return;
            }
        }

        ClientLog.i(LOG_TAG, "copied file from " + (srcFile != null ? srcFile : "content only") + " to " + imFile.getAbsolutePath());

        // create new file message and add it to the messages
        final ChatMessageFile message = new ChatMessageFile(UUID.randomUUID().toString(), UserInfo.getJabberId(), mJabberId, fileName, contentType,  0L, "", mChat.isGroupChat());
        message.setFile(imFile);
        message.setState(ChatMessage.State.LOCAL);
        mChat.addMessage(message);

        // start processing
        sendFileForItem(message);
    }

    private void sendFileForItem(final ChatMessageFile messageFile) {
        // Prevents a second upload of the same message, for example from repeated taps on a failed
        // row.
        if (messageFile.isUploadPending()) {
            ClientLog.d(LOG_TAG, "sendFileForItem: upload still pending");
            return;
        }
        messageFile.setUploadPending(true);
        Data.onChatElementChanged(mChat, messageFile);
        final File localFile = messageFile.getFile();
        // When the upload completes with a key, the key is recorded, the local file is moved to
        // the cache location for that key, the message is marked SENT and its preview is
        // requested. A null key changes no field; only the change notification is sent. An upload
        // error marks the message SEND_FAILED and clears the pending flag, so a tap retries it.
        ChatEngineListener sendFileListener = new ChatEngineListener() {
            @Override
            public void onFileUploadComplete(String key) {
                ClientLog.i(LOG_TAG, "onFileUploadComplete key=" + key + " localFile=" + localFile.getAbsolutePath());
                if (key != null) {
                    messageFile.setKey(key);
                    mChat.addDownloadKey(messageFile);
                    File dstFile = mFileCache.getFile(key, messageFile.getFileName());
                    // A failed rename is only logged. The message still points to the key's path
                    // afterwards.
                    if ( !localFile.renameTo(dstFile) ) {
                        ClientLog.e(LOG_TAG, "onFileUploadComplete: renaming file failed: " + localFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath());
                    }
                    messageFile.setFile(dstFile);
                    messageFile.setUploadPending(false);
                    messageFile.setState(ChatMessage.State.SENT);
                    // download the preview of that file
                    mChatSession.downloadPreview(messageFile);
                }
                Data.onChatElementChanged(mChat, messageFile);
            }

            @Override
            public void onFileUploadError() {
                ClientLog.i(LOG_TAG, "onFileUploadError: " + localFile.getAbsolutePath());
                messageFile.setState(ChatMessage.State.SEND_FAILED);
                messageFile.setUploadPending(false);
                Data.onChatElementChanged(mChat, messageFile);
            }
        };
        // Chooses the video, image or generic upload by the message's kind. All three report back
        // through the same listener.
        if (messageFile.isVideo()) {
            mChatSession.sendVideoAsync(localFile, messageFile.getFileName(), messageFile.getContentType(), sendFileListener);
        } else if (messageFile.isImage()) {
            mChatSession.sendImageAsync(localFile, messageFile.getFileName(), messageFile.getContentType(), sendFileListener);
        } else {
            mChatSession.sendFileAsync(localFile, messageFile.getFileName(), messageFile.getContentType(), sendFileListener);
        }
    }

    /**
     * Reads mActionLayout, so it is called only after onCreateView has run.
     */
    private void updateErrorView() {
        // hide the error while connected or while the chat actions are shown
        if ( (mChatEngine != null && mChatEngine.isConnected()) || mActionLayout.getVisibility() == View.VISIBLE) {
            mErrorLayout.setVisibility(View.GONE);
        } else {
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorLayout.bringToFront();
        }
    }

    /**
     * Runs bounds, transform and image matrix changes at the same time, so the tapped image moves
     * and scales into the viewer together. It is used for both the enter and the return
     * transition.
     */
    private class DetailsTransition extends TransitionSet {
        DetailsTransition() {
            init();
        }

        /**
         * Two-argument constructor in the form used for inflating a transition from resources. It
         * applies the same set of transitions.
         */
        public DetailsTransition(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            setOrdering(ORDERING_TOGETHER);
            addTransition(new ChangeBounds()).addTransition(new ChangeTransform()).addTransition(new ChangeImageTransform());
        }
    }
}
