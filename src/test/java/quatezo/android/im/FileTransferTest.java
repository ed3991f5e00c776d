package quatezo.android.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.Data;
import quatezo.android.im.filetransfer.C5FileTransferManager;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.im.filetransfer.FileTransferRest;

/** Send a file and an image into a chat through the file service; the notification, download and preview; a file from someone with no chat yet. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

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

    /** Uploads through the session as ChatFragment does; returns the key the listener got. */
    private static String upload(ChatSession session, File file, String name, String type, boolean image) {
        AtomicReference<String> key = new AtomicReference<>();
        ChatEngineListener listener = new ChatEngineListener() {
            @Override
            public void onFileUploadComplete(String k) {
                key.set(k);
            }

            @Override
            public void onFileUploadError() {
                key.set("");
            }
        };
        if (image) {
            session.sendImageAsync(file, name, type, listener);
        } else {
            session.sendFileAsync(file, name, type, listener);
        }
        ChatStandIns.waitFor(() -> key.get() != null);
        return key.get();
    }

    @Test
    public void sendFileThenDownloadIt() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        AtomicReference<FileTransferNotification> atBob = new AtomicReference<>();
        bob.getConnection().addAsyncStanzaListener(st -> atBob.set(
                (FileTransferNotification) st.getExtension("x", "urn:teles:im:filetransfer#force")),
                st -> st instanceof Message && st.getExtension("x", "urn:teles:im:filetransfer#force") != null);

        // a file from Bob, with whom Alice has no chat yet (the notification as the file service sends it in his name)
        Message fromBob = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), "agenda.txt");
        fromBob.setType(Message.Type.chat);
        fromBob.addExtension(StandardExtensionElement.builder("x", FileTransferNotification.NAMESPACE).addAttribute("key", "agenda")
                .addAttribute("filename", "agenda.txt").addAttribute("size", "6").addAttribute("contentType", "text/plain")
                .addAttribute("from", ChatStandIns.BOB).addAttribute("to", ChatStandIns.ME).build());
        bob.sendPacket(fromBob);
        ChatStandIns.waitFor(() -> Data.getChats().getByJabberId(ChatStandIns.BOB) != null
                && Data.getChats().getByJabberId(ChatStandIns.BOB).getMessageByDownloadKey("agenda") != null);

        byte[] content = "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(MobileClientApp.getInstance().getCacheDir(), "minutes.txt");
        Files.write(file.toPath(), content);
        ChatSession session = engine.createSession(ChatStandIns.BOB);
        String key = upload(session, file, "minutes.txt", "text/plain", false);
        assertTrue(key != null && !key.isEmpty());

        // Bob is notified by the service in the sender's name; Alice's chat gets the sent file
        ChatStandIns.waitFor(() -> atBob.get() != null);
        assertEquals(key, atBob.get().getKey());
        assertEquals("minutes.txt", atBob.get().getFilename());
        assertEquals(content.length, atBob.get().getSize());
        assertEquals(ChatStandIns.ME, atBob.get().getFrom().asBareJid().toString());
        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);
        ChatStandIns.waitFor(() -> chat.getMessageByDownloadKey(key) != null);
        ChatMessageFile sent = chat.getMessageByDownloadKey(key);
        assertTrue(sent.isSent());

        // download it again from the service
        sent.getFile().delete();
        session.downloadFile(sent);
        ChatStandIns.waitFor(() -> sent.getFile().exists() && sent.getFile().length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(sent.getFile().toPath()));
    }

    @Test
    public void sendImageGetsPreview() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(MobileClientApp.getInstance().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ChatSession session = engine.createSession(ChatStandIns.BOB);
        String key = upload(session, file, "photo.jpg", "image/jpeg", true);
        assertTrue(key != null && !key.isEmpty());

        // the notification names a preview, which the open session downloads
        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);
        ChatStandIns.waitFor(() -> chat.getMessageByDownloadKey(key) != null
                && chat.getMessageByDownloadKey(key).isPreviewDownloaded());
        ChatMessageFile sent = chat.getMessageByDownloadKey(key);
        assertTrue(sent.isImage());
        Bitmap preview = BitmapFactory.decodeFile(sent.getPreviewFile().getAbsolutePath());
        assertNotNull(preview);
        assertEquals(360, preview.getWidth());
        assertEquals(270, preview.getHeight());
    }

    /** The service's info is asked at the service's own HTTPS address, as uploads and downloads are, not in plain HTTP. */
    @Test
    public void infoGoesToTheServiceOverHttps() throws Exception {
        try (ServerSocket plain = new ServerSocket(9090, 1, InetAddress.getLoopbackAddress())) {
            plain.setSoTimeout(3000);
            new FileTransferRest(ServerInfo.getIMFileTransferService()).info();
            assertThrows(SocketTimeoutException.class, plain::accept);
        }
    }

    /** A requested file whose transfer is offered but whose stream never comes: the waiting listener learns that the request ended. */
    @Test
    public void failedIncomingTransferEndsTheRequest() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        AtomicReference<String> ended = new AtomicReference<>();
        File target = new File(MobileClientApp.getInstance().getCacheDir(), "report.pdf");
        try {
            engine.getC5FileTransferManager().download("report", target, (key, transfer, preview) -> ended.set(key));
        } catch (XMPPException.XMPPErrorException e) {
            // the stand-in does not answer the request itself; Bob offers the transfer as the server's proxy client would
        }
        ChatStandIns.inBackground(() -> FileTransferNegotiator.getInstanceFor(bob.getConnection()).negotiateOutgoingTransfer(
                engine.getConnection().getUser(), "report-stream", "report.pdf", 3, C5FileTransferManager.NAMESPACE_KEY + "report", 10000));
        ChatStandIns.waitFor(() -> "report".equals(ended.get()));
    }
}
