package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.home.DashboardItem;

/**
 * A named, ordered list of dashboard items where an "add" item, if last, stays last when items are
 * added one at a time. `addItems` appends in bulk without that rule, and `getItems` exposes the
 * live list.
 */
public class Dashboard {
    private String mName;
    private ArrayList<DashboardItem> mItemList;

    public Dashboard(String name) {
        mName = name;
        mItemList = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }
    
    public void addItem(DashboardItem item) {
    	int s = this.mItemList.size();
    	if (s > 0) {
    		// If the last item is the "add" item, the new item goes just before it. For example,
    		// [A, +] becomes [A, B, +].
    		if (this.mItemList.get(s - 1).isAdd()) {
    			this.mItemList.add(s - 1, item);
    			return;
    		}
    	}
        this.mItemList.add(item);
    }
    
    public void addItems(List<DashboardItem> itemList) {
        this.mItemList.addAll(itemList);
    }
    
    public void removeItem(DashboardItem item) {
        this.mItemList.remove(item);
    }
    
    public ArrayList<DashboardItem> getItems() {
    	return this.mItemList;
    }

	public boolean containsAddItem() {
		for (DashboardItem i : mItemList) {
			if (i.isAdd()) {
				return true;
			}
		}
		
		return false;
	}
}
