/*
 * Keeps an address book filled from LDAP directory queries, run through the LdapConnector
 * singleton. The query methods clear the temporary entries when the search text is empty.
 * Otherwise they start an asynchronous query whose listener, in ldapQuery, either replaces the
 * temporary entries or adds the results under persistent book ids. queryNumberSync blocks on a
 * caller-supplied monitor until that listener calls notifyAll, then returns the first contact
 * found. addContact merges results into contacts that already exist, matched by bookId in Data's
 * address book or by name and number in this book, before adding anything new.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import quatezo.android.app.ClientLog;
import quatezo.android.contacts.LdapConnector;

/**
 * LDAP address book management
 *
 */
public class AddressBookLdap extends AddressBook
{
    private static final String LOG_TAG = AddressBookLdap.class.getSimpleName();

    public static final String BOOKID_PREFIX = "_LDAP_";
    /**
     * Entries whose bookId starts with this prefix survive deleteAllTmpContacts; every other entry
     * counts as a temporary query result.
     */
    public static final String BOOKID_PERSISTENT_PREFIX = "_P_LDAP_";

    /**
     * First contact of the latest synchronous number query; reset before each such query and read
     * once the wait returns.
     */
    private Contact mLastQuerySyncContact;

    public AddressBookLdap()
    {
        super();
    }

    /**
     * Overwrite default implementation
     */
    @Override
    public boolean addContact(Contact contact){
        // check for existing contact, update existing contact if found
        Contact clientSideContact = Data.getAddressBook().getContactByBookId(contact.bookId);
        // A contact already known by bookId in Data's address book gets the new data copied in,
        // and nothing is added here.
        if(clientSideContact != null){
            clientSideContact.copy(contact);
            return true;
        }
        // check for existing contact, update existing contact if found by first/lastname and phone number
        String fullname = contact.getFullName();
        Collection<Contact> collection = getContactsByName(fullname);
        ClientLog.d(LOG_TAG, "addContact " + contact.getFullName() + "/" + contact.bookId);
        // The existing entry's bookId is saved before copy and put back afterwards, so a merged
        // entry keeps its own identity.
        for(Contact c : collection){
            if(c.hasSameNameAndNumber(contact)){
                ClientLog.d(LOG_TAG, "addContact merge data to existing contact " + c.getFullName() + "/" + c.bookId);
                String bookId = c.bookId;
                c.copy(contact);
                c.bookId = bookId;
                return true;
            }
        }
        // add contact, both contacts are not existing
        return super.addContact(contact);
    }

    /**
     * An empty search clears temporary results and starts no query; otherwise results arrive later
     * through the listener built in ldapQuery.
     */
    public void query(String search){
        if(search.isEmpty()){
            deleteAllTmpContacts();
            return;
        }
        ldapQuery(search, LdapConnector.QueryType.NAME_NUMBER, false, null);
    }

    /**
     * Same flow as query, with the T9 query type.
     */
    public void queryT9(String search){
        if(search.isEmpty()){
            deleteAllTmpContacts();
            return;
        }
        ldapQuery(search, LdapConnector.QueryType.T9, false, null);
    }

    /**
     * Same flow as query, with the NUMBER query type.
     */
    public void queryNumber(String number){
        if(number.isEmpty()){
            deleteAllTmpContacts();
            return;
        }
        ldapQuery(number, LdapConnector.QueryType.NUMBER, false, null);
    }

    /**
     * The query starts while this thread holds the monitor, so a callback on another thread cannot
     * notify before wait releases it. Returns null for an empty number, and also when the query
     * yields no contacts.
     */
    public Contact queryNumberSync(String number, Object sync){
        if(number.isEmpty()){
            return null;
        }
        synchronized(sync){
            mLastQuerySyncContact = null;
            ldapQuery(number, LdapConnector.QueryType.NUMBER, true, sync);
            try {
                sync.wait();
            } catch (InterruptedException e) {
                ClientLog.d(LOG_TAG, "queryNumberSync: wait interrupted");
            }
        }
        return mLastQuerySyncContact;
    }

    public void deleteAllTmpContacts(){
        // Iterates over a copy so that removing entries does not change the list being walked.
        ArrayList<Contact> deleteList = new ArrayList<Contact>(getContactListRaw());
        for(Contact c : deleteList){
            if(!c.bookId.startsWith(BOOKID_PERSISTENT_PREFIX)){
                removeContact(c);
            }
        }
    }

    /**
     * persistContact keeps earlier results and gives new ones persistent ids; a non-null sync
     * makes the listener wake a waiting caller instead of telling Data of a change.
     */
    private void ldapQuery(String query, LdapConnector.QueryType ldapQueryType, final boolean persistContact, final Object sync){
        final AddressBookLdap instance = this;
        LdapConnector ldapConnector = LdapConnector.getInstance();
        ldapConnector.query(query, ldapQueryType, new LdapConnector.LdapConnectorListener() {
            @Override
            public void onLdapQueryComplete(ArrayList<Contact> contacts) {
                ClientLog.d(LOG_TAG, "onLdapQueryComplete called. size=" + contacts.size());
                // Non-persistent queries replace the previous temporary results, so the book shows
                // only the latest search.
                if(!persistContact){
                    deleteAllTmpContacts();
                }
                for(Contact contact : contacts){
                    ClientLog.d(LOG_TAG, "onLdapQueryComplete: add contact " + contact.getFullName());
                    if(persistContact){
                        // Swaps the prefix, for example "_LDAP_42" becomes "_P_LDAP_42". An id
                        // without the prefix is kept whole behind the persistent prefix.
                        contact.bookId = createPersistentBookId(contact.bookId.replace(BOOKID_PREFIX, ""));
                        if(mLastQuerySyncContact == null){
                            mLastQuerySyncContact = contact;
                        }
                    }
                    instance.addContact(contact);
                }
                // The synchronous path only wakes the waiting caller;
                // Data.onAddressBookLdapChanged runs only for the asynchronous queries.
                if(sync != null){
                    synchronized(sync){
                        sync.notifyAll();
                    }
                }
                else{
                    Data.onAddressBookLdapChanged();
                }
            }
        });
    }

    /**
     * For example createBookId("42") gives "_LDAP_42"; a null or empty argument is replaced by a
     * random UUID, so the result is never just the bare prefix.
     */
    public static String createBookId(String arg){
        StringBuilder result = new StringBuilder(BOOKID_PREFIX);
        if((arg == null) || arg.isEmpty()){
            arg = UUID.randomUUID().toString();
        }
        result.append(arg);
        return result.toString();
    }

    /**
     * Same rule with the persistent prefix: createPersistentBookId("42") gives "_P_LDAP_42".
     */
    public static String createPersistentBookId(String arg){
        StringBuilder result = new StringBuilder(BOOKID_PERSISTENT_PREFIX);
        if((arg == null) || arg.isEmpty()){
            arg = UUID.randomUUID().toString();
        }
        result.append(arg);
        return result.toString();
    }
}
