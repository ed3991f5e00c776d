/*
 * Shows the user's own presence note and a list of selectable rich presence states, and sends the
 * user's changes to the server through palSetOwnPresence. onResume registers a data listener, sets
 * the title, rebuilds the list with displayStatusList and queries the own presence when online;
 * onPause removes the listener again. displayStatusList builds "label.activity" strings from Data,
 * orders them with sortPresenceList and binds them through an ArrayAdapter whose rows take their
 * label, icon, forwarding text and radio check from the state found by the part after the last
 * dot. A static isEditMode flag, read by the menu, the row rendering and the click handlers,
 * decides whether a tap selects a state or opens RichPresenceSettings.
 */
package quatezo.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Announcement;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.datamodel.PresenceDefinitions;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

public class RichPresenceFragment extends Fragment {

    private static final String LOG_TAG = RichPresenceFragment.class.getSimpleName();

    /**
     * Upper bound for the note text, used both by the input filter while typing and by the check
     * in the OK handler.
     */
    private static final int STATUS_MAX_LENGTH = 254;

    /**
     * Item id of the Edit action; onOptionsItemSelected compares against it to enter edit mode.
     */
    static final int MENU_STATUS_EDIT = Menu.FIRST;

    /**
     * Backing list of the adapter, each entry "label.activity"; it is cleared and refilled in
     * place, so the adapter always works on this same list object.
     */
    private ArrayList<String> mStatusList = new ArrayList<String>();
    /**
     * Set through setPopupContainer; when present it gets the title, is dismissed after a state is
     * picked or on power-off, and is handed to the settings fragment on tablets.
     */
    private PopupContainer mPopupContainer = null;
    private ArrayAdapter<String> mArrayAdapter = null;
    
    private TextView mStatusTextView = null;
    private FloatingActionButton mPowerOff = null;

    /**
     * Static, so every instance shares it; onActivityCreated resets it, and the menu, row
     * rendering and click handling all read it.
     */
    public static boolean isEditMode = false;

    /**
     * Non-null while an update is queued on the UI thread, so several list-change callbacks before
     * it runs lead to a single refresh.
     */
    private Runnable mRunnable = null;

    /**
     * Registered under LOG_TAG in onResume and removed in onPause, so list changes reach this
     * fragment only while it is resumed.
     */
    private final GenericDataListener mDataListener = new RichPresenceListListener();

