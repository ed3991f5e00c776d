/*
 * Binds a list of chat view items to rows that all inflate the same chat_item layout, showing only
 * the sections that each item type needs. onBindViewHolder first calls setItemLayoutVisibility to
 * reset every section for the item's type. It then fills in date delimiters, group or subscription
 * status, sender details, text or file previews, delivery status and time. Finally it aligns the
 * bubble left for received messages and right for sent ones. Clicks go to the owning ChatFragment
 * with the holder's chatViewItem field, read at click time, and file rows without a downloaded
 * non-image file start a DelayedFileTask that later shows the file size.
 */
package quatezo.android.im;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatMessageGroupStatus;
import quatezo.android.datamodel.ChatMessageSubscriptionStatus;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.ui.BlurTransformation;
import quatezo.android.ui.RoundedTransformation;
import quatezo.android.util.Utilities;

/**
 * Chat recycler view adapter for chat items
 */
class ChatRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Shared by every log call, including those in the static nested DelayedFileTask.
     */
    private static final String LOG_TAG = ChatRecyclerViewAdapter.class.getSimpleName();

    /**
     * Converted once from dp to pixels with the app's display metrics: 8 dp and 100 dp, so on a
     * screen with density 2.0 a bubble gets 16 px on its aligned side and 200 px on the other.
     */
    private final int mMarginSmall;
    private final int mMarginBig;
    /**
     * Base padding unit of 9 dp; text bubbles use two or three units per side, file bubbles one
     * unit on a single side.
     */
    private final int mBubblePaddingDp;

    /**
     * Passed to TextView.setTextSize(float), which reads them as sp; a body that Utilities.isEmoji
     * accepts is shown at 54 instead of 18, three times the normal size.
     */
    private final float mTextSize;
    private final float mTextSizeEmoji;

    /**
     * Held by reference, so changes the fragment makes to this list appear at the next bind; item
     * count and items are read only at bind time.
     */
    private List<ChatViewItem> mListItems;
    /**
     * Receives every forwarded click and answers isGroupChat, which decides sender display and
     * which extra listeners are attached.
     */
    private ChatFragment mFragment;

    ChatRecyclerViewAdapter(List<ChatViewItem> items, ChatFragment chatFragment)
    {
        mListItems = items;
        mFragment = chatFragment;
        mMarginSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, MobileClientApp.getInstance().getResources().getDisplayMetrics());
        mMarginBig = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, MobileClientApp.getInstance().getResources().getDisplayMetrics());
        mBubblePaddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, MobileClientApp.getInstance().getResources().getDisplayMetrics());
        mTextSize = 18;
        mTextSizeEmoji = 54;
    }

    @Override
    public int getItemCount()
    {
        // One row per list entry, including non-message entries such as date delimiters, typing
        // state, loading and end markers.
        return mListItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Every view type gets the same layout; parent supplies layout params, and attachToRoot is
        // false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Binds in a fixed order: reset section visibility, per-type text, bubble styling, sender,
     * body or file preview, delivery status, time, then alignment. Items that are neither messages
     * nor files return after the per-type step, so the later code only touches message and file
     * rows.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        final ItemViewHolder item = (ItemViewHolder) holder;

        if (mListItems.size() < position)
        {
            return;
        }

        ChatViewItem chatViewItem = mListItems.get(position);
        // Stored on the holder so that click listeners and DelayedFileTask use the item currently
        // bound to this recycled view.
        item.chatViewItem = chatViewItem;
        // Must run before any content is set, because a recycled holder keeps the visibility left
        // by its previous item.
        setItemLayoutVisibility(item);

        if (chatViewItem.isInfoDate())
        {
            item.mDateDelimiterTextView.setText(chatViewItem.getLocalizedDateDelimiter());
        }
        else if (chatViewItem.isGroupStatus())
        {
            ChatMessageGroupStatus chatMessageGroupStatus = chatViewItem.getChatMessageGroupStatus();
            item.mGroupStatusTextView.setText(chatMessageGroupStatus.getBody());
            // Group status rows never show a time.
            item.mGroupStatusDateTimeTextView.setVisibility(View.GONE);
        }
        else if (chatViewItem.isSubscriptionStatus())
        {
            final ChatMessageSubscriptionStatus chatMessageSubscriptionStatus = chatViewItem.getChatMessageSubscriptionStatus();
            item.mGroupStatusTextView.setText(chatMessageSubscriptionStatus.getBody());
            // The time text is filled in but the view stays hidden, as for group status rows.
            item.mGroupStatusDateTimeTextView.setText(getTimeString(chatMessageSubscriptionStatus.getTimestamp()));
            item.mGroupStatusDateTimeTextView.setVisibility(View.GONE);
            // Setting a listener on each bind replaces the one from the previous item bound to
            // this holder.
            item.mGroupStatusLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mFragment.onItemClicked(item.mGroupStatusLayout, item.chatViewItem);
                }
            });
        }

        // Date, status, typing, loading and end rows are complete at this point.
        if (!chatViewItem.isMessage() && !chatViewItem.isFile())
        {
            return;
        }

        ChatMessage chatMessage = chatViewItem.getChatMessage();
        // Alignment and bubble drawable are both chosen from isReceived: received messages on the
        // left, sent ones on the right.
        int marginAlignment = chatMessage.isReceived() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
        int background = chatMessage.isReceived() ? R.drawable.chat_bubble_left : R.drawable.chat_bubble_right;

        int bubblePaddingStart;
        int bubblePaddingEnd;
        // File bubbles get one unit on the left when received or on the right when sent, and none
        // on the other side. Text bubbles get three units left and two right when received,
        // reversed when sent, for example 27 dp left and 18 dp right for a received text.
        if (chatViewItem.isFile())
        {
            if (chatMessage.isReceived())
            {
                bubblePaddingStart = mBubblePaddingDp;
                bubblePaddingEnd = 0;
            }
            else
            {
                bubblePaddingEnd = mBubblePaddingDp;
                bubblePaddingStart = 0;
            }
        }
        else
        {
            if (chatMessage.isReceived())
            {
                bubblePaddingStart = mBubblePaddingDp * 3;
                bubblePaddingEnd = mBubblePaddingDp * 2;
            }
            else
            {
                bubblePaddingStart = mBubblePaddingDp * 2;
                bubblePaddingEnd = mBubblePaddingDp * 3;
            }
        }

        item.mChatBubble.setBackgroundResource(background);
        // Only horizontal padding changes; top and bottom come from the layout.
        item.mChatBubble.setPadding(bubblePaddingStart, item.mChatBubble.getPaddingTop(), bubblePaddingEnd, item.mChatBubble.getPaddingBottom());

        // Hidden first so that a recycled row from a received group message does not keep its
        // sender name, picture or initials.
        item.mSenderTextView.setVisibility(View.GONE);
        item.mSenderContactImage.setVisibility(View.GONE);
        item.mSenderContactInitials.setVisibility(View.GONE);

        // Only received messages in group chats show a sender. The sender is found by jabber id,
        // and an unknown id shows no name or initials.
        if (mFragment.isGroupChat() && chatMessage.isReceived())
        {
            // add sender name
            Contact contact = Data.getAddressBook().getContactByJabberId(chatMessage.getFromJabberId());
            if (contact != null)
            {
                item.mSenderTextView.setVisibility(View.VISIBLE);
                item.mSenderTextView.setText(contact.getFullName());

                if (contact.hasPicture() && UserInfo.showUserPictures())
                {
                    // A contact picture is loaded by the contacts adapter's async task into the
                    // image view; otherwise the contact's initials are shown on its initials
                    // background.
                    new ContactsRecyclerViewAdapter.UpdateImageAsyncTask(contact, item.mSenderContactImage).execute();
                }
                else
                {
                    item.mSenderContactInitials.setVisibility(View.VISIBLE);
                    item.mSenderContactInitials.setText(contact.getInitials());
                    item.mSenderContactInitials.setBackgroundResource(contact.getInititialsBackgroundResource());
                }
            }
            // Made visible after the branch for every received group message, whether or not a
            // contact was found.
            item.mSenderContactImage.setVisibility(View.VISIBLE);
        }

        if (chatViewItem.isMessage())
        {
            ClientLog.v(LOG_TAG, "found text message " + chatViewItem.getChatMessage().getBody());
            // The body goes through Utilities.makeStringSpannable before display.
            Spannable message = Utilities.makeStringSpannable(chatMessage.getBody());

            item.mMessageTextView.setText(message);
            // The body is trimmed before the emoji check, so surrounding whitespace does not stop
            // the large emoji size.
            item.mMessageTextView.setTextSize(Utilities.isEmoji(chatMessage.getBody().trim()) ? mTextSizeEmoji : mTextSize);

            if (mFragment.isGroupChat())
            {
                item.mMessageTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mFragment.onItemClicked(item.mMessageTextView, item.chatViewItem);
                    }
                });
            }

            // The resend area was hidden by setItemLayoutVisibility, so it reappears only while
            // the message is failed or still local.
            if (chatMessage.isSendFailed() || chatMessage.isLocal())
            {
                // only for messages that are failed, sending, or not sent
                item.mResendLayout.setVisibility(View.VISIBLE);

                item.mResendLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mFragment.onItemClicked(item.mImageView, item.chatViewItem);
                    }
                });
            }
        }

        ClientLog.d(LOG_TAG, "onBindViewHolder for position=" + position);

        if (chatViewItem.isFile())
        {
            ChatMessageFile chatMessageFile = (ChatMessageFile) chatMessage;
            ClientLog.v(LOG_TAG, "file: " + chatMessageFile.toString());

            // -1 marks that no overlay icon is shown; the blur and overlay steps below both test
            // for it.
            int overlayResId = -1;

            // Overlays are checked in priority order: pending transfer gives progress, failed send
            // gives error, a non-image not yet downloaded gives download, video gives play. For
            // example, a failed send whose upload is still pending shows progress, not error.
            if (chatMessageFile.isPreviewDownloadPending() || chatMessageFile.isUploadPending() || chatMessageFile.isDownloadPending())
            {
                overlayResId = R.drawable.chat_file_progress;
            }
            else if (chatMessage.isSendFailed())
            {
                // sending failed => error overlay
                overlayResId = R.drawable.chat_file_error;
            }
            else if (!chatMessageFile.isFileDownloaded() && !chatMessageFile.isImage())
            {
                // Waiting for Download => Arrow down invitation
                overlayResId = R.drawable.chat_file_download;
            }
            else if (chatMessageFile.isVideo())
            {
                overlayResId = R.drawable.chat_video_play;
            }

            Context context = MobileClientApp.getInstance();
            // getDimension returns pixels, and dividing by density gives the dp value; for example
            // 240 px at density 2.0 passes 120 to RoundedTransformation.
            int size = (int)(context.getResources().getDimension(R.dimen.chatImageSize) / context.getResources().getDisplayMetrics().density);
            RequestCreator request;
            // The thumbnail comes from the downloaded preview if present, else from the downloaded
            // file when it is an image, else from a placeholder drawable: the image placeholder
            // for images and videos, the file placeholder otherwise.
            if (chatMessageFile.isPreviewDownloaded())
            {
                request = Picasso.with(context).load(chatMessageFile.getPreviewFile());
            }
            else if (chatMessageFile.isFileDownloaded() && chatMessageFile.isImage())
            {
                request = Picasso.with(context).load(chatMessageFile.getFile());
            }
            else
            {
                int placeholder;
                if (chatMessageFile.isVideo() || chatMessageFile.isImage())
                {
                    placeholder = R.drawable.chat_image_placeholder;
                }
                else
                {
                    placeholder = R.drawable.chat_file_placeholder;
                }
                request = Picasso.with(context).load(placeholder);
            }
            // The blur is added before rounding, and only when an overlay icon will be drawn on
            // top.
            if (overlayResId != -1)
            {
                request = request.transform(new BlurTransformation(20, 0));
            }
            request.transform(new RoundedTransformation(20, size)).into(item.mImageView);

            // Overlay and progress bar were hidden by setItemLayoutVisibility for file rows and
            // are shown again only here; bringToFront draws them above the thumbnail.
            if (overlayResId != -1)
            {
                item.mImageOverlay.setVisibility(View.VISIBLE);
                item.mImageOverlay.setImageResource(overlayResId);
                item.mImageOverlay.bringToFront();

                // Only the progress overlay also shows the progress bar.
                if (overlayResId == R.drawable.chat_file_progress)
                {
                    item.mProgressBar.setVisibility(View.VISIBLE);
                    item.mProgressBar.bringToFront();
                }
            }

            // The size label is only for non-image files not yet downloaded; the task fills it in
            // after this bind returns.
            if (!chatMessageFile.isImage() && !chatMessageFile.isFileDownloaded())
            {
                new DelayedFileTask().execute(item);
            }

            item.mImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // setTransitionName exists only from API level 21, so older devices forward
                    // the click without it.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        item.mImageView.setTransitionName("getAndUploadPushToken");
                    }

                    mFragment.onItemClicked(item.mImageView, item.chatViewItem);
                }
            });
        }
        else
        {
            ClientLog.v(LOG_TAG, "message: " + chatMessage.toString());
        }

        // Stays empty except for files still uploading, and is placed before the time text.
        String statusString = "";

        // change status image according to chat message state:
        if (chatMessage.isSent())
        {
            // A sent file still uploading shows the uploading text instead of an icon. Any other
            // sent message that did not fail shows an icon: seen if read, sending if still local,
            // sent otherwise.
            if (chatMessage instanceof ChatMessageFile && ((ChatMessageFile)chatMessage).isUploadPending())
            {
                statusString = MobileClientApp.getInstance().getString(R.string.chat_uploading);
            }
            else if (!chatMessage.isSendFailed())
            {
                // File rows use the second status row, text rows the first, matching which one
                // setItemLayoutVisibility made visible.
                ImageView chatStatus = chatViewItem.isFile() ? item.mDeliveryStatus2 : item.mDeliveryStatus;
                chatStatus.setVisibility(View.VISIBLE);
                chatStatus.setImageResource(chatViewItem.isRead() ? R.drawable.chat_status_seen : chatMessage.isLocal() ? R.drawable.chat_status_sending : R.drawable.chat_status_sent);

                if (mFragment.isGroupChat())
                {
                    chatStatus.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mFragment.onItemClicked(v, item.chatViewItem);
                        }
                    });
                }
            }
        }

        String dateTimeText;

        if (chatViewItem.isFile())
        {
            // Both branches build the same text and differ only in the target view; an empty
            // status and a time of 14:05 give "  14:05" with two leading spaces.
            dateTimeText = statusString + "  " + getTimeString(chatMessage.getTimestamp());
            item.mDateTimeTextView2.setText(dateTimeText);
        }
        else
        {
            dateTimeText = statusString + "  " + getTimeString(chatMessage.getTimestamp());
            item.mDateTimeTextView.setText(dateTimeText);
        }

        // The bubble gets the large margin on the side away from its alignment; the status rows
        // get alignment only, because setViewAlignment passes zero margins.
        setViewAlignmentWithMargin(item.mMessageLayout, marginAlignment, mMarginBig, mMarginSmall);
        setViewAlignment(item.mMessageStatus, marginAlignment);
        setViewAlignment(item.mMessageStatus2, marginAlignment);
    }

    /**
     * Hides all six top-level sections, then shows those for the item's type. Message and file
     * types also reset their inner views, since a recycled row may have had them changed. An
     * unknown type is logged and leaves every section hidden.
     */
    private void setItemLayoutVisibility(ItemViewHolder item)
    {
        item.mChatStatusLayout.setVisibility(View.GONE);
        item.mMessageLayout.setVisibility(View.GONE);
        item.mGroupStatusLayout.setVisibility(View.GONE);
        item.mEndLayout.setVisibility(View.GONE);
        item.mLoadingLayout.setVisibility(View.GONE);
        item.mDateLayout.setVisibility(View.GONE);

        switch (item.chatViewItem.getType())
        {
            case MESSAGE:
                item.mMessageLayout.setVisibility(View.VISIBLE);
                item.mMessageTextView.setVisibility(View.VISIBLE);
                item.mDateTimeTextView.setVisibility(View.VISIBLE);
                item.mMessageStatus.setVisibility(View.VISIBLE);
                item.mResendLayout.setVisibility(View.GONE);
                item.mImageLayout.setVisibility(View.GONE);
                item.mMessageStatus2.setVisibility(View.GONE);
                item.mDeliveryStatus.setVisibility(View.GONE);
                item.mDeliveryStatus2.setVisibility(View.GONE);
                break;

            case FILE:
                item.mMessageLayout.setVisibility(View.VISIBLE);
                item.mImageLayout.setVisibility(View.VISIBLE);
                item.mMessageStatus2.setVisibility(View.VISIBLE);
                item.mResendLayout.setVisibility(View.GONE);
                item.mMessageTextView.setVisibility(View.GONE);
                item.mImageOverlay.setVisibility(View.GONE);
                item.mProgressBar.setVisibility(View.GONE);
                item.mFileSizeTextView.setVisibility(View.GONE);
                item.mMessageStatus.setVisibility(View.GONE);
                item.mDeliveryStatus.setVisibility(View.GONE);
                item.mDeliveryStatus2.setVisibility(View.GONE);
                break;

            case GROUP_STATUS:
            case SUBSCRIPTION_STATUS:
                item.mGroupStatusLayout.setVisibility(View.VISIBLE);
                break;

            case CHATSTATE_TYPING:
                item.mChatStatusLayout.setVisibility(View.VISIBLE);
                // With a known name the label is that name, a space and the typing string; without
                // one it is the typing string alone.
                String from = item.chatViewItem.getName();
                String chatState = (from != null ? from + " " : "")
                        + MobileClientApp.getInstance().getString(R.string.chat_status_typing);
                item.mChatStatusTextView.setText(chatState);
                break;

            case INFO_LOADING:
                item.mLoadingLayout.setVisibility(View.VISIBLE);
                break;

            case INFO_END:
                item.mEndLayout.setVisibility(View.VISIBLE);
                break;

            case INFO_DATE:
                item.mDateLayout.setVisibility(View.VISIBLE);
                break;

            default:
                ClientLog.e(LOG_TAG, "setItemLayoutVisibility: unknown type " + item.chatViewItem.getType());
        }
    }

    /**
     * Looks up each sub-view once when the row is created, so binding does no findViewById calls;
     * only chatViewItem changes on each bind.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        ChatViewItem chatViewItem;
        final View mChatBubble;
        final View mMessageLayout;
        final View mImageLayout;
        final View mChatStatusLayout;
        final TextView mChatStatusTextView;
        final View mResendLayout;
        final View mMessageResendLayout;
        final View mMessageStatus;
        final View mMessageStatus2;
        final View mDateLayout;
        final View mLoadingLayout;
        final View mEndLayout;
        final View mProgressBar;
        final View mGroupStatusLayout;
        final TextView mGroupStatusTextView;
        final TextView mGroupStatusDateTimeTextView;

        final TextView mSenderTextView;
        final ImageView mSenderContactImage;
        final TextView mSenderContactInitials;
        final TextView mFileSizeTextView;

        final ImageView mImageView;
        final ImageView mImageOverlay;
        final ImageView mImageStatusOverlay;
        final TextView mMessageTextView;
        final TextView mDateTimeTextView;
        final ImageView mDeliveryStatus;
        final TextView mDateTimeTextView2;
        final ImageView mDeliveryStatus2;
        final TextView mDateDelimiterTextView;

        ItemViewHolder(View itemView)
        {
            super(itemView);
            mMessageLayout = itemView.findViewById(R.id.message_layout);
            // Refers to the same view as mMessageLayout.
            mMessageResendLayout = mMessageLayout;
            mLoadingLayout = itemView.findViewById(R.id.loading_layout);
            mEndLayout = itemView.findViewById(R.id.end_layout);
            mChatStatusLayout = itemView.findViewById(R.id.chatstatus_layout);
            mChatStatusTextView = (TextView) itemView.findViewById(R.id.chatstatus_text);
            mResendLayout = itemView.findViewById(R.id.resend_layout);
            mDateLayout = itemView.findViewById(R.id.date_layout);
            mGroupStatusLayout = itemView.findViewById(R.id.groupstatus_layout);
            mGroupStatusTextView = (TextView) itemView.findViewById(R.id.groupstatus_text);
            mGroupStatusDateTimeTextView = (TextView) itemView.findViewById(R.id.groupstatus_date_time);

            mImageLayout = itemView.findViewById(R.id.image_layout);
            mProgressBar = itemView.findViewById(R.id.download_progress);

            mChatBubble = itemView.findViewById(R.id.bubble_layout);
            mMessageStatus = itemView.findViewById(R.id.message_status);
            mMessageStatus2 = itemView.findViewById(R.id.message_status2);
            mSenderTextView = (TextView) itemView.findViewById(R.id.sender);
            mSenderContactImage = (ImageView) itemView.findViewById(R.id.contact_image);
            mSenderContactInitials = (TextView) itemView.findViewById(R.id.contact_initials);
            mFileSizeTextView = (TextView) itemView.findViewById(R.id.file_size);

            // These two ids come from the material library's R class rather than the app's.
            mImageView = (ImageView) itemView.findViewById(com.google.android.material.R.id.image);
            mImageOverlay = (ImageView) itemView.findViewById(R.id.image_overlay);
            mImageStatusOverlay = (ImageView) itemView.findViewById(R.id.image_status_overlay);
            mMessageTextView = (TextView) itemView.findViewById(com.google.android.material.R.id.message);
            mDateTimeTextView = (TextView) itemView.findViewById(R.id.date_time);
            mDeliveryStatus = (ImageView) itemView.findViewById(R.id.delivery_status);
            mDateTimeTextView2 = (TextView) itemView.findViewById(R.id.date_time2);
            mDeliveryStatus2 = (ImageView) itemView.findViewById(R.id.delivery_status2);
            mDateDelimiterTextView = (TextView) itemView.findViewById(R.id.date_delimiter);

            chatViewItem = null;
        }

        @Override
        public String toString()
        {
            // Adds the message text after the holder's default description, behind a single quote.
            return super.toString() + " '" + mMessageTextView.getText();
        }
    }
    
    /**
     * doInBackground copies the file name, download state, size and target views from the holder
     * into fields. onPostExecute, which AsyncTask runs on the UI thread, shows the formatted size
     * when the result is 0. The result is -1 when the bound item is not a file, so nothing is
     * shown.
     */
    private static class DelayedFileTask extends AsyncTask<ItemViewHolder, Integer, Long>
    {
        private Long fileSize;
        private String fileName;
        private boolean fileExists;
        private TextView textView;
        private ImageView imageOverlay;
        private ChatViewItem chatViewItem;

        // Do the long-running work in here
        protected Long doInBackground(ItemViewHolder... item)
        {
            ClientLog.i(LOG_TAG, "show file attributes " + item[0].chatViewItem.getType());
            if (!item[0].chatViewItem.isFile())
            {
                ClientLog.e(LOG_TAG, "DelayedFileTask: not a file");
                return -1L;
            }

            // Values are kept in fields so that onPostExecute can use them; the holder's views are
            // only changed in onPostExecute.
            chatViewItem = item[0].chatViewItem;
            ChatMessageFile chatMessageFile = chatViewItem.getChatMessageFile();

            fileName = chatMessageFile.getFileName();
            fileExists = chatMessageFile.isFileDownloaded();
            fileSize = chatMessageFile.getFileSize();
            textView = item[0].mFileSizeTextView;
            imageOverlay = item[0].mImageOverlay;

            return 0L;
        }

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress)
        {
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Long result)
        {
            // A result of 0 is returned only after the file fields were filled in.
            if (result == 0)
            {
                textView.setText(Utilities.formatFileSize(fileSize, 0));
                textView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Passes zero margins, so only the alignment rule or gravity changes.
     */
    private void setViewAlignment(View view, int alignment)
    {
        setViewAlignmentWithMargin(view, alignment, 0, 0);
    }

    /**
     * For RelativeLayout params it clears both left and right parent rules, adds the chosen one
     * and sets margins when the passed margins sum above zero. The values applied are the
     * adapter's own margin fields, while the parameters only decide whether margins are set. For
     * LinearLayout params it sets gravity, and any other params type is only logged.
     */
    private void setViewAlignmentWithMargin(View view, int alignment, int marginBig, int marginSmall)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams instanceof RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;

            // removeRule exists only from API level 17, so older versions just add the rule with a
            // non-zero value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // remove previous alignment rules
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(alignment);
            }
            else
            {
                params.addRule(alignment, 1);
            }

            // Calls from setViewAlignment pass 0 and 0, so they skip margins and text gravity.
            if (marginBig + marginSmall > 0)
            {
                if (alignment == RelativeLayout.ALIGN_PARENT_RIGHT)
                {
                    // align right: small right margin, big left margin => right side
                    params.setMargins(mMarginBig, 0, mMarginSmall, 0);

                    if (view instanceof TextView)
                    {
                        ((TextView)view).setGravity(Gravity.END);
                    }
                }
                else
                {
                    // align left: big right margin, small left margin => left side
                    params.setMargins(mMarginSmall, 0, mMarginBig, 0);

                    if (view instanceof TextView)
                    {
                        ((TextView)view).setGravity(Gravity.START);
                    }
                }
            }
        }
        else if (layoutParams instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            // Right alignment maps to END gravity, anything else to START.
            params.gravity = alignment == RelativeLayout.ALIGN_PARENT_RIGHT ? Gravity.END : Gravity.START;
            view.setLayoutParams(params);
        }
        else
        {
            ClientLog.e(LOG_TAG, "setViewAlignment: unknown layout");
        }
    }

    /**
     * Returns only the time for timestamps less than 24 hours old, otherwise the date, a comma and
     * the time. For example, a message from 2 hours ago shows just the time, while one from 30
     * hours ago shows the date as well. A timestamp in the future gives a negative difference and
     * counts as recent.
     */
    private String getTimeString(Long millis)
    {
        String timeStamp = DateUtils.formatDateTime(MobileClientApp.getInstance(), millis, DateUtils.FORMAT_SHOW_TIME);

        // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int.
        if ((System.currentTimeMillis() - millis) < (1000 * 60 * 60 * 24))
        {
            // less than 24 hours ago: just the time stamp
            return timeStamp;
        }
        else
        {
            // old message: prepend date
            return DateUtils.formatDateTime(MobileClientApp.getInstance(), millis, DateUtils.FORMAT_SHOW_DATE) + ", " + timeStamp;
        }
    }
}
