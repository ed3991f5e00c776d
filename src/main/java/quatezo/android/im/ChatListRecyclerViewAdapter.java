package quatezo.android.im;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Contact;
import quatezo.android.service.Utility;
import quatezo.android.util.Utilities;

/**
 * Adapter for the chat list: one row per chat with the peer's (or group's) picture, name and
 * presence, the last message and its time, the number of unread messages and a mark for pinned
 * chats. Tapping a row opens the chat. The list is the caller's, changed in place by the
 * fragment.
 */
public class ChatListRecyclerViewAdapter extends RecyclerView.Adapter<ChatListRecyclerViewAdapter.ItemViewHolder>
{
    private static final String LOG_TAG = ChatListRecyclerViewAdapter.class.getSimpleName();

    private final List<Chat> mListItems;
    private final FragmentManager mFragmentManager;

    public ChatListRecyclerViewAdapter(List<Chat> listItems, FragmentManager fragmentManager)
    {
        mListItems = listItems;
        mFragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount()
    {
        return mListItems.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // a chat row looks like a contact row
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactlist_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder item, int position)
    {
        if (position >= mListItems.size()) {
            ClientLog.e(LOG_TAG, "onBindViewHolder at invalid position " + position);
            return;
        }
        final Chat chat = mListItems.get(position);
        final Contact contact = chat.getContact();

        item.mNameTextView.setText(contact.getFullName());

        // picture, or the initials when there is none
        item.mInitialsTextView.setVisibility(View.VISIBLE);
        item.mInitialsTextView.setText(contact.getInitials());
        item.mInitialsTextView.setBackgroundResource(contact.getInititialsBackgroundResource());
        if (contact.hasPicture() && UserInfo.showUserPictures()) {
            item.mInitialsTextView.setVisibility(View.GONE);
            new ContactsRecyclerViewAdapter.UpdateImageAsyncTask(contact, item.mImageView).execute();
        } else {
            item.mImageView.setImageBitmap(Utility.getBitmapFromTextView(item.mInitialsTextView, 160, 200, 22));
        }

        // last message and its time
        ChatMessage last = chat.getLastMessage();
        String text = "";
        if (last != null && last.getBody() != null) {
            text = last.getBody();
        }
        item.mMessageTextView.setText(text);
        item.mTimeTextView.setText(last != null ? Utilities.getShortTimeOrDate(last.getTimestamp()) : "");

        // unread messages: the count beside the name, which is then shown in bold
        int unread = chat.getUnreadMessageCount();
        item.mUnreadTextView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        item.mUnreadTextView.setText(String.valueOf(unread));
        item.mNameTextView.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);

        item.mPinnedImageView.setVisibility(chat.isPinned() ? View.VISIBLE : View.INVISIBLE);
        item.mLocalImageView.setVisibility(View.INVISIBLE);
        item.mLdapImageView.setVisibility(View.INVISIBLE);
        if (item.mCallButtonLayout != null) {
            item.mCallButtonLayout.setVisibility(View.GONE);
        }
        if (item.mDragButtonLayout != null) {
            item.mDragButtonLayout.setVisibility(View.GONE);
        }

        if (chat.isGroupChat()) {
            item.mPresenceLayout.setVisibility(View.GONE);
        } else {
            item.mPresenceLayout.setVisibility(View.VISIBLE);
            ContactsUtility.updatePresenceViews(contact.userId, true, true,
                    null, item.mPresenceImageView, item.mPresenceStatusView, item.mPresenceLayout, null);
        }

        item.itemView.setContentDescription(contact.getFullName());
        item.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MobileClientApp.openChat(contact, mFragmentManager);
            }
        });
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView mImageView;
        final TextView mInitialsTextView;
        final TextView mNameTextView;
        final TextView mUnreadTextView;
        final TextView mMessageTextView;
        final TextView mTimeTextView;
        final ImageView mPresenceImageView;
        final View mPresenceStatusView;
        final View mPresenceLayout;
        final ImageView mPinnedImageView;
        final ImageView mLocalImageView;
        final ImageView mLdapImageView;
        final View mCallButtonLayout;
        final View mDragButtonLayout;

        ItemViewHolder(View view)
        {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.contactListImage);
            mInitialsTextView = (TextView) view.findViewById(R.id.contactInitials);
            mNameTextView = (TextView) view.findViewById(R.id.name);
            mUnreadTextView = (TextView) view.findViewById(R.id.name_title);
            mMessageTextView = (TextView) view.findViewById(R.id.number);
            mTimeTextView = (TextView) view.findViewById(R.id.number_type);
            mPresenceImageView = (ImageView) view.findViewById(R.id.presence_image);
            mPresenceStatusView = view.findViewById(R.id.presence_status);
            mPresenceLayout = view.findViewById(R.id.presence_layout);
            mPinnedImageView = (ImageView) view.findViewById(R.id.favorite_image);
            mLocalImageView = (ImageView) view.findViewById(R.id.local_contact_image);
            mLdapImageView = (ImageView) view.findViewById(R.id.ldap_contact_image);
            mCallButtonLayout = view.findViewById(R.id.callButtonLayout);
            mDragButtonLayout = view.findViewById(R.id.dragButtonLayout);
        }
    }
}
