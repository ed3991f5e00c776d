package quatezo.android.home;

import quatezo.android.datamodel.Speeddial;

/**
 * DashboardItem is a base class that represents one grid element in the dashboard list. The grid element can be a speed dial, a contact or a generic item.
 */

public class DashboardItem
{
	/**
	 * ADD is the entry that opens the add dialog.
	 */
	public enum Type
	{
		// a contact in the address book
		CONTACT,

		// a hard-wired speed dial
		SPEEDDIAL,

		// generic item
		ADD
	}

	/**
	 * Set by each subclass constructor; a plain DashboardItem keeps it null and matches no type.
	 */
	protected Type mType;
	
	// Name to identify the dashboard. For default dashboard this is empty.
	
	private String mDashboardName = "";
	
	public DashboardItem()
	{
	}
	
	public boolean isContact()
	{
		return mType == Type.CONTACT;
	}
	
	public boolean isSpeedDial()
	{
		return mType == Type.SPEEDDIAL;
	}
	
	public boolean isAdd()
	{
		return mType == Type.ADD;
	}
	
	public Type getType()
	{
		return mType;
	}
	
	/**
	 * For a contact this returns "_C_" plus the bookId.
	 * For a speeddial it returns "_S_" plus the name and the number.
	 * 
	 * @return
	 */

	public String getItemId()
	{
		if (isContact())
		{
			// The cast holds since isContact() is true only for DashboardItemContact.
			return "_C_" + ((DashboardItemContact) this).getContact().bookId;
		}
		else if (isSpeedDial())
		{
			Speeddial speedDial = ((DashboardItemSpeeddial) this).getSpeeddial();

			return "_S_" + speedDial.getName() + speedDial.getNumber();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Set the dashboard name.
	 * 
	 * @param name
	 */
	public void setDashboardName(String name)
	{
		mDashboardName = name;
	}

	/**
	 * Returns the name of the dashboard this item belongs to.
	 * 
	 * @return
	 */
	public String getDashboardName()
	{
		return mDashboardName;
	}

	/**
	 * Returns true if this item belongs to the first dashboard, which is named ""
	 * @return
	 */
	
	public boolean isFirstDashboard()
	{
		// The name should be non-null; null would throw here.
		return mDashboardName.length() == 0;
	}
}
