package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.AddressBookMatch.MatchType;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.GenericListener;

/**
 * Holds the server address book contacts plus their favorites, with an optional local device
 * address book and LDAP address book attached. Phone numbers and pictures are also kept in lookup
 * sets, and these must be updated whenever a contact is added, merged or removed.
 */
public class AddressBook
{
  private static final String LOG_TAG = AddressBook.class.getSimpleName();

  /**
   * The filters are bit flags and can be combined with OR. FILTER_ALL is -1, which has every bit
   * set, so every "(filter & X) != 0" test passes for it.
   */
  public static final int FILTER_ALL = -1;           // Filter flag for all address books
  public static final int FILTER_ENTERPRISE = 1;     // Filter flag enterprise address books
  public static final int FILTER_PRIVATE = 2;        // Filter flag private address books
  public static final int FILTER_LDAP = 4;           // Filter flag LDAP address books

  public static final String BOOKID_OWN_DUMMY = "_BOOKID_OWN_DUMMY";

  /**
   * Replacing every match with "" leaves only the digits. For example "+49 (89) 123-4" becomes
   * "49891234". Every numberSet key is built this way.
   */
  public static Pattern patternOnlyDigits = Pattern.compile("\\D+"); // Pattern to replace all non digit characters
  private List<Contact> mContactList = Collections.synchronizedList(new ArrayList<Contact>()); // Contact list

  private HashSet<String> mContactListHash = new HashSet<String>(); // Contact list hash (to find duplicates)
  public List<Favorite> favoriteList = Collections.synchronizedList(new ArrayList<Favorite>()); // Favorites
  public Set<String> pictureList = new HashSet<String>(); // Hash list for contacts with pictures
  /**
   * Keyed by the digits-only number. If two contacts share a number, the contact put last wins the
   * key.
   */
  public HashMap<String, Contact> numberSet = new HashMap<String, Contact>(); // Hash for all number digits (for fast lookup)

  // Lists of all deleted numbers or contacts within the address book since the last write.
  // The IDs are those of the objects within the database.
  public ArrayList<Integer> deletedNumbersList = new ArrayList<Integer>();
  /**
   * Ids are collected here until write() turns them into database deletes and clears the lists.
   */
  public ArrayList<Integer> deletedContactsList = new ArrayList<Integer>();

  private AddressBookLocal mAddressBookLocal = null;
  private AddressBookLdap mAddressBookLdap = null;

  /**
   * Orders contacts by their compare name, ignoring case.
   */
  public static class NameComparator implements Comparator<Contact>
  {
    @Override
    public int compare(Contact c1, Contact c2)
    {
      return c1.getCompareName().compareToIgnoreCase(c2.getCompareName());
    }
  }

  /**
   * Orders EXACT_MATCH first, then PARTIAL_MATCH, then NO_MATCH. At equal priority, contacts that
   * are neither local nor LDAP come first, then LDAP contacts, then local ones, each group ordered
   * by name ignoring case.
   */
  public static class PrioComparator implements Comparator<AddressBookMatch>
  {
    @Override
    public int compare(AddressBookMatch arg0, AddressBookMatch arg1)
    {
      if (arg0.mPrio == arg1.mPrio)
      {
        // local and LDAP contacts are sorted after the others
        if (arg0.mContact.isLocal() != arg1.mContact.isLocal())
          return arg0.mContact.isLocal ? 1 : -1;
        if (arg0.mContact.isLdap() != arg1.mContact.isLdap())
          return arg0.mContact.isLdap() ? 1 : -1;
        return arg0.mContact.getCompareName().compareToIgnoreCase(arg1.mContact.getCompareName());
      }
      // This switch is only reached when the two priorities differ, so the value of arg0 alone
      // decides the order.
      switch (arg0.mPrio)
      {
        case EXACT_MATCH:
          return -1;
        case PARTIAL_MATCH:
          return arg1.mPrio == AddressBookMatch.MatchType.EXACT_MATCH ? 1 : -1;
        case NO_MATCH:
          return 1;
      }
      return 0;
    }
  }

  // default constructor
  public AddressBook()
  {
  }

  // parse a xml string into an address book
  public AddressBook(String responseDataListXml)
  {
    ResponseDataList responseDataList;
    try
    {
      responseDataList = new ResponseDataList(responseDataListXml); // create a responseDataList from the XML string
    } catch (Exception e)
    {
      ClientLog.e(LOG_TAG, "AddressBook constructor exception: " + e.getMessage());
      // On a parse error the address book is left empty rather than partly filled.
      return;
    }
    readResponseDataList(responseDataList);
    ClientLog.v(LOG_TAG, "AddressBook constructor: contacts=" + mContactList.size() + " numbers=" + numberSet.size() + " pictures=" + pictureList.size());
  }

  // Convert response data list to address book
  public AddressBook(ResponseDataList responseDataList)
  {
    readResponseDataList(responseDataList);
    ClientLog.v(LOG_TAG, "AddressBook constructor: contacts=" + mContactList.size() + " numbers=" + numberSet.size() + " pictures=" + pictureList.size());
  }

