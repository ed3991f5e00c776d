/*
 * Opens the settings screen from the main activity's drawer and checks, one item at a time, what
 * tapping it stores or starts. Each test first sets any server or user flag the item depends on,
 * then calls openSettings, which stores the main activity in a field that tapSetting and shown
 * read, so openSettings must come first. Results are read back from the app's shared preferences,
 * UserInfo, ServerInfo, the codec table, or the intent and alarm the tap left. The logging test
 * repoints a static final path with setStaticFinal, because that path is fixed once, when the
 * class loads.
 */
package quatezo.android.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import quatezo.android.app.AudioCodecs;
import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.settings.BehindLicence.idle;
import static quatezo.android.settings.BehindLicence.shown;
import static quatezo.android.settings.BehindLicence.tapRow;

/** The settings screen from the main screen's drawer and its items, each as its code gates it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings; null until then, so tapSetting used before it would fail.
     */
    private MainPhoneActivity activity;

    @Before
    public void setUp() {
        BehindLicence.setUp();
    }

    private SettingsView openSettings() {
        activity = BehindLicence.startMain("default");
        // Returns the fragment the settings entry opens, cast to SettingsView.
        return (SettingsView) BehindLicence.openDrawer(activity, app.getString(R.string.home_tab_settings));
    }

    private void tapSetting(int titleId) {
        // Finds the row by its title resource's text in the settings list now shown.
        tapRow(((SettingsView) shown(activity)).getListView(), R.id.settingsItem, app.getString(titleId));
    }

    private static void clickDialogItem(AlertDialog dialog, String text) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Dialog items are compared as text; the click passes the position as both position
            // and id.
            if (text.contentEquals((CharSequence) items.getItemAtPosition(i))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + text);
    }

    private static void setStaticFinal(java.lang.reflect.Field field, Object value) throws Exception {
        // Writes the value straight into the static field's storage through sun.misc.Unsafe, which
        // works where Field.set would refuse a static final field.
        java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    @Test
    public void deskPhoneConnectionOpensTheCtiSettings() {
        // The desk phone entry is only reached with the mobile office licence set.
        ServerInfo.setMobileOfficeLicenseAvailability(true);
        openSettings();
        tapSetting(R.string.settings_csta_connection);
        assertTrue(shown(activity) instanceof CTISettings);
    }

    @Test
    public void loggingSwitchAndExportShareTheZipThroughTheFileProvider() throws Exception {
        openSettings();
        tapSetting(R.string.settings_logging);
        LoggingSettings logging = (LoggingSettings) shown(activity);

        // the switch in the action bar turns logging on
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The logging switch is the action view of the toolbar menu item
        // LoggingSettings.MENU_LOG_SWITCH.
        MenuItem item = toolbar.getMenu().findItem(LoggingSettings.MENU_LOG_SWITCH);
        ((SwitchCompat) item.getActionView()).setChecked(true);
        assertTrue(SettingsView.getLoggingStatus());

        // the zip's path is fixed when the class loads, in the files directory of the first test
        // in this JVM; on a device that directory never changes: point it at this test's one
        setStaticFinal(LoggingSettings.class.getField("zipFileName"), ClientLog.getLoggingDir() + "/fmcclog.zip");
        // The logging directory and one log file are created so that the export has an entry to
        // zip.
        ClientLog.getLoggingDirFile().mkdirs();
        try (FileWriter w = new FileWriter(ClientLog.getLoggingDir() + "/app.log")) {
            w.write("a line\n");
        }
        tapRow(logging.getListView(), R.id.loggingsettingsItem, app.getString(R.string.logging_settings_export));
        Intent chooser = null;
        // The chooser is started some time after the tap, so this polls for up to 50 × 100 ms = 5
        // s, letting the looper run each time.
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared through the file provider under the logs path.
        assertEquals("content://" + app.getString(R.string.file_provider) + "/logs/fmcclog.zip", uri.toString());
        // read as the mail app would (not closed: Robolectric's descriptor close needs java.io opened to it)
        ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri));
        boolean found = false;
        // Any entry whose name ends in app.log counts, whatever folder it sits in inside the zip.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            found |= entry.getName().endsWith("app.log");
        }
        assertTrue(found);
    }

    @Test
    public void audioCodecTapIsKeptInTheLocalTable() {
        // Fills in every missing codec and writes the table, so the read-back below finds a stored
        // row for the first mobile codec.
        Data.getCodecs().addAllMissing();
        Data.writeCodecs();
        openSettings();
        tapSetting(R.string.settings_mobile_audio_codecs);
        AudioCodecs codecs = (AudioCodecs) shown(activity);
        Codec first = Data.getCodecs().getAsList(Codec.NetworkType.MOBILE).get(0);
        boolean wasEnabled = first.isEnabled();
        // A tap flips the codec's enabled state; it is read back from the stored table, not from
        // memory.
        tapRow(codecs.getListView(), R.id.settingsItem, first.getDisplayName());

        Codec stored = Data.readCodecs().get(first.getName(), Codec.NetworkType.MOBILE);
        assertEquals(!wasEnabled, stored.isEnabled());
    }

    @Test
    public void ringtonePickedWithResult444IsStored() {
        openSettings();
        tapSetting(R.string.settings_ringtone);
        // The ringtone item starts the system ringtone picker for a result with request code 444.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = pick.intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(444, pick.requestCode);

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Sends the picked tone back as the picker would, with RESULT_OK and the tone in the
        // picked-URI extra.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        idle();
        // Settings are kept per user: the key is the user's SIP URI followed by the ringtone key.
        String stored = app.getSharedPreferences(SettingsView.SETTINGS_PREFS, Context.MODE_PRIVATE)
                .getString(UserInfo.getSipUri() + SettingsView.KEY_RINGTONE, "");
        assertEquals(tone.toString(), stored);
    }

    @Test
    public void darkThemeIsStoredAndTheAppRestarts() {
        openSettings();
        tapSetting(R.string.settings_appearance);
        clickDialogItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), app.getString(R.string.settings_dark));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the restart is set 100 ms later; the process would end 500 ms after that
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        // The stored theme is 1 and the activity is finishing, and an alarm is set for the
        // restart.
        assertEquals(1, UserInfo.getTheme());
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void chosenStartTabOpensNextTime() {
        openSettings();
        tapSetting(R.string.settings_defaulttab);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The recents entry is stored as Tab.RECENTS, and a main activity started afterwards opens
        // with the recents container.
        clickDialogItem(dialog, app.getString(R.string.home_tab_calllog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(UserInfo.Tab.RECENTS, UserInfo.getDefaultTab());
        MainPhoneActivity next = BehindLicence.startMain("default");
        assertTrue(shown(next) instanceof quatezo.android.recents.RecentsContainerFragment);
    }

    @Test
    public void callModeChoiceKeepsVoipAndStoresTheFallbacks() {
        // The callback flag is set so that callback is among the offered modes.
        ServerInfo.setShowCallBack(true);
        openSettings();
        tapSetting(R.string.settings_select_callmodes);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // VoIP stays on whatever the user taps; callback is added
        for (int i = 0; i < items.getCount(); i++) {
            // Every item is clicked once, each with its position as id.
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Fallback 1 is active, and the stored modes include both 1 and 2.
        assertTrue(UserInfo.isFallbackActive(1));
        assertTrue(UserInfo.getFallbackModes().containsAll(Arrays.asList(1, 2)));
    }

    @Test
    public void batteryOptimisationOpensTheSystemScreen() {
        openSettings();
        tapSetting(R.string.settings_android_battery);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // Either action is accepted, so the test holds whichever battery screen the code chooses.
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())
                || Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(intent.getAction()));
    }

    @Test
    public void imSettingsSwitchNotificationsAndShowTheChatService() {
        // IM needs the server's availability, a password and the user's switch before the settings
        // list offers the IM entry.
        ServerInfo.setInstantMessagingAvailability(true);
        ServerInfo.setIMPassword("secret");
        UserInfo.setIMEnabled(true);
        openSettings();
        tapSetting(R.string.instant_messaging);
        InstantMessagingSettings im = (InstantMessagingSettings) shown(activity);
        boolean before = UserInfo.isIMNotificationsEnabled();
        // The list lives in the fragment's view under settings_list; the notifications row is
        // clicked as a view, not through the list's item click.
        ListView list = im.getView().findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.widget.TextView tv = row.findViewById(R.id.settingsItem);
            if (tv != null && app.getString(R.string.im_settings_notifications).contentEquals(tv.getText())) {
                row.performClick();
            }
        }
        assertEquals(!before, UserInfo.isIMNotificationsEnabled());
    }

    @Test
    public void manualHandoverChoiceIsWhatTheServerFeatureReads() {
        // Setting a handover number makes FEATURE_HOCIS available, which the assertion right after
        // opening the screen checks.
        ServerInfo.setHandoverNumber("0309999");
        openSettings();
        tapSetting(R.string.settings_handover);
        HandoverSettings handover = (HandoverSettings) shown(activity);
        assertTrue(ServerInfo.isServerFeatureAvailable(ServerInfo.FEATURE_HOCIS));
        tapRow(handover.getListView(), R.id.settingsItem, app.getString(R.string.settings_handover_manual));

        // With true as the default, a false result shows that false was actually written; the
        // feature then reads as unavailable.
        assertFalse(app.getSharedPreferences(SettingsView.SETTINGS_PREFS, Context.MODE_PRIVATE)
                .getBoolean(UserInfo.getSipUri() + SettingsView.KEY_HOCIS_MANUAL, true));
        assertFalse(ServerInfo.isServerFeatureAvailable(ServerInfo.FEATURE_HOCIS));
    }

    @Test
    public void ringingAndVibrateSwitchOff() {
        openSettings();
        tapSetting(R.string.settings_ringing);
        // Both switches start on, and each tap turns its switch off; the default of true in the
        // reads shows the false values were written.
        tapSetting(R.string.settings_vibrate);
        android.content.SharedPreferences prefs = app.getSharedPreferences(SettingsView.SETTINGS_PREFS, Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(UserInfo.getSipUri() + SettingsView.KEY_RINGING, true));
        assertFalse(prefs.getBoolean(UserInfo.getSipUri() + SettingsView.KEY_VIBRATE, true));
    }

    @Test
    public void microphoneLevelFromTheSliderIsStored() {
        openSettings();
        tapSetting(R.string.settings_microphone_level);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        com.google.android.material.slider.Slider slider = dialog.findViewById(R.id.volumeSlider);
        // the slider's middle is the level 100 (1.00 x); one step further is three times that
        slider.setValue(1.0f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Since the middle is 100, one step further, at 1.0, gives the stored level 300.
        assertEquals(300, UserInfo.getMicrophoneLevel());
    }
}
