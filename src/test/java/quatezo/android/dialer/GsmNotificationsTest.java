/*
 * Checks the two notifications the app raises for calls on the phone's mobile line. Setup fakes a
 * connected Wi-Fi network and the phone-state permission, attaches to the PBX server, selects VoIP
 * mode and starts the main activity and the network report. It then restarts the call module
 * without the telecom framework, waits for VoIP registration and exactly one GSM monitor session,
 * and lets the first call query come back empty. The tests add or clear mobile calls on the server
 * through MonitorRoutes and open the notifications through WelcomeScreen. Teardown ends every
 * engine call and waits for the monitor session to close.
 */
package quatezo.android.dialer;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.voip.NetworkAvailability;
import quatezo.android.voip.VoipEngine;
import quatezo.android.voip.VoipPalEng;
import stubs.pbx.MonitorRoutes;
import stubs.pbx.PbxServer;
import stubs.voip.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.settings.BehindLicence.tap;

/**
 * The notifications for a call on the user's mobile: the GSM transfer notification while
 * the GSM call monitor reports a call, which opens the dialer, and the GSM handover notification
 * while this phone is in such a call on Wi-Fi in VoIP mode, which hands the call over to VoIP (a
 * VoIP call to the domain's handover number). Behind the licence check (BehindLicenceCheck) with
 * the PBX stand-in playing the mobile network (MonitorRoutes) and this phone registered for VoIP.
 */
@RunWith(RobolectricTestRunner.class)
public class GsmNotificationsTest {

    /**
     * The ids the app posts these notifications under; the tests look the notifications up by
     * them.
     */
    private static final int HANDOVER_ID = 6, TRANSFER_ID = 7;

    private PbxServer pbx;
    private NotificationManager nm;

