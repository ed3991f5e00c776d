/*
 * Logs a call-queue agent in and out through the CALL_QUEUE detail screen, checking user 1001's
 * queue entries on the server after each step. The refresh fills Data.getCallQueues, the chooser
 * picks Support, and the status switch then logs the agent in to queue 7. Switching off logs out
 * of queue 7 while queue 8 stays logged in.
 */
package quatezo.android.features;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/** Call-queue agent log in and log out from the call queue feature screen. */
@RunWith(RobolectricTestRunner.class)
public class CallQueueAgentTest extends FeatureScreenTest {

    @Test
    public void callQueueAgentLogsInAndOut() {
        FeatureDetailsFragment details = openDetails("CALL_QUEUE", "INACTIVE");
        details.onRefresh();
        // The queue chooser lists what Data.getCallQueues holds, so the refresh answer must arrive
        // first.
        waitFor(() -> Data.getCallQueues().getByName("Support") != null, 10000);
        // the call queue query goes through the service listener: its registered id gets no answer
        FeatureUtility.transIds.clear();

        // choose the queue, then switch the feature on: the agent logs in to it
        tapRow(details, 1);
        AlertDialog queues = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = queues.getListView();
        // The last row whose item reads Support is kept.
        int support = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if ("Support".equals(String.valueOf(choices.getAdapter().getItem(i)))) {
                support = i;
            }
        }
        choices.performItemClick(choices.getAdapter().getView(support, null, choices), support, support);
        // The positive button confirms the choice before the switch is tapped.
        queues.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tapRow(details, 0);
        // Choosing Support and switching on must log the agent in to queue 7 on the server.
        waitFor(() -> "LOGGED_IN".equals(serverQueue("7").get("agentState")), 10000);

        // switched off, the agent leaves every queue it may leave
        settled(details);
        tapRow(details, 0);
        waitFor(() -> "LOGGED_OUT".equals(serverQueue("7").get("agentState")), 10000);
        // Queue 8 stays logged in, so log out does not leave every queue.
        assertEquals("LOGGED_IN", serverQueue("8").get("agentState"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverQueue(String id) {
        synchronized (pbx.data()) {
            for (Object o : (List<Object>) pbx.data().userById("1001").data.get("callQueues")) {
                Map<String, Object> q = (Map<String, Object>) o;
                if (id.equals(String.valueOf(q.get("id")))) {
                    return q;
                }
            }
        }
        throw new AssertionError("no queue " + id);
    }
}
