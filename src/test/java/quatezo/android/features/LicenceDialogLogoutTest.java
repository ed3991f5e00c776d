/*
 * Drives the features tab into a licence refusal from a local PBX server, confirms the warning
 * dialog, and checks that confirming it logs the user out to the login screen. The PBX is started
 * and attached before the main activity is built, and is detached after each test. After the
 * positive button is clicked, the test scans the started-activity queue for the login intent. It
 * then compares the stored user and the stored server with what was attached.
 */
package quatezo.android.features;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.Login;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.navigation.MainActivity;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The licence dialog of the features tab logs out and goes back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenceDialogLogoutTest {

    @After
    public void stopPbx() {
        // Runs after every test, including a failed one, so an attached server never carries over
        // into the next test.
        BehindLicenceCheck.detach();
    }

    @Test
    public void licenceDialogLogsOutToTheLogin() throws Exception {
        PbxServer pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        MainActivity main = (MainActivity) BehindLicenceCheck.startMainActivity().get();

        // the features tab asks the server for the features again and meets its refusal
        FeaturePanel.bForceStartRefresh = true;
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // Selects the last tab, at index count minus one (4 when there are five tabs), which this
        // test treats as the features tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // The refusal arrives asynchronously, so the test polls up to 15 seconds for any alert
        // dialog before it reads the latest one.
        BehindLicenceCheck.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.feature_warning_title), String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main looper, so the logout and the activity start
        // take effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = null;
        // Other activities may have been started earlier, so the queue is drained until the first
        // Login intent; the loop ends when the queue is empty or once login is set.
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null && login == null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (Login.class.getName().equals(next.getComponent().getClassName())) {
                login = next;
            }
        }
        assertNotNull(login);
        assertEquals("loginAgain", login.getStringExtra("state"));
        // logged out: the user is forgotten, the server kept
        assertEquals("", UserInfo.getUsername());
        assertEquals(BehindLicenceCheck.serverAddress(pbx), ServerInfo.getServerUri());
    }
}
