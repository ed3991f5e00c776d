/*
 * Shows a settings list for handover behaviour and convenience notifications, backed by boolean
 * flags in the "MCVoIPSettings" shared preferences. displayHandoverSettings rebuilds the list from
 * scratch on each resume and after every master or convenience toggle. Its adapter reads each flag
 * when a row is drawn, and its item click listener flips flags through setHandoverSettings. On
 * phones a master switch in the action bar writes "hocisSettings", and
 * SettingsView.getHandoverSettingsStatus decides whether rows are greyed and whether the list
 * accepts clicks. Most keys are prefixed with the user's SIP URI, "hocisSettings" and
 * "hocisConvenienceMessage" are not, and most changes are pushed to the VoIP module through
 * initHOCIS.
 */
package quatezo.android.settings;

import SelbeBex.api.PalApi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;

public class HandoverSettings extends ListFragment implements ActionBar.OnNavigationListener{
    public static final String LOG_TAG = "HANDOVER_SETTINGS";
    /**
     * Points to the fragment whose view is live: it is set in onCreateView and again in onResume,
     * and cleared in onDestroy, so it is null between destruction and the next creation.
     */
    static HandoverSettings handoverSettings;
    ArrayAdapter<String> handoverSettingAdapter;
    /**
     * Stays null until onActivityCreated runs, since that is the only place it is assigned.
     */
    PalApi sPbx = null;
    /**
     * Created with empty text in onActivityCreated; it stays null before then, or if fetching the
     * PalApi throws first.
     */
    Toast handoverSettingsToast = null;
    /**
     * Action-bar switch for the master handover flag. onPrepareOptionsMenu replaces it with the
     * menu's action view, and it is never set on tablets because no options menu is requested
     * there.
     */
    private SwitchCompat mStatusSwitchButton;
    /**
     * Backing list of the adapter. Section headers carry a "delimiter" prefix, and every other
     * entry is the exact display text that getView and onItemClick use to tell rows apart.
     */
    private ArrayList<String> handoverSettingsList = new ArrayList<String>();
    // MenuItem ID
    public static final int MENU_HANDOVER_SWITCH = 1;
    private ModuleManager mModuleManager = null;
    private AppInterface mIApp = null;
    private VoipInterface mIVoip = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mModuleManager = ModuleManager.getModuleManager();
        // The VoIP interface fetched here receives every initHOCIS call from the listeners below,
        // so onCreateView must run before any toggle.
        mIVoip = mModuleManager.getVoipInterface();
        mIApp = mModuleManager.getAppInterface();

        handoverSettings = this;

