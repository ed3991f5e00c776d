/*
 * A do-nothing implementation of the chat engine callbacks. A subclass can override only the
 * events it needs, including the file transfer, chat status and upload error callbacks that the
 * interface does not declare.
 */
package quatezo.android.im;

import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;

public class ChatEngineListener implements ChatEngineListenerInterface {

    @Override
    public void onConnectionStatusChanged() {

    }

    @Override
    public void onMessageReceived(ChatMessage message) {

    }

    public void onFileTransferNotification(ChatMessageFile chatMessageFile) {
    }

    public void onChatStatusChanged(String chatId, ChatEngine.ChatStatus status) {
    }

    @Override
    public void onFileUploadComplete(String streamId) {
    }

    public void onFileUploadError() {
    }
}
