package quatezo.android.features;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** Call forwarding (CFU): not switched on from the list without a target; set to an entered number, then to the mobile phone, on its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest extends FeatureScreenTest {

    @Test
    public void listSwitchKeepsThePanelBusyUntilItsAnswer() {
        FeatureInfo listed = new FeatureInfo();
        listed.putParameter("featureName", "CALL_FORWARD_UNCONDITIONAL");
        listed.putParameter("status", "INACTIVE");
        listed.putParameter("destinationUri", "+4930555200");
        tapListSwitch(listed);

        // while the change is out, a details screen leaves the panel's list alone
        assertTrue(FeatureGroup.featureGroup.bUpdateInProgress);
        waitFor(() -> !FeatureGroup.featureGroup.bUpdateInProgress, 10000);
        assertEquals("ACTIVE", serverFeature("CALL_FORWARD_UNCONDITIONAL").get("status"));
    }

    @Test
    public void callForwardingToEnteredNumberIsActive() {
        // the list as a passed refresh left it, shown again without a refresh as after a details screen;
        // its switch asks for the target that is missing and sends nothing
        FeatureInfo listed = new FeatureInfo();
        listed.putParameter("featureName", "CALL_FORWARD_UNCONDITIONAL");
        listed.putParameter("status", "INACTIVE");
        tapListSwitch(listed);
        idle();
        assertEquals(main.getString(R.string.feature_target_number_required), ShadowToast.getTextOfLatestToast());
        assertEquals("INACTIVE", listed.getParameter("status"));
        assertTrue(FeatureUtility.transIds.isEmpty());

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

        // the user's mobile phone, chosen as the target, is sent as the PBX names it
        tapRow(details, 1);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int mobile = 0;
        while (!main.getString(R.string.mobile_phone).equals(choices.getAdapter().getItem(mobile).toString())) mobile++;
        choices.performItemClick(choices.getAdapter().getView(mobile, null, choices), mobile, mobile);
        waitFor(() -> "mobile@pbx.example".equals(serverFeature("CALL_FORWARD_UNCONDITIONAL").get("destinationUri")), 10000);
    }

    /** Shows the feature list with this one entry, as a passed refresh left it, and taps its switch. */
    private void tapListSwitch(FeatureInfo listed) {
        FeaturePanel.featureInfoList.clear();
        FeaturePanel.featureInfoList.add(listed);
        FeaturePanel.bForceStopRefresh = true;
        main.getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, new FeatureGroup()).commitNow();
        idle();
        ListView rows = FeaturePanel.featurePanelInstance.getListView();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.featureRowImage).performClick();
    }
}
