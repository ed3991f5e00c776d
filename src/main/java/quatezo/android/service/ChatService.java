package quatezo.android.service;

import android.os.AsyncTask;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.Data;
import quatezo.android.im.ChatEngine;

public class ChatService {
    private static final String LOG_TAG = ChatService.class.getSimpleName();

    private ChatEngine mChatEngine;

    /**
     * Each new instance starts its own background read, and the chat engine is attached when that
     * finishes.
     */
    public ChatService(){
        // start async to read chat data from Data -> this could take a while
       new readChatDataAsyncTask().execute();
    }

    public void chatAttach(){
        ClientLog.d(LOG_TAG, "chatAttach");

        // Attaching twice keeps the existing engine instead of connecting a second one.
        if (this.mChatEngine != null ){
            return;
        }

        // create new chat engine and connect
        this.mChatEngine = new ChatEngine();
        this.mChatEngine.connect();
    }

    public void chatDetach(){
        ClientLog.d(LOG_TAG, "chatDetach");

        if (this.mChatEngine != null ){
            this.mChatEngine.disconnectAsync();
            // Cleared right after starting the async disconnect, so a later attach creates a fresh
            // engine.
            this.mChatEngine = null;
            return;
        }

        ClientLog.e(LOG_TAG, "chatDetach without attach");
    }


    // return current chat engine or null, if chat is inaktive
    public ChatEngine getChatEngine(){
        if (this.mChatEngine == null){
            ClientLog.w(LOG_TAG, "getChatEngine: not set -> return null");
        }
        return this.mChatEngine;
    }

    //// internal subclasess ////

    // read chat content async during start (this could take a while)
    private static class readChatDataAsyncTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... integers) {
            // Chats are read before the engine is attached, so the engine starts with the stored
            // chat data.
            Data.readChats();

            // prepare chat service for attachment
            MobileClientApp.getChatService().chatAttach();

            return 0;
        }
    }
}
