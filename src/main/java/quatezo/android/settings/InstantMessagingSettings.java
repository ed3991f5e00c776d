/*
 * Android settings screen for instant messaging. It shows a status row, a notifications toggle and
 * a storage row that clears downloaded files, grouped under section headers. Rows come from a
 * string list in which header entries carry a "delimiter" prefix, and the adapter picks each row's
 * layout and behaviour by comparing its text with resource strings. Every refresh goes through
 * updateViews, which enables the list from UserInfo.isIMEnabled and redraws the adapter on the UI
 * thread. While resumed, a service listener tracks chat service start and stop, and a runnable
 * polls the chat engine's connection every 2000 ms until onPause clears the handler.
 */
package quatezo.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.ChatEngine;
import quatezo.android.service.ChatService;
import quatezo.android.service.ServiceManager;
import quatezo.android.util.Utilities;

public class InstantMessagingSettings extends Fragment implements ActionBar.OnNavigationListener {
    public static final int MENU_IM_SWITCH = Menu.FIRST;
    private static final String LOG_TAG = InstantMessagingSettings.class.getSimpleName();
    /**
     * Entries that start with "delimiter" are section headers; every other entry is a row title
     * that getView matches against string resources to choose the row's behaviour.
     */
    private ArrayList<String> settingsList = new ArrayList<>();
    private ArrayAdapter<String> settingsAdapter;
    private SwitchCompat mStatusSwitchButton;
    /**
     * Last connection state seen, so polling refreshes the views only when the engine's state
     * actually changes.
     */
    private boolean mConnected;
    private boolean mServiceStarted;
    /**
     * Non-null only between onResume and onPause; the polling runnable treats null as its signal
     * to stop rescheduling itself.
     */
    private Handler mHandler;
    private ListView mListView;
    /**
     * A single instance that keeps reposting itself, so only one polling chain runs per resume.
     */
    private Runnable mRunnable = new LocalConnectionHandler();

    public InstantMessagingSettings() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        ClientLog.v(LOG_TAG, "onCreate");
        // Must run before onCreateView, which attaches settingsAdapter to the list view.
        setupAdapter();
        mServiceStarted = MobileClientApp.getChatService() != null;

        // init connection flag
        if (mServiceStarted) {
            final ChatEngine chatEngine = MobileClientApp.getChatEngine();
            if (chatEngine != null) {
                // Seeding the flag here means the first poll does not trigger a refresh unless the
                // state has changed since creation.
                mConnected = chatEngine.isConnected();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only phones get an options menu; on tablets onActivityCreated calls prepareOptionMenu
        // instead.
        setHasOptionsMenu(!AppUtility.isTablet());

        View view = inflater.inflate(R.layout.settings_im, container, false);
        mListView = view.findViewById(R.id.settings_list);
        mListView.setAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG, "onActivityCreated()");

        if (!AppUtility.isTablet()) {
            // The cast assumes the host is an AppCompatActivity; a missing action bar is only
            // logged.
            if (((AppCompatActivity) getActivity()).getSupportActionBar() == null) {
                ClientLog.e(LOG_TAG, "onActivityCreated: getSupportActionBar == null");
            } else {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.instant_messaging);
            }
        } else {
            prepareOptionMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");
        // Registered under LOG_TAG, the same key onPause uses to remove it, so each resume
        // replaces the listener rather than adding another.
        MobileClientApp.getServiceManager().addListener(LOG_TAG, new ServiceManager.ServiceManagerListener() {

            @Override
            public void onServiceStarted(String name) {
                ClientLog.d(LOG_TAG, "onServiceStarted: name=" + name);
                // Events from other services are ignored.
                if (name.equals(ChatService.class.getName())) {
                    mServiceStarted = true;
                    updateViews();
                }
            }

            @Override
            public void onServiceStopped(String name) {
                ClientLog.d(LOG_TAG, "onServiceStopped: name=" + name);
                if (name.equals(ChatService.class.getName())) {
                    mServiceStarted = false;
                    // A stopped service implies no connection, so the flag is reset and the next
                    // poll compares against false.
                    mConnected = false;
                    updateViews();
                }
            }
        });

        // The handler must exist before the first run, or LocalConnectionHandler would see null
        // and stop at once.
        mHandler = new Handler();
        // Runs the first check immediately; the runnable then reposts itself every 2000 ms.
        mRunnable.run();
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
        MobileClientApp.getServiceManager().removeListener(LOG_TAG);
        // Clearing the handler ends the polling loop: the next scheduled run finds null, logs and
        // does not repost.
        mHandler = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy");
    }

    private void setupAdapter() {
        // Clearing first keeps repeated calls from duplicating rows.
        settingsList.clear();

        // For example, if the instant_messaging string is "Chat", the entry becomes
        // "delimiterCHAT", and getView shows "CHAT" as a header.
        settingsList.add("delimiter" + getString(R.string.instant_messaging).toUpperCase());
        settingsList.add(getString(R.string.im_settings_status));
        settingsList.add(getString(R.string.im_settings_notifications));
        settingsList.add("delimiter" + getString(R.string.im_storage).toUpperCase());
        settingsList.add(getString(R.string.im_settings_space));

        settingsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.handoversettingsrowlayout,
                settingsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final String currentText = settingsList.get(position);
                View view;
                // Any entry containing "delimiter" anywhere gets the header layout.
                if (currentText.contains("delimiter")) {
                    // A new view is inflated on every call rather than reusing convertView, so
                    // click listeners always belong to the row being drawn.
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.contactsectionheader, parent, false);
                    // Headers get no click handling, so only the setting rows react to taps.
                    view.setOnClickListener(null);
                    view.setOnLongClickListener(null);
                    view.setLongClickable(false);
                    final TextView sectionView = view.findViewById(R.id.list_item_section_text);
                    // Strips the prefix, leaving the uppercased section title.
                    sectionView.setText(currentText.substring("delimiter".length(),
                            currentText.length()));
                } else {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.handoversettingsrowlayout, parent, false);

