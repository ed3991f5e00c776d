package quatezo.android.voip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.AppUtility;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Profile;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;
import stubs.pbx.PbxServer;
import stubs.voip.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VoIP calls through the app's screens, its VoipEngine and VoipPalEng, the PAL's Lua script and
 * the VoIP engine stand-in (stubs.voip.Engine; the far ends behave as voip-data.properties says:
 * 4480 rings until it is answered, others answer after a moment). Each test starts behind the
 * licence check with this phone in VoIP mode and its VoIP registration done.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    private static final String RINGS_LONG = "4480";
    private static final String ANSWERS = "4711";
    private static final String OTHER = "4712";

    @Before
    public void registered() throws Exception {
        // this phone is on Wi-Fi (VoIP over the mobile network is off by default)
        ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // One sandbox runs every test: the app object is new, but ServiceManager keeps the
        // PalService of the first test, so the PAL API that its constructor names is named again.
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        PbxServer pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        // this phone, as the app makes it after the attach
        Data.getDevices().addAttachDevices();
        Data.getDevices().setCallModeCurrent(CallMode.Type.VOIP);
        // the user's setting: calls without Android's telecom framework (a call module left by an
        // earlier test in this sandbox is stopped first, so the setting takes effect)
        if (VoipEngine.getInstance() != null) {
            ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
            settle(1500);
        }
        UserInfo.setUseCallManager(false);
        ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
        BehindLicenceCheck.waitFor(() -> "status3".equals(VoipPalEng.voipRegStatusCode), 15000);
    }

    @After
    public void stop() {
        // the far ends hang up what is left, so the next test starts without calls
        for (Engine.Call c : Engine.calls()) {
            Engine.farEndHangup(c.id);
        }
        BehindLicenceCheck.waitFor(VoipCallTest::noCall, 10000);
        // the call module stops as when the app's service stops, so the next test (one sandbox
        // runs them all) builds its own VoipEngine
        ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
        settle(1500);
        UserInfo.setUseCallManager(true);
        BehindLicenceCheck.detach();
    }

    @Test
    public void registrationStatusFollowsTheMonitor() {
        VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
        MobileClientApp app = MobileClientApp.getInstance();
        assertEquals(app.getString(R.string.voip_account_reg_status3), voip.getVoIPRegistrationStatusString());
        assertEquals(true, Engine.registered());

        voip.stopVoipMonitor();
        BehindLicenceCheck.waitFor(() -> !Engine.registered(), 10000);
        assertEquals(app.getString(R.string.voip_account_reg_status1), voip.getVoIPRegistrationStatusString());
    }

    @Test
    public void accountSwitchedOnAfterAPasswordChangeRegistersAgain() {
        startMain("profile");
        ListView rows = Profile.getInstance().getListView();
        int password = 0;
        while (!MobileClientApp.getInstance().getString(R.string.voip_password).equals(rows.getAdapter().getItem(password))) {
            password++;
        }
        rows.performItemClick(rows.getAdapter().getView(password, null, rows), password, password);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("new-secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BehindLicenceCheck.waitFor(() -> !Engine.registered(), 10000);

        // the user switches the account (its first row) off and on again
        CompoundButton enabled = rows.getAdapter().getView(0, null, rows).findViewById(R.id.toggleButton2);
        enabled.performClick();
        enabled.performClick();
        BehindLicenceCheck.waitFor(Engine::registered, 15000);
    }

    @Test
    public void dialledCallRingsThenConnectsAndHangsUp() {
        Activity main = startMain("OpenDialer");
        EditText digits = main.findViewById(R.id.digits);
        digits.setText(RINGS_LONG);
        main.findViewById(R.id.dial).performClick();

        Activity screen = callScreen(RINGS_LONG);
        TextView state = screen.findViewById(R.id.callTime);
        String ringing = main.getString(R.string.call_state_ringing);
        BehindLicenceCheck.waitFor(() -> state.getText().toString().startsWith(ringing), 10000);
        assertEquals(CallConnection.State.DIALING, activeState());

        assertEquals(true, Engine.farEndAnswer(RINGS_LONG));
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.CONNECTED, 10000);

        screen.findViewById(R.id.endButton).performClick();
        BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty(), 10000);
        BehindLicenceCheck.waitFor(VoipCallTest::noCall, 10000);
    }

    @Test
    public void incomingCallIsAnswered() {
        startMain("default");
        String cid = Engine.placeIncomingCall("4321", "Bob");
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.RINGING, 10000);
        Activity screen = callScreen("Bob");
        View answer = screen.findViewById(R.id.answerButton);
        answer.performClick();
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.CONNECTED, 10000);
        assertEquals(cid, VoipEngine.getInstance().getActiveCall().CID);
        assertEquals("Established", Engine.calls().get(0).state);
    }

    @Test
    public void incomingCallIsRejected() {
        startMain("default");
        Engine.placeIncomingCall("4321", "Bob");
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.RINGING, 10000);
        Activity screen = callScreen("Bob");
        screen.findViewById(R.id.rejectButton).performClick();
        BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty() && noCall(), 10000);
    }

    @Test
    public void heldCallIsRetrieved() {
        startMain("default");
        VoipEngine engine = VoipEngine.getInstance();
        String cid = connectedCall(engine, ANSWERS);

        engine.holdCall(cid);
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.HOLDING, 10000);
        assertEquals("Held", engineCall(cid).state);
        engine.unHoldCall(cid);
        BehindLicenceCheck.waitFor(() -> activeState() == CallConnection.State.CONNECTED, 10000);
        assertEquals("Established", engineCall(cid).state);
    }

    @Test
    public void secondCallHoldsFirstThenSwapAndAttendedTransfer() {
        startMain("default");
        VoipEngine engine = VoipEngine.getInstance();
        String first = connectedCall(engine, ANSWERS);
        // a second call while the first is connected: a consultation call, the first is held
        String second = connectedCall(engine, OTHER);
        assertEquals("Held", engineCall(first).state);
        assertEquals("Established", engineCall(second).state);

        // swapping takes the first back and holds the second
        engine.switchCall(engine.getActiveCall());
        BehindLicenceCheck.waitFor(() -> first.equals(engine.getActiveCall().CID)
                && activeState() == CallConnection.State.CONNECTED, 10000);
        assertEquals("Established", engineCall(first).state);
        assertEquals("Held", engineCall(second).state);

        // attended transfer: the two far ends are joined, both calls end here
        engine.TransferCall(first, null);
        BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty() && noCall(), 10000);
    }

    @Test
    public void twoCallsAreJoinedInAConference() {
        startMain("default");
        VoipEngine engine = VoipEngine.getInstance();
        connectedCall(engine, ANSWERS);
        String second = connectedCall(engine, OTHER);
        engine.conferenceReq(second, null);
        BehindLicenceCheck.waitFor(() -> engine.isInConference(), 10000);
    }

    @Test
    public void keypadDigitsMuteAndRecordingReachTheCall() {
        startMain("default");
        VoipEngine engine = VoipEngine.getInstance();
        String cid = connectedCall(engine, ANSWERS);
        Activity screen = callScreen(ANSWERS);

        screen.findViewById(R.id.keypadCallMenuButton).performClick();
        for (int key : new int[] {R.id.dtmfone, R.id.dtmfpound}) {
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            screen.findViewById(key).dispatchTouchEvent(down);
            down.recycle();
        }
        BehindLicenceCheck.waitFor(() -> "1#".equals(engineCall(cid).digits), 10000);
        assertEquals("1#", ((TextView) screen.findViewById(R.id.dtmfdigits)).getText().toString());

        screen.findViewById(R.id.muteCallMenuButton).performClick();
        BehindLicenceCheck.waitFor(() -> engineCall(cid).muted, 10000);

        View record = screen.findViewById(R.id.recordCallMenuButton);
        record.performClick();
        BehindLicenceCheck.waitFor(() -> engine.getActiveCall().isRecording() && Engine.recording(cid), 10000);
        record.performClick();
        BehindLicenceCheck.waitFor(() -> !Engine.recording(cid), 10000);
        assertEquals(false, engine.getActiveCall().isRecording());

        // a finger's swipe to the left across the menu (from a label) shows its second page: pickup, handover
        View label = screen.findViewById(R.id.muteCallMenuText), window = screen.getWindow().getDecorView();
        int[] at = new int[2];
        label.getLocationInWindow(at);
        float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
        int[][] strokes = {{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, 100, 20}, {MotionEvent.ACTION_UP, 250, 40}};
        for (int[] e : strokes) window.dispatchTouchEvent(MotionEvent.obtain(0, e[2], e[0], x - e[1], y, 0));
        assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.flipMenuView)).getDisplayedChild());
    }

    @Test
    public void blindTransferHandsTheCallOn() {
        startMain("default");
        VoipEngine engine = VoipEngine.getInstance();
        String cid = connectedCall(engine, ANSWERS);
        engine.TransferCall(cid, OTHER);
        BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty() && noCall(), 10000);
    }

    @Test
    public void blindTransferWhileOnAMobileCallHandsTheCallOn() {
        startMain("default");
        VoipEngine engine = VoipEngine.getInstance();
        String first = connectedCall(engine, ANSWERS);
        String second = connectedCall(engine, OTHER);
        // a call on the mobile is taken, then the second VoIP call ends: the first one is left, held
        engine.gsmCallAnswered();
        try {
            Engine.farEndHangup(second);
            BehindLicenceCheck.waitFor(() -> first.equals(engine.getActiveCall().CID), 10000);
            engine.TransferCall(first, OTHER);
            BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty() && noCall(), 10000);
        } finally {
            engine.gsmCallDisconnected();
        }
    }

    @Test
    public void speakerAndOngoingNotificationFollowTheCall() {
        startMain("default");
        String cid = connectedCall(VoipEngine.getInstance(), ANSWERS);
        ActivityController<CallScreenActivity> screen = callScreenController(ANSWERS);

        AudioManager audio = (AudioManager) MobileClientApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // the volume keys set the call's volume
        assertEquals(AudioManager.STREAM_VOICE_CALL, screen.get().getVolumeControlStream());
        View speaker = screen.get().findViewById(R.id.speakerCallMenuButton);
        speaker.performClick();
        BehindLicenceCheck.waitFor(audio::isSpeakerphoneOn, 10000);
        speaker.performClick();
        BehindLicenceCheck.waitFor(() -> !audio.isSpeakerphoneOn(), 10000);

        // leaving the screen while the call is up puts up the ongoing notification; it goes with the call
        screen.pause();
        NotificationManager nm = (NotificationManager) screen.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(MobileClientService.INCALLSCREEN_NOTIFICATION_ID);
        assertNotNull(shown);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ANSWERS, shadowOf(shown).getContentTitle().toString());
        Engine.farEndHangup(cid);
        BehindLicenceCheck.waitFor(() -> shadowOf(nm).getNotification(MobileClientService.INCALLSCREEN_NOTIFICATION_ID) == null, 10000);
    }

    @Test
    public void endedCallLandsInTheRecents() {
        Robolectric.setupContentProvider(MainContentProvider.class, MobileClientApp.getInstance().getString(R.string.content_provider));
        long start = System.currentTimeMillis() - 1000;
        Activity main = startMain("default");
        connectedCall(VoipEngine.getInstance(), ANSWERS);
        callScreen(ANSWERS).findViewById(R.id.endButton).performClick();
        BehindLicenceCheck.waitFor(() -> Engine.calls().isEmpty(), 10000);

        // the in-call screen asks for the server's call log 3 s after the hang-up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BehindLicenceCheck.waitFor(() -> {
            for (GroupedCallLog g : Data.getCallLogs().getGroupedCallLogList(CallLogs.FILTER_OUTGOING)) {
                for (CallLog l : g.getList()) {
                    if (ANSWERS.equals(l.callPartyNumber) && l.callStart >= start && l.duration > 0) return true;
                }
            }
            return false;
        }, 15000);

        TabLayout tabs = main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount() && main.findViewById(R.id.recents_tab) == null; i++) {
            tabs.getTabAt(i).select();
            idle();
        }
        RecyclerView list = main.findViewById(R.id.contactRecyclerView);
        BehindLicenceCheck.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.name);
                if (name != null && name.getText().toString().startsWith(ANSWERS)) return true;
            }
            return false;
        }, 10000);
    }

    /** A call to number that the far end has answered; its call ID. */
    private static String connectedCall(VoipEngine engine, String number) {
        engine.placeCall(number, "", true);
        BehindLicenceCheck.waitFor(() -> number.equals(engine.getActiveCall().mContactNumber)
                && activeState() == CallConnection.State.CONNECTED, 10000);
        return engine.getActiveCall().CID;
    }

    private static Engine.Call engineCall(String cid) {
        for (Engine.Call c : Engine.calls()) {
            if (c.id.equals(cid)) return c;
        }
        return null;
    }

    /** No call, or the last one has ended (VoipEngine keeps it as the active call). */
    static boolean noCall() {
        CallConnection.State st = activeState();
        return st == null || st == CallConnection.State.DISCONNECTED;
    }

    static CallConnection.State activeState() {
        VoipEngine engine = VoipEngine.getInstance();
        CallConnection call = engine == null ? null : engine.getActiveCall();
        return call == null ? null : call.mcallState;
    }

    /** Lets the PAL's and the engine's threads work for ms while the main looper runs. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main activity as Login starts it, with the given action. */
    private static Activity startMain(String action) {
        MobileClientApp.getInstance().setAppDefaultValues();
        Class<? extends Activity> cls = AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
        Intent intent = new Intent(MobileClientApp.getInstance(), cls);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", action);
        Activity main = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return main;
    }

    /** The in-call screen, started as Android starts it for VoipEngine.creatIncallScreen. The
     *  intent is built here: VoipEngine keeps the context of the first test's application (one
     *  sandbox runs all tests), whose started activities this test's shadows don't see. */
    private static Activity callScreen(String number) {
        return callScreenController(number).get();
    }

    private static ActivityController<CallScreenActivity> callScreenController(String number) {
        Intent started = new Intent(MobileClientApp.getInstance(), CallScreenActivity.class);
        started.setAction(Intent.ACTION_MAIN);
        started.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup();
        idle();
        assertNotNull(screen.get().findViewById(R.id.callTime));
        return screen;
    }
}
