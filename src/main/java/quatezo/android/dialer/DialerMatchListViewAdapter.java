/*
 * Feeds a RecyclerView for the dialer, with an optional editable header row that shows the typed
 * filter and one row per AddressBookMatch whose matched characters are shown in bold. Callers
 * supply the match list and filter through setters, and onBindViewHolder reads them, so changes
 * appear only when rows are bound again. The header's view holder writes the cursor position back
 * into adapter fields, and onBindViewHolder restores it on the next bind. mIsLayouting counts
 * binds and dial clicks in progress so that isLayouting can report them to other code in the
 * package.
 */
package quatezo.android.dialer;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.service.Utility;
import quatezo.android.ui.EditTextSelectable;

public class DialerMatchListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Definition of the listener for text changes of the list header view
     */
    static class DialerMatchListPasteListener {
        /**
         * Called when the text in the list header differs from the current filter
         */
        void onTextChanged(String text) { }
    }

    private static final String LOG_TAG = "DialerMatchListViewAdapter";

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder to pick the holder class.
     */
    private static final int VIEWTYPE_HEADER = 1;
    private static final int VIEWTYPE_ENTRY = 2;

    // Cursor position
    private int mSelectionStart = 0;
    /**
     * Written by the header's selection listener and reapplied in onBindViewHolder, so the cursor
     * survives the header being re-bound.
     */
    private int mSelectionEnd = 0;
    private boolean mFocus = false;

    // Number of events while layouting views, used for layouting state
    private int mIsLayouting = 0;

    //  Set to the global current number. Must be set from outside the class
    private String mCurrentNumber;

    // reference to data
    private List<AddressBookMatch> mListItems;
    /**
     * When true, adapter position 0 is the header and match i sits at position i + 1.
     */
    private boolean mUseHeader;
    /**
     * Text shown in the header and highlighted by getBoldDisplay; it starts empty and changes only
     * through setFilter.
     */
    private String mFilter;
    /**
     * When null, onBindViewHolder installs a listener that dials the row's number; otherwise this
     * listener is set on every entry row.
     */
    private View.OnClickListener mItemOnClickListener;
    /**
     * Null until setPasteListener is called, and the header text watcher skips notification while
     * it is null.
     */
    private DialerMatchListPasteListener mPasteListener = null;

    public View.OnClickListener getItemOnClickListener() {
        return mItemOnClickListener;
    }

    public void setItemOnClickListener(View.OnClickListener itemOnClickListener) {
        this.mItemOnClickListener = itemOnClickListener;
    }

    public String getCurrentNumber() {
        return mCurrentNumber;
    }

    public void setCurrentNumber(String currentNumber) {
        this.mCurrentNumber = currentNumber;
    }

    /**
     * The list is kept by reference, so clearListItems also empties the list the caller passed in.
     */
    public DialerMatchListViewAdapter(boolean useHeader, List<AddressBookMatch> items) {
        mUseHeader = useHeader;
        mListItems = items;
        mFilter = "";
        mItemOnClickListener = null;
    }

    // <editor-fold defaultstate="collapsed" desc="RecyclerView.Adapter methods">
    @Override
    public int getItemCount() {
        // The header adds one row, so 3 matches give 4 rows.
        int result = mListItems.size();
        if (mUseHeader) {
            result++;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only when mUseHeader is set.
        if(position == 0 && mUseHeader) {
            return VIEWTYPE_HEADER;
        } else {
            return VIEWTYPE_ENTRY;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ClientLog.v(LOG_TAG, "onCreateViewHolder: type=" + viewType);
        if (viewType == VIEWTYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialermatchlist_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialermatchlist_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ClientLog.v(LOG_TAG,"onBindViewHolder: position=" + position);
        // Incremented on entry and decremented on both exits, so isLayouting is true for the whole
        // bind.
        mIsLayouting++;
        if (holder.getItemViewType() == VIEWTYPE_HEADER) {
            final HeaderViewHolder header = (HeaderViewHolder) holder;
            ClientLog.v(LOG_TAG, "onBindViewHolder: mFilter=" + mFilter);
            // setText fires the header's TextWatcher, but the text then equals mFilter, so
            // afterTextChanged returns without calling the paste listener.
            header.mFilterTextView.setText(mFilter);
            // The font shrinks as the filter grows, for example a 15-character filter gets 35sp.
            header.mFilterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeFromString(mFilter));
            ClientLog.d(LOG_TAG, "header setSelection: start=" + mSelectionStart + " end=" + mSelectionEnd + " focus=" + mFocus);
            // setSelection throws for offsets past the text, so a saved cursor is applied only if
            // it still fits; a saved position of 5 is skipped when the filter has 3 characters.
            int editableTextLen = header.mFilterTextView.getEditableText().length();
            if ((mSelectionStart <= editableTextLen) && (mSelectionEnd <= editableTextLen)) {
                // restore cursor position
                header.mFilterTextView.setSelection(mSelectionStart, mSelectionEnd);
            }
            // Tapping the header row dials whatever is currently typed, counted as layouting while
            // the call is started.
            header.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsLayouting++;
                    String number = header.mFilterTextView.getText().toString();
                    ClientLog.v(LOG_TAG, "dial entered number: " + number);
                    DialerUtility.call(number);
                    mIsLayouting--;
                }
            });
        } else {
            final ItemViewHolder item = (ItemViewHolder) holder;
            // set entry values
            if (mListItems.size() < position) {
                // Balance the counter before the early return, or isLayouting would stay true.
                mIsLayouting--;
                return;
            }
            // Subtract one for the header, so position 1 maps to the first match.
            AddressBookMatch match = mListItems.get(position - (mUseHeader? 1:0));
            // getBoldDisplay wraps matched characters in <b> tags, and Html.fromHtml renders them
            // as bold.
            item.mNameTextView.setText(Html.fromHtml(
                    getBoldDisplay(match.mContact.firstName + " " + match.mContact.lastName , mFilter)));
            item.mNumberTypeTextView.setText(match.mPhoneNumber.getLanguageString() + ": ");
            item.mNumberTextView.setText(Html.fromHtml(getBoldDisplay(match.mPhoneNumber.number , mFilter)));
            item.mLocalImageView.setVisibility(match.mContact.isLocal()? View.VISIBLE : View.INVISIBLE);
            item.mLdapImageView.setVisibility(match.mContact.isLdap()? View.VISIBLE : View.INVISIBLE);
            item.mFavoriteImageView.setVisibility(match.mContact.isFavorite()? View.VISIBLE : View.INVISIBLE);

            // init contact picture: remote pictures are loaded asynchronously, otherwise the initials are shown
            item.mImageView.setImageResource(R.drawable.user_profile_image);
            // Initials are reset on every bind because a recycled holder may still have them
            // hidden from a remote contact shown earlier.
            item.mInitialsTextView.setVisibility(View.VISIBLE);
            item.mInitialsTextView.setText(match.mContact.getInitials());
            item.mInitialsTextView.setBackgroundResource(match.mContact.getInititialsBackgroundResource());
            // Only non-local contacts with a picture get a remote image; if the network or the
            // picture setting rules out loading, the default image stays and the initials remain
            // hidden.
            if (!match.mContact.isLocal() && match.mContact.hasPicture()) {
                item.mInitialsTextView.setVisibility(View.GONE);
                if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)
                        && UserInfo.showUserPictures()) {
                    ContactsRecyclerViewAdapter.UpdateImageAsyncTask task = new ContactsRecyclerViewAdapter.UpdateImageAsyncTask(
                            match.mContact,
                            item.mImageView);
                    task.execute();
                }
            } else {
                // Otherwise the initials view is rendered into a bitmap shown in the image view.
                item.mImageView.setImageBitmap(Utility.getBitmapFromTextView(item.mInitialsTextView, 160, 200, 22));
            }

            // init contact presence
            ContactsUtility.updatePresenceViews(match.mContact.userId, true, true, null, item.mPresenceImageView,
                    item.mPresenceStatusView, null, null);

            // store the image view on the item and the number on the image view
            item.itemView.setContentDescription(item.mNameTextView.getText().toString());
            // An external mItemOnClickListener that receives itemView can read the number through
            // itemView.getTag() and then getTag() on that image view.
            item.itemView.setTag(item.mImageView);
            ((ImageView) item.itemView.getTag()).setTag(item.mNumberTextView.getText().toString());

            // set (short) click behavior
            if (mItemOnClickListener == null) {
                // The default listener dials the row's number, and toString drops the bold markup,
                // leaving the plain digits.
                item.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIsLayouting++;
                        String number = item.mNumberTextView.getText().toString();
                        ClientLog.v(LOG_TAG, "dial entered number/contact: " + number);
                        DialerUtility.call(number);
                        mIsLayouting--;
                    }
                });
            } else {
                item.itemView.setOnClickListener(mItemOnClickListener);
            }

            // set divider status
            if (position - (mUseHeader ? 1 : 0) == mListItems.size() - 1) {
                // last item, hide divider
                item.mDividerLine.setVisibility(View.INVISIBLE);
            } else {
                // Visibility is set explicitly because a recycled holder may have had its divider
                // hidden as the last row.
                item.mDividerLine.setVisibility(View.VISIBLE);
            }
        }
        mIsLayouting--;
    }
    // </editor-fold>

    public void setFilter(String filter) {
        // Only stores the filter; rows show it after they are bound again.
        this.mFilter = filter;
    }
    public String getFilter() { return mFilter; }
    public int getSelectionStart() { return mSelectionStart; }
    public int getSelectionEnd() { return mSelectionEnd; }

    public void setListItems(List<AddressBookMatch> list) {
        ClientLog.d(LOG_TAG, "setListItem size=" + list.size());
        // Replaces the reference, so later changes to the passed list are seen on the next bind.
        mListItems = list;
    }

    void clearListItems() {
        // Empties the list in place, which is the same object that was passed to the constructor
        // or setListItems.
        mListItems.clear();
    }

    int getListItemNumber() {
        return mListItems.size();
    }

    boolean isLayouting() {
        // True while a bind or a dial click in this adapter is in progress.
        return mIsLayouting > 0;
    }

    void setPasteListener(DialerMatchListPasteListener listener) {
        mPasteListener = listener;
    }

    // Bold the complete filter name inside the display name
    private String getBoldDisplay(String displayName,String filter) {
        // Builds one character class per filter character, each followed by \s* so a match may
        // span spaces, and bolds every run that matches the whole filter. Digits 2 to 9 also match
        // their phone keypad letters in both cases, and any other character matches only itself.
        // For example, filter "23" gives ([2aAbBcC]\s*[3dDeEfF]\s*), so "Ada Beck" becomes
        // "<b>Ad</b>a <b>Be</b>ck".
        String searchstring = "";
        String[] filterSplitArray = filter.split("");
        String regex = "";
        String searchStringMask;
        for (String filterChar : filterSplitArray) {
            // split("") can yield empty strings, which would add an empty class, so they are
            // skipped.
            if(!(filterChar.equals(""))) {
                searchStringMask = filterChar;
                if (filterChar.equals("2")) {
                    searchStringMask += "aAbBcC";
                } else if (filterChar.equals("3")) {
                    searchStringMask += "dDeEfF";
                } else if (filterChar.equals("4")) {
                    searchStringMask += "gGhHiI";
                } else if (filterChar.equals("5")) {
                    searchStringMask += "jJkKlL";
                } else if (filterChar.equals("6")) {
                    searchStringMask += "mMnNoO";
                } else if (filterChar.equals("7")) {
                    searchStringMask += "pPqQrRsS";
                } else if (filterChar.equals("8")) {
                    searchStringMask += "tTuUvV";
                } else if (filterChar.equals("9")) {
                    searchStringMask += "wWxXyYzZ";
                }
                searchstring += "[" + searchStringMask + "]\\s*";
            }
        }
        regex = "("+searchstring+")";
        // $1 reinserts the matched text, so the original case and spacing are kept inside the bold
        // tags.
        displayName = displayName.replaceAll(regex, "<b>$1</b>");
        return displayName;
    }
    private float getTextSizeFromString(String input) {
        float inpuTextSize = 40;
        int inputLength = input.length();
        // Under 14 characters gives 40sp, 14 to 15 gives 35sp, 16 to 17 gives 30sp, and longer
        // gives 25sp.
        if(inputLength < 14)
            inpuTextSize = 40;
        else if(inputLength < 16)
            inpuTextSize = 35;
        else if(inputLength < 18)
            inpuTextSize = 30;
        else
            inpuTextSize = 25;

        return inpuTextSize;
    }

    /**
     * Viewholder for entry list items
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused across binds.
         */
        final ImageView mImageView;
        final TextView mNameTextView;
        final TextView mInitialsTextView;
        final TextView mNumberTextView;
        final TextView mNumberTypeTextView;
        final ImageView mPresenceImageView;
        final View mPresenceStatusView;
        final ImageView mFavoriteImageView;
        final ImageView mLocalImageView;
        final ImageView mLdapImageView;
        final View mDividerLine;

        ItemViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.contactListImage);
            mNameTextView = (TextView) view.findViewById(R.id.name);
            mInitialsTextView = (TextView) view.findViewById(R.id.contactInitials);
            mNumberTextView = (TextView) view.findViewById(R.id.number);
            mNumberTypeTextView = (TextView) view.findViewById(R.id.number_type);
            mPresenceImageView = (ImageView) view.findViewById(R.id.presence_image);
            mPresenceStatusView = view.findViewById(R.id.presence_status);
            mFavoriteImageView = (ImageView) view.findViewById(R.id.favorite_image);
            mLocalImageView = (ImageView) view.findViewById(R.id.local_contact_image);
            mLdapImageView = (ImageView) view.findViewById(R.id.ldap_contact_image);
            mDividerLine = view.findViewById(R.id.divider_line);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameTextView.getText();
        }
    }

    /**
     * Viewholder for the header of the list, containing the input field
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        final EditTextSelectable mFilterTextView;

        HeaderViewHolder(View view) {
            super(view);
            mFilterTextView = (EditTextSelectable) view.findViewById(R.id.filter);
            // setShowSoftInputOnFocus exists from API 21 on, so older devices keep the default
            // keyboard behaviour.
            if (Build.VERSION.SDK_INT >= 21) {
                // don't show the soft keyboard when the input field gets focus
                mFilterTextView.setShowSoftInputOnFocus(false);
            }
            // This holder is an inner class so its listeners can write the adapter's selection
            // fields.
            mFilterTextView.setOnSelectionChangedListener(new EditTextSelectable.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(int start, int end) {
                    ClientLog.i(LOG_TAG, "onSelectionChanged: start=" + start + " end=" + end);
                    // A selection at 0,0 is moved to the end so typing continues after the
                    // existing digits; with "123" it becomes 3,3.
                    if (start == 0 && end == 0) {
                            // move cursor to the end instead of the start position
                            start = mFilterTextView.getText().length();
                            end = start;
                    }
                    mSelectionStart = start;
                    mSelectionEnd = end;
                }
            });
            mFilterTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    ClientLog.i(LOG_TAG, "onFocusChanged: b=" + b);
                    mFocus = b;
                }
            });

            mFilterTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    ClientLog.d(LOG_TAG,"Text changed to " + editable.toString());
                    // Because the text is compared with mFilter rather than with the previous
                    // text, the listener is called on each change until setFilter catches up.
                    if (editable.toString().equals(mFilter)) {
                        // text equals current filter, nothing to do
                        return;
                    }
                    if (mPasteListener != null) {
                        // inform listener
                        mPasteListener.onTextChanged(editable.toString());
                    }
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mFilterTextView.getText();
        }
    }
}
