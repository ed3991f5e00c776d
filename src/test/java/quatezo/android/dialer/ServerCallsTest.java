package quatezo.android.dialer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.AppUtility;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import stubs.pbx.MonitorRoutes;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the server places or watches (jobs 4 and 7): a callback call from the dialer, the GSM call
 * monitor that the app starts after its attach (and restarts after the server lost it), and the
 * transfer of a GSM call. Each test starts behind the licence check (BehindLicenceCheck) against
 * the PBX stand-in, whose test control plays the mobile network (MonitorRoutes).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private PbxServer pbx;

    @Before
    public void attached() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        Data.getGSMCalls().clear();
        pbx = BehindLicenceCheck.startPbx();
        // the PAL's websockets use Android's default TLS socket factory, which does not read the
        // trust store that startPbx names: trust the stand-in's certificate there
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(PbxServer.clientContext().getSocketFactory());
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
    }

    @After
    public void detached() {
        AtomicBoolean stopped = new AtomicBoolean();
        MobileClientApp.sPalService.palStopMonitorGSMCalls(new PalServiceListener() {
            @Override
            public void onStopMonitorGSMCallsResponse(boolean success) {
                stopped.set(true);
            }
        });
        BehindLicenceCheck.waitFor(() -> stopped.get() || gsmMonitors() == 0, 10000);
        BehindLicenceCheck.detach();
        PbxServer.stop();
    }

    @Test
    public void callbackFromDialerReachesServerAndRingsMobile() {
        startGsmMonitor();
        Activity main = startMain("OpenDialer");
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
    }

    @Test
    public void callThroughFromDialerHandsOnToAndroidDialer() {
        Activity main = startMain("OpenDialer");
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
        useThisPhoneIn(CallMode.Type.CALLTHROUGH);
        shadowOf(MobileClientApp.getInstance()).clearNextStartedActivities();

        EditText digits = main.findViewById(R.id.digits);
        digits.setText("4930555103");
        main.findViewById(R.id.dial).performClick();

        BehindLicenceCheck.waitFor(() -> pendingCall() != null, 10000);
        assertEquals("callThrough", pendingCall().get("callMode"));
        assertEquals("sip:4930555103@pbx.example", pendingCall().get("destinationUri"));
        // the server took the call: the phone dials the call-through number over the mobile network
        Intent[] call = new Intent[1];
        BehindLicenceCheck.waitFor(() -> {
            for (Intent i = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity(); i != null && call[0] == null;
                    i = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity()) {
                if (Intent.ACTION_CALL.equals(i.getAction())) {
                    call[0] = i;
                }
            }
            return call[0] != null;
        }, 10000);
        assertEquals("+4930555999", call[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void gsmMonitorRestartsAfterLossAndQueriesCalls() {
        startGsmMonitor();
        MonitorRoutes.gsmCall(pbx, "alice", "d1", "+4940123456");
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().getCallById("d1") != null, 10000);

        // the server loses the monitor; a call ends and another starts while nobody watches
        MonitorRoutes.dropMonitors(pbx);
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 0, 10000);
        MonitorRoutes.gsmCall(pbx, "alice", "d2", "+4930777888");

        // the script opens the monitor again (MonitorActive) and the app asks for the calls
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().getCallById("d2") != null, 15000);
        assertEquals(1, gsmMonitors());
    }

    @Test
    public void gsmCallIsTransferred() {
        startGsmMonitor();
        MonitorRoutes.gsmCall(pbx, "alice", "d7", "+4940123456");
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().getCallById("d7") != null, 10000);
        GSMCalls.Call call = Data.getGSMCalls().getCallById("d7");

        // what TransferDialog does with the target the user picked
        DialerUtility.getInstance().doGSMTransfer(call, "+4930555103");
        BehindLicenceCheck.waitFor(() -> serverGsmCalls() == 0, 10000);
        // the call left the mobile: the monitor's ConnectionCleared removes it
        BehindLicenceCheck.waitFor(() -> Data.getGSMCalls().size() == 0, 10000);
    }

    /** This phone is the active device, in the given call mode. */
    private static void useThisPhoneIn(CallMode.Type mode) {
        Device phone = new Device("this-phone", Device.Type.ATTACH, "This phone");
        Data.getDevices().add(phone);
        Data.getDevices().setThis(phone);
        Data.getDevices().setActive(phone);
        Data.getDevices().setCallModeCurrent(mode);
    }

    /** The app's own step after an attach: the GSM call monitor. */
    private void startGsmMonitor() {
        MobileClientApp.sPalService.palMakeSureGSMMonitorIsActiveOrQueryGSMCalls();
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 1, 10000);
    }

    private int gsmMonitors() {
        int n = 0;
        for (PbxServer.WsSession s : pbx.sessions()) {
            if (s.path.equals("gsmCalls")) {
                n++;
            }
        }
        return n;
    }

    private int serverGsmCalls() {
        synchronized (pbx.data()) {
            Object calls = pbx.data().findUser("alice").data.get("gsmCalls");
            return calls == null ? 0 : ((java.util.List<?>) calls).size();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pendingCall() {
        synchronized (pbx.data()) {
            return (Map<String, Object>) pbx.data().findUser("alice").data.get("pendingCall");
        }
    }

    private static Activity startMain(String action) {
        MobileClientApp.getInstance().setAppDefaultValues();
        Class<? extends Activity> cls = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent intent = new Intent(MobileClientApp.getInstance(), cls);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", action);
        Activity main = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
