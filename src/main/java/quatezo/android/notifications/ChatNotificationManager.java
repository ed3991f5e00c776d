/*
 * Keeps at most one inbox-style notification per chat, keyed by the chat's jabber id, and keeps
 * them in line with the data model through a data-change listener. Each onChatChange compares the
 * chat's unread messages since the last dismissal with the stored ChatNotification; if they
 * differ, the old notification is cancelled and a new one is built and posted through showInbox
 * and _showInbox. The cached enabled flag follows the user setting through a user-info listener
 * that calls enable or disable. One chat can be excluded with disableForJabberId, and rebuild
 * reposts every stored notification without sound.
 */
package quatezo.android.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.emoji.text.EmojiCompat;

import java.util.ArrayList;
import java.util.HashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.util.Utilities;

public class ChatNotificationManager {
	private static final String LOG_TAG = "ChatNotificationManager";

	/**
	 * A key in this map is what isVisible treats as a posted notification, so entries must be
	 * removed whenever their notification is cancelled.
	 */
	private HashMap<String, ChatNotification> mChatNotificationMap;
	/**
	 * One builder is reused for every chat, so a value set for one chat stays on it for the next
	 * unless overwritten; _showInbox sets the same fields on every call.
	 */
	private NotificationCompat.Builder mNotificationBuilder;
	private boolean mEnabled;

	private static ChatNotificationManager sInstance;
	/** optional chat whose notifications are suppressed */
	private String mExcludedJabberId = null;

