package quatezo.android.home;

import quatezo.android.datamodel.Contact;

/**
 * DashboardItemContact is a contact item in the dashboard list.
 */

public class DashboardItemContact extends DashboardItem
{
	private Contact mContact;
	
	/**
	 * Creates an item for dashboard ""
	 * @param contact
	 */
	
	public DashboardItemContact(Contact contact)
	{
		mType = Type.CONTACT;
		
		mContact = contact;
	}

	/**
	 * dashboard names the dashboard; "" means the default one.
	 */
	public DashboardItemContact(String dashboard, Contact contact)
	{
		mType = Type.CONTACT;
		
		mContact = contact;
		setDashboardName(dashboard);
	}
	
	/**
	 * Returns the associated contact.
	 * 
	 * @return
	 */
	public Contact getContact()
	{
		return mContact;
	}
}
