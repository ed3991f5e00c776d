/*
 * Represents one row of the recents list, built from a group of call logs together with the first
 * log of the group and that log's UMS message. bindView looks up the row's views and wires the
 * action buttons: call, video, chat, join meeting, contact details, and mark-as-read for ACD logs.
 * update fills in the type icon and text and a summary with one line per call log. expanded and
 * release fade the header and buttons in and out, and all three of these methods rely on the views
 * that bindView assigns.
 */
package quatezo.android.recents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.unboundid.util.Nullable;

import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogAcd;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.ui.RecyclerViewSelectableAdapter;
import quatezo.android.util.Utilities;

/**
 * Item inside the recents list, backed by a GroupedCallLog.
 *
 * Supports after expansion
 * - call back
 * - video call, chat, join meeting
 * - show details
 */
class RecentsItem
{
    /**
     * Also used as the key when release unregisters the back-key listener.
     */
    private static final String LOG_TAG = RecentsItem.class.getSimpleName();

    // reference to data
    GroupedCallLog mGroupedCallLog;  // for normal calls, missed calls, ums and meeting call logs
    /**
     * Dereferenced in the constructor to get the UMS message, so the group must have a first call
     * log; its number, drawable, meeting id and anonymity drive the row.
     */
    CallLog mCallLog; // first call log of the group
    /**
     * May be null; the number and name fallbacks check for that.
     */
    UmsMessage mUmsMessage;

    /**
     * Header and buttons fade in separately in expanded, because the button layout stays hidden
     * for anonymous callers.
     */
    private View mHeaderLayout, mButtonLayout;

    private TextView typeTextView;
    private ImageView typeImageView;
    private TextView dateTextView;  // call log details or date
    /**
     * Banner shown only for unseen ACD logs; mark-as-read shrinks it to zero height.
     */
    private View callQueueView;
    private Button markAsReadButton;

    // shared
    View downloadLayout;
    /**
     * update hides both of these on every call.
     */
    View errorLayout;

    /**
     * The group passed in must be non-null.
     */
    RecentsItem(GroupedCallLog groupedCallLog)
    {
        this.mGroupedCallLog = groupedCallLog;
        this.mCallLog = groupedCallLog.getFirstCallLog();
        this.mUmsMessage = mCallLog.getUmsMessage();

        ClientLog.d(LOG_TAG, "RecentsItem id=" + mCallLog.callLogId);
    }

