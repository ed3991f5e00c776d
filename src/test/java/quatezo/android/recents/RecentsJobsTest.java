/*
 * Drives the recents jobs of PalService against a PBX started by BehindLicenceCheck, after alice
 * has attached. Each job is started with a PalServiceListener whose override records the answer in
 * an atomic holder. BehindLicenceCheck.waitFor then polls that holder, because answers arrive on
 * another thread. The tests check the parsed entries in Data, the recents tab and its search, call
 * log deletion on the server and in the database, voicemail listing, download and deletion, and
 * the call queue log. Static user and server state is cleared after each test.
 */
package quatezo.android.recents;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recents jobs behind the licence check (BehindLicenceCheck): alice attaches to the PBX
 * stand-in and the app's PalService asks for her call log and voicemail through the PAL and the
 * Lua script.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsJobsTest {

    /**
     * Kept so a test can inspect the server's data after a delete.
     */
    private PbxServer pbx;

    @Before
    public void attachBehindTheLicenceCheck() throws Exception {
        // the app's database, as Android starts it from the manifest
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        // Runs after the content provider is registered, so the app's database is there when alice
        // attaches.
        pbx = BehindLicenceCheck.startPbx();
        BehindLicenceCheck.attach(pbx, "alice", "alice-secret");
    }

    @After
    public void detach() {
        // Detaches first, then clears the static ServerInfo and UserInfo so the next test starts
        // without alice's state.
        BehindLicenceCheck.detach();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    /** Queries the whole call log as the first query after attach does; returns the ids answered. */
    private static List<String> queryCallLogs() {
        // Stays null until the answer arrives on another thread; waitFor polls it.
        AtomicReference<List<String>> ids = new AtomicReference<>();
        MobileClientApp.sPalService.palQueryCallLogs(0, new PalServiceListener() {
            @Override
            public void onQueryCallLogsResponse(ResponseDataList response, long queryTimestamp) {
                // super runs first, so the listener's own handling happens before the ids are
                // collected.
                super.onQueryCallLogsResponse(response, queryTimestamp);
                List<String> l = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    // Reads the "id" field of each answered row in order.
                    l.add(response.getValueAtIndex(i, "id"));
                }
                ids.set(l);
            }
        });
        BehindLicenceCheck.waitFor(() -> ids.get() != null, 20000);
        return ids.get();
    }

    @Test
    public void callLogShowsTheStandInsCallsAndDeleteRemovesOne() {
        // with the address book, as the start-up reads it
        MobileClientApp.sPalService.palGetAddressBook(new PalServiceListener());
        BehindLicenceCheck.waitFor(() -> Data.getAddressBook().getContactByNumber("+4940123456") != null, 20000);
        List<String> ids = queryCallLogs();
        // The whole log has six entries; the later checks use cl1, cl2 and cl3 among them.
        assertEquals(6, ids.size());
        // the app stores the merged entries and reads them back in the background (with their row ids)
        BehindLicenceCheck.waitFor(() -> Data.getCallLogs().getById("cl1") != null
                && Data.getCallLogs().getById("cl1").id != 0, 10000);
        // The row id check above ensures the background write and read-back have finished before
        // the entries are counted.
        assertEquals(6, Data.getCallLogs().size());
        // Kept for the delete at the end.
        CallLog missed = Data.getCallLogs().getById("cl2");
        assertTrue(missed.isMissed());
        assertEquals(CallLog.CallType.VOICE_MAIL, Data.getCallLogs().getById("cl3").type);
        assertEquals("Carol Cook", Data.getCallLogs().getById("cl1").callPartyName);

        // the Recents tab of the main screen lists them
        ActivityController<? extends Activity> controller = BehindLicenceCheck.startMainActivity();
        Activity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // Selects each tab in turn until the recents view is present, rather than assuming its
        // position.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            if (main.findViewById(R.id.recents_tab) != null) {
                break;
            }
        }
        RecyclerView list = main.findViewById(R.id.contactRecyclerView);
        // The adapter holds all six entries, but names come only from the rows laid out as
        // children.
        assertEquals(6, list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Carol Cook") && names.contains("Bob Baker"));

        // the search of the toolbar finds Dave Dunn's call by his name, as typed (the list follows a second later)
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // submit is false, so this is only a text change, as typing would make.
        search.setQuery("Dave", false);
        // the user leaves the app and comes back before the list has followed
        controller.pause().resume();
        // Moves the main looper's clock on by one second so the delayed filter runs; waitFor then
        // polls for the single match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BehindLicenceCheck.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals("Dave Dunn", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // opened, his plain call offers no download
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(0).findViewById(R.id.button_call).isShown());
        assertFalse(list.getChildAt(0).findViewById(R.id.download_button).isShown());

        // as the list's swipe-delete button does
        MobileClientApp.sPalService.palDeleteCallLog(missed);
        Data.getCallLogs().delete(missed);
        Data.getCallLogs().consolidateDeleted();

        // the server drops it (the delete runs beside it) ...
        BehindLicenceCheck.waitFor(() -> {
            // Locked on the server's data object while reading it, since the server changes it
            // from its own thread.
            synchronized (pbx.data()) {
                // The callLogs of user 1001, written out as a string, must no longer contain cl2.
                return !pbx.data().userById("1001").data.get("callLogs").toString().contains("cl2");
            }
        }, 20000);
        // ... and so does the stored call log that the next start reads (written when the server confirms)
        BehindLicenceCheck.waitFor(() -> {
            // try-with-resources closes the cursor on every poll. The query looks for a row with
            // id cl2 that is not marked deleted.
            try (Cursor c = main.getContentResolver().query(MainContentProvider.sCallLogsContentUri, null,
                    "calllogid = ? AND deleted = 0", new String[] {"cl2"}, null)) {
                return c.getCount() == 0;
            }
        }, 10000);
        // Rereads from storage: cl2 is gone while cl1 remains, so the stored call log has dropped
        // only the deleted entry.
        Data.readCallLogs(false);
        assertEquals(null, Data.getCallLogs().getById("cl2"));
        assertNotNull(Data.getCallLogs().getById("cl1"));
    }

    @Test
    public void voicemailIsListedAndDownloaded() throws Exception {
        AtomicBoolean listed = new AtomicBoolean();
        MobileClientApp.sPalService.palQueryUms(new PalServiceListener() {
            @Override
            public void onQueryUms(ResponseDataList response) {
                super.onQueryUms(response);
                listed.set(true);
            }
        });
        BehindLicenceCheck.waitFor(listed::get, 20000);
        // The listing stored the voicemail under its message id, so it can be found here.
        UmsMessage vm = Data.getUmsMessages().getByMessageId("vm1");
        assertNotNull(vm);
        assertEquals(UmsMessage.MessageType.VOICEMAIL, vm.getType());
        assertFalse(vm.isSeen());
        assertEquals("Bob Baker", vm.getPeerName());

        // as RecentsItemFile's download does: the file is where the voicemail store says
        File file = vm.getFile();
        // The download writes to this path, so its parent folders are created first.
        file.getParentFile().mkdirs();
        AtomicReference<ResponseData> result = new AtomicReference<>();
        MobileClientApp.sPalService.palDownloadUmsContent(vm.getMessageId(), file, new PalServiceListener() {
            @Override
            public void onDownloadUmsContent(ResponseData response) {
                super.onDownloadUmsContent(response);
                result.set(response);
            }
        });
        BehindLicenceCheck.waitFor(() -> result.get() != null, 20000);
        assertTrue(result.get().isSuccess());
        byte[] wav = Files.readAllBytes(file.toPath());
        // The downloaded file has 1644 bytes and a WAV header: "RIFF" at offset 0 and "WAVE" at
        // offset 8.
        assertEquals(1644, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));

        // and deleted, as the player's delete button does
        AtomicReference<ResponseData> deleted = new AtomicReference<>();
        MobileClientApp.sPalService.palDeleteUmsMessage(vm, new PalServiceListener() {
            @Override
            public void onDeleteUmsMessage(ResponseData responseData, UmsMessage umsMessage) {
                super.onDeleteUmsMessage(responseData, umsMessage);
                deleted.set(responseData);
            }
        });
        BehindLicenceCheck.waitFor(() -> deleted.get() != null, 20000);
        assertTrue(deleted.get().isSuccess());
        // After the server confirms the delete, the voicemail is gone from the local store too.
        assertFalse(Data.getUmsMessages().exists("vm1"));
    }

    @Test
    public void callQueueLogIsRead() {
        AtomicBoolean read = new AtomicBoolean();
        // 0 as the first argument, as in queryCallLogs for the regular log.
        MobileClientApp.sPalService.palQueryCallLogsAcd(0, new PalServiceListener() {
            @Override
            public void onQueryCallLogsAcdResponse(ResponseDataList response, long queryTimestamp) {
                super.onQueryCallLogsAcdResponse(response, queryTimestamp);
                read.set(true);
            }
        });
        BehindLicenceCheck.waitFor(read::get, 20000);
        CallLog acd = Data.getCallLogsAcd().getById("acd1");
        assertNotNull(acd);
        assertEquals("Dave Dunn", acd.callPartyName);
        assertEquals(150, acd.duration);
        // The cast selects assertEquals(long, long), so the comparison is numeric rather than
        // between objects.
        assertEquals(1796979600000L, (long) acd.callStart);
    }
}
