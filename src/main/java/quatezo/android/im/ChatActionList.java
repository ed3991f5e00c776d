/*
 * Builds the action menu shown for one chat and carries out whichever action the user picks. The
 * constructor asks setupChatActionItemAdapter for the rows that fit the chat: its kind, the user's
 * room ownership, subscription state, device type and cached file size. ChatActionListAdapter
 * renders each row and tags it with an ItemHolder that records its ItemType. The click listener
 * reads that tag to dispatch to the dialer, room dialogs, a fragment transaction, subscription
 * calls, the file cache or the EventListener. Afterwards it normally tells the listener to close
 * the menu.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;

class ChatActionList {

	/**
	 * Callbacks to the hosting screen; every call site checks for a null listener first, so a null
	 * listener only disables these notifications.
	 */
	public interface EventListener {
		// called when a list element has been selected
		void onChatActionClose();

		// called when a contact has been selected
		void onContactDetailsSelected(Bundle bundle);

		void onScreenSharingSelected();

		void onChatTerminated();
	}

	private static final String LOG_TAG = ChatActionList.class.getSimpleName();

	// different kinds of list items
	private enum ItemType {
		/**
		 * Each value has its own branch in the click switch, so adding a value means adding both a
		 * row in setupChatActionItemAdapter and a case there.
		 */
		DIAL, CONTACT, ROOM_INVITE_UNINVITE, ROOM_DELETE, GROUP_RENAME, GROUP_LEAVE, INVITE, REVOKE,
		REMOVE_CACHE, SHARE_SCREEN
	}

	private Chat mChat;
	private Context mContext;
	private FragmentActivity mActivity;
	private InstantMessagingFileCache mFileCache;
	private EventListener mEventListener;

	/**
	 * All fields are stored before the null check, but a null chat returns early, leaving the
	 * ListView with no adapter and no click listener.
	 */
	ChatActionList(ListView listView, Chat chat, InstantMessagingFileCache fileCache, Context context, FragmentActivity activity,
			EventListener eventListener) {
		mContext = context;
		mActivity = activity;
		mChat = chat;
		mFileCache = fileCache;
		mEventListener = eventListener;

		if (chat == null) {
			ClientLog.e(LOG_TAG, "no chat in constructor");
			return;
		}

		listView.setAdapter(setupChatActionItemAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag is the holder that getView filled for this position, so the switch
				// acts on the type shown rather than on the raw position.
				ChatActionListAdapter.ItemHolder itemHolder = (ChatActionListAdapter.ItemHolder) view.getTag();
				switch (itemHolder.itemType) {
				case DIAL:
					ModuleManager.getModuleManager().getDialerInterface().placeCall(mChat.getContact().getDefaultNumber(), false);
					break;
				case CONTACT:
					if(mChat.isGroupChat()) {
						showContactSelectionDialog(mChat.getMucChat());
					} else {
						openContactDetails(mChat.getContact().bookId, false);
					}
					break;
				case GROUP_RENAME:
					new ChatRoomDialog(ChatRoomDialog.Type.ROOM_RENAME, mContext).setMucChat(mChat.getMucChat()).show();
					break;
				case GROUP_LEAVE:
					new ChatRoomDialog(ChatRoomDialog.Type.ROOM_LEAVE, mContext).setMucChat(mChat.getMucChat()).show();
					break;
				case ROOM_INVITE_UNINVITE:
					// If the fragment manager cannot be obtained, the method returns here, so
					// onChatActionClose is not called for this failed selection.
					FragmentManager fragmentManager;
					try {

						fragmentManager = mActivity.getSupportFragmentManager();
					} catch (IllegalStateException e) {
						ClientLog.e(LOG_TAG, "openEditMeetingFragment: no fragment manager");
						return;
					}

					FragmentTransaction trans = fragmentManager.beginTransaction();
					trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					// The add/remove screen replaces the drawerItem container and goes on the back
					// stack, so Back returns to the previous content.
					trans.replace(R.id.drawerItem, new ChatContactsAddRemoveFragment(mChat.getMucChat()));
					trans.addToBackStack(null);
					trans.commit();
					break;
				case ROOM_DELETE:
					new ChatRoomDialog(ChatRoomDialog.Type.ROOM_DELETE, mContext).setListener(new ChatRoomDeleteListener()).setMucChat(mChat.getMucChat())
							.show();
					break;
				case INVITE:
					ClientLog.e(LOG_TAG, "MAWI----- call invite alert dialog");
					Context context;

					// On tablets the subscription dialog uses the app's main activity instead of
					// the context passed to the constructor.
					if (AppUtility.isTablet()) {
						context = MobileClientApp.sMainActivity;
					} else {
						context = mContext;
					}

					ChatSubscription.handleUserAction(context,mChat.getJabberId());
					break;
				case REVOKE:
					// The listener is told the chat ended only when revoke reports success; on
					// failure the menu still closes below.
					boolean success = ChatSubscription.revoke(mChat.getJabberId());
					if (success && mEventListener != null) {
						mEventListener.onChatTerminated();
					}
					break;
				case REMOVE_CACHE:
					mFileCache.deleteFiles();
					break;
				case SHARE_SCREEN:
					if(mEventListener != null) {
						mEventListener.onScreenSharingSelected();
					}
					break;
				default:
					ClientLog.e(LOG_TAG, "chat action onItemClick unknown position " + position);
					break;
				}

				// Runs after every branch except the early return above, so any handled selection
				// also dismisses the menu.
				if (mEventListener != null) {
					mEventListener.onChatActionClose();
				}
			}
		});
	}

	/**
	 * Lists the room members by full name; the tapped index maps straight back into contactList
	 * because both share the same order.
	 */
	private void showContactSelectionDialog(MucChat mucChat) {
		AlertDialog.Builder selectDialog = new AlertDialog.Builder(mContext, AppUtility.getDialogTheme());

		final ArrayAdapter<String> numberList = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1);
		final ArrayList<Contact> contactList = mucChat.getContactsList();

		for(Contact contact : contactList) {
			numberList.add(contact.getFullName());
		}

		selectDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		selectDialog.setAdapter(numberList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Contact contact = contactList.get(which);
				// Passes allowChat true, so the details screen receives openedFromChat false,
				// unlike the single-chat path.
				openContactDetails(contact.bookId, true);
			}
		});

		selectDialog.show();
	}

	/**
	 * The bundle flag is the inverse of allowChat. For example, a one-to-one chat passes false and
	 * stores openedFromChat true, while a member picked from a group stores false.
	 */
	private void openContactDetails(String bookId, boolean allowChat) {
		Bundle bundle = new Bundle();
		bundle.putString("bookId", bookId);
		bundle.putBoolean("openedFromChat", !(allowChat));
		if (mEventListener != null) {
			mEventListener.onContactDetailsSelected(bundle);
		}
	}

	// list items holding one title and one image
	private class ChatActionItem {
		ItemType mItemType;
		int mImageResource;
		int mStringResource;

		ChatActionItem(ItemType type, int imageResource, int stringResource) {
			mItemType = type;
			mImageResource = imageResource;
			mStringResource = stringResource;
		}
	}

	/**
	 * Row order follows the add calls. For example, a one-to-one chat whose contact can subscribe
	 * but not yet chat, with cached files, yields DIAL, CONTACT, INVITE, then REMOVE_CACHE, plus
	 * SHARE_SCREEN on matching devices.
	 */
	private ChatActionListAdapter setupChatActionItemAdapter() {
		Contact contact = mChat.getContact();
		ArrayList<ChatActionItem> items = new ArrayList<ChatActionItem>();

		if (mChat.isSingleUserChat()) {
			items.add(new ChatActionItem(ItemType.DIAL, android.R.drawable.ic_menu_call, R.string.chat_action_dial));
		}
		items.add(new ChatActionItem(ItemType.CONTACT, R.drawable.ic_tab_contact_unselected, R.string.chat_action_open_contact));

		if (mChat.isGroupChat()) {
			MucChat mucChat = mChat.getMucChat();
			// Only the room owner gets rename, member editing and delete. Leaving depends on a
			// separate check, so an owner may see all four group actions.
			if (mucChat.isMeOwner()) {
				items.add(new ChatActionItem(ItemType.GROUP_RENAME, android.R.drawable.ic_menu_edit, R.string.chat_action_rename_group));
				items.add(new ChatActionItem(ItemType.ROOM_INVITE_UNINVITE, R.drawable.ic_attachment, R.string.chat_action_add_remove_to_from_group));
				items.add(new ChatActionItem(ItemType.ROOM_DELETE, android.R.drawable.ic_menu_delete, R.string.chat_action_group_delete));
			}
			if (mucChat.canILeave()) {
				items.add(new ChatActionItem(ItemType.GROUP_LEAVE, android.R.drawable.ic_menu_close_clear_cancel, R.string.chat_action_leave_group));
			}
		}

		if (mChat.isSingleUserChat() && contact.canChatSubscribe()) {
			// A subscribable contact gets exactly one of INVITE or REVOKE. The invite label comes
			// from the contact, so its text can vary with subscription state.
			if (!contact.canChat()) {
				items.add(new ChatActionItem(ItemType.INVITE, R.drawable.ic_more_chat, contact.getChatSubscribeResourceId()));
			} else {
				items.add(new ChatActionItem(ItemType.REVOKE, android.R.drawable.ic_menu_revert, R.string.chat_action_revoke_subscription));
			}
		}

		// Java groups the two && tests first, so this holds for a one-to-one chat on a UC1000 or
		// for any chat on a UC1000_Tablet.
		if (mChat.isSingleUserChat() && AppUtility.isUC1000() || AppUtility.isUC1000_Tablet()) {
			items.add(new ChatActionItem(ItemType.SHARE_SCREEN, R.drawable.ic_tab_screen_sharing, R.string.chat_action_screen_sharing));
		}

		// The cache row appears only when stored files occupy space; an empty cache hides it.
		if (mFileCache.getFileStorageSize() > 0) {
			items.add(new ChatActionItem(ItemType.REMOVE_CACHE, android.R.drawable.ic_menu_delete, R.string.chat_action_remove_files));
		}

		return new ChatActionListAdapter(mContext, R.layout.chat_action_item, items);
	}

	private class ChatActionListAdapter extends ArrayAdapter<ChatActionItem> {
		Context context;
		int layoutResourceId;
		ArrayList<ChatActionItem> items;

		ChatActionListAdapter(Context context, int layoutResourceId, ArrayList<ChatActionItem> items) {
			super(context, layoutResourceId, items);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemHolder holder;

			if (row == null) {
				// Inflation casts the adapter's context to Activity, so the context passed to the
				// constructor must be an Activity.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new ItemHolder();
				holder.imgIcon = (ImageView) row.findViewById(R.id.action_image);
				holder.txtTitle = (TextView) row.findViewById(R.id.action_text);
				row.setTag(holder);
			} else {
				holder = (ItemHolder) row.getTag();
			}

			ChatActionItem item = items.get(position);
			// Recycled rows keep their old holder, so itemType, text and icon are rewritten on
			// every bind to match the current position.
			holder.itemType = item.mItemType;
			holder.txtTitle.setText(item.mStringResource);
			holder.imgIcon.setImageResource(item.mImageResource);

			return row;
		}

		class ItemHolder {
			ImageView imgIcon;
			TextView txtTitle;
			ItemType itemType;
		}
	}

	/**
	 * Reports termination only when the delete dialog completes with a true result; a cancelled or
	 * failed delete leaves the chat screen alone.
	 */
	private class ChatRoomDeleteListener implements ChatRoomDialog.Listener {
		@Override
		public void onComplete(MucChat mucChat, boolean result) {
			if (result && (mEventListener != null)) {
				mEventListener.onChatTerminated();
			}
		}
	}
}