  /**
   * Turns each response row into a Contact with id 0, meaning it has no database row yet. A row
   * whose bookId is already in the list is not added a second time.
   */
  private void readResponseDataList(ResponseDataList responseDataList)
  {
    for (int i = 0; i < responseDataList.length(); i++)
    {
      Contact contact = new Contact();
      contact.id = 0;
      contact.bookType = responseDataList.getValueAtIndex(i, "bookType");
      contact.bookId = responseDataList.getValueAtIndex(i, "id");
      contact.userId = responseDataList.getValueAtIndex(i, "userId");
      contact.modifiedOn = responseDataList.getLongAtIndex(i, "modifiedOnMillis");
      contact.firstName = responseDataList.getValueAtIndex(i, "firstName");
      contact.lastName = responseDataList.getValueAtIndex(i, "lastName");
      contact.address = responseDataList.getValueAtIndex(i, "address");
      contact.city = responseDataList.getValueAtIndex(i, "city");
      contact.zipCode = responseDataList.getValueAtIndex(i, "zipCode");
      contact.country = responseDataList.getValueAtIndex(i, "country");
      contact.company = responseDataList.getValueAtIndex(i, "company");
      contact.department = responseDataList.getValueAtIndex(i, "department");
      contact.office = responseDataList.getValueAtIndex(i, "office");
      contact.jobTitle = responseDataList.getValueAtIndex(i, "jobTitle");
      contact.pictureId = responseDataList.getValueAtIndex(i, "pictureId");
      // read jabber ID only if the server provides it
      if (ServerInfo.hasJabberIds())
        contact.setJabberIdServer(responseDataList.getValueAtIndex(i, "jabberId"));
      if (contact.hasPicture())
        pictureList.add(contact.bookId);
      // Add all phone numbers of that entry
      for (Map.Entry<String, Integer> type : PhoneNumber.sTypeList.entrySet())
      {
        String number = responseDataList.getValueAtIndex(i, type.getKey());
        if (number.length() > 0)
        {
          PhoneNumber phoneNumber = new PhoneNumber();
          phoneNumber.id = 0;
          phoneNumber.type = type.getValue();
          phoneNumber.number = number;
          phoneNumber.contactId = contact.id;
          // Indexes the number by its digits only, so lookups ignore spaces and separators.
          numberSet.put(patternOnlyDigits.matcher(number).replaceAll(""), contact);
          contact.addNumber(phoneNumber);
        }
      }
      // mContactListHash mirrors the bookIds in mContactList. Duplicate bookIds are rejected here.
      if (! mContactListHash.contains(contact.bookId))
      {
        mContactList.add(contact); // Add contact to list
        mContactListHash.add(contact.bookId);
      }
    }
  }
  
  // Get address book contacts as list without copying the data.
  // Do not destroy the list which is returned from this method.
  public List<Contact> getContactListRaw()
  {
    return mContactList;
  }

  // Get address book contacts as new list containing all address book entries.
  // Do not add / remove entries of the list which is returned from this method.
  public ArrayList<Contact> getContactList()
  {
    ArrayList<Contact> list = new ArrayList<Contact>();
    list.addAll(mContactList);
    if (mAddressBookLocal != null)
      list.addAll(mAddressBookLocal.getContactListRaw());
    return list;
  }

