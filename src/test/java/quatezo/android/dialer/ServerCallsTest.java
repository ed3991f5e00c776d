/*
 * Drives the dialer, the GSM call monitor and the call transfer end to end against a PbxServer,
 * logged in as alice. Each test acts through the app's screens or its PalService and then polls
 * the server's per-user data (pendingCall, gsmCalls) or its open websocket sessions until the
 * expected state appears. attached fakes a connected Wi-Fi network, makes sure a PalApiJava exists
 * and clears the local GSM call list before starting the server and attaching. detached stops the
 * monitor and waits for its session to close before detaching, so an open monitor cannot reach the
 * next test's gsmMonitors count. Activities are built through startMainController, which picks the
 * phone or tablet main activity and flushes the main looper.
 */
package quatezo.android.dialer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.AppUtility;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;
import quatezo.android.features.FeaturePanel;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import stubs.pbx.MonitorRoutes;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the server places or watches (jobs 4, 7 and 32): callback and call-through calls from the
 * dialer (also to join a meeting), offline a feature's code dialled through the call-through
 * number, the GSM call
 * monitor that the app starts after its attach (and restarts after the server lost it), and the
 * transfer of a GSM call. Each test starts behind the licence check (BehindLicenceCheck) against
 * the PBX stand-in, whose test control plays the mobile network (MonitorRoutes).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /**
     * Started anew in attached for every test; the helpers below read its sessions and user data,
     * locking its data object while they do.
     */
    private PbxServer pbx;

    @Before
    public void attached() throws Exception {
        // A connected Wi-Fi network is set before the attach so the app sees itself online; the
        // offline feature test clears it, and this step restores it for the next test.
        ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        // Cleared before the attach so GSM calls left in the shared Data model by a former test
        // cannot satisfy the size and id checks below.
        Data.getGSMCalls().clear();
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
    }

    @After
    public void detached() {
        AtomicBoolean stopped = new AtomicBoolean();
        // The stop is asynchronous; the listener only records that the answer came.
        MobileClientApp.sPalService.palStopMonitorGSMCalls(new PalServiceListener() {
            @Override
            public void onStopMonitorGSMCallsResponse(boolean success) {
                stopped.set(true);
            }
        });
        // Either the answer or no gsmCalls session left ends the wait, which also covers tests
        // that never opened a monitor, where the count is already zero.
        BehindLicenceCheck.waitFor(() -> stopped.get() || gsmMonitors() == 0, 10000);
        BehindLicenceCheck.detach();
    }

    @Test
    public void callbackFromDialerRingsMobileUntilCancelled() {
        // The monitor is opened before dialling, since the ringing mobile only reaches
        // Data.getGSMCalls through it.
        startGsmMonitor();
        Activity main = startMain("OpenDialer");
        // In callback mode the dial button makes the server hold a callBack call instead of
        // dialling locally.
        useThisPhoneIn(CallMode.Type.CALLBACK);

        EditText digits = main.findViewById(R.id.digits);
        digits.setText("4930555103");
        main.findViewById(R.id.dial).performClick();

        // the server holds the callback call and rings the user's mobile, which the monitor shows
        BehindLicenceCheck.waitFor(() -> pendingCall() != null, 10000);
        assertEquals("callBack", pendingCall().get("callMode"));
        assertEquals("4930555103", pendingCall().get("destinationUri"));
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().size() == 1, 10000);
        assertEquals("4930555103", Data.getGSMCalls().getCallByPos(0).getNumber());

        // the user cancels (the call screen's end button): the server drops the call
        DialerUtility.getInstance().cancelCall();
        // The wait needs both sides gone: the server's pending call and the monitored GSM call.
        BehindLicenceCheck.waitFor(() -> pendingCall() == null && Data.getGSMCalls().size() == 0, 10000);
    }

    @Test
    public void callThroughFromDialerHandsOnToAndroidDialer() {
        Activity main = startMain("OpenDialer");
        // CALL_PHONE is granted so Android lets the app start ACTION_CALL itself.
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
        useThisPhoneIn(CallMode.Type.CALLTHROUGH);
        // Clears earlier started activities so the poll below only sees intents from this dial.
        shadowOf(MobileClientApp.getInstance()).clearNextStartedActivities();

        EditText digits = main.findViewById(R.id.digits);
        digits.setText("4930555103");
        main.findViewById(R.id.dial).performClick();

        BehindLicenceCheck.waitFor(() -> pendingCall() != null, 10000);
        assertEquals("callThrough", pendingCall().get("callMode"));
        // In call-through mode the destination is stored as a SIP URI on the PBX domain, unlike
        // the bare digits of a callback.
        assertEquals("sip:4930555103@pbx.example", pendingCall().get("destinationUri"));
        // the server took the call: the phone dials the call-through number over the mobile network
        Intent[] call = new Intent[1];
        // The call intent is started only after the server's answer, so the started-activity queue
        // is drained inside the poll; other intents are dropped and the first ACTION_CALL is kept
        // in the one-element array the lambda can write to.
        BehindLicenceCheck.waitFor(() -> {
            for (Intent i = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity(); i != null && call[0] == null;
                    i = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity()) {
                if (Intent.ACTION_CALL.equals(i.getAction())) {
                    call[0] = i;
                }
            }
            return call[0] != null;
        }, 10000);
        // The mobile network dials the call-through number, not the typed digits.
        assertEquals("+4930555999", call[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void offlineFeatureCodeIsDialledThroughCallThroughNumber() {
        Activity main = startMain("default");
        // the PBX's feature codes, as the app asks for them after the attach
        MobileClientApp.sPalService.palGetFeatureCodes(new PalServiceListener());
        // A non-empty CFU code shows the server's answer has been stored in Data.getFeatures.
        BehindLicenceCheck.waitFor(() -> !Data.getFeatures().getFeatureByName("CALL_FORWARD_UNCONDITIONAL").getFeatureCode().isEmpty(), 10000);

        // without a network the features tab lists the features offline; the user taps CFU
        ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the test goes offline for the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // The features tab is the last one; the idle that follows lets the switch create
        // FeaturePanel so featurePanelInstance is set.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = FeaturePanel.featurePanelInstance.getListView();
        ListAdapter adapter = list.getAdapter();
        // Each row is inflated fresh from the adapter; rows without featureOfflineRowText fail the
        // null check and are skipped, and only the row labelled for unconditional forwarding is
        // clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(R.id.featureOfflineRowText);
            if (text != null && "Unconditional forwarding".contentEquals(text.getText())) {
                list.performItemClick(row, i, adapter.getItemId(i));
            }
        }

        // the phone dials the call-through number, then 1, the code and its checksum
        String dialled = null;
        // The call was started from the activity, so its shadow is read; when several ACTION_CALL
        // intents are queued the last one wins.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (Intent.ACTION_CALL.equals(i.getAction())) {
                dialled = i.getDataString();
            }
        }
        assertEquals("tel://+4930555999,12121#", dialled);
    }

    @Test
    public void meetingIsJoinedByCallback() {
        startMain("default");
        useThisPhoneIn(CallMode.Type.CALLBACK);
        // Queried so that m1 is in Data.getMeetings before a Conference is built from it.
        MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener());
        BehindLicenceCheck.waitFor(() -> Data.getMeetings().getMeetingById("m1") != null, 10000);

        // what the meeting button of a Recents entry does
        Meeting meeting = Data.getMeetings().getMeetingById("m1");
        DialerUtility.getInstance().placeConferenceCall(new Conference(meeting));

        // the server calls back to connect this phone to the meeting's dial-in number, unchanged
        BehindLicenceCheck.waitFor(() -> pendingCall() != null, 10000);
        assertEquals("callBack", pendingCall().get("callMode"));
        assertEquals("-+4930555900", pendingCall().get("destinationUri"));
    }

    @Test
    public void gsmMonitorRestartsAfterLossAndQueriesCalls() {
        startGsmMonitor();
        // d1 is seen first so the monitor is known to work before the server drops it.
        MonitorRoutes.gsmCall(pbx, "alice", "d1", "+4940123456");
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().getCallById("d1") != null, 10000);

        // the server loses the monitor; a call ends and another starts while nobody watches
        MonitorRoutes.dropMonitors(pbx);
        // Waiting for zero sessions makes sure d2 is added while no monitor is open, so it can
        // only reach the app through the query made after the restart.
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 0, 10000);
        MonitorRoutes.gsmCall(pbx, "alice", "d2", "+4930777888");

        // the script opens the monitor again (MonitorActive) and the app asks for the calls
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().getCallById("d2") != null, 15000);
        // Exactly one session: the restart must not leave an old and a new monitor open side by
        // side.
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 1, 10000);
    }

    @Test
    public void gsmCallIsTransferredFromDialer() {
        startGsmMonitor();
        // The controller is kept so the activity can be recreated after the dialog opens.
        ActivityController<? extends Activity> controller = startMainController("default");
        // the dialer's slider page (as the tablet's dialer popup shows it) has the transfer button
        DialerFragment slider = new DialerFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("mode", Dialer.MODE_SLIDER);
        slider.setArguments(args);
        ((FragmentActivity) controller.get()).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, slider).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        MonitorRoutes.gsmCall(pbx, "alice", "d7", "+4940123456");
        View transfer = slider.getView().findViewById(R.id.gsmTransferButton);
        // The transfer button becomes visible only once the monitored call d7 reaches the slider,
        // hence the poll.
        BehindLicenceCheck.waitFor(() -> transfer.getVisibility() == View.VISIBLE, 10000);

        // the transfer dialog asks for the target of the one call, also after the phone is turned
        transfer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate plays the turn of the phone; the dialog must then be found again in the new
        // activity, nested as a child fragment of one of its fragments.
        Activity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        TransferDialog dialog = (TransferDialog) ((FragmentActivity) main).getSupportFragmentManager()
                .getFragments().stream().flatMap(f -> f.getChildFragmentManager().getFragments().stream())
                .filter(f -> f instanceof TransferDialog).findFirst().get();
        SearchView search = dialog.getDialog().findViewById(R.id.search);
        // Submitting the query with true sends the transfer to this number.
        search.setQuery("+4930555103", true);
        shadowOf(Looper.getMainLooper()).idle();

        // the status shows the server's answer; then the call leaves the mobile
        String success = main.getString(R.string.transfer_status_success);
        BehindLicenceCheck.waitFor(() -> {
            TextView status = statusText(main);
            return status != null && success.contentEquals(status.getText());
        }, 10000);
        // Success alone is not enough: the server must remove the call from alice's gsmCalls and
        // the monitor must remove it locally.
        BehindLicenceCheck.waitFor(() -> serverGsmCalls() == 0 && Data.getGSMCalls().size() == 0, 10000);
    }

    /** The status line of the open transfer dialog, or null. */
    private static TextView statusText(Activity main) {
        // Searches only the child fragments, where the transfer dialog is found above; null while
        // the dialog or its view is absent makes the poll keep waiting.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment d : f.getChildFragmentManager().getFragments()) {
                if (d instanceof TransferDialog && ((TransferDialog) d).getDialog() != null) {
                    View v = ((TransferDialog) d).getDialog().findViewById(R.id.status_text);
                    if (v != null) {
                        return (TextView) v;
                    }
                }
            }
        }
        return null;
    }

    /** This phone, as the app makes it after the attach, in the given call mode. */
    private static void useThisPhoneIn(CallMode.Type mode) {
        // Needs the attach first; the mode is set on the current device, which is what the dial
        // buttons follow.
        Data.getDevices().addAttachDevices();
        Data.getDevices().setCallModeCurrent(mode);
    }

    /** The app's own step after an attach: the GSM call monitor. */
    private void startGsmMonitor() {
        // The wait for exactly one gsmCalls session makes callers go on only after the monitor is
        // open on the server.
        MobileClientApp.sPalService.palMakeSureGSMMonitorIsActiveOrQueryGSMCalls();
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 1, 10000);
    }

    private int gsmMonitors() {
        int n = 0;
        // Counts the server's open websocket sessions on the gsmCalls path.
        for (PbxServer.WsSession s : pbx.sessions()) {
            if (s.path.equals("gsmCalls")) {
                n++;
            }
        }
        return n;
    }

    private int serverGsmCalls() {
        // Locks the server's data while reading; a missing gsmCalls entry counts as zero calls.
        synchronized (pbx.data()) {
            Object calls = pbx.data().findUser("alice").data.get("gsmCalls");
            return calls == null ? 0 : ((java.util.List<?>) calls).size();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pendingCall() {
        // Returns alice's pendingCall map, or null while the server holds no call, under the same
        // lock as the server's data.
        synchronized (pbx.data()) {
            return (Map<String, Object>) pbx.data().findUser("alice").data.get("pendingCall");
        }
    }

    private static Activity startMain(String action) {
        return startMainController(action).get();
    }

    private static ActivityController<? extends Activity> startMainController(String action) {
        // Defaults are reset before each start; the parent extra Login and the action extra make
        // the activity start as after a login, on the screen the action names, such as OpenDialer.
        MobileClientApp.getInstance().setAppDefaultValues();
        Class<? extends Activity> cls = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent intent = new Intent(MobileClientApp.getInstance(), cls);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", action);
        // setup runs the activity through create, start and resume; the idle then flushes work it
        // posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
