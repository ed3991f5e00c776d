/*
 * Shows the participants of the active call's conference and lets the user raise or lower a hand
 * and invite contacts or typed numbers. onCreateView captures the active call once in mCall,
 * builds a participant adapter and a contact adapter, and registers a data listener whose
 * conference and participant callbacks are pushed onto the UI thread. Typing in the invite field
 * starts a LookupAsyncTask that filters the address book in the background and gives the matches
 * to the contact adapter. Picking a contact or pressing add sends an invite through the PAL
 * service. onResume refreshes the views and starts a one-second call-time ticker that onPause
 * cancels.
 */
package quatezo.android.voip;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.GenericListViewOptions;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.meetings.ParticipantsRecyclerViewAdapter;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.Utilities;

public class CallScreenParticipantsFragment extends Fragment {

    /**
     * Also the key for Data.addListener and Data.removeListener, so the listener registered in
     * onCreateView is the one removed in onDestroy.
     */
    public static final String LOG_TAG = "CallScreenParticipantsFragment";

    private View mRootView;

    private ParticipantsRecyclerViewAdapter mAdapter;
    /**
     * Created in onCreateView and used only for the call-time ticker, whose pending posts onPause
     * clears.
     */
    private Handler mHandler;
    /**
     * Active call captured once in onCreateView. When it is null the hand button and adapter are
     * never set up, so the ticker and updateConferenceViews check it before using them.
     */
    private CallConnection mCall;

    private ImageButton mAddparticipantButton;
    private ImageButton mHandButton;
    private TextView mStaticParticipants;
    private EditText mParticipants;
    private LinearLayout mParticipantsLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView mContactRecyclerView;
    private ContactsRecyclerViewAdapter mContactAdapter;
    private List<Contact> mContactList;
    private TextView mContactName;
    private TextView mCallTime;
    private TextView mConferenceText;
    /**
     * Self-reference kept so the anonymous TextWatcher can hand the fragment to the static
     * LookupAsyncTask.
     */
    private CallScreenParticipantsFragment mCallScreenParticipantsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView");

        mHandler = new Handler();

        mCall = VoipEngine.getInstance().getActiveCall();
        mRootView = inflater.inflate(R.layout.callscreen_participantfragment, container, false);

        mAddparticipantButton = mRootView.findViewById(R.id.add_participant_button);
        // Starts hidden; afterTextChanged shows it only when the typed text passes
        // isGlobalPhoneNumber and has at least three characters.
        mAddparticipantButton.setVisibility(View.GONE);
        mStaticParticipants = mRootView.findViewById(R.id.static_participants);
        mParticipants = mRootView.findViewById(R.id.participants);
        mContactRecyclerView = mRootView.findViewById(R.id.contactRecyclerView);
        mParticipantsLayout = mRootView.findViewById(R.id.participantsLayout);
        mParticipantsLayout.setVisibility(View.GONE);
        mRecyclerView = mRootView.findViewById(R.id.recyclerView);
        mContactName = mRootView.findViewById(R.id.contactName);
        mCallTime = mRootView.findViewById(R.id.callTime);
        mConferenceText = mRootView.findViewById(R.id.conferenceData);

        ImageButton backButton = mRootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final ImageButton inviteButton = mRootView.findViewById(R.id.inviteButton);
        inviteButton.setVisibility(View.GONE);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the invite panel. If it was GONE, the click opens it, focuses the field
                // and shows the keyboard; otherwise it hides the keyboard and closes it. The
                // button's selected state mirrors whether the panel is open.
                final boolean selected = mParticipantsLayout.getVisibility() == View.GONE;
                mParticipantsLayout.setVisibility(selected ? View.VISIBLE : View.GONE);

                if (selected) {
                    mParticipants.requestFocus();
                    Utilities.showKeyboard(getContext());
                } else {
                    Utilities.hideKeyboard(getActivity(), mParticipants);
                    mParticipants.clearFocus();
                }

