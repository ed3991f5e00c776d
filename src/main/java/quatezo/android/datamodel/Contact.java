package quatezo.android.datamodel;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBookMatch.MatchType;

@SuppressWarnings("deprecation")
public class Contact
{
    final static String LOG_TAG = "Contact";

    public int              id = 0;                 // internal local id
    public String           bookType = "";          // sync address book type
    public String           bookId = "";            // image store identifier
    public String           userId = "";            // user id
    public long             modifiedOn = 0;         // last modification as known by server
    public String           firstName = "";
    public String           lastName = "";
    public String           address = "";
    public String           city = "";
    public String           zipCode = "";
    public String           country = "";
    public String           company = "";
    public String           department = "";
    public String           office = "";
    public String           jobTitle = "";
    public String           pictureId = "";         // only set if the contact has a picture
    public List<PhoneNumber> numberList;
    private String mJabberId  = "";   // contact's IM address
    private String mJabberIdServer = "";  // server-provided IM address or "NONE"
    public boolean isLocal = false; // the local (= non-sync) address book

    public Contact(String last_name, String jabberId)
    {
        lastName = last_name;
        mJabberId = jabberId;
        numberList = new ArrayList<PhoneNumber>();
    }

    public Contact()
    {
        numberList = new ArrayList<PhoneNumber>();
    }

    public void addNumber(PhoneNumber number)
    {
        if (numberList.contains(number))
            ClientLog.e(LOG_TAG, "addNumber: number is already in list. number=" + number);
        else
            numberList.add(number);
    }

    public void copy(Contact new_contact)
    {
        this.bookType = new_contact.bookType;
        this.bookId = new_contact.bookId;
        this.userId = new_contact.userId;
        this.modifiedOn = new_contact.modifiedOn;
        this.firstName = new_contact.firstName;
        this.lastName = new_contact.lastName;
        this.address = new_contact.address;
        this.city = new_contact.city;
        this.zipCode = new_contact.zipCode;
        this.country = new_contact.country;
        this.company = new_contact.company;
        this.department = new_contact.department;
        this.office = new_contact.office;
        this.jobTitle = new_contact.jobTitle;
        this.pictureId = new_contact.pictureId;

        // don't touch this.mJabberId and this.mJabberIdServer

        // set contactId to -1 for each phone number of the current contact.
        // This is to keep track of the phone numbers not modified

        Iterator<PhoneNumber> it = this.numberList.iterator();
        while(it.hasNext()){
            it.next().contactId = -1;
        }
        // Matching uses exact number text plus type, so the same number under a different type
        // counts as a new entry and the old one is deleted.
        for (PhoneNumber new_phonenumber : new_contact.numberList)
        {
            PhoneNumber pn = getPhoneNumber(new_phonenumber.number, new_phonenumber.type);
            if (pn != null) // requested phone number exists?
                pn.copy(new_phonenumber); // update it
            else
                this.numberList.add(new_phonenumber); // add as a new number
        }
        // delete the phone numbers which have not been modified
        for (Iterator<PhoneNumber> iter = this.numberList.iterator(); iter.hasNext(); ) {
            PhoneNumber phoneNumber = iter.next();
            if (phoneNumber.contactId == -1) {
                // Removal goes through the iterator because deleting from numberList inside a
                // for-each loop would throw ConcurrentModificationException.
                iter.remove();
                // The id of each dropped number is queued with the address book so the deletion
                // can be carried over to storage.
                Data.getAddressBook().addToDeletedNumbers(phoneNumber.id);
            }else{
                phoneNumber.contactId = this.id;
            }
        }
    }

    public boolean hasPicture()
    {
        return (pictureId.length() > 0);
    }

    // check if contact image in image storage is up to date
    public boolean isPictureUpToDate()
    {
        // The image is only current when the store holds a file for bookId and its retrieval time
        // is not older than modifiedOn; a missing ContactImage record also counts as out of date.
        if (!Data.getContactImageStore().isImageAvailable(bookId))
            return false;
        ContactImage image = Data.getContactImage(bookId);
        return (image != null && image.retrievedOn >= modifiedOn);
    }

