package quatezo.android.features;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** Call forwarding (CFU) set to an entered number on its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest extends FeatureScreenTest {

    @Test
    public void callForwardingToEnteredNumberIsActive() {
        FeatureDetailsFragment details = openDetails("CALL_FORWARD_UNCONDITIONAL", "INACTIVE");

        // the target row offers "enter number"; the number is normalised by the server
        tapRow(details, 1);
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        targets.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) enter.findViewById(R.id.name)).setText("Office");
        ((EditText) enter.findViewById(R.id.number)).setText("030 555 200");
        enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> serverFeature("CALL_FORWARD_UNCONDITIONAL") != null
                && "+4930555200@pbx.example".equals(serverFeature("CALL_FORWARD_UNCONDITIONAL").get("destinationUri")), 10000);

        // the status switch turns it on
        settled(details);
        tapRow(details, 0);
        waitFor(() -> "ACTIVE".equals(serverFeature("CALL_FORWARD_UNCONDITIONAL").get("status")), 10000);

        // what the server now answers is what the screen shows
        settled(details);
        waitFor(() -> details.getListView().isEnabled(), 10000);
        FeatureDetailsFragment.featureInfoLatest.removeParameter("destinationUri");
        details.onRefresh();
        waitFor(() -> FeatureDetailsFragment.featureInfoLatest.getParameter("destinationUri") != null, 10000);
        assertEquals("ACTIVE", FeatureDetailsFragment.featureInfoLatest.getParameter("status"));
        assertEquals("+4930555200", FeatureDetailsFragment.featureInfoLatest.getParameter("destinationUri"));
    }
}
