package quatezo.android.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the own presence the server answers is taken over: the state shown, the note and the
 *  forwarding target of each status. */
@RunWith(RobolectricTestRunner.class)
public class OwnPresenceParsingTest {

    private static ResponseData answer(String richPresence) {
        return new ResponseData("<transactionResult><method>queryUserPresence</method><result>SUCCESS</result>"
                + "<answer><richPresence>" + richPresence + "</richPresence></answer></transactionResult>");
    }

    @Test
    public void talkingShowsBusyAndTargetsFollowTheServer() {
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        UserInfo.setUserId("1001");
        RichPresenceState away = new RichPresenceState("AWAY");
        RichPresenceState lunch = new RichPresenceState("LUNCH");
        away.isAvailable = true;
        lunch.isAvailable = true;
        lunch.cfuIsActive = true;
        lunch.cfuTarget = "+4930555200";
        Data.addRichPresenceState(away);
        Data.addRichPresenceState(lunch);

        new PalServiceListener().onQueryOwnPresenceResponse(answer("<userId>1001</userId><activity>AWAY</activity>"
                + "<note>back at 3</note><talking>true</talking>"
                + "<cfuTargets><awayTarget>+491712345678</awayTarget><lunchTarget>inactive</lunchTarget></cfuTargets>"));

        assertEquals("BUSY", UserInfo.getPresenceState());
        assertEquals("back at 3", UserInfo.getPresenceNote());
        assertTrue(Data.getRichPresenceState("AWAY").cfuIsActive);
        assertEquals("+491712345678", Data.getRichPresenceState("AWAY").cfuTarget);
        assertFalse(Data.getRichPresenceState("LUNCH").cfuIsActive);
    }

    @Test
    public void answerForAnotherUserIsIgnored() {
        UserInfo.setUserId("1001");
        UserInfo.setPresenceState("LUNCH");
        new PalServiceListener().onQueryOwnPresenceResponse(answer("<userId>1003</userId><activity>DND</activity>"));
        assertEquals("LUNCH", UserInfo.getPresenceState());
    }
}
