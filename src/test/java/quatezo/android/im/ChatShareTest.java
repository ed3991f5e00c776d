/*
 * Shares a document from another app into a chat with Bob. An accepted presence subscription makes
 * Bob a chat partner, so he is listed in the chooser. A SEND intent with a registered content URI
 * is started through the launcher. The main activity opens the contact chooser, and picking Bob's
 * row opens his chat, which uploads the file. A stanza listener on Bob's connection captures the
 * file-transfer notification. Recreating the chat screen afterwards must not start a second
 * upload.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Data;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;

/**
 * Sharing a file into a chat from another app: the share sheet starts the launcher with SEND, the
 * main activity lets the user choose the chat partner, and the chat sends the file to him.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatShareTest {

    private ChatEngineTest bob;

    @Before
    public void setUp() throws Exception {
        ChatStandIns.start();
        ChatStandIns.provision();
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
        ChatStandIns.stop();
    }

    @Test
    public void sharedFileIsSentToTheChosenContact() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        AtomicReference<FileTransferNotification> atBob = new AtomicReference<>();
        // Bob's listener keeps only messages carrying the file-transfer extension, and the latest
        // one overwrites any earlier one.
        bob.getConnection().addAsyncStanzaListener(st -> atBob.set(
                (FileTransferNotification) st.getExtension("x", "urn:teles:im:filetransfer#force")),
                st -> st instanceof Message && st.getExtension("x", "urn:teles:im:filetransfer#force") != null);
        // Bob is a chat partner (his presence subscription accepted), so he is offered
        assertEquals(Boolean.TRUE, ChatStandIns.inBackground(() -> engine.subscribe(ChatStandIns.BOB)));
        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(JidCreate.entityBareFrom(ChatStandIns.ME));
        bob.sendPacket(accept);
        // Without the accepted subscription, Bob would not appear among the contacts offered for
        // sharing.
        ChatStandIns.waitFor(() -> Data.getChatPeers().getSubscriptionState(ChatStandIns.BOB) == ChatPeers.SubscriptionState.SUBSCRIBED);

        // another app shares a document
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] content = "notes to share\n".getBytes(StandardCharsets.UTF_8);
        Uri uri = Uri.parse("content://org.example.notes/notes/1");
        // The shadow resolver serves these bytes for the URI, so the app reads the shared file as
        // if another app provided it.
        shadowOf(MobileClientApp.getInstance().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        Intent send = new Intent(Intent.ACTION_SEND);
        // The URI travels only in the clip data, not in an extra stream.
        send.setClipData(new ClipData("notes", new String[] {"text/plain"}, new ClipData.Item(uri)));

        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class, send).setup().get();
        Intent main = ChatNotificationTest.startedActivity(welcome, MainPhoneActivity.class);
        Activity mainActivity = Robolectric.buildActivity(MainPhoneActivity.class, main).setup().get();
        HelperActivity chooser = Robolectric.buildActivity(HelperActivity.class,
                ChatNotificationTest.startedActivity(mainActivity, HelperActivity.class)).setup().get();
        ContactsSelectFragment select = (ContactsSelectFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
        ListView rows = select.getListView();
        ListAdapter items = rows.getAdapter();
        // Keeps -1 if no row carries Bob's JID. Otherwise it keeps the index of the last matching
        // row.
        int bobsRow = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (ChatStandIns.BOB.equals(((ContactsSelectFragment.ListViewItem) items.getItem(i)).jabberId)) {
                bobsRow = i;
            }
        }
        // The click is dispatched with a null view, which is enough for the chooser's item
        // listener.
        rows.performItemClick(null, bobsRow, items.getItemId(bobsRow));
        shadowOf(Looper.getMainLooper()).idle();

        // Bob's chat opens with the attachment and sends it
        Intent chat = ChatNotificationTest.startedActivity(mainActivity, HelperActivity.class);
        assertEquals(ChatStandIns.BOB, chat.getStringExtra("jabber_id"));
        ActivityController<HelperActivity> chatScreen = Robolectric.buildActivity(HelperActivity.class, chat).setup();
        ChatStandIns.waitFor(() -> atBob.get() != null);
        // The notification's size must equal the 15 bytes of the shared text.
        assertEquals(content.length, atBob.get().getSize());
        assertEquals(ChatStandIns.ME, atBob.get().getFrom().asBareJid().toString());

        // turning the device rebuilds the chat, which does not send the file again
        Chat withBob = Data.getChats().getByJabberId(ChatStandIns.BOB);
        // The test waits until no upload is pending, so that a pending flag seen after recreation
        // can only come from a new upload.
        ChatStandIns.waitFor(() -> !uploading(withBob));
        // Recreation replays the chat's launch intent, which still carries the attachment.
        chatScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(uploading(withBob));
    }

    /**
     * Holds the message list's monitor while iterating, so code that changes the list under the
     * same lock cannot alter it mid-loop. It returns true as soon as any file message has an
     * upload pending, and false for an empty list.
     */
    private static boolean uploading(Chat chat) {
        synchronized (chat.getMessages()) {
            for (ChatMessage message : chat.getMessages()) {
                if (message instanceof ChatMessageFile && ((ChatMessageFile) message).isUploadPending()) {
                    return true;
                }
            }
        }
        return false;
    }
}
