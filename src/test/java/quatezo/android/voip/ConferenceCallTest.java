/*
 * Runs two end-to-end conference scenarios in Robolectric against a PbxServer started through
 * BehindLicenceCheck and the Engine from stubs.voip. registered() builds the preconditions in
 * order: a connected Wi-Fi network, the PAL API, the content provider, the attach and its
 * follow-up steps, telecom permissions, then a fresh call module with the call manager on. It ends
 * by waiting for registration and for meeting m1. Each test reaches a connected call, waits for
 * the Conference to hold two participants and for exactly one "conferences" session on the server,
 * then reads the call screen's lists through small view helpers. stop() hangs up every Engine call
 * and stops the module, so the next test in the shared sandbox starts without a call.
 */
package quatezo.android.voip;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelecomManager;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import stubs.pbx.MonitorRoutes;
import stubs.pbx.PbxServer;
import stubs.voip.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meetings joined over VoIP and the conference screen (jobs 6 and 32): the meeting entry of
 * Recents places the call through Android's telecom framework and the app's connection service
 * (tel:NUMBER/MEETINGID), the VoIP engine stand-in names the conference of the meeting's number
 * (voip-data.properties: +4930555900 reaches sk-m1), and the in-call screen shows the conference's
 * participants as the PBX stand-in's conference monitor reports them. Behind the licence check,
 * this phone in VoIP mode and registered, the user's meetings loaded by the app after the attach.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest {

    /**
     * The meeting's dial number. The Engine must report it as the call's peer, and callScreen
     * passes it as the phone-number extra.
     */
    private static final String MEETING_NUMBER = "+4930555900";

    /**
     * Kept from setup so that conferenceMonitors and MonitorRoutes.talking reach the same server
     * instance the app attached to.
     */
    private PbxServer pbx;

    @Before
    public void registered() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        // Registered under the authority named by R.string.content_provider, so the app's queries
        // against that authority resolve inside Robolectric.
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        // the app's steps after the attach: this phone (in VoIP mode), the user's call log and meetings
        BehindLicenceCheck.afterAttach();
        // calls go through Android's telecom framework, which lets the app place them
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
        TelecomManager telecom = (TelecomManager) MobileClientApp.getInstance().getSystemService(Context.TELECOM_SERVICE);
        // ALLOW_ALL and the permitted flag make the shadow TelecomManager accept the app's
        // outgoing call request. The meeting button's path places its call through that request.
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        shadowOf(telecom).setIsOutgoingCallPermitted(true);
        // A VoipEngine left by an earlier test is stopped and given 1.5 s to wind down, so the
        // setting below applies to the module that startVoipMonitor builds next.
        if (VoipEngine.getInstance() != null) {
            ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
            VoipCallTest.settle(1500);
        }
        // true sends calls through Android's telecom framework; VoipCallTest sets the opposite.
        UserInfo.setUseCallManager(true);
        ModuleManager.getModuleManager().getVoipInterface().startVoipMonitor();
        BehindLicenceCheck.waitFor(() -> "status3".equals(VoipPalEng.voipRegStatusCode), 15000);
        // Both tests look up meeting m1 by ID and would get null without this wait.
        BehindLicenceCheck.waitFor(() -> Data.getMeetings().getMeetingById("m1") != null, 10000);
    }

    @After
    public void stop() {
        // Far-end hang-ups let the app see remote disconnects. noCall then accepts either no
        // active call or a DISCONNECTED one.
        for (Engine.Call c : Engine.calls()) {
            Engine.farEndHangup(c.id);
        }
        BehindLicenceCheck.waitFor(VoipCallTest::noCall, 10000);
        // The module is stopped so the next test builds its own VoipEngine. settle keeps the main
        // looper running while the engine's threads finish.
        ModuleManager.getModuleManager().getVoipInterface().stopCallModule();
        VoipCallTest.settle(1500);
        BehindLicenceCheck.detach();
    }

    @Test
    public void meetingInRecentsIsJoinedOverVoip() {
        // the user's past call to the meeting, in her call log on the server
        BehindLicenceCheck.waitFor(() -> Data.getCallLogs().getById("cl6") != null, 20000);

        // the meeting entry of the Recents tab, expanded, has the meeting button
        Activity main = BehindLicenceCheck.startMainActivity().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // Tabs are selected one by one until the Recents view exists. idle lets each selection's
        // fragment transaction complete before the next check.
        for (int i = 0; i < tabs.getTabCount() && main.findViewById(R.id.recents_tab) == null; i++) {
            tabs.getTabAt(i).select();
            idle();
        }
        RecyclerView list = main.findViewById(R.id.contactRecyclerView);
        View row = null;
        // Only rows the RecyclerView has laid out are scanned, and the last match wins. If the
        // meeting entry is not on screen, row stays null and performClick throws a
        // NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if ("Team meeting".contentEquals(name.getText())) {
                row = list.getChildAt(i);
            }
        }
        // The first click expands the entry. idle lets the expansion lay out the meeting button
        // before that button is clicked.
        row.performClick();
        idle();
        row.findViewById(R.id.button_meeting).performClick();

        // Android asks the app's connection service for tel:+4930555900/m1: the call reaches the
        // meeting's conference, whose monitor the app starts
        BehindLicenceCheck.waitFor(() -> Engine.calls().size() == 1 && VoipCallTest.activeState() == CallConnection.State.CONNECTED, 10000);
        // The Engine sees only the bare meeting number. The meeting ID reaches the app's
        // Conference instead, which is checked next.
        assertEquals(MEETING_NUMBER, Engine.calls().get(0).peer);
        Conference conf = VoipEngine.getInstance().getActiveCall().getConference();
        assertEquals("m1", conf.getMeeting().getMeetingId());
        // Both must hold in the same poll: the participant query has filled the list, and exactly
        // one conference monitor session is open.
        BehindLicenceCheck.waitFor(() -> conf.getParticipantList().size() == 2 && conferenceMonitors() == 1, 10000);
        assertEquals("sk-m1", conf.getSessionKey());
        // the in-call screen shows the conference's participants
        FragmentActivity screen = callScreen();
        // tileNames renders the tiles as a bracketed list, e.g. tiles named X and Y give "[X, Y]".
        // While the conference fragment has no view it gives "[]", so the wait keeps polling.
        BehindLicenceCheck.waitFor(() -> tileNames(screen).equals("[Alice Archer, Carol Cook]"), 10000);
    }

    @Test
    public void conferenceScreenShowsParticipantsAndFollowsTheMonitor() {
        // Skips Recents and places the conference straight through the dialer interface, with a
        // new Conference built from meeting m1.
        BehindLicenceCheck.startMainActivity();
        ModuleManager.getModuleManager().getDialerInterface()
                .placeConferenceCall(new Conference(Data.getMeetings().getMeetingById("m1")));
        BehindLicenceCheck.waitFor(() -> VoipCallTest.activeState() == CallConnection.State.CONNECTED, 10000);
        Conference conf = VoipEngine.getInstance().getActiveCall().getConference();
        BehindLicenceCheck.waitFor(() -> conf.getParticipantList().size() == 2 && conferenceMonitors() == 1, 10000);

        // the in-call screen shows the conference's tiles: the connected participants
        FragmentActivity screen = callScreen();
        BehindLicenceCheck.waitFor(() -> tileNames(screen).equals("[Alice Archer, Carol Cook]"), 10000);

        // the monitor reports who talks: Carol's tile lights up
        MonitorRoutes.talking(pbx, "sk-m1", "p2");
        BehindLicenceCheck.waitFor(() -> tileActivated(screen, "Carol Cook"), 10000);
        // The highlight must be per tile: the other participant's tile stays unactivated.
        assertTrue(!tileActivated(screen, "Alice Archer"));

        // the participants screen lists the connected participants, and there the user asks for
        // attention: the hand is up once the monitor reports the change
        screen.findViewById(R.id.participantsButton).performClick();
        // idle lets the participants fragment's transaction commit before list() searches the
        // fragment manager for it.
        idle();
        assertEquals("[Alice Archer, Carol Cook]", names(list(screen, CallScreenParticipantsFragment.class)));
        View hand = screen.findViewById(R.id.handButton);
        hand.performClick();
        // The button turns selected only once the monitor reports the change, so this is a wait
        // rather than an immediate check.
        BehindLicenceCheck.waitFor(() -> hand.isSelected(), 10000);
        assertTrue(conf.getParticipant("p1").isHandRaised());

        // she invites Bob from there: the server adds him, and the invite panel closes
        screen.findViewById(R.id.inviteButton).performClick();
        TextView field = screen.findViewById(R.id.participants);
        field.setText("Bob");
        shadowOf(screen).setCurrentFocus(field); // the focused field, which Robolectric's activity does not report
        RecyclerView found = screen.findViewById(R.id.contactRecyclerView);
        // Typing in the field starts a search; exactly one result row must appear before it is
        // clicked.
        BehindLicenceCheck.waitFor(() -> found.getChildCount() == 1, 10000);
        found.getChildAt(0).performClick();
        // The server-side add (user ID 1002 in the conference) and the hidden invite panel must
        // both be seen in the same poll.
        BehindLicenceCheck.waitFor(() -> conf.getParticipantByUserId("1002") != null
                && screen.findViewById(R.id.participantsLayout).getVisibility() == View.GONE, 10000);
    }

    /** The conference view's tiles. */
    private static RecyclerView tiles(FragmentActivity screen) {
        return list(screen, CallScreenConfFragment.class);
    }

    /** The participants list of the call screen's fragment of this class. */
    private static RecyclerView list(FragmentActivity screen, Class<? extends Fragment> shown) {
        // Returns the list from the first fragment of the given type whose view has been created.
        // It returns null when no such fragment has one yet, and names() turns that null into
        // "[]".
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (shown.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        return null;
    }

    /**
     * Used as a polling condition, so it must not throw while the conference fragment is still
     * absent.
     */
    private static String tileNames(FragmentActivity screen) {
        return names(tiles(screen));
    }

    /**
     * Reads R.id.name of each laid-out child in order, putting ", " only before the second and
     * later names. Null or empty tiles give "[]".
     */
    private static String names(RecyclerView tiles) {
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; tiles != null && i < tiles.getChildCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) tiles.getChildAt(i).findViewById(R.id.name)).getText());
        }
        return names.append("]").toString();
    }

    /** Whether the tile showing this name is highlighted. */
    private static boolean tileActivated(FragmentActivity screen, String name) {
        RecyclerView tiles = tiles(screen);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            // A tile counts only when its name matches and its activated state is set.
            // contentEquals compares the CharSequence without converting it to a String.
            if (name.contentEquals(((TextView) tile.findViewById(R.id.name)).getText()) && tile.isActivated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the server's WebSocket sessions on the "conferences" path, one per open conference
     * monitor. The tests expect exactly 1 while a conference call is up.
     */
    private int conferenceMonitors() {
        int n = 0;
        for (PbxServer.WsSession s : pbx.sessions()) {
            if (s.path.equals("conferences")) {
                n++;
            }
        }
        return n;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so clicks, fragment transactions and
        // posted UI updates take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The in-call screen, as Android starts it for VoipEngine (see VoipCallTest.callScreen). */
    private static FragmentActivity callScreen() {
        // Built here rather than taken from what the engine starts, for the reason given on
        // VoipCallTest.callScreen. ACTION_MAIN and the number extra mirror that intent.
        Intent started = new Intent(MobileClientApp.getInstance(), CallScreenActivity.class);
        started.setAction(Intent.ACTION_MAIN);
        started.putExtra(Intent.EXTRA_PHONE_NUMBER, MEETING_NUMBER);
        FragmentActivity screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
        idle();
        return screen;
    }
}
