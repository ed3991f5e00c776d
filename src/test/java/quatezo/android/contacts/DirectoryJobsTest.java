package quatezo.android.contacts;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import stubs.pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The contacts jobs behind the licence check (BehindLicenceCheck): alice attaches to the PBX
 * stand-in and the app's PalService asks for her address book and contact groups through the PAL
 * and the Lua script.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    @Before
    public void attachBehindTheLicenceCheck() throws Exception {
        // the app's database, as Android starts it from the manifest
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        BehindLicenceCheck.attach(BehindLicenceCheck.startPbx(), "alice", "alice-secret");
    }

    @After
    public void detach() {
        BehindLicenceCheck.detach();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    /** Loads the whole address book as the contacts screen's refresh does, and waits for it. */
    private static void loadAddressBook() {
        loadAddressBook(0L);
    }

    /** Loads the entries changed after since (0: the whole book), and waits for them. */
    private static void loadAddressBook(long since) {
        AtomicBoolean done = new AtomicBoolean();
        MobileClientApp.sPalService.palGetAddressBook(since, new PalServiceListener() {
            @Override
            public void onGetAddressBookResponse(ResponseDataList response, boolean isComplete) {
                super.onGetAddressBookResponse(response, isComplete);
                done.set(true);
            }
        });
        BehindLicenceCheck.waitFor(done::get, 20000);
    }

    @Test
    public void entriesAreFoundByNumberAndKeepTheirBook() {
        loadAddressBook();

        Contact dave = Data.getAddressBook().getContactByBookId("b2001");
        assertEquals("PRIVATE", Data.getAddressBook().getContactByBookId("b3001").bookType);
        assertNotNull(Data.getAddressBook().getContactByNumber("+4940123456"));
        assertEquals(dave, Data.getAddressBook().getContactByNumber("+4940123456"));
    }

    @Test
    public void aChangedNumberNoLongerFindsTheEntry() {
        loadAddressBook();
        Contact dave = Data.getAddressBook().getContactByBookId("b2001");
        Contact alice = Data.getAddressBook().getContactByBookId("b1001");

        // the PBX's directory gives Dave a new office number; the app fetches what changed since
        synchronized (PbxServer.get().data()) {
            for (Object o : (List<?>) PbxServer.get().data().root().get("addressBook")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> e = (Map<String, Object>) o;
                if (e.get("id").equals("b2001")) {
                    e.put("businessPhone", "+4940654321");
                    e.put("modifiedOnMillis", System.currentTimeMillis());
                }
            }
        }
        loadAddressBook(Data.getAddressBook().newestTimestamp());

        assertEquals(dave, Data.getAddressBook().getContactByNumber("+4940654321"));
        assertNull(Data.getAddressBook().getContactByNumber("+4940123456"));
        assertEquals(alice, Data.getAddressBook().getContactByNumber("+4930555101"));
    }

    @Test
    public void entriesAreFoundByPartsOfTheirName() {
        loadAddressBook();

        // as the contacts list's search box does with two words, neither a whole name
        assertTrue(Data.getAddressBook().getContactList(AddressBook.FILTER_ALL, "dav dun")
                .contains(Data.getAddressBook().getContactByBookId("b2001")));
    }

    /** Queries the groups until cond holds for them (the modify requests run beside the query). */
    private static void queryGroupsUntil(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            AtomicBoolean done = new AtomicBoolean();
            MobileClientApp.sPalService.palQueryContactGroups(new PalServiceListener() {
                @Override
                public void onQueryContactGroupsResponse(ResponseDataList responseData) {
                    super.onQueryContactGroupsResponse(responseData);
                    done.set(true);
                }
            });
            BehindLicenceCheck.waitFor(done::get, 20000);
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("groups now: " + Data.getContactGroups().getGroupList());
            }
        }
    }

    @Test
    public void contactGroupCreatedIsWhatTheNextQueryReturns() {
        loadAddressBook();
        queryGroupsUntil(() -> Data.getContactGroups().getByName("Sales team") != null);
        ContactGroup sales = Data.getContactGroups().getByName("Sales team");
        assertEquals(2, sales.getContactList().size());
        assertTrue(Data.getContactGroups().getFavoritesGroup().getContactList()
                .contains(Data.getAddressBook().getContactByBookId("b1003")));

        // as the group management dialog does: create the group, then add a member
        ContactGroup project = new ContactGroup("", "Project X");
        MobileClientApp.sPalService.palContactAddToGroup(null, project);
        Contact carol = Data.getAddressBook().getContactByBookId("b1003");
        MobileClientApp.sPalService.palContactAddToGroup(carol, project);

        queryGroupsUntil(() -> {
            ContactGroup g = Data.getContactGroups().getByName("Project X");
            return g != null && g.getContactList().contains(carol);
        });
        ContactGroup created = Data.getContactGroups().getByName("Project X");
        assertEquals(1, created.getContactList().size());
        assertTrue(created.getServerId().length() > 0);

        // and deleted again
        MobileClientApp.sPalService.palDeleteContactGroup(created);
        queryGroupsUntil(() -> Data.getContactGroups().getByName("Project X") == null);
    }

    @Test
    public void contactPictureIsReadFromTheServer() {
        loadAddressBook();
        Contact carol = Data.getAddressBook().getContactByBookId("b1003");
        assertTrue(carol.hasPicture());

        AtomicBoolean read = new AtomicBoolean();
        MobileClientApp.sPalService.palReadUserPicture(carol.bookId, new PalServiceListener() {
            @Override
            public void onReadUserPictureResponse(String bookId, ResponseData result) {
                super.onReadUserPictureResponse(bookId, result);
                read.set(true);
            }
        });
        BehindLicenceCheck.waitFor(read::get, 20000);
        Bitmap picture = carol.getImageBitmap();
        assertNotNull(picture);
        assertEquals(8, picture.getWidth());
    }

    @Test
    public void aPictureAskedForWhileThePalServiceIsAwayIsAskedForAgainLater() {
        loadAddressBook();
        Contact carol = Data.getAddressBook().getContactByBookId("b1003");
        PalService pal = MobileClientApp.sPalService;

        // a row shown while the PAL service is not bound, then again once it is
        MobileClientApp.setPalService(null);
        Data.getContactImageStore().queueImageRequest(carol.bookId);
        MobileClientApp.setPalService(pal);
        Data.getContactImageStore().queueImageRequest(carol.bookId);

        BehindLicenceCheck.waitFor(() -> Data.getContactImageStore().isImageAvailable(carol.bookId), 20000);
    }
}
