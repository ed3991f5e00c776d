package quatezo.android.app;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import SelbeBex.common.Association;
import quatezo.android.navigation.MainPhoneActivity;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The test start behind the licence check reaches the main screen with the PAL still attached. */
@RunWith(RobolectricTestRunner.class)
public class BehindLicenceCheckTest {

    @After
    public void stopPbx() {
        BehindLicenceCheck.detach();
    }

    @Test
    public void reachesMainScreen() throws Exception {
        PbxServer pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        Activity main = BehindLicenceCheck.startMainActivity().get();
        assertEquals(MainPhoneActivity.class, main.getClass());
        assertFalse(main.isFinishing());
        assertNotNull(Association.findAssociation(Home.PAL_USER_ID));
        assertEquals("Alice", UserInfo.getFirstName());
    }
}
