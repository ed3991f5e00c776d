/*
 * A ChatEngine variant that logs in with credentials passed to its constructor and records what it
 * receives instead of passing messages on. Content messages update the last message text. Chat
 * state messages update the current state and then call an optional listener, so a caller can
 * register a listener, wait for it and read getChatState or isChatStateTyping. File transfer
 * notifications are only logged, and isTestEngine reports true.
 */
package quatezo.android.im;

import quatezo.android.app.ClientLog;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.util.GenericListener;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class ChatEngineTest extends ChatEngine {
    private static final String LOG_TAG = "ChatEngineTest";

    private String mUserName;
    private String mPassword;

    private ChatState mChatState;
    private String mLastMessage;
    private GenericListener mChatStateListener;

    public ChatEngineTest(String userName, String password) {
        super();
        mUserName = userName;
        mPassword = password;
        // Starts as gone with an empty last message, so both getters return these values until the
        // first matching message arrives.
        mChatState = ChatState.gone;
        mLastMessage = "";
        mChatStateListener = null;
    }

    @Override
    protected String getUserName() {
        return mUserName;
    }

    @Override
    protected String getPassword() {
        return mPassword;
    }

    @Override
    protected void processChatContentMessage(Message message) {
        ClientLog.i(LOG_TAG, "processChatContentMessage: " + message.toString());
        if (message.getBody() != null) {
            // The body is stored trimmed, so " hi " reads back as "hi"; messages without a body
            // leave the previous text unchanged.
            mLastMessage = message.getBody().trim();
            ClientLog.i(LOG_TAG, "processChatContentMessage: found" + message);
        }
    }

    @Override
    protected void processChatStateMessage(Message message) {
        ClientLog.i(LOG_TAG, "processChatStateMessage: " + message.toString());

        // Looks the extension up by the XMPP chat states namespace. Messages without one return
        // here, leaving the state unchanged and the listener uncalled.
        ChatStateExtension inputState = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");
        if (inputState == null) {
            return;
        }

        mChatState = inputState.getChatState();

        // send a notify message
        if (null != mChatStateListener) {
            // Called only after mChatState is updated, so the listener sees the new state.
            mChatStateListener.invoke();
        }
    }

    @Override
    public void processFileTransferNotification(FileTransferNotification notification) {
        ClientLog.i(LOG_TAG, "processFileTransferNotifications");
    }

    @Override
    protected boolean isTestEngine() {
        return true;
    }

    public boolean isChatStateTyping() {
        // Only composing counts as typing; every other state, including paused, returns false.
        return mChatState == ChatState.composing ? true : false;
    }

    public ChatState getChatState() {
        return mChatState;
    }

    public void setChatStateListener(GenericListener listener) {
        mChatStateListener = listener;
    }

    public String getLastMessage() {
        return mLastMessage;
    }
}
