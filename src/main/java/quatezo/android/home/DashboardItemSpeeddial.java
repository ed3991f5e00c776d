package quatezo.android.home;

import quatezo.android.datamodel.Speeddial;

/**
 * DashboardItemSpeeddial is a speed dial item in the dashboard list.
 */

public class DashboardItemSpeeddial extends DashboardItem
{
	private Speeddial mSpeeddial;
	
	/**
	 * Dashboard name stays "", the default dashboard.
	 */
	public DashboardItemSpeeddial(Speeddial speedDial)
	{
		mType = Type.SPEEDDIAL;
		mSpeeddial = speedDial;
	}

	/**
	 * dasboard names the dashboard; "" means the default one.
	 */
	public DashboardItemSpeeddial(String dasboard, Speeddial speedDial)
	{
		mType = Type.SPEEDDIAL;
		mSpeeddial = speedDial;
		setDashboardName(dasboard);
	}
	
	/**
	 * Returns the associated speed dial.
	 * 
	 * @return
	 */
	public Speeddial getSpeeddial()
	{
		return mSpeeddial;
	}
}