    @Before
    public void registered() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Robolectric's network info has no type name, which Android's has
        ReflectionHelpers.setField(wifiNetwork, "mTypeName", "WIFI");
        // Makes Wi-Fi the active network for every test.
        shadowOf(cm).setActiveNetworkInfo(wifiNetwork);
        // Lets the app read the phone's call state, which the handover test sets to off-hook.
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        // Data is static and shared across the sandbox, so mobile calls left by an earlier test
        // are cleared.
        Data.getGSMCalls().clear();
        nm = (NotificationManager) MobileClientApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        Data.getDevices().addAttachDevices();
        Data.getDevices().setCallModeCurrent(CallMode.Type.VOIP);
        // the main screen is up when the VoIP engine starts: it asks there to follow the mobile calls
        BehindLicenceCheck.startMainActivity();
        freshNetworkReport();
        // calls without Android's telecom framework: the app follows the mobile calls itself
        if (VoipEngine.getInstance() != null) {
            ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
            BehindLicenceCheck.waitFor(() -> VoipEngine.getInstance() == null, 10000);
        }
        UserInfo.setUseCallManager(false);
        ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
        // Waits up to 15 seconds for VoipPalEng's static status code to become "status3".
        BehindLicenceCheck.waitFor(() -> "status3".equals(VoipPalEng.voipRegStatusCode), 15000);
        MobileClientApp.sPalService.palMakeSureGSMMonitorIsActiveOrQueryGSMCalls();
        // Counts the server's sessions on the gsmCalls path; the wait ends at exactly one.
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 1, 10000);
        // the app reads the calls once the monitor is open: let that answer (no calls) come before a call starts
        AtomicBoolean read = new AtomicBoolean();
        // The listener only records that an answer came, not what it held.
        MobileClientApp.sPalService.palQueryGSMCall(new PalServiceListener() {
            @Override
            public void onQueryGSMCallResponse(ResponseDataList data) {
                read.set(true);
            }
        });
        BehindLicenceCheck.waitFor(read::get, 10000);
    }

    @After
    public void stop() {
        TelephonyManager tm = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Reset because the handover test leaves the phone off-hook.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Hangs up every engine call at the far end, such as the handover call, and waits for the
        // list to empty before stopping the call module.
        for (Engine.Call c : Engine.calls()) {
            Engine.farEndHangup(c.id);
        }
        BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty(), 10000);
        ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
        // Stops the network report started in setup, so its receivers do not outlive this test.
        NetworkAvailability.stopPropagate();
        // Restores the setting that setup turned off.
        UserInfo.setUseCallManager(true);
        MobileClientApp.sPalService.palStopMonitorGSMCalls(new PalServiceListener());
        // Waits for the server to close the monitor session, so the next setup's wait for exactly
        // one session is not thrown off.
        BehindLicenceCheck.waitFor(() -> gsmMonitors() == 0, 10000);
        BehindLicenceCheck.detach();
    }

    @Test
    @Config(qualifiers = "h720dp") // a phone tall enough for the whole keypad under the toolbar and tabs
    public void transferNotificationFollowsTheMonitorAndOpensTheDialer() {
        // The server reports mobile call d1 for the user, and the app raises the notification with
        // id 7.
        MonitorRoutes.gsmCall(pbx, "alice", "d1", "+4940123456");
        BehindLicenceCheck.waitFor(() -> shadowOf(nm).getNotification(TRANSFER_ID) != null, 10000);
        Notification shown = shadowOf(nm).getNotification(TRANSFER_ID);
        assertEquals(MobileClientApp.getInstance().getString(R.string.transfer_gsm_call),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the address book synced as after the attach, for the dialer's matches
        MobileClientApp.sPalService.palGetAddressBook(new PalServiceListener());
        // Waits until the address book holds at least one contact.
        BehindLicenceCheck.waitFor(() -> Data.getAddressBook().getContactList().size() > 0, 10000);
        // tapped: the main screen opens on its dialer tab, whose keypad deletes with backspace
        FragmentActivity main = throughWelcomeScreen(shown);
        TextView digits = main.findViewById(R.id.digits);
        tap(main.findViewById(R.id.one));
        // One key press leaves "1" in the digits field.
        assertEquals("1", digits.getText().toString());
        // the count strip shows how many contacts match the typed digits
        DialerMatchListViewAdapter matches = (DialerMatchListViewAdapter) ((RecyclerView) main.findViewById(R.id.contactRecyclerView)).getAdapter();
        BehindLicenceCheck.waitFor(() -> matches.getListItemNumber() > 0, 10000);
        // The count label shows the adapter's item count as plain text, for example "3" when three
        // contacts match.
        assertEquals(Integer.toString(matches.getListItemNumber()), ((TextView) main.findViewById(R.id.count)).getText().toString());
        // the keypad panel covers the matches: a finger on it where no key is reaches no row beneath
        tap(main.findViewById(R.id.presenceImageRelativeLayout));
        assertTrue(Engine.calls().isEmpty());
        tap(main.findViewById(R.id.backspace));
        // Backspace removes the single digit, leaving the field empty.
        assertEquals("", digits.getText().toString());
        // and from where the call is transferred
        View transfer = main.findViewById(R.id.gsmTransferButton);
        // The button may appear only after the screen is up, so its visibility is waited for.
        BehindLicenceCheck.waitFor(() -> transfer.getVisibility() == View.VISIBLE, 10000);
        transfer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The transfer dialog is a child fragment, tagged gsm_transfer, of the fragment in
        // drawerItem.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.drawerItem)
                .getChildFragmentManager().findFragmentByTag("gsm_transfer") instanceof TransferDialog);

        // the call ends on the mobile: the notification goes
        MonitorRoutes.clearGsmCall(pbx, "alice", "d1");
        // Clearing d1 on the server must remove the notification within 10 seconds.
        BehindLicenceCheck.waitFor(() -> shadowOf(nm).getNotification(TRANSFER_ID) == null, 10000);
    }

    @Test
    public void handoverNotificationHandsTheMobileCallOverToVoip() throws Exception {
        // on Wi-Fi, this phone takes a call on the mobile network, which the server reports
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("office");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) MobileClientApp.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MobileClientApp.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TelephonyManager tm = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone's own call state is off-hook, as during a mobile call.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        MonitorRoutes.gsmCall(pbx, "alice", "g1", "+4940123456");

        // on Wi-Fi the app offers the handover (the network report runs every few seconds)
        BehindLicenceCheck.waitFor(() -> shadowOf(nm).getNotification(HANDOVER_ID) != null, 20000);
        Notification shown = shadowOf(nm).getNotification(HANDOVER_ID);
        assertEquals(MobileClientApp.getInstance().getString(R.string.handover_gsm_call),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // tapped: the app calls the handover number over VoIP (the network then moves the call)
        throughWelcomeScreen(shown);
        // Exactly one engine call must appear, placed to the handover number checked next.
        BehindLicenceCheck.waitFor(() -> Engine.calls().size() == 1, 10000);
        assertEquals("+4930555000", Engine.calls().get(0).peer);
    }

    /** Starts the app's network report (NetworkAvailability) with this test's application: a call
     *  screen of an earlier test in this sandbox (one runs them all) may have left its flag set
     *  and its receivers with that test's application. */
    private static void freshNetworkReport() throws Exception {
        // Clears the private static flag so startPropagate starts the report again with this
        // test's application.
        Field listening = NetworkAvailability.class.getDeclaredField("listening");
        listening.setAccessible(true);
        listening.setBoolean(null, false);
        NetworkAvailability.startPropagate();
    }

    /** Opens the notification as Android does: WelcomeScreen, then the main activity it starts. */
    private static FragmentActivity throughWelcomeScreen(Notification n) {
        // The PendingIntent's saved intent is the one Android would send when the notification is
        // tapped.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(WelcomeScreen.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity();
        // Skips other started activities until MainPhoneActivity; if none was started, next is
        // null and the assertion fails.
        while (next != null && !MainPhoneActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity();
        }
        assertNotNull(next);
        Activity main = Robolectric.buildActivity(MainPhoneActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentActivity) main;
    }

    /**
     * Counts the server's sessions whose path is gsmCalls, which setup and teardown wait on.
     */
    private int gsmMonitors() {
        int n = 0;
        for (PbxServer.WsSession s : pbx.sessions()) {
            if (s.path.equals("gsmCalls")) {
                n++;
            }
        }
        return n;
    }
}
