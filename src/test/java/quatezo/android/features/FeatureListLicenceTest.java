/*
 * Forces a feature list refresh, which asks the server again, and checks that its licence refusal
 * shows the feature warning dialog while MOBILE_CONTROL stays inactive.
 */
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

/** The feature list refresh asks the server again and meets its licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class FeatureListLicenceTest extends FeatureScreenTest {

    @Test
    public void featureListRefreshShowsLicenceDialog() {
        // a refresh within a minute of the last one would be skipped
        FeaturePanel.bForceStartRefresh = true;
        FeatureGroup group = new FeatureGroup();
        // Replacing drawerItem with the group starts the forced refresh; the dialog comes with the
        // server's answer, hence the poll with a long timeout.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, group).commitNow();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.feature_warning_title), String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(dialog.isShowing());
        // The refusal must leave the local feature inactive.
        assertFalse(Data.getFeatures().getFeatureByName("MOBILE_CONTROL").isActive());
    }
}