                    if (currentText != null) {
                        final TextView topTextView = view.findViewById(R.id.settingsItem);
                        final CheckBox settingsStatusCheckbox = view.findViewById(R.id.settingsStatusCheckbox);
                        final TextView descriptionTextView = view.findViewById(R.id.settingsDescription);
                        final SwitchCompat convenienceMessageSwitch = view.findViewById(R.id.convenienceMessageSwitch);

                        topTextView.setText(currentText);

                        // When IM is disabled, rows are greyed here, and updateViews also disables
                        // the whole list.
                        if(!UserInfo.isIMEnabled()) {
                            settingsStatusCheckbox.setEnabled(false);
                            topTextView.setEnabled(false);
                            topTextView.setTextColor(Color.GRAY);
                            descriptionTextView.setTextColor(Color.GRAY);
                        }

                        // Rows are identified by their localized title text, so each title must
                        // match exactly one of these resource strings.
                        if (currentText.equals(getString(R.string.im_settings_status))) {
                            String descr = AppUtility.getChatStatusDescription();
                            settingsStatusCheckbox.setVisibility(View.GONE);
                            topTextView.setVisibility(View.VISIBLE);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            descriptionTextView.setText(descr);
                        } else if (currentText.equals(getString(R.string.im_settings_notifications))) {
                            settingsStatusCheckbox.setChecked(UserInfo.isIMNotificationsEnabled());
                            settingsStatusCheckbox.setVisibility(View.VISIBLE);
                            topTextView.setVisibility(View.VISIBLE);
                            descriptionTextView.setVisibility(View.GONE);

                            // settings item click listener
                            view.setClickable(true);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The new state comes from the checkbox itself, because the
                                    // checkbox is made non-clickable below and the row handles the
                                    // tap.
                                    boolean enabled = !settingsStatusCheckbox.isChecked();
                                    settingsStatusCheckbox.setChecked(enabled);
                                    UserInfo.setIMNotificationsEnabled(enabled);
                                    // The preference is persisted before the push tokens are sent
                                    // out.
                                    UserInfo.makePersistant();

                                    // update PAL with new push notifications token
                                    MobileClientApp.sPalService.palUpdatePushTokens(UserInfo.getPushTokenIM());
                                }
                            });
                        } else if (currentText.equals(getString(R.string.im_settings_space))) {
                            topTextView.setVisibility(View.VISIBLE);
                            settingsStatusCheckbox.setVisibility(View.GONE);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The cache size is recalculated each time this row is drawn, so
                            // notifyDataSetChanged also refreshes the displayed size.
                            final InstantMessagingFileCache fileCache = new InstantMessagingFileCache(MobileClientApp.getInstance());
                            String txt = getString(R.string.im_downloaded_files) + ": ";
                            descriptionTextView.setText(txt + Utilities.formatFileSize(fileCache.getFileStorageSize()));

                            // settings item click listener
                            view.setClickable(true);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    (new AlertDialog.Builder(getActivity()))
                                            .setTitle(getString(R.string.instant_messaging))
                                            .setMessage(getString(R.string.im_delete_files))
                                            .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    fileCache.deleteFiles();
                                                    // Redrawing after deletion makes this row recompute
                                                    // and show the new, smaller storage size.
                                                    updateViews();
                                                    Utilities.showToast(R.string.deleted);
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create().show();
                                }
                            });
                        }

                        // The checkbox is made non-clickable and non-focusable so taps and focus
                        // go to the row and its listener.
                        settingsStatusCheckbox.setClickable(false);
                        settingsStatusCheckbox.setFocusable(false);
                        settingsStatusCheckbox.setFocusableInTouchMode(false);
                    }
                }

                return view;
            }
        };
    }

    private void updateViews() {
        // Skipped when the fragment is detached. Otherwise the redraw is posted to the UI thread
        // whatever thread calls it, such as a service listener callback.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // List enablement tracks UserInfo.isIMEnabled on every refresh.
                    mListView.setEnabled(UserInfo.isIMEnabled());
                    settingsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ClientLog.v(LOG_TAG, "onPrepareOptionsMenu()");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and every item is reported as handled.
        super.onOptionsItemSelected(item);
        optionsItemSelected(item);
        return true;
    }

    public void optionsItemSelected(MenuItem item) {
        ClientLog.v(LOG_TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            // The Up button pops this fragment off the back stack.
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
        }
    }

    private void prepareOptionMenu() {
        // Does nothing when the fragment is not attached to an activity.
        if (!isAdded())
            return;

        ClientLog.v(LOG_TAG, "prepareOptionMenu -------");
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Navigation-list selections are never consumed here.
        return false;
    }

    private class LocalConnectionHandler implements Runnable {

        @Override
        public void run() {
            // A null handler means the fragment is paused, so the chain ends here.
            if (mHandler != null) {
                final ChatEngine chatEngine = MobileClientApp.getChatEngine();
                // Compares with the stored flag, so a refresh happens only on a transition, such
                // as from false to true.
                if (chatEngine != null && mConnected != chatEngine.isConnected()) {
                    ClientLog.d(LOG_TAG, "connected=" + chatEngine.isConnected());
                    mConnected = chatEngine.isConnected();
                    updateViews();
                }

                if (mHandler != null) {
                    // Reschedules this same runnable on the main-thread handler, forming the 2000
                    // ms polling loop.
                    mHandler.postDelayed(mRunnable, 2000);
                }
            } else {
                ClientLog.d(LOG_TAG, "stop connection handler");
            }
        }
    }
}
