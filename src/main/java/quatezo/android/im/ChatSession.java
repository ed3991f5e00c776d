/*
 * Binds one XMPP conversation, identified by a jabber id, to the app's data model. The constructor
 * finds the contact and chat record and sets up a per-peer file cache and download manager.
 * startChat must run before sending or setting chat states, which use either the Smack one-to-one
 * chat or the joined multi-user room, depending on whether the contact is a chat room. History
 * loads through archive queries: queryMessageArchive starts one, later calls page backward or
 * forward, and each archived message goes to the chat engine. Sent messages and finished downloads
 * update ChatMessage objects in the chat and notify the data layer.
 */
package quatezo.android.im;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatSession implements ChatEngineListenerInterface {
    private static final String LOG_TAG = "ChatSession";

    /**
     * The peer's bare jabber id; it selects the contact, the chat record and the file cache
     * directory, and it is the remote address for every chat, archive and last-activity call.
     */
    private final String mJabberId;
    private final ChatEngine mChatEngine;
    /**
     * At most one of this and the room below is set: startChat fills the one that matches the
     * contact type and stopChat clears it. A null in both means no session is active.
     */
    private org.jivesoftware.smack.chat.Chat mSmackChat;
    private MultiUserChat mSmackMultiUserChat;
    private Contact mContact;
    /**
     * Last status passed to setChatStatus; it starts as UNKNOWN, so the first status set for a
     * room always differs and is sent.
     */
    private ChatEngine.ChatStatus mCurrentChatStatus;
    private InstantMessagingFileCache mFileCache;

    // MAM query state:
    private static final int MAM_PAGE_SIZE = 30;
    /**
     * Created by queryMessageArchive; the paging methods and queryIsComplete refuse to run while
     * it is null.
     */
    private MamQueryBuilder mMamQuery;
    /**
     * RSM id of the oldest archived message fetched so far, used as the cursor for
     * queryMessageArchivePrevious.
     */
    private String mLastMsgRetrieved;

    private quatezo.android.datamodel.Chat mChat;
    private DownloadManager mDownloadManager;

    /**
     * The peer's idle time in seconds from the last-activity query; -2 marks no usable result, 0
     * is shown as connected, and larger values are shown as a relative time.
     */
    private long mLastSeenSeconds = -2;


    //------------------------------------------------------------------
    //  PUBLIC METHODS
    //------------------------------------------------------------------

    ChatSession(String jabberId) {
        mJabberId = jabberId;
        mChatEngine = MobileClientApp.getChatEngine();
        mCurrentChatStatus = ChatEngine.ChatStatus.UNKNOWN;

        // The address book is tried first; a peer without an entry there can still be found
        // through an existing chat record, which supplies the contact.
        mContact = Data.getAddressBook().getContactByJabberId(jabberId);
        if (mContact == null) {
            quatezo.android.datamodel.Chat chat = Data.getChats().getByJabberId(jabberId);
            if (chat == null) {
                ClientLog.e(LOG_TAG, "no contact for jabberId " + jabberId);
                // When neither lookup finds the peer, construction ends here and no chat record,
                // file cache or download manager is created.
                return;
            }
            mContact = chat.getContact();
        }

        mChat = Data.getChats().getByJabberId(jabberId);
        if (mChat == null) {
            // chat does not exist yet: create it and add it to the 'Chats' container
            mChat = new quatezo.android.datamodel.Chat(mContact);
            Data.getChats().add(mChat);
        }

        mFileCache = new InstantMessagingFileCache(MobileClientApp.getInstance(), jabberId);
        mDownloadManager = new DownloadManager();
        // Completed downloads are reported to the inner listener, which updates the matching
        // message in mChat.
        mDownloadManager.setListener(new FileDownloadCompleteListener());

        // Cache size is logged in decimal megabytes, for example 2,500,000 bytes divided by
        // 1,000,000 prints as 2.50 MB.
        ClientLog.i(LOG_TAG, "new ChatSesssion with " + mContact.getFullName() + " ("
                + jabberId + ") dir=" + mFileCache.getDirectory()
                + " occupies " + String.format(Locale.US, "%.02f", (float)mFileCache.getFileStorageSize()/1000000f) + " MB");
    }

    public Contact getContact() {
        return mContact;
    }


    public void stopChat()
    {
        ClientLog.i(LOG_TAG, "stopChat");

        if ((mSmackChat == null) && (mSmackMultiUserChat == null)) {
            ClientLog.e(LOG_TAG, "stopChat without active chat session");
            return;
        }
        if (mContact.isChatRoom()) {
            try {
                // Leaving is only attempted while joined; the room reference is dropped in the
                // finally block even when leaving fails, so the session counts as stopped either
                // way.
                if (mSmackMultiUserChat.isJoined())
                    mSmackMultiUserChat.leave();
            } catch (SmackException.NotConnectedException e) {
                ClientLog.e(LOG_TAG, "stopChat but not connected " + e.getMessage());
            } catch (InterruptedException e) {
                ClientLog.e(LOG_TAG, "stopChat interrupted " + e.getMessage());
            } finally {
                mSmackMultiUserChat = null;
            }
        }
        else {
            mSmackChat.close();
            mSmackChat = null;
        }
        mDownloadManager.shutdown();
    }

    public void startChat() {
        ClientLog.i(LOG_TAG, "startChat: jabberId=" + mJabberId );
        // A second call keeps the existing chat or room and does nothing else.
        if ((mSmackChat != null) || (mSmackMultiUserChat != null)) {
            ClientLog.d(LOG_TAG, "startChat: already started");
            return;
        }
        try {
            if (mContact.isChatRoom()) {
                // Rooms are joined through the engine's group-chat manager, while a one-to-one
                // peer gets a new Smack chat. A malformed jid or a failed join is only logged and
                // leaves both references null, so a later call can try again.
                mSmackMultiUserChat = mChatEngine.getC5GroupChatManager().join(JidCreate.entityBareFrom(mJabberId));
            }
            else {
                mSmackChat = mChatEngine.getChatmanager().createChat(JidCreate.entityBareFrom(mJabberId));
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "startChat exception: " + e.getMessage());
        }
    }

    public MultiUserChat getMultiUserChat() {
        return mSmackMultiUserChat;
    }

    public String getJabberId() {
        return mJabberId;
    }

    /**
     * Starts a new archive query, replacing any earlier one, that asks for the most recent page of
     * up to MAM_PAGE_SIZE (30) messages. Returns how many messages were handed to the chat engine,
     * or 0 when there is no archive manager, the jid cannot be parsed or no result arrives.
     */
    public int queryMessageArchive(String untilJabberId) {
        ClientLog.i(LOG_TAG, "queryMessageArchive: jabberId=" + untilJabberId );
        if (mChatEngine.getMamManager() == null) {
            ClientLog.w(LOG_TAG, "queryMessageArchive: no MamManager");
            return 0;
        }
        mMamQuery = new MamQueryBuilder(mChatEngine.getMamManager())
                .setMax(MAM_PAGE_SIZE);
        // A null or empty jid leaves the query unrestricted; otherwise only exchanges with that
        // jid are requested.
        if ((untilJabberId != null) && !untilJabberId.isEmpty()) {
            EntityBareJid jid;
            try {
                jid = JidCreate.entityBareFrom(untilJabberId);
            } catch (XmppStringprepException e) {
                ClientLog.e(LOG_TAG, "queryMessageArchive exception " + e.getMessage());
                return 0;
            }
            mMamQuery.setWithJid(jid);
        }
        MamManager.MamQueryResult result = mMamQuery.queryMostRecent();
        if (result == null) {
            ClientLog.e(LOG_TAG, "queryMessageArchive: empty result");
            return 0;
        }
        int nMsg = addQueriedMessages(result);

        // The RSM first id (the oldest message of the page) is kept as the cursor that queryMessageArchivePrevious pages back from.
        RSMSet rsmSet = result.mamFin.getRSMSet();
        ClientLog.v(LOG_TAG, "queryMessageArchive: rsmSet: first="
                + rsmSet.getFirst() + " last=" + rsmSet.getLast());
        mLastMsgRetrieved = rsmSet.getFirst();
        return nMsg;
    }

    public boolean queryIsComplete() {
        if (mMamQuery == null) {
            ClientLog.e(LOG_TAG, "queryIsComplete called but no query");
            return false;
        }
        return mMamQuery.isComplete();
    }

    public int queryMessageArchivePrevious() {
        ClientLog.i(LOG_TAG, "queryMessageArchivePrevious");
        if (mMamQuery == null) {
            ClientLog.e(LOG_TAG, "queryMessageArchivePrevious: no query");
            return 0;
        }
        if (mMamQuery.isComplete()) {
            ClientLog.e(LOG_TAG, "queryMessageArchivePrevious: is complete");
            return 0;
        }
        // Pages back from the oldest message seen. When the result carries a final element, its
        // first id becomes the new cursor, so repeated calls walk further into the past, 30
        // messages at a time.
        MamManager.MamQueryResult result = mMamQuery.pagePrevious(mLastMsgRetrieved, MAM_PAGE_SIZE);
        if ((result != null) && (result.mamFin != null)) {
            RSMSet rsmSet = result.mamFin.getRSMSet();
            ClientLog.e(LOG_TAG, "MAWI" + " rsmSet: first=" + rsmSet.getFirst() + " last=" + rsmSet.getLast());
            mLastMsgRetrieved = rsmSet.getFirst();
        }
        return addQueriedMessages(result);
    }

    public int queryMessageArchiveNext() {
        ClientLog.i(LOG_TAG, "queryMessageArchiveNext");
        if (mMamQuery == null) {
            ClientLog.e(LOG_TAG, "queryMessageArchiveNext: no query");
            return 0;
        }
        if (mMamQuery.isComplete()) {
            ClientLog.e(LOG_TAG, "queryMessageArchiveNext: is complete");
            return 0;
        }
        // Forward paging relies on state kept inside the query builder, not on mLastMsgRetrieved.
        return addQueriedMessages(mMamQuery.pageNext(MAM_PAGE_SIZE));
    }

    /**
     * Feeds each forwarded archive message to the chat engine and returns how many there were, or
     * 0 for a null result; a page of 30 entries returns 30 even if some of them are routed as file
     * transfers.
     */
    private int addQueriedMessages(MamManager.MamQueryResult mamResult) {
        ClientLog.d(LOG_TAG, "addQueriedMessages");
        if (mamResult == null) {
            ClientLog.e(LOG_TAG, "addQueriedMessages: no result");
            return 0;
        }
        int nMessage = 0;
        for (Forwarded fw : mamResult.forwardedMessages){
            nMessage++;

            // retrieve forwarded message in fw, retrieve timestamp of origin message (delay)
            Message msg = (Message)fw.getForwardedStanza();
            ClientLog.i(LOG_TAG, "forwarded msg " + msg.toString());

            // Without delay information the message is stamped with the current time instead of
            // its original send time.
            Date originalDate = new Date();
            if (fw.getDelayInformation() != null) {
                originalDate = fw.getDelayInformation().getStamp();
            }
            // File-transfer notifications may use either of two namespaces; the plain one is
            // checked first and the forced variant only if it is absent.
            FileTransferNotification fileTransferNotification =
                    (FileTransferNotification)msg.getExtension("x", "urn:teles:im:filetransfer");
            if (fileTransferNotification == null) {
                fileTransferNotification =
                        (FileTransferNotification)msg.getExtension("x", "urn:teles:im:filetransfer#force");
            }
            if (fileTransferNotification != null) {
                // The engine receives the notification together with the message that carried it.
                fileTransferNotification.setWrappingMessage(msg);
                mChatEngine.processFileTransferNotificationFromArchive(fileTransferNotification, originalDate);
            } else {
                mChatEngine.processChatContentMessageFromArchive(msg, originalDate);
            }
        }
        return nMessage;    // return number of messages processed
    }

    /**
     * Builds the last-seen text from mLastSeenSeconds: -2 and -1 give an empty string and 0 gives
     * the connected text. A positive value becomes the instant of last activity, e.g. 120 seconds
     * idle is the current time minus 120,000 ms, which goes to the relative-time formatter.
     */
    protected String getLocalizedLastSeenString() {
        if (mLastSeenSeconds == -2) {
            return "";
        } else if (mLastSeenSeconds == -1) {
            return "";
        } else if (mLastSeenSeconds == 0) {
            return MobileClientApp.getInstance().getString(R.string.im_last_seen_connected);
        } else {
            long lastSeenMs = mLastSeenSeconds * 1000L;
            Calendar calendar = Calendar.getInstance();
            return Utilities.getRelativeTimeString(calendar.getTimeInMillis() - lastSeenMs);
        }
    }

    /**
     * Fills mLastSeenSeconds with the peer's idle time; it must run before
     * getLocalizedLastSeenString can return anything but an empty string. A missing or
     * disconnected engine and every caught failure reset the value to -2.
     */
    protected void queryLastActivity() {
        ClientLog.i(LOG_TAG, "queryLastActivity jabberId=" + mJabberId);

        if ((mChatEngine == null) || !mChatEngine.isConnected()) {
            mLastSeenSeconds = -2;
            return;
        }

        LastActivityManager lastActivityManager =
                LastActivityManager.getInstanceFor(mChatEngine.getConnection());
        LastActivity lastActivity;
        try {
            lastActivity = lastActivityManager.getLastActivity(JidCreate.entityBareFrom(mJabberId));
        } catch (SmackException.NoResponseException e) {
            ClientLog.e(LOG_TAG, "queryLastAActivity: exception for jid " + mJabberId + " " + e.getMessage());
            mLastSeenSeconds = -2;
            return;
        } catch (SmackException.NotConnectedException e) {
            ClientLog.e(LOG_TAG, "queryLastAActivity: exception for jid " + mJabberId + " " + e.getMessage());
            mLastSeenSeconds = -2;
            return;
        } catch (XMPPException.XMPPErrorException e) {
            ClientLog.e(LOG_TAG, "queryLastAActivity: exception for jid " + mJabberId + " " + e.getMessage());
            mLastSeenSeconds = -2;
            return;
        } catch (XmppStringprepException e) {
            ClientLog.e(LOG_TAG, "queryLastAActivity: exception for jid " + mJabberId + " " + e.getMessage());
            mLastSeenSeconds = -2;
            return;
        } catch (InterruptedException e) {
            ClientLog.e(LOG_TAG, "queryLastAActivity: exception for jid " + mJabberId + " " + e.getMessage());
            mLastSeenSeconds = -2;
            return;
        }
        mLastSeenSeconds = lastActivity.getIdleTime();
        ClientLog.i(LOG_TAG, "last activity: " + mLastSeenSeconds + " ago");
    }

    /**
     * Starts a full download of the file with this transfer key from the engine's REST path into
     * the cache file for that key and name; completion arrives in FileDownloadCompleteListener.
     */
    public void downloadFile(ChatMessageFile chatMessageFile) {
        ClientLog.i(LOG_TAG, "downloadFile key=" + chatMessageFile.getKey()
                + " filename=" + chatMessageFile.getFileName());

        if (mChatEngine == null) {
            ClientLog.e(LOG_TAG, "downloadFile failed, no chat engine");
            return;
        }

        File localFile = mFileCache.getFile(chatMessageFile.getKey(), chatMessageFile.getFileName());
        mDownloadManager.download(mChatEngine.getFileTransferRestPath(), chatMessageFile.getKey(), localFile);
    }

    public void downloadPreview(ChatMessageFile chatMessageFile) {
        ClientLog.i(LOG_TAG, "downloadPreview key=" + chatMessageFile.getKey()
                + " filename=" + chatMessageFile.getFileName());

        // Previews already downloaded are not fetched again. The pending flag is set before
        // enqueueing and is cleared by the completion listener whether the download succeeds or
        // fails.
        if (!chatMessageFile.isPreviewDownloaded()) {
            if (mChatEngine == null) {
                ClientLog.e(LOG_TAG, "downloadPreview failed, no chat engine");
                return;
            }
            chatMessageFile.setPreviewDownloadPending(true);
            File previewFile = mFileCache.getPreviewFile(chatMessageFile.getKey(),chatMessageFile.getFileName());
            mDownloadManager.enqueuePreviewDownloadRequest(mChatEngine.getFileTransferRestPath(),
                    chatMessageFile.getKey(), previewFile);
        }
    }

    /**
     * Outcome of a send: whether the send call returned without an exception, and the stanza id
     * used, which later matches the server's acknowledgement.
     */
    protected class SendMessageResult {
        boolean success;
        String id;
    }

    /**
     * messageId must not be null; an empty id keeps the id the new Message already carries.
     */
    public SendMessageResult sendMessageWithId(final String messageBody, String messageId) {
        Message msg = new Message();
        msg.setBody(messageBody);
        if (!messageId.isEmpty()) {
            msg.setStanzaId(messageId);
        }

        SendMessageResult result = new SendMessageResult();
        result.id = msg.getStanzaId();
        ClientLog.i(LOG_TAG, "sendMessage id=" + result.id);

        // add listener to reflect the 'acknowledge sent' as state change for the sent msg on GUI
        try {
            // The acknowledgement listener is registered before sending so an ack cannot arrive
            // unobserved. If registration throws, this is only logged and the message is still
            // sent, but no state change follows its ack.
            mChatEngine.getConnection().addStanzaIdAcknowledgedListener(result.id, new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {
                    String id = packet.getStanzaId();
                    ClientLog.i(LOG_TAG, "sendMessageWithId: packet acked " + id);
                    ChatMessage msg = mChat.getMessageById(id);
                    if (msg != null) {
                        // Only messages created locally move to SENT; the state is persisted and
                        // the change is announced to the data layer.
                        if (msg.isLocal()) {
                            msg.setState(ChatMessage.State.SENT);
                            msg.write();
                            Data.onChatElementChanged(mChat, msg);
                        } else {
                            ClientLog.w(LOG_TAG, "sendMessage: ack with unknown state: " + msg.toString());
                        }
                    }
                    else {
                        ClientLog.w(LOG_TAG, "sendMessageWithId: message ack for unknown message. id=" + id);
                    }
                }
            });
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "sendMessageWithId exception " + e.getMessage());
        }


        try {
            // Sending needs the chat or room that startChat set; any failure, a missing one
            // included, is caught and reported as success false.
            if (mContact.isChatRoom()) {
                mSmackMultiUserChat.sendMessage(msg);
            }
            else {
                mSmackChat.sendMessage(msg);
            }
            result.success = true;
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "send failed " + e.getMessage());
            result.success = false;
        }
        return result;
    }

    public SendMessageResult sendMessage(final String messageBody) {
        // pass an empty id to get a messageId assigned automatically
        return sendMessageWithId(messageBody, "");
    }

    /**
     * For rooms the state goes out as a groupchat message carrying only a chat-state extension,
     * and only when the status differs from the last one. One-to-one chats use the engine's
     * chat-state manager. mCurrentChatStatus is updated even when sending throws.
     */
    public void setChatStatus(ChatEngine.ChatStatus status) {
        ClientLog.i(LOG_TAG, "setChatStatus: status=" + status);
        if ((mSmackChat == null) && (mSmackMultiUserChat == null)) {
            ClientLog.e(LOG_TAG, "setChatStatus: no active chat session");
            return;
        }
        try {
            ChatState state = getStateFromStatus(status);

            if (mContact.isChatRoom()) {
                if (mCurrentChatStatus != status) {
                    Message msg = new Message();
                    msg.setBody(null);
                    msg.setType(Message.Type.groupchat);
                    msg.setSubject(null);
                    msg.setTo(mSmackMultiUserChat.getRoom());
                    msg.addExtension(new ChatStateExtension(state));
                    mSmackMultiUserChat.sendMessage(msg);
                }
            }
            else {
                mChatEngine.getChatStateManager().setCurrentState(state, mSmackChat);
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "setChatStatus: " + e.getMessage());
        }
        mCurrentChatStatus = status;
    }

    /**
     * The three send methods only pass this session's jid to the engine, which performs the
     * transfer and reports to the listener.
     */
    public void sendImageAsync(File fileToSend, String filename, String mimeType, ChatEngineListener listener) {
        mChatEngine.sendImageAsync(mJabberId, fileToSend, filename, mimeType, listener);

    }

    public void sendVideoAsync(File fileToSend, String filename, String mimeType, ChatEngineListener listener) {
        mChatEngine.sendVideoAsync(mJabberId, fileToSend, filename, mimeType, listener);

    }

    public void sendFileAsync(File fileToSend, String filename, String mimeType, ChatEngineListener listener) {
        mChatEngine.sendFileAsync(mJabberId, fileToSend, filename, mimeType, listener);
    }

    /**
     * Maps the engine status to an XEP-0085 chat state; UNKNOWN and any other value fall back to
     * active.
     */
    public ChatState getStateFromStatus(ChatEngine.ChatStatus status) {
        switch (status) {
            case ACTIVE:
                return ChatState.active;
            case INACTIVE:
                return ChatState.inactive;
            case GONE:
                return ChatState.gone;
            case COMPOSING:
                return ChatState.composing;
            case PAUSED:
                return ChatState.paused;
            default:
                return ChatState.active;
        }
    }


    //------------------------------------------------------------------
    //  callback implementations of ChatEngineListenerInterface
    //------------------------------------------------------------------

    /**
     * Callback to notify about connection changes.
     */
    @Override
    public void onConnectionStatusChanged() { }

    /**
     * Callback to notify that a message has been received. For file messages the preview
     * download is requested.
     */
    @Override
    public void onMessageReceived(ChatMessage msg) {
        ClientLog.i(LOG_TAG, "onMessageReceived: " + msg.toString());

        // For a received file message with a preview file set, the preview is queued for download
        // into that file; other messages need no work here.
        if (msg instanceof ChatMessageFile) {
            ChatMessageFile chatMessageFile = (ChatMessageFile)msg;
            // download preview, if exists
            if ((chatMessageFile.getPreviewFile() != null) && (mChatEngine != null)) {
                File previewFile = chatMessageFile.getPreviewFile();
                ClientLog.i(LOG_TAG, "processFileTransferNotification: download preview as " + previewFile.getAbsolutePath());
                mDownloadManager.enqueuePreviewDownloadRequest(mChatEngine.getFileTransferRestPath(),
                        chatMessageFile.getKey(), previewFile);
            }
            else {
                ClientLog.i(LOG_TAG, "processFileTransferNotification: no preview");
            }
        }
    }

    /**
     * Callback called from the chat-engine when ChatSessions change their status.
     * @param status the new status of the ChatSession
     */
    public void onChatStatusChanged(ChatEngine.ChatStatus status) { }

    @Override
    public void onFileUploadComplete(String fileUploadToken) { }

    public void onFileUploadError() {  }

    public void onFileTransferNotification(ChatMessageFile msg) { }


    /**
     * Receives completions from mDownloadManager and reflects them on the file message found by
     * its download key; unknown keys are logged and ignored.
     */
    private class FileDownloadCompleteListener extends GenericListener {
        @Override
        public void fileDownloadComplete(String key, boolean isPreviewDownload, boolean success) {
            ClientLog.i(LOG_TAG, "download complete: " + " isPreview=" + isPreviewDownload
                    + " success=" + success + " key=" + key);

            ChatMessageFile message;
            message = mChat.getMessageByDownloadKey(key);
            if (message == null) {
                ClientLog.e(LOG_TAG, "FileDownloadCompleteListener called without known key=" + key);
                return;
            }
            // A preview's file is attached only on success, but its pending flag is always
            // cleared; a full download only clears its pending flag.
            if (isPreviewDownload) {
                if (success)
                    message.setPreviewFile(mFileCache.getPreviewFile(key, message.getFileName()));
                message.setPreviewDownloadPending(false);
            }
            else {
                message.setDownloadPending(false);
            }
            Data.onChatElementChanged(mChat, message);
        }
    }

}
