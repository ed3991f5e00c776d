package quatezo.android.contacts;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.service.PalServiceListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Contacts tab of the main screen behind the licence check (BehindLicenceCheck): alice opens
 * 'All contacts', pulls the list to refresh it from the PBX stand-in, and filters it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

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

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void allContactsListsAndFiltersTheAddressBook() {
        Activity main = BehindLicenceCheck.startMainActivity().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // the lists are children of the Contacts tab's screen
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.drawerItem).getChildFragmentManager();
        AllGroupsFragment favourites = (AllGroupsFragment) fm.findFragmentById(R.id.list_container);
        // 'All contacts' while no contact group is loaded (the favourites list has no group lists
        // then), and the favourites list gone before the refresh brings groups: Robolectric never
        // ends the fade-out of group lists it would remove (idle() would not return)
        ((TabLayout) main.findViewById(R.id.contact_tab)).getTabAt(1).select();
        BehindLicenceCheck.waitFor(() -> favourites.getActivity() == null, 10000);
        ContactsFragment contacts = (ContactsFragment) fm.findFragmentById(R.id.list_container);

        // as pulling the list down does
        contacts.onRefresh();
        RecyclerView list = main.findViewById(R.id.contactRecyclerView);
        BehindLicenceCheck.waitFor(() -> list.getChildCount() == 5, 20000);
        // the enterprise entries and alice's private one, sorted by last name
        assertEquals("[Archer, Alice, Baker, Bob, Cook, Carol, Dunn, Dave, Evans, Erin]", rowNames(list).toString());

        // the filter menu of the toolbar: private entries only. Robolectric builds the menu that the
        // sub-tab switch asks for before the switch adds the list (a device builds it a frame
        // later), so the menu is asked for once more.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter_private, 0);
        BehindLicenceCheck.waitFor(() -> list.getChildCount() == 1, 10000);
        assertEquals("[Evans, Erin]", rowNames(list).toString());
    }

    /** The colleagues' presence that the app asks for after its attach reaches the lists that show it. */
    @Test
    public void groupPresenceReachesTheLists() {
        List<String> changed = new CopyOnWriteArrayList<>();
        Data.addListener("groupPresence", new GenericDataListener() {
            @Override
            public void onUserPresenceChange(String userId) {
                changed.add(userId);
            }
        });
        MobileClientApp.sPalService.palQueryGroupPresence(new PalServiceListener());
        BehindLicenceCheck.waitFor(() -> changed.contains("1002"), 10000);
    }

    @Test
    public void filterMaskNamesItsAddressBooks() {
        assertEquals("ENTERPRISE,CORPORATE", new ContactsUtility().getContactFilterNames(6));
    }

    @Test
    public void contactsListIsRestoredAfterAnotherTabWasShown() {
        ActivityController<? extends Activity> controller = BehindLicenceCheck.startMainActivity();
        TabLayout tabs = controller.get().findViewById(R.id.main_tabs);
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // as a rotation does: the activity is built again from its saved state
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