  // Get address book contacts as new list containing entries filtered by the passed filter.
  public ArrayList<Contact> getContactList(int filter)
  {
    ArrayList<Contact> list = new ArrayList<Contact>();
    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if (contact.bookType.equals("PRIVATE") && ((filter & FILTER_PRIVATE) != 0))
          list.add(contact);
        if ((contact.bookType.equals("ENTERPRISE") || contact.bookType.equals("CORPORATE") || contact.bookType.equals("GROUP")) && ((filter & FILTER_ENTERPRISE) != 0))
          list.add(contact);
      }
    }
    if (mAddressBookLocal != null && ((filter & FILTER_PRIVATE) != 0))
    {
      for (Contact contact : mAddressBookLocal.getContactListRaw())
        list.add(contact);
    }
    if (mAddressBookLdap != null)
    {
      // we always show LDAP Contacts
      for (Contact contact : mAddressBookLdap.getContactListRaw())
        list.add(contact);
    }
    // sort according names ignoring case
    Collections.sort(list, new AddressBook.NameComparator());
    return list;
  }

  // Get address book contacts as new list containing entries ordered according a search string.
  // Do not add / remove entries of the list which is returned from this method.
  public ArrayList<Contact> getContactList(int filter, String searchString)
  {
    return getContactList(filter, searchString, false, false, null, null);
  }

  // Get address book contacts as new list containing entries ordered according a search string.
  // Do not add / remove entries of the list which is returned from this method.
  public ArrayList<Contact> getContactList(int filter, String searchString, boolean alwaysJoin)
  {
    return getContactList(filter, searchString, alwaysJoin, false, null, null);
  }

  // Get address book contacts as a new list ordered by given search string.
  // This version accepts already participating conference participants and doesn't return
  // these contacts.
  // Do not add / remove entries of the list which is returned from this method.
  public ArrayList<Contact> getContactList(int filter, String searchString, boolean alwaysJoin, List<ConferenceParticipant> alreadyParticipatingFromInvite, Collection<Participant> alreadyParticipatingInArea)
  {
    return getContactList(filter, searchString, alwaysJoin, false, alreadyParticipatingFromInvite, alreadyParticipatingInArea);
  }

  // Get address book contacts as a new list ordered by given search string.
  // This version create a list of chat able contacts
  // Do not add / remove entries of the list which is returned from this method.
  public ArrayList<Contact> getChattableContactList(int filter, String searchString, boolean alwaysJoin)
  {
    return getContactList(filter, searchString, alwaysJoin, true, null, null);
  }

  /**
   * Keeps only contacts that match the search string, sorted by PrioComparator. It then leaves out
   * contacts whose userId is already a conference participant, and, for chat lists, contacts that
   * cannot chat. searchString must not be null. An empty string is passed to Contact.matches as it
   * stands.
   */
  private ArrayList<Contact> getContactList(int filter, String searchString, boolean alwaysJoin, boolean chatList, List<ConferenceParticipant> alreadyParticipatingFromInvite, Collection<Participant> alreadyParticipatingInArea)
  {
    // get complete list
    ArrayList<Contact> contList = getContactList(filter);

    // create a AddressBookMatch arrayList
    ArrayList<AddressBookMatch> matchList = new ArrayList<AddressBookMatch>();

    for (Contact cont : contList)
    {
      AddressBookMatch match = new AddressBookMatch();
      match.mContact = cont;
      match.mPrio = MatchType.NO_MATCH;
      matchList.add(match);
    }
    // Check for matching contact and set priority
    searchString = searchString.toLowerCase().trim();
    // create array of search keys
    String[] searchKeys = null;
    if (searchString.contains(" "))
      searchKeys = searchString.split(" ");
    for (Iterator<AddressBookMatch> iterator = matchList.iterator(); iterator.hasNext();)
    {
      AddressBookMatch match = iterator.next();

      MatchType matchType = MatchType.NO_MATCH;
      if (searchKeys == null)
        matchType = match.mContact.matches(searchString, alwaysJoin);
      else
        matchType = match.mContact.matches(searchKeys);
      // Dropping NO_MATCH entries here means the NO_MATCH branch of PrioComparator is never used
      // for this list.
      if (matchType == MatchType.NO_MATCH)
        iterator.remove();
      else
        match.mPrio = matchType;
    }

    // sort prio list
    Collections.sort(matchList, new PrioComparator());

    // come back to arrayList
    ArrayList<Contact> matchContactList = new ArrayList<Contact>();
    for (AddressBookMatch match : matchList)
    {
      // check if conference participant already exists
      boolean alreadyExists = false;
      // Either participant collection may be null, and null means nothing is excluded.
      if (alreadyParticipatingFromInvite != null)
        for (ConferenceParticipant e : alreadyParticipatingFromInvite)
        {
          if (match.mContact.userId.equals(e.getUserId()))
          {
            alreadyExists = true;
          }
        }
      if (alreadyParticipatingInArea != null)
        for (Participant e : alreadyParticipatingInArea)
        {
          if (match.mContact.userId.equals(e.getUserId()))
          {
            alreadyExists = true;
          }
        }

      // dont return this entry if one over chatlist condition
      if (chatList && ! match.mContact.canChat())
        alreadyExists = true;

      if (! alreadyExists)
        matchContactList.add(match.mContact);
    }

    return matchContactList;
  }

  // Get all chattable address book contacts and group chat contacts as new list sorted by name.
  // Do not add / remove entries of the list which is returned from this method.
  public ArrayList<Contact> getChattableContactList() {
    ArrayList<Contact> list = new ArrayList<Contact>();
    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if(contact.canChat())
          list.add(contact);
      }
    }
    list.addAll(Data.getChats().getGroupContactList());
    Collections.sort(list, new AddressBook.NameComparator());
    return list;
  }

  // Find newest time stamp within address book entries.
  public long newestTimestamp()
  {
    Long newestTimestamp = (long) 0;
    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if (contact.modifiedOn > newestTimestamp)
          newestTimestamp = contact.modifiedOn;
      }
    }
    return newestTimestamp;
  }

  // Merge the passed address book into the current address book.
  // Not existing entries will be added. Existing entries will be updated.
  public int merge(AddressBook addressBook)
  {
    ClientLog.v(LOG_TAG, "AddressBook merge: contacts=" + addressBook.mContactList.size() + " numbers=" + addressBook.numberSet.size() + " pictures=" + addressBook.pictureList.size());
    int count = 0;
    boolean ownDataChanged = false;
    synchronized(addressBook.mContactList)
    {
      for (Contact addressBookContact : addressBook.mContactList)
      {
        Contact localContact = getContactByBookId(addressBookContact.bookId);
        if (localContact != null)
        {
          // The keys of this contact's old numbers go before the copy (taken from the contact
          // itself: contacts not read from the database all have id 0); the new ones follow below.
          for (PhoneNumber number : localContact.numberList)
            numberSet.remove(patternOnlyDigits.matcher(number.number).replaceAll(""));
          localContact.copy(addressBookContact);
          for (PhoneNumber number : localContact.numberList)
            numberSet.put(patternOnlyDigits.matcher(number.number).replaceAll(""), localContact);
          if (localContact.hasPicture())
            pictureList.add(localContact.bookId);
          else
            pictureList.remove(localContact.bookId);
        }
        else
        {
          addContact(addressBookContact);
          if (addressBookContact.isMe())
            ownDataChanged = true;
        }
        count++;
      }
    }
    ClientLog.v(LOG_TAG, "AddressBook merge: new address book contains contacts=" + mContactList.size() + " numbers=" + numberSet.size() + " pictures=" + pictureList.size());
    if (ownDataChanged)
      Data.onOwnAddressBookEntryChanged();
    Data.onAddressBookChanged();
    return count;
  }

  // Append a given contact to the address book
  public boolean addContact(Contact contact)
  {
    if (mContactListHash.contains(contact.bookId))
    {
      ClientLog.e(LOG_TAG, "addContact: already exists. bookId=" + contact.bookId + " name=" + contact.getFullName());
      return false;
    }
    mContactList.add(contact);
    mContactListHash.add(contact.bookId);
    for (PhoneNumber number : contact.numberList)
      numberSet.put(patternOnlyDigits.matcher(number.number).replaceAll(""), contact);
    if (contact.hasPicture())
      pictureList.add(contact.bookId);
    return true;
  }

  // Remove a given contact from the address book
  public boolean removeContact(Contact contact)
  {
    if (! mContactListHash.contains(contact.bookId))
    {
      ClientLog.e(LOG_TAG, "removeContact: does not exist. bookId=" + contact.bookId + " name=" + contact.getFullName());
      return false;
    }
    mContactList.remove(contact);
    mContactListHash.remove(contact.bookId);
    for (PhoneNumber number : contact.numberList)
      numberSet.remove(patternOnlyDigits.matcher(number.number).replaceAll(""));
    if (contact.hasPicture())
      pictureList.remove(contact.bookId);
    // Mark numbers and contact as deleted (for later writing to db)
    for (PhoneNumber number : contact.numberList)
      addToDeletedNumbers(number.id);
    addToDeletedContacts(contact.id);
    return true;
  }

  // Delete complete address book
  public void deleteAllContacts()
  {
    mContactList.clear();
    mContactListHash.clear();
    numberSet.clear();
    pictureList.clear();
  }

  // Search for a contact with a passed bookId in the address book.
  // This method does not copy the data, all actions are directly done on address book entries.
  // Do not destroy the entry which is returned from this method.
  public Contact getContactByBookId(String bookId)
  {
    List<Contact> fullList;
    if (bookId.startsWith("_L_"))
    {
      if (mAddressBookLocal == null)
        return null;
      fullList = mAddressBookLocal.getContactListRaw();
    }
    else if (bookId.startsWith("_LDAP_") || bookId.startsWith("_P_LDAP_"))
    {
      if (mAddressBookLdap == null)
        return null;
      fullList = mAddressBookLdap.getContactListRaw();
    }
    else
    {
      fullList = mContactList;
    }
    synchronized(fullList)
    {
      for (Contact contact : fullList)
      {
        if (contact.bookId.equals(bookId))
          return contact;
      }
    }
    return null;
  }

  // Search for a contact specified by user ID in the address book.
  // This method does not copy the data, all actions are directly done on address book entries.
  // Do not destroy the entry which is returned from this method.
  public Contact getContactByUserId(String userId)
  {
    // An empty userId returns null rather than the first contact that has an empty userId.
    if (userId.isEmpty())
      return null;

    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if (contact.userId.equals(userId))
          return contact;
      }
    }
    return null;
  }

  // Search for a contact specified by Jabber user ID in the address book.
  // This method does not copy the data, all actions are directly done on address book entries.
  // Do not destroy the entry which is returned from this method.
  public Contact getContactByJabberId(String jabberId)
  {
    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if (contact.getJabberId().equals(jabberId))
          return contact;
      }
    }
    return null;
  }

  // Search for a contact with a passed ID in the address book.
  // This method does not copy the data, all actions are directly done on address book entries.
  // Do not destroy the entry which is returned from this method.
  public Contact getContactById(int contactId)
  {
    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if (contact.id == contactId)
          return contact;
      }
    }
    return null;
  }

  // Delete all phone numbers of a contact specified by its id.
  public void deleteNumbersByContactId(int contactId)
  {
    // Get the contact
    Contact contact = getContactById(contactId);
    if (contact == null)
    {
      ClientLog.e(LOG_TAG, "deleteNumbersByContactId: no contact for id=" + contactId);
      return;
    }
    // Remove all phone number of this contact from the phone number hash
    for (PhoneNumber number : contact.numberList)
    {
      String digitNumber = patternOnlyDigits.matcher(number.number).replaceAll("");
      // A key is removed even when it currently points to another contact with the same digits.
      if (numberSet.containsKey(digitNumber))
        numberSet.remove(digitNumber);
    }
  }

  // Build up a favorite list based on the internal id
  public ArrayList<Contact> getFavoritesAsContacts()
  {
    ArrayList<Contact> contactFavorites = new ArrayList<Contact>();
    Contact contact;
    synchronized(favoriteList)
    {
      for (Favorite favorite : favoriteList)
      {
        // Find the Contact in the address book.
        contact = getContactByBookId(favorite.bookId);
        if (contact != null)
        {
          // Append the favorite to the favorites list.
          contactFavorites.add(contact);
        }
      }
    }
    // sort according names
    Collections.sort(contactFavorites, new AddressBook.NameComparator());
    return contactFavorites;
  }

  private ArrayList<Favorite> getFavoritesNotLocal()
  {
    ArrayList<Favorite> favorites = new ArrayList<Favorite>();
    synchronized(favoriteList)
    {
      for (Favorite favorite : favoriteList)
      {
        if (! favorite.isLocal())
          favorites.add(favorite);
      }
    }
    return favorites;
  }

  /**
   * Send all favorites not marked as local to the server favorites
   */
  public void migrateToServerFavorites()
  {
    ArrayList<Favorite> remoteFavorites =  Data.getAddressBook().getFavoritesNotLocal();
    if (remoteFavorites.size() > 0)
    {
      MobileClientApp.sPalService.palModifyContactGroup(remoteFavorites, new ArrayList<Favorite>());
    }
  }

  /**
   * Returns null for a null bookId.
   */
  public Favorite getFavorite(String bookId)
  {
    if (bookId == null)
      return null;
    synchronized(favoriteList)
    {
      // Check if the entry already exists.
      for (Favorite favorite : favoriteList)
      {
        if (favorite.bookId.equals(bookId))
          return favorite;
      }
    }
    return null;
  }

  // Verify if one book id is already a favorite
  public boolean isFavorite(String bookId)
  {
    return getFavorite(bookId) != null;
  }

  // Get address book entries that match the passed phone number characters. The match priority for the
  // matching AddressBookMatch entry is set to PARTIAL_MATCH or EXACT_MATCH.
  public ArrayList<AddressBookMatch> getAddressBookMatches(String phoneNumber, ArrayList<Integer> phoneNumberTypes)
  {
    // Create a matching pattern
    String[] searchPatternParts = phoneNumber.split("");
    String searchPattern = "";
    for (String char_ : searchPatternParts) {
      // Skips any empty piece that split("") can produce at the start.
      if (char_.equals(""))
        continue;
      if (char_.equals("2"))
        char_+= "aAbBcC";
      else if (char_.equals("3"))
        char_+= "dDeEfF";
      else if (char_.equals("4"))
        char_+= "gGhHiI";
      else if (char_.equals("5"))
        char_+= "jJkKlL";
      else if (char_.equals("6"))
        char_+= "mMnNoO";
      else if (char_.equals("7"))
        char_+= "pPqQrRsS";
      else if (char_.equals("8"))
        char_+= "tTuUvV";
      else if (char_.equals("9"))
        char_+= "wWxXyYzZ";
      searchPattern += "["+char_+"]\\s*";
    }
    searchPattern = ".*" + searchPattern + ".*";
    TreeMap<String, AddressBookMatch> addressBookMatches = new TreeMap<String, AddressBookMatch>();
    List<List<Contact>> fullContactListsToCheck = new ArrayList<List<Contact>>();
    fullContactListsToCheck.add(mContactList);
    if (mAddressBookLocal != null)
      fullContactListsToCheck.add(mAddressBookLocal.getContactListRaw());
    if (mAddressBookLdap != null)
      fullContactListsToCheck.add(mAddressBookLdap.getContactListRaw());
    // Check the address book, the local device contacts and the LDAP contacts one after another.
    for (List<Contact> fullContactList : fullContactListsToCheck)
    {
      synchronized(fullContactList)
      {
        for (Contact contact : fullContactList)
        {
          boolean matchFirstName = false;
          boolean matchLastName = false;
          // First and last name are joined with no space and lowercased, so "Ann" and "Lee" are
          // tested as "annlee". That lets one key sequence span both names.
          String contactName = contact.firstName + contact.lastName;
          contactName = contactName.toLowerCase();
          if (contactName.matches(searchPattern))
          {
            matchFirstName = true;
            matchLastName = true;
          }
          // A match is reported per phone number of an allowed type. A contact that matches only
          // by name but has no number of those types is not returned.
          for (PhoneNumber number : contact.numberList)
          {
            try
            {
              if (! phoneNumberTypes.contains(number.type))
                continue;
              if (matchFirstName || matchLastName || number.number.matches(searchPattern))
              {
                AddressBookMatch addressBookMatch = new AddressBookMatch();
                addressBookMatch.mContact = contact;
                addressBookMatch.mPhoneNumber = number;
                addressBookMatch.mPrio = MatchType.PARTIAL_MATCH;
                // EXACT_MATCH is given when the input equals the first or last name ignoring case,
                // or equals the stored number character for character. Anything else that matched
                // is PARTIAL_MATCH.
                if ((matchFirstName || matchLastName) && (contact.firstName.equalsIgnoreCase(phoneNumber) || contact.lastName.equalsIgnoreCase(phoneNumber)))
                  addressBookMatch.mPrio = MatchType.EXACT_MATCH;
                else if (number.number.equals(phoneNumber))
                  addressBookMatch.mPrio = MatchType.EXACT_MATCH;
                // We add the entry to the map that keeps all matching contacts. The key is built from the
                // last name, the first name and the phone number to avoid duplicate entries.
                addressBookMatches.put(contact.lastName + contact.firstName + number.number, addressBookMatch);
              }
            }
            catch (Exception e)
            {
              ClientLog.e(LOG_TAG, "exception " + e.getMessage());
            }
          }
        }
      }
    }
    // We return a list in which all addressBookMatches are ordered by priority.
    ArrayList<AddressBookMatch> addressBookMatchesList = new ArrayList<AddressBookMatch>(addressBookMatches.values());
    Collections.sort(addressBookMatchesList, new PrioComparator());
    return addressBookMatchesList;
  }

  // Search for a contact with a passed number in the address book.
  // This method does not copy the data, all actions are directly done on address book entries.
  // Do not destroy the entry which is returned from this method.
  public Contact getContactByNumber(String searchNumber)
  {
    String searchNumberDigitsOnly = searchNumber.replaceAll("\\D+","");
    if (searchNumberDigitsOnly.length() == 0)
      return null;
    if (numberSet.containsKey(searchNumberDigitsOnly))
      return numberSet.get(searchNumberDigitsOnly);

    if (mAddressBookLocal != null && mAddressBookLocal.numberSet.containsKey(searchNumberDigitsOnly))
      return mAddressBookLocal.numberSet.get(searchNumberDigitsOnly);

    if (mAddressBookLdap != null && mAddressBookLdap.numberSet.containsKey(searchNumberDigitsOnly))
      return mAddressBookLdap.numberSet.get(searchNumberDigitsOnly);

    return null;
  }

  // Search for a list of contacts with a passed full name.
  // This method does not copy the data, all actions are directly done on address book entries.
  // Do not destroy the entry which is returned from this method.
  public Collection<Contact> getContactsByName(String name)
  {
    Collection<Contact> contacts = new ArrayList<Contact>();
    synchronized(mContactList)
    {
      for (Contact contact : mContactList)
      {
        if (contact.getFullName().trim().equals(name.trim()))
          contacts.add(contact);
      }
    }
    return contacts;
  }

  // Append a given favorite to the list of favorites.
  public void addFavorite(Favorite favorite)
  {
    synchronized(favoriteList)
    {
      // Check if the entry already exists.
      for (Favorite aFavorite : favoriteList)
      {
        if (aFavorite.bookId.equals(favorite.bookId))
        {
          ClientLog.d(LOG_TAG, "addFavorite: favorite with bookId=" + aFavorite.bookId + " is already a favorite");
          return;
        }
      }
    }
    favoriteList.add(favorite);
    Data.onAddressBookChanged();
    // Add also a corresponding contact to the favorites group
    ContactGroup group = Data.getContactGroups().getFavoritesGroup();
    if (group != null)
      group.addContactById(favorite.bookId);
  }

  // Add a list containing favorites to the favorite list.
  public void addFavorites(List<Favorite> favorites)
  {
    for (Favorite insertFavorite : favorites)
    {
      // Check if the favorite entry is already a favorite.
      boolean alreadyFavorite = false;
      synchronized(favoriteList)
      {
        // Check if the entry already exists.
        for (Favorite favorite : favoriteList)
        {
          if (favorite.bookId.equals(insertFavorite.bookId))
          {
            // Update the favorite number as it was changed.
            favorite.setFavNumber(insertFavorite.getFavNumber());
            alreadyFavorite = true;
            break;
          }
        }
      }
      // If the entry is not a favorite then it is added to the special favorites group.
      if (! alreadyFavorite)
      {
        favoriteList.add(insertFavorite);
        // Add the contact to the favorites group.
        ContactGroup group = Data.getContactGroups().getFavoritesGroup();
        if (group != null)
          group.addContactById(insertFavorite.bookId);
      }
    }
    Data.onAddressBookChanged();
  }

  // Remove all favorite entries from the favorite list.
  public void deleteFavorites()
  {
    favoriteList.clear();
    Data.onAddressBookChanged();
  }

  // Remove all favorite entries from the favorite list not marked as local.
  public void deleteNoneLocalFavorites()
  {
    boolean changed = false;
    for (Iterator<Favorite> iterator = favoriteList.iterator(); iterator.hasNext();)
    {
      Favorite favorite = iterator.next();
      if (! favorite.isLocal())
      {
        iterator.remove();
        changed = true;
      }
    }
    if (changed)
      Data.onAddressBookChanged();
  }

  // Remove a favorite entry from the favorite list.
  public void deleteFavorite(String bookId)
  {
    for (Iterator<Favorite> iterator = favoriteList.iterator(); iterator.hasNext();)
    {
      Favorite favorite = iterator.next();
      if (favorite.bookId.equals(bookId))
      {
        iterator.remove();
        Data.onAddressBookChanged();

        // Remove the corresponding contact also from the favorites group
        ContactGroup group = Data.getContactGroups().getFavoritesGroup();
        if (group != null)
          group.removeContactById(favorite.bookId);
        break;
      }
    }
  }

  // Mark Contact as deleted by the given ID.
  // This ID is the _ID within the contacts database.
  public void addToDeletedContacts(int _id)
  {
    deletedContactsList.add(_id);
  }

  // Mark Phone Number as deleted by the given ID.
  // This ID is the _ID within the phone numbers database.
  public void addToDeletedNumbers(int _id)
  {
    deletedNumbersList.add(_id);
  }

  /**
   * Creates an empty LDAP address book on first access, so this never returns null.
   */
  public AddressBookLdap getAddressBookLdap()
  {
    if (mAddressBookLdap == null)
      mAddressBookLdap = new AddressBookLdap();
    return mAddressBookLdap;
  }

  /**
   * Null detaches LDAP contacts. Lookups by "_LDAP_" bookIds then return null.
   */
  public void setAddressBookLdap(AddressBookLdap addressBookLdap)
  {
    ClientLog.i(LOG_TAG, "setAddressBookLdap size=" + (addressBookLdap != null ? addressBookLdap.getContactListRaw().size() : "null"));
    mAddressBookLdap = addressBookLdap;
    Data.onAddressBookLdapChanged();
  }

  public AddressBookLocal getAddressBookLocal()
  {
    return mAddressBookLocal;
  }

  public void setAddressBookLocal(final AddressBookLocal addressBookLocal)
  {
    ClientLog.i(LOG_TAG, "setAddressBookLocal size=" + (addressBookLocal != null ? addressBookLocal.getContactListRaw().size() : "null"));
    mAddressBookLocal = addressBookLocal;
    Data.onAddressBookChanged();
  }

  /**
   * Reads device contacts asynchronously. Only on success is the result attached, to the address
   * book held by Data, and are favorites that were waiting for local contacts resolved.
   */
  public void readLocal()
  {
    ClientLog.i(LOG_TAG, "readLocal");
    final AddressBookLocal addressBookLocal = new AddressBookLocal();
    addressBookLocal.readAll(new GenericListener()
    {
      @Override
      public boolean invoke(boolean doneSuccessful)
      {
        ClientLog.i(LOG_TAG, "readLocal done=" + doneSuccessful);
        if (doneSuccessful)
        {
          Data.getAddressBook().setAddressBookLocal(addressBookLocal);
          Data.resolveDelayedLocalFavorites();
        }
        return doneSuccessful;
      }
    });
  }

  /**
   * Only the local address book has operations to stop.
   */
  public void stopPendingOperations()
  {
    if (mAddressBookLocal != null)
      mAddressBookLocal.stopPendingOperations();
  }

  // Read the complete address book from database.
  public AddressBook read()
  {
    ClientLog.d(LOG_TAG, "readAddressBook");
    AddressBook addressBook = new AddressBook();
    Cursor allEntriesCursor = Data.getContentResolver().query(MainContentProvider.sNumbersContentUri, null, null, null, null);
    if (allEntriesCursor != null)
    {
      ClientLog.d(LOG_TAG, "readAddressBook got " + allEntriesCursor.getCount() + " entries");
      if (allEntriesCursor.moveToFirst())
      {
        // Build up the database entries utilizing the numbers cursor (containing all phone numbers).
        SparseArray<Contact> contactCacheId = new SparseArray<Contact>(); // Cache for contacts because of associated numbers
        HashMap<String, Integer> numbersCache = new HashMap<String, Integer>(); // Cache used to prevent duplicate number entries
        do
        {
          // Add contacts without number.
          int contactId = allEntriesCursor.getInt(allEntriesCursor.getColumnIndexOrThrow("_contactid"));
          // Contact columns are read only from the first row seen for each contact id. Later rows
          // only add numbers.
          Contact contact = contactCacheId.get(contactId);
          if (contact == null)
          {
            // Create contact from Cursor
            contact = new Contact();
            contact.id = contactId;
            contact.firstName = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("firstname"));
            contact.lastName = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("lastname"));
            contact.bookType = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("booktype"));
            contact.bookId = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("bookid"));
            contact.userId = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("userid"));
            contact.modifiedOn = allEntriesCursor.getLong(allEntriesCursor.getColumnIndexOrThrow("modifiedon"));
            contact.address = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("address"));
            contact.city = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("city"));
            contact.zipCode = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("zipcode"));
            contact.country = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("country"));
            contact.company = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("company"));
            contact.department = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("department"));
            contact.office = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("office"));
            contact.jobTitle = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("jobtitle"));
            contact.pictureId = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("pictureid"));
            contact.setJabberIdServer(allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("jabberid")));

            // LDAP contacts go to the LDAP address book
            if (contact.isLdap())
            {
              addressBook.getAddressBookLdap().addContact(contact);
              contactCacheId.put(contactId, contact);
            }
            else
            {
              // A contact whose bookId is already loaded is queued for database deletion and not
              // cached. Another row with the same contact id therefore builds it again.
              if (addressBook.addContact(contact))
                contactCacheId.put(contactId, contact);
              else
                addressBook.addToDeletedContacts(contact.id);
            }
          }
          // Now add the phone number.
          PhoneNumber phoneNumber = new PhoneNumber();
          phoneNumber.id = allEntriesCursor.getInt(allEntriesCursor.getColumnIndexOrThrow("_numberid"));
          phoneNumber.type = allEntriesCursor.getInt(allEntriesCursor.getColumnIndexOrThrow("type"));
          phoneNumber.number = allEntriesCursor.getString(allEntriesCursor.getColumnIndexOrThrow("number"));
          phoneNumber.contactId = contactId;

          // If the contact has a phone number it is added to the phone number set for a fast lookup.
          if (phoneNumber.id != 0)
          {
            // Detects repeated rows for the same number, type and contact. For example number
            // "0891", type 2 and contact 15 give "0891215". Repeats and numbers with contact id 0
            // are queued for deletion.
            String cacheId = phoneNumber.number + phoneNumber.type + phoneNumber.contactId;
            if (phoneNumber.contactId != 0 && ! numbersCache.containsKey(cacheId))
            {
              contact.addNumber(phoneNumber);
              if (contact.isLdap())
                addressBook.getAddressBookLdap().numberSet.put(patternOnlyDigits.matcher(phoneNumber.number).replaceAll(""), contact);
              else
                addressBook.numberSet.put(patternOnlyDigits.matcher(phoneNumber.number).replaceAll(""), contact);
              numbersCache.put(cacheId, phoneNumber.id);
            }
            else
            {
              ClientLog.e(LOG_TAG, "readAddressBook: remove double or unlinked number. number=" + cacheId + " contactId=" + phoneNumber.contactId);
              addressBook.addToDeletedNumbers(phoneNumber.id);
            }
          }
        } while (allEntriesCursor.moveToNext());
      }
      allEntriesCursor.close();
    }
    // Update the favorites array with the favorite database entries.
    Cursor favoritesCursor = Data.getContentResolver().query(MainContentProvider.sFavoritesContentUri, null, null, null, null);
    if (favoritesCursor != null)
    {
      ClientLog.d(LOG_TAG, "readAddressBook got " + favoritesCursor.getCount() + " favorites");
      if (favoritesCursor.moveToFirst())
      {
        do
        {
          Favorite favorite = new Favorite();
          favorite.id = favoritesCursor.getInt(favoritesCursor.getColumnIndexOrThrow("_id"));
          favorite.bookId = favoritesCursor.getString(favoritesCursor.getColumnIndexOrThrow("bookid"));
          favorite.setFavNumber(favoritesCursor.getString(favoritesCursor.getColumnIndexOrThrow("favnumber")));
          // addFavorite also tries to put each favorite into the favorites group and sends a
          // change notification.
          addressBook.addFavorite(favorite);
        } while (favoritesCursor.moveToNext());
      }
      favoritesCursor.close();
    }
    ClientLog.d(LOG_TAG, "readAddressBook: got " + addressBook.getContactListRaw().size() + " contacts with " + addressBook.numberSet.size() + " numbers and " + addressBook.pictureList.size() +
        " pictures and " + addressBook.favoriteList.size() + " favorites");
    Data.setAddressBook(addressBook);
    return addressBook;
  }

  // Write the address book to database.
  public void write()
  {
    ClientLog.d(LOG_TAG, "writeAddressBook size=" + getContactListRaw().size());

    // Build up a list of ContentValues that is going to be used for a batch insert.
    ArrayList<ContentValues> entries = new ArrayList<ContentValues>();
    // Append all current contacts to be inserted or updated within the contacts database.
    for (Contact contact : new ArrayList<Contact>(getContactListRaw()))
    {
      // Check if the current contact is a LDAP Contact which shall not stored permanently.
      if (contact.isLdapTmp())
        continue;

      ContentValues values = new ContentValues();
      // First append the contact meta information.
      values.put("__type", "contact");
      if (contact.id != 0)
        values.put("_id", contact.id);
      values.put("booktype", contact.bookType);
      values.put("bookid", contact.bookId);
      values.put("userid", contact.userId);
      values.put("modifiedon", contact.modifiedOn);
      values.put("firstname", contact.firstName);
      values.put("lastname", contact.lastName);
      values.put("address", contact.address);
      values.put("city", contact.city);
      values.put("zipcode", contact.zipCode);
      values.put("country", contact.country);
      values.put("company", contact.company);
      values.put("department", contact.department);
      values.put("office", contact.office);
      values.put("jobtitle", contact.jobTitle);
      values.put("pictureid", contact.pictureId);
      values.put("jabberid", contact.getJabberIdServer());
      entries.add(values);
      // Then append all numbers to the contacts database.
      for (PhoneNumber number : contact.numberList)
      {
        values = new ContentValues();
        values.put("__type", "number");
        if (number.id != 0)
          values.put("_id", number.id);
        values.put("_contactid", number.contactId);
        values.put("number", number.number);
        values.put("type", number.type);
        entries.add(values);
      }
    }
    // ContentProvider batch insert requires an array.
    ContentValues cValues[] = new ContentValues[entries.size()];
    int i = 0;
    for (ContentValues cValue : entries)
      cValues[i++] = cValue;
    int count = Data.getContentResolver().bulkInsert(MainContentProvider.sContactsContentUri, cValues);
    ClientLog.d(LOG_TAG, "writeAddressBook inserted=" + count);

    // Delete all phone numbers which are marked as deleted. The numbers entries are somehow special because they
    // are linked to a contact which could be deleted or updated. In any case the phone number is deleted.
    ArrayList<Integer> deletedNumbers = new ArrayList<Integer>(deletedNumbersList);
    int deletedNumberCount = deletedNumbers.size();
    if (deletedNumberCount > 0)
    {
      ClientLog.i(LOG_TAG, "writeAddressBook: remove " + deletedNumberCount + " old numbers");
      String[] ids = new String[deletedNumberCount];
      StringBuilder sb = new StringBuilder();
      sb.append("_id IN (");
      for (int j = 0; j < deletedNumberCount; j++)
      {
        ids[j] = deletedNumbers.get(j).toString();
        if (j > 0)
          sb.append(",");
        sb.append("?");
      }
      sb.append(")");
      count = Data.getContentResolver().delete(MainContentProvider.sNumbersContentUri, sb.toString(), ids);
      ClientLog.i(LOG_TAG, "writeAddressBook deleted numbers=" + count);
      // Remove deleted numbers entries because the numbers are not required anymore.
      deletedNumbersList.clear();
    }
    // Delete all contacts which are marked as deleted, with up to 50 contacts per query.
    ArrayList<Integer> deletedContacts = new ArrayList<Integer>(deletedContactsList);
    int deletedContactCount = deletedContacts.size();
    if (deletedContactCount > 0)
    {
      ClientLog.i(LOG_TAG, "writeAddressBook: remove " + deletedContactCount + " old contacts");
      int nextDeleteIndex = 0;
      while (nextDeleteIndex < deletedContactCount)
      {
        int internalDeleteCount = 0;
        ArrayList<String> ids = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        while (internalDeleteCount < 50)
        {
          if (nextDeleteIndex < deletedContactCount)
          {
            ids.add(deletedContacts.get(nextDeleteIndex).toString());
            if (internalDeleteCount > 0)
              sb.append(",");
            sb.append("?");
            internalDeleteCount += 1;
            nextDeleteIndex += 1;
            continue;
          }
          break;
        }
        sb.append(")");
        String[] idsArray = new String[ids.size()];
        ids.toArray(idsArray);
        count = Data.getContentResolver().delete(MainContentProvider.sContactsContentUri, sb.toString(), idsArray);
        ClientLog.i(LOG_TAG, "writeAddressBook deleted contacts=" + count);
      }
      // Remove deleted contacts entries because the contacts are not required anymore.
      deletedContactsList.clear();
    }
  }
}
