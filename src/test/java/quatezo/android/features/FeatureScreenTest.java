package quatezo.android.features;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import stubs.pbx.PbxServer;

import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** The feature screens behind the licence check, against the PBX stand-in: the start and the
 *  screen steps the feature tests share. */
public abstract class FeatureScreenTest {

    PbxServer pbx;
    FragmentActivity main;

    @Before
    public void attach() throws Exception {
        // answers a former test's screens waited for are of no use here
        FeatureUtility.transIds.clear();
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        // Android creates the manifest's providers as the process starts; Robolectric only on request
        Robolectric.setupContentProvider(MainContentProvider.class, RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
    }

    @After
    public void stopPbx() {
        BehindLicenceCheck.detach();
    }

    /** Opens a feature's detail screen as FeaturePanel does for a tapped row. */
    FeatureDetailsFragment openDetails(String featureName, String status) {
        FeatureInfo info = new FeatureInfo();
        info.putParameter("featureName", featureName);
        info.putParameter("status", status);
        Bundle args = new Bundle();
        args.putSerializable("featureInfo", info);
        args.putString("parent", "FEATURE");
        args.putInt("index", 0);
        FeatureDetailsFragment details = new FeatureDetailsFragment();
        details.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, details).commitNow();
        waitFor(() -> FeatureDetailsFragment.getInstance() == details, 5000);
        return details;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen has the answers to the requests it sent. */
    static void settled(FeatureDetailsFragment details) {
        waitFor(() -> FeatureUtility.transIds.isEmpty(), 10000);
    }

    /** Taps a row of the detail list. */
    static void tapRow(FeatureDetailsFragment details, int position) {
        ListView list = details.getListView();
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> serverFeature(String featureName) {
        synchronized (pbx.data()) {
            for (Object o : (List<Object>) pbx.data().userById("1001").data.get("features")) {
                Map<String, Object> f = (Map<String, Object>) o;
                if (featureName.equals(f.get("featureName"))) {
                    return f;
                }
            }
        }
        return null;
    }
}
