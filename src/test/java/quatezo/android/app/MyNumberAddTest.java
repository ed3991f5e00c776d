package quatezo.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.fragment.app.FragmentActivity;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quatezo.android.app.BehindLicenceCheck.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** An own number added through the my-numbers title bar (as on a tablet) is stored as the server normalised it. */
@RunWith(RobolectricTestRunner.class)
public class MyNumberAddTest {

    @Before
    public void palApi() {
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
    }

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
        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();

        // the my-numbers screen as the drawer opens it on a tablet, and its title bar's add button
        MyNumbers myNumbers = new MyNumbers();
        Bundle args = new Bundle();
        args.putBoolean("hasTitleBar", true);
        myNumbers.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, myNumbers).commitNow();
        myNumbers.getView().findViewById(R.id.titleBar).findViewById(R.id.addButton).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MyNumberAdd add = Robolectric.buildActivity(MyNumberAdd.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.newDescription)).setText("Home office");
        ((EditText) add.findViewById(R.id.newNumber)).setText("0171 2345678");
        add.findViewById(R.id.myNumberSaveButton).performClick();

        waitFor(() -> Data.getMyNumberFromNumber("+491712345678") != null, 10000);
        MyNumber number = Data.getMyNumberFromNumber("+491712345678");
        assertEquals("Home office", number.getDescription());
        assertTrue(add.isFinishing());
    }

    @Test
    public void numberThatIsNormalisedIntoAnExistingOneCanBeSavedAgain() throws Exception {
        PbxServer pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        BehindLicenceCheck.startMainActivity();
        if (Data.getMyNumberFromNumber("+491717654321") == null) {
            Data.addMyNumber(new MyNumber("+491717654321", "Second mobile"));
        }
        MyNumberAdd add = Robolectric.buildActivity(MyNumberAdd.class).setup().get();
        ((EditText) add.findViewById(R.id.newDescription)).setText("Car phone");
        ((EditText) add.findViewById(R.id.newNumber)).setText("0171 7654321");
        add.findViewById(R.id.myNumberSaveButton).performClick();

        // the server's form of the number is already stored: the user may change it and save again
        waitFor(() -> add.findViewById(R.id.myNumberSaveButton).isEnabled(), 10000);
        assertFalse(add.isFinishing());
    }

    @Test
    public void answerThatFailsAfterTheScreenIsGoneLeavesTheAppRunning() throws Exception {
        PbxServer pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        BehindLicenceCheck.startMainActivity();
        ActivityController<MyNumberAdd> add = Robolectric.buildActivity(MyNumberAdd.class).setup();
        add.pause().stop().destroy();

        // an answer that does not parse reaches the failure message while the main screen is there
        add.get().palResultCallback(0, 0L, "");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
