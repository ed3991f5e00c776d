/*
 * Peer 1002 uploads a JPEG addressed to the local user. The app receives it as a file message in
 * the open chat, downloads its preview and shows it as a row in the chat list. Tapping the row's
 * image switches HelperActivity to ChatImageFragment, which downloads the full file. A menu action
 * then starts an ACTION_VIEW intent for the file. The chat is opened as the app opens it: the
 * intent that the main activity started is taken and HelperActivity is built from it. Each wait
 * polls, because the receiving, the downloads and the row binding happen on other threads.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;

/** A received image opened from the chat (ChatImageFragment), then handed to a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageTest {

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

    /** Bob sends the image through the file service (multipart upload with his JID and token). */
    private void bobUploads(String name, byte[] jpeg) throws Exception {
        // A fresh boundary per upload makes it unlikely to occur inside the image bytes.
        String boundary = "bound" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Writes a single part named file with its filename and content type; the CRLF line ends
        // and the closing boundary with trailing dashes follow multipart/form-data.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The recipient goes in the query string, and the body carries only the file.
        HttpsURLConnection c = (HttpsURLConnection) new URL(ChatStandIns.files.url() + "/upload?to=" + ChatStandIns.ME).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Sends the peer's connected JID and its provisioned password as HTTP Basic credentials,
        // encoded in Base64.
        String login = bob.getConnection().getUser() + ":" + ChatStandIns.users.get("1002");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        // Closing the stream ends the request body before the response code is read.
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // Any status other than 200 fails the test here, before it waits on the app.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void receivedImageOpensAndGoesToTheViewer() throws Exception {
        ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");

        // Alice has Bob's chat open
        BehindLicenceCheck.startMainActivity();
        MobileClientApp.openChat(Data.getAddressBook().getContactByJabberId(ChatStandIns.BOB), null);
        // openChat starts HelperActivity from the main activity, and the intent is taken from that
        // activity's started queue.
        Intent open = ChatNotificationTest.startedActivity(MobileClientApp.sMainActivity, HelperActivity.class);
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, open).setup().get();
        ChatFragment chatScreen = (ChatFragment) helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem);

        // A 640 by 480 solid red bitmap compressed at quality 90 gives a real JPEG whose byte
        // count the downloaded file must match.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bobUploads("beach.jpg", jpeg.toByteArray());

        // the received image is shown with its preview
        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);
        // The message arrives and its preview downloads asynchronously, so the test waits for
        // both.
        ChatStandIns.waitFor(() -> received(chat) != null && received(chat).isPreviewDownloaded());
        ChatMessageFile image = received(chat);
        RecyclerView rows = chatScreen.getView().findViewById(R.id.contactRecyclerView);
        AtomicReference<ImageView> thumbnail = new AtomicReference<>();
        // The image row may bind only after the preview is ready, so the lookup repeats until it
        // finds an image view.
        ChatStandIns.waitFor(() -> {
            thumbnail.set(imageRow(rows));
            return thumbnail.get() != null;
        });

        // tapped: the image screen downloads and shows the full image
        thumbnail.get().performClick();
        // Runs the fragment switch that the tap queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem) instanceof ChatImageFragment);
        ChatStandIns.waitFor(image::isFileDownloaded);
        // Having the same length as the uploaded bytes shows that the whole file arrived.
        assertEquals(jpeg.size(), image.getFile().length());

        // its action hands the file to a viewer
        shadowOf(helper).clickMenuItem(1147);
        // The viewer is started for a result, so it is read from the for-result queue rather than
        // the plain one.
        Intent viewer = shadowOf(helper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        // The URI points at the app's file provider under the IM path and ends with the downloaded
        // file's name.
        assertTrue(viewer.getData().toString().startsWith("content://" + helper.getString(R.string.file_provider) + "/IM/"));
        assertTrue(viewer.getData().toString().endsWith(image.getFile().getName()));
    }

    /**
     * Returns the first received file message; it returns null while the chat does not exist yet
     * or holds no such message, and it skips file messages that were sent.
     */
    private static ChatMessageFile received(Chat chat) {
        if (chat == null) {
            return null;
        }
        for (ChatMessage m : chat.getMessages()) {
            if (m instanceof ChatMessageFile && m.isReceived()) {
                return (ChatMessageFile) m;
            }
        }
        return null;
    }

    /** The image view of the image row of the chat's list, once it is bound. */
    private static ImageView imageRow(RecyclerView rows) {
        // The adapter may be null before the fragment sets it, and rows that are not laid out have
        // no holder, so both are skipped.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(i);
            ImageView v = h == null ? null : h.itemView.findViewById(R.id.image);
            // Only a bound image row has a click listener, so an image view without one is not
            // ready yet.
            if (v != null && v.hasOnClickListeners()) {
                return v;
            }
        }
        return null;
    }
}
