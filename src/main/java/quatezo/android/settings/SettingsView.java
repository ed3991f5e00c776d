/*
 * Shows the app's settings screen as a list fragment and keeps most choices in the private
 * preferences file named by SETTINGS_PREFS, usually under keys prefixed with UserInfo.getSipUri().
 * displaySettingsPage builds a list of row titles, in which titles starting with "delimiter"
 * become section headers. It binds that list to an adapter whose getView reads each row's current
 * value. The click listener matches the tapped row's title text to decide whether to toggle a
 * flag, open a dialog or show a detail fragment. Static getters and setters let other code read
 * the same preference keys without an instance, and while the fragment is resumed a handler
 * redraws the rows every two seconds.
 */
package quatezo.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.AudioCodecs;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.SecurityCipherSuiteDetail;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactImportDialog;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.AndroidSystem;
import quatezo.android.util.GenericListener;
import quatezo.android.util.SliderUtilities;
import quatezo.android.util.Utilities;

/**
 * Extends ListFragment, so getListView supplies the list used throughout; the most recently
 * created instance is published in settingsViewInstance and cleared again in onDestroy.
 */
public class SettingsView extends ListFragment
{
    private static final String                   LOG_TAG                         = "SettingsView";
    /**
     * Tabs offered by the default-tab dialog. The list is rebuilt on every onCreateView, so its
     * order depends on whether the server reports the IM feature at that moment.
     */
    private static ArrayList<UserInfo.Tab>        allTabList;
    /**
     * Set in onActivityCreated and again in onResume, and cleared in onDestroy; outside code
     * reading it gets the latest live instance, or null before creation or after destruction.
     */
    public static SettingsView                    settingsViewInstance;
    /**
     * Name of the private preferences file that every setting in this class is read from and
     * written to.
     */
    public static final String                    SETTINGS_PREFS                  = "MCVoIPSettings";
    /**
     * Keys used in this class are stored as UserInfo.getSipUri() followed by the constant, so each
     * value is kept per that prefix. The exceptions are KEY_LOGGING, KEY_LOGGING_LEVEL,
     * KEY_LOGGING_TARGET and KEY_HOCIS_SETTINGS, which are stored as given and shared across
     * prefixes.
     */
    public static final String                    KEY_CALL_WAITING                = "callwaiting";
    public static final String                    KEY_VIBRATE                     = "vibrate";
    public static final String                    KEY_RINGTONE                    = "ringtone";
    public static final String                    KEY_RINGING                     = "ringing";
    public static final String                    KEY_VOIP_3G                     = "voipin3g";
    public static final String                    KEY_HOCIS                       = "hocis";
    public static final String                    KEY_CSTA                        = "csta";
    public static final String                    KEY_CONTROLLED_DEVICE           = "cstaDevice";
    public static final String                    KEY_HOCIS_MANUAL                = "hocisManual";
    public static final String                    KEY_HOCIS_AUTOMATIC             = "hocisAutomatic";
    public static final String                    KEY_SECURITY_ENCRYPTION         = "encryption";
    public static final String                    KEY_TLS_ACTIVE                  = "tlsActive";
    public static final String                    KEY_HOCIS_LED                   = "hocisLED";
    public static final String                    KEY_HOCIS_SOUND                 = "hocisSound";
    public static final String                    KEY_HOCIS_VOICE                 = "hocisVoice";
    public static final String                    KEY_HOCIS_CONVENIENCE_MESSAGE   = "hocisConvenienceMessage";
    public static final String                    KEY_HOCIS_SETTINGS              = "hocisSettings";
    public static final String                    KEY_INSTANT_MESSAGING           = "instantMessaging";
    public static final String                    KEY_LOGGING                     = "logging";
    public static final String                    KEY_LOGGING_LEVEL               = "loggingLevel";
    public static final String                    KEY_LOGGING_TARGET              = "loggingTarget";
    public static final String                    KEY_KEYPAD_TONES                = "keypadTones";
    public static final String                    KEY_SHOW_LOCAL_CALL_HISTORY     = "showLocalCallHistory";
    /**
     * Stored under KEY_LISTVIEW_TYPE; getListViewType falls back to LISTVIEWS_WITHLINE when
     * nothing is stored or the read fails.
     */
    public static final String                    KEY_LISTVIEW_TYPE               = "listviewtype";
    public static final String                    LISTVIEWS_WITHLINE              = "withline";
    public static final String                    LISTVIEWS_WITHOUTLINE           = "withoutline";
    public static final String                    CALLMODE_VOIP                   = "VOIP";
    public static final String                    CALLMODE_CALL_THROUGH           = "CALL_THROUGH";
    public static final String                    CALLMODE_CALLBACK               = "CALLBACK";
    public static final String                    CALLMODE_DIRECT_CALL            = "DIRECT_CALL";
    private static final String                   ACTIVE                          = "active";
    private static final String                   INACTIVE                        = "inactive";
    private static final String                   NOTALLOWED                      = "not allowed";

    /**
     * Maps the int stored under KEY_CONTROLLED_DEVICE to a display label; setDefaultSettingsValues
     * stores OFFICE_PHONE there.
     */
    public static class cstaContolledDevices
    {
        static final int OFFICE_PHONE = 0;
        
        /**
         * Returns the office phone label for OFFICE_PHONE and for every other value as well, so an
         * unexpected stored number still yields a readable label.
         */
        public static String getDeviceName(int iDeviceValue)
        {
            switch (iDeviceValue)
            {
                case OFFICE_PHONE:
                    return MobileClientApp.getInstance().getString(R.string.office_phone);
                default:
                    return MobileClientApp.getInstance().getString(R.string.office_phone);
            }
        }
    }
    
    public static boolean isCTIActive()
    {
        return true;
    }
    
    /**
     * Constants and label lookups for log output targets and levels; the ints stored under
     * KEY_LOGGING_TARGET and KEY_LOGGING_LEVEL use these values.
     */
    public static class Logging
    {
        /**
         * INVALID marks the cached loggingTarget as not yet read from preferences;
         * getLoggingTarget checks for it before reading.
         */
        public static final int INVALID = -1;
        public static final int FILE = 0;
        public static final int CONSOLE = 1;

        /**
         * Level values continue after the target values, so no target and level share a number;
         * getLoggingLevel's default of 3 is ERROR.
         */
        public static final int DEBUG = 2;
        public static final int ERROR = 3;
        public static final int INFO = 4;
        public static final int CUSTOM = 5;

        /**
         * Target choices in display order, FILE first.
         */
        static ArrayList<Integer> loggingTargetList =
                new ArrayList<Integer>(Arrays.asList(new Integer[] { FILE, CONSOLE }));
        /**
         * Level choices in display order (DEBUG, INFO, ERROR); setLoggingLevelList can swap in a
         * list that adds CUSTOM.
         */
        static ArrayList<Integer> loggingLevelList =
                new ArrayList<Integer>(Arrays.asList(new Integer[] { DEBUG, INFO, ERROR }));

