/*
 * Exports the loaded company address book into the contacts provider from the settings screen's
 * import dialog, removes it again, and compares names each time. setUp registers the app's
 * provider, registers AndroidContactsProvider under the contacts authority, grants both contacts
 * permissions and attaches to a fresh PBX server. tearDown undoes the attach and clears server and
 * user info. The test first loads the address book itself to get the expected set of full names.
 * It then taps Import and Delete in the dialog and polls exported(), which reads the raw contacts
 * of the app's account.
 */
package quatezo.android.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.BehindLicence;
import quatezo.android.settings.SettingsView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The export of the company address book into the Android address book, from Settings > import
 * contacts, behind the licence check (BehindLicenceCheck), into the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidContactsExportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MainContentProvider.class, app.getString(R.string.content_provider));
        // Robolectric has no provider for ContactsContract.AUTHORITY, so without this line the
        // export would have nowhere to write.
        Robolectric.setupContentProvider(AndroidContactsProvider.class, ContactsContract.AUTHORITY);
        // Granted up front, so no permission request stands between the tap and the export.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        BehindLicenceCheck.attach(BehindLicenceCheck.startPbx(), "alice", "alice-secret");
    }

    @After
    public void tearDown() {
        BehindLicenceCheck.detach();
        // Cleared, together with the user info below, so the next test does not start with this
        // user's data.
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    /** The display names of the raw contacts of the app's account (type and user name). */
    private static List<String> exported() {
        List<String> names = new ArrayList<>();
        // Restricted to the account type and the user name the export writes under, so raw
        // contacts of other accounts are not counted. The query does not filter the deleted
        // column.
        try (Cursor c = Data.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[]{"com.teles.c5", "alice"}, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    @Test
    public void contactsAreExportedUnderTheAccountAndRemovedAgain() {
        // the address book as the background check loads it
        AtomicBoolean loaded = new AtomicBoolean();
        MobileClientApp.sPalService.palGetAddressBookComplete(new PalServiceListener() {
            @Override
            public void onGetAddressBookResponse(ResponseDataList response, boolean isComplete) {
                super.onGetAddressBookResponse(response, isComplete);
                loaded.set(true);
            }
        });
        BehindLicenceCheck.waitFor(loaded::get, 20000);
        // A TreeSet ignores order and keeps duplicate full names only once, so the size checks
        // below expect distinct names.
        TreeSet<String> book = new TreeSet<>();
        for (Contact c : Data.getAddressBook().getContactListRaw()) {
            book.add(c.getFullName());
        }

        FragmentActivity main = (FragmentActivity) BehindLicenceCheck.startMainActivity().get();
        SettingsView settings = (SettingsView) BehindLicence.openDrawer(main, app.getString(R.string.home_tab_settings));
        BehindLicence.tapRow(settings.getListView(), R.id.settingsItem, app.getString(R.string.settings_android_import_contacts));
        // The dialog the settings row opened. getInstance gives the importer behind it, whose
        // running flag and count are polled.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ContactImportDialog importer = ContactImportDialog.getInstance();

        dialog.findViewById(R.id.buttonImport).performClick();
        // Both conditions are needed. isRunning alone could read false before the export starts,
        // and the row count alone could match while the importer is still busy.
        BehindLicenceCheck.waitFor(() -> !importer.isRunning() && exported().size() == book.size(), 20000);
        assertEquals(book, new TreeSet<>(exported()));
        // The importer's own count must agree with the rows written.
        assertEquals(book.size(), importer.readNumberImportedContacts());

        // exported() also lists raw contacts that are only marked deleted, so the empty check
        // below passes only if the delete removes rows outright, as AndroidContactsProvider does
        // for sync-adapter calls.
        dialog.findViewById(R.id.buttonDelete).performClick();
        BehindLicenceCheck.waitFor(() -> !importer.isRunning() && exported().isEmpty(), 20000);
        assertEquals(0, importer.readNumberImportedContacts());
        // Closes the dialog with its negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }
}
