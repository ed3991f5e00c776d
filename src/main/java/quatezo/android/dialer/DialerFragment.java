/*
 * Shows the dialer screen in one of three layouts chosen by the "mode" argument and hosts a Dialer
 * child fragment. In modes 1 and 2 it also lists the address-book matches for the digits typed.
 * updateContactList receives the filter text, updates the count and description views, and starts
 * at most one LookupAsyncTask at a time. That task reads the shared fields mFilter, mFilterChanged
 * and mUpdateIsPending, loops until the filter stops changing, then asks for presence and LDAP
 * data. Its onPostExecute fills the adapter. A data listener, registered from onResume until
 * onPause, refreshes the list, the device menu and the GSM transfer button.
 */
package quatezo.android.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.CustomSlidingPanelLayout;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallScreenActivity;
import quatezo.android.voip.VoipEngine;

public class DialerFragment extends Fragment
{
    private static final String LOG_TAG = "DialerFragment";

    /**
     * The notify runnable queued by notifyViewAdapter. It is non-null while one is queued, so
     * repeated calls collapse into a single notifyDataSetChanged.
     */
    private Runnable mRunnable = null;

    // 0: group page, 1: slider page, 2: desktop version fragment
    private int mMode = 0;
    /**
     * Defaults to true and can be overridden by the "hasOptionsMenu" argument; onCreateView passes
     * it to setHasOptionsMenu.
     */
    private boolean mHasOptionsMenu = true;
    private View mRoot;

    /**
     * mRecyclerView, mCountView and mAdapter exist only in modes 1 and 2. The slider, drag view,
     * call button and GSM transfer views exist only in mode 1. mDescriptionView exists only in
     * mode 2. All of them stay null in mode 0.
     */
    private RecyclerView mRecyclerView;
    private CustomSlidingPanelLayout mSliderLayout;
    private TextView mCountView;
    private FloatingActionButton mCallButton;
    private View mDragView;
    private Dialer mDialer;
    private DeviceMenu mDeviceMenu;

    public DialerMatchListViewAdapter mAdapter;
    /**
     * mPasteButton is looked up in every mode and is null when the layout has none;
     * mGSMTransferButton is found only in mode 1.
     */
    private ExtendedFloatingActionButton mPasteButton, mGSMTransferButton;
    private TextView mGSMTransferView;
    private View mDescriptionView;

    private String mFilter;         // current filter
    private boolean mFilterChanged = false;   // set if the user changes key input while async operation is active
    private boolean mUpdateIsPending = false;   // true until the pending update operation is done
    /**
     * Receives pasted or chosen numbers. onCreateView resets it to null, so setPasteListener must
     * be called after the view is created.
     */
    private DialerMatchListViewAdapter.DialerMatchListPasteListener mPasteListener;

    /**
     * A single instance, added under this class's simple name in onResume and removed under the
     * same key in onPause.
     */
    private final GenericDataListener mDataListener = new DialerDataListener();

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        ClientLog.d(LOG_TAG, "onCreateView(): ");
        Bundle args = getArguments();
        if (args != null)
        {
            // A missing key keeps the field's current value rather than a fixed default.
            mMode = args.getInt("mode", mMode);
            mHasOptionsMenu = args.getBoolean("hasOptionsMenu", mHasOptionsMenu);
        }

        // Drops a listener left over from an earlier view of this fragment.
        mPasteListener = null;

        setHasOptionsMenu(mHasOptionsMenu);