    /**
     * bindView
     */
    void bindView(final View view, @Nullable final RecyclerViewSelectableAdapter mAdapter, final int adapterPos)
    {
        ClientLog.d(LOG_TAG, "bindView ");

        // bindView must run before update, expanded or release, which use the views cached here.
        mHeaderLayout = view.findViewById(R.id.header_layout);
        downloadLayout = view.findViewById(R.id.download_layout);
        errorLayout = view.findViewById(R.id.error_layout);

        mButtonLayout = view.findViewById(R.id.button_layout);

        typeTextView = (TextView) view.findViewById(R.id.type_text);
        typeImageView =  (ImageView) view.findViewById(R.id.type_image);

        dateTextView = (TextView) view.findViewById(R.id.ums_date);

        callQueueView = view.findViewById(R.id.callqueue_layout);
        markAsReadButton = (Button) view.findViewById(R.id.seen_button);

        final Contact contact = mGroupedCallLog.contact;
        boolean isMeeting = false;
        boolean isAcdCall = false;
        // A meeting log gets the join button instead of the call button, and only when the server
        // supports collaboration meetings.
        if (ServerInfo.hasCollaborationMeetings())
            isMeeting = mCallLog != null && mCallLog.isMeeting();
        // Once the log is seen, a later bind hides the queue banner.
        if (mCallLog instanceof CallLogAcd && !mCallLog.isSeen())
            isAcdCall = true;

        callQueueView.setVisibility(isAcdCall ? View.VISIBLE : View.GONE);
        if (isAcdCall) {
            markAsReadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientLog.i(LOG_TAG, "mark as read for acd call log " + mCallLog.callPartyNumber);
                    // Returns before any state change, so without network the log stays unseen and
                    // the banner stays visible.
                    if (!AppUtility.canSendPalRequests()) {
                        ClientLog.e(LOG_TAG, "no network");
                        Utilities.showToast(R.string.network_unavailable);
                        return;
                    }
                    // The whole group is marked seen on the server, not just the first log.
                    List<CallLog> callLogs = mGroupedCallLog.getList();
                    MobileClientApp.sPalService.palMarkCallLogsAcdAsSeen(callLogs);
                    // animated hide
                    Utilities.animateHeight(callQueueView, 0);

                    // Local state is updated next; the adapter is then told to redraw the badge at
                    // the position captured when the row was bound.
                    mGroupedCallLog.markAsSeenWithNotify();

                    // update badge view in list
                    if (mAdapter != null)
                        mAdapter.notifyItemChanged(adapterPos);
                }
            });
        }
        // Fallback chain: the call log's party number, then the contact's default number, then the
        // UMS peer URI, and otherwise an empty string.
        final String number = mCallLog != null ? mCallLog.callPartyNumber : contact != null ? contact.getDefaultNumber() : mUmsMessage != null ? mUmsMessage.getPeerUri() : "";

        FloatingActionButton callButton = (FloatingActionButton) view.findViewById(R.id.button_call);
        if (!isMeeting) {
            callButton.show();
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty number, a tap does nothing.
                    if (!number.isEmpty()) {
                        ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
                    }
                }
            });
        }
        else
            callButton.hide();

        FloatingActionButton videoButton = (FloatingActionButton) view.findViewById(R.id.button_video);
        // Video is offered only for a non-local contact when the server reports the "VIDEO"
        // feature.
        if (contact == null || contact.isLocal() || !ServerInfo.isServerFeatureAvailable("VIDEO"))
            videoButton.hide();
        else {
            videoButton.show();
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModuleManager.getModuleManager().getDialerInterface().placeVideoCall(number);
                }
            });
        }

        FloatingActionButton chatButton = (FloatingActionButton) view.findViewById(R.id.button_chat);
        if (contact == null || !contact.canChat())
            chatButton.hide();
        else {
            chatButton.show();
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tap is ignored when no main activity exists.
                    if (MobileClientApp.sMainActivity != null)
                        MobileClientApp.openChat(contact, MobileClientApp.sMainActivity.getSupportFragmentManager());
                }
            });
        }

        FloatingActionButton meetingButton = (FloatingActionButton) view.findViewById(R.id.button_meeting);
        if (isMeeting) {
            meetingButton.show();
            meetingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MobileClientApp.sMainActivity != null)
                    {
                        // The meeting is looked up by id at tap time; if it is no longer found, a
                        // toast replaces the join.
                        Meeting meeting = Data.getMeetings().getMeetingById(mCallLog.meetingId);
                        if (meeting == null)
                            Utilities.showToast(R.string.meeting_error_cannot_join);
                        else
                            ModuleManager.getModuleManager().getDialerInterface().placeConferenceCall(new Conference(meeting));
                    }
                }
            });
        }
        else
            meetingButton.hide();

        // Details are wired for every row type.
        ImageButton detailsButton = (ImageButton) view.findViewById(R.id.button_details);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactDetails();
            }
        });
    }

    /**
     * updates graphical elements, force layout
     */
    void update()
    {
        // Subclasses may show these again after calling this method.
        downloadLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        typeTextView.setText(mGroupedCallLog.getDescriptionId());
        typeImageView.setImageDrawable(mCallLog.getDrawable());

        // Example: two logs formatted as A and B give "A\nB". An ACD overflow log appends "
        // (desc)". A transferred log appends " (desc - number)", or " (desc)" when the transfer
        // number is empty.
        if (mGroupedCallLog != null) {
            String text = "";
            for (CallLog call : mGroupedCallLog.getList()) {
                if (!text.isEmpty())
                    text += "\n";
                text += call.getFormattedString(MobileClientApp.getInstance().getApplicationContext());
                if (call instanceof CallLogAcd) {
                    CallLogAcd acdCallLog = (CallLogAcd) call;
                    if (acdCallLog.isOverflow())
                        text += " (" + Utilities.getString(acdCallLog.getLocalizedDescriptionId()) + ")";
                    else if (acdCallLog.isTransferred()) {
                        text += " (" + Utilities.getString(acdCallLog.getLocalizedDescriptionId());

                        if (!acdCallLog.getTransferredNumber().isEmpty())
                            text += " - " + acdCallLog.getTransferredNumber();
                        text += ")";
                    }
                }
            }
            dateTextView.setText(text);
        } else
            dateTextView.setText(Utilities.formatDateTime(mUmsMessage != null ? mUmsMessage.getCreatedOn() : mCallLog.callStart));
    }

    /**
     * shows header and, unless the caller is anonymous, the buttons
     */
    void expanded()
    {
        ClientLog.d(LOG_TAG, "expanded");

        // Starts from fully transparent so the fade is visible even if the layout was already
        // shown.
        mHeaderLayout.setVisibility(View.VISIBLE);
        mHeaderLayout.setAlpha(0);
        mHeaderLayout.animate().alpha(1.f);

        // For anonymous callers the buttons stay hidden, so they cannot be used to call back.
        if (mCallLog == null || !mCallLog.isAnonymous()) {
            mButtonLayout.setVisibility(View.VISIBLE);
            mButtonLayout.setAlpha(0);
            mButtonLayout.animate().alpha(1.f);
        }
    }

    /**
     * fades out header and buttons
     */
    void release()
    {
        ClientLog.d(LOG_TAG, "release");

        // Only alpha is animated; visibility is unchanged, so the layouts keep their space while
        // invisible.
        mHeaderLayout.animate().alpha(0);
        mButtonLayout.animate().alpha(0);

        MobileClientApp.sMainActivity.unregisterBackKeyListener(LOG_TAG);
    }

    /**
     * openContactDetails
     */
    private void openContactDetails()
    {
        ClientLog.d(LOG_TAG, "openContactDetails");
        // Without a main activity, an error is logged and nothing opens.
        if (MobileClientApp.sMainActivity == null){
            ClientLog.e(LOG_TAG, "openContactDetails without activity");
            return;
        }

        Bundle args = new Bundle();

        // Resolves the contact by number on first use and caches it in the group for later taps.
        if (mGroupedCallLog.contact == null)
            mGroupedCallLog.contact = Data.getAddressBook().getContactByNumber(mCallLog.callPartyNumber);

        if (mGroupedCallLog.contact != null){
            args.putString("bookId", mGroupedCallLog.contact.bookId);
            args.putString("number", mCallLog.callPartyNumber);
        }
        else{
            // Name precedence: UMS peer name, then the call log's contact name, with the "unknown"
            // string as the default.
            String name = MobileClientApp.getInstance().getString(R.string.contact_unknown);

            if (mUmsMessage != null)
                name = mUmsMessage.getPeerName();
            else if (mCallLog != null)
                name = mCallLog.getContactName();

            args.putString("name", name);
            args.putString("number", mCallLog.callPartyNumber);
        }

        ContactDetailsFragment fragment = new ContactDetailsFragment();
        fragment.setArguments(args);

        // Tablets show details in the side pane. Phones add the fragment over details_container
        // with slide animations and put it on the back stack, so Back removes it.
        if (AppUtility.isTablet()){
            ((MainTabletActivity) MobileClientApp.sMainActivity).showDetailFragment(fragment);
        }
        else{
            FragmentManager fm = MobileClientApp.sMainActivity.getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_out_right, android.R.anim.slide_out_right);
            tx.add(R.id.details_container, fragment);
            tx.addToBackStack(null);
            tx.commit();
        }
    }
}