    // store an image in the image storage
    public void addImage(byte[] image)
    {
        // Nothing is recorded and no change is signalled when storing fails, so isPictureUpToDate
        // keeps returning false for this contact.
        if (!Data.getContactImageStore().addImage(bookId, image))
        {
            ClientLog.e(LOG_TAG, "addImage: adding image failed for bookId=" + bookId);
            return;
        }
        ContactImage data = new ContactImage();
        data.bookId = bookId;
        // retrievedOn is local wall-clock time and is compared against the server's modifiedOn in
        // isPictureUpToDate.
        data.retrievedOn = System.currentTimeMillis();
        Data.addContactImage(data);
        Data.writeContactImage(data);
        Data.onAddressBookChanged();
    }

    // load a contact's image from the image storage and return it
    public Bitmap getImageBitmap()
    {
        // Local contacts read their photo straight from the Android contacts provider, while
        // synced contacts read from the app's own image store.
        if (isLocal())
        {
            if (!Permissions.canReadContacts())
            {
                ClientLog.w(LOG_TAG, "getImageBitmap: no permission to read contacts");
                return null;
            }
            // A local bookId must be "_L_" followed by the numeric provider contact id, for
            // example "_L_42" gives contact id 42.
            if (!bookId.startsWith("_L_"))
            {
                ClientLog.e(LOG_TAG, "unknown bookId for local contact. bookId=" + bookId);
                return null;
            }
            int contactId;
            String id = bookId.substring(3);
            try
            {
                contactId = Integer.parseInt(id);
            }
            catch (NumberFormatException e)
            {
                ClientLog.e(LOG_TAG, "getImageBitmap: wrong contact id=" + id);
                return null;
            }

            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            // The query returns null when no provider is available; the cursor is closed in the
            // finally block on every path after this point.
            Cursor cursor = MobileClientApp.getInstance().getContentResolver().query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                byte[] data = cursor.getBlob(0);
                if (data == null) {
                    return null;
                }
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                // decodeStream returns null when the blob is not a decodable image.
                return BitmapFactory.decodeStream(inputStream);
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            // Synced contacts without a pictureId return null even if the store still holds an
            // older image for this bookId.
            if (!hasPicture())
                return null;
            return Data.getContactImageStore().getBitmap(bookId);
        }
    }

    // check if contact belongs to the local address book
    public boolean isLocal()
    {
        return isLocal;
    }

    public boolean isLdap()
    {
        // "_LDAP_" and "_P_LDAP_" prefixes both mark directory results; isLdapTmp checks only
        // "_LDAP_".
        return (bookId.startsWith("_LDAP_") || bookId.startsWith("_P_LDAP_"));
    }

    public boolean isLdapTmp()
    {
        return (bookId.startsWith("_LDAP_"));
    }

    // returns true if this is a C5 contact
    public boolean hasC5Features()
    {
        // Contacts that are neither local nor LDAP are the server-synced ones that support groups,
        // favorites and chat subscription.
        return (!isLocal() && !isLdap());
    }

    // check if this contact is a favorite
    public boolean isFavorite()
    {
        return (Data.getAddressBook().getFavorite(bookId) != null);
    }

    // check if this contact can be a favorite
    public boolean canBeFavorite()
    {
        return !isLdap();
    }

    // get the contact's favorite
    public Favorite getFavorite()
    {
        return Data.getAddressBook().getFavorite(bookId);
    }

    // check if this is my user
    public boolean isMe()
    {
        return (UserInfo.getUserId().equals(userId));
    }

    // return firstname + lastname or the company name if firstname + lastname are empty
    public String getFullName()
    {
    	String name = firstName;
        if (name.length() > 0)
        	name += " ";
        name += lastName;
        if (name.length() == 0)
        	name = company;
    	return name;
    }

    // return HTML formatted full name
    public String getFullNameHTML()
    {
        String name = firstName;
        if (name.length() > 0)
            name += " ";
        // Unlike getFullName, the company replaces an empty last name even when a first name is
        // present, for example "Ann <b>Acme</b>".
        if (lastName.length() > 0)
            name += "<b>" + lastName + "</b>";
        else
            name += "<b>" + company + "</b>";
        return name;
    }

