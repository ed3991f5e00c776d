package quatezo.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import SelbeBex.common.Association;
import quatezo.android.app.commmuni5.R;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in from the login screen against the PBX stand-in, through AttachHelper, PalService, the PAL and its script. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PbxServer pbx;

    @Before
    public void startPbx() throws Exception {
        pbx = BehindLicenceCheck.startPbx();
    }

    @After
    public void stopPbx() {
        BehindLicenceCheck.detach();
    }

    private AlertDialog logIn(String user, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class);
        intent.putExtra("showServer", true);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_server)).setText(BehindLicenceCheck.serverAddress(pbx));
        login.findViewById(R.id.login_submit_bn).performClick();
        // the first alert is the "signing in" progress dialog
        BehindLicenceCheck.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void wrongPasswordShowsAuthenticationError() {
        AlertDialog alert = logIn("alice", "not-her-password");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_authentication_alert_title),
                shadowOf(alert).getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_authentication_failed),
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void rightPasswordAttachesThenShowsLicenceAlertAndDetaches() {
        AlertDialog alert = logIn("alice", "alice-secret");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_error_title),
                shadowOf(alert).getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feature_warning_text),
                shadowOf(alert).getMessage().toString());
        // the attach itself succeeded: the server's user data reached the app
        assertEquals("1001", UserInfo.getUserId());
        assertNull(Association.findAssociation(Home.PAL_USER_ID));
    }

    @Test
    public void passwordWithSpaceAttaches() {
        pbx.data().findUser("alice").data.put("password", "alice secret");
        AlertDialog alert = logIn("alice", "alice secret");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_error_title),
                shadowOf(alert).getTitle().toString());
        assertEquals("1001", UserInfo.getUserId());
    }
}
