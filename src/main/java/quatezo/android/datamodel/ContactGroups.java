/*
 * Holds the ordered list of contact groups, keeps each group's sort index numbered 1..n, and
 * merges a group list received from the server into the local one. `sort` orders groups by their
 * sort index and then renumbers them consecutively. Adding with index 0, removing, swapping and
 * `getGroupList` all go through it. Groups are found by name ignoring case, or by server id.
 * `mergeFromServer` changes members and groups without notifying on each step and reports once at
 * the end.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quatezo.android.app.ClientLog;

public class ContactGroups {

    private static final String LOG_TAG = "ContactGroups";
	/**
	 * Copy-on-write, so iteration in the lookup and merge methods sees a snapshot while the list
	 * is replaced in `sort`.
	 */
	private CopyOnWriteArrayList<ContactGroup> mGroupList;

	public ContactGroups() {
		mGroupList = new CopyOnWriteArrayList<>();
	}

	private static class IndexComparator implements Comparator<ContactGroup> {
    	@Override
	    public int compare(ContactGroup s1, ContactGroup s2) {
			int i1 = s1.getSortIndex();
			int i2 = s2.getSortIndex();

			return i1 - i2;
			}
		}

    private void _addGroupAt(ContactGroup group, int sortIndex, boolean callListener) {
		// A group with a server id is a duplicate if that id exists; otherwise a group with the
		// same name, ignoring case, counts as a duplicate.
		if (groupExists(group)) {
			ClientLog.e(LOG_TAG, "addGroup: already exists. id=" + group.getServerId() + " name=" + group.getServerName());
			return;
		}

		mGroupList.add(group);

		// Index 0 means append: max+1, then renumber. An explicit index is stored as given and
		// only takes effect the next time `sort` runs, for example in `getGroupList`.
		if (sortIndex == 0) {
			// Auto-sort
			group.setSortIndex(getMaxIndex() + 1);
			sort();
		} else {
			group.setSortIndex(sortIndex);
        }

		if (callListener) {
			Data.onContactGroupsChanged();
		}
    }

	@SuppressWarnings("unchecked")
	private void sort() {
		// Sorts a copy and refills the list, since a `CopyOnWriteArrayList` cannot be sorted in
		// place through its iterator here.
		List sortList = Arrays.asList(mGroupList.toArray());
		Collections.sort(sortList, new IndexComparator());
		mGroupList.clear();
		mGroupList.addAll(sortList);

		// Renumbering closes gaps and duplicates. For example, keys 2,5,5 become 1,2,3, keeping
		// the order the sort gave equal keys.
		int idx = 1;
		for (ContactGroup e : mGroupList) {
			e.setSortIndex(idx++);
        }
    }

    public void addGroupAt(ContactGroup group, int sortIndex) {
        _addGroupAt(group, sortIndex, true);
    }

    public void addGroup(ContactGroup group) {
        _addGroupAt(group, 0, true);
    }

    public void addGroupWithoutListener(ContactGroup group) {
        _addGroupAt(group, 0, false);
    }
	
	public boolean removeGroup(String name) {
		ContactGroup group = null;
		for (ContactGroup g : mGroupList) {
			// Removes only the first group whose name matches ignoring case; the rest are
			// renumbered and a change is reported.
			if (name.equalsIgnoreCase(g.getServerName())) {
				group = g;
				break;
			}
		}
		
		if (group == null) {
			return false;
		}

		mGroupList.remove(group);
		sort();
		Data.onContactGroupsChanged();
		
		return true;
	}

	/**
	 * Sorts first and returns the live internal list, not a copy.
	 */
	public CopyOnWriteArrayList<ContactGroup> getGroupList() {
		sort();

		return mGroupList;
	}

	public ContactGroup getFavoritesGroup() {
		for (ContactGroup group: mGroupList) {
			if (group.isFavoritesGroup()) {
				return group;
			}
		}

		return null;
    }

	public ContactGroup getByName(String name) {
		for (ContactGroup group : mGroupList) {
			if (name.equalsIgnoreCase(group.getServerName())) {
				return group;
			}
		}

		return null;
    }

    public ContactGroup getById(String id) {
        for (ContactGroup group : mGroupList) {
            if (id.equalsIgnoreCase(group.getServerId())) {
                return group;
            }
        }

		return null;
    }

    public boolean groupExists(String name) {
		return getByName(name) != null;
    }

    public boolean groupExists(ContactGroup group) {
        // An empty server id means the group is only known by name, so the check falls back to the
        // name.
        if (!group.getServerId().isEmpty()) {
			return getById(group.getServerId()) != null;
        } else {
            return groupExists(group.getServerName());
        }
    }

	private int getMaxIndex() {
		int ret = 0;

		for (ContactGroup e : mGroupList) {
			ret = Math.max(ret, e.getSortIndex());
        }

		return ret;
    }

    /**
     * A new list without the favorites group, in sort-index order.
     */
    public List<ContactGroup> getAssignableGroupList() {
        List<ContactGroup> lst = new ArrayList<>();
        for (ContactGroup group : mGroupList) {
            if (!group.isFavoritesGroup()) {
                lst.add(group);
            }
        }
        Collections.sort(lst, new IndexComparator());

        return lst;
    }

    public void switchOrder(int from, int to) {
        // Positions in the sorted list, not sort keys. The keys are swapped and `sort` renumbers
        // them. No change callback is sent here.
        if ((from >= this.mGroupList.size()) || (to >= this.mGroupList.size())) {
            ClientLog.e(LOG_TAG, "switchOrder: index too high: " + from + "/" + to);
            return;
        }

        ContactGroup fromEntry = mGroupList.get(from);
        ContactGroup toEntry = mGroupList.get(to);

        int fromIndex = fromEntry.getSortIndex();
        int toIndex = toEntry.getSortIndex();
        toEntry.setSortIndex(fromIndex);
        fromEntry.setSortIndex(toIndex);

        sort();
    }

    public void mergeFromServer(ContactGroups serverGroups) {
		boolean hasChanges = false;

        // First: Merge existing groups
		HashSet<String> orphanList = new HashSet<>();
		// Starts by treating every local group as an orphan; any name that shows up from the
		// server is struck off below.
		for (ContactGroup group: mGroupList) {
			orphanList.add(group.getServerName());
        }

		for (ContactGroup contactServer: serverGroups.getGroupList()) {
			String name = contactServer.getServerName();
			// Struck off twice because `getByName` ignores case. For example, server "Team" finds
			// local "team": the first removal misses and the second removes "team".
			orphanList.remove(name);

			ContactGroup contactLocal = getByName(name);
			if (contactLocal != null) {
				orphanList.remove(contactLocal.getServerName());
				contactLocal.setServerId(contactServer.getServerId());

                // Remove local entries not in server list (except local-only contacts) 
                List<Contact>toRemove = new ArrayList<>();
                for (Contact c : contactLocal.getContactList()) {
                    // Members flagged local-only survive the merge even when the server group
                    // lacks them.
                    if (!(contactServer.containsContact(c) || c.isLocal())) {
                        toRemove.add(c);
                    }
                }
                for (Contact c: toRemove) {
                    contactLocal.removeContactWithoutListener(c);
                    hasChanges = true;
                }

                // Add server list
                for (Contact c : contactServer.getContactList()) {
                    if (!contactLocal.containsContact(c)) {
                        contactLocal.addContactWithoutListener(c);
                        hasChanges = true;
                    }
                }
			} else {
				// Not found locally
				addGroupWithoutListener(contactServer);
                hasChanges = true;
			}
        }

		// Second: Remove groups only existing locally
		for (String name: orphanList) {
			ContactGroup contactLocal = getByName(name);
			if (contactLocal != null) {
				// Each `removeGroup` call sends its own change notification in addition to the
				// final one below.
				removeGroup(name);
                hasChanges = true;
            }
        }
		
		if (hasChanges) {
			Data.onContactGroupsChanged();
        }
	}
}