	/**
	 * Created on first call; the constructor reads the application context, so the app object must
	 * already exist.
	 */
	public static ChatNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new ChatNotificationManager();
		}
		return sInstance;
	}

	private ChatNotificationManager() {
		mChatNotificationMap = new HashMap<>();
		mNotificationBuilder = new NotificationCompat.Builder(MobileClientApp.getInstance().getApplicationContext(), "default")
				.setSmallIcon(R.drawable.ic_more_chat);
		// Read once here; MyUserInfoListener keeps it current afterwards.
		mEnabled = UserInfo.isIMNotificationsEnabled();
		UserInfo.addListener(new MyUserInfoListener());
	}

	public void enable() {
		ClientLog.i(LOG_TAG, "enable");
		// With the setting off, no data listener is registered and no chat notifications appear;
		// the LOG_TAG key lets disable remove the same listener.
		if (mEnabled) {
			Data.addListener(LOG_TAG, new MyDataChangeListener());
		}
	}

	public void disable() {
		ClientLog.i(LOG_TAG, "disable");
		Data.removeListener(LOG_TAG);
		
		// Each posted notification is cancelled by its own id before the map is replaced, so
		// afterwards isVisible is false for every chat.
		for(ChatNotification notification : mChatNotificationMap.values()){
			LocalNotificationManager.getInstance().getSystemNotificationManager().cancel(notification.getId());
			ClientLog.d(LOG_TAG, "CANCEL " + notification.getId());
		}
		mChatNotificationMap = new HashMap<>();
	}
	
	/** reset the excluded conversation */
	void enableForAll(){
		ClientLog.v(LOG_TAG, "enableForAll");
		// A call with nothing excluded only logs an error and changes nothing.
		if(mExcludedJabberId == null){
			ClientLog.e(LOG_TAG, "enableForAll called but not excluded jabberId found");
			return;
		}
		mExcludedJabberId = null;
	}
	
	/** block notifications for the specified conversation */
	void disableForJabberId(String jabberId){
		ClientLog.v(LOG_TAG, "disableChatForJabberId: jabberId="+jabberId);
		// Only one chat can be excluded; a new id replaces the old one, and the old chat's
		// notification is not reposted here.
		mExcludedJabberId = jabberId;
		hideNotification(jabberId);
	}

	/** show all stored chat notifications again without sound, dropping dismissed messages */
	void rebuild() {
		if (mEnabled) {
			for (ChatNotification notification : mChatNotificationMap.values()) {
				// Messages at or before the dismiss time are dropped: dismissed at 1000 with
				// messages at 900, 1000 and 1100 leaves only 1100. If none remain, _showInbox
				// returns early and the old notification and map entry stay as they are.
				notification.removeMessagesBeforeOrEqual(notification.getChat().getNotificationDismissed());
				showInboxNoSound(notification);
			}
		}
	}

	private void showInboxNoSound(ChatNotification notification) {
		// Defaults of 0 add no sound, vibration or light defaults to the reposted notification.
		_showInbox(notification, NotificationCompat.PRIORITY_HIGH, NotificationCompat.CATEGORY_RECOMMENDATION, 0);
	}

	private void showInbox(ChatNotification notification) {
		// The priority depends on the SDK level; defaults of -1 turn on every default alert.
		int prio = Build.VERSION.SDK_INT >= 16 ? 3 : 2;

		_showInbox(notification, prio, NotificationCompat.CATEGORY_MESSAGE, -1);
	}

	private void _showInbox(ChatNotification notification, int prio, String notificationCategory, int notify_flags) {
		Context context = MobileClientApp.getInstance().getApplicationContext();
		Contact contact = notification.getChat().getContact();
		Bitmap userImageBitmap = contact.getImageBitmap();
		// A contact without a picture gets the bundled profile image, which is then rounded like
		// any other.
		if (userImageBitmap == null) {
			userImageBitmap = BitmapFactory.decodeResource(MobileClientApp.getInstance().getResources(), R.drawable.user_profile_image);
		}

		userImageBitmap = Utilities.getRoundedBitmap(userImageBitmap);

		ArrayList<ChatMessage> chatMessages = notification.getChatMessageList();
		// With no messages nothing is posted, but the caller's map entry is kept.
		if (chatMessages.size() == 0) {
			ClientLog.e(LOG_TAG, "showInbox without messages");
			return;
		}

		String notificationTitle = context.getString(R.string.im_chat_new_message);
		if (notification.getChat().isGroupChat()) {
			notificationTitle = context.getString(R.string.im_chat_new_group_message);
		}
		notificationTitle = notificationTitle + " " + contact.getFullName();

		LocalNotificationManager manager = LocalNotificationManager.getInstance();
		Bundle b = new Bundle();
		// The dismiss intent carries the jabber id so the receiver can tell which chat was
		// dismissed; the open intent targets "chat-" plus that id.
		b.putString(NotificationDismissedReceiver.ARG_JABBERID, contact.getJabberId());
		PendingIntent pendingIntentDismiss = manager.buildDismissedIntent(b);
		PendingIntent pendingIntentOpen = manager.buildContentIntent("chat-" + contact.getJabberId(), null);

		// Content text, ticker and time all come from the first list element, so the order in
		// which messages were added decides what is shown.
		mNotificationBuilder.setLargeIcon(userImageBitmap).setContentTitle(notificationTitle).setContentText(EmojiCompat.get().process(chatMessages.get(0).getBody()))
				.setWhen(chatMessages.get(0).getTimestamp()).setPriority(prio).setCategory(notificationCategory).setLocalOnly(true).setAutoCancel(true).setDefaults(notify_flags)
				.setNumber(chatMessages.size()).setTicker(EmojiCompat.get().process(chatMessages.get(0).getBody())).setContentIntent(pendingIntentOpen).setDeleteIntent(pendingIntentDismiss);

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(notificationTitle);

		// At most three lines are added; with 5 messages the loop adds three and then sets "+2
		// more". With exactly 3 the loop ends before the check, so no summary appears.
		int maxCount = 0;
		for (ChatMessage chatMessage : chatMessages) {
			if (maxCount == 3) {
				inboxStyle.setSummaryText("+" + (chatMessages.size() - 3) + " more");
				break;
			}
			inboxStyle.addLine(EmojiCompat.get().process(chatMessage.getBody()));
			maxCount++;
		}

		mNotificationBuilder.setStyle(inboxStyle);
		// Posting again under the same id replaces the earlier notification.
		manager.getSystemNotificationManager().notify(notification.getId(), mNotificationBuilder.build());
		ClientLog.d(LOG_TAG, "SHOW " + notification.getId());
	}

	private boolean isVisible(String jabberId) {
		return mChatNotificationMap.containsKey(jabberId);
	}

	private void hideNotification(String jabberId) {
		ClientLog.v(LOG_TAG, "hideNotification: jabberId=" + jabberId);
		if (!isVisible(jabberId)) {
			return;
		}
		// The id is read before the entry is removed, because removal drops the only reference to
		// it.
		LocalNotificationManager.getInstance().cancel(mChatNotificationMap.get(jabberId).getId());
		ClientLog.d(LOG_TAG, "CANCEL " + mChatNotificationMap.get(jabberId).getId());
		mChatNotificationMap.remove(jabberId);
	}

	private class MyDataChangeListener extends GenericDataListener {
		@Override
		public void onChatChange(Chat chat) {
			ClientLog.d(LOG_TAG, "onChatChange");

			// The other managers' counts decide whether cancelAll is called in both branches
			// below.
			int ownCallCount = DialerNotificationManager.getInstance().getNotificationCount();
			int ownUMSCount = UMSNotificationManager.getInstance().getNotificationCount();

			// A chat with no unread messages loses its notification; the exclusion check comes
			// later, so this applies to the excluded chat as well.
			if (chat.getUnreadMessageCount() == 0) {
				hideNotification(chat.getJabberId());
				if (ownCallCount + ownUMSCount == 0) {
					LocalNotificationManager.getInstance().cancelAll();
				}
				return;
			}

			// excluded chats do not get a notification
			if (mExcludedJabberId != null && mExcludedJabberId.equals(chat.getJabberId())) {
				return;
			}

			// check if we already have a notification for this chat, which
			// contains just all messages
			ChatNotification chatNotification = mChatNotificationMap.get(chat.getJabberId());
			if (chatNotification != null) {
				// hasSameMessages sorts copies of both lists by time before comparing, so order
				// does not matter; on a match nothing is reposted and no alert sounds.
				if (chatNotification.hasSameMessages(chat.getUnreadMessagesAfterNotificationDismiss())) {
					ClientLog.v(LOG_TAG, "notification already available and contains all messages");
					return;
				} else {
					ClientLog.i(LOG_TAG, "notification already available but needs update");
					// The old notification is cancelled, and the replacement gets the next id from
					// ChatNotification's counter.
					hideNotification(chat.getJabberId());
				}
			}

			// add all messages to the chatNotification that must be shown due
			// to the last notify dismissed timestamp
			chatNotification = new ChatNotification(chat);
			for (ChatMessage m : chat.getUnreadMessagesAfterNotificationDismiss()) {
				chatNotification.addMessage(m);
			}

			// This happens when every unread message predates the last dismissal.
			if (chatNotification.getChatMessageList().size() == 0) {
				ClientLog.e(LOG_TAG, "no messages to be notified for " + chat.getContact().getFullName());
				hideNotification(chat.getJabberId());
				return;
			}

			mChatNotificationMap.put(chat.getJabberId(), chatNotification);

			// cancelAll runs before showInbox, so the new chat notification is posted after it.
			if (ownCallCount + ownUMSCount == 0) {
				LocalNotificationManager.getInstance().cancelAll();
			}
			ClientLog.i(LOG_TAG, "show notification for " + chat.getContact().getFullName());
			showInbox(chatNotification);
			// The rebuild is requested after this chat's notification is posted.
			LocalNotificationManager.getInstance().startRebuildNotificationsAsync();
		}
	}

	/** User info listener */
	private class MyUserInfoListener extends UserInfo.UserInfoListener {
		@Override
		public void onMakePersistant() {
			// Acts only on a change; mEnabled is updated first because enable checks it.
			if (mEnabled != UserInfo.isIMNotificationsEnabled()) {
				// Notification setting has changed
				mEnabled = UserInfo.isIMNotificationsEnabled();
				if (mEnabled) {
					enable();
				} else {
					disable();
				}
			}
		}
	}
}