    // return HTML formatted full name - lastname first
    public String getFullNameLastnameFirstHTML()
    {
        // With both names empty, only the bolded company is returned. When lastName alone is empty
        // the result starts with an empty "<b></b>" followed by the first name.
        if (lastName.length() + firstName.length() == 0) {
            return "<b>" + company + "</b>";
        }
        String name = "<b>" + lastName + "</b>";
        if (firstName.length() > 0) {
            if (lastName.length() > 0) {
                name += ", ";
            }
            name += firstName;
        }

        return name;
    }

    public String getFullNameWithSortingHTML()
    {
        if (UserInfo.getContactSorting() == UserInfo.ContactSorting.SORT_LASTNAME) {
            return getFullNameLastnameFirstHTML();
        } else {
            return getFullNameHTML();
        }
    }

    // returns first letter of unified name, used for alpha index
    public String getFirstLetter()
    {
        // The letter comes from getCompareName, so it follows the current sort setting and falls
        // back to the company.
        if (getCompareName().length() == 0) {
            return "";
        }
        else
        {
            return getCompareName().substring(0, 1);
        }
    }

    /**
     * Makes up the initials for the contact. The first and last name of the contact are concatenated by the first character of each
     * and returned in capital letters.
     * @return initials for the contact
     */
    public String getInitials() {
        String initials = "";
        if (!firstName.isEmpty()) {
            initials += firstName.substring(0, 1).toUpperCase();
        }
        if (!lastName.isEmpty()) {
            initials += lastName.substring(0, 1).toUpperCase();
        }
        // at least the first character of a name should be set - use it if nothing was added yet
        if (initials.isEmpty() && !this.getCompareName().isEmpty()) {
            initials += this.getCompareName().substring(0, 1).toUpperCase();
        }
        return initials;
    }

    /**
     * Helper method for getting a background for a contact placeholder in the contact-card.
     * The logic for selection is calculating the absolute compare name hash mod 5.
     * @return a background resource id for the contact placeholder
     */
    public int getInititialsBackgroundResource() {
        // Math.abs(Integer.MIN_VALUE) stays negative, so a name hashing to that value would give a
        // negative index. Otherwise the index is in 0..4, for example hash 12 gives 12 % 5 = 2.
        int randomImageNumber = Math.abs(getCompareName().hashCode()) % 5;
        int[] availableBackgroundImages = {R.drawable.circle_contact1, R.drawable.circle_contact2, R.drawable.circle_contact3, R.drawable.circle_contact4,
                R.drawable.circle_contact5, R.drawable.circle_contact6};
        return availableBackgroundImages[randomImageNumber];
    }

    // return formatted full address
    public String getFullAddress()
    {
    	String adr = "";
    	if (address.length() > 0)
    		adr += address;
    	// The zip code and city are joined by a space, and the group is separated from the address
    	// by a comma. For example "Main St 1, 12345 Town, Country".
    	if (zipCode.length() > 0 || city.length() > 0)
    	{
    		if (address.length() > 0)
    			adr += ", ";
    		adr += zipCode;
    		if (zipCode.length() > 0)
    			adr += " ";
    		adr += city;
    	}
    	if (country.length() > 0)
    	{
    		if (adr.length() > 0)
    			adr += ", ";
    		adr += country;
    	}
        return adr;
    }

    // retrieve company / job title / department / office / city string with commas
    public String getCompanyOrJobTitle()
    {
        String string = "";
        if (!bookType.equals("ENTERPRISE")) // only show company for contacts which are not in enterprise address book
        {
            if (!company.isEmpty())
            {
                string  += company;
            }
        }
        if (!department.isEmpty())
        {
            if (!string.isEmpty())
                string += ", ";
            string  += department;
        }
        if (!jobTitle.isEmpty())
        {
            if (!string.isEmpty())
                string += ", ";
            string  += jobTitle;
        }
        if (!office.isEmpty())
        {
            if (!string.isEmpty())
                string += ", ";
            string += office;
        }
        // The city is shown only when nothing else was found.
        if (string.isEmpty() && !city.isEmpty())
        {
            string = city;
        }
        return string;
    }

