package quatezo.android.contacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import stubs.ldap.LdapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The LDAP look-up behind the licence check: alice's provisioning from the PBX stand-in names the
 * LDAP stand-in, and the app's LdapConnector searches it by name; the characters that would change
 * the search filter are dropped from what the user typed.
 */
@RunWith(RobolectricTestRunner.class)
public class LdapLookupTest {

    @Before
    public void attachBehindTheLicenceCheck() throws Exception {
        LdapServer.start(LdapServer.DEFAULT_PORT, LdapServer.defaultDataFile());
        BehindLicenceCheck.attach(BehindLicenceCheck.startPbx(), "alice", "alice-secret");
    }

    @After
    public void detach() {
        BehindLicenceCheck.detach();
        LdapServer.stop();
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    private static List<String> query(String typed) {
        AtomicReference<List<String>> names = new AtomicReference<>();
        LdapConnector.getInstance().query(typed, LdapConnector.QueryType.NAME, new LdapConnector.LdapConnectorListener() {
            @Override
            public void onLdapQueryComplete(ArrayList<Contact> contactList) {
                List<String> l = new ArrayList<>();
                for (Contact c : contactList) {
                    l.add(c.getFullName());
                }
                names.set(l);
            }
        });
        BehindLicenceCheck.waitFor(() -> names.get() != null, 20000);
        // the worker calls back before it ends; a query taken in that moment would wait for it
        BehindLicenceCheck.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("LdapQueryThread")), 10000);
        return names.get();
    }

    @Test
    public void namesAreLookedUpInTheDirectory() {
        List<String> found = query("fisch");
        assertEquals(found.toString(), 2, found.size());
        assertEquals(true, found.contains("Frank Fischer") && found.contains("Grace Fischer"));

        // "*" and ")" would widen the filter to every entry: they are dropped
        found = query("hil*)");
        assertEquals(found.toString(), 1, found.size());
        assertEquals("Henry Hill", found.get(0));
    }

    @Test
    public void aNewSearchDropsTheNumbersOfTheFormerResults() {
        // as the dialer's search does: each search replaces the former results
        AddressBookLdap ldap = Data.getAddressBook().getAddressBookLdap();
        ldap.query("hill");
        BehindLicenceCheck.waitFor(() -> Data.getAddressBook().getContactByNumber("+4969444555") != null, 20000);
        ldap.query("fisch");
        BehindLicenceCheck.waitFor(() -> Data.getAddressBook().getContactByNumber("+4989111222") != null, 20000);

        assertNull(Data.getAddressBook().getContactByNumber("+4969444555"));
    }
}