                inviteButton.setSelected(selected);
            }
        });

        // With no active call only the back and invite buttons are wired; the hand button, data
        // listener and adapters are left unset, and later code checks the captured call before
        // touching them.
        if (mCall == null) {
            ClientLog.e(LOG_TAG, "onCreate no call");
            return mRootView;
        }

        // The local user's participant entry sets the initial hand state; when it is absent, the
        // button stays unselected.
        final ConferenceParticipant participant = mCall.getConference().getParticipantByUserId(UserInfo.getUserId());
        mHandButton = mRootView.findViewById(R.id.handButton);
        mHandButton.setSelected(participant != null && participant.isHandRaised());
        mHandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again at click time because the participant list can change after
                // creation; with no entry the user is asked to try again.
                final ConferenceParticipant participant = mCall.getConference().getParticipantByUserId(UserInfo.getUserId());

                if (participant == null) {
                    Utilities.showToast(R.string.feature_please_try_again);
                } else {
                    final boolean isHandRaised = participant.isHandRaised();
                    // A raised hand sends UNRAISE_HAND and a lowered one sends RAISE_HAND. The
                    // button itself is only reselected from the participant's state in
                    // updateConferenceViews.
                    MobileClientApp.sPalService.palConferenceParticipantRequest(mCall.getConference(),
                            participant,
                            isHandRaised ? PalService.ParticipantRequest.UNRAISE_HAND : PalService.ParticipantRequest.RAISE_HAND,
                            new PalServiceListener());
                }
            }
        });
        // INVISIBLE rather than GONE keeps the button's layout space while the call is not
        // connected.
        mHandButton.setVisibility(mCall.isConnected() ? View.VISIBLE : View.INVISIBLE);

        Utilities.addStatusBarPaddingIfRequired(mRootView.findViewById(R.id.confLayout));
        Utilities.addNavigationBarPadding(mRootView.findViewById(R.id.confLayout));

        // Both callbacks switch to the UI thread with runOnUiThread before touching views. When
        // getActivity is null, because the fragment is detached, the update is dropped.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onConferenceChange(Conference conference) {
                ClientLog.d(LOG_TAG, "onConferenceChange");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateConferenceViews();
                        }
                    });
                }
            }

            @Override
            public void onConferenceParticipantChange(Conference conference, String participantId) {
                ClientLog.d(LOG_TAG, "onConferenceChange");

                if (getActivity() != null && mAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every connected participant whose id matches is redrawn at its index
                            // in the connected list; when nothing matches, nothing is notified.
                            List<ConferenceParticipant> cp = mAdapter.getConference().getConnectedParticipantList();

                            for (int index = 0; index < cp.size(); ++index) {
                                if (cp.get(index).getParticipantId().equals(participantId)) {
                                    mAdapter.notifyItemChanged(index);
                                }
                            }
                        }
                    });
                }
            }

        });

        mAdapter = new ParticipantsRecyclerViewAdapter(mCall.getConference(), mRecyclerView,
                                                       false, false);

        mRecyclerView.setAdapter(mAdapter);
        mContactRecyclerView.setLayoutManager(new LinearLayoutManager(mContactRecyclerView.getContext()));
        // Initial contents of the invite panel, shown before any typing; LookupAsyncTask results
        // replace it.
        mContactList = Data.getAddressBook().getContactList(-1, "-----", true);
        GenericListViewOptions options = new GenericListViewOptions();
        mContactAdapter = new ContactsRecyclerViewAdapter(getActivity(), mContactList, options, null);
        mContactAdapter.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A contact row is passed as the view, and inviteToConferenceCall reads the
                // Contact from the tag of the ImageView stored in its tag.
                inviteToConferenceCall(view, null);
            }
        });
        mContactRecyclerView.setAdapter(mContactAdapter);

        mAddparticipantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteToConferenceCall(null, mParticipants.getText().toString());
            }
        });

        mCallScreenParticipantsFragment = this;
        mParticipants.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new lookup starts for every edit. Because execute uses AsyncTask's default
                // serial executor, the tasks finish in edit order and the last edit's list is
                // applied last.
                new LookupAsyncTask(mCallScreenParticipantsFragment, s.toString(), true).execute();
                mAddparticipantButton.setVisibility(PhoneNumberUtils.isGlobalPhoneNumber(s.toString()) && s.toString().length() >= 3 ? View.VISIBLE : View.GONE);
            }
        });
        return mRootView;
    }

    /**
     * Invites either a contact (view non-null, its userId sent and userNumber null) or a typed
     * number (view null, userIds left as the empty string). It re-reads the active call rather
     * than the captured one, so a vanished call makes it return without sending.
     */
    private void inviteToConferenceCall(View view, String userNumber) {
        CallConnection mCall = VoipEngine.getInstance().getActiveCall();
        if (mCall == null) {
            ClientLog.v(LOG_TAG, "Call does not exit or null...");
            return;
        }
        Conference conference = mCall.getConference();
        String userIds = "";
        if (view != null) {
            Contact selectedContact = (Contact) ((ImageView) view.getTag()).getTag();
            userIds = selectedContact.userId;
        }
        MobileClientApp.sPalService.inviteToConferenceCall(conference, userIds, userNumber, new PalServiceListener() {
            @Override
            public void onInviteToConferenceCall(ResponseData result, Conference conference) {
                super.onInviteToConferenceCall(result, conference);
                if (!result.isSuccess()) {
                    Utilities.showToast(R.string.request_retry);
                } else {
                    // On success the keyboard is hidden, the field cleared and the invite panel
                    // collapsed before the views are refreshed, on the UI thread: the PAL answers on its own.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The keyboard is hidden from whichever view holds focus. The
                            // setText("") that follows fires afterTextChanged, so a lookup with an
                            // empty filter runs, giving an empty contact list and hiding the add
                            // button.
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            View focus = activity.getCurrentFocus();
                            if (focus != null) {
                                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                            }
                            mParticipants.setText("");
                            mContactRecyclerView.requestFocus();
                            mParticipantsLayout.setVisibility(View.GONE);
                            updateConferenceViews();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");
        updateConferenceViews();

        // Posts at once, then re-posts itself every 1000 ms, so the call time updates each second.
        // It stops when mCall is null (no re-post) or when onPause clears the handler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCall == null) {
                    return;
                }
                mCallTime.setText(mCall.getTime());
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
        // Passing null removes every pending runnable, including the ticker, so the call time does
        // not update while paused; onResume starts it again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");

        Data.removeListener(LOG_TAG);
    }

    /**
     * Refreshes the title, invite button, hand button and participant list from the current active
     * call; non-conference calls change nothing. The invite button is shown only for a meeting
     * admin and is never hidden again here.
     */
    public void updateConferenceViews() {

        CallConnection mCall = VoipEngine.getInstance().getActiveCall();
        if (mCall == null) {
            ClientLog.v(LOG_TAG, "Call does not exit or null...");
            return;
        }
        if (mCall.isConference()) {
            Conference conference = mCall.getConference();
            mContactName.setText(conference.getMeeting().getName());
            if (conference.getMeeting().isAdmin()) {
                mRootView.findViewById(R.id.inviteButton).setVisibility(View.VISIBLE);
            }
            // Without a captured call, mHandButton and mAdapter were never set up in onCreateView,
            // so the method stops before using them.
            if (this.mCall == null) {
                return;
            }
            mHandButton.setVisibility(this.mCall.isConnected() ? View.VISIBLE : View.INVISIBLE);
            final ConferenceParticipant participant = conference.getParticipantByUserId(UserInfo.getUserId());
            if (participant != null) {
                mHandButton.setSelected(participant.isHandRaised());
            }
            mAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Filters the address book off the UI thread, optionally asks for fresh presence of the
     * matches, then applies the list to the fragment's contact adapter on the UI thread.
     */
    private static class LookupAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        String mFilter;
        CallScreenParticipantsFragment mCallScreenParticipantsFragment;
        List<Contact> list;

        LookupAsyncTask(CallScreenParticipantsFragment callScreenParticipantsFragment, String filter, boolean queryLDAPServer) {
            mCallScreenParticipantsFragment = callScreenParticipantsFragment;
            mFilter = filter;
        }

        @Override
        protected synchronized Boolean doInBackground(Void... arg0) {
            ClientLog.v(LOG_TAG, "doInBackground");
            ClientLog.v(LOG_TAG, "doInBackground filter=" + mFilter);

            if (mFilter.length() > 0) {
                // A non-empty filter queries the address book, passing the conference's full
                // participant list with it. An empty filter gives an empty list without any query.
                list = Data.getAddressBook().getContactList(1, mFilter, true, mCallScreenParticipantsFragment.mAdapter.getConference().getParticipantList(), null);
            } else {
                list = new ArrayList<>();
            }

            ClientLog.v(LOG_TAG, "doInBackground matches=" + list.size());

            // If matches are small enough then query presence for users not available
            if ((list.size() > 0) && (list.size() <= 10) && SettingsView.isPresenceAvailable() && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && !AppUtility.usePresenceMonitor()) {
                // A set removes duplicates: two contacts with the same userId produce one id. Null
                // entries are skipped.
                Set<String> matchesUserIds = new HashSet<>();

                for (Contact contact : list) {
                    if (contact != null) {
                        matchesUserIds.add(contact.userId);
                    }
                }

                final List<String> matches = Arrays.asList(matchesUserIds.toArray(new String[0]));
                final List<String> usersNotAvailable = Data.getPresence().getOutdatedPresenceUsers(matches);

                // Only users whose presence is outdated are queried, and only when there are
                // between 1 and 10 of them.
                if (usersNotAvailable.size() > 0 && usersNotAvailable.size() <= 10) {
                    MobileClientApp.sPalService.palQueryUsersPresence(usersNotAvailable, new PalServiceListener());
                }
            }

            ClientLog.v(LOG_TAG, "doInBackground done");
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            ClientLog.v(LOG_TAG, "onPostExecute start");
            // RecyclerView does not allow adapter data changes during layout, so results arriving
            // mid-layout are not applied; a later lookup's list replaces them.
            if (!mCallScreenParticipantsFragment.mContactRecyclerView.isComputingLayout()) {
                mCallScreenParticipantsFragment.mContactAdapter.setListItems(list);
                mCallScreenParticipantsFragment.mContactAdapter.notifyDataSetChanged();
            }
            ClientLog.v(LOG_TAG, "onPostExecute done");
        }
    }
}
