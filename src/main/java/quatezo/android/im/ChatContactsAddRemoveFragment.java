/*
 * Lets the user add contacts to, and remove them from, an existing group chat, shown as a chip
 * group above a contact list that filters as the user types. Typing starts a LookupAsyncTask per
 * edit, which filters chattable contacts in the background and refreshes the shared adapter on the
 * UI thread. Tapping a result adds a chip and a MEMBER to the chat room; removing a chip removes
 * the member. Each change is mirrored locally at once and then sent through the shared ChatEngine
 * and written to the database on a separate thread. While the fragment is resumed, a data listener
 * rebuilds the chips whenever the chat's contacts change.
 */
package quatezo.android.im;

import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.GenericListViewOptions;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.MucChat;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.ChipGroupClassListener;
import quatezo.android.util.ChipGroupUtilities;
import quatezo.android.util.Utilities;

public class ChatContactsAddRemoveFragment extends RecyclerViewFragment {
	private static final String LOG_TAG = "ChatContactsAddRemoveFragment";
	public ContactsRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EditText mChipText;
    private EditText mEditText;
    private EditText mDatePickerText;
    private EditText mTimePickerText;
    private EditText mDurationText;
    private EditText mDurationEntryText;
    private RadioButton mHasDate;
    private RadioButton mNoDate;
    private RadioGroup mHasDateGroup;
    private TextView mEditHeadlineText;
    private TextView mParticipantText;
    private TextView mMeetingScheduledDateTimeText;
    private TextView mMeetingScheduledDurationText;
    private TextView mUserPINText;
    private TextView mAdminPINText;
    private String mUserPINTextBare;
    private String mAdminPINTextBare;
    private TextView mUserUrlWeblinkStaticText;
    private TextView mUserUrlWeblinkStaticAdminText;
    private TextView mUserUrlWeblinkStaticShareText;
    private TextView mUserUrlWeblinkText;
    private TextView mUserUrlWeblinkAdminText;
    private TextView mDialInNumberText;
    private TextView mDialInNumberAdminText;
    private TextView mUserStaticPasswordText;
    private ChipGroup mChipGroup;
    private View mMeetingHeadline;
    private View mMeetingSpace1;
    private Spinner mDropdown;
    private ImageView mDropdownImage;
    private ImageView mShareImage;
    private ImageView mMeetingImage;
    private ImageView mUserPassphraseRefreshImage;
    private ImageView mAdminPassphraseRefreshImage;
    private ImageView mMeetingAdminImage;
    private TextView mMeetingAdminImageText;
    private TextView mMeetingUnderJoinText;
    private Button mAddparticipantButton;
    private List<Contact> mContactList;
    private TextView mHeadlineParticipantText1;
    private TextView mHeadlineParticipantText2;
    private boolean firstDurationSet = true;
    private MucChat mMucChat;
    private ChatContactsAddRemoveFragment mChatContactsAddRemoveFragment;
    private String[] mDropdownItems;
    private long[] mDropdownItemMinutes;
    private boolean mFilterChanged = false;
    private  boolean mNewChipCreation = false;
    private ChatEngine chatEngine;
    private CheckBox mAdminPasswordCheckBox;
    private EditText mAdminPassphrase;


    /**
     * Binds the fragment to the group chat being edited; every add, remove and chip rebuild works
     * on this MucChat.
     */
    public ChatContactsAddRemoveFragment(MucChat mucChat) {
        super();
        mMucChat = mucChat;
    }

    /**
     * Leaves mMucChat null, so updateViews draws no chips and addParticipantEntry only runs its
     * duplicate check.
     */
    public ChatContactsAddRemoveFragment() {
        super();
    }



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ClientLog.d(LOG_TAG, "onCreateView()");

        Utilities.setTitle(getActivity(),R.string.chat_group_invite_title);

		View v = inflater.inflate(R.layout.chat_contacts_add_remove, container, false);

        mChipGroup = (ChipGroup) v.findViewById(R.id.participants_chips);
        mAddparticipantButton = (Button) v.findViewById(R.id.add_participant_button);

        mUserPassphraseRefreshImage = (ImageView) v.findViewById(R.id.user_spinner_image_button);
        mAdminPassphraseRefreshImage = (ImageView) v.findViewById(R.id.admin_spinner_image_button);
        mParticipantText = (TextView) v.findViewById(R.id.static_participants);

