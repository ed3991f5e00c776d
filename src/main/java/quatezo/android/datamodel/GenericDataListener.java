/*
 * Gives each listener callback an empty body, so a class can extend it and override only the
 * change events it needs while ignoring the rest. The callbacks cover call logs, devices,
 * presence, features, address books, function keys, contact groups, chats, UMS, meetings, GSM
 * calls, conferences and call queues.
 */
package quatezo.android.datamodel;

import quatezo.android.contacts.PresenceInfo;

public class GenericDataListener implements DataListener {
    @Override
    public void onCallLogsChange() {

    }

    @Override
    public void onCallLogsSeenChange() {

    }

    @Override
    public void onCallLogsAcdChange() {

    }

    @Override
    public void onCallLogsAcdSeenChange() {

    }

    @Override
    public void onDevicesChange() {

    }

    @Override
    public void onOwnPresenceChange() {

    }

    @Override
    public void onOwnAddressBookEntryChange() {

    }

    @Override
    public void onRichPresenceListChange() {

    }

    @Override
    public void onFeaturesChange() {

    }

    @Override
    public void onSpeeddialChange() {

    }

    @Override
    public void onAddressBookChange(AddressBook addressBook) {

    }

    @Override
    public void onAddressBookLdapChange(AddressBookLdap addressBookLdap) {

    }

    @Override
    public void onFunctionKeysChange() {

    }

    @Override
    public void onContactGroupsChange() {

    }

    @Override
    public void onContactGroupChange(ContactGroup group) {

    }

    @Override
    public void onContactGroupOrderChange(ContactGroup group) {

    }

    @Override
    public void onChatsChange() {

    }

    @Override
    public void onChatPeersChange() {

    }

    @Override
    public void onChatContactsChange() {

    }

    public void onPresenceChange(PresenceInfo presenceInfo) {

    }

    @Override
    public void onChatContactsChange(MucChat mucChat) {

    }

    @Override
    public void onChatChange(Chat chat) {

    }

    @Override
    public void onChatElementChange(Chat chat, ChatMessage chatMessage) {

    }

    @Override
    public void onUmsChange() {

    }

    @Override
    public void onMeetingsChange() {

    }

    @Override
    public void onMeetingChange(Meeting meeting) {

    }

    @Override
    public void onGSMCallsChange() {

    }

    @Override
    public void onUserPresenceChange(String userID) {

    }

    @Override
    public void onConferenceChange(Conference conference) {

    }

    @Override
    public void onConferenceParticipantChange(Conference conference, String participantId) {

    }

    @Override
    public void onCallqueuesChange() {

    }
}
