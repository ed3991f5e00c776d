/*
 * A named group of contacts, as shown in a grid, where each member has its own sort key and the
 * group has view, row-limit and collapsed settings. A group with an empty name is the favorites
 * group: it gets a translated display name, cannot be renamed and gets its own grid defaults.
 * Setters and add/remove calls report changes through static `Data` callbacks. The
 * `WithoutListener` variants do the same work silently, so batch updates such as a server merge
 * can report once at the end.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;

public class ContactGroup {
    private static final String LOG_TAG = "ContactGroup";
	/**
	 * Position of this group among all groups; `ContactGroups` assigns and renumbers it.
	 */
	private int mSortIndex;

	private String mServerId;
    private String mName;
    /**
     * Zero means no user row limit, so `getGridRows` falls back to its size-based count.
     */
    private int mCustomizedRows;
    private CustomView mCustomizedView;
    private boolean mIsCollapsed;

    /**
     * Kept sorted by ascending `GroupEntry.index` after every add, remove and swap, so list
     * position matches display order.
     */
    private ArrayList<GroupEntry> mContactList;

    public enum CustomView {DEFAULT, GRID_SMALL, GRID_LARGE, GRID_XXL};

    // Favorites group has empty name
    public ContactGroup(String serverId, String name) {
        mServerId = serverId;
        mName = name;
        mCustomizedRows = 0;
        mCustomizedView = CustomView.DEFAULT;
        mIsCollapsed = false;
        mContactList = new ArrayList<>();
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public String getServerName() {
        return mName;
    }

    // Favorites group has empty name
    public String getDisplayName() {
        // The empty name is what marks favorites, so the title comes from app resources instead.
        if (mName.isEmpty()) {
            return MobileClientApp.getInstance().getString(R.string.personal_favourites);
        }

        return mName;
    }

    public void setName(String name) {
        // Renaming is refused and logged, because a non-empty name would stop the group counting
        // as favorites.
        if (isFavoritesGroup()) {
            ClientLog.e(LOG_TAG, "favorite group name cannot be changed to "+ name);
            return;
        }
        mName = name;
    }

    public void setCollapsed(boolean isCollapsed) {
        // Notifies only on a real change, and only about this one group.
        if (mIsCollapsed != isCollapsed) {
            mIsCollapsed = isCollapsed;
            Data.onContactGroupChanged(this);
        }
    }

    public boolean isCollapsed() {
        return mIsCollapsed;
    }

    /**
     * Matching ignores case, and null or unknown text falls back to DEFAULT;
     * `getCustomizedViewAsString` produces text that maps back to the same value.
     */
    public void setCustomizedView(String value) {
        CustomView view = CustomView.DEFAULT;
        if (value != null) {
            if (value.equalsIgnoreCase("GRID_SMALL"))
                view = CustomView.GRID_SMALL;
            else if (value.equalsIgnoreCase("GRID_LARGE"))
                view = CustomView.GRID_LARGE;
            else if (value.equalsIgnoreCase("GRID_XXL"))
                view = CustomView.GRID_XXL;
        }

        setCustomizedView(view);
    }

    public void setCustomizedView(CustomView customizedView) {
        if (mCustomizedView!= customizedView) {
            mCustomizedView = customizedView;
            Data.onContactGroupsChanged();
        }
    }

    public CustomView getCustomizedView() {
        return mCustomizedView;
    }

    public CustomView getView() {
        // DEFAULT is resolved per device here: on a phone, favorites shows GRID_LARGE and other
        // groups GRID_SMALL; on a tablet, each is one size up.
        if (mCustomizedView == CustomView.DEFAULT) {
            if (AppUtility.isTablet()) {
                return isFavoritesGroup() ? CustomView.GRID_XXL : CustomView.GRID_LARGE;
            } else {
                return isFavoritesGroup() ? CustomView.GRID_LARGE : CustomView.GRID_SMALL;
            }
        }

        return mCustomizedView;
    }

    public String getCustomizedViewAsString() {
        switch (mCustomizedView) {
            case GRID_SMALL:
                return "GRID_SMALL";
            case GRID_LARGE:
                return "GRID_LARGE";
            case GRID_XXL:
                return "GRID_XXL";
            default:
                return "DEFAULT";
        }
    }

    public boolean isFavoritesGroup() {
        return mName.isEmpty();
    }

	public void addContactWithoutListener(Contact contact) {
		// `getMaxIndex` is 0 for an empty group, so the first contact gets index 1 and later ones
		// go after the current largest.
		_addContact(contact, getMaxIndex() + 1, false);
	}

	public void addContact(Contact contact) {
	    _addContact(contact, getMaxIndex() + 1, true);
	}

    public void _addContact(Contact contact, int sortIndex, boolean callChangeListener) {
	    // Membership is by `bookId`, so adding a contact already present does nothing and sends no
	    // notification.
	    if (containsContact(contact)) {
	        return;
	    }

	    mContactList.add(new GroupEntry(sortIndex, contact));
        // Re-sorts because the given `sortIndex` may place the new entry anywhere, not only at the
        // end.
        Collections.sort(mContactList, new IndexComparator());

        if (callChangeListener) {
        	Data.onContactGroupsChanged();
        }
    }

    public void addContactAtWithoutListener(Contact contact, int sortIndex) {
        _addContact(contact, sortIndex, false);
    }

    public void addContactById(String bookId) {
        Contact c = Data.getAddressBook().getContactByBookId(bookId);
        if (c != null) {
			addContact(c);
		}
    }

	private void _removeContact(Contact contact, boolean callListener) {
		Iterator<GroupEntry> iterator = mContactList.iterator();
		while (iterator.hasNext()) {
			GroupEntry e = iterator.next();
			if (contact.bookId.equals(e.contact.bookId)) {
				iterator.remove();
                Collections.sort(mContactList, new IndexComparator());
				if (callListener) {
					Data.onContactGroupsChanged();
				}
				// Removes only the first entry with a matching `bookId`.
				break;
			}
		}
    }

    public void removeContact(Contact contact) {
		_removeContact(contact, true);
    }

    public void removeContactById(String bookId) {
        for (GroupEntry e : mContactList) {
            if (e.contact.bookId.equals(bookId)) {
                this.removeContact(e.contact);
                // Stops right after removing, since continuing a for-each over a list just changed
                // would throw `ConcurrentModificationException`.
                break;
            }
        }
    }

    public void removeContactWithoutListener(Contact contact) {
		_removeContact(contact, false);
	}

	/**
	 * Never notifies and does not re-sort; removal keeps the remaining order anyway.
	 */
	public void removeContactsNotInListWithoutListener(ArrayList<Contact> contactAllowedList) {
		// Every group member whose bookId is not in the allowed list is removed from the group.
		Iterator<GroupEntry> iterator = mContactList.iterator();
		while (iterator.hasNext()) {
			GroupEntry e = iterator.next();
			boolean allowed = false;
			for (Contact c : contactAllowedList) {
				if (e.contact.bookId.equals(c.bookId)) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				iterator.remove();
			}
		}
	}

    /**
     * Builds a new list in display order, so callers may change it without affecting the group.
     */
    public ArrayList<Contact> getContactList() {
		ArrayList<Contact> contactList = new ArrayList<>();
		for (GroupEntry e : mContactList) {
			contactList.add(e.contact);
		}

		return contactList;
    }

    public ArrayList<Contact> getContactList(String search) {
        ArrayList<Contact> contactList = getContactList();

        if ((search == null) || (search.isEmpty())) {
            return  contactList;
        }

        // A query with a space is split into words and matched as an array; otherwise it is
        // matched as one term. Contacts that get `NO_MATCH` are dropped from the copy.
        search = search.toLowerCase().trim();
        String[] searchArray = null;
        if (search.contains(" ")) {
            searchArray = search.split(" ");
        }

        for (Iterator<Contact> iterator = contactList.iterator(); iterator.hasNext(); ) {
            Contact contact = iterator.next();
            if (searchArray == null) {
                if (contact.matches(search) == AddressBookMatch.MatchType.NO_MATCH) {
                    iterator.remove();
                }
            } else if (contact.matches(searchArray) == AddressBookMatch.MatchType.NO_MATCH) {
                iterator.remove();
            }
        }

        return contactList;
    }

	public boolean containsContact(Contact contact) {
		for (GroupEntry e : mContactList) {
			if (e.contact.bookId.equals(contact.bookId)) {
				return true;
			}
		}

		return false;
	}

	public int getContactSortIndex(Contact contact) {
		for (GroupEntry e : mContactList) {
			if (e.contact.bookId.equals(contact.bookId)) {
				return e.index;
			}
        }

		// Returns 0 when the contact is not a member. Real indexes start at 1 when added through
		// `getMaxIndex`, so 0 acts as not found.
		return 0;
    }

	public void setSortIndex(int index) {
		mSortIndex = index;
	}

	public int getSortIndex() {
		return mSortIndex;
	}

    public void switchOrder(int from, int to) {
        // `from` and `to` are list positions, not sort keys. The two entries swap keys and the
        // list is re-sorted. For example, with keys 1,2,3, calling `switchOrder(0,2)` gives the
        // first entry key 3 and the last key 1.
        if ((from >= this.mContactList.size()) || (to >= this.mContactList.size())) {
            ClientLog.e(LOG_TAG, "switchOrder: index too high: " + from + "/" + to);
            return;
        }

        GroupEntry fromEntry = mContactList.get(from);
        GroupEntry toEntry = mContactList.get(to);

        int fromIndex = fromEntry.index;
        int toIndex = toEntry.index;
        toEntry.index = fromIndex;
        fromEntry.index = toIndex;

        Collections.sort(mContactList, new IndexComparator());

        Data.onContactGroupOrderChanged(this);
    }

	public int getCustomizedGridRows() {
		return mCustomizedRows;
	}

	public void setCustomizedRows(int rows) {
        if (mCustomizedRows != rows) {
            mCustomizedRows = rows;
            Data.onContactGroupsChanged();
        }
    }

	/**
	 * Takes the row count from the group size (0–2 → 1, 3–4 → 2, 5–6 → 3, 7+ → 4), then caps it at
	 * a positive custom limit. For example, 5 contacts with a limit of 2 give 2 rows. With no
	 * limit, favorites ignores the size and uses 2 rows on a tablet or 1 on a phone.
	 */
	public int getGridRows() {
		int rows;
		int size = this.mContactList.size();

		if (size < 3) {
			rows = 1;
		} else if (size < 5) {
			rows = 2;
		} else if (size < 7) {
			rows = 3;
		} else {
			rows = 4;
		}
		
		if (this.mCustomizedRows > 0) {
			rows =  Math.min(rows,  this.mCustomizedRows);
		} else if (isFavoritesGroup()) {
			rows = AppUtility.isTablet() ? 2 : 1;
		}
		
		return rows;
	}
	
	public int getMaxGridRows(int cols) {
		// Zero columns returns 1 to avoid dividing by zero.
		if (cols == 0) { 
			return 1;
		}
		
		// Rows needed to show every member. For example, 7 contacts in 3 columns gives ceil(7/3) =
		// 3. An empty group still counts as 1.
		return (int) Math.ceil((float)Math.max(mContactList.size(), 1) / cols);
	}

	private int getMaxIndex() {
		int ret = 0;

		for (GroupEntry e : mContactList) {
			ret = Math.max(ret, e.index);
		}

		return ret;
	}

	private static class IndexComparator implements Comparator<GroupEntry> {
    	@Override
        public int compare(GroupEntry s1, GroupEntry s2) {
			int i1 = s1.index;
			int i2 = s2.index;

			return i1 - i2;
			}
		}

    private class GroupEntry {
		/**
		 * Ordering key within this group; it is not the entry's list position.
		 */
		int index;
		Contact contact;

		GroupEntry(int indexArg, Contact contactArg) {
			index = indexArg;
			contact = contactArg;
		}
	}
}
