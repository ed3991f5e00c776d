/*
 * Takes the results of server requests and copies them into the app's shared static stores: Data
 * for contacts, call logs, meetings, devices, features and presence, UserInfo for the user's own
 * settings, and ServerInfo for server state and query timestamps. Most handlers check success,
 * build a model object from the ResponseData or ResponseDataList, then merge it into or replace
 * the stored object. They then write it to storage and fire a Data change notification so
 * listeners refresh. Incremental queries keep their resume timestamps in ServerInfo and persist
 * them with makePersistant. Presence handlers compare incoming values with the stored PresenceInfo
 * to decide whether listeners are told. The only per-instance state is the background contact
 * lookup thread.
 */
package quatezo.android.service;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.Base64;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.AnnouncementList;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.CallLogsAcd;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.CallQueues;
import quatezo.android.datamodel.Codecs;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.ContactGroups;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.datamodel.FunctionKeys;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.Meetings;
import quatezo.android.datamodel.Participant;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.datamodel.UmsMessages;
import quatezo.android.dialer.DeviceSelectionFragment;
import quatezo.android.settings.SettingsView;

/**
 * Apart from the lookup thread, an instance holds no data, so a new instance can be handed to a
 * request as a result listener, as updateOwnPresence does when it uploads a corrected presence
 * state. Several handlers are empty or only log, so those results change no local state.
 */
