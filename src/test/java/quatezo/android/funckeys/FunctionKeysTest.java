/*
 * Runs the function keys screen against a local PBX. The keys the server holds for user 1001 are
 * loaded into Data. An empty key is then filled through the grid's dialog, and the test polls the
 * server's data until the stored key appears. serverKey reads the server's key list while holding
 * the lock on the server data object, so it never iterates that list while code that holds the
 * same lock is changing it.
 */
package quatezo.android.funckeys;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** The function keys screen reads the keys from the server and stores a key the user assigns. */
@RunWith(RobolectricTestRunner.class)
public class FunctionKeysTest {

    /**
     * Set by the test before serverKey is called; serverKey needs it to be non-null.
     */
    private PbxServer pbx;

    @After
    public void stopPbx() {
        BehindLicenceCheck.detach();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverKey(int keyNum) {
        synchronized (pbx.data()) {
            for (Object o : (List<Object>) pbx.data().userById("1001").data.get("functionKeys")) {
                Map<String, Object> k = (Map<String, Object>) o;
                // keyNum may be stored as a number or as text, so both sides are compared as
                // strings; the method returns null when no key has that number yet.
                if (String.valueOf(keyNum).equals(String.valueOf(k.get("keyNum")))) {
                    return k;
                }
            }
        }
        return null;
    }

    @Test
    public void keysAreReadAndAnEmptyKeyIsAssigned() throws Exception {
        // Android creates the manifest's providers as the process starts; Robolectric only on request
        Robolectric.setupContentProvider(MainContentProvider.class, RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();

        // as the drawer opens it
        FunckeysFragment keys = new FunckeysFragment();
        // commitNow attaches the fragment at once, so its view exists and its key load has begun
        // before the wait.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, keys).commitNow();
        // The keys load asynchronously, so the test waits up to 10 seconds until the first key
        // carries the server's number.
        waitFor(() -> !Data.getFunctionKeys().getFunctionKeyList().isEmpty()
                && "+4930555103".equals(Data.getFunctionKeys().getFunctionKeyList().get(0).getNum()), 10000);
        assertEquals("Carol", Data.getFunctionKeys().getFunctionKeyList().get(0).getLabel());

        // tapping the empty second key asks for its number and label
        RecyclerView grid = keys.getView().findViewById(R.id.contactRecyclerView);
        // The grid binds its rows only after layout, so the holder at position 1 may be null at
        // first.
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null, 5000);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.funckeylist_item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.numTxt)).setText("+4930555102");
        ((EditText) dialog.findViewById(R.id.labelTxt)).setText("Bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the save that the dialog's click queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The server receives the key later, so the test polls until key number 1 exists before
        // reading its fields.
        waitFor(() -> serverKey(1) != null, 10000);
        assertEquals("+4930555102", serverKey(1).get("num"));
        assertEquals("Bob", serverKey(1).get("label"));
        // The action is expected to be SPEED_DIAL even though the dialog only asks for a number
        // and a label.
        assertEquals("SPEED_DIAL", serverKey(1).get("action"));
    }
}
