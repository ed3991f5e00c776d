/*
 * Runs a group chat through its full life with the app's user as owner and Bob and Carol as
 * members. The room is created and filled through the engine on background threads. Each user's
 * view of the room is read through roomOf on that user's group chat manager. Status messages in
 * the app's room chat are found through statusMessage. Removing Carol goes through the members
 * screen, sending goes through the chat screen, and the test then checks Bob leaving and the owner
 * deleting the room.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.settings.BehindLicence;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageGroupStatus;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.im.groupchat.RoomInfoExtension;
import quatezo.android.im.groupchat.Room;
import quatezo.android.navigation.HelperActivity;

/** Group chat: create with members, rename, remove a member on the members screen, send, a member leaves, delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private ChatEngineTest bob;
    private ChatEngineTest carol;

    @Before
    public void setUp() throws Exception {
        ChatStandIns.start();
        ChatStandIns.provision();
    }

    @After
    public void tearDown() {
        // Both peers are disconnected if set, so a failure before either logs in still reaches
        // stop.
        for (ChatEngineTest peer : Arrays.asList(bob, carol)) {
            if (peer != null) {
                peer.disconnect();
            }
        }
        ChatStandIns.stop();
    }

    /**
     * Looks the room up by JID string among the rooms that this engine's manager lists. A null
     * result means the user no longer sees the room, which the test uses to check removal and
     * leaving.
     */
    private static Room roomOf(ChatEngine engine, String jid) throws Exception {
        for (Room r : engine.getC5GroupChatManager().listRooms()) {
            if (r.getJid().toString().equals(jid)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void createRenameRemoveLeaveDelete() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        carol = ChatStandIns.peer("1003");

        // createRoom returns the new room's JID, which must sit on the conference subdomain of
        // DOMAIN.
        String room = ChatStandIns.inBackground(() -> engine.createRoom("Team"));
        assertTrue(room.endsWith("@conference." + ChatStandIns.DOMAIN));
        assertTrue(ChatStandIns.inBackground(() -> engine.changeRoom(room, Arrays.asList(ChatStandIns.BOB, ChatStandIns.CAROL), true)));

        Room bobsView = roomOf(bob, room);
        assertEquals("Team", bobsView.getName());
        assertEquals(MUCAffiliation.member, bobsView.getAffiliation());
        // The app's model holds the room as a MucChat, whose ChatRoom records each member's role.
        MucChat mucChat = Data.getChats().getByRoomJabberId(room);
        ChatRoom chatRoom = mucChat.getChatRoom();
        assertEquals(ChatRoom.Role.OWNER, chatRoom.getRole(ChatStandIns.ME));
        assertEquals(ChatRoom.Role.MEMBER, chatRoom.getRole(ChatStandIns.BOB));

        // rename: the members see the new name, the room-info message lands in the room's chat
        assertTrue(ChatStandIns.inBackground(() -> engine.renameRoom(room, "Team 2", "")));
        assertEquals("Team 2", roomOf(bob, room).getName());
        ChatStandIns.waitFor(() -> statusMessage(room, RoomInfoExtension.MODE_RENAMED) != null);
        assertEquals("Team 2", statusMessage(room, RoomInfoExtension.MODE_RENAMED).getName());

        // remove Carol: the close icon of her chip on the members screen that the room's chat opens with
        Activity main = BehindLicenceCheck.startMainActivity().get();
        MobileClientApp.openChatWithInviteDialog(mucChat.getContact(), null);
        // The next intent started by the main activity is the members screen that
        // openChatWithInviteDialog requested, and it is built into an activity here.
        Activity chat = Robolectric.buildActivity(HelperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChipGroup chips = chat.findViewById(R.id.participants_chips);
        // the room drops her at once, before the server answers the screen (the chat stand-in held meanwhile)
        synchronized (ChatStandIns.xmpp) {
            // The loop runs from the last chip to the first, so if a click removes a chip, the
            // indices still to be checked do not move.
            for (int i = chips.getChildCount() - 1; i >= 0; i--) {
                if (((Contact) chips.getChildAt(i).getTag()).getJabberId().equals(ChatStandIns.CAROL)) {
                    ((Chip) chips.getChildAt(i)).performCloseIconClick();
                }
            }
            assertFalse(Data.getChats().getByRoomJabberId(room).getChatRoom().getMembersJabberIdList().contains(ChatStandIns.CAROL));
        }
        // the room-info messages are handled (each queries the room) before the room goes
        ChatStandIns.waitFor(() -> statusMessage(room, RoomInfoExtension.MODE_REMOVED) != null
                && statusMessage(room, RoomInfoExtension.MODE_ADDED) != null);
        assertNull(roomOf(carol, room));

        // back in the room's chat, a message typed in its message field and sent reaches Bob in the room
        bob.getC5GroupChatManager().join(org.jxmpp.jid.impl.JidCreate.entityBareFrom(room));
        // Going back from the members screen shows the room's chat with its message field.
        chat.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Hello team");
        BehindLicence.tap(chat.findViewById(R.id.sendButton));
        ChatStandIns.waitFor(() -> "Hello team".equals(bob.getLastMessage()));

        // Bob leaves
        assertTrue(bob.getC5GroupChatManager().leave(org.jxmpp.jid.impl.JidCreate.entityBareFrom(room)));
        assertNull(roomOf(bob, room));

        // delete
        assertTrue(ChatStandIns.inBackground(() -> engine.deleteRoom(room)));
        // Deleting the room removes its chat from the model, and the owner no longer lists the
        // room either.
        ChatStandIns.waitFor(() -> Data.getChats().getByRoomJabberId(room) == null);
        assertNull(roomOf(engine, room));
    }

    /**
     * Returns the first group status message with the given mode in the room's chat. It returns
     * null when the chat is gone or holds no such message, which lets it serve as a wait
     * condition.
     */
    private static ChatMessageGroupStatus statusMessage(String room, String mode) {
        MucChat chat = Data.getChats().getByRoomJabberId(room);
        List<ChatMessage> messages = chat == null ? Collections.emptyList() : chat.getMessages();
        for (ChatMessage m : messages) {
            if (m instanceof ChatMessageGroupStatus && mode.equals(((ChatMessageGroupStatus) m).getMode())) {
                return (ChatMessageGroupStatus) m;
            }
        }
        return null;
    }
}
