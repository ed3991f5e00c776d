package quatezo.android.meetings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.service.Utility;

/**
 * Adapter for the participants of a conference: the connected ones (or, with
 * showAllParticipants, everyone invited), in the conference's order, read afresh at every bind so
 * that adapter positions follow the connected participant list. Each row shows the participant's
 * picture or initials, name, role, and marks for muted, sending video and sharing the screen; a
 * talking participant's row is highlighted. As tiles (asTiles) the rows fill the RecyclerView's
 * grid, one tile per cell.
 */
public class ParticipantsRecyclerViewAdapter extends RecyclerView.Adapter<ParticipantsRecyclerViewAdapter.ItemViewHolder>
{
    private final Conference mConference;
    private final RecyclerView mRecyclerView;
    private final boolean mShowAllParticipants;
    private final boolean mAsTiles;

    public ParticipantsRecyclerViewAdapter(Conference conference, RecyclerView recyclerView,
                                           boolean showAllParticipants, boolean asTiles)
    {
        mConference = conference;
        mRecyclerView = recyclerView;
        mShowAllParticipants = showAllParticipants;
        mAsTiles = asTiles;
    }

    public Conference getConference()
    {
        return mConference;
    }

    private List<ConferenceParticipant> getList()
    {
        return mShowAllParticipants ? mConference.getParticipantList() : mConference.getConnectedParticipantList();
    }

    @Override
    public int getItemCount()
    {
        return getList().size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layout = mAsTiles ? R.layout.contactgrid_large_item : R.layout.contactlist_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder item, int position)
    {
        List<ConferenceParticipant> list = getList();
        if (position >= list.size()) {
            return;
        }
        ConferenceParticipant participant = list.get(position);
        Contact contact = participant.getUserId().isEmpty() ? null : Data.getAddressBook().getContactByUserId(participant.getUserId());

        item.mNameTextView.setText(participant.getName());
        if (item.mTitleTextView != null) {
            item.mTitleTextView.setVisibility(participant.isAdminOrOwner() ? View.VISIBLE : View.GONE);
            item.mTitleTextView.setText(R.string.meeting_admin_label);
        }

        // picture, or the initials of the contact or the name
        String initials = contact != null ? contact.getInitials() : getInitials(participant.getName());
        item.mInitialsTextView.setVisibility(View.VISIBLE);
        item.mInitialsTextView.setText(initials);
        if (contact != null) {
            item.mInitialsTextView.setBackgroundResource(contact.getInititialsBackgroundResource());
        }
        if (contact != null && contact.hasPicture() && UserInfo.showUserPictures()) {
            item.mInitialsTextView.setVisibility(View.GONE);
            new ContactsRecyclerViewAdapter.UpdateImageAsyncTask(contact, item.mImageView).execute();
        } else {
            item.mImageView.setImageBitmap(Utility.getBitmapFromTextView(item.mInitialsTextView, 160, 200, 22));
        }

        // state marks
        setMark(item.mMutedImageView, participant.isMuted(), R.drawable.mute);
        setMark(item.mVideoImageView, participant.isSendingVideo(), R.drawable.video);
        setMark(item.mScreenImageView, participant.isSharingScreen(), R.drawable.ic_tab_screen_sharing);
        item.itemView.setActivated(participant.isTalking());
        item.itemView.setAlpha(participant.isConnected() ? 1f : 0.5f);

        if (item.mPresenceLayout != null) {
            item.mPresenceLayout.setVisibility(View.GONE);
        }
        if (item.mCallButtonLayout != null) {
            item.mCallButtonLayout.setVisibility(View.GONE);
        }
        if (item.mDragButtonLayout != null) {
            item.mDragButtonLayout.setVisibility(View.GONE);
        }
        if (item.mNumberTextView != null) {
            item.mNumberTextView.setText(contact != null ? contact.getCompanyOrJobTitle() : "");
        }

        if (mAsTiles) {
            fitTile(item.itemView, list.size());
        }
    }

    private static void setMark(ImageView view, boolean on, int drawable)
    {
        if (view != null) {
            view.setImageResource(drawable);
            view.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static String getInitials(String name)
    {
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return initials.toString();
    }

    /** Shares the grid's length out among the lines of tiles, so that all tiles are seen at once. */
    private void fitTile(View tile, int count)
    {
        if (!(mRecyclerView.getLayoutManager() instanceof GridLayoutManager) || count == 0) {
            return;
        }
        GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        int lines = (count + manager.getSpanCount() - 1) / manager.getSpanCount();
        ViewGroup.LayoutParams params = tile.getLayoutParams();
        if (manager.getOrientation() == RecyclerView.VERTICAL && mRecyclerView.getHeight() > 0) {
            params.height = mRecyclerView.getHeight() / lines;
        } else if (manager.getOrientation() == RecyclerView.HORIZONTAL && mRecyclerView.getWidth() > 0) {
            params.width = mRecyclerView.getWidth() / lines;
        }
        tile.setLayoutParams(params);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView mImageView;
        final TextView mInitialsTextView;
        final TextView mNameTextView;
        final TextView mTitleTextView;
        final TextView mNumberTextView;
        final ImageView mMutedImageView;
        final ImageView mVideoImageView;
        final ImageView mScreenImageView;
        final View mPresenceLayout;
        final View mCallButtonLayout;
        final View mDragButtonLayout;

        ItemViewHolder(View view)
        {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.contactListImage);
            mInitialsTextView = (TextView) view.findViewById(R.id.contactInitials);
            mNameTextView = (TextView) view.findViewById(R.id.name);
            mTitleTextView = (TextView) view.findViewById(R.id.name_title);
            mNumberTextView = (TextView) view.findViewById(R.id.number);
            mMutedImageView = (ImageView) view.findViewById(R.id.favorite_image);
            mVideoImageView = (ImageView) view.findViewById(R.id.local_contact_image);
            mScreenImageView = (ImageView) view.findViewById(R.id.ldap_contact_image);
            mPresenceLayout = view.findViewById(R.id.presence_layout);
            mCallButtonLayout = view.findViewById(R.id.callButtonLayout);
            mDragButtonLayout = view.findViewById(R.id.dragButtonLayout);
        }
    }
}