    /**
     * Returns a string for assignable groups of this contact separated by comma, the favorites group is not added.
     * @return group names separated by comma or "-" if no group returned.
     */
    public String getAssignableGroupNames() {
        String assignableGroupNames = "";

        List<ContactGroup> groups = Data.getContactGroups().getGroupList();
        for (ContactGroup contactGroup : groups) {
            // The favorites group is skipped so that only groups the user can assign appear in the
            // result.
            if (contactGroup.isFavoritesGroup()) continue;
            if (contactGroup.containsContact(this)) {
                if (!assignableGroupNames.isEmpty()) {
                    assignableGroupNames += ", ";
                }
                assignableGroupNames += contactGroup.getDisplayName();
            }

        }

        if (assignableGroupNames.isEmpty())
        {
            assignableGroupNames = "-";
        }

        return assignableGroupNames;
    }

    // check if this contact matches the given query
    public MatchType matches(String query)
    {
        return matches(query, false);
    }

    public MatchType matches(String query, boolean searchName)
    {
        ClientLog.d(LOG_TAG, "query " + query + " matches " + getFullName());
        MatchType matchType = MatchType.NO_MATCH;
        // Only the contact fields are lowercased, so a query with upper-case letters cannot match
        // here. Callers are expected to pass it lowercased.
        if (firstName.toLowerCase().contains(query) || lastName.toLowerCase().contains(query))
        {
            if (firstName.equalsIgnoreCase(query) || lastName.equalsIgnoreCase(query))
            {
                // An exact name match returns at once. A partial one still lets the number loop
                // upgrade the result to exact.
                return MatchType.EXACT_MATCH;
            }
            else
            {
                matchType = MatchType.PARTIAL_MATCH;
            }
        }

        if (!searchName)
        {
            for (PhoneNumber phoneNumber : numberList)
            {
                if (phoneNumber.number.contains(query))
                {
                    if (phoneNumber.number.equalsIgnoreCase(query))
                    {
                        return MatchType.EXACT_MATCH;
                    }
                    else
                    {
                        matchType = MatchType.PARTIAL_MATCH;
                    }
                }
            }
        }

        // Job, company, department and address fields are checked only when neither the name nor a
        // number matched. Their first hit, exact or partial, decides the result.
        if (matchType != MatchType.NO_MATCH)
        {
            return matchType;
        }

        if (!searchName)
        {
            if (jobTitle.toLowerCase().contains(query) || company.toLowerCase().contains(query) || department.toLowerCase().contains(query))
            {
                if (jobTitle.equalsIgnoreCase(query) || company.equalsIgnoreCase(query) || department.equalsIgnoreCase(query))
                {
                    return MatchType.EXACT_MATCH;
                }
                else
                {
                    return MatchType.PARTIAL_MATCH;
                }
            }

            if (address.toLowerCase().contains(query) || city.toLowerCase().contains(query) || country.toLowerCase().contains(query))
            {
                if (address.equalsIgnoreCase(query) || city.equalsIgnoreCase(query) || country.equalsIgnoreCase(query))
                {
                    return MatchType.EXACT_MATCH;
                }
                else
                {
                    return MatchType.PARTIAL_MATCH;
                }
            }
        }

        return MatchType.NO_MATCH;
    }

    // check if this user matches all the given substrings - returns NO_MATCH if any of the strings did not match,
    // returns EXACT_MATCH if all matched and at least one matched exactly, otherwise returns PARTIAL_MATCH
    public MatchType matches(String[] query)
    {
        // Every sub-query must match. The result becomes EXACT_MATCH when any sub-query matched
        // exactly; if all matched only partially it is PARTIAL_MATCH. An empty array gives NO_MATCH.
        MatchType result = MatchType.NO_MATCH;
        for (String sub_query : query)
        {
            MatchType sub_result = matches(sub_query);
            if (sub_result == MatchType.NO_MATCH)
            {
                return MatchType.NO_MATCH;
            }
            else if (sub_result == MatchType.EXACT_MATCH)
            {
                result = sub_result;
            }
            else if (result == MatchType.NO_MATCH)
            {
                result = MatchType.PARTIAL_MATCH;
            }
        }
        return result;
    }