        /**
         * Unknown targets fall back to the file label, so Logging.INVALID (-1) reads as file.
         */
        public static String getLoggingTargetString(int iLoggingTarget)
        {
            switch (iLoggingTarget)
            {
                case FILE:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_target_file);
                case CONSOLE:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_target_console);
                default:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_target_file);
            }
        }

        /**
         * CUSTOM returns the fixed English text "Custom" instead of a string resource; any other
         * unknown value, such as FILE (0) or CONSOLE (1), gets the info label.
         */
        public static String getLoggingLevelString(int iLoggingLevel)
        {
            switch (iLoggingLevel)
            {
                case DEBUG:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_level_debug);
                case INFO:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_level_info);
                case ERROR:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_level_error);
                case CUSTOM:
                    return "Custom";
                default:
                    return MobileClientApp.getInstance().getString(R.string.logging_settings_level_info);
            }
        }

        /**
         * Replaces loggingLevelList with a fresh list rather than editing it; with bPdl true the
         * list gains CUSTOM as a fourth choice. Any code still holding the old list sees it
         * emptied by clear().
         */
        public static void setLoggingLevelList(boolean bPdl)
        {
            loggingLevelList.clear();
            loggingLevelList = null;

            if (bPdl == true)
            {
                loggingLevelList = new ArrayList<Integer>(Arrays.asList(new Integer[] { DEBUG, INFO, ERROR, CUSTOM }));
            }
            else
            {
                loggingLevelList = new ArrayList<Integer>(Arrays.asList(new Integer[] { DEBUG, INFO, ERROR }));
            }
        }
    }

    /**
     * Row titles in display order, read by the adapter and by getView; displaySettingsPage clears
     * and refills it and then wraps it in a new adapter.
     */
    private ArrayList<String> settingsList                   = new ArrayList<String>();
    /**
     * Replaced on each displaySettingsPage call; the refresh runnable from onResume calls
     * notifyDataSetChanged on whichever adapter is current.
     */
    ArrayAdapter<String>      settingsArrayAdapter;
    /**
     * Holds the fallback-mode or video-quality dialog created most recently.
     */
    AlertDialog               settingsAlertDialog;
    private boolean           threadRunning;
    private ModuleManager     mModuleManager                 = null;
    private AppInterface      mIApp                          = null;
    private VoipInterface     mIVoip                         = null;
    public static boolean     bCallWaitingStatusChanged;
    /**
     * Flipped, not set, on each tap of the VoIP-over-mobile-data row, so an even number of taps
     * since onActivityCreated leaves it false; onActivityCreated resets it.
     */
    public static boolean     bVoipFor3GStatusChanged;
    public static boolean     bCSTAStatusChanged;
    /**
     * Changed only through setShowLocalLogsSettingsChanged; being static, it outlives this
     * fragment.
     */
    private static boolean    bShowLocalLogsSettingsChanged  = false;
    /**
     * Cache for getLoggingTarget; holds INVALID until the first read or the first setLoggingTarget
     * call.
     */
    private static int        loggingTarget                  = Logging.INVALID;
    /**
     * States shown by the calendar presence dialog, kept so that dialog's click handler can map
     * the chosen position back to a state.
     */
    private static ArrayList<RichPresenceState> presenceStatesList;
    /**
     * Theme values in the order the appearance dialog lists them; a chosen dialog position maps
     * back to a value through this list.
     */
    private static ArrayList<Integer> themeList = new ArrayList<>(Arrays.asList(UserInfo.THEME_LIGHT, UserInfo.THEME_DARK));
    private static ArrayList<String> listviewTypeList =
            new ArrayList<>(Arrays.asList(LISTVIEWS_WITHLINE, LISTVIEWS_WITHOUTLINE));
    /**
     * Index of the preselected or chosen entry, shared by the appearance, default-tab,
     * call-manager, calendar and list-type dialogs; each dialog sets it before showing, and its
     * handlers read it back.
     */
    private int checkedItem;
    /**
     * Created in onResume and released in onPause; it drives the two-second row refresh.
     */
    private Handler mHandler;

    /**
     * Cached results of isAutomaticHocisActive, isManualHocisActive and isHocisAvailable, also
     * readable directly by other code.
     */
    public static boolean     isAutomaticHocisActive         = false;
    public static boolean     isManualHocisActive            = false;
    public static boolean     isHocisAvailable               = false;
    /**
     * Position of the default tab when the default-tab dialog opened; OK compares against it so an
     * unchanged choice is not saved.
     */
    private   int             prevItem;

    /**
     * Inflates the layout and shows the title bar only when the arguments carry hasTitleBar=true.
     * It then sets the action bar title and rebuilds allTabList for the default-tab dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ClientLog.d(LOG_TAG, "onCreateView()");

        // Needed for this fragment to receive onOptionsItemSelected, which handles the home
        // button.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.settings, container, false);

        Bundle extras = getArguments();
        if (extras != null)
        {
            boolean hasTitleBar = extras.getBoolean("hasTitleBar", false);
            if (hasTitleBar)
            {
                view.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
            }
        }
        
        // Casts the host to AppCompatActivity; a host of any other type throws ClassCastException
        // here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.home_tab_settings);
        }
        
        // With IM the list is CHAT, RECENTS, FAVORITES, DIALER, FEATURES; without it the list is
        // FAVORITES, RECENTS, CONTACTS, DIALER, FEATURES. Only the first and third slots change,
        // and the list always has five entries.
        boolean isChatAvailable = ServerInfo.isServerFeatureAvailable("IM");
        allTabList = new ArrayList<>();
        allTabList.add(isChatAvailable ? UserInfo.Tab.CHAT : UserInfo.Tab.FAVORITES);
        allTabList.add(UserInfo.Tab.RECENTS);
        allTabList.add(isChatAvailable ? UserInfo.Tab.FAVORITES : UserInfo.Tab.CONTACTS);
        allTabList.add(UserInfo.Tab.DIALER);
        allTabList.add(UserInfo.Tab.FEATURES);
        return view;
    }

    /**
     * Publishes this instance, clears the change flags and fetches the module interfaces. mIApp
     * and mIVoip must be set before displaySettingsPage runs in onResume, because building rows
     * and handling clicks both call them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        ClientLog.d(LOG_TAG, "onActivityCreated()");

        // keep track of this instance
        settingsViewInstance = this;
        bCallWaitingStatusChanged = false;
        bVoipFor3GStatusChanged = false;
        bCSTAStatusChanged = false;
        
        mModuleManager = ModuleManager.getModuleManager();
        mIApp = mModuleManager.getAppInterface();
        mIVoip = mModuleManager.getVoipInterface();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ClientLog.i(LOG_TAG, "onResume");
        settingsViewInstance = this;
        ClientLog.v(LOG_TAG, "onResume: bCallWaitingStatusChanged:" + bCallWaitingStatusChanged);
        ClientLog.v(LOG_TAG, "onResume: bVoipFor3GStatusChanged:" + bVoipFor3GStatusChanged);
        // Dialer integration is refreshed only on API 23 and later; on older versions UserInfo
        // keeps whatever it already holds.
        if (Build.VERSION.SDK_INT >= 23)
        {
            UserInfo.setIntegratedWithAndroidDialer(AndroidSystem.isAppDefaultDialer());
        }
        // Rebuilds everything on each resume, so values changed in detail screens or in system
        // settings show up on return.
        displaySettingsPage();

        // A new Handler bound to the thread running onResume. onPause removes its callbacks, so
        // loops from earlier resumes do not pile up.
        mHandler = new Handler();
        Runnable listUpdateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ClientLog.v(LOG_TAG, "contact import poll");
                // Only redraws existing rows, so values such as contact import progress, battery
                // state and microphone level stay current. The title list itself is not rebuilt;
                // rows that appear or disappear with feature changes wait for the next
                // displaySettingsPage call.
                settingsArrayAdapter.notifyDataSetChanged();
                // Reposting from inside run keeps the loop going until onPause removes it.
                mHandler.postDelayed(this, 2000L);
            }
        };
        mHandler.postDelayed(listUpdateRunnable, 2000L);
    }

    @Override
    public void onPause()
    {
        // Stops the refresh loop. removeCallbacksAndMessages(null) drops every pending post on
        // this handler, and nulling the field lets onResume create a fresh one.
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Outside code reading settingsViewInstance gets null from here on.
        settingsViewInstance = null;
    }

    /**
     * Rebuilds the row titles from server features, device type and API level, installs a new
     * adapter and click listener, and then restores the scroll position. The list is disabled
     * while this runs and enabled at the end. Called from onResume and after any dialog, picker or
     * import changes a value, so row descriptions refresh.
     */
    public void displaySettingsPage()
    {
        // getListView needs the fragment's view to exist; a call before onCreateView or after the
        // view is destroyed throws IllegalStateException.
        final ListView listView = getListView();
        listView.setEnabled(false);
        
        // The VOIP feature gates both the handover row and the voice section below.
        boolean canDoVoIPorCallThrough = ServerInfo.isServerFeatureAvailable("VOIP");

        // build options; entries starting with "delimiter" are section headers
        settingsList.clear();
        
        // Handover needs VoIP, a non-empty handover number and a SIM slot, on a device that is
        // neither a deskphone nor in pure mobile communicator mode; if any condition fails, the
        // row is hidden.
        boolean handoverEnabled = canDoVoIPorCallThrough
                && !ServerInfo.getHandoverNumber().isEmpty()
                && mIApp.getSimSlotAvailability()
                && !AppUtility.isDeskphone()
                && !ServerInfo.isPureMobileCommunicator();
        boolean chatEnabled = ServerInfo.isServerFeatureAvailable("IM");
        // The header is added only when at least one of its rows follows, so no empty section
        // appears; the voice, contacts and Android sections below use the same pattern.
        if (handoverEnabled || chatEnabled)
        {
            // A header entry is the literal prefix "delimiter" followed by the upper-cased title.
            // getView strips the nine-character prefix, so "delimiterGENERAL" shows as "GENERAL".
            settingsList.add("delimiter" + getString(R.string.settings_general_delimiter).toUpperCase());
            if (handoverEnabled)
            {
                settingsList.add(getString(R.string.settings_handover));
            }
            if (chatEnabled)
            {
                settingsList.add(getString(R.string.instant_messaging));
            }
        }

        // The personalize section is added on every device, with the appearance, default tab and
        // keypad tone rows.
        settingsList.add("delimiter" + getString(R.string.settings_personalize).toUpperCase());
        settingsList.add(getString(R.string.settings_appearance));
        settingsList.add(getString(R.string.settings_defaulttab));
        settingsList.add(getString(R.string.settings_keypad_tone));

        // CTI alone is enough to show this section. In that case it still holds the ringing,
        // ringtone, microphone and codec rows next to the CSTA row.
        if (ServerInfo.isServerFeatureAvailable("CTI") || canDoVoIPorCallThrough)
        {
            settingsList.add("delimiter" + getString(R.string.settings_voip_delimiter).toUpperCase());

            if (ServerInfo.isServerFeatureAvailable("CTI"))
            {
                settingsList.add(getString(R.string.settings_csta_connection));
            }
            // Shown only with a SIM slot and while MobileClientApp.getDeskphone() reports not
            // available.
            if (mIApp.getSimSlotAvailability() && !MobileClientApp.getDeskphone().isAvailable())
            {
                settingsList.add(getString(R.string.settings_allow_voip_calls));
            }
            settingsList.add(getString(R.string.settings_ringing));
            settingsList.add(getString(R.string.settings_ringtone));
            if (!AppUtility.isDeskphone())
            {
                settingsList.add(getString(R.string.settings_vibrate));
            }
            settingsList.add(getString(R.string.settings_microphone_level));
            // Deskphones get one combined audio codec row; other devices get separate mobile and
            // Wi-Fi rows. The click handler opens the combined row's screen like the Wi-Fi one.
            if (AppUtility.isDeskphone())
            {
                settingsList.add(getString(R.string.settings_audio_codecs));
            }
            else
            {
                settingsList.add(getString(R.string.settings_mobile_audio_codecs));
                settingsList.add(getString(R.string.settings_wifi_audio_codecs));
            }
            if (ServerInfo.isServerFeatureAvailable("VIDEO"))
            {
                settingsList.add(getString(R.string.settings_video_codecs));
                settingsList.add(getString(R.string.settings_video_quality));
            }
        }
        // Fallback call modes are offered on every device except deskphones.
        if (!AppUtility.isDeskphone())
        {
            settingsList.add("delimiter" + getString(R.string.settings_fallbackcallmodes_delimiter).toUpperCase());
            settingsList.add(getString(R.string.settings_select_callmodes));
        }

        boolean isContactImportAvailable = mIApp.getSimSlotAvailability() && !AppUtility.isDeskphone();
        boolean isLdapAvailable = ServerInfo.hasLdap();
        if (isContactImportAvailable || isLdapAvailable)
        {
            settingsList.add("delimiter" + getString(R.string.home_tab_contacts).toUpperCase());
            if (isContactImportAvailable)
            {
                settingsList.add(getString(R.string.settings_android_import_contacts));
            }
            if (isLdapAvailable)
            {
                settingsList.add(getString(R.string.settings_ldap));
            }
        }

        // The battery row needs API 23. The call manager row needs API 26 and the mobile
        // communicator license, on a device that is neither a deskphone nor a tablet.
        boolean isBatteryAvailable = (Build.VERSION.SDK_INT >= 23);
        boolean isCallManagerAvailable =
                ServerInfo.getMobileCommunicatorLicenseAvailability()
                        && Build.VERSION.SDK_INT >= 26
                        && !AppUtility.isDeskphone()
                        && !AppUtility.isTablet();
        if (isBatteryAvailable || isCallManagerAvailable)
        {
            // This header uses the literal text "Android", upper-cased, instead of a string
            // resource.
            settingsList.add("delimiter" + "Android".toUpperCase());
            if (isBatteryAvailable)
            {
                settingsList.add(getString(R.string.settings_android_battery));
            }
            if (isCallManagerAvailable)
            {
                settingsList.add(getString(R.string.settings_android_callmanager));
            }
        }

        // Tablets get a section whose header is the bare prefix, so it shows an empty title. It
        // holds the screen lock row and, on deskphones, the calendar presence row.
        if (AppUtility.isTablet())
        {
            settingsList.add("delimiter");
            settingsList.add(getString(R.string.settings_screen_lock));
            if (AppUtility.isDeskphone())
            {
                settingsList.add(getString(R.string.settings_calendar_presence));
            }
        }

        // The support section with the logging row ends the list on every device.
        settingsList.add("delimiter" + getString(R.string.settings_support_delimiter).toUpperCase());
        settingsList.add(getString(R.string.settings_logging));

        // getView inflates a new row for each position instead of reusing convertView. Each redraw
        // therefore rereads stored values and attaches fresh listeners to fresh views.
        settingsArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.settingsrowlayout, settingsList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Rows are identified by their displayed title, so the comparisons below depend on
                // each title string being distinct in the current locale.
                String itemname = settingsList.get(position);
                View rowView;
                // Header rows use the section header layout and are made non-clickable; every
                // other row uses the settings row layout.
                if (itemname.contains("delimiter"))
                {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.contactsectionheader, parent, false);
                    // make sure the list item is not clickable anymore
                    rowView.setOnClickListener(null);
                    rowView.setOnLongClickListener(null);
                    rowView.setLongClickable(false);
                    TextView section_txt_view = (TextView) rowView.findViewById(R.id.list_item_section_text);
                    // Takes the text after the nine-character "delimiter" prefix; a bare
                    // "delimiter" yields an empty header.
                    section_txt_view
                            .setText(itemname.substring(9, itemname.length()));
                }
                else
                {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.settingsrowlayout, parent, false);

                    if (itemname != null)
                    {
                        // Each branch below decides which of the description (tv2), checkbox (cb)
                        // and switch (catt) are visible and what they show, according to the row's
                        // title.
                        TextView tv = (TextView) rowView.findViewById(R.id.settingsItem);
                        TextView tv2 = (TextView) rowView.findViewById(R.id.settingsDescription);
                        CheckBox cb = (CheckBox) rowView.findViewById(R.id.settingsRowStatusCheckbox);
                        SwitchCompat catt = (SwitchCompat) rowView.findViewById(R.id.ctistatusSwitch);

                        tv.setText(itemname);

                        // Call modes row: fixed description and no checkbox; tapping it opens the
                        // fallback mode dialog.
                        if (itemname.equals(getString(R.string.settings_select_callmodes)))
                        {
                            tv2.setText(getString(R.string.settings_select_callmodes_desc));
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_appearance)))
                        {
                            // Shows the current theme's name; an unknown theme value gives an
                            // empty description and an error log.
                            tv2.setText(getThemeDescription(UserInfo.getTheme()));
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_defaulttab)))
                        {
                            // Shows the label of the tab returned by UserInfo.getDefaultTab().
                            tv2.setText(getTabDescription(UserInfo.getDefaultTab()));
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_manage_callmodes)))
                        {
                            tv2.setText(getString(R.string.settings_manage_callmodes_desc));
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_allow_voip_calls)))
                        {
                            // VoIP-over-mobile-data row: the checkbox mirrors the stored flag,
                            // which is false when nothing is stored; a tap writes the inverse
                            // through setVoipfor3g.
                            tv2.setVisibility(View.GONE);
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                    SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo
                                    .getSipUri() + KEY_VOIP_3G, false);
                            ClientLog.v(LOG_TAG, "voip in mobile data CurrentStatus : " + bCurrentStatus);
                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        }
                        else if (itemname.equals(getString(R.string.settings_call_waiting)))
                        {
                            tv2.setText(getString(R.string.settings_call_waiting_desc));
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_CALL_WAITING, false);
                            ClientLog.v(LOG_TAG, "callwaiting CurrentStatus : " + bCurrentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        }
                        else if (itemname.equals(getString(R.string.settings_automatic_handover)))
                        {
                            
                            tv2.setHeight(0);
                            
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_HOCIS, false);
                            ClientLog.v(LOG_TAG, "hocis CurrentStatus : " + bCurrentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        }
                        else if (itemname.equals(getString(R.string.settings_microphone_level)))
                        {
                            // The stored level is in hundredths and is shown with two decimals, so
                            // 150 becomes "1.50 x" and 75 becomes "0.75 x". String.format uses the
                            // default locale here, so the decimal separator follows the device
                            // language.
                            tv2.setText(String.format("%.2f x", UserInfo.getMicrophoneLevel() / 100.0f));
                        }
                        else if (itemname.equals(getString(R.string.settings_audio_codecs)))
                        {
                            tv2.setHeight(0);    // don't show, just the title
                        }
                        else if (itemname.equals(getString(R.string.settings_mobile_audio_codecs)))
                        {
                            // Lists the codecs enabled for mobile networks, as formatted by
                            // Data.getCodecs().
                            tv2.setText(Data.getCodecs().getEnabledAsString(Codec.NetworkType.MOBILE));
                        }
                        else if (itemname.equals(getString(R.string.settings_wifi_audio_codecs)))
                        {
                            tv2.setText(Data.getCodecs().getEnabledAsString(Codec.NetworkType.WIFI));
                        }
                        else if (itemname.equals(getString(R.string.settings_video_codecs)))
                        {
                            tv2.setText(Data.getCodecs().getEnabledAsString(Codec.NetworkType.VIDEO));
                        }
                        else if (itemname.equals(getString(R.string.settings_video_quality)))
                        {
                            // Shows the stored video quality text, for example "640x480 (VGA)"
                            // after a choice in the video quality dialog.
                            tv2.setText(UserInfo.getVideoQuality());
                        }
                        else if (itemname.equals(getString(R.string.settings_run_in_background)))
                        {
                            tv2.setText(getString(R.string.settings_run_in_background_desc));
                            boolean bCurrentStatus = UserInfo.getRunInBackground();
                            ClientLog.v(LOG_TAG, "run in background CurrentStatus : " + bCurrentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        }
                        else if (itemname.equals(getString(R.string.settings_android_dialer)))
                        {
                            tv2.setText(getString(R.string.settings_android_dialer_desc));
                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(UserInfo.isIntegratedWithAndroidDialer());
                            
                            ClientLog.e(LOG_TAG, "isIntegrated disabled for Google Play Policy");
                        }
                        else if (itemname.equals(getString(R.string.settings_android_import_contacts)))
                        {
                            // Contact import row: the description comes from
                            // updateContactImportValues, and the refresh loop redraws it every two
                            // seconds. A switch replaces the checkbox.
                            updateContactImportValues(tv2);
                            cb.setVisibility(View.GONE);
                            catt.setVisibility(View.VISIBLE);
                            // setChecked runs before the listener is attached, so restoring the
                            // state while drawing does not start an import or a delete.
                            catt.setChecked(UserInfo.isContactImport());
                            // Saves the new flag before asking for contacts permission. The sync
                            // or delete thread starts only in onPermissionGranted, so without
                            // permission the flag stays changed but no thread starts.
                            catt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                                {
                                    ClientLog.d(LOG_TAG, "start/stop contacat import: isChecked=" + isChecked);
                                    UserInfo.setContactImport(isChecked);
                                    UserInfo.makePersistant();
                                    
                                    Permissions.ResultListener l = new Permissions.ResultListener()
                                    {
                                        @Override
                                        public void onPermissionGranted(String[] permissions)
                                        {
                                            if (isChecked)
                                            {
                                                ContactImportDialog.getInstance().startSyncThread();
                                            }
                                            else
                                            {
                                                ContactImportDialog.getInstance().startDeleteThread();
                                            }
                                        }
                                    };
                                    Permissions.requestContacts(getActivity(), l);
                                }
                            });
                        }
                        else if (itemname.equals(getString(R.string.settings_android_battery)))
                        {
                            // Builds "<battery label>: <on or off>" from string resources, based
                            // on whether battery optimisation is currently on.
                            boolean batteryOptimizationOn = Utilities.isBatteryOptimizationOn();
                            String strPower = String.format("%s: %s", getString(R.string.settings_android_battery_value), getString(batteryOptimizationOn ? R.string.feature_on : R.string.feature_off));

                            tv2.setVisibility(View.VISIBLE);
                            tv2.setText(strPower);
                        }
                        else if (itemname.equals(getString(R.string.settings_android_callmanager)))
                        {
                            // Shows which call handling mode is chosen; displayCallmanager changes
                            // it.
                            tv2.setVisibility(View.VISIBLE);
                            tv2.setText(UserInfo.useCallManager()
                                    ? R.string.settings_android_callmanager_android
                                    : R.string.settings_android_callmanager_manual);
                        }
                        else if (itemname.equals(getString(R.string.settings_csta_connection)))
                        {
                            // CSTA row: the stored flag, default true, is read for the log only.
                            // The description and checkbox are hidden, and a tap opens
                            // CTISettings.
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_CSTA, true);
                            ClientLog.v(LOG_TAG, "CSTA CurrentStatus : " + bCurrentStatus);

                            tv2.setVisibility(View.GONE);
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_logging)))
                        {
                            // Logging row: a switch bound to the unprefixed KEY_LOGGING flag, with
                            // the description and checkbox hidden.
                            boolean bCurrentStatus = getLoggingStatus();
                            ClientLog.v(LOG_TAG, "Logging CurrentStatus : " + bCurrentStatus);

                            tv2.setVisibility(View.GONE);
                            cb.setVisibility(View.GONE);
                            catt.setVisibility(View.VISIBLE);
                            // Checked before the listener is attached, so restoring the state does
                            // not fire it.
                            catt.setChecked(bCurrentStatus);
                            catt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    // Writes the inverse of the stored flag rather than isChecked;
                                    // because the switch was set from that flag when the row was
                                    // drawn, the two normally agree.
                                    ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
                                    boolean status = getLoggingStatus();
                                    
                                    ClientLog.v(LOG_TAG, "Logging previous Status : " + status);
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = sharedPreferences.edit();
                                    edit.putBoolean(KEY_LOGGING, !status);
                                    edit.apply();

                                    // When logging was off and is now being turned on, existing
                                    // logs are deleted first. The log configuration is then
                                    // reapplied in both directions.
                                    if (status == false)
                                    {
                                        MobileClientApp.getInstance().deleteLogs();
                                    }

                                    ModuleManager.getModuleManager().getAppInterface().applyLogConfiguration();
                                }
                            });
                        }
                        else if (itemname.equals(getString(R.string.settings_ringing)))
                        {
                            // The ringing, vibrate and keypad tone rows each show a checkbox
                            // mirroring a stored flag that defaults to true, with the description
                            // collapsed to zero height.
                            tv2.setHeight(0);
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_RINGING, true);
                            ClientLog.v(LOG_TAG, "RINGING CurrentStatus : " + bCurrentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        }
                        else if (itemname.equals(getString(R.string.settings_vibrate)))
                        {
                            tv2.setHeight(0);
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_VIBRATE, true);
                            ClientLog.v(LOG_TAG, "VIBRATE CurrentStatus : " + bCurrentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        }
                        else if (itemname.equals(getString(R.string.settings_keypad_tone)))
                        {
                            tv2.setHeight(0);
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean currentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_KEYPAD_TONES, true);
                            ClientLog.v(LOG_TAG, "KEYPAD TONES Current status : " + currentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(currentStatus);
                        }
                        else if (itemname.equals(getString((R.string.settings_ringtone))))
                        {
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            // An empty stored URI means no tone has been chosen yet, so the system
                            // default ringtone is used for the description.
                            String currentUri = sharedPreferences.getString(UserInfo.getSipUri() + KEY_RINGTONE, "");

                            Uri toneUri = currentUri.equals("")
                                    ? RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE)
                                    : Uri.parse(currentUri);

                            // getRingtone returns null when the URI cannot be resolved; the
                            // description then stays at the unknown ringtone label.
                            Ringtone currentTone = RingtoneManager.getRingtone(getActivity(), toneUri);
                            String strTone = getString(R.string.settings_unknown_ringtone);
                            
                            if (currentTone != null)
                            {
                                strTone = currentTone.getTitle(getActivity());
                            }

                            tv2.setText(strTone);
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_screen_lock)))
                        {
                            tv2.setText(getString(R.string.settings_screen_lock_desc));
                            // The checkbox shows the disabled state, so checked means the screen
                            // lock is off.
                            boolean disabled = UserInfo.isScreenLockDisabled();

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(disabled);
                        }
                        else if (itemname.equals(getString(R.string.settings_calendar_presence)))
                        {
                            // Shows "-" when calendar presence is off, or when the stored activity
                            // has no matching state; the second case also logs an error.
                            String description = "-";

                            if (UserInfo.isCalendarEventPresence())
                            {
                                RichPresenceState richPresenceState = Data
                                        .getRichPresenceState(UserInfo.getCalendarEventPresenceActivity());
                                if (richPresenceState != null)
                                {
                                    description = richPresenceState.getDescription();
                                }
                                else
                                {
                                    ClientLog.e(LOG_TAG, "unknown presence state for calendar events: "
                                            + UserInfo.getCalendarEventPresenceActivity());
                                }
                            }
                            tv2.setText(description);
                        }
                        else if (itemname.equals(getString(R.string.settings_handover)))
                        {
                            // Handover row: a switch bound to getHandoverSettingsStatus, which
                            // reads false on devices without GSM capability.
                            boolean bCurrentStatus = getHandoverSettingsStatus();
                            ClientLog.v(LOG_TAG, "Handover CurrentStatus : " + bCurrentStatus);

                            tv2.setHeight(0);
                            cb.setVisibility(View.GONE);
                            catt.setVisibility(View.VISIBLE);
                            catt.setChecked(bCurrentStatus);
                            catt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    ClientLog.d(LOG_TAG, "isChecked: " + isChecked);
                                    // Same inversion as the logging switch: the stored master flag
                                    // is flipped, and then mIVoip.initHOCIS receives the new
                                    // state.
                                    boolean status = getHandoverSettingsStatus();
                                    
                                    ClientLog.v(LOG_TAG, "Handover previous Status : " + status);
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = sharedPreferences.edit();
                                    edit.putBoolean(KEY_HOCIS_SETTINGS, !status);
                                    edit.apply();
                                    
                                    mIVoip.initHOCIS(!status);
                                }
                            });
                        }
                        else if (itemname.equals(getString(R.string.instant_messaging)))
                        {
                            // IM row: shows AppUtility.getChatStatusDescription() as its
                            // description; tapping it opens InstantMessagingSettings.
                            boolean enabled = UserInfo.isIMEnabled();
                            ClientLog.v(LOG_TAG, "IM CurrentStatus : " + enabled);

                            cb.setVisibility(View.GONE);
                            catt.setVisibility(View.GONE);
                            catt.setChecked(enabled);
                            tv2.setText(AppUtility.getChatStatusDescription());
                            catt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                {
                                    ClientLog.d(LOG_TAG, "start/stop ChatService: isChecked=" + isChecked);
                                    UserInfo.setIMEnabled(isChecked);
                                    UserInfo.makePersistant();
                                    
                                    if (isChecked)
                                    {
                                        MobileClientApp.startChatService();
                                    }
                                    else
                                    {
                                        MobileClientApp.stopChatService();
                                    }
                                }
                            });
                        }
                        else if (itemname.equals(getString(R.string.settings_ldap)))
                        {
                            // LDAP row: the description shows host and port from
                            // ServerInfo.getLdapServerInfo(), so host h on port 389 reads "Server:
                            // h:389". The checkbox shows the current LDAP flag.
                            boolean bCurrentStatus = UserInfo.isLdapEnabled();
                            ClientLog.v(LOG_TAG, "LDAP CurrentStatus : " + bCurrentStatus);
                            ServerInfo.LdapServerInfo ldapServerInfo = ServerInfo.getLdapServerInfo();
                            tv2.setText("Server: " + ldapServerInfo.host + ":" + ldapServerInfo.port);
                            rowView.setEnabled(true);
                            cb.setChecked(bCurrentStatus);
                            cb.setVisibility(View.VISIBLE);
                            cb.setEnabled(true);
                            // Attached after setChecked, so drawing the row does not fire it. A
                            // row tap also flips the flag and calls cb.setChecked, which fires
                            // this listener and persists the change.
                            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                                {
                                    ClientLog.d(LOG_TAG, "enable/disable LDAP " + isChecked);
                                    UserInfo.setLdapEnabled(isChecked);
                                    UserInfo.makePersistant();
                                }
                            });
                        }
                        else if (itemname.equals(getString(R.string.settings_encryption)))
                        {
                            tv2.setHeight(0);
                            
                            if (getEncryptionStatus())
                            {
                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                                        SETTINGS_PREFS, Context.MODE_PRIVATE);
                                boolean bCurrentStatus = sharedPreferences.getBoolean(
                                        UserInfo.getSipUri() + KEY_SECURITY_ENCRYPTION, true);
                                ClientLog.v(LOG_TAG, "Encryption CurrentStatus : " + bCurrentStatus);

                                cb.setVisibility(View.VISIBLE);
                                cb.setChecked(bCurrentStatus);

                                cb.setEnabled(true);
                                rowView.setEnabled(true);
                            }
                            else
                            {
                                cb.setEnabled(false);
                                rowView.setEnabled(false);

                                int colorGrey = ContextCompat.getColor(MobileClientApp.getInstance(), R.color.grey);
                                tv.setTextColor(colorGrey);
                            }

                        }
                        else if (itemname.equals(getString(R.string.settings_cipher_suites)))
                        {
                            tv2.setHeight(0);
                            cb.setVisibility(View.GONE);
                        }
                        else if (itemname.equals(getString(R.string.settings_presence)))
                        {
                            tv2.setHeight(0);
                            ClientLog.v(LOG_TAG, "Rich presenceFragment CurrentStatus : " + UserInfo.showUserPresence());

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(UserInfo.showUserPresence());

                        }
                        else if (itemname.equals(getString(R.string.settings_user_picture)))
                        {
                            tv2.setHeight(0);
                            ClientLog.v(LOG_TAG, "User picture CurrentStatus : " + UserInfo.showUserPictures());

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(UserInfo.showUserPictures());

                        }
                        else if (itemname.equals(getString(R.string.settings_show_local_call_history)))
                        {
                            tv2.setText(getString(R.string.settings_show_local_call_history_desc));
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_SHOW_LOCAL_CALL_HISTORY, false);
                            ClientLog.v(LOG_TAG, "Show local call history CurrentStatus : " + bCurrentStatus);

                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(bCurrentStatus);
                        } 
                        else if (itemname.equals(getString(R.string.settings_listviews)))
                        {
                            String type = getListViewType();
                            tv2.setText(getListViewTypeString(type));
                            cb.setVisibility(View.GONE);
                        }
                    }
                }
                return (rowView);
            }
        };

        // Setting a new adapter resets the scroll position, so the previously saved first-visible
        // index is restored right after.
        listView.setAdapter(settingsArrayAdapter);
        autoScrollToPreviousIndex();
        listView.setEnabled(true);
        // A new listener replaces the old one on each rebuild; it dispatches on the tapped row's
        // title text.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                // Remembers the first visible row so the next rebuild, which any dialog here may
                // trigger, returns to the same place.
                previousListViewIndex = getListView().getFirstVisiblePosition();
                
                TextView tv = (TextView) view.findViewById(R.id.settingsItem);
                String itemname = "";
                // If the tapped row has no settingsItem view, itemname stays empty and none of the
                // branches below matches.
                if (tv != null)
                {
                    itemname = tv.getText().toString();
                }
                CheckBox cb = (CheckBox) view.findViewById(R.id.settingsRowStatusCheckbox);

                if (itemname.equals(getString(R.string.settings_select_callmodes)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick call Modes");
                    displayFallbackCallModes();
                }
                else if (itemname.equals(getString(R.string.settings_manage_callmodes)))
                {
                    // nothing to do
                }
                else if (itemname.equals(getString(R.string.settings_allow_voip_calls)))
                {
                    // Reads the current flag (default false), stores its inverse and mirrors it on
                    // the checkbox, then flips the change flag. handleVoipFor3GSettingChange runs
                    // after the apply, so an in-process read already sees the new value.
                    ClientLog.v(LOG_TAG, "onItemClick settings_allow_voip_calls");
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS,Context.MODE_PRIVATE);
                    boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_VOIP_3G, false);
                    ClientLog.v(LOG_TAG, "voip in mobile data previous Status : " + bCurrentStatus);
                    setVoipfor3g(!bCurrentStatus);
                    cb.setChecked(!bCurrentStatus);
                    bVoipFor3GStatusChanged = !bVoipFor3GStatusChanged;
                    mIApp.handleVoipFor3GSettingChange();
                }
                else if (itemname.equals(getString(R.string.settings_call_waiting)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_call_waiting");
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                    boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_CALL_WAITING,
                            false);
                    ClientLog.v(LOG_TAG, "callwaiting previous Status : " + bCurrentStatus);

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean(UserInfo.getSipUri() + KEY_CALL_WAITING, !bCurrentStatus);
                    ClientLog.e(LOG_TAG, "Setting Call waiting to " + !bCurrentStatus);
                    edit.apply();

                    cb.setChecked(!bCurrentStatus);
                    bCallWaitingStatusChanged = !bCallWaitingStatusChanged;
                    handleWaitingSettingChange();
                } 
                else if (itemname.equals(getString(R.string.settings_automatic_handover)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_hocis");
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                    boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_HOCIS, false);
                    ClientLog.v(LOG_TAG, "hocis previous Status : " + bCurrentStatus);

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean(UserInfo.getSipUri() + KEY_HOCIS, !bCurrentStatus);
                    ClientLog.e(LOG_TAG, "Setting hocis to " + !bCurrentStatus);
                    edit.apply();

                    cb.setChecked(!bCurrentStatus);
                    isAutomaticHocisActive = !isAutomaticHocisActive;
                }
                else if (itemname.equals(getString(R.string.settings_mobile_audio_codecs)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_mobile_audio_codecs");
                    // The codec screens share AudioCodecs, and connectionType ("mobile", "wifi" or
                    // "video") tells it which list to edit. On tablets it opens in the detail pane
                    // with parent, index, backStack and hasTitleBar. On phones it replaces
                    // R.id.drawerItem and is added to the back stack, so Back returns here.
                    Bundle bundle = new Bundle();
                    bundle.putString("connectionType", "mobile");
                    AudioCodecs audioCodecs = new AudioCodecs();
                    if (AppUtility.isTablet())
                    {
                        bundle.putString("parent", "LOG_SETTINGS");
                        bundle.putInt("index", position);
                        bundle.putBoolean("backStack", true);
                        bundle.putBoolean("hasTitleBar", true);
                        audioCodecs.setArguments(bundle);
                        ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(audioCodecs);
                    }
                    else
                    {
                        audioCodecs.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, audioCodecs).addToBackStack(null).commit();
                    }                }
                else if (itemname.equals(getString(R.string.settings_wifi_audio_codecs)) ||
                         itemname.equals(getString(R.string.settings_audio_codecs)))
                {
                    // The deskphone's single audio codec row opens the same Wi-Fi list as the
                    // Wi-Fi row.
                    ClientLog.v(LOG_TAG, "onItemClick settings_wifi_audio_codecs");
                    Bundle bundle = new Bundle();
                    bundle.putString("connectionType", "wifi");
                    AudioCodecs audioCodecs = new AudioCodecs();
                    if (AppUtility.isTablet())
                    {
                        bundle.putString("parent", "LOG_SETTINGS");
                        bundle.putInt("index", position);
                        bundle.putBoolean("backStack", true);
                        bundle.putBoolean("hasTitleBar", true);
                        audioCodecs.setArguments(bundle);
                        ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(audioCodecs);
                    }
                    else
                    {
                        audioCodecs.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, audioCodecs).addToBackStack(null).commit();
                    }               
                }
                else if (itemname.equals(getString(R.string.settings_video_codecs)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_video_codecs");
                    Bundle bundle = new Bundle();
                    bundle.putString("connectionType", "video");
                    AudioCodecs audioCodecs = new AudioCodecs();
                    if (AppUtility.isTablet())
                    {
                        bundle.putString("parent", "LOG_SETTINGS");
                        bundle.putInt("index", position);
                        bundle.putBoolean("backStack", true);
                        bundle.putBoolean("hasTitleBar", true);
                        audioCodecs.setArguments(bundle);
                        ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(audioCodecs);
                    }
                    else
                    {
                        audioCodecs.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, audioCodecs).addToBackStack(null).commit();
                    }
                }
                else if (itemname.equals(getString(R.string.settings_video_quality)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_video_quality");
                    displayVideoQualitySelection();
                }
                else if (itemname.equals(getString(R.string.settings_run_in_background)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_run_in_background");
                    boolean bCurrentStatus = UserInfo.getRunInBackground();
                    ClientLog.v(LOG_TAG, "run_in_background previous Status : " + bCurrentStatus);

                    UserInfo.setRunInBackground(!bCurrentStatus);
                    ClientLog.e(LOG_TAG, "Setting run_in_background to " + !bCurrentStatus);
                    UserInfo.makePersistant();

                    cb.setChecked(!bCurrentStatus);
                }
                else if (itemname.equals(getString(R.string.settings_android_dialer)))
                {
                    // nothing to do
                }
                else if (itemname.equals(getString(R.string.settings_android_import_contacts)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick: open contact import dialog");
                    Permissions.ResultListener l = new Permissions.ResultListener()
                    {
                        @Override
                        public void onPermissionGranted(String[] permissions)
                        {
                            // Opens the import dialog only after contacts permission is granted;
                            // ImportCompleteListener.invoke rebuilds this page.
                            ContactImportDialog.getInstance().showWithListener(getActivity(), new ImportCompleteListener());
                        }
                    };
                    Permissions.requestContacts(getActivity(), l);
                }
                else if (itemname.equals(getString(R.string.settings_android_battery)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick: open battery settings");
                    showBatteryDialog(getActivity());
                }
                else if (itemname.equals(getString(R.string.settings_android_callmanager)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_callmanager");
                    displayCallmanager();
                }
                else if (itemname.equals(getString(R.string.settings_appearance)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_appearance");
                    displayDialerTheme();
                }
                else if (itemname.equals(getString(R.string.settings_defaulttab)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_defaulttab");
                    displayStartupView();
                }
                else if (itemname.equals(getString(R.string.settings_microphone_level)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_microphone_level");
                    displayMicrophoneLevel();
                }
                else if (itemname.equals(getString(R.string.settings_csta_connection)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_csta_connection");
                    // CTISettings replaces R.id.drawerItem on tablets as well, unlike the codec,
                    // logging, handover and IM screens.
                    CTISettings s = new CTISettings();
                    getFragmentManager().beginTransaction().replace(R.id.drawerItem, s).addToBackStack(null).commit();
                }
                else if (itemname.equals(getString(R.string.settings_screen_lock)))
                {
                    // Inverts the stored flag, so a checked box means the lock is disabled;
                    // setScreenLock then applies the new state to the main activity at once.
                    boolean disabled = !UserInfo.isScreenLockDisabled();
                    cb.setChecked(disabled);

                    UserInfo.setScreenLockDisabled(disabled);
                    UserInfo.makePersistant();
                    
                    MobileClientApp.sMainActivity.setScreenLock();
                }
                else if (itemname.equals(getString(R.string.settings_calendar_presence)))
                {
                    // Calendar access is requested first, and the presence chooser opens only from
                    // onPermissionGranted.
                    Permissions.ResultListener l = new Permissions.ResultListener()
                    {
                        @Override
                        public void onPermissionGranted(String[] permissions)
                        {
                            displayCalendarPresence();
                        }
                    };
                    Permissions.requestCalendar(getActivity(), l);
                }
                else if (itemname.equals(getString(R.string.settings_logging))) 
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_logging");
                    // Tablets show LoggingSettings in the detail pane with parent "LOG_SETTINGS".
                    // Phones replace the drawer content and pass no arguments.
                    LoggingSettings logSettings = new LoggingSettings();
                    if (AppUtility.isTablet())
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("parent", "LOG_SETTINGS");
                        bundle.putInt("index", position);
                        bundle.putBoolean("backStack", true);
                        bundle.putBoolean("hasTitleBar", true);
                        logSettings.setArguments(bundle);
                        ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(logSettings);
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, logSettings).addToBackStack(null).commit();
                    }               

                }
                else if (itemname.equals(getString(R.string.settings_ringing)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_ringing");
                    // The default true matches getView, so an unset flag shows as checked and the
                    // first tap stores false.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                    boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_RINGING,
                            true);
                    ClientLog.v(LOG_TAG, "ringing previous Status : " + bCurrentStatus);

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean(UserInfo.getSipUri() + KEY_RINGING, !bCurrentStatus);
                    edit.apply();
                    cb.setChecked(!bCurrentStatus);
                } 
                else if (itemname.equals(getString(R.string.settings_ldap)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick LDAP");
                    // Flips the LDAP flag without persisting here; cb.setChecked then fires the
                    // checkbox listener from getView, which sets the flag again and persists it.
                    boolean bCurrentStatus = !UserInfo.isLdapEnabled();
                    UserInfo.setLdapEnabled(bCurrentStatus);
                    cb.setChecked(bCurrentStatus);
                }
                else if (itemname.equals(getString(R.string.settings_vibrate)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_vibrate");
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                    boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_VIBRATE,
                            true);
                    ClientLog.v(LOG_TAG, "vibrate previous Status : " + bCurrentStatus);

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean(UserInfo.getSipUri() + KEY_VIBRATE, !bCurrentStatus);
                    edit.apply();
                    cb.setChecked(!bCurrentStatus);
                }
                else if (itemname.equals(getString(R.string.settings_keypad_tone))) 
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_keypad_tone");
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                    boolean currentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_KEYPAD_TONES, true);
                    ClientLog.v(LOG_TAG, "keypad tone previous Status : " + currentStatus);

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean(UserInfo.getSipUri() + KEY_KEYPAD_TONES, !currentStatus);
                    edit.apply();
                    cb.setChecked(!currentStatus);
                }
                else if (itemname.equals(getString((R.string.settings_ringtone))))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_ringtone");
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                            SETTINGS_PREFS, Context.MODE_PRIVATE);
                    String currentUri = sharedPreferences.getString(UserInfo.getSipUri() + KEY_RINGTONE,
                            "");
                    ClientLog.v(LOG_TAG, "bCurrentUri:" + currentUri);

                    // Opens the system ringtone picker preset to the stored tone, or to the
                    // default ringtone when nothing is stored; the silent entry is hidden.
                    // setSelectedRingtone is the method here that stores a picked URI.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    if (currentUri.equals(""))
                    {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE));
                    }
                    else
                    {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri));
                    }

                    // Started through the activity, not the fragment, so the result arrives in the
                    // activity's onActivityResult under request code 444.
                    getActivity().startActivityForResult(intent, 444);

                }
                else if (itemname.equals(getString(R.string.settings_handover)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_handover");

                    // HandoverSettings follows the same tablet-pane or phone-drawer split as the
                    // logging screen.
                    HandoverSettings s = new HandoverSettings();
                    if (AppUtility.isTablet())
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("parent", "LOG_SETTINGS");
                        bundle.putInt("index", position);
                        bundle.putBoolean("backStack", true);
                        bundle.putBoolean("hasTitleBar", true);
                        s.setArguments(bundle);
                        ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(s);
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, s).addToBackStack(null).commit();
                    }                     
                }
                else if (itemname.equals(getString(R.string.instant_messaging)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick IM");
                    InstantMessagingSettings s = new InstantMessagingSettings();
                    if (AppUtility.isTablet())
                    {
                        Bundle bundle = new Bundle();
                        // The IM screen passes parent "SETTINGS" instead of the "LOG_SETTINGS"
                        // used by the other detail screens.
                        bundle.putString("parent", "SETTINGS");
                        bundle.putInt("index", position);
                        bundle.putBoolean("backStack", true);
                        bundle.putBoolean("hasTitleBar", true);
                        s.setArguments(bundle);
                        ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(s);
                    }
                    else
                    {
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, s).addToBackStack(null).commit();
                    }                    
                }
                else if (itemname.equals(getString(R.string.settings_encryption)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_encryption");
                    boolean bActive = getEncryptionStatus();

                    if (bActive)
                    {
                        boolean isCallRunning = mIVoip.isCallActive();
                        
                        if (isCallRunning)
                        {
                            ClientLog.v(LOG_TAG, "onItemClick settings_encryption : Feature Disabled");
                        }
                        else
                        {
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_SECURITY_ENCRYPTION, true);
                            ClientLog.v(LOG_TAG, "encryption previous Status : " + bCurrentStatus);

                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putBoolean(UserInfo.getSipUri() + KEY_SECURITY_ENCRYPTION, !bCurrentStatus);
                            edit.apply();
                            cb.setChecked(!bCurrentStatus);

                            mIApp.enableEncription(!bCurrentStatus);
                        }
                    }
                    else
                    {
                        ClientLog.v(LOG_TAG, "onItemClick settings_encryption : Feature Disabled");
                    }
                }
                else if (itemname.equals(getString(R.string.settings_cipher_suites)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_cipher_suites");
                    
                    // only allow changing the cipher suites if no call is running
                    boolean isCallRunning = mIVoip.isCallActive();
                    
                    if (isCallRunning)
                    {
                        ClientLog.v(LOG_TAG, "onItemClick settings_cipher_suites : Feature Disabled");
                    }
                    else
                    {
                        SecurityCipherSuiteDetail details = new SecurityCipherSuiteDetail();
                        getFragmentManager().beginTransaction().replace(R.id.drawerItem, details).addToBackStack(null).commit();
                    }
                }
                else if (itemname.equals(getString(R.string.settings_presence)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_presence");
                    boolean newStatus = !UserInfo.showUserPresence();
                    UserInfo.setShowUserPresence(newStatus);
                    UserInfo.makePersistant();
                    
                    cb.setChecked(newStatus);
                    ClientLog.v(LOG_TAG, "settings_presence new status=" + newStatus);
                    
                    if (newStatus && isPresenceAvailable() && MobileClientApp.getAppStateMachine().isAttached())
                    {
                        MobileClientApp.sPalService.palQueryGroupPresence(new PalServiceListener());
                    }
                }
                else if (itemname.equals(getString(R.string.settings_user_picture)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_user_picture");
                    boolean newStatus = !UserInfo.showUserPictures();
                    UserInfo.setShowUserPictures(newStatus);
                    UserInfo.makePersistant();
                    cb.setChecked(newStatus);
                    
                    ClientLog.v(LOG_TAG, "settings_user_picture new status : " + newStatus);
                }
                else if (itemname.equals(getString(R.string.settings_show_local_call_history)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick show_local_call_history");
                    
                    Permissions.ResultListener listener = new Permissions.ResultListener()
                    {
                        final CheckBox checkBox = cb;
                        
                        @Override
                        public void onPermissionGranted(String[] permissions)
                        {

                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                            boolean status = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_SHOW_LOCAL_CALL_HISTORY, false);
                            ClientLog.v(LOG_TAG, "settings_show_local_call_history previous Status : " + status);
                            
                            setShowLocalCallHistoryStatus(!status);

                            checkBox.setChecked(!status);
                            
                            setShowLocalLogsSettingsChanged(true);
                        }
                    };
                    
                    Permissions.requestCallLogs(getActivity(), listener);
                }
                else if (itemname.equals(getString(R.string.settings_listviews)))
                {
                    ClientLog.v(LOG_TAG, "onItemClick settings_listviews");
                    displayListviewType();
                }
            }
        });
    }

    /**
     * Lets the user pick fallback call modes in a multi-choice dialog. Modes are added in the
     * order VoIP (1), call-through (3), callback (2), direct call (4), each only when available.
     * The first listed mode is forced checked, and Done stores the keys of the checked entries.
     * Any exception while building the dialog is logged, and nothing is shown.
     */
    protected void displayFallbackCallModes()
    {
        try
        {
            AlertDialog.Builder builderFallBack = new AlertDialog.Builder(getActivity());

            builderFallBack.setTitle(R.string.settings_selectmode_title);

            // LinkedHashMap keeps insertion order, so dialog positions match the order in which
            // the entries are walked again when saving.
            final Map<Integer, String> callModes = new LinkedHashMap<Integer, String>();

            if (ServerInfo.isServerFeatureAvailable("VOIP"))
            {
                callModes.put(1, MobileClientApp.getInstance().getResources()
                        .getString(R.string.voip));
            }

            if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
            {
                callModes.put(3, MobileClientApp.getInstance()
                        .getResources().getString(R.string.call_through));
            }

            if (ServerInfo.isServerFeatureAvailable("CALL_BACK"))
            {
                callModes.put(2,
                        MobileClientApp.getInstance().getResources().getString(R.string.callmode_callback));
            }

            if (ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability())
            {
                callModes.put(4,
                        MobileClientApp.getInstance().getResources().getString(R.string.direct_call));
            }

            final CharSequence[] callmodeList = new CharSequence[callModes.size()];
            final boolean[] checkedItems = new boolean[callModes.size()];

            int i = 0;
            for (Map.Entry<Integer, String> callModeEntry : callModes.entrySet())
            {
                callmodeList[i] = callModeEntry.getValue();
                // Example: with VoIP and callback available and no SIM slot, the list is [VoIP,
                // callback] and checkedItems is [true, isFallbackActive(2)].
                checkedItems[i] = (i != 0) ? UserInfo.isFallbackActive(callModeEntry.getKey()) : true;
                i++;
            }

            // Each tap is recorded in checkedItems, the same array the Done handler reads.
            builderFallBack.setMultiChoiceItems(callmodeList, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    ClientLog.v(LOG_TAG, "Check onClick : which:" + which + "\nisChecked:" + isChecked);
                    checkedItems[which] = isChecked;
                    // Re-checks position 0 both in the array and in the dialog's list view, so the
                    // first mode stays selected after a tap.
                    if (which == 0)
                    {
                        checkedItems[which] = true;
                        ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                    }
                }
            });
            builderFallBack.setPositiveButton(getString(R.string.settings_done), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ClientLog.v(LOG_TAG, "Fallback selection done");
                    // Walks the map in the same order used when building, so index i still refers
                    // to the same mode. For example, [true, false, true] over keys 1, 3, 2 stores
                    // [1, 2].
                    int i = 0;
                    ArrayList<Integer> fallbackListToStore = new ArrayList<Integer>();

                    for (Map.Entry<Integer, String> callModeEntry : callModes.entrySet())
                    {
                        if (checkedItems[i])
                        {
                            fallbackListToStore.add(callModeEntry.getKey());
                        }
                        i++;
                    }

                    // Only Done saves; Cancel and Back leave the stored modes unchanged.
                    UserInfo.setFallbackModes(fallbackListToStore);
                    UserInfo.makePersistant();
                }
            });
            builderFallBack.setNegativeButton(getString(R.string.settings_cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ClientLog.v(LOG_TAG, "Fallback selection canceled");
                        }
                    });
            settingsAlertDialog = builderFallBack.create();
            // The key listener only logs Back and returns false, so the dialog still handles Back
            // itself.
            settingsAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        ClientLog.v(LOG_TAG, "BACK ");
                    }
                    return false;
                }
            });
            settingsAlertDialog.show();
        }
        catch (Exception e)
        {
            ClientLog.e(LOG_TAG, "displayCallModes: " + e.getMessage());
        }
    }

    /**
     * Single-choice dialog over four fixed sizes; choosing one stores its full label, dismisses
     * the dialog and rebuilds the page.
     */
    protected void displayVideoQualitySelection()
    {
        AlertDialog.Builder builderRealm = new AlertDialog.Builder(getActivity());
        builderRealm.setTitle(R.string.settings_video_quality_title);

        final String[] videoSizes = new String[] {"176x144 (QCIF)",
                "352x288 (CIF)","640x480 (VGA)","1280x720 (HD)"};

        // VGA (index 2) stays preselected when nothing is stored or no label matches.
        int checkedItem = 2; // default VGA

        if(!UserInfo.getVideoQuality().isEmpty())
        {
            for(int i=0; i< 4; i++)
            {
                // Matching is by substring, so a stored full label such as "352x288 (CIF)" selects
                // index 1.
                if(videoSizes[i].contains(UserInfo.getVideoQuality()))
                {
                    checkedItem = i;
                    break;
                }
            }
        }

        builderRealm.setSingleChoiceItems(videoSizes, checkedItem, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClientLog.i(LOG_TAG, "displayVideoQuality: selected " + which);
                // Stores the whole label, which getView shows as the row description.
                UserInfo.setVideoQuality(videoSizes[which]);
                UserInfo.makePersistant();
                
                dialog.dismiss();
                displaySettingsPage();
            }
        });
        builderRealm.setNegativeButton(getString(R.string.settings_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClientLog.v(LOG_TAG, "Fallback selection canceled");
            }
        });
        settingsAlertDialog = builderRealm.create();
        settingsAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    ClientLog.v(LOG_TAG, "BACK ");
                }
                return false;
            }
        });
        settingsAlertDialog.show();
    }

    /**
     * Unknown theme values log an error and return an empty string instead of throwing.
     */
    private String getThemeDescription(int theme)
    {
        switch (theme)
        {
            case UserInfo.THEME_LIGHT:
                return getString(R.string.settings_light);
            case UserInfo.THEME_DARK:
                return getString(R.string.settings_dark);
            default:
                ClientLog.e(LOG_TAG, "getThemeString for unknown theme=" + theme);
                return "";
        }
    }
    
    /**
     * Labels for each tab; an unlisted value logs an error and returns an empty string.
     */
    private String getTabDescription(UserInfo.Tab tab)
    {
        switch (tab)
        {
            case DIALER:
                return getString(R.string.home_tab_dialer);
            case FEATURES:
                return getString(R.string.home_tab_feature);
            case RECENTS:
                return getString(R.string.home_tab_calllog);
            case FAVORITES:
                return getString(R.string.favourites);
            case CONTACTS:
                return getString(R.string.home_tab_contacts);
            case CHAT:
                return getString(R.string.chat);
            default:
                ClientLog.e(LOG_TAG, "getTabDescription for unknown tab=" + tab);
                return "";
        }
    }
    
    /**
     * Choosing a theme other than the current one opens a confirmation. Confirming persists the
     * theme, updates the visible description, rebuilds the page and calls
     * AppUtility.restartAppWithDelay(1000). Choosing the current theme just closes the chooser.
     */
    private void displayDialerTheme()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());

        builder.setTitle(getString(R.string.settings_appearance));

        // This local array shadows the static themeList: SettingsView.themeList holds the values,
        // and this array holds their labels.
        final CharSequence[] themeList = new CharSequence[SettingsView.themeList.size()];
        for (int count = 0; count < SettingsView.themeList.size(); count++)
        {
            themeList[count] = getThemeDescription(SettingsView.themeList.get(count));

            if (SettingsView.themeList.get(count) == UserInfo.getTheme())
            {
                checkedItem = count;
            }
        }

        ClientLog.d(LOG_TAG, "Current Theme:" + themeList[checkedItem]);
        builder.setSingleChoiceItems(themeList, checkedItem, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (checkedItem != which)
                {
                    new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme())
                            .setTitle(getString(R.string.restart_title))
                            .setMessage(getString(R.string.restart_message))
                            .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {ClientLog.d(LOG_TAG, "New theme :" + String.valueOf(themeList[which]));
                                
                                    UserInfo.setTheme(SettingsView.themeList.get(which));
                                    UserInfo.makePersistant();
                                    String themeDesc = getThemeDescription(SettingsView.themeList.get(which));
                                    ((TextView) getActivity().findViewById(R.id.settingsDescription)).setText(themeDesc);
                                    displaySettingsPage();
                                    dialog.dismiss();
                                    // The theme is persisted before the restart is scheduled, so
                                    // the stored value is in place when the app comes back.
                                    AppUtility.restartAppWithDelay(1000);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id) 
                                {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.icon).create().show();
                    // The chooser closes at once while the confirmation stays open; cancelling the
                    // confirmation keeps the old theme.
                    dialog.dismiss();
                }
                else
                {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :");
            }
        });
        builder.create().show();
    }

    /**
     * Opens the shared slider; the row's "x" description picks up a new level on the next refresh
     * tick or rebuild.
     */
    private void displayMicrophoneLevel()
    {
        SliderUtilities.showSlider(getActivity());
    }
    
    /**
     * Offers the tabs from allTabList and preselects the current default, also recording it in
     * prevItem. Taps only move checkedItem, and OK saves only when it differs from prevItem.
     */
    private void displayStartupView()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        builder.setTitle(getString(R.string.settings_defaulttab));

        final CharSequence[] tabList = new CharSequence[allTabList.size()];
        for (int count = 0; count < allTabList.size(); count++)
        {
            tabList[count] = getTabDescription(allTabList.get(count));

            if (allTabList.get(count) == UserInfo.getDefaultTab())
            {
                checkedItem = count;
                prevItem = count;
            }
        }

        ClientLog.d(LOG_TAG, "Current Tab:" + tabList[checkedItem]);
        builder.setSingleChoiceItems(tabList, checkedItem, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                checkedItem = which;
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Example: opened on RECENTS (index 1) with DIALER (3) tapped, OK sees 3 != 1 and
                // saves DIALER; tapping back to RECENTS before OK saves nothing.
                if (checkedItem != prevItem)
                {
                    ClientLog.d(LOG_TAG, "New tab :" + String.valueOf(tabList[checkedItem]));

                    UserInfo.setDefaultTab(allTabList.get(checkedItem));
                    UserInfo.makePersistant();
                    String tabDesc = getTabDescription(allTabList.get(checkedItem));
                    ((TextView) getActivity().findViewById(R.id.settingsDescription)).setText(tabDesc);
                    displaySettingsPage();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :");
            }
        });
        builder.create().show();
    }

    /**
     * Two radio buttons: radio1 means use the call manager (checkedItem 0), radio2 the manual mode
     * (1). OK saves only a changed choice, and restarts the call module when VoIP is in use.
     */
    private void displayCallmanager()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        builder.setTitle(getString(R.string.settings_android_callmanager));

        // 0 selects the call manager and 1 the manual mode, matching the radio order.
        checkedItem = UserInfo.useCallManager() ? 0 : 1;

        View view = getLayoutInflater().inflate(R.layout.dialog_callmanager, null);

        RadioButton rb1 = (RadioButton) view.findViewById(R.id.radio1);
        RadioButton rb2 = (RadioButton) view.findViewById(R.id.radio2);

        rb1.setChecked(checkedItem == 0);
        rb2.setChecked(checkedItem == 1);

        rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                {
                    checkedItem = 0;
                }
            }
        });
        rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                {
                    checkedItem = 1;
                }
            }
        });

        builder.setView(view);

        ClientLog.d(LOG_TAG, "use callmanager: " + (checkedItem == 0));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Compares the stored mode with the selection: if stored true and radio2 is
                // chosen, true != false, so false is saved.
                if (UserInfo.useCallManager() != (checkedItem == 0))
                {
                    ClientLog.d(LOG_TAG, "displayCallManager: checked=" + checkedItem);

                    UserInfo.setUseCallManager(checkedItem == 0);
                    UserInfo.makePersistant();
                    
                    // if call module is currently in use: restart call module
                    if (MobileClientApp.getAppStateMachine().isAttached() && DialerUtility.isVoIPCallModeActive()
                            && MobileClientApp.isNetworkStateValidForVoIP()
                            && ServerInfo.isServerFeatureAvailable("VOIP"))
                    {
                        // The module is stopped before it is started again, and the VoIP service
                        // is reinitialised afterwards.
                        ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
                        ModuleManager.getModuleManager().getVoipInterface().startCallModule();

                        MobileClientApp.initVoipService2();
                    }
                    displaySettingsPage();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :");
            }
        });
        builder.create().show();
    }

    /**
     * Lists the rich presence states with a "-" entry at position 0 standing for UNKNOWN. Choosing
     * a different entry stores its activity, or "UNKNOWN" for position 0, then persists and
     * rebuilds the page.
     */
    private void displayCalendarPresence()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.settings_calendar_presence_selection));

        presenceStatesList = Data.getRichPresenceStatesList();

        // Inserting the placeholder at 0 shifts every state by one, so dialog position i maps
        // straight to presenceStatesList.get(i).
        presenceStatesList.add(0, new RichPresenceState("UNKNOWN"));

        final CharSequence[] activityList = new CharSequence[presenceStatesList.size()];

        for (int i = 0; i < presenceStatesList.size(); i++)
        {
            activityList[i] = presenceStatesList.get(i).getDescription();

            if (presenceStatesList.get(i).getRefActivity().equals(UserInfo.getCalendarEventPresenceActivity())) {
                checkedItem = i;
            }
        }

        // Position 0 shows "-" whatever description the placeholder state carries.
        activityList[0] = "-";

        ClientLog.d(LOG_TAG, "Current calendar event presence:" + activityList[checkedItem]);
        builder.setSingleChoiceItems(activityList, checkedItem, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (checkedItem != which)
                {
                    ClientLog.d(LOG_TAG, "New calendar activity :" + String.valueOf(activityList[which]));

                    if (which == 0)
                    {
                        UserInfo.setCalendarEventPresenceActivity("UNKNOWN");
                    }
                    else
                    {
                        UserInfo.setCalendarEventPresenceActivity(presenceStatesList.get(which).getRefActivity());
                    }
                    UserInfo.makePersistant();

                    ((TextView) getActivity().findViewById(R.id.settingsDescription)).setText(activityList[0]);
                    displaySettingsPage();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :");
            }
        });
        builder.create().show();
    }

    /**
     * Writes first-run values under the current prefix. Fallback modes get VoIP (1) and
     * call-through (3) where available, and VoIP over mobile data takes the server default.
     * Ringing, vibrate, encryption, TLS, IM and manual handover are on; call waiting, automatic
     * handover and CSTA are off. The controlled device is the office phone.
     */
    public static void setDefaultSettingsValues()
    {
        ArrayList<Integer> fallbackListToStore = new ArrayList<Integer>();

        if (ServerInfo.isServerFeatureAvailable("VOIP"))
        {
            fallbackListToStore.add(1);
        }

        if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
        {
            fallbackListToStore.add(3);
        }

        UserInfo.setFallbackModes(fallbackListToStore);
        UserInfo.makePersistant();

        // Every key below is prefixed with the current UserInfo.getSipUri(), so call this only
        // once that value is known; otherwise the defaults land under keys that later reads do not
        // use.
        boolean defaultValue = ServerInfo.getDefaultValueForVoIPvia3G();

        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(UserInfo.getSipUri() + KEY_VOIP_3G, defaultValue);
        edit.putBoolean(UserInfo.getSipUri() + KEY_CALL_WAITING, false);
        edit.putBoolean(UserInfo.getSipUri() + KEY_HOCIS, false);
        edit.putBoolean(UserInfo.getSipUri() + KEY_CSTA, false);
        edit.putBoolean(UserInfo.getSipUri() + KEY_HOCIS_MANUAL, true);
        edit.putBoolean(UserInfo.getSipUri() + KEY_HOCIS_AUTOMATIC, false);
        edit.putBoolean(UserInfo.getSipUri() + KEY_SECURITY_ENCRYPTION, true);
        edit.putBoolean(UserInfo.getSipUri() + KEY_TLS_ACTIVE, true);
        edit.putBoolean(UserInfo.getSipUri() + KEY_INSTANT_MESSAGING, true);

        edit.putInt(UserInfo.getSipUri() + KEY_CONTROLLED_DEVICE, cstaContolledDevices.OFFICE_PHONE);
        edit.putBoolean(UserInfo.getSipUri() + KEY_RINGING, true);
        edit.putBoolean(UserInfo.getSipUri() + KEY_VIBRATE, true);

        // apply writes to disk asynchronously, but reads in this process through the same
        // preferences see the new values at once.
        edit.apply();
    }

    /*
     * Returns the UI string for the given server call mode
     */
    private static String getCallModeString(String bServerValue)
    {
        if (bServerValue.equals(CALLMODE_VOIP))
        {
            return MobileClientApp.getInstance().getResources().getString(R.string.voip);
        }
        else if (bServerValue.equals(CALLMODE_CALL_THROUGH))
        {
            return MobileClientApp.getInstance().getResources().getString(R.string.call_through);
        }
        else if (bServerValue.equals(CALLMODE_CALLBACK))
        {
            return MobileClientApp.getInstance().getResources().getString(R.string.callback);
        }
        else if (bServerValue.equals(CALLMODE_DIRECT_CALL))
        {
            return MobileClientApp.getInstance().getResources().getString(R.string.direct_call);
        }
        return "";
    }

    /*
     * Returns the availability of the given call mode on the server
     */
    private static String getCallModeAvailability(String bServerValue)
    {
        if (bServerValue.equals(CALLMODE_VOIP))
        {
            if (ServerInfo.isServerFeatureAvailable("VOIP"))
            {
                return ACTIVE;
            }
            return NOTALLOWED;
        }
        else if (bServerValue.equals(CALLMODE_CALL_THROUGH))
        {
            if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
            {
                return ACTIVE;
            }
            return NOTALLOWED;
        }
        else if (bServerValue.equals(CALLMODE_CALLBACK))
        {
            if (ServerInfo.isServerFeatureAvailable("CALL_BACK"))
            {
                if (!ServerInfo.isServerFeatureAvailable("VOIP") && !ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
                {
                    return ACTIVE;
                }
                else
                {
                    return INACTIVE;
                }
            }
            return NOTALLOWED;
        }
        else if (bServerValue.equals(CALLMODE_DIRECT_CALL))
        {
            if (ServerInfo.isServerFeatureAvailable("DIRECTCALL"))
            {
                return ACTIVE;
            }
            return NOTALLOWED;
        }
        return "";
    }

    /**
     * Default false when nothing is stored; any exception while reading also yields false, without
     * the log line.
     */
    public static boolean isVoipfor3gActive()
    {
        boolean bCurrentStatus = false;
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_VOIP_3G, false);
        }
        catch (Exception e)
        {
            return bCurrentStatus;
        }
        ClientLog.v(LOG_TAG, "isVoipfor3gActive returning bCurrentStatus:" + bCurrentStatus);
        return bCurrentStatus;
    }

    /**
     * The row click calls this and then handleVoipFor3GSettingChange.
     */
    public static void setVoipfor3g(boolean status)
    {
        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(UserInfo.getSipUri() + KEY_VOIP_3G, status);
        edit.apply();
    }

    /**
     * Default false; an exception while reading yields false.
     */
    public static boolean isCallWaitingActive()
    {
        boolean bCurrentStatus = false;
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_CALL_WAITING, false);
        }
        catch (Exception e)
        {
            return bCurrentStatus;
        }
        ClientLog.v(LOG_TAG, "isCallWaitingActive returning bCurrentStatus:" + bCurrentStatus);
        return bCurrentStatus;
    }
    
    /**
     * Once isAutomaticHocisActive reports true, this sets the static flag to true, and nothing in
     * this class sets it back to false.
     */
    public static boolean isHocisAvailable()
    {
        if(isAutomaticHocisActive())
        {
            isHocisAvailable = true;
        }
        return isHocisAvailable;
    }
    
    /**
     * Automatic handover counts only while the master switch from getHandoverSettingsStatus is on;
     * the stored flag, default false, then decides. On an exception, the cached value from the
     * last successful call is returned.
     */
    public static boolean isAutomaticHocisActive()
    {
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(
                    SETTINGS_PREFS, Context.MODE_PRIVATE);
            
            if(getHandoverSettingsStatus())
            {
                isAutomaticHocisActive = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_HOCIS_AUTOMATIC, false);
            }
            else
            {
                isAutomaticHocisActive = false;
            }
        }
        catch (Exception e) { /* Do Nothing */
        }
        return isAutomaticHocisActive;
    }

    /**
     * Same gating as the automatic variant, but the stored flag defaults to true, so with the
     * master switch on and nothing stored, manual handover is active.
     */
    public static boolean isManualHocisActive()
    {
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            if(getHandoverSettingsStatus())
            {
                isManualHocisActive = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_HOCIS_MANUAL, true);
            }
            else
            {
                isManualHocisActive = false;
            }
        }
        catch (Exception e) { /* Do Nothing */
        }
        return isManualHocisActive;
    }

    /**
     * KEY_LOGGING has no prefix, so logging is one shared setting; it is off by default, and an
     * exception also reads as off.
     */
    public static boolean getLoggingStatus()
    {
        boolean bCurrentStatus = false;
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            bCurrentStatus = sharedPreferences.getBoolean(KEY_LOGGING, false);
        }
        catch (Exception e)
        {
            return bCurrentStatus;
        }
        ClientLog.v(LOG_TAG, "getLoggingStatus returning bCurrentStatus:" + bCurrentStatus);
        return bCurrentStatus;
    }

    /**
     * Stores and caches in one step, so later getLoggingTarget calls agree without rereading.
     */
    public static void setLoggingTarget(int iTarget)
    {
        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(KEY_LOGGING_TARGET, iTarget);
        edit.apply();
        loggingTarget = iTarget;
    }

    /**
     * Reads preferences only while the cache is INVALID (-1), with a default of 0, which is
     * Logging.FILE. Later writes to KEY_LOGGING_TARGET that bypass setLoggingTarget are not seen
     * after that first read.
     */
    public static int getLoggingTarget()
    {
        if (loggingTarget == Logging.INVALID)
        {
            loggingTarget = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getInt(KEY_LOGGING_TARGET, 0);
        }
        return loggingTarget;
    }

    /**
     * Read fresh on every call; the default of 3 is Logging.ERROR.
     */
    public static int getLoggingLevel()
    {
        int iLoggingLevel = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getInt(KEY_LOGGING_LEVEL, 3);
        ClientLog.v(LOG_TAG, "iLoggingLevel : " + iLoggingLevel);
        return iLoggingLevel;
    }

    /**
     * Home finishes the host activity with a slide-out animation. Every item returns true, so each
     * event counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    
        return true;
    }
    

    /**
     * Stores uri.toString() as the ringtone, so a null uri throws NullPointerException here; the
     * page is then rebuilt so the row shows the new title.
     */
    public void setSelectedRingtone(Uri uri)
    {
        ClientLog.v(LOG_TAG, "setSelectedRingtone start");
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(UserInfo.getSipUri() + KEY_RINGTONE, uri.toString());
        edit.apply();
        ClientLog.v(LOG_TAG, "setSelectedRingtone end");

        displaySettingsPage();
    }

    private void handleWaitingSettingChange()
    {
        // intentionally empty
    }

    public void setIntegrateWithAndroidPhone(boolean bCurrentStatus)
    {
        // intentionally empty
    }
    
    /**
     * Description for the import row. It is "-" when import is off, and an in-progress label while
     * the import runs. Otherwise it shows the address book size, plus the relative time of the
     * last import when one is recorded. Before any import it shows "<imported>/<total>". For
     * example, 120 contacts after an import give "120 <imported contacts>" and a second line with
     * the last import time.
     */
    private void updateContactImportValues(TextView textView)
    {
        String desc = "-";
        
        if (!UserInfo.isContactImport())
        {
            desc = "-";
        }
        else
        {
            if (ContactImportDialog.getInstance().isRunning())
            {
                desc = getString(R.string.settings_android_import_contacts_in_progress);
            }
            else
            {
                int countNumber = Data.getAddressBook().getContactListRaw().size();

                if (UserInfo.getLastContactImport() > 0)
                {
                    desc = countNumber + " " + getString(R.string.settings_android_imported_contacts);                    
                    desc += "\n" + getString(R.string.settings_last_import) + ": " + Utilities.getRelativeTimeString(UserInfo.getLastContactImport());
                }
                else
                {
                    desc = ContactImportDialog.getInstance().readNumberImportedContacts() + "/" + countNumber + " " + getString(R.string.settings_android_imported_contacts);
                }
            }
        }
        textView.setText(desc);
    }

    /**
     * Passed to the import dialog; invoke rebuilds this page.
     */
    private class ImportCompleteListener extends GenericListener
    {
        @Override
        public void invoke()
        {
            displaySettingsPage();
        }
    }

    /**
     * Reflects only what the server reports; no stored user flag is involved.
     */
    public static boolean getEncryptionStatus()
    {
        return ServerInfo.getEncryptionAvailability();
    }
    
    /**
     * Reads the previous value just for the log, then stores the new one.
     */
    public static void setTLSStatus(boolean status)
    {
        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        boolean bCurrentStatus = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_TLS_ACTIVE, true);
        ClientLog.v(LOG_TAG, "TLS previous Status : " + bCurrentStatus);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(UserInfo.getSipUri() + KEY_TLS_ACTIVE, status);
        edit.apply();
    }
    
    /**
     * The stored TLS flag defaults to true, but is reported false whenever the server lacks
     * encryption.
     */
    public static boolean getTLSStatus()
    {
        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        boolean tls = sharedPreferences.getBoolean(UserInfo.getSipUri() + KEY_TLS_ACTIVE, true);
        return getEncryptionStatus() ? tls : false;
    }

    /**
     * Both require the server feature and the user's show-presence choice; isPresenceAvailable is
     * true when either holds.
     */
    public static boolean getRichPresenceStatus() { return (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE") && UserInfo.showUserPresence()); }
    public static boolean getPresenceStatus() { return (ServerInfo.isServerFeatureAvailable("PRESENCE") && UserInfo.showUserPresence()); }
    /**
     * Default false until it is switched on.
     */
    public static boolean getShowLocalCallHistoryStatus()
    {
        return MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(
                UserInfo.getSipUri() + KEY_SHOW_LOCAL_CALL_HISTORY, false);
    }
    
    /**
     * Stored under the prefixed key with apply.
     */
    public static void setShowLocalCallHistoryStatus(boolean status)
    {
        SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(UserInfo.getSipUri() + KEY_SHOW_LOCAL_CALL_HISTORY, status);
        ClientLog.i(LOG_TAG, "Setting settings_show_local_call_history to " + status);
        edit.apply();
    }

    /**
     * Default true: keypad tones stay on until switched off.
     */
    public static boolean getKeypadToneState()
    {
        return MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(
                UserInfo.getSipUri() + KEY_KEYPAD_TONES, true);
    }
    
    public static boolean isPresenceAvailable() { return (getPresenceStatus() || getRichPresenceStatus()); }
    
    /**
     * Master handover switch: false on devices without GSM capability, otherwise the unprefixed
     * KEY_HOCIS_SETTINGS flag, which defaults to true. An exception yields false.
     */
    public static boolean getHandoverSettingsStatus()
    {
        if (!AppUtility.getGSMCapability()) {
            return false;
        }
        
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(KEY_HOCIS_SETTINGS, true);
        }
        catch (Exception e) { /* Do Nothing */
        }
        return false;
    }
    

    /**
     * -1 means no position saved yet; each row click overwrites it.
     */
    public int previousListViewIndex = -1;
    
    void autoScrollToPreviousIndex()
    {
        ListView list = getListView();
        ClientLog.v(LOG_TAG, "autoScrollToPreviousIndex(); previousListViewIndex = " + previousListViewIndex);
        
        // The bounds check ignores an index the rebuilt list no longer reaches, for example after
        // rows disappeared with a feature change.
        if (previousListViewIndex >= 0 && previousListViewIndex < list.getCount())
        {
            list.setSelection(previousListViewIndex);
        }
    }

    public static boolean isShowLocalLogsSettingsChanged()
    {
        return bShowLocalLogsSettingsChanged;
    }

    /**
     * Sets the static flag and then calls UserInfo.makePersistant.
     */
    public static void setShowLocalLogsSettingsChanged(boolean bValue)
    {
        bShowLocalLogsSettingsChanged = bValue;
        UserInfo.makePersistant();
    }
    /**
     * Returns LISTVIEWS_WITHLINE when nothing is stored, and also when reading throws.
     */
    public static String getListViewType()
    {
        String currentListviewType = LISTVIEWS_WITHLINE;
        try
        {
            SharedPreferences sharedPreferences = MobileClientApp.getInstance().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            currentListviewType = sharedPreferences.getString(UserInfo.getSipUri() + KEY_LISTVIEW_TYPE, LISTVIEWS_WITHLINE);
        }
        catch (Exception e)
        {
            return currentListviewType;
        }
        ClientLog.v(LOG_TAG, "getListViewType returning currentListviewType:" + currentListviewType);
        return currentListviewType;
    }
    
    private String getListViewTypeString(String type)
    {
        String typeDesc = getString(R.string.settings_listviews_withlines);
        
        if (type.equals(LISTVIEWS_WITHLINE))
        {
            typeDesc = getString(R.string.settings_listviews_withlines);
        }
        if (type.equals(LISTVIEWS_WITHOUTLINE))
        {
            typeDesc = getString(R.string.settings_listviews_withoutlines);
        }
        
        return typeDesc;
    }

    private void displayListviewType()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.settings_listviews));

        final CharSequence[] listTypeList = new CharSequence[listviewTypeList.size()];
        for (int count = 0; count < listviewTypeList.size(); count++)
        {
            listTypeList[count] = getListViewTypeString(listviewTypeList.get(count));

            if (listviewTypeList.get(count).equals(getListViewType()))
            {
                checkedItem = count;
            }
        }

        ClientLog.d(LOG_TAG, "Current List Type:" + listTypeList[checkedItem]);
        builder.setSingleChoiceItems(listTypeList, checkedItem, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (checkedItem != which)
                {
                    ClientLog.d(LOG_TAG, "New List Type :" + String.valueOf(listTypeList[which]));
                    
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString(UserInfo.getSipUri() + KEY_LISTVIEW_TYPE, listviewTypeList.get(which));
                    edit.apply();
                    String tabDesc = getListViewTypeString(listviewTypeList.get(which));
                    ((TextView) getActivity().findViewById(R.id.settingsDescription)).setText(tabDesc);
                    displaySettingsPage();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :");
            }
        });
        builder.create().show();
    }

    /**
     * Explains battery optimisation and offers one action. When optimisation is on, it asks the
     * system to exempt this package; when it is off, it opens the optimisation settings list.
     * Below API 23 it only logs a warning and returns.
     */
    public static void showBatteryDialog(Context context)
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            ClientLog.w(LOG_TAG, "showBatteryDialog not supported on API level " + Build.VERSION.SDK_INT);
            return;
        }
        
        boolean batteryOptimizationOn = Utilities.isBatteryOptimizationOn();
        // Picks the on or off message resource and passes the app name as both format arguments.
        String strPower = String.format(context.getString(batteryOptimizationOn ? R.string.battery_desc_optimization_on : R.string.battery_desc_optimization_off), context.getString(R.string.app_name), context.getString(R.string.app_name));
        int buttonStringId = batteryOptimizationOn ? R.string.battery_dialog_turn_off : R.string.battery_dialog_show_settings;
        
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.battery_dialog_title))
                .setMessage(strPower)
                .setPositiveButton(context.getString(buttonStringId), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent();
                        
                        // batteryOptimizationOn is captured when the dialog is built, so the
                        // button acts on that state even if it changed while the dialog was open.
                        if (batteryOptimizationOn)
                        {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            Uri uri = Uri.parse("package:" + MobileClientApp.getInstance().getPackageName());
                            intent.setData(uri);
                        }
                        else
                        {
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        }
                        // Launched from MobileClientApp.sMainActivity rather than from the context
                        // parameter.
                        MobileClientApp.sMainActivity.startActivity(intent);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_lock_idle_low_battery).create().show();
    }

}
