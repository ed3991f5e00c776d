/*
 * Drives the status screen inside a Robolectric main activity attached to a local PBX server, and
 * checks the presence activity the server stores for user 1001. Each test calls startMain first:
 * it registers the app's content provider, starts the server, attaches and waits for the statuses
 * on offer. Only then does openStatusScreen put a fresh RichPresenceFragment into the drawer
 * container. Server data is read and changed only while holding the lock of pbx.data(). Every
 * check polls with waitFor, because the service answers outside the test's own calls, and stopPbx
 * detaches after each test.
 */
package quatezo.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;
import static quatezo.android.settings.BehindLicence.shown;

/** The own presence chosen on the status screen is set on the server and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class OwnPresenceTest {

    /**
     * Set only by startMain, so serverActivity and the definition edit in
     * statusWithADotInItsLabelIsSet must run after it.
     */
    private PbxServer pbx;

    @After
    public void stopPbx() {
        // Runs after every test, failed ones too, so each test attaches anew.
        BehindLicenceCheck.detach();
    }

    /**
     * The server keeps user data as untyped maps, hence the unchecked cast below.
     */
    @SuppressWarnings("unchecked")
    private String serverActivity() {
        // Takes the same lock the tests take when they change the server's data.
        synchronized (pbx.data()) {
            // String.valueOf turns a missing activity into "null", so the waits keep polling. A
            // missing presence map throws NullPointerException instead.
            return String.valueOf(((Map<String, Object>) pbx.data().userById("1001").data.get("presence")).get("activity"));
        }
    }

    /**
     * Replaces whatever the drawer container holds. commitNow commits synchronously, so the
     * returned fragment's view exists when the caller looks it up.
     */
    private static RichPresenceFragment openStatusScreen(FragmentActivity main) {
        RichPresenceFragment screen = new RichPresenceFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, screen).commitNow();
        return screen;
    }

    /** Attaches behind the licence check, starts the main activity and waits for the server's statuses. */
    private FragmentActivity startMain() throws Exception {
        // Android creates the manifest's providers as the process starts; Robolectric only on
        // request (the rich presence states are stored through it)
        Robolectric.setupContentProvider(MainContentProvider.class, RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        // The server has to run before attach, which takes it together with the credentials.
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
        // Done here so the status screen has entries to list when a test opens it.
        queryStatuses();
        return main;
    }

    /** Asks for the statuses the server offers, as the app does after its attach, and waits for them. */
    private static void queryStatuses() throws Exception {
        // A one-element array, so the anonymous listener can set a flag that the waitFor lambda
        // reads.
        boolean[] listed = {false};
        MobileClientApp.sPalService.palQueryRichPresenceActivityList(new PalServiceListener() {
            @Override
            public void onQueryRichPresenceActivityListResponse(ResponseDataList response) {
                // The default handling of the response runs first, and the flag is set only after
                // it returns.
                super.onQueryRichPresenceActivityListResponse(response);
                listed[0] = true;
            }
        });
        waitFor(() -> listed[0], 10000);
    }

    /**
     * Searches only the laid-out children, matching each child's tag against the label. null means
     * no such row is laid out yet, and the tests poll on that.
     */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void chosenStatusIsSetAndReadBack() throws Exception {
        FragmentActivity main = startMain();

        RichPresenceFragment screen = openStatusScreen(main);
        // The wait makes the screen hold the current state from the server before a status is
        // chosen.
        waitFor(() -> "ONLINE".equals(UserInfo.getPresenceState()), 10000);
        ListView list = screen.getView().findViewById(R.id.statusList);
        ListAdapter adapter = list.getAdapter();
        // Ends as the last item whose string ends with ".AWAY". If no item does, it stays -1 and
        // the click below has no valid position.
        int away = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).endsWith(".AWAY")) {
                away = i;
            }
        }
        // Builds a row view for the position from the adapter instead of using a laid-out child,
        // so the click does not depend on layout.
        list.performItemClick(adapter.getView(away, null, list), away, adapter.getItemId(away));
        waitFor(() -> "AWAY".equals(serverActivity()), 10000);

        // opened again, the screen shows what the server has
        UserInfo.setPresenceState("ONLINE");
        openStatusScreen(main);
        waitFor(() -> "AWAY".equals(UserInfo.getPresenceState()), 10000);
        // Confirms that reopening the screen left the server's value unchanged.
        assertEquals("AWAY", serverActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusWithADotInItsLabelIsSet() throws Exception {
        FragmentActivity main = startMain();
        // Relabels the first status definition under the server's lock with a label holding a
        // comma and dots. The row is still looked up by its tag AWAY afterwards.
        synchronized (pbx.data()) {
            ((Map<String, Object>) ((List<Object>) pbx.data().root().get("richPresenceDefinitions")).get(0))
                    .put("label", "Out, back at 2 p.m.");
        }
        // Queried again so the app receives the changed label.
        queryStatuses();

        ListView list = openStatusScreen(main).getView().findViewById(R.id.statusList);
        // Rows are found by tag, not by position, so the order the server lists them in does not
        // matter.
        waitFor(() -> row(list, "AWAY") != null, 10000);
        // The position is taken from the row view itself, and the item id passed is 0.
        list.performItemClick(row(list, "AWAY"), list.getPositionForView(row(list, "AWAY")), 0);
        waitFor(() -> "AWAY".equals(serverActivity()), 10000);
    }

    @Test
    public void typedTargetShowsInTheRow() throws Exception {
        FragmentActivity main = startMain();
        RichPresenceFragment screen = openStatusScreen(main);
        // Edit, then the Away status opens its settings screen
        screen.onOptionsItemSelected(new RoboMenuItem(RichPresenceFragment.MENU_STATUS_EDIT));
        ListView list = screen.getView().findViewById(R.id.statusList);
        waitFor(() -> row(list, "AWAY") != null, 10000);
        list.performItemClick(row(list, "AWAY"), list.getPositionForView(row(list, "AWAY")), 0);
        // shown(main) is polled until the settings screen has replaced the status list.
        waitFor(() -> shown(main) instanceof RichPresenceSettings, 10000);

        // Send calls to > Enter number, 030 7654321, OK
        ListView settings = shown(main).getView().findViewById(R.id.statusList);
        // The settings row is found by its localised label, which the lookup compares with the
        // row's tag.
        String sendTo = main.getString(R.string.contact_presence_status_send_calls_to);
        settings.performItemClick(row(settings, sendTo), settings.getPositionForView(row(settings, sendTo)), 0);
        // The dialog opened by the row. Its neutral button leads on to number entry.
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        targets.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits until a newer dialog than the targets one is the latest, so enter is the number
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != targets, 10000);
        AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(enter).getView()).setText("030 7654321");
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed 030 7654321 must appear in the row as +49307654321, so the value shown is the
        // normalised number, not the raw input.
        waitFor(() -> "+49307654321".equals(((TextView) row(settings, sendTo).findViewById(R.id.statusSettingRowValue)).getText().toString()), 10000);
    }
}
