/*
 * Drives the Recents tab against a PBX stub that the set-up starts and attaches to as alice, after
 * registering the app's content provider. Each test asks for the call log and messages, waits
 * until Data holds them, then opens the main activity's Recents tab. It finds an entry's row by
 * matching its call log id against the grouped list's positions, so a row can only be reached
 * while its view holder is bound. The fax and recording tests click rows and wait for downloads
 * into the files directory. The notification test reads the stub's stored call logs to check their
 * seen flags, and tear-down clears the static server and user info so the next test starts
 * unattached.
 */
package quatezo.android.recents;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.service.PalServiceListener;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.app.BehindLicenceCheck.waitFor;

/**
 * The Recents tab's messages behind the licence check: alice's fax and call recording open from
 * their entries, and her unseen missed call, voicemail and fax raise notifications and the tabs'
 * unseen dots until "mark all as read".
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsMessagesTest {

    /**
     * The stub server for this test; the notification test reads its stored call logs back through
     * data().
     */
    private PbxServer pbx;

    @Before
    public void attachBehindTheLicenceCheck() throws Exception {
        // Registered before the attach, because Robolectric only creates a manifest provider when
        // it is set up or first resolved, and the app's stored data goes through this one.
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
    }

    @After
    public void detach() {
        // Detaching comes first; the static server and user info are cleared after it so that no
        // state from this user reaches the next test.
        BehindLicenceCheck.detach();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    /** Asks for the call log and the messages as the attach's start-up does, and waits until the
     *  app has stored them and read them back. */
    private static void queryCallLogsAndMessages() {
        // Query 0 with a fresh listener; the result is not read from the listener but from Data,
        // which the waitFor below polls.
        MobileClientApp.sPalService.palQueryCallLogsAndUms(0, new PalServiceListener());
        waitFor(() -> {
            // A non-zero row id on cl5 together with rec1's presence is taken as the sign that
            // both lists are stored and read back; 20000 is the wait in ms.
            CallLog cl = Data.getCallLogs().getById("cl5");
            return cl != null && cl.id != 0 && Data.getUmsMessages().exists("rec1");
        }, 20000);
    }

    /** Starts the main screen and opens its Recents tab; returns the call log list. */
    private static RecyclerView openRecents(Activity main) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tags are compared by identity, which holds for the enum constant; every tab tagged
            // RECENTS is selected, and the loop does not stop early.
            if (tabs.getTabAt(i).getTag() == UserInfo.Tab.RECENTS) {
                tabs.getTabAt(i).select();
            }
        }
        // The list view only exists once the tab's fragment has inflated it, so the lookup waits
        // up to 10 s before returning it.
        waitFor(() -> main.findViewById(R.id.contactRecyclerView) != null, 10000);
        return main.findViewById(R.id.contactRecyclerView);
    }

    /** The list row (as now bound) of the entry with that call log id. */
    private static View row(RecyclerView list, String callLogId) {
        // The grouped list's index is taken as the adapter position; for example, if cl4's group
        // is third, position 2 is asked for. A row that is not bound gives null, and an id with no
        // group fails the test.
        List<GroupedCallLog> groups = Data.getCallLogs().getGroupedCallLogList();
        for (int pos = 0; pos < groups.size(); pos++) {
            if (groups.get(pos).getFirstCallLog().callLogId.equals(callLogId)) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
                return holder == null ? null : holder.itemView;
            }
        }
        throw new AssertionError("no entry " + callLogId);
    }

    private static boolean shown(RecyclerView list, String callLogId, int viewId) {
        View row = row(list, callLogId);
        // Both visibility and a laid-out width above 0 are required, so a view that is visible but
        // not yet measured still counts as not shown; a null row also counts as not shown.
        return row != null && row.findViewById(viewId).isShown() && row.findViewById(viewId).getWidth() > 0;
    }

    @Test
    public void faxEntryDownloadsItsFileAndOpensItThroughTheFileProvider() throws Exception {
        queryCallLogsAndMessages();
        Activity main = BehindLicenceCheck.startMainActivity().get();
        RecyclerView list = openRecents(main);

        // expanding the fax entry downloads its file, then shows its pages
        row(list, "cl4").performClick();
        UmsMessage fax = Data.getUmsMessages().getByMessageId("fx1");
        // The message is looked up once before waiting; the wait ends only when the file is
        // downloaded and the fax layout is also visible and laid out.
        waitFor(() -> fax.isDownloaded() && shown(list, "cl4", R.id.ums_fax_layout), 20000);
        assertEquals(new File(main.getFilesDir(), "Fax/fax_fx1.pdf"), fax.getFile());

        // tapping the pages asks for a viewer of the file through the app's file provider
        row(list, "cl4").findViewById(R.id.ums_fax_layout).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI is the file provider's authority followed by the file's path under the
        // files directory, Fax/fax_fx1.pdf.
        assertEquals("content://" + main.getString(R.string.file_provider) + "/Fax/fax_fx1.pdf", view.getDataString());
        byte[] pdf = Files.readAllBytes(fax.getFile().toPath());
        // The first four bytes must be the PDF signature, and the bytes read through the resolver
        // must equal the file's bytes, which proves the URI maps to that file.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    @Test
    public void recordingEntryDownloadsItsFileIntoTheRecordingStore() throws Exception {
        queryCallLogsAndMessages();
        Activity main = BehindLicenceCheck.startMainActivity().get();
        RecyclerView list = openRecents(main);
        // The recording symbol shows on cl5 before any click or download.
        assertTrue(shown(list, "cl5", R.id.rec_symbol));
        // getFile already gives the download target before the file exists, so the media info can
        // be registered for that path in advance; MediaInfo(50, 0) is a 50 ms duration with no
        // preparation delay.
        UmsMessage recording = Data.getUmsMessages().getByMessageId("rec1");
        // the device's media decoder: the stand-in's recording is 50 ms long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getFile().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(50, 0));

        row(list, "cl5").performClick();
        // The download layout hides once the download ends; the wait needs that as well as the
        // downloaded flag.
        waitFor(() -> recording.isDownloaded() && !shown(list, "cl5", R.id.download_layout), 20000);
        assertEquals(new File(main.getFilesDir(), "Recording/recording_rec1.wav"), recording.getFile());
        byte[] wav = Files.readAllBytes(recording.getFile().toPath());
        // The file must be 444 bytes long with "WAVE" at byte offsets 8 to 11, where a RIFF header
        // carries its form type.
        assertEquals(444, wav.length);
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));

        // its record button opens the player, which plays it
        assertTrue(shown(list, "cl5", R.id.rec_button));
        row(list, "cl5").findViewById(R.id.rec_button).performClick();
        // Running the main looper's pending tasks lets the row rebind with the player before its
        // play button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(list, "cl5", R.id.button_play));
        ImageView play = row(list, "cl5").findViewById(R.id.button_play);
        play.performClick();
        // Pressing play swaps the button's image to the pause drawable, which is how playback is
        // seen here.
        assertEquals(R.drawable.media_pause_bg, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unseenEntriesRaiseNotificationsAndDotsUntilMarkAllRead() {
        // the main activity starts the notification managers
        Activity main = BehindLicenceCheck.startMainActivity().get();
        // Taken after the main activity has started, since that start sets up the notification
        // managers.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // alice's missed call (cl2) and voicemail (cl3) arrive unseen
        queryCallLogsAndMessages();
        // Two notifications are expected once the query lands, under ids 5 and 4.
        waitFor(() -> shadowOf(nm).size() == 2, 10000);
        assertTrue(shadowOf(nm).getNotification(5) != null && shadowOf(nm).getNotification(4) != null);

        // her fax (cl4) counts once its message is known: at the Recents list's next refresh
        openRecents(main);
        ((CallLogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.frame)).onRefresh();
        // The fax's notification has id 3, which makes three in all.
        waitFor(() -> shadowOf(nm).getNotification(3) != null, 10000);
        assertEquals(3, shadowOf(nm).size());
        // the dots on the tabs all, missed, voicemail and fax
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.recents_tab)).getChildAt(0);
        // The first child of the recents tab bar is its strip, whose children 0 to 3 are the tabs;
        // each tab's dot gets its own wait.
        for (int i = 0; i < 4; i++) {
            // An effectively final copy of i, so the lambda can capture it.
            int tab = i;
            waitFor(() -> strip.getChildAt(tab).findViewById(R.id.unseen).getVisibility() == View.VISIBLE, 10000);
        }

        shadowOf(main).clickMenuItem(R.id.action_mark_all_read);
        // The wait covers both the cleared notifications and the first tab's dot; the other three
        // dots are then asserted directly.
        waitFor(() -> shadowOf(nm).size() == 0
                && strip.getChildAt(0).findViewById(R.id.unseen).getVisibility() == View.GONE, 10000);
        for (int i = 1; i < 4; i++) {
            assertEquals("tab " + i, View.GONE, strip.getChildAt(i).findViewById(R.id.unseen).getVisibility());
        }
        // and the server has them as seen
        waitFor(() -> {
            // Reads are made under the lock on the stub's data, and every call log must have seen
            // equal to TRUE; a missing or false value keeps the wait going.
            synchronized (pbx.data()) {
                for (Object o : (List<Object>) pbx.data().userById("1001").data.get("callLogs")) {
                    if (!Boolean.TRUE.equals(((Map<String, Object>) o).get("seen"))) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
    }
}