    public String getDefaultNumber()
    {
        // search for favorite number first
        List<PhoneNumber> dialableNumbers;
        if (isFavorite())
        {
            dialableNumbers = getPhoneNumbers(new int[] { PhoneNumber.getFavoriteNumberType(getFavorite().getFavNumber())});
        } else {
            // Type 100 matches no number, so the list starts empty and the dialable-type search
            // below runs.
            dialableNumbers = getPhoneNumbers(new int[] { 100 });   // invalid, just to reset list below
        }
        // if no favorite exists or no number for favorite entry exists, search among all dialable numbers
        if (dialableNumbers.size() == 0)
            dialableNumbers = getPhoneNumbers(PhoneNumber.getDialableNumberTypesArray());

        // take the first phone number from the list
        if (dialableNumbers.size() > 0)
            return dialableNumbers.get(0).number;

        // Returns an empty string when the contact has no dialable number.
        return "";
    }

    public PhoneNumber getPhoneNumber(String search)
    {
    	// Non-digits are stripped from both sides, so "+49 (30) 123" and "4930123" compare equal.
    	// A search with no digits never matches.
    	Pattern pattern = Pattern.compile("\\D+");
    	search = pattern.matcher(search).replaceAll("");
        if (search.length() > 0)
        {
			for (PhoneNumber phoneNumber : numberList)
			{
				String number = pattern.matcher(phoneNumber.number).replaceAll("");
				if (number.equals(search))
					return phoneNumber;
			}
        }
        return null;
    }
    
    // return a list of phone numbers by given types
    public List<PhoneNumber> getPhoneNumbers(final int[] validTypes)
    {
        List<PhoneNumber> res = new ArrayList<>();
        for (PhoneNumber phoneNumber : numberList)
        {
            for (int type : validTypes)
            {
                if (phoneNumber.type == type)
                {
                    res.add(phoneNumber);
                    break;
                }
            }
        }
        return res;
    }

    private PhoneNumber getPhoneNumber(String search, int type)
    {
        for (PhoneNumber phoneNumber : numberList)
        {
            if (phoneNumber.type == type && phoneNumber.number.equals(search))
                return phoneNumber;
        }
        return null;
    }

    public boolean isSameUser(Contact contact)
    {
        // The jabber id is used only when userId is empty. For example, two chat rooms with equal
        // JIDs count as the same user.
        if (userId.isEmpty())
        {
            if (getJabberId().equals(contact.getJabberId()))
            {
                return true;
            }
            else
            {
                return false;
            }
        } else {
            return userId.equals(contact.userId);
        }
    }

    /**
     * Checks if two contacts refer to the same entry in the address book, e.g. same name and same numbers.
     * @param contact
     * @return true if contacts have same name and at least the same phone number
     */
    public boolean hasSameNameAndNumber(Contact contact) {
        // Names are compared by getFullName, so two contacts with no names match on the company
        // name. The number comparison ignores formatting through getPhoneNumber(String).
        if (!getFullName().trim().equals(contact.getFullName().trim())) {
            // not same names
            return false;
        }
        for (PhoneNumber phoneNumber : contact.getPhoneNumbers(PhoneNumber.getDialableNumberTypesArray())) {
            if (getPhoneNumber(phoneNumber.number) != null) {
                // found at least one same number
                return true;
            }
        }
        // nope
        return false;
    }

    /**
     * Get the contact's JID.
     * @return the contact's JID or an empty string when there is no JID, should be checked with a getJabberId().isEmpty()
     */
    public String getJabberId()
    {
        // A server-provided JID is used only when the server supports JIDs. "NONE" means the
        // server said there is none, and this suppresses the fallback; an empty value means
        // nothing was received yet.
        if (ServerInfo.hasJabberIds() && !mJabberIdServer.isEmpty())
            if (mJabberIdServer.equals("NONE"))
                return "";
            else
                return mJabberIdServer;

        // fallback to client-generated JID
        return buildJabberId();
    }