        switch (mMode)
        {
            case 0:
                // group page
                mRoot = inflater.inflate(R.layout.dialergroupfragment, container, false);
                break;

            case 1:
                // slider page
                mRoot = inflater.inflate(R.layout.dialerslider_fragment, container, false);

                mRecyclerView = mRoot.findViewById(R.id.contactRecyclerView);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
                // On finger down with no filter typed, offers the clipboard text as a paste
                // button. The listener returns false in every path, so the RecyclerView still
                // receives the touch for scrolling.
                mRecyclerView.setOnTouchListener(new View.OnTouchListener()
                {
                    // A single instance held by the listener, so the same object can be posted and
                    // later removed; it hides the paste button.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Utilities.setVisibilityWithAnimation(mPasteButton, false);
                        }
                    };

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (mPasteButton != null && event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            if (!mAdapter.getFilter().isEmpty())
                            {
                                return false;
                            }

                            // Reading the clipboard can throw. A failure is logged and treated
                            // like an empty clipboard.
                            ClipboardManager oCM = (ClipboardManager) MobileClientApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            CharSequence text = null;
                            try
                            {
                                ClipData primaryClip = oCM.getPrimaryClip();
                                text = (primaryClip != null) ? primaryClip.getItemAt(0).getText() : null;
                            }
                            catch (Exception e)
                            {
                                ClientLog.e(LOG_TAG, "exception reading from clipboard: " + e.getMessage());
                            }

                            if (text == null || text.length() == 0)
                            {
                                return false;
                            }

                            // Keeps only letters, digits and '+'. For example, "+49 (89) 123-45"
                            // becomes "+498912345".
                            String query = text.toString().replaceAll("[^A-Za-z0-9+]", "");
                            if (query.isEmpty())
                            {
                                return false;
                            }
                            // Capped at 20 characters. This text is both shown on the button and
                            // passed to the listener when the button is clicked.
                            final String filter = query.substring(0, Math.min(query.length(), 20));

                            // A touch while the button is GONE shows it. A touch while it has any
                            // other visibility hides it, so successive touches toggle the offer.
                            final boolean visible = (mPasteButton.getVisibility() == View.GONE);
                            if (visible)
                            {
                                mPasteButton.setText(filter);
                                mPasteButton.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if (mPasteListener != null)
                                        {
                                            mPasteListener.onTextChanged(filter);
                                        }
                                    }
                                });

