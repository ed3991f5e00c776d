/*
 * Drives CallManagerAndroidIntegrated directly through one outgoing call's life. A connection
 * registered under the placeholder ID is moved to the real ID by updateCid, then driven to active
 * and holding, moved again by transferCall, and dropped by setCallDisconnected. Each step checks
 * both the connection's Android state and which ID getConnection answers for, so the manager must
 * move entries rather than copy them.
 */
package quatezo.android.voip;

import android.telecom.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Which Android connection the engine's call events land on when calls go through Android's
 * telecom framework: the outgoing connection that Android created before the engine named the
 * call takes the call ID when it arrives, follows the call to its new ID on a transfer, and is
 * gone once the call is disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class CallManagerAndroidIntegratedTest {

    @Test
    public void outgoingConnectionFollowsTheCallId() {
        CallManagerAndroidIntegrated cm = new CallManagerAndroidIntegrated(MobileClientApp.getInstance());
        // The finally block makes destroy run even when an assertion fails partway.
        try {
            // as C5ConnectionService does when Android asks for the outgoing connection
            C5Connection conn = new C5Connection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);
            cm.addConnection(conn);

            // updateCid is given only the new ID. The connection found under the placeholder is
            // expected to move to voip-7, leaving the placeholder key empty.
            cm.updateCid("voip-7");
            assertSame(conn, cm.getConnection("voip-7"));
            assertNull(cm.getConnection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER));

            cm.setCallActive("voip-7");
            assertEquals(Connection.STATE_ACTIVE, conn.getState());
            cm.holdCall("voip-7");
            assertEquals(Connection.STATE_HOLDING, conn.getState());

            // The same connection object, not a new one, must answer for voip-8 after the
            // transfer.
            cm.transferCall("voip-7", "voip-8");
            assertSame(conn, cm.getConnection("voip-8"));
            assertNull(cm.getConnection("voip-7"));

            // After the disconnect the connection must leave the map entirely, not just change
            // state.
            cm.setCallDisconnected("voip-8", false);
            assertEquals(Connection.STATE_DISCONNECTED, conn.getState());
            assertNull(cm.getConnection("voip-8"));
        } finally {
            cm.destroy();
        }
    }
}
