package quatezo.android.deskphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Map;

import SelbeBex.common.PalApiJava;
import SelbeBex.dns.DNSClient;
import SelbeBex.dns.NAPTR_Record;
import quatezo.android.app.AppUtility;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.dialer.DeviceSelectionFragment;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.voip.CSTAEngine;
import quatezo.android.voip.CallConnection;
import quatezo.android.voip.CallScreenActivity;
import quatezo.android.voip.VoipEngine;
import stubs.csta.CstaServer;
import stubs.pbx.PbxServer;

/**
 * The desk phone on the user's desk, controlled over SIP-CSTA: through the app's call mode
 * selection, CSTAEngine, the PAL's script and SelbeBex.sipcsta, against the CSTA stand-in
 * (stubs.csta.CstaServer, at the address the PBX stand-in's provisioning names; the far end
 * answers when the test says so). Each test starts behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class DeskPhoneCtiTest {

    @Rule
    public TestName test = new TestName();

    private Device deskPhone;
    private DatagramSocket silentDns;

    @Before
    @SuppressWarnings("unchecked")
    public void attached() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PbxServer pbx = BehindLicenceCheck.startPbx();
        Map<String, Object> provisioning = (Map<String, Object>) pbx.data().findUser("alice").data.get("provisioning");
        provisioning.put("CSTA_SERVER_PORT", "" + port);
        if (test.getMethodName().equals("deskPhoneServerByHostNameIsReachedWhenDnsDoesNotAnswer")) {
            // a name the system resolves, which the PAL also asks a name server for that does not answer
            silentDns = new DatagramSocket();
            DNSClient.getInstance().addServer("127.0.0.1", silentDns.getLocalPort());
            provisioning.put("CSTA_SERVER", "LOCALHOST");
        }
        CstaServer.start(port, PbxServer.defaultDataFile(), -1);
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        // a later test of the same JVM: the app's PalService was made by an earlier one
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        deskPhone = new Device("2001", Device.Type.SERVER, "Desk phone");
        deskPhone.setForCsta(true);
        Data.getDevices().add(deskPhone);
    }

    @After
    public void stop() {
        ModuleManager.getModuleManager().getVoipInterface().stopCSTAMonitor();
        BehindLicenceCheck.detach();
        CstaServer.stop();
        if (silentDns != null) silentDns.close();
    }

    /** The desk phone is chosen as the CTI device: its calls are monitored from now on. */
    private void chooseDeskPhone() {
        DeviceSelectionFragment.setCallMode(deskPhone, CallMode.Type.CTI);
        BehindLicenceCheck.waitFor(() -> "status3".equals(CSTAEngine.ctiRegStatusCode), 30000);
    }

    @Test
    public void deskPhoneBecomesTheCtiDevice() {
        chooseDeskPhone();
        assertEquals(CallMode.Type.CTI, Data.getDevices().getCallModeCurrent());
        assertSame(deskPhone, Data.getDevices().getActive());
        assertEquals(true, ModuleManager.getModuleManager().getVoipInterface().isCSTAMonitorStarted());
    }

    @Test
    public void deskPhoneServerByHostNameIsReachedWhenDnsDoesNotAnswer() {
        chooseDeskPhone();
        assertEquals(true, ModuleManager.getModuleManager().getVoipInterface().isCSTAMonitorStarted());
    }

    /** The desk phone's server named by NAPTR: the name server's answer starts with an alias. */
    @Test
    public void naptrAnswerAfterAnAliasIsRead() throws Exception {
        try (DatagramSocket dns = new DatagramSocket()) {
            new Thread(() -> {
                try {
                    DatagramPacket q = new DatagramPacket(new byte[512], 512);
                    dns.receive(q);
                    ByteArrayOutputStream r = new ByteArrayOutputStream();
                    r.write(q.getData(), 0, q.getLength());
                    byte[] target = {3, 's', 'i', 'p', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0};
                    // the alias of the asked name, then its NAPTR record
                    r.write(new byte[] {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 13});
                    r.write(target);
                    r.write(target);
                    r.write(new byte[] {0, 35, 0, 1, 0, 0, 0, 60, 0, 34, 0, 10, 0, 10, 1, 's', 7, 'S', 'I', 'P', '+', 'D', '2', 'T', 0,
                            4, '_', 's', 'i', 'p', 4, '_', 't', 'c', 'p', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0});
                    byte[] a = r.toByteArray();
                    a[2] = (byte) 0x81;
                    a[3] = (byte) 0x80;
                    a[7] = 2;
                    dns.send(new DatagramPacket(a, a.length, q.getSocketAddress()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            DNSClient.getInstance().addServer("127.0.0.1", dns.getLocalPort());
            NAPTR_Record[] naptr = DNSClient.getInstance().resolveNAPTR("pbx.example");
            assertEquals(1, naptr.length);
            assertEquals("_sip._tcp.example", naptr[0].replacement);
        }
    }

    @Test
    public void dialledNumberRingsThenIsAnsweredAndHungUp() {
        chooseDeskPhone();
        Activity main = startMain();
        EditText digits = main.findViewById(R.id.digits);
        digits.setText("200");
        main.findViewById(R.id.dial).performClick();

        Activity screen = callScreen();
        TextView state = screen.findViewById(R.id.callTime);
        String ringing = main.getString(R.string.call_state_ringing);
        BehindLicenceCheck.waitFor(() -> state.getText().toString().startsWith(ringing), 10000);
        VoipEngine engine = VoipEngine.getInstance();
        assertEquals(CallConnection.CallType.CSTA, engine.getActiveCall().mCallType);
        assertTrue(CstaServer.farEndAnswer("200"));
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.CONNECTED, 10000);

        screen.findViewById(R.id.endButton).performClick();
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.DISCONNECTED, 10000);
    }

    /** The in-call screen the app asked Android to start. */
    private static Activity callScreen() {
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null || !CallScreenActivity.class.getName().equals(started.getComponent().getClassName())) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity();
            if (System.currentTimeMillis() > end) throw new AssertionError("no in-call screen started");
        }
        Activity screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static CallConnection.State activeState() {
        VoipEngine engine = VoipEngine.getInstance();
        CallConnection call = engine == null ? null : engine.getActiveCall();
        return call == null ? null : call.mcallState;
    }

    /** The main activity with the dialer, as Login starts it. */
    private static Activity startMain() {
        MobileClientApp.getInstance().setAppDefaultValues();
        Class<? extends Activity> cls = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent intent = new Intent(MobileClientApp.getInstance(), cls);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", "OpenDialer");
        Activity main = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
