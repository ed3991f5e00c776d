/*
 * Two peer connections are used. Peer 1002 sends messages to the local user, and 1001 is the local
 * user's own account on another connection, which sends a chat state toward 1002. The test checks
 * Chats' filters and unread count before and after that read state arrives. It then starts the
 * phone main activity and checks the chat tab's toolbar spinner and the Add menu item, which opens
 * HelperActivity with a floating button, and it checks that the spinner is hidden on another tab.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;

/**
 * The chat list's filters and unread counts: Bob's messages count as unread until Alice reads them
 * on her other device (its read state reaches this one as a carbon copy). On the chat tab the
 * toolbar's filter and Add.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private ChatEngineTest bob;
    private ChatEngineTest aliceElsewhere;

    @Before
    public void setUp() throws Exception {
        ChatStandIns.start();
        ChatStandIns.provision();
    }

    @After
    public void tearDown() {
        // Either connection is null when the test failed before creating it.
        for (ChatEngineTest e : Arrays.asList(bob, aliceElsewhere)) {
            if (e != null) {
                e.disconnect();
            }
        }
        ChatStandIns.stop();
    }

    /**
     * Joins the chats' JIDs with single spaces, so an empty list gives the empty string.
     */
    private static String jids(List<? extends Chat> chats) {
        StringBuilder sb = new StringBuilder();
        for (Chat c : chats) {
            sb.append(sb.length() > 0 ? " " : "").append(c.getJabberId());
        }
        return sb.toString();
    }

    @Test
    public void filtersAndUnreadCounts() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        // Room creation blocks, so it runs in the background; the returned room JID is what the
        // group filter must list.
        String room = ChatStandIns.inBackground(() -> engine.createRoom("Team"));
        for (String body : new String[] {"one", "two"}) {
            Message m = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), body);
            m.setType(Message.Type.chat);
            bob.sendPacket(m);
            // the app handles received messages on parallel threads: the next waits until the first has made Bob's chat
            ChatStandIns.waitFor(() -> Data.getChats().getByJabberId(ChatStandIns.BOB) != null);
        }
        // Two messages from the peer must give an unread count of 2 before the filters are
        // checked.
        ChatStandIns.waitFor(() -> Data.getChats().getUnreadMessages() == 2);

        Chats chats = Data.getChats();
        // The room has received no messages, so only the peer's chat shows up among the non-empty
        // unread chats.
        assertEquals(ChatStandIns.BOB, jids(chats.getNotEmptyWithFilter(Chats.Filter.UNREAD_CHAT)));
        assertEquals(room, jids(chats.getAllWithFilter(Chats.Filter.GROUP_CHAT)));
        assertEquals(ChatStandIns.BOB, jids(chats.getAllWithFilter(Chats.Filter.SINGLE_USER_CHAT)));

        // read on Alice's other device
        aliceElsewhere = ChatStandIns.peer("1001");
        Message read = new Message(JidCreate.entityBareFrom(ChatStandIns.BOB));
        read.setType(Message.Type.chat);
        // An active chat state from the local user's own account toward the peer is what must
        // bring the unread count here to 0.
        read.addExtension(new ChatStateExtension(ChatState.active));
        aliceElsewhere.sendPacket(read);
        ChatStandIns.waitFor(() -> Data.getChats().getUnreadMessages() == 0);
        assertEquals("", jids(chats.getNotEmptyWithFilter(Chats.Filter.UNREAD_CHAT)));

        // the chat tab's filter in the toolbar: the groups, whose Add opens the choice with the button that creates one
        ServerInfo.setInstantMessagingAvailability(true);
        MainPhoneActivity main = (MainPhoneActivity) BehindLicenceCheck.startMainActivity().get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner filter = main.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // Spinner position 1 is the group filter; it leaves one item, the room.
        filter.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.contactRecyclerView)).getAdapter().getItemCount());
        // performIdentifierAction returns true only when the item exists and its action was
        // handled.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(ChatListFragment.CHAT_ADD_MENU_ITEM, 0));
        // Add starts HelperActivity; the intent is taken from the main activity's queue and the
        // activity is built from it.
        Activity add = Robolectric.buildActivity(HelperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, add.findViewById(R.id.floating_button).getVisibility());
        // the other tabs have no filter
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The same spinner object is checked again after switching to tab 1.
        assertEquals(View.GONE, filter.getVisibility());
    }
}
