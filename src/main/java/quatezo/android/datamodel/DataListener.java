/*
 * Callbacks for changes in each area of the client's data: address books, call logs, queues,
 * conferences, chats, contact groups, meetings, presence, features and keys. Some callbacks carry
 * the changed object or an id so a listener can update only that part; the others carry no detail.
 */
package quatezo.android.datamodel;

public interface DataListener {
	void onAddressBookChange(AddressBook changes);
	void onAddressBookLdapChange(AddressBookLdap ldapChanges);
	void onCallLogsChange();
	void onCallLogsSeenChange();
	void onCallLogsAcdChange();
	void onCallLogsAcdSeenChange();
	void onCallqueuesChange();
	void onConferenceChange(Conference c);
	void onConferenceParticipantChange(Conference conference, String participantId);
    void onChatChange(Chat chat);
    void onChatContactsChange(MucChat chat);
    void onChatContactsChange();
    void onChatPeersChange();
    void onChatElementChange(Chat chat, ChatMessage message);
    void onChatsChange();
    /**
     * Covers one group's settings, the order of members inside one group, or the whole group set,
     * in that order.
     */
    void onContactGroupChange(ContactGroup group);
    void onContactGroupOrderChange(ContactGroup group);
    void onContactGroupsChange();
    void onDevicesChange();
	void onFeaturesChange();
	void onFunctionKeysChange();
	void onGSMCallsChange();
	void onMeetingChange(Meeting meeting);
	void onMeetingsChange();
	void onOwnAddressBookEntryChange();
	void onOwnPresenceChange();
	void onRichPresenceListChange();
	void onSpeeddialChange();
	void onUmsChange();
	void onUserPresenceChange(String uri);
}
