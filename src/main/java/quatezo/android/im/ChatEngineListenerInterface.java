/*
 * Callbacks a chat engine reports: received messages, connection status changes and completed file
 * uploads.
 */
package quatezo.android.im;

import quatezo.android.datamodel.ChatMessage;

public interface ChatEngineListenerInterface {

    void onMessageReceived(ChatMessage message);

    void onConnectionStatusChanged();

    void onFileUploadComplete(String chatId);

}