    /**
     * Static handle to the live instance, set in onActivityCreated and cleared in onDestroy.
     */
    public static RichPresenceFragment presenceFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.presence, container, false);
        mStatusTextView = view.findViewById(R.id.statusNoteEditText);

        // The power-off button appears only on tablets that are not deskphones; on other devices
        // mPowerOff stays null, which openPresenceSettings checks before hiding it.
        if (AppUtility.isTablet() && !AppUtility.isDeskphone()) {
            mPowerOff = view.findViewById(R.id.power_off);
            if (mPowerOff != null) {
                mPowerOff.setVisibility(View.VISIBLE);
                mPowerOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener passed here dismisses the popup container when it is
                        // invoked.
                        MobileClientApp.sMainActivity.handlePowerOff(onPowerOffListener);
                    }
                });
            }
        }

        // Only phones get the options menu with the Edit item; on tablets this fragment adds no
        // menu items.
        setHasOptionsMenu(!AppUtility.isTablet());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG, "onActivityCreated");

        // Each new view starts outside edit mode; since the flag is static this also drops a value
        // left by an earlier instance.
        isEditMode = false;
        presenceFragment = this;
    }

    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume ");

        Data.addListener(LOG_TAG, mDataListener);

        // On tablets the title goes to the popup container, if one was set, instead of the
        // activity.
        if (AppUtility.isTablet()) {
            if(mPopupContainer != null)
                mPopupContainer.setTitle(getString(R.string.title_status), 0);
        } else {
            getActivity().setTitle(getString(R.string.title_status));
        }

        // Makes onCreateOptionsMenu run again so the Edit item matches the current isEditMode.
        invalidateMenu();

        displayStatusList();

        // Offline the server query is skipped and the list shows the data already held locally.
        if (UserInfo.isNetworkAvailable(getActivity())) {
            MobileClientApp.sPalService.palQueryOwnPresence(new PalServiceListener());
        }
    }

    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause ");

        // Removal uses the same LOG_TAG key the listener was added under in onResume.
        Data.removeListener(LOG_TAG);
    }

    public void onDestroy() {
        ClientLog.d(LOG_TAG, "onDestroy");

        // clear list
        mStatusList.clear();

        // Nulling these makes a runnable still queued by notifyViewAdapter skip them through its
        // null checks.
        mArrayAdapter = null;
        mStatusTextView = null;

        presenceFragment = null;

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu()");


        // The Edit item is added only outside edit mode and only when the server enables rich
        // presence forwarding; otherwise clear() empties the whole menu passed in, not just this
        // fragment's item.
        if (!isEditMode && ServerInfo.getShowRichPresenceCFU()) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_STATUS_EDIT, 1, getString(R.string.edit)), MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.clear();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ClientLog.d(LOG_TAG, "onPrepareOptionsMenu()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Home first leaves edit mode and only finishes the activity when not editing, so it works
        // as a back step out of editing.
        if (item.getItemId() == android.R.id.home) {
            // Exit edit mode
            if (isEditMode) {
                isEditMode = false;

                invalidateMenu();
                displayStatusList();
            } else {
                getActivity().finish();
            }

        } else if (item.getItemId() == MENU_STATUS_EDIT) {
            ClientLog.v(LOG_TAG, "Edit Mode");

            // Only entering edit mode
            isEditMode = true;

            invalidateMenu();
            displayStatusList();
        }
        // Returns true for every item, so the event counts as consumed even for ids not handled
        // here.
        return true;
    }

    public void invalidateMenu() {
        // Needs the fragment attached, since it calls through getActivity().
        getActivity().invalidateOptionsMenu();
    }

    public void setPopupContainer(PopupContainer popupContainer) {
        mPopupContainer = popupContainer;
    }

    /**
     * Rebuilds the note view, the list contents, the adapter and all click handlers on every call;
     * it is called from onResume and whenever edit mode toggles.
     */
    public void displayStatusList() {
        ClientLog.i(LOG_TAG, "displayStatusList");



        if (mStatusTextView != null) {
            // Lets a long note scroll inside the fixed-size text view.
            mStatusTextView.setMovementMethod(new ScrollingMovementMethod());
            mStatusTextView.setText(UserInfo.getPresenceNote());
            mStatusTextView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The ContextThemeWrapper gives the input field the same theme as the dialog
                    // it sits in.
                    final EditText input = new EditText(new ContextThemeWrapper(MobileClientApp.sMainActivity, AppUtility.getDialogTheme()));
                    input.setText(UserInfo.getPresenceNote());
                    input.setSelection(input.getText().length());
                    // The filter stops typing past 254 characters; the OK handler checks the same
                    // limit again.
                    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(STATUS_MAX_LENGTH)});
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
                    builder.setTitle(R.string.contact_presence_status_text);

                    builder.setView(input);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            // The network is checked when OK is pressed, not when the dialog
                            // opens; offline the note stays unchanged and only a toast appears.
                            if (UserInfo.isNetworkAvailable(getActivity())) {

                                String status = input.getText().toString();
                                if (status.length() > STATUS_MAX_LENGTH) {
                                    ClientLog.v(LOG_TAG, "limit exceeded. String lengh: " + status.length());
                                    Utilities.showToast(R.string.max_limit_reached);
                                } else {
                                    ClientLog.v(LOG_TAG, "Length of status... : " + status.length());
                                    mStatusTextView.setText(status);

                                    // The note is stored and persisted before the server call, so
                                    // it survives even if sending fails.
                                    UserInfo.setPresenceNote(status);
                                    UserInfo.makePersistant();

                                    // also add to own presence entry, for "MyStatus" rich presence status messages
                                    PresenceInfo info = Data.getPresence().getPresenceInfo(UserInfo.getUserId());
                                    // The own presence entry is updated only when one exists for
                                    // the user id.
                                    if (info != null) {
                                        info.setNote(status);

                                        Data.getPresence().addPresenceUser(info);
                                    }

                                    // inform server about changes
                                    MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());

                                    // mArrayAdapter is assigned later in this same
                                    // displayStatusList call, before any tap can reach this
                                    // handler.
                                    mArrayAdapter.notifyDataSetChanged();
                                }

                            } else {
                                Utilities.showToast(R.string.network_unavailable);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    });
                    builder.show();
                }
            });
        }

        // Cleared first so that repeated calls do not append the states a second time.
        mStatusList.clear();
        for (RichPresenceState state : Data.getRichPresenceStatesList()) {

            // An empty label falls back to the description; e.g. label "" with activity "LUNCH"
            // yields the entry "<description>.LUNCH", while label "Lunch break" yields "Lunch
            // break.LUNCH".
            String statusName = state.label.length() > 0 ? state.label : state.getDescription();
            // States whose activity is OFFLINE are never listed, so sortPresenceList only sees
            // OFFLINE as a reference activity of other states.
            if (!state.activity.equals("OFFLINE")) {
                mStatusList.add(statusName + "." + state.activity);
            }
        } 
        sortPresenceList();



        // Needs the fragment's view to exist, so this must run after onCreateView.
        ListView statusListView = (ListView) getView().findViewById(R.id.statusList);
        // A new adapter is created on each call, but it wraps the same mStatusList.
        mArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.statusrowlayout, mStatusList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                // A recycled row is reused as is; every field below is set again so no value from
                // its earlier position remains.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.statusrowlayout, parent, false);
                } else {
                    view = convertView;
                }

                String status = mStatusList.get(position);
                if (status != null) {
                    TextView presenceName = (TextView) view.findViewById(R.id.statusRowLabel);
                    // setWidth takes pixels, so the label is 60 pixels wide.
                    presenceName.setWidth(60);
                    // The text before the last dot is the display label, and the text after it is
                    // the activity key used for lookups, the radio check and the tag.
                    presenceName.setText(status.substring(0, status.lastIndexOf(".")));
                    TextView subText = (TextView) view.findViewById(R.id.statusRowValue);
                    view.setEnabled(true);
                    view.setClickable(false);
                    ImageView presenceIcon = (ImageView) view.findViewById(R.id.statusPresenceImage);
                    presenceIcon.setVisibility(View.VISIBLE);

                    // The state is found by the activity key after the last dot; it can be null,
                    // in which case the icon keeps its layout image and no forwarding or duration
                    // text is built.
                    RichPresenceState richPresenceState = Data.getRichPresenceState(status.substring(status.lastIndexOf(".") + 1));
                    // Teams presence takes its call forwarding info from the user settings
                    if (richPresenceState != null && richPresenceState.activity.equals("TEAMS")) {
                        // For Teams the forwarding target and its active flag are written onto the
                        // returned state from the user settings before they are read below.
                        richPresenceState.cfuTarget = UserInfo.getTeamsPresenceCFUTarget();
                        richPresenceState.cfuIsActive = UserInfo.isTeamsPresenceCFUTargetActive();
                    }

                    String cfuInfo = "";
                    if (richPresenceState != null) {
                        // Forwarding text is built only when forwarding is active, the target is
                        // not empty and not the keyword "inactive".
                        if (richPresenceState.cfuIsActive && richPresenceState.cfuTarget.length() > 0
                                && !richPresenceState.cfuTarget.equalsIgnoreCase("inactive")) {
                            String target = "";
                            // Known keywords map to fixed strings, a ".wav" target to the
                            // description of the matching announcement, and anything else is
                            // treated as a number, replaced by the description of a matching own
                            // number when one exists.
                            if (richPresenceState.cfuTarget.equalsIgnoreCase("mobile")) {
                                target = getString(R.string.feature_mobile_phone);
                            } else if (richPresenceState.cfuTarget.equalsIgnoreCase("mobile_2")) {
                                target = getString(R.string.feature_mobile_phone2);
                            } else if (richPresenceState.cfuTarget.equalsIgnoreCase("voicemail") ||
                                    richPresenceState.cfuTarget.equalsIgnoreCase("vm")) {
                                target = getString(R.string.feature_voicemail);
                            } else if (richPresenceState.cfuTarget.equalsIgnoreCase("announcement_voicemail") ||
                                    richPresenceState.cfuTarget.equalsIgnoreCase("im_vm")) {
                                target = getString(R.string.contact_presence_announcement_voicemail);
                            } else if (richPresenceState.cfuTarget.equalsIgnoreCase("announcement") ||
                                    richPresenceState.cfuTarget.equalsIgnoreCase("im")) {
                                target = getString(R.string.contact_presence_announcement);
                            } else if (richPresenceState.cfuTarget.endsWith(".wav")) {
                                Announcement announcement = Data.getAnnouncementList().getByFilename(richPresenceState.cfuTarget);
                                if (announcement != null)
                                    target = announcement.getDescription();
                            } else {
                                target = richPresenceState.cfuTarget;
                                MyNumber myNumber = Data.getMyNumberFromNumber(richPresenceState.cfuTarget);
                                if (myNumber != null) {
                                    target = myNumber.getDescription();
                                }
                            }

                            // If a lookup gave an empty result, e.g. "greeting.wav" not found in
                            // the announcement list, the raw target "greeting.wav" is shown
                            // instead.
                            if (target.equals("")) {
                                target = richPresenceState.cfuTarget;
                            }
                            cfuInfo = getString(R.string.contact_presence_status_send_all_calls_to) + " " + target;
                            // The text is set here, but whether the subtext is visible is decided
                            // further down.
                            subText.setText(cfuInfo);

                        }

                        // A positive duration comes first; with forwarding active the row reads
                        // the duration text, " - ", then the forwarding text, and without it the
                        // duration alone.
                        if (richPresenceState.duration > 0) {
                            if (cfuInfo.length() > 0) {
                                cfuInfo = richPresenceState.displayDuration() + " - " + cfuInfo;
                            } else {
                                cfuInfo = richPresenceState.displayDuration();
                            }
                        }

                        presenceIcon.setImageDrawable(richPresenceState.getDrawable());
                    }

                    // The subtext is shown only when there is text and the server enables rich
                    // presence forwarding; with the flag off even a duration stays hidden.
                    boolean hideCFUSubText = true;
                    if (!cfuInfo.isEmpty() && ServerInfo.getShowRichPresenceCFU()) {
                        subText.setText(cfuInfo);
                        hideCFUSubText = false;
                    }

                    if (hideCFUSubText) {
                        subText.setVisibility(View.GONE);
                    } else {
                        subText.setVisibility(View.VISIBLE);
                    }

                    RadioButton rb = (RadioButton) view.findViewById(R.id.statusRadioButton);
                    ImageView settingsIcon = (ImageView) view.findViewById(R.id.statusSettingsImage);
                    // In normal mode the radio button is checked when the user's current presence
                    // state equals this row's key; in edit mode the radio is hidden and the
                    // settings icon shows for every state except ONLINE, matching the click
                    // handlers that never open settings for ONLINE.
                    if (!isEditMode) {
                        settingsIcon.setVisibility(View.GONE);

                        rb.setVisibility(View.VISIBLE);
                        if (UserInfo.getPresenceState().equals(status.substring(status.lastIndexOf(".") + 1))) {
                            rb.setChecked(true);
                        } else {
                            rb.setChecked(false);
                        }
                    } else {
                        rb.setVisibility(View.GONE);

                        if (status.substring(status.lastIndexOf(".") + 1).equals("ONLINE")) {
                            settingsIcon.setVisibility(View.GONE);
                        } else {
                            settingsIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Need access to status label inside onItemClick(), setting here
                view.setTag(status.substring(status.lastIndexOf(".") + 1));
                return view;
            }
        };

        statusListView.setAdapter(mArrayAdapter);

        // The click handler reads the activity key from the row tag set in getView.
        statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                String status = view.getTag().toString();

                // Teams is rejected before the network check, so the toast appears even offline.
                if (PresenceDefinitions.isTeams(status)) {
                    // Teams presence cannot be set manually
                    Utilities.showToast(R.string.presence_cannot_set_manual);
                    return;
                }

                // Only possible with network available
                if (UserInfo.isNetworkAvailable(getActivity())) {

                    if (!isEditMode) {
                        RadioButton rb = (RadioButton) view.findViewById(R.id.statusRadioButton);

                        // The selected key is stored even when no state exists for it; only the
                        // own presence entry update below needs the state.
                        UserInfo.setPresenceState(status);


                        // also add to own presence entry, for "MyStatus" rich presence status messages
                        RichPresenceState richPresenceState = Data.getRichPresenceState(status);
                        PresenceInfo info = Data.getPresence().getPresenceInfo(UserInfo.getUserId());
                        if (info != null && richPresenceState != null) {

                            // The own entry is updated only when a state exists for this key.
                            // The forwarding target is sent only while
                            // forwarding is active, otherwise an empty string.
                            info.setActivity(richPresenceState.activity);
                            // The own entry's activity is set to the state's activity, and the
                            // forwarding target is sent only while forwarding is active.
                            info.setCFUTarget((richPresenceState.cfuIsActive) ? richPresenceState.cfuTarget : "");
                            Data.getPresence().addPresenceUser(info);
                            ClientLog.v(LOG_TAG, "onClick: cfuIsActive=" + richPresenceState.cfuIsActive + " cfuTarget=" + richPresenceState.cfuTarget);
                        }
                        // The server is informed even when the own entry could not be updated.
                        MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());

                        // Redraws the rows so the radio check moves to the new current state.
                        mArrayAdapter.notifyDataSetChanged();

                        if (mPopupContainer != null) {
                            mPopupContainer.dismiss();
                        }
                    } else if (!view.getTag().toString().equals("ONLINE")) {
                        Bundle settingsBundle = new Bundle();
                        settingsBundle.putString("status", view.getTag().toString());
                        openPresenceSettings(settingsBundle);
                    }

                } else {
                    Utilities.showToast(R.string.network_unavailable);
                }
            }
        });

        // Long-press opens settings only when the server enables rich presence forwarding; it does
        // so in either mode, without the network check or the Teams check of a normal tap.
        if (ServerInfo.getShowRichPresenceCFU()) {
            statusListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                    if (!view.getTag().toString().equals("ONLINE")) {
                        Bundle settingsBundle = new Bundle();
                        settingsBundle.putString("status", view.getTag().toString());
                        openPresenceSettings(settingsBundle);
                    }

                    // Returning true consumes the long-press, so no normal click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Reorders mStatusList in place by prefixing each entry with a letter from A to W, sorting by
     * that letter and stripping it again.
     */
    private void sortPresenceList() {
        // Sort into distinct groups: available, away, dnd, others;
        // the prefix letter decides the order, custom states follow the predefined ones
        ArrayList<String> availableList = new ArrayList<>();
        ArrayList<String> awayList = new ArrayList<>();
        ArrayList<String> dndList = new ArrayList<>();
        ArrayList<String> othersList = new ArrayList<>();
        for (int i = 0; i < mStatusList.size(); i++) {
            // Entries are "label.activity", and the activity after the last dot is the key for
            // the state lookup, so a label that itself contains a dot still splits correctly.
            RichPresenceState rps = Data.getRichPresenceState(mStatusList.get(i).substring(mStatusList.get(i).lastIndexOf(".") + 1));
            if (rps != null) {
                String refActivity = rps.getRefActivity();
                if (refActivity.equalsIgnoreCase("ONLINE")) {
                    // For each reference activity the predefined state takes the earlier letter
                    // and a custom one the next, e.g. a predefined ONLINE state gets "A" and a
                    // custom one based on ONLINE gets "B".
                    availableList.add(rps.isCustomActivity() ? "B" + mStatusList.get(i) : "A" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("HOME_OFFICE")) {
                    availableList.add(rps.isCustomActivity() ? "D" + mStatusList.get(i) : "C" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("AWAY")) {
                    awayList.add(rps.isCustomActivity() ? "F" + mStatusList.get(i) : "E" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("OUT_OF_OFFICE")) {
                    awayList.add(rps.isCustomActivity() ? "H" + mStatusList.get(i) : "G" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("LUNCH")) {
                    awayList.add(rps.isCustomActivity() ? "J" + mStatusList.get(i) : "I" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("OFFLINE")) {
                    othersList.add(rps.isCustomActivity() ? "L" + mStatusList.get(i) : "K" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("DND")) {
                    dndList.add(rps.isCustomActivity() ? "N" + mStatusList.get(i) : "M" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("MEETING")) {
                    dndList.add(rps.isCustomActivity() ? "P" + mStatusList.get(i) : "O" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("ILLNESS")) {
                    dndList.add(rps.isCustomActivity() ? "R" + mStatusList.get(i) : "Q" + mStatusList.get(i));
                } else if (refActivity.equalsIgnoreCase("VACATION")) {
                    dndList.add(rps.isCustomActivity() ? "T" + mStatusList.get(i) : "S" + mStatusList.get(i));
                } else {
                    othersList.add(rps.isCustomActivity() ? "V" + mStatusList.get(i) : "U" + mStatusList.get(i));
                }
            } else {
                othersList.add("W" + mStatusList.get(i));
            }
        }

        // The group lists are joined here, but the final order comes from the letter sort below.
        ArrayList<String> allLists = new ArrayList<>();

        allLists.addAll(availableList);
        allLists.addAll(awayList);
        allLists.addAll(dndList);
        allLists.addAll(othersList);

        // Collections.sort is stable, so entries with the same letter keep the order in which Data
        // returned them; e.g. "Alunch.LUNCH"-style prefixes "I" and "F" put a custom AWAY state
        // ("F") before a predefined LUNCH state ("I").
        Collections.sort(allLists, new Comparator<String>() {
            @Override
            public int compare(String presenceName1, String presenceName2) {
                // Only the first character is compared; all prefixes are upper-case letters, so
                // the ignore-case compare acts as a plain alphabetical compare.
                return presenceName1.substring(0, 1).compareToIgnoreCase(presenceName2.substring(0, 1));
            }
        });

        mStatusList.clear();
        for (int i = 0; i < allLists.size(); i++) {
            // substring(1) removes the one-letter prefix, giving back the "label.activity" entry.
            mStatusList.add(allLists.get(i).substring(1));
        }
    }

    /**
     * The bundle carries the activity key under "status" for the settings fragment.
     */
    private void openPresenceSettings(Bundle settingsBundle) {
        ClientLog.d(LOG_TAG, "openPresenceSettings");

        int drawerViewId;

        RichPresenceSettings presenceSettings = new RichPresenceSettings();
        presenceSettings.setArguments(settingsBundle);

        // On tablets the settings replace the popup content and receive the popup container; on
        // phones they replace the drawer item.
        if (AppUtility.isTablet()) {
            drawerViewId = R.id.popup_item;
            presenceSettings.setPopupContainer(mPopupContainer);
        } else {
            drawerViewId = R.id.drawerItem;
        }

        // The power-off button is hidden while the settings are shown.
        if (mPowerOff != null) mPowerOff.setVisibility(View.GONE);

        // Adding the transaction to the back stack lets back return to this list.
        getFragmentManager().
                beginTransaction().
                replace(drawerViewId, presenceSettings).
                addToBackStack(null).
                commit();
    }

    void setEditMode(boolean value) {
        // Writes the static flag, so the value is seen by every instance.
        isEditMode = value;
    }

    boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Only the rich presence list change callback is handled; it queues a refresh on the UI
     * thread.
     */
    private class RichPresenceListListener extends GenericDataListener implements DataListener {
        public void onRichPresenceListChange() {
            notifyViewAdapter();
        }
    }

    /**
     * Refreshes the note text and the rows without rebuilding the list contents.
     */
    private void notifyViewAdapter() {
        ClientLog.d(LOG_TAG, "final presenceFragment response: update adapter");
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                public void run() {
                    ClientLog.d(LOG_TAG, "onUserPresenceChange: mAdapter=" + mArrayAdapter);

                    // Cleared at the start of the run so a change arriving after this point queues
                    // a new refresh.
                    mRunnable = null;

                    if (mStatusTextView != null) {
                        mStatusTextView.setText(UserInfo.getPresenceNote());
                    }
                    if (mArrayAdapter != null) {
                        mArrayAdapter.notifyDataSetChanged();
                    }
                }
            };

            // If already on the UI thread this runs at once; otherwise it is posted and later
            // calls skip posting while mRunnable is still set.
            getActivity().runOnUiThread(mRunnable);
        }
    }

    /**
     * Invoked through handlePowerOff; it only closes the popup container when one was set.
     */
    private GenericListener onPowerOffListener = new GenericListener() {
        public void invoke() {
            if (mPopupContainer != null) {
                mPopupContainer.dismiss();
            }
        }
    };
}