    /**
     * Build the JID from actual contact data.
     * @return the contact's JID or an empty string when there is no JID
     */
    private String buildJabberId()
    {
        if (!mJabberId.isEmpty())
            return mJabberId;
        else if (ServerInfo.getIMDomain().isEmpty())
            return "";
        else
            return userId + "@" + ServerInfo.getIMDomain();
    }

    String getJabberIdServer()
    {
        return mJabberIdServer;
    }

    void setJabberIdServer(String jabberBuddy)
    {
        //reset to invalid if not provided
        if (jabberBuddy.isEmpty())
            mJabberIdServer = "NONE";
        else
            mJabberIdServer = jabberBuddy;
    }

    public boolean canHaveGroups()
    {
        return hasC5Features();
    }

    public boolean canChat()
    {
        final String jabberId = getJabberId(); 
        return (!isMe() &&
                (Data.getChatPeers().hasSharedGroup(jabberId) ||
                  Data.getChatPeers().isSubscribed(jabberId) || isChatRoom()));
    }

    /**
     * Checks if this is a chat room.
     * @return true, if it has no userId and a jabberId.
     */
    public boolean isChatRoom()
    {
        // Checks the stored mJabberId, not getJabberId, so JIDs built from userId or given by the
        // server do not count.
        return userId.isEmpty() && !mJabberId.isEmpty();
    }

    public boolean canChatSubscribe()
    {
        return (!isMe() && hasC5Features() && !Data.getChatPeers().hasSharedGroup(getJabberId()));
    }

    public int getChatSubscribeResourceId()
    {
        switch (Data.getChatPeers().getSubscriptionState(getJabberId()))
        {
            case SUBSCRIBE_SENT:
                return R.string.contact_chat_subscribe_sent;
            case SUBSCRIBE_RECEIVED:
                return R.string.contact_chat_subscribe_received;
            case SUBSCRIBED:
                return R.string.contact_chat_subscribed;
            case UNSUBSCRIBE_SENT:
                return R.string.contact_chat_unsubscribe_sent;
            case UNSUBSCRIBE_RECEIVED:
                // UNSUBSCRIBE_RECEIVED shares the text used for SUBSCRIBE_RECEIVED.
                return R.string.contact_chat_subscribe_received;
            default:
                return R.string.contact_chat_invite;
        }
    }

    public int getChatStatusStringId()
    {
        if (canChat())
        {
            if (Data.getChatPeers().isOnline(getJabberId()))
                return R.string.chat_state_online;

            return R.string.chat_state_offline;
        }
        else if (canChatSubscribe())
        {
            ChatPeers.SubscriptionState state = Data.getChatPeers().getSubscriptionState(getJabberId());
            switch (state)
            {
                case SUBSCRIBE_SENT:
                case SUBSCRIBE_RECEIVED:
                    return R.string.chat_state_invitation_pending;
            }
        }

        return R.string.chat_state_invitation_required;
    }

    public int getChatStatusDrawableId()
    {
        if (canChat())
        {
            if (Data.getChatPeers().isOnline(getJabberId()))
                return R.drawable.chat_bubble_online;

            return R.drawable.chat_bubble_offline;
        }

        return R.drawable.chat_bubble_invite;
    }

    /**
     * Name used for sorting contacts alphabetically. This depends on the current setting in {@link quatezo.android.app.UserInfo.ContactSorting}. If firstname/lastname is not set, the
     * company name is returned.
     * @return name for sorting
     */
    public String getCompareName() {
        String compareName = "";
        if (lastName.length() + firstName.length() > 0) {
            if (UserInfo.getContactSorting() == UserInfo.ContactSorting.SORT_FIRSTNAME) {
                // The first and last name are joined by a space even when one is empty, so the
                // compare name may start or end with a space, for example " Smith".
                compareName = firstName + " " + lastName;
            } else {
                compareName = lastName + " " + firstName;
            }
        } else {
            compareName = company;
        }
        return compareName;
    }
}