                                // Hides the offer automatically after 3000 ms unless a later touch
                                // hides it first.
                                mPasteButton.postDelayed(runnable, 3000);
                            }
                            else
                            {
                                // Cancels the pending auto-hide, because the button is being
                                // hidden now.
                                mPasteButton.removeCallbacks(runnable);
                            }
                            Utilities.setVisibilityWithAlphaAnimation(mPasteButton, visible);
                        }
                        return false;
                    }
                });
                mAdapter = new DialerMatchListViewAdapter(true, new ArrayList<AddressBookMatch>());
                // Forwards only non-empty numbers. It reads mPasteListener at call time, so a
                // listener set later still receives them.
                mAdapter.setPasteListener(new DialerMatchListViewAdapter.DialerMatchListPasteListener()
                {
                    @Override
                    void onTextChanged(String number)
                    {
                        if ((number.length() > 0) && (mPasteListener != null))
                        {
                            mPasteListener.onTextChanged(number);
                        }
                    }
                });
                mRecyclerView.setAdapter(mAdapter);

                mGSMTransferView = mRoot.findViewById(R.id.gsmTransfer);
                mGSMTransferButton = mRoot.findViewById(R.id.gsmTransferButton);
                mGSMTransferButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        showGSMTransferDialog();
                    }
                });

                mCountView = mRoot.findViewById(R.id.count);
                mDragView = mRoot.findViewById(R.id.dragView);

                // The layout may lack this button. Its first visibility reflects whether
                // VoipEngine has an active call; setCallScreenButton changes it later.
                mCallButton = mRoot.findViewById(R.id.call_button);
                if (mCallButton != null)
                {
                    boolean active = (VoipEngine.getInstance() != null) && (VoipEngine.getInstance().getActiveCall() != null);
                    ClientLog.i(LOG_TAG, "call button: " + active);
                    mCallButton.setVisibility(active ? View.VISIBLE : View.GONE);

                    mCallButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // When a call screen exists, it is brought to the front with
                            // REORDER_TO_FRONT. Otherwise the button no longer points anywhere and
                            // is hidden.
                            if (CallScreenActivity.mCallScreen != null)
                            {
                                Intent callIntent = new Intent(MobileClientApp.getInstance().getApplicationContext(), CallScreenActivity.class);
                                callIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(callIntent);
                            }
                            else
                            {
                                mCallButton.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                mSliderLayout = mRoot.findViewById(R.id.sliding_layout);
                mSliderLayout.setPanelSlideListener(new CustomSlidingPanelLayout.PanelSlideListener()
                {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset)
                    {
                        ClientLog.i(LOG_TAG, "onPanelSlide, offset " + slideOffset);
                    }

                    @Override
                    public void onPanelExpanded(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelExpanded");
                        // Expanding the panel always shows the list from its first match.
                        mRecyclerView.scrollToPosition(0);
                    }

                    @Override
                    public void onPanelCollapsed(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelCollapsed");
                    }

                    @Override
                    public void onPanelAnchored(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelAnchored");
                    }

                    @Override
                    public void onPanelHidden(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelHidden");
                    }
                });
                break;

            case 2:
                // desktop fragment
                mRoot = inflater.inflate(R.layout.dialerdesktop_fragment, container, false);

                // Desktop mode has the list and paste forwarding but no slider, touch handling or
                // call button.
                mRecyclerView = mRoot.findViewById(R.id.contactRecyclerView);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
                mAdapter = new DialerMatchListViewAdapter(false, new ArrayList<AddressBookMatch>());
                mAdapter.setPasteListener(new DialerMatchListViewAdapter.DialerMatchListPasteListener()
                {
                    @Override
                    void onTextChanged(String number)
                    {
                        if ((number.length() > 0) && (mPasteListener != null))
                        {
                            mPasteListener.onTextChanged(number);
                        }
                    }
                });
                mRecyclerView.setAdapter(mAdapter);

                mCountView = mRoot.findViewById(R.id.count);
                mDescriptionView = mRoot.findViewById(R.id.description);
                break;
        }

        // Hidden at start in every mode. Only the mode 1 touch listener ever shows it.
        mPasteButton = mRoot.findViewById(R.id.pasteButton);
        if (mPasteButton != null)
        {
            mPasteButton.setVisibility(View.GONE);
        }

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG, "onActivityCreated(): 1");

        Bundle args = getArguments();
        if (args != null)
        {
            // Unlike onCreateView, a missing "mode" key here resets the mode to 0.
            mMode = args.getInt("mode", 0);
        }

        // The child container id depends on the mode, for example mode 2 uses dialer4fragment. The
        // id must exist in the layout that onCreateView inflated for that mode.
        int dialerFragmentId = R.id.dialerfragment;
        if (mMode == 1)
        {
            dialerFragmentId = R.id.dialer3fragment;
        }
        else if (mMode == 2)
        {
            dialerFragmentId = R.id.dialer4fragment;
        }
        mDialer = new Dialer();
        mDialer.setArguments(args);
        mDialer.setDialerFragment(this);
        // Committed at once, so that a Dialer kept from an earlier view of this fragment (back
        // stack, restore) is removed before its digits are restored: in modes 1 and 2 their text
        // watcher would reach the new mDialer, whose views do not exist yet.
        getChildFragmentManager().beginTransaction().replace(dialerFragmentId, mDialer).commitNow();

        // Rebuilt in onCreateOptionsMenu. Until then, onDevicesChange skips its update.
        mDeviceMenu = null;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the GSM call state and the transfer button before the listener is added.
        onPageEntered();

        // The mode is tested first because mAdapter is null in mode 0. An empty list opens the
        // slider panel fully.
        if (mMode == 1 && mAdapter.getListItemNumber() == 0)
        {
            expandSlider();
        }
        Data.addListener(getClass().getSimpleName(), mDataListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removed under the same key used in onResume, so no data callbacks reach this fragment
        // while it is paused.
        Data.removeListener(getClass().getSimpleName());
        Activity activity = getActivity();
        if (activity != null)
        {
            // clear menu
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu called " + isMenuVisible());
        if (!isAdded())
        {
            // only handle the menu if the fragment is attached
            return;
        }

        // Cleared before inflating, so repeated calls do not add the dialer entries twice.
        menu.clear();
        inflater.inflate(R.menu.dialermenu, menu);

        mDeviceMenu = new DeviceMenu(menu, LayoutInflater.from(getActivity()));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item is reported as handled, whatever super returns.
        super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        super.onDestroyOptionsMenu();
    }

    /**
     * Asks the dialer interface to check for GSM calls, then updates the transfer button from the
     * current data. Results that arrive later come through onGSMCallsChange.
     */
    public void onPageEntered()
    {
        ClientLog.i(LOG_TAG, "onPageEntered");
        ModuleManager.getModuleManager().getDialerInterface().checkForGSMCalls();

        updateTransferViews();
    }

    @UiThread
    private void updateTransferViews()
    {
        ClientLog.d(LOG_TAG, "updateTransferViews");
        if (mGSMTransferView != null)
        {
            boolean gsmTransfer = Data.getGSMCalls().isTransferPossible();
            ClientLog.i(LOG_TAG, "updateTransferViews gsmTransfer=" + gsmTransfer);
            mGSMTransferButton.setVisibility(gsmTransfer ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the layout has no call button.
     */
    protected void setCallScreenButton(boolean visible)
    {
        if (mCallButton != null)
        {
            mCallButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The slider methods act only in mode 1. Disabling makes the drag handle INVISIBLE, so it
     * keeps its space in the layout.
     */
    private void enableSlider()
    {
        if (mMode == 1)
        {
            mSliderLayout.setTouchEnabled(true);
            mDragView.setVisibility(View.VISIBLE);
        }
    }

    private void disableSlider()
    {
        if (mMode == 1)
        {
            mSliderLayout.setTouchEnabled(false);
            mDragView.setVisibility(View.INVISIBLE);
        }
    }

    private void expandSlider()
    {
        if (mMode == 1)
        {
            mSliderLayout.setPanelState(CustomSlidingPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Update list.
     *
     * @param number     filter text
     * @param queryLdap, true if LDAP query should be performed
     */
    @UiThread
    void updateContactList(final String number, boolean queryLdap)
    {
        ClientLog.v(LOG_TAG, "updateContactList number=" + number);
        // Stored before any other step because the background task reads mFilter directly.
        mFilter = number;

        // Any new input withdraws a pending clipboard offer.
        if (mPasteButton != null)
        {
            Utilities.setVisibilityWithAlphaAnimation(mPasteButton, false);
        }

        // When a lookup is running, no second task is started. The flag makes the running task
        // repeat its lookup with the newest mFilter.
        if (mUpdateIsPending)
        {
            // signal to async task that number has changed
            mFilterChanged = true;
        }

        // An empty or null filter clears the count, the adapter filter and the list at once and
        // starts no lookup. The add-contact button is enabled and the slider is locked.
        if (number == null || number.length() == 0)
        {
            mCountView.setText("");
            if (mMode == 2)
            {
                mDescriptionView.setVisibility(View.VISIBLE);
            }
            mDialer.enableAddContactButton(true);

            disableSlider();
            mAdapter.setFilter("");
            mAdapter.clearListItems();
        }
        else
        {
            if (mMode == 2)
            {
                mDescriptionView.setVisibility(View.GONE);
            }

            // The filter change is posted so that it runs on the UI thread after the current
            // message, outside a layout pass where possible.
            mRecyclerView.post(new Runnable() //run on ui thread
            {
                @Override
                public void run()
                {
                    mAdapter.setFilter(number);
                    if (!mRecyclerView.isComputingLayout())
                    {
                        // recyclerView is not computing a layout
                        mAdapter.notifyItemChanged(0);
                    }
                }
            });
            // With quick input "1", "12", "123", only one task starts, for "1". It keeps repeating
            // until mFilter stays at "123". The task keeps the queryLdap value of the call that
            // started it.
            if (!mUpdateIsPending)
            {
                // typing moderation
                mUpdateIsPending = true;
                //noinspection unchecked
                new LookupAsyncTask(this, queryLdap).execute();
            }
        }
        // The refresh is skipped while a lookup is pending, since onPostExecute refreshes the list
        // itself.
        notifyViewAdapter();
    }

    void setPasteListener(DialerMatchListViewAdapter.DialerMatchListPasteListener listener)
    {
        mPasteListener = listener;
    }

    /**
     * Refreshes are posted to the RecyclerView and then posted again through a Handler on that
     * thread. mRunnable is cleared only when the inner runnable runs, so every call in between is
     * absorbed. A refresh that hits a layout pass throws IllegalStateException, which is logged
     * and ignored.
     */
    private void notifyViewAdapter()
    {
        if (mRunnable == null)
        {
            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mRunnable = null;
                            if (mAdapter != null && !mUpdateIsPending)
                            {
                                try
                                {
                                    mAdapter.notifyDataSetChanged();
                                }
                                catch (IllegalStateException ex)
                                {
                                    ClientLog.e(LOG_TAG, "IllegalStateException: Cannot call this method while RecyclerView is computing a layout or scrolling " + mRecyclerView.isComputingLayout());
                                }
                            }
                        }
                    });
                }
            };
            mRecyclerView.post(mRunnable);
        }
    }

    /**
     * Static, but it holds the fragment strongly. It reads and writes the fragment's filter fields
     * across threads; the only lock is the synchronized doInBackground on the task itself.
     */
    private static class LookupAsyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        ArrayList<AddressBookMatch> list;
        DialerFragment mDialerFragment;
        boolean mQueryLdap;

        LookupAsyncTask(DialerFragment dialerFragment, boolean queryLdap)
        {
            super();
            mDialerFragment = dialerFragment;
            mQueryLdap = queryLdap;
        }

        @Override
        protected synchronized Boolean doInBackground(Void... params)
        {
            ClientLog.v(LOG_TAG, "doInBackground");
            do
            {
                ClientLog.v(LOG_TAG, "doInBackground filter=" + mDialerFragment.mFilter);
                // The flag is reset before the lookup reads mFilter, so input that arrives during
                // the lookup causes one more pass.
                mDialerFragment.mFilterChanged = false;

                if (mDialerFragment.mFilter.length() > 0)
                {
                    list = Data.getAddressBook().getAddressBookMatches(mDialerFragment.mFilter, PhoneNumber.getDialableNumberTypes());
                }
                else
                {
                    list = new ArrayList<>();
                }
                ClientLog.v(LOG_TAG, "doInBackground matches=" + list.size());
            }
            while (mDialerFragment.mFilterChanged);
            // Cleared before the presence and LDAP requests, so input that arrives during them
            // starts a new task.
            mDialerFragment.mUpdateIsPending = false;


            // Request presence for those contacts whose presence information is outdated
            int maximumUsersCount = 10;
            if (list.size() > 0 && list.size() <= maximumUsersCount && SettingsView.isPresenceAvailable() && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && !AppUtility.usePresenceMonitor())
            {
                Set<String> userIdSet = new HashSet<>();
                for (AddressBookMatch match : list)
                {
                    if (match.mContact != null)
                    {
                        userIdSet.add(match.mContact.userId);
                    }
                }
                List<String> userIds = Arrays.asList(userIdSet.toArray(new String[0]));

                List<String> outdatedPresenceUsers = Data.getPresence().getOutdatedPresenceUsers(userIds);
                // The query is sent only when 1 to 10 of those users have outdated presence.
                if (outdatedPresenceUsers.size() > 0 && outdatedPresenceUsers.size() <= maximumUsersCount)
                {
                    MobileClientApp.sPalService.palQueryUsersPresence(outdatedPresenceUsers, new PalServiceListener());
                }
            }

            // start ldap query (if requested)
            if (mQueryLdap && ServerInfo.hasLdap() && UserInfo.isLdapEnabled())
            {
                // Results arrive through onAddressBookLdapChange. That callback reruns the list
                // with queryLdap false, so it does not start another LDAP query.
                Data.getAddressBook().getAddressBookLdap().queryT9(mDialerFragment.mFilter);
            }
            ClientLog.v(LOG_TAG, "doInBackground done");
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean bool)
        {
            ClientLog.v(LOG_TAG, "onPostExecute start");
            int listItemNumber = list.size();
            mDialerFragment.mCountView.setText(listItemNumber == 0 ? "" : Integer.toString(listItemNumber));

            if (listItemNumber > 0)
            {
                mDialerFragment.enableSlider();
                mDialerFragment.mDialer.enableAddContactButton(false);
            }
            else
            {
                mDialerFragment.disableSlider();
                mDialerFragment.mDialer.enableAddContactButton(true);
            }

            // The list items are only replaced while the RecyclerView is not computing a layout.
            // Otherwise the new matches are dropped.
            if (!mDialerFragment.mRecyclerView.isComputingLayout())
            {
                mDialerFragment.mAdapter.setListItems(list);
                mDialerFragment.mAdapter.notifyDataSetChanged();
            }
            ClientLog.v(LOG_TAG, "onPostExecute done");
        }
    }

    private void showGSMTransferDialog()
    {
        ClientLog.i(LOG_TAG, "showGSMTransferDialog");
        // Shown through the child fragment manager under the tag "gsm_transfer".
        new TransferDialog().show(getChildFragmentManager(), "gsm_transfer");
    }

    /**
     * Each callback does its UI work through runOnUiThread, through the View.post calls inside
     * notifyViewAdapter, or not at all.
     */
    private class DialerDataListener extends GenericDataListener implements DataListener
    {
        @Override
        public void onUserPresenceChange(String userId)
        {
            // presence has changed, refresh only if dialer tab
            if (mMode == 1 || mMode == 2)
            {
                notifyViewAdapter();
            }
        }

        @Override
        public void onAddressBookLdapChange(AddressBookLdap ldap)
        {
            ClientLog.d(LOG_TAG, "onAddressBookChange");
            // LDAP search has finished, update list (only the dialer tab has a list)
            if ((mMode == 1 || mMode == 2) && ldap.getContactList().size() > 0 && getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ClientLog.d(LOG_TAG, "onAddressBookChange: updateContactList");
                        updateContactList(mFilter, false);
                    }
                });
            }
        }

        @Override
        public void onDevicesChange()
        {
            // Uses the app-wide main activity rather than getActivity. The device menu stays null
            // until onCreateOptionsMenu runs.
            MobileClientApp.sMainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mDeviceMenu != null)
                    {
                        mDeviceMenu.updateViews();
                    }
                }
            });
        }

        @Override
        public void onGSMCallsChange()
        {
            ClientLog.d(LOG_TAG, "onGSMCallsChange");
            Activity activity = getActivity();
            // getActivity is null while the fragment is detached, and the update is skipped then.
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTransferViews();
                    }
                });
            }
        }
    }
}