        // Kept in a field so the anonymous TextWatcher below can hand the fragment to
        // LookupAsyncTask, since inside the watcher "this" is the watcher itself.
        mChatContactsAddRemoveFragment = this;
        mRecyclerView = (RecyclerView) v.findViewById(R.id.contactRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));


        // Fills the list shown before anything has been typed; later results replace it through
        // the adapter's setListItems.
        mContactList = Data.getAddressBook().getContactList(-1,"-----",true);

        GenericListViewOptions options = new GenericListViewOptions();

        mAdapter = new ContactsRecyclerViewAdapter(getActivity(), mContactList, options, this);
        mAdapter.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked row carries the jabber id in its content description, and its tag is
                // an ImageView whose own tag is the Contact object.
                addParticipantEntry(v.getContentDescription().toString(), ((ImageView) v.getTag()).getTag(), ((ImageView)v.getTag()));
            }
        });

                mRecyclerView.setAdapter(mAdapter);

        mChipText = (EditText) v.findViewById(R.id.participants);

        mChipText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new task, so several lookups can be in flight and the last
                // one to finish sets the list.
                LookupAsyncTask mLookupAsyncTask = new LookupAsyncTask(mChatContactsAddRemoveFragment, s.toString(), true, mMucChat);
                mLookupAsyncTask.execute();
                // The add button appears only for text that passes the platform's global phone
                // number check and is longer than three characters, so "123" keeps it hidden.
                mAddparticipantButton.setVisibility(PhoneNumberUtils.isGlobalPhoneNumber(s.toString()) && s.toString().length() > 3 ? View.VISIBLE : View.GONE);
            }
        });



        // The same engine is used later by the add and remove threads, so it is connected before
        // any participant change can happen.
        chatEngine = MobileClientApp.getChatEngine();
        chatEngine.connect();

        updateViews();

        return v;
  }

    /**
     * Writes the calendar's date into the date field as day.month.year, with day and month padded
     * to two digits and a four-digit year.
     */
    private void updateLabel(Calendar myCalendar) {
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.GERMANY);
        mDatePickerText.setText(dateFormat.format(myCalendar.getTime()));
    }

    /**
     * Adds one participant, unless a chip with the same text as jabberId already exists, in which
     * case it only shows a toast.
     */
    private void addParticipantEntry(String jabberId, Object contactObject, ImageView ivToUpdate) {
        boolean preserveContact = false;
        for (int s = 0; s < mChipGroup.getChildCount(); s++) {
            if (jabberId.equals(((Chip) mChipGroup.getChildAt(s)).getText().toString())) {
                preserveContact = true;
        }
        }
        if (preserveContact) {
            Utilities.showToast(R.string.editmeeting_participant_already_added);
        } else if (mMucChat != null) {
            Contact chatContact = (Contact) contactObject;
            String participantId = chatContact.getJabberId();
            // The chip and the local room member are updated first so the screen changes at once;
            // the server change and the database write happen afterwards on the thread.
            ChipGroupUtilities.addChipToGroup(getActivity(), mChipGroup, participantId, true, new ChatContactsAddRemoveFragment.ChipChangeListener(), false, false, false);
            mMucChat.getChatRoom().addMember(((Contact) contactObject).getJabberId(), ChatRoom.Role.MEMBER);

            Thread updateChatRoom = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> chatParticipants = new ArrayList<String>();
                    chatParticipants.add(participantId);

                    // Passing true adds the listed participant to the room on the server side; the
                    // remove path passes false.
                    chatEngine.changeRoom(mMucChat.getJabberId(), chatParticipants, true);

                    // store chat in db
                    mMucChat.getChatRoom().write();
                }
            });
            updateChatRoom.start();


            // Clearing the text fires the watcher with an empty string, whose lookup returns an
            // empty list and so clears the suggestions.
            mChipText.setText("");
            Utilities.showToast(R.string.saved);

        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        ClientLog.v(LOG_TAG, "onResume");

        // Registered under LOG_TAG and removed under the same key in onPause, so chat changes only
        // reach this fragment while it is resumed.
        Data.addListener(LOG_TAG, new ChatContactsAddRemoveFragment.LocalDataListener());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ClientLog.v(LOG_TAG, "onPause");
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");
    }

    /**
     * Rebuilds all chips from the current room so they match mMucChat after an external change.
     */
    private void updateViews()
    {
        if (mMucChat != null) {
            mChipGroup.removeAllViews();
            getParticipantsChipGroup(mMucChat, mChipGroup);
        }
    }

    /**
     * Reads members from the mMucChat field and skips the OWNER, so the owner can never be shown
     * as a removable chip.
     */
    private void getParticipantsChipGroup(MucChat mucChat, ChipGroup chipGroup) {
        for (String participant : mMucChat.getChatRoom().getMembersJabberIdList()) {
            if (mMucChat.getChatRoom().getRole(participant) != ChatRoom.Role.OWNER) {
                ChipGroupUtilities.addChip(
                        ChatContactsAddRemoveFragment.this.getActivity(),
                        chipGroup,
                        participant,
                        true,
                        new ChatContactsAddRemoveFragment.ChipChangeListener(),
                        false,
                        false,
                        false);
            }
        }
    }
    /**
     * Static task that holds the fragment and the chat explicitly and touches the fragment's
     * adapter only in onPostExecute, on the UI thread.
     */
    private static class LookupAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        List<Contact> list;
        ChatContactsAddRemoveFragment mChatContactsAddRemoveFragment;
        MucChat mMucChat;
        String mFilter;


        LookupAsyncTask(ChatContactsAddRemoveFragment chatContactsAddRemoveFragment, String filter, boolean isPrefixFilter, MucChat mucChat) {
            mChatContactsAddRemoveFragment = chatContactsAddRemoveFragment;
            mMucChat = mucChat;
            mFilter = filter;
        }

        @Override
        protected synchronized Boolean doInBackground(Void... params) {
            ClientLog.v(LOG_TAG, "doInBackground");
            ClientLog.v(LOG_TAG, "doInBackground filter=" + mFilter);
            // An empty filter gives an empty list without asking the address book.
            if (mFilter.length() > 0) {
                list = Data.getAddressBook().getChattableContactList(
                        1,
                        mFilter,
                        true);

                List<Contact> listCopy = new ArrayList<Contact>();
                for (Contact listitem : list) {
                    // Drops any contact whose jabber id equals the chat's own id, so the group
                    // cannot be suggested as its own participant.
                    if (mMucChat == null || !listitem.getJabberId().equals(mMucChat.getJabberId())) {
                        listCopy.add(listitem);
                    }
                }
                list = listCopy;
            } else {
                list = new ArrayList<>();
            }
            ClientLog.v(LOG_TAG, "doInBackground matches=" + list.size());

            // Presence is refreshed only for small result sets: three matches qualify, but twelve
            // skip the query entirely.
            if (list.size() > 0 && list.size() <= 10) {
                // only query presence when presence is available
                if (SettingsView.isPresenceAvailable()
                        && UserInfo.isNetworkAvailable(MobileClientApp.getInstance())
                        && !AppUtility.usePresenceMonitor()) {
                    // Contacts can share a userId, so a HashSet keeps each user once before asking
                    // which presences are outdated.
                    Set<String> usersWithoutDuplicates = new HashSet<String>();
                    for (Contact c : list) {
                        if (c != null) {
                            usersWithoutDuplicates.add(c.userId);
                        }
                    }

                    List<String> users = Arrays.asList(usersWithoutDuplicates.toArray(new String[0]));

                    List<String> outdatedUsers = Data.getPresence().getOutdatedPresenceUsers(users);
                    // Only one to ten outdated users are queried; more than ten are left as they
                    // are.
                    if (outdatedUsers.size() > 0 && outdatedUsers.size() <= 10) {
                        MobileClientApp.sPalService.palQueryUsersPresence(outdatedUsers, new PalServiceListener());
                    }
                }
            }
            ClientLog.v(LOG_TAG, "doInBackground done");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ClientLog.v(LOG_TAG, "onPostExecute start");
            // Results that arrive while the RecyclerView is computing layout are dropped, and the
            // list keeps its previous items until the next lookup.
            if (!mChatContactsAddRemoveFragment.mRecyclerView.isComputingLayout()) {
                mChatContactsAddRemoveFragment.mAdapter.setListItems(list);
                mChatContactsAddRemoveFragment.mAdapter.notifyDataSetChanged();
            }
            ClientLog.v(LOG_TAG, "onPostExecute done");
        }

    }

    private class LocalDataListener extends GenericDataListener implements DataListener {

        @Override
        public void onChatContactsChange(MucChat chat) {
            // Only a fragment created with a chat accepts the new chat object; the no-argument
            // case ignores these events.
            if (mMucChat != null) {
                mMucChat = chat;
                // A detached fragment has no activity, so the update is skipped. Otherwise it is
                // posted to the UI thread because updateViews changes views.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                        }
                    });

                }
            }
        }
    }


    private class ChipChangeListener extends ChipGroupClassListener
    {
        @Override
        public void onChipRemoved(ChipGroup chipGroup, Chip chip) {

            // The chip's tag must be a Contact; the cast fails on anything else.
            Contact chatContact = (Contact) chip.getTag();
            mMucChat.getChatRoom().removeMember(chatContact.getJabberId());
            Thread updateChatRoom = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> chatParticipants = new ArrayList<String>();
                    chatParticipants.add(((Contact) chip.getTag()).getJabberId());

                    chatEngine.changeRoom(mMucChat.getJabberId(), chatParticipants, false);

                    // store chat in db
                    mMucChat.getChatRoom().write();

                }
            });
            updateChatRoom.start();

            // The chip view is removed right away, without waiting for the background thread to
            // finish.
            chipGroup.removeView(chip);
            Utilities.showToast(R.string.saved);
        }
     }

}
