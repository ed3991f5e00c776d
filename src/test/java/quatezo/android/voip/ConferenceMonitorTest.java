/*
 * Exercises the PalService conference requests directly, with no call placed. Setup attaches to a
 * fresh PbxServer and queries meetings until m1 exists, and each test builds its own monitored
 * Conference. Requests go out through MobileClientApp.sPalService with a new PalServiceListener
 * each time. Results are seen only by polling the Conference, since the answers arrive
 * asynchronously through the monitor. conferenceMonitors counts the server's "conferences"
 * sessions, which tells whether the monitor is open, lost or stopped.
 */
package quatezo.android.voip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import SelbeBex.common.PalApiJava;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;
import quatezo.android.service.PalService.ParticipantRequest;
import quatezo.android.service.PalServiceListener;
import stubs.pbx.MonitorRoutes;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Meetings and the conference screen's data: the user's meetings from the server, and a
 * conference's participants as the conference monitor reports them while the moderator acts on
 * them and after the server lost the monitor. Starts behind the licence check against the PBX
 * stand-in (meeting "Team meeting", conference sk-m1 with Alice p1 and Carol p2).
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceMonitorTest {

    private PbxServer pbx;

    @Before
    public void attached() throws Exception {
        // one sandbox runs every test: ServiceManager keeps the first test's PalService
        if (MobileClientApp.getPalApi() == null) {
            MobileClientApp.setPalApi(new PalApiJava());
        }
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
        // Meetings are queried explicitly, since this setup does not run the app's after-attach
        // steps that ConferenceCallTest uses.
        MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener());
        BehindLicenceCheck.waitFor(() -> Data.getMeetings().getMeetingById("m1") != null, 10000);
    }

    @After
    public void detached() {
        BehindLicenceCheck.detach();
    }

    @Test
    public void meetingsComeFromServer() {
        Meeting m = Data.getMeetings().getMeetingById("m1");
        assertEquals("Team meeting", m.getName());
        assertEquals("1234", m.getUserPIN());
        assertEquals(Meeting.MemberRole.OWNER, m.getMemberrole());
        assertEquals("ot-m1", m.getToken());
    }

    @Test
    public void participantsFollowModeratorActions() {
        Conference conf = monitoredConference();

        // the moderator mutes Carol, then drops her; then invites Carol's colleague Bob
        request(conf, "p2", ParticipantRequest.MUTE);
        // Each request is confirmed by the monitor's update before the next one is sent, so the
        // drop acts on an already muted participant.
        BehindLicenceCheck.waitFor(() -> conf.getParticipant("p2").isMuted(), 10000);
        request(conf, "p2", ParticipantRequest.DROP);
        // A dropped participant leaves the list entirely, so getParticipant returns null rather
        // than a disconnected entry.
        BehindLicenceCheck.waitFor(() -> conf.getParticipant("p2") == null, 10000);
        MobileClientApp.sPalService.inviteToConferenceCall(conf, "1002", null, new PalServiceListener());
        // The invitee is looked up by user ID, because the test does not know which participant ID
        // the server gives it.
        BehindLicenceCheck.waitFor(() -> conf.getParticipantByUserId("1002") != null, 10000);
        ConferenceParticipant bob = conf.getParticipantByUserId("1002");
        assertEquals("Bob Baker", bob.getName());
        assertFalse(bob.isConnected());
        // Two entries remain: p1 and the invited, not yet connected participant; the dropped p2 is
        // gone.
        assertEquals(2, conf.getParticipantList().size());

        // Stopping the monitor and waiting for zero sessions ends this test's monitor before the
        // detach.
        stopMonitor(conf);
    }

    @Test
    public void monitorRestartsAfterLossWithChangesMadeMeanwhile() {
        Conference conf = monitoredConference();
        // The server closes its monitor sessions. The wait confirms the count reached zero before
        // the drop request goes out, so the drop happens while no monitor is open.
        MonitorRoutes.dropMonitors(pbx);
        BehindLicenceCheck.waitFor(() -> conferenceMonitors() == 0, 10000);
        // Carol leaves while the server has no monitor
        MobileClientApp.sPalService.palConferenceParticipantRequest(conf, conf.getParticipant("p2"),
                ParticipantRequest.DROP, new PalServiceListener());

        // the script opens the monitor again and the participant list catches up
        BehindLicenceCheck.waitFor(() -> conf.getParticipant("p2") == null, 15000);
        // Exactly one session after recovery: the reopened monitor replaced the lost one instead
        // of adding a second.
        assertEquals(1, conferenceMonitors());
        assertTrue(conf.getParticipant("p1").isConnected());
        stopMonitor(conf);
    }

    /** The conference of meeting m1 with its participants, monitored, as VoipEngine starts it. */
    private Conference monitoredConference() {
        Conference conf = new Conference(Data.getMeetings().getMeetingById("m1"), "sk-m1");
        // The running flag is set before any request goes out. The restart test expects the
        // monitor to be reopened for this conference after the server drops it.
        conf.setMonitorRunning(true);
        MobileClientApp.sPalService.palQueryConferenceParticipants(conf, new PalServiceListener());
        MobileClientApp.sPalService.palMonitorConference(conf, new PalServiceListener());
        // The query fills the list and the monitor keeps it current. The wait needs both two
        // participants and one open session.
        BehindLicenceCheck.waitFor(() -> conf.getParticipantList().size() == 2 && conferenceMonitors() == 1, 10000);
        assertEquals("Carol Cook", conf.getParticipant("p2").getName());
        // p3 is not in the server's conference for sk-m1, so the lookup must give null.
        assertNull(conf.getParticipant("p3"));
        return conf;
    }

    private void request(Conference conf, String participantId, ParticipantRequest r) {
        MobileClientApp.sPalService.palConferenceParticipantRequest(conf, conf.getParticipant(participantId), r,
                new PalServiceListener());
    }

    private void stopMonitor(Conference conf) {
        MobileClientApp.sPalService.palStopMonitorConference(conf, new PalServiceListener());
        BehindLicenceCheck.waitFor(() -> conferenceMonitors() == 0, 10000);
    }

    private int conferenceMonitors() {
        int n = 0;
        for (PbxServer.WsSession s : pbx.sessions()) {
            if (s.path.equals("conferences")) {
                n++;
            }
        }
        return n;
    }
}
