package quatezo.android.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;

/**
 * The purpose of this class is being able to compare an already displayed notification with new messages.
 * By this it is easy to detect if the notification needs to be updated
 */
class ChatNotification {
	private static int id = 333;
	private ArrayList<ChatMessage> mChatMessageList;
	private Chat mChat;
	/**
	 * Each instance takes the next value of a shared counter starting at 333, so every chat
	 * notification gets its own system notification id, and a rebuilt notification for the same
	 * chat gets a new id.
	 */
	private int mNotificationId = id++;
	
	ChatNotification(Chat chat){
		mChat = chat;
		mChatMessageList = new ArrayList<>();
	}
	
	void addMessage(ChatMessage msg){
		mChatMessageList.add(msg);
	}
	
	/**
	 * Remove messages with timestamps before or same as the param timestamp
	 * @param timestamp messages before or at this timestamp get removed
	 */
	void removeMessagesBeforeOrEqual(long timestamp){
		// The iterator's remove is used because removing through the list while looping over it
		// would throw a ConcurrentModificationException.
		Iterator<ChatMessage> it = mChatMessageList.iterator();
		while(it.hasNext()){
			ChatMessage msg = it.next();
			if(msg.getTimestamp() <= timestamp){
				it.remove();
			}
		}
	}
	
	boolean hasSameMessages(ArrayList<ChatMessage> messagesToCompare){
		if(messagesToCompare.size() != mChatMessageList.size()){
			return false;
		}
		
		// Both lists are copied before sorting so neither the caller's list nor the stored list
		// changes order; after sorting by time, equals compares element by element, so two lists
		// holding the same messages in any order count as the same.
		ArrayList<ChatMessage> copy1 = new ArrayList<> (messagesToCompare);
		ArrayList<ChatMessage> copy2 = new ArrayList<> (mChatMessageList);
		Collections.sort(copy1, new Chat.ChatMessageTimeComparator());
		Collections.sort(copy2, new Chat.ChatMessageTimeComparator());
		if(copy1.equals(copy2)){
			return true;
		}else{
			return false;
		}
	}
	
	public int getId() {
		return mNotificationId;
	}
	
	public Chat getChat(){
		return mChat;
	}

	ArrayList<ChatMessage> getChatMessageList() {
		return mChatMessageList;
	}
}
