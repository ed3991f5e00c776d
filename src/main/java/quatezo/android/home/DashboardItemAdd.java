package quatezo.android.home;

/**
 * DashboardItemAdd is a generic item in the dashboard list, which is kept as the last item.
 */

public class DashboardItemAdd extends DashboardItem
{
	public DashboardItemAdd()
	{
		// Fixes the type that isAdd() checks.
		mType = Type.ADD;
	}
}