public class
PalServiceListener
{
    private static final String LOG_TAG = "PalServiceListener";

    /**
     * Holds the background contact lookup started by onQueryCallLogsResponse, or null when none is
     * running. A new lookup starts only while this is null, and the thread sets it back to null as
     * its last step. The field belongs to the instance, so two listener instances can each run
     * their own lookup.
     */
    Thread mLookupThread = null;

    public PalServiceListener()
    {
    }

    public void onAttachResponse(ResponseData response, ResponseDataList featureList)
    {

    }

    public void onDetachResponse()
    {

    }

    /**
     * On success the whole function key set is replaced by the parsed response and persisted. A
     * failed response leaves the previous keys in memory and on disk.
     */
    public void onQueryFunctionKeys(ResponseDataList response)
    {
        if (response.isSuccess()) {
            ClientLog.i(LOG_TAG, "onQueryFunctionKeys");

            FunctionKeys functionKeys = new FunctionKeys(response);
            Data.setFunctionKeys(functionKeys);
            Data.writeFunctionKeys();
        }
    }

    public void onMakeCallResponse()
    {

    }

    public void onNormalizeNumber(String e164)
    {
        ClientLog.i(LOG_TAG, "onGetVoiceMailsResponse");
    }


    /**
     * Handles both full and incremental address book reads. With isComplete the parsed book
     * replaces the stored one. Otherwise its entries are merged into the stored book, and the
     * contacts timestamp in ServerInfo moves forward so the next incremental read starts from the
     * newest entry. An error response changes nothing.
     */
    public void onGetAddressBookResponse(ResponseDataList response, boolean isComplete)
    {
        ClientLog.i(LOG_TAG, "onReadAddressBookResponse: isComplete=" + isComplete);

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onGetAddressBookResponse error from server");

            return;
        }

        // Parsed before the branch because both the replace path and the merge path need the new
        // entries.
        AddressBook addressBook = new AddressBook(response);

        boolean isModified = false;
        if (isComplete) {
            // replace current address book by newly read one
            addressBook.setAddressBookLdap(Data.getAddressBook().getAddressBookLdap());   // re-use former LDAP contacts
            Data.setAddressBook(addressBook);

            // The stored address book database is deleted after the in-memory swap. The write
            // further down then stores the new book, so no entries from the replaced book stay on
            // disk.
            Data.deleteAddressBookDatabase();
        }
        else {
            // merge new address book into current one
            int merged = Data.getAddressBook().merge(addressBook);


            ClientLog.i(LOG_TAG, "merge addressBook merge=" + merged);

            if (merged > 0) {
                isModified = true;
            }

            if (isModified) {
                // update modified timestamp
                Long newTimestamp = Data.getAddressBook().newestTimestamp();

                // The stored timestamp only moves forward. For example, if it holds 5000 and the
                // newest merged entry is 4000, it stays at 5000, so a partial answer cannot move
                // the resume point back.
                if (newTimestamp > ServerInfo.getContactsModifiedOn()) {
                    ServerInfo.setContactsModifiedOn(newTimestamp);
                    ServerInfo.makePersistant();
                }
            }
        }

        // Both the main book and its LDAP part are written after a full replace or a merge that
        // changed something. An incremental read that brings nothing new causes no disk writes.
        if (isComplete || isModified) {
            ClientLog.d(LOG_TAG, "onReadAddressBookResponse: write");

            Data.getAddressBook().write();
            Data.getAddressBook().getAddressBookLdap().write();
        }

    }

    /**
     * Collects the server ids of all push token entries whose token equals either of the two
     * tokens stored in UserInfo, the main one or the IM one. The stored id list is replaced on
     * every successful response, so a success with no matching entry leaves an empty list.
     */
    public void onGetPushTokens(ResponseDataList responseData)
    {
        ClientLog.i(LOG_TAG, "onGetPushTokens: count=" + responseData.length());

        if (responseData.isSuccess()) {

            ClientLog.i(LOG_TAG, "store pushToken ids for our token");

            ArrayList<String> ids = new ArrayList<>();
            for (int i=0; i<responseData.length(); i++) {
                String id = responseData.getValueAtIndex(i, "id");
                String token = responseData.getValueAtIndex(i, "token");

                if (token.equals(UserInfo.getPushToken()) || token.equals(UserInfo.getPushTokenIM())) {
                    ClientLog.d(LOG_TAG, "onGetPushTokens got token!!! id=" + id);

                    ids.add(id);
                }
            }

            UserInfo.setPushTokenIds(ids);
        }
    }

    /**
     * The application string selects which stored token is updated: "IM" updates the IM token and
     * any other value updates the main token. UserInfo is persisted only after the server confirms
     * the store.
     */
    public void onStorePushToken(ResponseData response, String deviceId, String pushToken, String application)
    {
        ClientLog.i(LOG_TAG, "onStorePushToken: success=" + response.isSuccess() + " app=" + application);

        if (response.isSuccess()) {
            if (application.equals("IM")) {
                UserInfo.setPushTokenIM(pushToken);
            }
            else {
                UserInfo.setPushToken(pushToken);
            }
            UserInfo.makePersistant();

            // Only the first five characters of the token are logged. Math.min keeps substring in
            // range for shorter tokens, so a three-character token is printed whole instead of
            // throwing.
            ClientLog.i(LOG_TAG, "new push token stored on server for deviceId=" + deviceId + " token=" + pushToken.substring(0, Math.min(pushToken.length(), 5)) + "...");
        }
    }

    /**
     * Mirrors onStorePushToken: the token chosen by the application string is cleared only after
     * the server confirms the deletion, then UserInfo is persisted.
     */
    public void onDeletePushToken(ResponseData response, String application)
    {
        ClientLog.i(LOG_TAG, "onDeletePushToken: success=" + response.isSuccess() + " app=" + application);

        if (response.isSuccess()) {
            if (application.equals("IM")) {
                UserInfo.setPushTokenIM("");
            }
            else {
                UserInfo.setPushToken("");
            }
            UserInfo.makePersistant();
        }
    }

    /**
     * The message is removed from the local list only after the server confirms the delete, so a
     * failed request keeps it visible locally.
     */
    public void onDeleteUmsMessage(ResponseData responseData, UmsMessage umsMessage)
    {
        ClientLog.i(LOG_TAG, "onDeleteUmsMessage");

        if (responseData.isSuccess()) {
            Data.getUmsMessages().remove(umsMessage.getMessageId());
            Data.getUmsMessages().write();

        }
    }

    public void onDeleteCallLog(ResponseData responseData, CallLog callLog)
    {
        ClientLog.i(LOG_TAG, "onDeleteCallLog");

        // A not-found answer is treated like success: when the server no longer has the entry, the
        // local copy is deleted too instead of staying behind.
        if (responseData.isSuccess() || responseData.isNotFound()) {
            Data.getCallLogs().delete(callLog);
            Data.writeCallLogs();
        }
    }

    // voice mail
    public void onGetVoiceMailsResponse(ResponseDataList responseDataList)
    {
        ClientLog.i(LOG_TAG, "onGetVoiceMailsResponse");
    }

    public void onGetDeviceAudioResponse(ResponseData responseData)
    {
        ClientLog.i(LOG_TAG, "onGetDeviceAudioResponse");
    }

    /**
     * Converts each server codec name to the local codec name through Codecs, then replaces the
     * list of available video codecs and persists it. The order of the server list is kept.
     */
    public void onGetDeviceVideoResponse(ResponseData responseData)
    {
        ClientLog.i(LOG_TAG, "onGetDeviceVideoResponse");

        ArrayList<String> videoCodecs = new ArrayList<>();
        for (String videoCodec : responseData.getStringValueArray()) {
            videoCodecs.add(Codecs.getCodecNameFromPalName(videoCodec));
        }
        Data.getCodecs().setAvailableVideoCodecs(videoCodecs);
        Data.writeCodecs();
    }

    // call log
    public void onQueryCallLogsResponse(ResponseDataList response, long queryTimestamp)
    {
        ClientLog.i(LOG_TAG, "onQueryCallLogsResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryCallLogsResponse error from server");

            return;
        }

        CallLogs callLogs = new CallLogs(response);

        // Temporary call log entries are cleaned up before the merge, so the merged result is
        // built from server entries and the remaining stored ones.
        Data.cleanupTmpCallLogs();

        // Old entries are deleted only when the server supports the seen attribute and this was a
        // query without a start time. Incremental answers are always merged on top of what is
        // stored.
        if (ServerInfo.hasCallLogSeenAttribute() && queryTimestamp == 0) {
            // we did a complete query, so delete all old entries
            Data.deleteCallLogs();
        }

        // The merge count decides whether anything is written, reloaded or announced. A response
        // that adds nothing skips all of that.
        int merged = Data.getCallLogs().merge(callLogs);

        if (merged > 0) {
            Data.writeCallLogs();

            // read call history asynchronously, including the local one if enabled
            Data.readCallLogsAsync(SettingsView.getShowLocalCallHistoryStatus());


            // update newest timestamp
            Long newTimestamp = Data.getCallLogs().nextQueryTimestamp();
            // The stored resume point trails the newest entry by just under two hours and moves
            // only when it has fallen more than two hours (7,200,000 ms) behind. Example: stored 0
            // and next query timestamp 10,000,000 gives 10,000,000 - 7,200,000 + 1,000 =
            // 2,801,000. The next query therefore overlaps the last two hours, and entries fetched
            // again go through merge.
            if (newTimestamp - ServerInfo.getNewestCallLog() > 2 * 60 * 60 * 1000L) {
                ServerInfo.setNewestCallLog(newTimestamp - 2 * 60 * 60 * 1000L + 1000L);       // make sure the last querried entry is included next time

                ServerInfo.makePersistant();
            }

            Data.onCallLogsChanged();
        }

        // delete all entries that have been tagged as local entries
        Data.getCallLogs().clearLocalMissedCalls();


        // lookup contacts in the background, unless a lookup is already running
        if (mLookupThread == null) {
            // The thread passes itself to lookupContacts. When the lookup reports modified
            // entries, the LDAP part of the address book, which holds the looked-up contacts, is
            // written and call log listeners are notified again.
            mLookupThread = new Thread() {
                @Override
                public void run() {
                    int modifiedEntries = Data.getCallLogs().lookupContacts(this);
                    if (modifiedEntries > 0) {
                        Data.getAddressBook().getAddressBookLdap().write();
                        Data.onCallLogsChanged();
                    }

                    // Clearing the field lets the next call log response start a fresh lookup. It
                    // is cleared from the worker thread, so it may be set to null while the main
                    // flow is running.
                    mLookupThread = null;
                }
            };
            mLookupThread.start();
        }
    }

    // call log acd
    public void onQueryCallLogsAcdResponse(ResponseDataList response, long queryTimestamp)
    {
        ClientLog.i(LOG_TAG, "onQueryCallLogAcdsResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryCallLogsAcdResponse error from server");

            return;
        }

        CallLogsAcd callLogsAcd = new CallLogsAcd(response);

        int merged = Data.getCallLogsAcd().merge(callLogsAcd);
        if (merged > 0) {
            Data.getCallLogsAcd().write();

            // update newest timestamp
            Long newTimestamp = Data.getCallLogsAcd().nextQueryTimestamp();
            // Same two-hour rule as for normal call logs, with its own stored value. For example,
            // a stored 1,000,000 and a next timestamp of 9,000,000 (8,000,000 ahead) give a new
            // stored value of 1,801,000.
            if (newTimestamp - ServerInfo.getNewestCallLogAcd() > 2 * 60 * 60 * 1000L) {
                ServerInfo.setNewestCallLogAcd(newTimestamp - 2 * 60 * 60 * 1000L + 1000L);       // make sure the last querried entry is included next time

                ServerInfo.makePersistant();
            }

            Data.onCallLogsAcdChanged();
        }
    }

    // ums
    public void onQueryUms(ResponseDataList response)
    {
        ClientLog.i(LOG_TAG, "onQueryUms");

        UmsMessages newUmsMessages = new UmsMessages(response);

        Data.setUmsMessages(newUmsMessages);
        newUmsMessages.write();
    }

    public void onDownloadUmsContent(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onDownloadUms");

    }

    // meetings
    public void onQueryMeetingsResponse(ResponseDataList response, String meetingId)
    {
        ClientLog.i(LOG_TAG, "onQueryMeetingsResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryMeetingsResponse error from server");

            return;
        }

        Meetings meetings = new Meetings(response);

        // copy over participant list from old meetings, if any
        for (Meeting newMeeting : meetings.getMeetingList()) {
            for (Meeting oldMeeting : Data.getMeetings().getMeetingList()) {
                if (newMeeting.getMeetingId().equals(oldMeeting.getMeetingId())) {
                    // we found the meeting copy over the participant list
                    newMeeting.setId(oldMeeting.getId());

                    boolean pinned = false;
                    // When a pinned-items map exists, the pinned flag is rebuilt from whether its
                    // keys contain this meeting id. Without the map, the old meeting's flag is
                    // carried over unchanged.
                    if (Data.getMeetings().getPinnedMeetingsItems() != null) {
                        Iterator<String> meetingIdIterator = Data.getMeetings().getPinnedMeetingsItems().keys();

                        while (meetingIdIterator.hasNext()){
                            if (meetingIdIterator.next().equals(newMeeting.getMeetingId())) {
                                pinned = true;
                            }
                        }
                        newMeeting.setPinned(pinned);
                    }
                    else {
                        newMeeting.setPinned(oldMeeting.isPinned());
                    }

                    // Participants come from the old meeting object, because a meeting query does
                    // not return them; onQueryMeetingParticipantsResponse fills them in
                    // separately.
                    for (Participant participant : oldMeeting.getParticipants()) {
                        newMeeting.addParticipant(participant);
                    }
                }
            }
        }

        // update runs on the new list before it becomes the stored one, so the store and the
        // written copy both hold the updated state.
        meetings.update();
        Data.setMeetings(meetings);
        Data.writeMeetings();

        // A single-meeting query that the server did not answer is only logged. The full list has
        // already been stored at this point, so the return skips just the add.
        if (!meetingId.isEmpty()) {
            Meeting meeting = meetings.getMeetingById(meetingId);

            if (meeting == null) {
                ClientLog.e(LOG_TAG, "onQueryMeetingsResponse: no answer for meeting " + meetingId);

                return;
            }
            else {
                Data.getMeetings().add(meeting);
            }
        }


    }

    /**
     * Rebuilds one meeting's participant list from the response. The meeting must already be in
     * the stored list; an unknown id is logged and the response is dropped. Existing participants
     * are removed first, so the result mirrors the server list exactly, apart from skipped
     * entries.
     */
    public void onQueryMeetingParticipantsResponse(ResponseDataList response, String meetingId)
    {
        ClientLog.i(LOG_TAG, "onQueryMeetingParticipantsResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryMeetingParticipantsResponse error from server");

            return;
        }

        Meeting meeting = Data.getMeetings().getMeetingById(meetingId);
        if (meeting == null) {
            ClientLog.e(LOG_TAG, "onQueryMeetingParticipantsResponse unknown meetingId " + meetingId);

            return;
        }

        meeting.removeAllParticipants();

        for (int i=0; i<response.length(); i++) {
            String userId = response.getValueAtIndex(i, "userId");
            // Entries whose role name is missing or not in MemberRole are logged and skipped.
            Meeting.MemberRole memberRole;
            try {
                // valueOf needs the exact constant name, so a role with different case or spelling
                // is also skipped, just like a missing one.
                memberRole = Meeting.MemberRole.valueOf(response.getValueAtIndex(i, "memberRole"));
            }
            catch (IllegalArgumentException | NullPointerException e) {
                ClientLog.e(LOG_TAG, "onQueryMeetingParticipantsResponse unknown memberRole for " + userId);
                continue;
            }
            Participant participant = new Participant(userId, memberRole);
            participant.setFirstName(response.getValueAtIndex(i, "firstName"));
            participant.setLastName(response.getValueAtIndex(i, "lastName"));
            participant.setToken(response.getValueAtIndex(i, "token"));
            participant.setUserUrl(response.getValueAtIndex(i, "userUrl"));
            meeting.addParticipant(participant);

            // The meeting is written after each added participant. A response with no usable
            // entries leaves the meeting unwritten here, but listeners are still notified below
            // with the emptied list.
            Data.writeMeeting(meeting);
        }

        Data.onMeetingChanged(meeting);
    }

    public void onAddParticipantToMeetingResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onAddParticipantToMeetingResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onAddParticipantToMeetingResponse error from server");
        }
    }

    public void onRemoveParticipantToMeetingResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onRemoveParticipantToMeetingResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onRemoveParticipantToMeetingResponse error from server");
        }
    }

    public void onAddMeetingResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onAddMeetingResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onAddMeetingResponse error from server");
        }
    }

    /**
     * The local meeting is deleted and listeners notified only when the server confirms the
     * delete. A failure keeps the meeting and only logs.
     */
    public void onDeleteMeetingResponse(ResponseData response, Meeting meeting)
    {
        ClientLog.i(LOG_TAG, "onDeleteMeetingResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onAddMeetingResponse error from server");
        }
        else {
            Data.getMeetings().delete(meeting);
            Data.onMeetingsChanged();
        }
    }

    public void onStoreClientDataResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onStoreClientDataResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onStoreClientDataResponse error from server");
        }
    }

    public void onQueryClientDataResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onQueryClientDataResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryClientDataResponse error from server");
        }
    }

    // conference
    public void onQueryConference(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onQueryConference");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryConference error from server: " + response.result);
        }
    }

    /**
     * On success, the conference's participants are synced with the response. Listeners get a
     * conference change only when the sync reports a difference.
     */
    public void onQueryConferenceParticipants(ResponseDataList response, Conference conference)
    {
        ClientLog.i(LOG_TAG, "onQueryConferenceParticipants");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryConferenceParticipants error from server: " + response.result);

            return;
        }

        if (_updateConferenceParticipants(response, conference)) {
            Data.onConferenceChanged(conference);
        }
    }

    /**
     * Handles both monitor events and the plain answer to the monitor request. A non-empty event
     * is handled whatever the result code. Without an event, only an error result is logged.
     */
    public void onMonitorConferenceResponse(ResponseData response, Conference conference)
    {
        ClientLog.i(LOG_TAG, "onMonitorConferenceResponse");

        if (response.event != null && !response.event.isEmpty()) {
            ClientLog.i(LOG_TAG, "onMonitorConferenceResponse event " + response.event);

            // Monitor state events tell about the monitor itself, not about participants, so they
            // change nothing.
            if (ArrayUtils.contains(new String[] {"MonitorActive", "MonitorLost", "MonitorRestart"}, response.event)) {
                return;  // ignore monitor state events
            }
            String meetingId = response.getValueOrDefault("meetingId", "");
            // Events are checked against the conference's meeting id, so an event for another
            // meeting cannot change this conference.
            if (!conference.getMeeting().getMeetingId().equals(meetingId)) {
                ClientLog.e(LOG_TAG, "onMonitorConferenceResponse: meetingId does not match conference. " + meetingId + " vs " + conference.getMeeting().getMeetingId());

                return;
            }

            boolean hasChanged = false;
            // The event lists only the participants who are talking now. Each listed one is set to
            // talking, and every other participant of the conference is set to not talking.
            // Example: participants A, B and C with B listed give B true, A and C false. Listeners
            // are notified per participant, and only when the state actually flips.
            if (response.event.equals("ParticipantsTalking")) {
                ResponseDataList participantList = new ResponseDataList(response.xml, "participants");
                ArrayList<String> talkingParticipantIds = new ArrayList<>(conference.getParticipantIdList());

                for (int i = 0; i < participantList.length(); i++) {
                    String participantId = participantList.getValueAtIndex(i, "participantId");

                    if (conference.setParticipantTalkingState(participantId, true)) {
                        Data.onConferenceParticipantChanged(conference, participantId);
                    }

                    talkingParticipantIds.remove(participantId);
                }

                // What is left after removing the listed ids are the participants who are not
                // talking now.
                for (String talkingParticipantId : talkingParticipantIds) {
                    if (conference.setParticipantTalkingState(talkingParticipantId, false)) {
                        Data.onConferenceParticipantChanged(conference, talkingParticipantId);
                    }
                }
            }
            else if (response.event.equals("ParticipantsChanged")) {
                // A participant change event carries the full participant list, so it goes through
                // the same sync as the query response, and the conference notification fires only
                // on a real difference.
                ResponseDataList participantList = new ResponseDataList(response.xml, "participants");

                hasChanged = _updateConferenceParticipants(participantList, conference);
            }
            if (hasChanged) {
                Data.onConferenceChanged(conference);
            }
        }
        else if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onMonitorConferenceResponse error from server: " + response.result);
        }
    }

    public void onInviteToConferenceCall(ResponseData response, Conference conference)
    {
        ClientLog.i(LOG_TAG, "onQueryConferenceParticipants");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryConferenceParticipants error from server: " + response.result);
        }
    }

    /**
     * Syncs the conference with a full participant list: each entry becomes a fresh
     * ConferenceParticipant passed to updateParticipant, and afterwards every participant not in
     * the list is removed. Returns true when any update or the removal changed something.
     */
    private boolean _updateConferenceParticipants(ResponseDataList participantList, Conference conference)
    {
        boolean hasChanged = false;

        // keep a list of updated participants to track which conference participants can be deleted
        ArrayList<ConferenceParticipant> updatedParticipants = new ArrayList<>();

        for (int i=0; i<participantList.length(); i++) {
            String participantId = participantList.getValueAtIndex(i, "participantId");
            String userId = participantList.getValueAtIndex(i, "userId");

            ConferenceParticipant conferenceParticipant = new ConferenceParticipant(participantId, userId);
            conferenceParticipant.setName(participantList.getValueAtIndex(i, "name"));
            conferenceParticipant.setRole(participantList.getValueAtIndex(i, "role"));
            conferenceParticipant.setCallId(participantList.getValueAtIndex(i, "callId"));
            conferenceParticipant.setIsConnected(participantList.getBoolValueAtIndex(i, "connected"));
            conferenceParticipant.setIsMuted(participantList.getBoolValueAtIndex(i, "muted"));
            conferenceParticipant.setIsHandRaised(participantList.getBoolValueAtIndex(i, "raised"));
            conferenceParticipant.setIsSendingVideo(participantList.getBoolValueAtIndex(i, "sharingVideo"));
            conferenceParticipant.setIsSharingScreen(participantList.getBoolValueAtIndex(i, "sharingScreen"));
            conferenceParticipant.setUserId(participantList.getValueAtIndex(i, "userId"));

            // The non-short-circuit |= is used so each updateParticipant call runs even after an
            // earlier one already reported a change.
            hasChanged |= conference.updateParticipant(conferenceParticipant);

            // The collected participants form the keep list for removeAllBut. An empty response
            // list therefore removes all participants.
            updatedParticipants.add(conferenceParticipant);
        }

        // delete participants not in update list
        hasChanged |= conference.removeAllBut(updatedParticipants);

        return hasChanged;
    }

    public void onQueryConferenceSessionResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onQueryConferenceSessionResponse");

        if (!response.isSuccess()) {
            ClientLog.e(LOG_TAG, "onQueryConferenceSessionResponse error from server");
        }
    }

    // phone number and device
    public void onQueryPushDeviceResponse(ResponseDataList responseData)
    {
        ClientLog.i(LOG_TAG, "onQueryPushDeviceResponse");

        if (responseData.length() == 0) {
            ClientLog.i(LOG_TAG, "onQueryPushDeviceResponse: no devices read");

            return;
        }
        for (int i=0; i<responseData.length(); i++) {
            String deviceId = responseData.getValueAtIndex(i, "id");
            String deviceName = responseData.getValueAtIndex(i, "name");
            String sipUri = responseData.getValueAtIndex(i, "sipUri");
            String serviceType = responseData.getValueAtIndex(i, "serviceType");

            boolean isPushDevice = false;
            // With DND devices, a device is ours when its SIP URI equals the provisioning SIP URI.
            // In the old model it must also be a MOBILE_CONTROL device whose name starts with
            // "Tablet" on a tablet, where the URI is not compared, or "Mobile" on a phone, where
            // the URI must match.
            if (ServerInfo.hasDndDevices()) {
                // DND devices
                if (sipUri.equals(UserInfo.getProvisioningSipUri())) {
                    isPushDevice = true;
                }
            }
            else {
                // old style devices
                if (serviceType.equalsIgnoreCase("MOBILE_CONTROL")) {
                    if (AppUtility.isTablet() &&  deviceName.startsWith("Tablet")) {
                        isPushDevice = true;
                    }
                    else if (!AppUtility.isTablet() && deviceName.startsWith("Mobile")) {
                        if (sipUri.equals(UserInfo.getProvisioningSipUri())) {
                            isPushDevice = true;
                        }
                    }
                }
            }

            // A match without an id is passed over and the search continues with the next device.
            if (isPushDevice && deviceId != null) {
                ClientLog.i(LOG_TAG, "found push device: id=" + deviceId + " name=" + deviceName);

                UserInfo.setPushDeviceId(deviceId);
                UserInfo.makePersistant();

                return;
            }
        }
    }

    // features
    public void onGetFeaturesResponse(ResponseDataList responseData)
    {
        ClientLog.i(LOG_TAG, "onGetFeaturesResponse");

        if (responseData.length() == 0) {
            ClientLog.i(LOG_TAG, "onGetFeatureCodesResponse: empty response");

            return;
        }

        if (responseData.isSuccess()) {
            // merge received features into the current ones
            Features features = new Features(responseData);

            Data.getFeatures().mergeFeatures(features);
            Data.writeFeatures();
        }
        else {
            ClientLog.e(LOG_TAG, "onGetFeaturesResponse error " + responseData.result);
        }
    }

    /**
     * Sets the code on each stored feature named in the response. Names with no stored feature are
     * ignored. The features are written even when no name matched.
     */
    public void onGetFeatureCodesResponse(ResponseDataList responseData)
    {
        ClientLog.i(LOG_TAG, "onGetFeatureCodesResponse");

        if (responseData.length() == 0) {
            ClientLog.i(LOG_TAG, "onGetFeatureCodesResponse: empty response");

            return;
        }

        for (int i=0; i<responseData.length(); i++) {
            String featureName = responseData.getValueAtIndex(i, "featureName");
            String featureCode = responseData.getValueAtIndex(i, "featureCode");

            Feature feature = Data.getFeatures().getFeatureByName(featureName);
            if (feature != null) {
                feature.setFeatureCode(featureCode);
            }
        }
        Data.writeFeatures();
    }

    /**
     * An empty response leaves the previous announcement list in place. Otherwise the list is
     * replaced and written.
     */
    public void onGetAnnoucementsResponse(ResponseDataList responseData)
    {
        ClientLog.i(LOG_TAG, "onGetAnnoucementsResponse");

        if (responseData.length() == 0) {
            ClientLog.i(LOG_TAG, "onGetAnnoucementsResponse: empty response");

            return;
        }

        Data.setAnnouncementList(new AnnouncementList(responseData));

        Data.writeAnnouncementList();
    }



    /**
     * Rebuilds the shared hidden number list from the user's numbers. The list returned by Data is
     * cleared and refilled in place, so every holder of that list sees the new content. An empty
     * response returns before the clear, which keeps the old list.
     */
    public void onQueryNumbersResponse(ResponseDataList responseData)
    {
        String LOG_METHOD = "onQueryNumbersResponse: ";
        ClientLog.i(LOG_TAG, "onQueryNumbersResponse");

        if (responseData.length() == 0) {
            ClientLog.i(LOG_TAG, LOG_METHOD + "no numbers read");

            return;
        }

        ArrayList<String> hiddenNumberList = Data.getHiddenNumberList();
        hiddenNumberList.clear();
        for (int i=0; i<responseData.length(); i++) {
            String phoneId = responseData.getValueAtIndex(i, "id");
            String type = responseData.getValueAtIndex(i, "type");
            String serviceType = responseData.getValueAtIndex(i, "serviceType");
            String phone = responseData.getValueAtIndex(i, "e164");
            boolean isHidden = responseData.getBoolValueAtIndex(i, "hide");

            ClientLog.i(LOG_TAG, "found phoneNumber id=" + phoneId + " type=" + type + " serviceType=" + serviceType + " e164=" + phone + " hide=" + isHidden);

            if (isHidden) {
                if (!phone.isEmpty()) {
                    ClientLog.i(LOG_TAG, "found hidden phone number +" + phone);

                    // Stored with a leading plus so it has the same form as the numbers built in
                    // onQueryDevicesResponse; for example, e164 4930123 with hide set becomes
                    // +4930123.
                    hiddenNumberList.add("+" + phone);
                }
            }
        }
    }

    /**
     * Turns the server's PHONE and BUSINESS_TRUNK devices into Device entries. Hidden devices are
     * left out, and each device gets a default number and a display name. Without a mobile
     * license, pseudo devices are added for the user's mobile numbers. Then devices not provided
     * in this run are removed, and an active device is picked if none is set.
     */
    public void onQueryDevicesResponse(ResponseDataList responseData)
    {
        String LOG_METHOD = "onQueryDevicesResponse: ";
        ClientLog.i(LOG_TAG, "onQueryDevicesResponse");

        if (responseData.length() == 0) {
            ClientLog.i(LOG_TAG, LOG_METHOD + "no devices read");

            return;
        }

        Devices devices = Data.getDevices();
        List<String> providedDeviceIds = new ArrayList<>();
        List<String> hiddenNumberList = new ArrayList<>();

        for (int i=0; i<responseData.length(); i++) {
            String deviceId = responseData.getValueAtIndex(i, "id");
            String phoneId = responseData.getValueAtIndex(i, "phoneId");
            String serverName = responseData.getValueAtIndex(i, "name");
            String deviceType = responseData.getValueAtIndex(i, "type");
            String serviceType = responseData.getValueAtIndex(i, "serviceType");
            String sipUri = responseData.getValueAtIndex(i, "sipUri");
            boolean isGeneric = responseData.getBoolValueAtIndex(i, "generic");
            // Without DND devices, every device counts as usable for CSTA. Only DND servers supply
            // the per-device flag.
            boolean forCSTA = true;
            if (ServerInfo.hasDndDevices()) {
                forCSTA = responseData.getBoolValueAtIndex(i, "forCsta");
            }

            String name = serverName;
            String number = null;

            // Other device types are not added and not put in providedDeviceIds, so
            // removeUnprovided does not get their ids.
            if (deviceType.equalsIgnoreCase("PHONE") || deviceType.equalsIgnoreCase("BUSINESS_TRUNK")) {

                // Only the part of the SIP URI before the first @ is checked against the hidden
                // numbers; for number@host that is number.
                String[] sipUriSplit = sipUri.split("@");
                String uri = sipUriSplit[0];
                if (Data.isHiddenNumber(uri)) {
                    ClientLog.i(LOG_TAG, "found hidden device: sipUri=" + sipUri);

                    continue;
                }

                // The plus prefix gives the URI the same form as the +e164 numbers below. For
                // example, 4930123@host becomes +4930123@host, which contains +4930123.
                String plusSipUri = "+" + sipUri;

                // find phone number of device
                List<HashMap<String, String>> phoneNumbers = responseData.getSubListAtIndex(i, "phoneNumbers");

                String defaultPhoneNumber = "";
                boolean isHiddenNumber = false;
                boolean isHiddenDevice = false;
                // Picks the device's number: a number that occurs in the SIP URI wins, otherwise
                // the first e164 number seen is used. If the number in the URI is hidden, the
                // whole device is marked hidden and the scan stops. Entries without e164 are
                // ignored.
                for (HashMap<String, String> phoneNumber : phoneNumbers) {
                    boolean isNetNumber = false;
                    boolean isDirOut = false;
                    isHiddenNumber = false;

                    if (phoneNumber.containsKey("e164")) {
                        number = "+" + phoneNumber.get("e164");

                        if (phoneNumber.containsKey("netNumber")) {
                            isNetNumber = phoneNumber.get("netNumber").equalsIgnoreCase("true");
                        }

                        if (phoneNumber.containsKey("dir")) {
                            isDirOut = phoneNumber.get("dir").contains("OUT");
                        }

                        if (phoneNumber.containsKey("hide")) {
                            isHiddenNumber = phoneNumber.get("hide").equalsIgnoreCase("true");
                        }

                        isHiddenNumber = Data.isHiddenNumber(number);

                        if (plusSipUri.contains(number)) {
                            if (isHiddenNumber) {
                                isHiddenDevice = true;
                                break;
                            }

                            defaultPhoneNumber = number;
                        }

                        // take any number if default not found
                        if (defaultPhoneNumber.isEmpty()) {
                            defaultPhoneNumber = number;
                        }
                    }
                }
                // A hidden device's number goes into this run's local hidden list, which later
                // decides whether pseudo mobile devices may be added.
                if (isHiddenDevice) {
                    // found an entry which is marked as hidden
                    ClientLog.i(LOG_TAG, "ignore hidden device " + serverName + " number=" + defaultPhoneNumber);
                    if (!defaultPhoneNumber.isEmpty()) {
                        hiddenNumberList.add(defaultPhoneNumber);
                    }

                    continue;
                }

                // A device without any e164 entry ends up with an empty number here.
                number = defaultPhoneNumber;

                // check if device is the mobile office or mobile control
                if (isGeneric && serverName.equalsIgnoreCase("DefaultDevice")) {
                    name = MobileClientApp.getInstance().getString(R.string.generic_phone);
                }

                // use name of mobile device for the user's mobile numbers
                String mobileName = name;
                // mobileName holds the label to use when the device number is one of the user's
                // own mobile numbers, and the device name otherwise.
                if (number.equals(UserInfo.getMobileNumber())) {
                    mobileName = MobileClientApp.getInstance().getString(R.string.mobile_phone);
                }
                else if (number.equals(UserInfo.getMobileNumber2())) {
                    mobileName = MobileClientApp.getInstance().getString(R.string.mobile_phone2);
                }

                if (serviceType.equalsIgnoreCase("MOBILE_CONTROL") || serviceType.equalsIgnoreCase("MOBILE_OFFICE") || (serviceType.equalsIgnoreCase("UNKNOWN")&& !mobileName.isEmpty())) {
                    // Server default names such as "Mobile: 4930123@host" match this pattern and
                    // are replaced by the local mobile label. Names set by the user on the server
                    // do not match and are kept.
                    if (name.matches("Mobile:\\s*\\d+@.*")) {
                        // default device name from server, so use local mobile device name
                        name = mobileName;
                    }
                }
                else if (serviceType.equalsIgnoreCase("MOBILE_COMMUNICATOR_WITHOUT_GSM") && name.matches("MobileCo:.*@.*")) {
                    name = MobileClientApp.getInstance().getString(R.string.mobile_phone);
                }
                else if (serviceType.equalsIgnoreCase("DESKTOP_CONTROL") && name.matches("DeskCo:.*@.*")) {
                    name = "DesktopControl";
                }
                else if (serviceType.equalsIgnoreCase("DESKTOP_OPERATOR") && name.matches("DeskOp:.*@.*")) {
                    name = "DesktopOperator";
                }
                else if (serviceType.equalsIgnoreCase("WEB_CONTROL") && name.matches("WebCo:.*@.*")) {
                    name = "WebControl";
                }

                ClientLog.d(LOG_TAG, LOG_METHOD + "device=" + name + " number=" + number + " id=" + deviceId + " forCSTA=" + forCSTA);

                Device device = new Device(deviceId, Device.Type.SERVER, name);
                device.setForCsta(forCSTA);
                device.setIsGeneric(isGeneric);
                device.setDeviceType(deviceType);
                device.setServiceType(serviceType);
                device.setNumber(number);
                device.setSipUri(sipUri);
                device.setPhoneId(phoneId);

                // remember server device
                device.setServerDeviceId(deviceId);
                device.setServerName(serverName);

                // set default call mode, if completely new
                devices.merge(device, false);

                // The INVALID check runs after merge, so a call mode that merge gives the new
                // object is kept, and only one that is still INVALID gets the default.
                if (device.getCallMode() == CallMode.Type.INVALID) {
                    device.setDefaultCallMode();
                }

                providedDeviceIds.add(device.getDeviceId());
            }
        }

        // without a mobile license, add the user's mobile phone numbers manually as pseudo devices
        if (!ServerInfo.getMobileCommunicatorLicenseAvailability() && !ServerInfo.getMobileOfficeLicenseAvailability()) {
            ClientLog.i(LOG_TAG, LOG_METHOD + "free license version, check for mobile phone numbers");

            // Pseudo devices are added only when no mobile device exists and neither mobile number
            // was found hidden in this run. Each one is added only for a non-empty number, with a
            // fixed id and callback mode. Their ids go into providedDeviceIds like server devices.
            if (devices.getMobileDevice() == null) {
                // an entry for the main mobile phone number is missing, check if it's hidden
                if (!hiddenNumberList.contains(UserInfo.getMobileNumber()) && !hiddenNumberList.contains(UserInfo.getMobileNumber2())) {
                    // no hidden entry found,  add pseudo devices to the list for mobile phone
                    ClientLog.i(LOG_TAG, LOG_METHOD + "add pseudo devices for mobile phone");

                    if (!UserInfo.getMobileNumber().isEmpty()) {
                        Device pseudoDevice = new Device("__MOBILE1__", Device.Type.ATTACH, MobileClientApp.getInstance().getString(R.string.mobile_phone));
                        pseudoDevice.setNumber(UserInfo.getMobileNumber());
                        pseudoDevice.setCallMode(CallMode.Type.CALLBACK);
                        devices.merge(pseudoDevice);
                        providedDeviceIds.add(pseudoDevice.getDeviceId());
                    }

                    if (!UserInfo.getMobileNumber2().isEmpty()) {
                        Device pseudoDevice = new Device("__MOBILE2__", Device.Type.ATTACH, MobileClientApp.getInstance().getString(R.string.mobile_phone2));
                        pseudoDevice.setNumber(UserInfo.getMobileNumber2());
                        pseudoDevice.setCallMode(CallMode.Type.CALLBACK);
                        devices.merge(pseudoDevice);
                        providedDeviceIds.add(pseudoDevice.getDeviceId());
                    }
                }
            }
        }

        // Devices are written and announced after the removal, and again after an active device is
        // picked, because picking changes the devices once more.
        devices.removeUnprovided(providedDeviceIds);
        Data.writeDevices();
        Data.onDevicesChanged();

        // maybe we have no active device, pick now one if none is set
        Device pickedDevice = devices.pickActiveIfNotSet();
        if (pickedDevice != null){
            // first invalidate current setting, otherwise the new call mode will not be switched on
            CallMode.Type newCallMode = pickedDevice.getCallMode();
            pickedDevice.setCallMode(CallMode.Type.INVALID);
            DeviceSelectionFragment.setCallMode(pickedDevice, newCallMode);
            Data.writeDevices();
            Data.onDevicesChanged();
        }
    }

    // contacts
    public void onQueryContactGroupsResponse(ResponseDataList responseData)
    {
        String LOG_METHOD = "onQueryContactGroupsResponse";
        ClientLog.i(LOG_TAG, LOG_METHOD);

        if (!responseData.isSuccess()) {
            ClientLog.e(LOG_TAG, LOG_METHOD + " error from server");

            return;
        }

        ContactGroups updatedContactGroups = new ContactGroups();

        for (int i=0; i<responseData.length(); i++) {
            String groupName = responseData.getValueAtIndex(i, "contactGroupName");
            String groupId = responseData.getValueAtIndex(i, "contactGroupId");
            ArrayList<HashMap<String, String>> contactList = responseData.getListAtIndex(i, "contact");

            ContactGroup newContactGroup = new ContactGroup(groupId, groupName);

            if (newContactGroup.isFavoritesGroup()) {
                // migrate any local favorites to the server when they have not been migrated yet
                if (contactList.size() == 0 && !ServerInfo.hasMigratedContactGroups()) {
                    Data.getAddressBook().migrateToServerFavorites();

                    ServerInfo.setHasMigratedContactGroups(true);
                    ServerInfo.makePersistant();

                    return;
                }

                // we received an updated server list, so write it to Data model
                Data.getAddressBook().deleteNoneLocalFavorites();

                List<Favorite> favorites = new ArrayList<>();
                // Entries without a contact id are skipped. The favorite number type is optional
                // and left unset when missing.
                for (HashMap<String, String> favContact : contactList) {
                    if (favContact.containsKey("contactId")) {
                        String serverContactId = favContact.get("contactId");

                        Favorite favorite = new Favorite(serverContactId);
                        if (favContact.containsKey("favoriteNumberType")) {
                            favorite.setFavNumber(favContact.get("favoriteNumberType"));
                        }

                        favorites.add(favorite);
                    }
                }

                Data.getAddressBook().addFavorites(favorites);
                Data.writeFavorites();
            }

            for (HashMap<String, String> contact : contactList) {
                if (contact.containsKey("contactId")) {
                    final String contactId = contact.get("contactId");

                    Contact dataContact = Data.getAddressBook().getContactByBookId(contactId);
                    if (dataContact != null) {
                        ClientLog.v(LOG_TAG, LOG_METHOD + " found " + dataContact.getFullName() + " in group " + groupName);

                        // Members and groups are added without listeners while the new structure
                        // is assembled; the merge into the stored groups does the update.
                        newContactGroup.addContactWithoutListener(dataContact);
                    }
                    else {
                        ClientLog.e(LOG_TAG, LOG_METHOD + " no contact for favorite " + contactId);
                    }
                }
            }

            updatedContactGroups.addGroupWithoutListener(newContactGroup);
        }

        // Reached for any response that did not return early, so the one-time migration also runs
        // when the server favorites group is not empty.
        if (!ServerInfo.hasMigratedContactGroups()) {
            // migrate local favorites to the server, if not done yet
            Data.getAddressBook().migrateToServerFavorites();

            ServerInfo.setHasMigratedContactGroups(true);
            ServerInfo.makePersistant();
        }

        Data.getContactGroups().mergeFromServer(updatedContactGroups);
        Data.writeContactGroups();
    }

    // GSM
    public void onQueryGSMCallResponse(ResponseDataList responseData)
    {
        ClientLog.i(LOG_TAG, "onQueryGSMCallResponse: success=" + responseData.isSuccess());
    }

    public void onTransferGSMCallResponse(boolean success)
    {
        ClientLog.i(LOG_TAG, "onTransferGSMCallResponse: success=" + success);
    }

    public void onMonitorGSMCallsResponse(boolean success)
    {
        ClientLog.i(LOG_TAG, "onMonitorGSMCallsResponse: success=" + success);
    }

    public void onStopMonitorGSMCallsResponse(boolean success)
    {
        ClientLog.i(LOG_TAG, "onStopMonitorGSMCallsResponse: success=" + success);
    }

    public void onMakeCallthroughResponse(ResponseError error)
    {
        ClientLog.i(LOG_TAG, "onMakeCallthroughResponse: error=" + error);
    }

    public void onMakeCallbackResponse(ResponseError error)
    {
        ClientLog.i(LOG_TAG, "onMakeCallbackResponse: error=" + error);
    }

    public void onMakeCancelCallResponse(ResponseError error)
    {
        ClientLog.i(LOG_TAG, "onMakeCancelCallResponse: error=" + error);
    }

    /**
     * Merges the received queues into the stored ones and writes them. The CALL_QUEUE feature is
     * then added or removed depending on whether any queue is left after the merge; for example, a
     * merge that leaves zero queues removes the feature.
     */
    public void onQueryCallQueues(ResponseDataList responseDataList)
    {
        ClientLog.i(LOG_TAG, "onQueryCallQueues response");

        CallQueues callQueues = new CallQueues(responseDataList);
        Data.getCallQueues().merge(callQueues);
        Data.getCallQueues().write();

        if (Data.getCallQueues().size() > 0) {
            Data.getFeatures().add(new Feature("CALL_QUEUE"));
        }
        else {
            Data.getFeatures().remove("CALL_QUEUE");
        }

        Data.writeFeatures();
    }

    public void onModifyFunctionKeys(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onModifyFunctionKeys");
    }

    public void onModifyContactGroup(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onModifyContactGroup response");
    }

    public void onDeleteContactGroup(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onDeleteContactGroup response");
    }

    /**
     * Decodes a Base64 picture and attaches it to the contact with that book id. The
     * _BOOKID_OWN_DUMMY id stores it in the image store under that id. A missing or empty picture,
     * a decode error or an unknown book id changes nothing.
     */
    public void onReadUserPictureResponse(String bookId, ResponseData result)
    {
        ClientLog.i(LOG_TAG, "onReadUserPictureResponse");

        String imageBase64 = result.getValue("Picture");

        if (imageBase64 != null && imageBase64.length() > 0) {
            byte[] image = null;

            try {
                image = Base64.decode(imageBase64);
            }
            catch (IOException e) {
                ClientLog.e(LOG_TAG, "addPicture: IOException");
                return;
            }

            boolean isOwnEntry = bookId.equals("_BOOKID_OWN_DUMMY");

            // add picture to contact
            if (!isOwnEntry) {
                Contact contact = Data.getAddressBook().getContactByBookId(bookId);

                // A book id that is no longer in the address book is logged and ignored.
                if (contact == null) {
                    ClientLog.e(LOG_TAG, "onReadUserPictureResponse: no contact for bookId=" + bookId);
                    return;
                }
                contact.addImage(image);

                // A regular contact can still be the user's own entry, so its isMe flag also
                // decides whether the own-entry notification fires.
                isOwnEntry = contact.isMe();
            }
            else {
                // just add picture to picture store
                Data.getContactImageStore().addImage(bookId, image);
            }
            ClientLog.v(LOG_TAG, "received image from server for " + bookId + ": size=" + image.length);

            // notify about changed own entry
            if (isOwnEntry) {
                Data.onOwnAddressBookEntryChanged();
            }
        }
    }

    /**
     * The own picture stored under the user's book id is removed when the upload fails, so the
     * local image store does not keep a picture the server did not take.
     */
    public void onUploadUserPictureResponse(ResponseData result)
    {
        ClientLog.i(LOG_TAG, "onUploadUserPictureResponse");

        if (!result.isSuccess()) {
            // upload of the user picture failed, so delete the entry from the image store
            Data.getContactImageStore().removeImage(UserInfo.getBookId());
        }
    }

    // presence
    public void onQueryGroupPresenceResponse(ResponseDataList response)
    {
        ClientLog.i(LOG_TAG, "onQueryGroupPresenceResponse");

        // Group queries store unchanged entries without notifying listeners; user queries always
        // notify.
        updatePresence(response, false);
    }

    public void onQueryUsersPresenceResponse(ResponseDataList response)
    {
        ClientLog.i(LOG_TAG, "onQueryUsersPresenceResponse");

        updatePresence(response, true);
    }

    /**
     * ownPresenceChanged fires after updateOwnPresence even when that method returns early for a
     * wrong user id.
     */
    public void onQueryOwnPresenceResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onQueryOwnPresenceResponse");

        updateOwnPresence(response);

        Data.ownPresenceChanged();
    }

    /**
     * After the server confirms, the locally chosen state and note are copied into the user's
     * stored PresenceInfo and added again so listeners see it. Without a stored entry, only the
     * own-presence notification fires.
     */
    public void onSetOwnPresenceResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onSetOwnPresenceResponse");

        if (response.isSuccess()) {
            PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(UserInfo.getUserId());

            if (presenceInfo != null) {
                presenceInfo.setActivity(UserInfo.getPresenceState());
                presenceInfo.setNote(UserInfo.getPresenceNote());

                Data.getPresence().addPresenceUser(presenceInfo);
            }

            Data.ownPresenceChanged();
        }
    }

    public void onSetTeamsPresenceForwardingResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onSetOwnPresenceResponse");
    }

    /**
     * The forwarding target is active when it is neither empty nor "inactive" in any letter case.
     * An inactive answer clears only the active flags; the last target string stays stored in
     * UserInfo and in the TEAMS state.
     */
    public void onQueryTeamsPresenceForwardingResponse(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onQueryTeamsPresenceForwardingResponse");

        String oldCFUTarget = UserInfo.getTeamsPresenceCFUTarget();
        RichPresenceState teamsRichPresenceState = Data.getRichPresenceState("TEAMS");

        String meetingInACallTarget = response.getValueOrDefault("meetingInACallTarget", "");
        if (!meetingInACallTarget.isEmpty() && !meetingInACallTarget.equalsIgnoreCase("inactive")) {
            UserInfo.setTeamsPresenceCFUTargetActive(true);
            UserInfo.setTeamsPresenceCFUTarget(meetingInACallTarget);

            if (teamsRichPresenceState != null) {
                teamsRichPresenceState.cfuIsActive = true;
                teamsRichPresenceState.cfuTarget = meetingInACallTarget;
            }
        }
        else {
            UserInfo.setTeamsPresenceCFUTargetActive(false);

            if (teamsRichPresenceState != null) {
                teamsRichPresenceState.cfuIsActive = false;
            }
        }

        ClientLog.i(LOG_TAG, "onQueryTeamsPresenceForwardingResponse: target=" + meetingInACallTarget);

        Data.ownPresenceChanged();
    }

    /**
     * Handles a presence event for a number: the number is mapped to an address book contact, and
     * that contact's user id selects the PresenceInfo. Events for numbers without a contact are
     * logged and dropped. Call state, basic presence, presence status and rich presence fields are
     * applied in that order, the entry is stored with notification, and for the user's own entry
     * UserInfo is updated.
     */
    public void onPresenceMonitorEvent(ResponseData response)
    {
        ClientLog.i(LOG_TAG, "onPresenceMonitorEvent");

        String buddy = response.getValue("buddyNumber");

        ClientLog.d(LOG_TAG, "got presence status for number " +  buddy);

        Contact contact = Data.getAddressBook().getContactByNumber(buddy);
        if (contact == null) {
            ClientLog.e(LOG_TAG, "onPresenceMonitorEvent: no contact for buddy=" + buddy);

            return;
        }

        PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(contact.userId);

        if (presenceInfo == null) {
            presenceInfo = new PresenceInfo();
            presenceInfo.setUserId(contact.userId);
        }

        // different attributes might be part of call state: offline, online, idle, busy, ringing
        // used for user with rich presence
        String callState = response.getValue("callStatePresence");
        if (callState.length() > 0) {
            switch(callState) {
                default:
                    ClientLog.e(LOG_TAG, "onPresenceMonitorEvent: unknown callStatePresence=" + callState);
                    break;

                case "OFFLINE":
                    presenceInfo.setRegistered("false");
                    presenceInfo.setTalking("false");
                    presenceInfo.setRinging(false);
                    break;

                case "ONLINE":
                case "IDLE":
                    presenceInfo.setRegistered("true");
                    presenceInfo.setTalking("false");
                    presenceInfo.setRinging(false);
                    break;

                // BUSY and RINGING leave the registered state untouched; RINGING also leaves the
                // talking state as it was.
                case "BUSY":
                    presenceInfo.setTalking("true");
                    presenceInfo.setRinging(false);
                    break;

                case "RINGING":
                    presenceInfo.setRinging(true);
                    break;
            }
        }

        // used for user without rich presence
        String basicPresence = response.getValue("basicPresence");
        if (basicPresence.length() > 0) {
            // Basic presence and presence status are applied after the call state, so they decide
            // the registered value. For example, OFFLINE followed by basicPresence ONLINE gives
            // "true".
            presenceInfo.setRegistered(basicPresence.equalsIgnoreCase("ONLINE") ? "true" : "false");
        }

        String presenceStatus = response.getValue("presenceStatus");
        if (presenceStatus.length() > 0) {
            presenceInfo.setRegistered(presenceStatus.equalsIgnoreCase("ONLINE") ? "true" : "false");
        }

        // get rich presence status (if available)
        String activity = response.getValue("richPresence.activity");
        // Rich fields are applied only when an activity arrives. Note, label and icon fall back to
        // their current values when missing. A cfu target of "inactive" in any case is stored as
        // an empty string.
        if (activity.length() > 0) {
            presenceInfo.setActivity(activity);
            presenceInfo.setNote(response.getValueOrDefault("richPresence.note", presenceInfo.getNote()));
            presenceInfo.setCFUTarget(response.getValue("richPresence.cfuTarget"));
            if (presenceInfo.getCFUTarget().equalsIgnoreCase("inactive")) {
                presenceInfo.setCFUTarget("");
            }
            presenceInfo.setActivityLabel(response.getValueOrDefault("richPresence.activityLabel", presenceInfo.getActivityLabel()));
            presenceInfo.setActivityIcon(response.getValueOrDefault("richPresence.activityIcon", presenceInfo.getActivityIcon()));
        }

        Data.getPresence().addPresenceUser(presenceInfo);

        if (contact.userId.equals(UserInfo.getUserId())) {
            String userPresenceActivity;
            // The own state becomes TEAMS only for a non-empty enhanced activity that comes from a
            // third party. Otherwise the plain activity is stored.
            if (!presenceInfo.getEnhancedActivity().isEmpty() && presenceInfo.isThirdPartyActivity()) {
                userPresenceActivity = "TEAMS";
            }
            else {
                userPresenceActivity = presenceInfo.getActivity();
            }

            UserInfo.setPresenceState(userPresenceActivity);
            UserInfo.setPresenceNote(presenceInfo.getNote());
            UserInfo.makePersistant();
        }
    }

    /**
     * Merges presence entries into the store. When updateInRealtime is false, unchanged entries are
     * stored without notifying listeners. An entry with neither an activity nor a registered key
     * only gets a new timestamp.
     */
    private void updatePresence(ResponseDataList response, boolean updateInRealtime)
    {
        PresenceInfo presenceInfo;

        int len = response.length();

        ClientLog.v(LOG_TAG, "updatePresence ENTER " + updateInRealtime + " len=" + len);

        for (int i = 0; i < len; i++) {
            String userId = response.getValueAtIndex(i, "userId");

            ClientLog.d(LOG_TAG, "got presence status for user " + userId );

            presenceInfo = Data.getPresence().getPresenceInfo(userId);

            boolean hasChanged = false;
            if (presenceInfo == null) {
                presenceInfo = new PresenceInfo();
                presenceInfo.setUserId(userId);

                hasChanged = true;
            }

            // Call state and activity count as changes only when they differ from the stored
            // values. A new entry always counts as changed.
            if (response.containsKeyAtIndex(i, "callStatePresence")) {
                String callStatePresence = response.getValueAtIndex(i, "callStatePresence");
                if (!presenceInfo.getCallStatePresence().equals(callStatePresence)) {
                    presenceInfo.setCallStatePresence(callStatePresence);
                    hasChanged = true;
                }
            }
            if (response.containsKeyAtIndex(i, "activity")) {
                // used for user with rich presence
                String activity = response.getValueAtIndexOrDefault(i, "activity", presenceInfo.getActivity());
                if (!presenceInfo.getActivity().equals(activity)) {
                    presenceInfo.setActivity(activity);
                    hasChanged = true;
                }
                // Label, icon, talking, registered, timestamps and cfu target are updated without
                // setting hasChanged, so a change only in these fields is stored through the
                // silent path during group queries.
                presenceInfo.setActivityLabel(response.getValueAtIndexOrDefault(i, "activityLabel", presenceInfo.getActivityLabel()));
                presenceInfo.setActivityIcon(response.getValueAtIndexOrDefault(i, "activityIcon", presenceInfo.getActivityIcon()));
                // These two fields reset to "" and false when missing. Label and icon instead keep
                // their old values.
                presenceInfo.setEnhancedActivity(response.getValueAtIndexOrDefault(i, "enhancedActivity", ""));
                presenceInfo.setIsThirdPartyActivity(response.getBoolValueAtIndexOrDefault(i, "thirdPartyActivity", false));
                presenceInfo.setTalking(response.getValueAtIndexOrDefault(i, "talking", presenceInfo.getTalking()));
                presenceInfo.setRegistered(response.getValueAtIndexOrDefault(i, "registered", presenceInfo.getRegistered()));
                String note = response.getValueAtIndex(i, "note");
                if (!presenceInfo.getNote().equals(note)) {
                    presenceInfo.setNote(note);
                    hasChanged = true;
                }

                presenceInfo.setModifiedOn(response.getValueAtIndex(i, "modifiedOn"));
                presenceInfo.setModifiedOnMillis(response.getValueAtIndex(i, "modifiedOnMillis"));
                presenceInfo.setValidUntil(response.getValueAtIndex(i, "validUntil"));
                presenceInfo.setValidUntilMillis(response.getValueAtIndex(i, "validUntilMillis"));
                presenceInfo.setCFUTarget(response.getValueAtIndex(i, "cfuTarget"));
            }
            else if (response.containsKeyAtIndex(i, "registered")) {

                String talking = response.getValueAtIndexOrDefault(i, "talking", presenceInfo.getTalking());
                if (!presenceInfo.getTalking().equals(talking)) {
                    presenceInfo.setTalking(talking);
                    hasChanged = true;
                }

                String registered = response.getValueAtIndexOrDefault(i, "registered", presenceInfo.getRegistered());
                if (!presenceInfo.getRegistered().equals(registered)) {
                        presenceInfo.setRegistered(registered);
                        hasChanged = true;
                }

                presenceInfo.setModifiedOn(response.getValueAtIndex(i, "modifiedOn"));
                presenceInfo.setModifiedOnMillis(response.getValueAtIndex(i, "modifiedOnMillis"));
            }
            // Every processed entry gets a new timestamp, even when nothing else changed.
            presenceInfo.setTimestamp();

            ClientLog.i(LOG_TAG, "updatePresence: hasChanged=" + hasChanged + " setPresence for userId=" + userId + " registered=" + presenceInfo.getRegistered());

            // Changed entries go through the notifying path and unchanged ones through the silent
            // path, unless updating in real time.
            if (updateInRealtime || hasChanged) {
                Data.getPresence().addPresenceUser(presenceInfo);
            }
            else {
                // don't notify listeners about unchanged presence here
                Data.getPresence().addPresenceUserWithoutListener(presenceInfo);
            }

            // remember own state
            if (userId.equals(UserInfo.getUserId())) {
                String userPresenceActivity;
                // Unlike onPresenceMonitorEvent, a non-empty enhanced activity alone selects TEAMS
                // here; the third-party flag is not checked.
                if (!presenceInfo.getEnhancedActivity().isEmpty()) {
                    userPresenceActivity = "TEAMS";
                }
                else {
                    userPresenceActivity = presenceInfo.getActivity();
                }

                UserInfo.setPresenceState(userPresenceActivity);
                UserInfo.setPresenceNote(presenceInfo.getNote());
                UserInfo.makePersistant();
            }
        }

        ClientLog.v(LOG_TAG, "updatePresence LEAVE");
    }

    /**
     * Applies the user's own rich presence answer. An answer for another user id is logged and
     * ignored. Changed fields are stored with notification, unchanged ones silently. UserInfo then
     * gets the resulting state, note and validity time, and the forwarding targets of all rich
     * presence states and of the TEAMS state are synced with the server. An UNKNOWN activity is
     * reset to ONLINE and uploaded again.
     */
    private void updateOwnPresence(ResponseData response)
    {
        String userId = response.getValue("richPresence.userId");
        if (!userId.equals(UserInfo.getUserId())) {
            ClientLog.e(LOG_TAG, "received own presence for wrong userId: " + userId + " vs. " + UserInfo.getUserId());
            return;
        }

        PresenceInfo presenceInfo = Data.getPresence().getPresenceInfo(userId);

        boolean hasChanged = false;
        if (presenceInfo == null) {
            presenceInfo = new PresenceInfo();
            presenceInfo.setUserId(userId);

            hasChanged = true;
        }

        // Missing keys default to the current values, so they compare equal and do not count as
        // changes.
        String callStatePresence = response.getValueOrDefault("callStatePresence", presenceInfo.getCallStatePresence());
        if (!presenceInfo.getCallStatePresence().equals(callStatePresence)) {
            presenceInfo.setCallStatePresence(callStatePresence);
            hasChanged = true;
        }

            // used for user with rich presence
        String activity = response.getValueOrDefault("richPresence.activity", presenceInfo.getActivity());
        if (!presenceInfo.getActivity().equals(activity)) {
            presenceInfo.setActivity(activity);
            hasChanged = true;
        }
        presenceInfo.setActivityLabel(response.getValueOrDefault("richPresence.activityLabel", presenceInfo.getActivityLabel()));
        presenceInfo.setActivityIcon(response.getValueOrDefault("richPresence.activityIcon", presenceInfo.getActivityIcon()));
        presenceInfo.setEnhancedActivity(response.getValueOrDefault("richPresence.enhancedActivity", ""));
        presenceInfo.setIsThirdPartyActivity(response.getBoolValueOrDefault("richPresence.thirdPartyActivity", false));
        presenceInfo.setActivityIcon(response.getValueOrDefault("richPresence.activityIcon", presenceInfo.getActivityIcon()));
        String talking = response.getValueOrDefault("richPresence.talking", presenceInfo.getTalking());
        if (!presenceInfo.getTalking().equals(talking)) {
            presenceInfo.setTalking(talking);
            hasChanged = true;
        }
        String registered = response.getValueOrDefault("richPresence.registered", presenceInfo.getRegistered());
        if (!presenceInfo.getRegistered().equals(registered)) {
            presenceInfo.setRegistered(registered);
            hasChanged = true;
        }

        String note = response.getValue("richPresence.note");
        if (!presenceInfo.getNote().equals(note)) {
            presenceInfo.setNote(note);
            hasChanged = true;
        }

        presenceInfo.setModifiedOn(response.getValue("richPresence.modifiedOn"));
        presenceInfo.setModifiedOnMillis(response.getValue("richPresence.modifiedOnMillis"));
        presenceInfo.setValidUntil(response.getValue("richPresence.validUntil"));
        presenceInfo.setValidUntilMillis(response.getValue("richPresence.validUntilMillis"));
        presenceInfo.setCFUTarget(response.getValue("richPresence.cfuTarget"));

        presenceInfo.setTimestamp();

        if (hasChanged) {
            Data.getPresence().addPresenceUser(presenceInfo);
        }
        else {
            Data.getPresence().addPresenceUserWithoutListener(presenceInfo);
        }

        // update locally stored user info
        UserInfo.setPresenceState(!presenceInfo.getEnhancedActivity().isEmpty() && !presenceInfo.getEnhancedActivity().equalsIgnoreCase("none") && presenceInfo.isThirdPartyActivity() ? "TEAMS" : presenceInfo.isTalking() ? "BUSY" : presenceInfo.getActivity());
        UserInfo.setPresenceNote(presenceInfo.getNote());

        // A value that does not parse is logged, and the previous validity time in UserInfo stays
        // as it was.
        if (presenceInfo.getValidUntilMillis().length() > 0) {
            try {
                UserInfo.setPresenceValidUntil(Long.parseLong(presenceInfo.getValidUntilMillis()));
            }
            catch (Exception e) {
                ClientLog.e(LOG_TAG, "updateOwnPresence numberException while parsing " + presenceInfo.getValidUntil());
            }
        }
        else {
            presenceInfo.setValidUntilMillis("");   // there's no validUntil, which means valid forever
        }

        UserInfo.makePersistant();

        // update Cfu Targets
        List<RichPresenceState> richPresenceStates = Data.getRichPresenceStatesList();
        boolean hasLocalChanged = false;
        for (RichPresenceState richPresenceState : richPresenceStates) {
            String richPresenceTargetValue = PresenceDefinitions.getCfuTargetTag(richPresenceState.activity);

            if (richPresenceTargetValue == null) {
                continue;
            }

            String cfuTarget = response.getValueOrDefault("richPresence.cfuTargets." + richPresenceTargetValue, "inactive");
            if (cfuTarget.length() > 0 && !cfuTarget.equals("inactive")) {
                if (!richPresenceState.cfuTarget.equals(cfuTarget) || !richPresenceState.cfuIsActive) {
                    richPresenceState.cfuTarget = cfuTarget;
                    richPresenceState.cfuIsActive = true;

                    hasLocalChanged = true;
                }
            }
            else {
                if (richPresenceState.cfuIsActive) {
                    // presence modified on server, so update locally
                    richPresenceState.cfuIsActive = false;
                }
            }
            Data.addRichPresenceState(richPresenceState);
        }

        // update Teams Presence CFU Target
        RichPresenceState teamsRichPresenceState = Data.getRichPresenceState("TEAMS");
        // Same activity rule as in onQueryTeamsPresenceForwardingResponse, read from the cfu
        // targets of the own presence answer.
        String meetingInACallTarget = response.getValueOrDefault("richPresence.cfuTargets.meetingInACallTarget", "");
        if (!meetingInACallTarget.isEmpty() && !meetingInACallTarget.equalsIgnoreCase("inactive")) {
            UserInfo.setTeamsPresenceCFUTargetActive(true);
            UserInfo.setTeamsPresenceCFUTarget(meetingInACallTarget);

            if (teamsRichPresenceState != null) {
                teamsRichPresenceState.cfuIsActive = true;
                teamsRichPresenceState.cfuTarget = meetingInACallTarget;
            }
        }
        else {
            UserInfo.setTeamsPresenceCFUTargetActive(false);

            if (teamsRichPresenceState != null) {
                teamsRichPresenceState.cfuIsActive = false;
            }
        }

        ClientLog.d(LOG_TAG, "updateOwnPresence: hasChanged = " + hasLocalChanged);

        if (hasLocalChanged) {
            // cfuTarget has been changed, store them back to the local Database
            Data.writeRichPresenceStates();
        }

        // A fresh listener is passed for the upload result; it holds no state, so a new instance
        // works the same as this one.
        if (presenceInfo.getActivity().equals("UNKNOWN")) {

            // presence state loaded from server is not valid, so reset it to ONLINE (default) and upload this as own presence state
            UserInfo.setPresenceState("ONLINE");
            UserInfo.makePersistant();

            MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());
        }
    }

    /**
     * Rebuilds the list of selectable rich presence states. All stored states are invalidated
     * first, so states missing from the response stay invalidated. Each named activity is then
     * added as available with its label and reference activity. Entries with an empty name are
     * skipped.
     */
    public void onQueryRichPresenceActivityListResponse(ResponseDataList response)
    {
        ClientLog.i(LOG_TAG, "onQueryRichPresenceActivityListResponse");

        Data.invalidateRichPresenceStates();

        int len = response.length();
        for (int i=0; i<len; i++) {
            String activitySetting = response.getValueAtIndex(i, "name");
            String activityReference = response.getValueAtIndexOrDefault(i, "refActivity", "");
            String label = response.getValueAtIndexOrDefault(i, "label", "");

            if (activitySetting.length() > 0) {
                RichPresenceState presenceState = new RichPresenceState(activitySetting);
                presenceState.isAvailable = true;
                presenceState.label = label;

                presenceState.setRefActivity(activityReference);
                Data.addRichPresenceState(presenceState);
            }
        }

        // TEAMS is made available only when the server offers the MS_365_PRESENCE feature and a
        // TEAMS state already exists; it is not created here.
        if (ServerInfo.isServerFeatureAvailable("MS_365_PRESENCE")) {
            RichPresenceState teamsRichPresenceState = Data.getRichPresenceState("TEAMS");
            if (teamsRichPresenceState != null) {
                teamsRichPresenceState.isAvailable = true;
            }
        }

        // Consolidation runs after all adds so it sees the complete list before it is written.
        Data.consolidateRichPresenceStates();
        Data.writeRichPresenceStates();
    }
}
