package quatezo.android.datamodel;

/**
 * Class representing the address book phone number matching result 
 *  
 */
public class AddressBookMatch {
	
	public enum MatchType
	{
		/**
		 * The default when nothing is found.
		 */
		NO_MATCH,
		EXACT_MATCH,		
		PARTIAL_MATCH
	}
	
	public Contact 		mContact;
	public PhoneNumber 	mPhoneNumber;
	/**
	 * Holds the kind of match, not a numeric priority.
	 */
	public MatchType 	mPrio;
	
}
