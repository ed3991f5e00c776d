package quatezo.android.app;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** An own number added on the my-numbers add screen is stored as the server normalised it. */
@RunWith(RobolectricTestRunner.class)
public class MyNumberAddTest {

    @After
    public void stopPbx() {
        BehindLicenceCheck.detach();
    }

    @Test
    public void addedNumberIsStoredNormalised() throws Exception {
        // Android creates the manifest's providers as the process starts; Robolectric only on request
        Robolectric.setupContentProvider(MainContentProvider.class, RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        PbxServer pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        BehindLicenceCheck.startMainActivity();

        // as the my-numbers screen's add menu item starts it
        Intent intent = new Intent(MobileClientApp.getInstance(), MyNumberAdd.class);
        intent.putExtra("via", "myNumbers");
        MyNumberAdd add = Robolectric.buildActivity(MyNumberAdd.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.newDescription)).setText("Home office");
        ((EditText) add.findViewById(R.id.newNumber)).setText("0171 2345678");
        add.findViewById(R.id.myNumberSaveButton).performClick();

        waitFor(() -> Data.getMyNumberFromNumber("+491712345678") != null, 10000);
        MyNumber number = Data.getMyNumberFromNumber("+491712345678");
        assertEquals("Home office", number.getDescription());
        assertTrue(add.isFinishing());
    }
}
