/*
 * Walks the account screens reached from the main activity's drawer, with the app set up by
 * BehindLicence as alice on a stored server. Menu actions go through the toolbar menu, then the
 * confirmation dialog's positive button, then an idle of the main looper, and the next started
 * activity is read and built by hand to follow the flow. The VoIP set-up test writes a provider
 * list into the files directory and checks what it leads to: the chosen domain in the VoIP account
 * preferences, the return to the main activity's account page, and the transport list in the SIP
 * settings. The numbering plan, about and privacy policy tests each check one value shown or
 * stored.
 */
package quatezo.android.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatezo.android.app.About;
import quatezo.android.app.AppUtility;
import quatezo.android.app.Login;
import quatezo.android.app.NumberingPlan;
import quatezo.android.app.PrivacyPolicy;
import quatezo.android.app.Profile;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserAccountSetup;
import quatezo.android.app.commmuni5.R;
import quatezo.android.navigation.MainPhoneActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.settings.BehindLicence.idle;
import static quatezo.android.settings.BehindLicence.tapRow;

/** The account screens from the main screen's drawer: profile with sign-out, the VoIP account set-up, about, privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Supplies string resources and the shared preferences that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainPhoneActivity main;

    @Before
    public void setUp() {
        BehindLicence.setUp();
        // Each test starts from a main activity launched with the default action.
        main = BehindLicence.startMain("default");
    }

    @Test
    public void signOutFromTheProfileReturnsToLoginWithTheServer() {
        BehindLicence.openDrawer(main, app.getString(R.string.title_account));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the logout item as the toolbar would, then confirms the dialog it shows.
        toolbar.getMenu().performIdentifierAction(Profile.MENU_ITEM_LOGOUT, 0);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The login screen is started from the application, not from the activity, and the main
        // activity is finishing.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The login screen is built from that same intent; its empty user name and the unchanged
        // server URI from the set-up show what the sign-out keeps.
        Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
        // the sign-out forgets the user and keeps the server
        assertEquals("", ((EditText) screen.findViewById(R.id.login_username)).getText().toString());
        assertEquals("https://127.0.0.1:8443", ServerInfo.getServerUri());
    }

    @Test
    public void providerFromTheCachedListSetsUpTheVoipAccount() throws Exception {
        // the account's menu deletes the VoIP account and starts the set-up
        BehindLicence.openDrawer(main, app.getString(R.string.title_account));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the account delete item; confirming it starts the set-up screen from the main
        // activity.
        toolbar.getMenu().performIdentifierAction(R.id.accountDeleteMenu, 0);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAccountSetup.class.getName(), started.getComponent().getClassName());
        ActivityController<UserAccountSetup> setup = Robolectric.buildActivity(UserAccountSetup.class, started).setup();
        // the list as a download leaves it
        try (FileOutputStream out = app.openFileOutput("providers.xml", 0)) {
            out.write(("<providers><provider><providerEnabled>true</providerEnabled><providerName>Example SIP</providerName>"
                    + "<account><domain>sip.example.org</domain>"
                    + "<sipTransport preferred=\"tcp\"><udp>false</udp><tcp>true</tcp></sipTransport></account>"
                    + "</provider></providers>").getBytes(StandardCharsets.UTF_8));
        }
        // The list is parsed after the file is written, and the pause and resume make the screen
        // rebuild its rows from the parsed list.
        setup.get().parseProviderXML();
        setup.pause().resume();
        idle();
        ListView rows = setup.get().getListView();
        // its row (after the generic header, the SIP account and the predefined header) is shown
        assertEquals(android.view.View.VISIBLE, rows.getAdapter().getView(3, null, rows).getVisibility());
        // Choosing the row stores the provider's domain and starts the main activity again with
        // the action profile.
        tapRow(rows, R.id.voipAccountSetupRowText, "Example SIP");

        assertEquals("sip.example.org", app.getSharedPreferences(Profile.VOIP_ACCOUNT_PREF, 0).getString("voip_domain", ""));
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals("profile", back.getStringExtra("action"));
        // the main activity started again opens the account page, where the account is entered
        Profile account = (Profile) BehindLicence.shown(BehindLicence.startMain(back));
        // Collects the adapter's items, which must equal the label strings for the user, password
        // and domain rows to be found.
        List<Object> fields = new ArrayList<>();
        for (int i = 0; i < account.getListView().getAdapter().getCount(); i++) {
            fields.add(account.getListView().getAdapter().getItem(i));
        }
        assertTrue(fields.containsAll(Arrays.asList(app.getString(R.string.voip_user), app.getString(R.string.voip_password),
                app.getString(R.string.voip_domain))));

        // the SIP settings offer the provider's transports only
        SipSettings sip = Robolectric.buildActivity(SipSettings.class).setup().get();
        ListView transports = sip.getListView();
        // The only transport offered is TCP, and it is checked at position 0.
        assertEquals(1, transports.getAdapter().getCount());
        assertEquals("TCP", transports.getAdapter().getItem(0));
        assertEquals(0, transports.getCheckedItemPosition());
    }

    @Test
    public void numberingPlanValueIsStoredAndShown() {
        NumberingPlan plan = Robolectric.buildActivity(NumberingPlan.class).setup().get();
        String countryCode = app.getString(R.string.voip_account_numplan_countrycode);
        // Tapping the country code row opens a dialog whose view is a text field; 49 is entered
        // and confirmed.
        tapRow(plan.getListView(), R.id.voipAccountnumplansettingsItem, countryCode);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("49");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The value is stored under voip_num_country_code in the VoIP account preferences.
        assertEquals("49", app.getSharedPreferences(Profile.VOIP_ACCOUNT_PREF, 0).getString("voip_num_country_code", ""));
        ListView rows = plan.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is inflated fresh from the adapter, so its value text reflects what is
            // stored now; only the country code row is checked.
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            TextView label = row.findViewById(R.id.voipAccountnumplansettingsItem);
            if (label != null && countryCode.contentEquals(label.getText())) {
                assertEquals("49", ((TextView) row.findViewById(R.id.voipAccountnumplansettingsItemValue)).getText().toString());
            }
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        About about = (About) BehindLicence.openDrawer(main, "About");
        TextView version = about.getView().findViewById(R.id.versionName);
        // The label is the version string resource followed by the version and build text.
        assertEquals(app.getString(R.string.version) + " 7.5.5 Build 53673", version.getText().toString());
    }

    @Test
    public void privacyPolicyLoadsTheLink() {
        PrivacyPolicy policy = (PrivacyPolicy) BehindLicence.openDrawer(main, "Privacy policy");
        WebView web = policy.getView().findViewById(R.id.webView);
        // The web view's last loaded URL must be the app's privacy policy link.
        assertEquals(AppUtility.getPrivacyPolicyLink(), shadowOf(web).getLastLoadedUrl());
    }
}
