/*
 * Checks the rules CallLogs.merge applies when it folds a parsed server answer into a local list.
 * answer wraps rows in the envelope the parser expects, and row fills in the fields that vary.
 * Tests merge answers, then check how many entries were added, how many count as unseen, and
 * whether deleted entries come back. The content provider is registered and the seen attribute
 * enabled before each test. That static server state is cleared afterwards.
 */
package quatezo.android.recents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatezo.android.app.ServerInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.service.ResponseDataList;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the call log's merge of a server answer (CallLogs.merge): which new entries count
 * as unseen, and that a deleted entry does not come back with the next, overlapping delta query.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogMergeTest {

    @Before
    public void setUp() {
        // Registers MainContentProvider under the authority named in the app's resources before
        // any CallLogs is built.
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        // Server state is static, so tearDown's clearServerInfo keeps this setting from leaking
        // into other tests.
        ServerInfo.setHasCallLogSeenAttribute(true);
    }

    @After
    public void tearDown() {
        ServerInfo.clearServerInfo();
    }

    /** An answer of getCallLogByUserId as the PAL delivers it. */
    private static CallLogs answer(String... rows) {
        // Each row becomes its own callLog element inside answer, and ResponseDataList parses the
        // whole string before CallLogs reads it.
        StringBuilder xml = new StringBuilder("<transactionResult><method>getCallLogByUserId</method>"
                + "<result>SUCCESS</result><answer>");
        for (String row : rows) {
            xml.append("<callLog>").append(row).append("</callLog>");
        }
        xml.append("</answer></transactionResult>");
        return new CallLogs(new ResponseDataList(xml.toString()));
    }

    /**
     * Only id, type, start, duration, direction and seen vary; status, party number and party name
     * are the same in every row.
     */
    private static String row(String id, String type, String start, int duration, String direction, boolean seen) {
        return "<id>" + id + "</id><callType>" + type + "</callType><callStart>" + start + "</callStart>"
                + "<duration>" + duration + "</duration><direction>" + direction + "</direction>"
                + "<status>0</status><callPartyNumber>+4930555102</callPartyNumber>"
                + "<callPartyName>Bob Baker</callPartyName><seen>" + seen + "</seen>";
    }

    @Test
    public void newMissedCallsAndVoicemailsAreUnseenAndDeletedEntriesStayDeleted() {
        CallLogs local = new CallLogs();
        int added = local.merge(answer(
                row("a1", "VOICE", "2026-12-10T08:00:00Z", 60, "INCOMING", false),   // answered
                row("m1", "VOICE", "2026-12-10T09:00:00Z", 0, "INCOMING", false),    // missed
                row("v1", "VOICE_MAIL", "2026-12-10T10:00:00Z", 12, "INCOMING", false),
                row("o1", "VOICE_MAIL", "2026-12-10T11:00:00Z", 12, "OUTGOING", false)));
        // All four ids are new, so all four are added.
        assertEquals(4, added);
        // the answered call and the outgoing "voicemail" (a plain call) count as seen
        assertEquals(2, local.getUnseenCount());
        assertEquals(1, local.getUnseenVoicemailCount());

        local.delete(local.getById("m1"));
        // delete only marks the entry; consolidateDeleted removes it, which takes the size from 4
        // to 3.
        local.consolidateDeleted();
        assertEquals(3, local.size());

        // the next query overlaps the last one: m1 comes again, m2 is new
        added = local.merge(answer(
                row("m1", "VOICE", "2026-12-10T09:00:00Z", 0, "INCOMING", false),
                row("m2", "VOICE", "2026-12-10T12:00:00Z", 0, "INCOMING", false)));
        // The deleted m1 is recognised and not re-added, and only m2 counts. The list is a1, v1,
        // o1, m2 (size 4), and the unseen ones are v1 and m2 (count 2).
        assertEquals(1, added);
        assertEquals(4, local.size());
        assertEquals(2, local.getUnseenCount());
    }

    @Test
    public void localMissedCallsAreClearedWhenTheListIsSeen() {
        CallLogs local = new CallLogs();
        // seen=true makes the only server entry already seen, so any unseen count afterwards comes
        // from the local counter.
        local.merge(answer(row("a1", "VOICE", "2026-12-10T08:00:00Z", 60, "INCOMING", true)));
        // a call missed on this device, then the recents list is opened
        local.incrementLocalMissedCalls();
        // markAsSeen must also reset the local missed-call counter; otherwise the count from 0
        // onward would be 1.
        local.markAsSeen();
        assertEquals(0, local.getUnseenCountAfter(0));
    }
}