        // Only phones get the options menu, so the master switch exists only there; tablets never
        // reach createOptionsMenu or prepareOptionsMenu.
        if (AppUtility.isTablet()) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // A missing support action bar is tolerated; the title is then left unchanged.
        if (ab != null) {
            ab.setTitle(R.string.settings_handover_title);
        }
        return inflater.inflate(R.layout.handoversettingslayout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.d(LOG_TAG, "onActivityCreated()");
        // All setup is wrapped so any exception is logged rather than thrown; any step after the
        // failing one, such as creating the toast, is then skipped.
        try {

            sPbx = MobileClientApp.getPalApi();

            handoverSettingsToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);

            // On phones the action bar is switched to standard navigation with an up arrow, whose
            // click arrives as android.R.id.home in optionsItemSelected.
            if (AppUtility.isTablet() == false) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() == null) {
                    ClientLog.e(LOG_TAG, "HandoverSettings oncreate : getSupportActionBar == null");
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                getActivity().setTitle(R.string.settings_handover);

            }
            else{
                // On tablets only this call runs here; it returns early when the fragment is
                // detached and otherwise just logs.
                prepareHandoverOptionMenu();
            }

        } catch (Exception e) {
            if (e.getMessage() != null)
            {
                ClientLog.e(LOG_TAG, "Error in HandoverSettings oncreate :" + e.getMessage());
            }
            else
            {
                ClientLog.e(LOG_TAG, "Error in HandoverSettings oncreate");

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume - start");
        // Reassigned here as well so the static reference follows the resumed instance.
        handoverSettings = this;

        // Rebuilding on every resume picks up flag changes made while the fragment was hidden.
        displayHandoverSettings();

        ClientLog.d(LOG_TAG, "onResume - stop");

    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG,"onDestroy");
        // Cleared so the static reference does not keep pointing at a destroyed fragment.
        handoverSettings = null;
    }

    /**
     * Rebuilds the entries and installs a new adapter and click listener on each call. The list
     * starts disabled and is enabled only when the master handover flag is on, so with handover
     * off no row receives item clicks.
     */
    private void displayHandoverSettings() {
        ListView list = getListView();
        list.setEnabled(false);

        // Clearing first stops repeated calls from appending duplicates. The resulting ten entries
        // are header, manual, automatic, help, header, message, voice, sound, LED and help.
        handoverSettingsList.clear();

        // A header entry is marked by the "delimiter" prefix. getView strips those 9 characters,
        // so "delimiterHANDOVER" is shown as "HANDOVER".
        String settingsHocis = "delimiter" + getString(R.string.settings_handover).toUpperCase();

        handoverSettingsList.add(settingsHocis);

        String settingsHandoverOptionManual = getString(R.string.settings_handover_manual);

        handoverSettingsList.add(settingsHandoverOptionManual);

        String settingsHandoverOptionAutomatic = getString(R.string.settings_handover_automatic);

        handoverSettingsList.add(settingsHandoverOptionAutomatic);

        String settingsHandoverOptionHelpText = getString(R.string.settings_handover_helptext);
        handoverSettingsList.add(settingsHandoverOptionHelpText);

        // Convenience Notification Settings
        settingsHocis = "delimiter" + getString(R.string.settings_convenience_message).toUpperCase();

        // The second header reuses the convenience-message label, upper-cased. It does not clash
        // with the plain row further down because getView checks for the marker first.
        handoverSettingsList.add(settingsHocis);

        String settingsConvenienceMessageOption = getString(R.string.settings_convenience_message);

        handoverSettingsList.add(settingsConvenienceMessageOption);

        String settingsConvenienceVoiceOption = getString(R.string.settings_convenience_message_voice);

        handoverSettingsList.add(settingsConvenienceVoiceOption);

        String settingsConvenienceSoundsOption = getString(R.string.settings_convenience_message_sound);

        handoverSettingsList.add(settingsConvenienceSoundsOption);

        String settingsConvenienceLedOption = getString(R.string.settings_convenience_message_led);

        handoverSettingsList.add(settingsConvenienceLedOption);

        String settingsConvenienceHelpText = getString(R.string.settings_convenience_message_helptext);
        handoverSettingsList.add(settingsConvenienceHelpText);

        handoverSettingAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.handoversettingsrowlayout, handoverSettingsList) {

            /* Return handover setting layout as per the settings */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call inflates a new view instead of reusing convertView, so a row never
                // inherits a header layout or another row's hidden views or grey colour.
                String item = handoverSettingsList.get(position);
                // Read once per row; when it is false, the row's checkbox and texts are greyed
                // below.
                boolean handoverSettingStatus = SettingsView.getHandoverSettingsStatus();
                // Any entry containing the marker anywhere is drawn as a header, so a display
                // label that contains that word would be treated as one too.
                if (item.contains("delimiter"))
                {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.contactsectionheader, parent, false);
                    // Header rows get no click or long-click handling of their own.
                    convertView.setOnClickListener(null);//Disable on click listener
                    convertView.setOnLongClickListener(null);//Disable on long click
                    convertView.setLongClickable(false);//Disable long click
                    TextView sectionLetter = (TextView) convertView.findViewById(R.id.list_item_section_text);
                    sectionLetter.setText(item.substring(9, item.length()));
                }
                else{
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.handoversettingsrowlayout, parent, false);

                    if (item != null) {

                        TextView settingItem = (TextView) convertView.findViewById(R.id.settingsItem);
                        CheckBox statusCheckBox = (CheckBox) convertView
                                .findViewById(R.id.settingsStatusCheckbox);
                        TextView settingDescription = (TextView) convertView
                                .findViewById(R.id.settingsDescription);
                        SwitchCompat convenienceSettingSwitch = (SwitchCompat) convertView
                                .findViewById(R.id.convenienceMessageSwitch);

                        settingItem.setText(item);

                        //To Set Disabled color if the handover option is disabled
                        if (!handoverSettingStatus) {
                            statusCheckBox.setEnabled(false);
                            settingItem.setEnabled(false);
                            settingItem.setTextColor(Color.GRAY);
                            settingDescription.setTextColor(Color.GRAY);
                        }
                        // Rows are matched by comparing the entry with its resource string, so two
                        // labels that translate to the same text would take the same branch.
                        if (item.equals(getString(R.string.settings_handover_manual))) {
                            SharedPreferences settings = getActivity().getSharedPreferences(
                                    "MCVoIPSettings",
                                    Context.MODE_PRIVATE);
                            // When nothing is stored, manual defaults to true and automatic to
                            // false, the same defaults setHandoverSettings uses when it toggles
                            // these keys.
                            boolean CurrentStatus = settings.getBoolean(UserInfo.getSipUri() + "hocisManual", true);
                            ClientLog.v(LOG_TAG,
                                    "hocis manual CurrentStatus : " + CurrentStatus);
                            statusCheckBox.setChecked(CurrentStatus);
                        } else if (item.equals(getString(R.string.settings_handover_automatic))) {
                            SharedPreferences settings = getActivity().getSharedPreferences(
                                    "MCVoIPSettings",
                                    Context.MODE_PRIVATE);
                            boolean CurrentStatus = settings.getBoolean(UserInfo.getSipUri() + "hocisAutomatic", false);
                            ClientLog.v(LOG_TAG,
                                    "hocis automatic CurrentStatus : " + CurrentStatus);
                            statusCheckBox.setChecked(CurrentStatus);
                        } else if (item.equals(getString(R.string.settings_handover_helptext))) {
                            settingItem.setVisibility(View.GONE);
                            statusCheckBox.setVisibility(View.GONE);
                            settingDescription.setVisibility(View.VISIBLE);
                            settingDescription.setText(getString(R.string.settings_handover_helptext));
                            // Help rows hide the title and checkbox and show only the description.
                            // Because the row view itself is clickable, it consumes the tap, and
                            // the list's item click listener is not reached.
                            convertView.setClickable(true);
                        } else if (item.equals(getString(R.string.settings_convenience_message))) {
                            // The convenience flag is edited through an inline switch rather than
                            // through a row click.
                            boolean CurrentStatus = getConvenienceMessageStatus();
                            statusCheckBox.setVisibility(View.GONE);
                            convenienceSettingSwitch.setVisibility(View.VISIBLE);
                            // The checked state is applied before the listener is attached, so
                            // this setChecked is not handled as a user toggle, including when rows
                            // are rebuilt.
                            convenienceSettingSwitch.setChecked(CurrentStatus);
                            if (!handoverSettingStatus) {
                                convenienceSettingSwitch.setEnabled(false);
                                settingItem.setTextColor(Color.GRAY);
                                settingDescription.setTextColor(Color.GRAY);
                            }
                            convenienceSettingSwitch
                                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView,
                                                final boolean isChecked) {
                                            ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
                                            // The new value is the negation of the stored flag (an
                                            // unset flag reads as true) rather than isChecked. It
                                            // is written under a key without the SIP URI prefix.
                                            boolean currentStatus = getConvenienceMessageStatus();
                                            ClientLog.v(LOG_TAG,
                                                    "ConvenienceMessage previous Status : "
                                                            + currentStatus);
                                            // updating the settings
                                            SharedPreferences settings = getActivity()
                                                    .getSharedPreferences(
                                                    "MCVoIPSettings",
                                                    Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean(
                                                    "hocisConvenienceMessage",
                                                    !currentStatus);
                                            editor.apply();
                                            // initHOCIS receives the master flag, not the
                                            // convenience flag. The rebuild that follows re-greys
                                            // the voice, sound and LED rows to match the new
                                            // value.
                                            mIVoip.initHOCIS(SettingsView.getHandoverSettingsStatus());
                                            displayHandoverSettings();
                                        }
                                    });

                        } else if (item.equals(getString(R.string.settings_convenience_message_voice))) {
                            SharedPreferences settings = getActivity().getSharedPreferences(
                                    "MCVoIPSettings",
                                    Context.MODE_PRIVATE);
                            // Voice, sound and LED default to true. Whenever the convenience flag
                            // is off, each of these rows is greyed and its own click listener is
                            // cleared.
                            boolean CurrentStatus = settings.getBoolean(UserInfo.getSipUri() + "hocisVoice", true);
                            ClientLog.v(LOG_TAG,
                                    "hocis Voice CurrentStatus : " + CurrentStatus);
                            statusCheckBox.setChecked(CurrentStatus);
                            // Check for Convenience Notification
                            if (!getConvenienceMessageStatus()) {
                                convertView.setOnClickListener(null);
                                statusCheckBox.setEnabled(false);
                                settingItem.setEnabled(false);
                                settingItem.setTextColor(Color.GRAY);
                            }
                        } else if (item.equals(getString(R.string.settings_convenience_message_sound))) {
                            SharedPreferences settings = getActivity().getSharedPreferences(
                                    "MCVoIPSettings",
                                    Context.MODE_PRIVATE);
                            boolean CurrentStatus = settings.getBoolean(UserInfo.getSipUri() + "hocisSound", true);
                            ClientLog.v(LOG_TAG,
                                    "hocis sound CurrentStatus : " + CurrentStatus);
                            statusCheckBox.setChecked(CurrentStatus);

                            // Check for Convenience Notification
                            if (!getConvenienceMessageStatus()) {
                                convertView.setOnClickListener(null);
                                statusCheckBox.setEnabled(false);
                                settingItem.setEnabled(false);
                                settingItem.setTextColor(Color.GRAY);
                            }
                        } else if (item.equals(getString(R.string.settings_convenience_message_led))) {
                            SharedPreferences settings = getActivity().getSharedPreferences(
                                    "MCVoIPSettings",
                                    Context.MODE_PRIVATE);
                            boolean CurrentStatus = settings.getBoolean(UserInfo.getSipUri() + "hocisLED", true);
                            ClientLog.v(LOG_TAG,
                                    "hocis LED CurrentStatus : " + CurrentStatus);
                            statusCheckBox.setChecked(CurrentStatus);

                            // Check for Convenience Notification
                            if (!getConvenienceMessageStatus()) {
                                convertView.setOnClickListener(null);
                                statusCheckBox.setEnabled(false);
                                settingItem.setEnabled(false);
                                settingItem.setTextColor(Color.GRAY);
                            }
                        } else if (item.equals(getString(R.string.settings_convenience_message_helptext))) {
                            settingItem.setVisibility(View.GONE);
                            statusCheckBox.setVisibility(View.GONE);
                            settingDescription.setVisibility(View.VISIBLE);
                            settingDescription.setText(getString(R.string.settings_convenience_message_helptext));
                            // Check for Convenience Notification
                            if (!getConvenienceMessageStatus()) {
                                settingDescription.setTextColor(Color.GRAY);
                            }
                            // Like the handover help row, this row consumes its own taps, so
                            // onItemClick is not reached for it.
                            convertView.setClickable(true);
                        }
                        // A focusable checkbox inside a list row would take clicks away from the
                        // row, so it is made inert and onItemClick sets its state instead.
                        statusCheckBox.setClickable(false);
                        statusCheckBox.setFocusable(false);
                        statusCheckBox.setFocusableInTouchMode(false);
                    }
                }
                return convertView;
            }
        };
        // A new adapter replaces the old one on each rebuild, so every row is drawn again with the
        // current flags.
        list.setAdapter(handoverSettingAdapter);

        // The list stays disabled from the start of this method unless the master flag is on.
        if (SettingsView.getHandoverSettingsStatus()) {
            list.setEnabled(true);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                // The tapped row is identified by the text of its title view, not by its position.
                TextView settingsOption = (TextView) v.findViewById(R.id.settingsItem);
                String selectedOption = settingsOption.getText().toString();
                CheckBox statusCheckBox = (CheckBox) v
                        .findViewById(R.id.settingsStatusCheckbox);
                if (selectedOption.equals(getString(R.string.settings_handover_manual))) {
                    ClientLog.v(LOG_TAG, "onItemClick handover manual");
                    // The manual option is toggled without calling initHOCIS, unlike the other
                    // four options.
                    boolean settingsToggle = setHandoverSettings(UserInfo.getSipUri() + "hocisManual");
                    statusCheckBox.setChecked(settingsToggle);
                } else if (selectedOption.equals(getString(R.string.settings_handover_automatic))) {
                    ClientLog.v(LOG_TAG, "onItemClick handover automatic");
                    // setHandoverSettings returns the value it wrote, and the checkbox is set
                    // directly because the list is not rebuilt after a row click.
                    boolean settingsToggle = setHandoverSettings(UserInfo.getSipUri() + "hocisAutomatic");
                    statusCheckBox.setChecked(settingsToggle);
                    mIVoip.initHOCIS(SettingsView.getHandoverSettingsStatus());
                } else if (selectedOption.equals(getString(R.string.settings_convenience_message_voice))) {
                    ClientLog.v(LOG_TAG, "onItemClick Voice");
                    boolean settingsToggle = setHandoverSettings(UserInfo.getSipUri() + "hocisVoice");
                    statusCheckBox.setChecked(settingsToggle);
                    mIVoip.initHOCIS(SettingsView.getHandoverSettingsStatus());
                } else if (selectedOption.equals(getString(R.string.settings_convenience_message_sound))) {
                    ClientLog.v(LOG_TAG, "onItemClick Sound");
                    boolean settingsToggle = setHandoverSettings(UserInfo.getSipUri() + "hocisSound");
                    statusCheckBox.setChecked(settingsToggle);
                    mIVoip.initHOCIS(SettingsView.getHandoverSettingsStatus());
                } else if (selectedOption.equals(getString(R.string.settings_convenience_message_led))) {
                    ClientLog.v(LOG_TAG, "onItemClick LED");
                    boolean settingsToggle = setHandoverSettings(UserInfo.getSipUri() + "hocisLED");
                    statusCheckBox.setChecked(settingsToggle);
                    mIVoip.initHOCIS(SettingsView.getHandoverSettingsStatus());
                }
            }
        });
    }

    // Action bar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        createOptionsMenu(menu, inflater);
    }

    /**
     * Adds one always-visible item with id MENU_HANDOVER_SWITCH, order 1 and an empty title, whose
     * action view is a new switch built with the action bar's themed context; this needs a
     * non-null support action bar.
     */
    public void createOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.v(LOG_TAG, "onCreateOptionsMenu");
        mStatusSwitchButton = new SwitchCompat(((AppCompatActivity) getActivity()).getSupportActionBar()
                .getThemedContext());
        MenuItem menuItem=menu.add(Menu.NONE, MENU_HANDOVER_SWITCH, 1, "");
        MenuItemCompat.setActionView(menuItem, mStatusSwitchButton);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ClientLog.v(LOG_TAG, "onPrepareOptionsMenu()");
        MenuItem switchMenuItem = menu.findItem(MENU_HANDOVER_SWITCH);
        // Fetches the switch from the menu item created in createOptionsMenu, so the field refers
        // to the view the menu actually shows.
        mStatusSwitchButton = (SwitchCompat)MenuItemCompat.getActionView(switchMenuItem);
        prepareOptionsMenu(mStatusSwitchButton);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The parameter shadows the field, so it is the switch passed in that gets configured.
     */
    public void prepareOptionsMenu(SwitchCompat mStatusSwitchButton) {
        ClientLog.d(LOG_TAG, "prepareOptionsMenu()");

        boolean currentStatus = SettingsView.getHandoverSettingsStatus();
        ClientLog.v(LOG_TAG, "Handover Current Status : " + currentStatus);
        // Set before the listener below is attached, so this initial state is not handled by that
        // listener as a toggle.
        mStatusSwitchButton.setChecked(currentStatus);

        mStatusSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
                // Writes the negation of the status SettingsView reports into "hocisSettings" and
                // passes the same new value to initHOCIS. It then rebuilds the list, so greying
                // and list enabling follow the change.
                boolean currentStatus = SettingsView.getHandoverSettingsStatus();
                ClientLog.v(LOG_TAG, "Handover previous Status : " + currentStatus);
                // updating the settings
                SharedPreferences settings = getActivity().getSharedPreferences("MCVoIPSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hocisSettings", !currentStatus);
                editor.apply();
                mIVoip.initHOCIS(!currentStatus);
                displayHandoverSettings();
            }
        });
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // Always reports the item as handled, whatever its id.
         super.onOptionsItemSelected(item);
         optionsItemSelected(item);
       return true;
    }

    public void optionsItemSelected(MenuItem item) {
        ClientLog.v(LOG_TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {
            // The up arrow pops the fragment back stack; any other id falls through with no
            // action.
            case android.R.id.home:
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
                break;
        }
    }

    /**
     * Reads the global convenience flag through the application instance, so it works without an
     * attached fragment. An unset flag reads as true, while any exception is swallowed and yields
     * false.
     */
    public static boolean getConvenienceMessageStatus() {
        boolean currentStatus = false;
        try {
            SharedPreferences settings = MobileClientApp.getInstance().getSharedPreferences(
                    "MCVoIPSettings",
                    Context.MODE_PRIVATE);
            currentStatus = settings.getBoolean("hocisConvenienceMessage", true);
        } catch (Exception e) {

        }
        return currentStatus;
    }
    // Toggles the boolean setting stored under key and returns the new value
    private boolean setHandoverSettings(String key) {
        SharedPreferences settings = getActivity().getSharedPreferences("MCVoIPSettings",
                Context.MODE_PRIVATE);
        // Get the previous status
        boolean currentStatus = settings.getBoolean(key, !key.endsWith("hocisAutomatic"));

        ClientLog.v(LOG_TAG, "previous Status : " + currentStatus);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, !currentStatus);
        ClientLog.v(LOG_TAG, "Setting to " + !currentStatus);
        editor.apply();
        // Returns the value just written; apply updates the in-memory preferences at once and
        // writes them to disk in the background.
        return !currentStatus;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Declines every navigation item.
        return false;
    }

    private void prepareHandoverOptionMenu() {
        // Once the fragment is detached, the method returns here without logging.
        if (!isAdded()) {
            return;
        }
        ClientLog.v(LOG_TAG, "prepareHandoverOptionMenu -------");
    }
}
