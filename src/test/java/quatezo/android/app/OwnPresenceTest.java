package quatezo.android.app;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** The own presence chosen on the status screen is set on the server and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class OwnPresenceTest {

    private PbxServer pbx;

    @After
    public void stopPbx() {
        BehindLicenceCheck.detach();
    }

    @SuppressWarnings("unchecked")
    private String serverActivity() {
        synchronized (pbx.data()) {
            return String.valueOf(((Map<String, Object>) pbx.data().userById("1001").data.get("presence")).get("activity"));
        }
    }

    private static RichPresenceFragment openStatusScreen(FragmentActivity main) {
        RichPresenceFragment screen = new RichPresenceFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.drawerItem, screen).commitNow();
        return screen;
    }

    @Test
    public void chosenStatusIsSetAndReadBack() throws Exception {
        // Android creates the manifest's providers as the process starts; Robolectric only on
        // request (the rich presence states are stored through it)
        Robolectric.setupContentProvider(MainContentProvider.class, RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
        // the statuses the server offers, as the app asks for them after its attach
        boolean[] listed = {false};
        MobileClientApp.sPalService.palQueryRichPresenceActivityList(new PalServiceListener() {
            @Override
            public void onQueryRichPresenceActivityListResponse(ResponseDataList response) {
                super.onQueryRichPresenceActivityListResponse(response);
                listed[0] = true;
            }
        });
        waitFor(() -> listed[0], 10000);


        RichPresenceFragment screen = openStatusScreen(main);
        waitFor(() -> "ONLINE".equals(UserInfo.getPresenceState()), 10000);
        ListView list = screen.getView().findViewById(R.id.statusList);
        ListAdapter adapter = list.getAdapter();
        int away = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).endsWith(".AWAY")) {
                away = i;
            }
        }
        list.performItemClick(adapter.getView(away, null, list), away, adapter.getItemId(away));
        waitFor(() -> "AWAY".equals(serverActivity()), 10000);

        // opened again, the screen shows what the server has
        UserInfo.setPresenceState("ONLINE");
        openStatusScreen(main);
        waitFor(() -> "AWAY".equals(UserInfo.getPresenceState()), 10000);
        assertEquals("AWAY", serverActivity());
    }
}
