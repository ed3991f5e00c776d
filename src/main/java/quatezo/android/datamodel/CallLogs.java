/*
 * Keeps one user's call log entries in a newest-first list with an id map for lookup, and derives
 * from them a grouped list for display and the unseen counts. Entries come from a server response
 * through the constructor, from later batches through the two merge methods, or from the device
 * call log through readLocal. Each add clears the grouped list, and getGroupedCallLogList rebuilds
 * it on demand through buildGroupedCallLogs. consolidateDeleted drops flagged entries and records
 * their ids so later merges skip them. The unseen scans and newestTimestamp read the list in
 * order, so they depend on it staying sorted by callStart, newest first.
 */
package quatezo.android.datamodel;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallLog.CallDirection;
import quatezo.android.datamodel.CallLog.CallType;
import quatezo.android.service.ResponseDataList;

public class CallLogs
{
	private static final String LOG_TAG = "CallLogs";

	/**
	 * Values passed to getGroupedCallLogList; each value other than FILTER_ALL keeps a group only
	 * when the group's first entry has the matching type or direction.
	 */
	public final static int FILTER_ALL = 0;
	public final static int FILTER_MISSED = 1;
	public final static int FILTER_INCOMING = 2;
	public final static int FILTER_OUTGOING = 3;
	public final static int FILTER_VOICEMAIL = 4;
	public final static int FILTER_FAX = 5;
	public final static int FILTER_RECORDING = 6;
	public final static int FILTER_CALLQUEUE = 7;

	/**
	 * Sorted newest first by TimeComparator after each batch of additions; getUnseenCountAfter
	 * stops early and the first-unseen lookups return the newest match only because of this order.
	 */
	protected List<CallLog> mCallLogList; // complete list of call logs for this
											// user
	protected HashMap<String, CallLog> mMap; // all call logs, used for fast
												// access/lookup
	protected List<GroupedCallLog> mGroupedCallLogList; // all call logs,
														// combined into grouped
														// list entries
	protected HashSet<String> mDeletedSet; // set of deleted call log ids, used
											// for filtering merges

	private int mLocalMissedCalls;

	public CallLogs()
	{
		mCallLogList = Collections.synchronizedList(new ArrayList<CallLog>());
		mMap = new HashMap<String, CallLog>();
		mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());
		mDeletedSet = new HashSet<String>();

		mLocalMissedCalls = 0;
	}

	/**
	 * Builds one entry per response row, then sorts them. The grouped list starts empty, so the
	 * first getGroupedCallLogList call builds it.
	 */
	public CallLogs(ResponseDataList data)
	{
		ArrayList<CallLog> list = new ArrayList<CallLog>();
		mDeletedSet = new HashSet<String>();
		mMap = new HashMap<String, CallLog>();

		for (int i = 0; i < data.length(); i++)
		{
			CallLog cl = new CallLog();

			cl.callLogId = data.getValueAtIndex(i, "id");
			cl.type = callTypeFromString(data.getValueAtIndex(i, "callType"));
			cl.callStart = data.getISO8601TimeAtIndex(i, "callStart");
			cl.duration = data.getIntValueAtIndex(i, "duration");
			cl.direction = callDirectionFromString(data.getValueAtIndex(i, "direction"));
			cl.status = data.getIntValueAtIndex(i, "status");
			cl.additionalCallInfo = data.getValueAtIndex(i, "additionalCallInfo");
			cl.callPartyNumber = data.getValueAtIndex(i, "callPartyNumber");
			cl.callPartyDialNumber = data.getValueAtIndex(i, "callPartyDialNumber");
			cl.callPartyName = data.getValueAtIndex(i, "callPartyName");
			cl.messageId = data.getValueAtIndex(i, "messageId");

			// A meeting id of "0" becomes empty, so the merge methods treat it as absent and do
			// not copy it over an existing entry.
			String meetingId = data.getValueAtIndex(i, "meetingId");
			if (meetingId.equals("0"))
				meetingId = "";
			cl.meetingId = meetingId;

			// When the server does not report a seen flag, every entry loaded here counts as seen,
			// so only entries added later by merge can be unseen.
			if (ServerInfo.hasCallLogSeenAttribute())
				cl.markAsSeen(data.getBoolValueAtIndex(i, "seen"));
			else
				cl.markAsSeen();

			if (cl.type == CallType.VOICE_MAIL && cl.direction == CallDirection.OUTGOING)
			{
				// outgoing voicemail entries are treated as plain voice calls
				cl.type = CallType.VOICE;
			}

			list.add(cl);
			// A repeated id in the response leaves both entries in the list while the map keeps
			// the later one.
			mMap.put(cl.callLogId, cl);
		}

		mCallLogList = Collections.synchronizedList(list);
		sort(); // since these are new ones, make sure they are sorted correctly

		mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());
		ClientLog.v(LOG_TAG, "CallLogs constructor: calllogs=" + mCallLogList.size() + " map=" + mMap.size());
	}

	/**
	 * Adds entries whose ids are neither known nor deleted and updates the entries it already has.
	 * It returns how many were added and does not rebuild the grouped list; add has already
	 * emptied it, so the next getGroupedCallLogList rebuilds it.
	 */
	public int merge(CallLogs callLogs)
	{
		int num_added = 0;

		for (CallLog newCallLog : callLogs.mCallLogList)
		{
			if (mDeletedSet.contains(newCallLog.callLogId))
			{
				continue; // avoid resurrection after delete
			}

			if (!exists(newCallLog.callLogId))
			{
				// A new entry stays unseen only if it is a missed call, fax or voicemail, is not
				// local and is not already seen. Example: an unseen missed server call stays
				// unseen, while an outgoing voice call is marked seen.
				newCallLog.markAsSeen(
						(!newCallLog.isMissed() && !newCallLog.isFax() && !newCallLog.isVoicemail()) ||
								newCallLog.isLocal() ||
								newCallLog.isSeen());
				// A name from the address book is filled in only when the entry has none.
				if (newCallLog.callPartyName.isEmpty())
				{
					Contact con = Data.getAddressBook().getContactByNumber(newCallLog.callPartyNumber);
					if (con != null)
					{
						newCallLog.callPartyName = con.getFullName();
					}
				}

				add(newCallLog);
				num_added++;
			}
			else
			{
				// update seen state and meeting id of the existing entry
				CallLog oldCallLog = getById(newCallLog.callLogId);

				// The server's seen flag replaces the local one only when the server supports that
				// flag; otherwise the local state is kept.
				if (ServerInfo.hasCallLogSeenAttribute())
					oldCallLog.markAsSeen(newCallLog.isSeen());

				if (!newCallLog.meetingId.isEmpty())
					oldCallLog.meetingId = newCallLog.meetingId;
			}
		}

		// add appends at the end, so sorting is needed only when something was added.
		if (num_added > 0)
		{
			Collections.sort(mCallLogList, new TimeComparator());
		}

		return num_added;
	}

	/**
	 * Follows the other merge, with two differences: any address book match replaces the entry's
	 * party name, and the grouped list is rebuilt right away, including entries made from unlinked
	 * UMS messages.
	 */
	public int merge(ArrayList<CallLog> newCalllogs)
	{
		int num_added = 0;

		for (CallLog newCallLog : newCalllogs)
		{
			if (mDeletedSet.contains(newCallLog.callLogId))
			{
				continue; // avoid resurrection after delete
			}

			if (!exists(newCallLog.callLogId))
			{
				// The same rule as in the other merge, written as a negation: unseen only if
				// missed, fax or voicemail, and not local, and not already seen.
				newCallLog.markAsSeen(
						!((newCallLog.isMissed() || newCallLog.isFax() || newCallLog.isVoicemail()) &&
								!newCallLog.isLocal() &&
								!newCallLog.isSeen()));
				Contact con = Data.getAddressBook().getContactByNumber(newCallLog.callPartyNumber);
				if (con != null)
				{
					newCallLog.callPartyName = con.getFullName();
				}

				add(newCallLog);
				num_added++;
			}
			else
			{
				// update seen state and meeting id of the existing entry
				CallLog oldCallLog = getById(newCallLog.callLogId);

				if (ServerInfo.hasCallLogSeenAttribute())
					oldCallLog.markAsSeen(newCallLog.isSeen());

				if (!newCallLog.meetingId.isEmpty())
					oldCallLog.meetingId = newCallLog.meetingId;
			}
		}

		if (num_added > 0)
		{
			Collections.sort(mCallLogList, new TimeComparator());
			buildGroupedCallLogs(true);
		}

		return num_added;
	}

	/**
	 * The local count is added on top of the list's unseen entries in getUnseenCountAfter.
	 */
	public void incrementLocalMissedCalls()
	{
		mLocalMissedCalls++;
		Data.onCallLogsSeenChanged();
	}

	/**
	 * Listeners are notified only when the count actually drops to zero.
	 */
	public void clearLocalMissedCalls()
	{
		if (mLocalMissedCalls > 0)
		{
			mLocalMissedCalls = 0;
			Data.onCallLogsSeenChanged();
		}

	}

	public void sort()
	{
		Collections.sort(mCallLogList, new TimeComparator());
	}

	/**
	 * Relies on the list being sorted newest first; returns 0 when the list is empty.
	 */
	public long newestTimestamp()
	{
		if (mCallLogList.size() > 0)
		{
			CallLog firstCallLog = mCallLogList.get(0);
			return firstCallLog.callStart;
		}
		return 0;
	}

	/**
	 * Returns 0 when every entry is seen.
	 */
	public long newestTimestampUnseen()
	{
		CallLog callLog = getFirstUnseen();
		if (callLog == null)
		{
			return 0;
		}

		return callLog.callStart;
	}

	public long newestTimestampFaxUnseen()
	{
		CallLog callLog = getFirstFaxUnseen();
		if (callLog == null)
		{
			return 0;
		}

		return callLog.callStart;
	}

	public long newestTimestampVoicemailUnseen()
	{
		CallLog callLog = getFirstVoicemailUnseen();
		if (callLog == null)
		{
			return 0;
		}

		return callLog.callStart;
	}

	/**
	 * Example: entries at 3000 (seen), 2000 (unseen) and 1000 (unseen). With the server seen flag
	 * supported this returns 2000, the newest unseen entry. Without it, or with nothing unseen, it
	 * returns 3000. An empty list gives 0.
	 */
	public long nextQueryTimestamp()
	{
		// try to query from newest unseen, or newest if there is no unseen one
		long tsNewestSeen;
		if (ServerInfo.hasCallLogSeenAttribute())
		{
			tsNewestSeen = newestTimestampUnseen();
			if (tsNewestSeen != 0)
			{
				return tsNewestSeen;
			}
		}

		return newestTimestamp();
	}

	public boolean exists(String callLogId)
	{
		return mMap.containsKey(callLogId);
	}

	public CallLog getById(String callLogId)
	{
		return mMap.get(callLogId);
	}

	/**
	 * Rebuilds the grouped list when it is empty but entries exist. FILTER_ALL returns the live
	 * synchronized list itself, while the other filters return a new ArrayList. Only the first
	 * entry of each group is tested against the filter.
	 */
	public List<GroupedCallLog> getGroupedCallLogList(int filterType)
	{
		ClientLog.v(LOG_TAG, "getGroupedCallLogList: filter=" + filterType);
		if (mGroupedCallLogList.size() == 0)
		{
			if (mCallLogList.size() > 0)
			{
				ClientLog.d(LOG_TAG, "getGroupedCallLogList: rebuilding list");
				buildGroupedCallLogs(true);
			}
		}

		if (filterType == FILTER_ALL)
		{
			return mGroupedCallLogList;
		}

		ArrayList<GroupedCallLog> new_list = new ArrayList<GroupedCallLog>();
		for (GroupedCallLog gcl : mGroupedCallLogList)
		{
			CallLog callLog = gcl.getFirstCallLog();
			if ((filterType == FILTER_MISSED && callLog.isMissed()) ||
					(filterType == FILTER_INCOMING && callLog.isIncoming()) ||
					(filterType == FILTER_OUTGOING && callLog.isOutgoing()) ||
					(filterType == FILTER_VOICEMAIL && callLog.isVoicemail()) ||
					(filterType == FILTER_FAX && callLog.isFax()) ||
					(filterType == FILTER_RECORDING && callLog.isRecording()))
			{
				new_list.add(gcl);
			}
		}
		return new_list;
	}

	/**
	 * Removes entries flagged by delete from the list and adds their ids to the deleted set, so
	 * the merge methods won't add them again. If anything was removed, the grouped list is cleared
	 * for rebuild and listeners are notified.
	 */
	public void consolidateDeleted()
	{
		ListIterator<CallLog> it = getIterator();
		boolean changed = false;

		while (it.hasNext())
		{
			CallLog callLog = it.next();
			if (callLog.isDeleted())
			{
				mDeletedSet.add(callLog.callLogId);
				it.remove();
				changed = true;
			}
		}

		if (changed)
		{
			mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());
			Data.onCallLogsChanged();
		}
	}

	/**
	 * Walks the entries in order and starts a new group whenever canBeGrouped fails against the
	 * previous entry, so only neighbouring entries can share a group. The finished groups are
	 * sorted by the time of their first entry.
	 */
	protected void buildGroupedCallLogs(boolean synthesizeFromUms)
	{
		ArrayList<GroupedCallLog> new_list = new ArrayList<GroupedCallLog>();

		ClientLog.d(LOG_TAG, "buildGroupedCallLogList");

		if (mCallLogList.size() == 0)
		{
			ClientLog.d(LOG_TAG, "buildGroupedCallLogList: return empty list");
			mGroupedCallLogList = Collections.synchronizedList(new_list);
			return;
		}

		// Each linked entry removes its message id here, so the ids left after the loop belong to
		// messages no entry refers to.
		HashSet<String> msgidSet = Data.getUmsMessages().getIdSet();
		HashMap<String, Contact> numberContactMap = new HashMap<String, Contact>();
		GroupedCallLog gcl = new GroupedCallLog();
		CallLog prevCallLog = null;
		// Walks a snapshot, so the loop holds no lock on the shared list and adds made meanwhile
		// do not disturb it.
		List<CallLog> callLogsCopy = new ArrayList<CallLog>();
		callLogsCopy.addAll(mCallLogList);
		ListIterator<CallLog> li = callLogsCopy.listIterator();

		while (li.hasNext())
		{
			CallLog cl = li.next();
			if (prevCallLog != null)
			{
				if (!cl.canBeGrouped(prevCallLog))
				{
					new_list.add(gcl);
					gcl = new GroupedCallLog();
				}
			}

			gcl.addCallLog(cl);
			// A group's contact comes from its first entry; address book results, including null,
			// are cached per number for this build.
			if (gcl.size() == 1)
			{
				if (numberContactMap.containsKey(cl.callPartyNumber))
				{
					gcl.contact = numberContactMap.get(cl.callPartyNumber);
				}
				else
				{
					Contact con = Data.getAddressBook().getContactByNumber(cl.callPartyNumber);
					gcl.contact = con;
					numberContactMap.put(cl.callPartyNumber, con);
					// The empty party name is filled only on a cache miss, so a later group with
					// the same number keeps its empty name.
					if (cl.callPartyName.isEmpty() && con != null)
					{
						cl.callPartyName = con.getFullName();
					}
				}
			}

			if (cl.hasUmsMessage())
			{
				msgidSet.remove(cl.getUmsMessageId());
			}

			prevCallLog = cl;
		}

		if (gcl.size() > 0)
		{
			new_list.add(gcl);
		}

		if (synthesizeFromUms)
		{
			// create call log entries for ums messages not linked to any call log
			ClientLog.i(LOG_TAG, "buildGroupedCallLogList: " + msgidSet.size() + " unlinked ums messages");

			for (String msgid : msgidSet)
			{
				UmsMessage ummsg = Data.getUmsMessages().getByMessageId(msgid);
				if (ummsg == null) continue;

				CallLog cl = new CallLog();
				// Synthetic entries all share the id "LOCAL" and go into neither the list nor the
				// map, only into the grouped list.
				cl.callLogId = "LOCAL";
				cl.messageId = ummsg.getMessageId();

				if (ummsg.isRecording())
				{
					cl.type = CallType.RECORDING;
				}
				else if (ummsg.isVoicemail())
				{
					cl.type = CallType.VOICE_MAIL;
				}
				else if (ummsg.isFax())
				{
					cl.type = CallType.FAX;
				}
				else
				{
					cl.type = CallType.VOICE;
				}

				cl.direction = ummsg.isIncoming() ? CallDirection.INCOMING : CallDirection.OUTGOING;
				cl.callStart = ummsg.getCreatedOn();
				cl.callPartyNumber = ummsg.getPeerName();
				cl.callPartyName = ummsg.getPeerName();
				// Marked seen so these entries never add to the unseen counts.
				cl.markAsSeen();

				gcl = new GroupedCallLog();
				gcl.addCallLog(cl);

				if (numberContactMap.containsKey(cl.callPartyNumber))
				{
					gcl.contact = numberContactMap.get(cl.callPartyNumber);
				}
				else
				{
					Contact con = Data.getAddressBook().getContactByNumber(cl.callPartyNumber);
					gcl.contact = con;
					numberContactMap.put(cl.callPartyNumber, con);
				}

				new_list.add(gcl);
			}
		}

		// The synthetic groups were appended after the walk, so the sort is what puts them in time
		// order.
		Collections.sort(new_list, new GroupedTimeComparator());

		ClientLog.d(LOG_TAG, "buildGroupedCallLogList: return " + new_list.size() + " elements");
		mGroupedCallLogList = Collections.synchronizedList(new_list);
	}

	/**
	 * Fills in a contact for each group that lacks one, first from the address book and then, if
	 * nothing is found, through a synchronous LDAP query. LDAP is used only when the server and
	 * the user enable it, object is non-null and that entry was not queried before. Results are
	 * cached per number within this call. Returns how many contacts LDAP resolved.
	 */
	public int lookupContacts(Object object)
	{
		ClientLog.i(LOG_TAG, "lookupContacts");
		HashMap<String, Contact> numberContactMap = new HashMap<String, Contact>();
		int countLdapResolved = 0;

		for (GroupedCallLog gcl : mGroupedCallLogList)
		{
			if (gcl.contact != null)
				continue;

			CallLog cl = gcl.getFirstCallLog();

			if (numberContactMap.containsKey(cl.callPartyNumber))
			{
				gcl.contact = numberContactMap.get(cl.callPartyNumber);
			}
			else
			{
				Contact con = Data.getAddressBook().getContactByNumber(cl.callPartyNumber);
				gcl.contact = con;
				numberContactMap.put(cl.callPartyNumber, con);

				if (con == null && object != null && !cl.ldapLookupDone && ServerInfo.hasLdap() && UserInfo.isLdapEnabled())
				{
					ClientLog.i(LOG_TAG, "lookupContacts: querySync for " + cl.callPartyNumber);
					Contact newcon = Data.getAddressBook().getAddressBookLdap().queryNumberSync(cl.callPartyNumber, object);
					if (newcon != null)
					{
						ClientLog.i(LOG_TAG, "lookupContacts: querySync for " + cl.callPartyNumber + " done. found " + newcon.getFullName() + "/" + newcon.bookId);
						gcl.contact = newcon;
						numberContactMap.put(cl.callPartyNumber, newcon);
						countLdapResolved++;
					}
					// Set whether or not LDAP found a contact, so each entry is queried at most
					// once.
					cl.ldapLookupDone = true;
				}
			}
		}

		ClientLog.i(LOG_TAG, "lookupContacts done: count=" + countLdapResolved);
		return countLdapResolved;
	}

	/**
	 * Marks every unseen entry as seen and returns those it changed. The local missed count is
	 * cleared in every case, and listeners are notified and the logs written only when something
	 * changed.
	 */
	public List<CallLog> markAsSeen()
	{
		boolean has_marked = false;
		List<CallLog> seen_list = new ArrayList<CallLog>();

		if (getFirstUnseen() == null)
		{
			clearLocalMissedCalls();
			return seen_list;
		}

		// Iterating a Collections.synchronizedList needs its lock held by hand.
		synchronized (mCallLogList)
		{
			for (CallLog callLog : mCallLogList)
			{
				if (!callLog.isSeen())
				{
					callLog.markAsSeen();
					seen_list.add(callLog);
					has_marked = true;
				}
			}
		}

		clearLocalMissedCalls();

		if (has_marked)
		{
			Data.onCallLogsSeenChanged();
			Data.writeCallLogs();
		}

		return seen_list;
	}

	public int getUnseenCount()
	{
		return _getUnseenCount(CallType.UNKNOWN);
	}

	public int getUnseenVoicemailCount()
	{
		return _getUnseenCount(CallType.VOICE_MAIL);
	}

	public int getUnseenFaxCount()
	{
		return _getUnseenCount(CallType.FAX);
	}

	/**
	 * CallType.UNKNOWN means "any type"; any other type counts only unseen entries of exactly that
	 * type.
	 */
	public int _getUnseenCount(CallType calltype)
	{
		int count = 0;

		synchronized (mCallLogList)
		{
			for (CallLog callLog : mCallLogList)
			{
				if ((calltype != CallType.UNKNOWN) && (calltype != callLog.type))
				{
					continue;
				}

				if (!callLog.isSeen())
				{
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Counts unseen entries newer than timestamp, stopping at the first entry that is not newer,
	 * then adds the local missed calls. Example: unseen entries at 300, 200 and 100, timestamp
	 * 200, and 2 local missed calls give 1 + 2 = 3.
	 */
	public int getUnseenCountAfter(long timestamp)
	{
		int count = 0;

		synchronized (mCallLogList)
		{
			for (CallLog callLog : mCallLogList)
			{
				if (callLog.callStart <= timestamp)
				{
					break;
				}

				if (!callLog.isSeen())
				{
					count++;
				}
			}
		}

		count += mLocalMissedCalls;
		return count;
	}

	public CallLog getFirstUnseen() // return first unseen or null
	{
		return _getFirstUnseen(CallType.UNKNOWN);
	}

	public CallLog getFirstVoicemailUnseen() // return first unseen voicemail
												// or null
	{
		return _getFirstUnseen(CallType.VOICE_MAIL);
	}

	public CallLog getFirstFaxUnseen() // return first unseen fax or null
	{
		return _getFirstUnseen(CallType.FAX);
	}

	/**
	 * Because the list is newest first, the first match is the newest unseen entry of that type.
	 */
	private CallLog _getFirstUnseen(CallType calltype)
	{
		synchronized (mCallLogList)
		{
			for (CallLog callLog : mCallLogList)
			{
				if ((calltype != CallType.UNKNOWN) && (calltype != callLog.type))
				{
					continue;
				}

				if (!callLog.isSeen())
				{
					return callLog;
				}
			}
		}

		return null;
	}

	public List<GroupedCallLog> getGroupedCallLogList() // all messages
	{
		return getGroupedCallLogList(FILTER_ALL);
	}

	/**
	 * May rebuild the grouped list; an empty id returns null without searching.
	 */
	public GroupedCallLog getGroupedCallLogByCallLogId(String callLogId)
	{
		// Returns a grouped call log that contains a call log with given ID
		if (callLogId.isEmpty())
		{
			return null;
		}

		List<GroupedCallLog> all = getGroupedCallLogList();
		for (GroupedCallLog gcl : all)
		{
			if (gcl.containsCallLog(callLogId))
			{
				return gcl;
			}
		}

		return null;
	}

	/**
	 * A duplicate id is only logged: the list then holds both entries while the map points to the
	 * new one. The entry is appended unsorted, so callers sort afterwards, as the merge methods
	 * do.
	 */
	public void add(CallLog newCallLog)
	{
		if (mMap.containsKey(newCallLog.callLogId))
		{
			ClientLog.e(LOG_TAG, "add callog already in list: callLogId=" + newCallLog.callLogId);
		}

		synchronized (mCallLogList)
		{
			mCallLogList.add(newCallLog);
		}

		mMap.put(newCallLog.callLogId, newCallLog);

		// pending grouped call log list is invalid now
		mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());
	}

	public void addDeleted(String callLogId)
	{
		mDeletedSet.add(callLogId);
	}

	/**
	 * Only flags the entry; it leaves the list when consolidateDeleted runs.
	 */
	public void delete(CallLog callLog)
	{
		callLog.markAsDeleted();
	}

	public int size()
	{
		return mCallLogList.size();
	}

	/**
	 * The iterator is not locked; consolidateDeleted removes entries through it.
	 */
	public ListIterator<CallLog> getIterator()
	{
		return mCallLogList.listIterator();
	}

	/**
	 * Matches case-insensitively; an unknown value is logged and maps to UNKNOWN.
	 */
	public static CallType callTypeFromString(String string)
	{
		if (string.equalsIgnoreCase("VOICE"))
			return CallType.VOICE;

		if (string.equalsIgnoreCase("VOICE_MAIL"))
			return CallType.VOICE_MAIL;

		if (string.equalsIgnoreCase("RECORDING"))
			return CallType.RECORDING;

		if (string.equalsIgnoreCase("FAX"))
			return CallType.FAX;

		ClientLog.e(LOG_TAG, "callTypeFromString: unknown callType=" + string);
		return CallType.UNKNOWN;
	}

	public static CallDirection callDirectionFromString(String string)
	{
		if (string.equalsIgnoreCase("INCOMING"))
			return CallDirection.INCOMING;

		if (string.equalsIgnoreCase("OUTGOING"))
			return CallDirection.OUTGOING;

		ClientLog.e(LOG_TAG, "callDirectionFromString: unknown callDirection=" + string);
		return CallDirection.UNKNOWN;
	}

	/**
	 * Reads the device call log newest first into new entries that are already seen and are not
	 * added to this object. Without permission it returns an empty list. Any exception, including
	 * an unparsable duration or type, is logged and ends the read, returning the entries read so
	 * far.
	 */
	public ArrayList<CallLog> readLocal()
	{
		Cursor cursor = null;
		ArrayList<CallLog> callLogList = new ArrayList<CallLog>();

		if (!Permissions.canReadCallLogs())
		{
			ClientLog.w(LOG_TAG, "readLocal: no access rights to read call logs");
			return callLogList;
		}

		final String[] projection = new String[]
		{
				android.provider.CallLog.Calls.NUMBER,
				android.provider.CallLog.Calls.TYPE,
				android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
				android.provider.CallLog.Calls.DATE,
				android.provider.CallLog.Calls._ID,
				android.provider.CallLog.Calls.DURATION,
				android.provider.CallLog.Calls.CACHED_NUMBER_LABEL
		};

		String where = null;
		String[] whereArgs = null;
		if (ServerInfo.getCallthroughNumber().length() > 0)
		{
			// skip calls to the callthrough number
			where = android.provider.CallLog.Calls.NUMBER + " NOT LIKE ?";
			// The trailing "%" makes LIKE match every number that begins with the callthrough
			// number.
			whereArgs = new String[] { ServerInfo.getCallthroughNumber() + "%" };
		}

		// order by date descending
		final String orderBy = android.provider.CallLog.Calls.DATE + " DESC";

		try
		{
			cursor = Data.getContext().getContentResolver()
					.query(android.provider.CallLog.Calls.CONTENT_URI, projection, where, whereArgs, orderBy);
			if (cursor != null)
			{
				ClientLog.v(LOG_TAG, "Local call logs count=" + cursor.getCount());

				while (cursor.moveToNext())
				{
					String number = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
					String type = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
					String cachedName = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
					String cachedNumberType = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE));
					String date = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
					String callLogId = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls._ID));
					String duration = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));
					String cachedNumberLabel = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL));
					ClientLog.d(LOG_TAG, "Android call log: number=" + number + " type=" + type + " cachedName=" + cachedName + " cachedNumberType=" + cachedNumberType + " date=" + date + " _id=" + callLogId + " duration=" + duration + " cachedNumberLabel=" + cachedNumberLabel);

					CallLog cls = new CallLog();
					// Device ids get a "_L_" prefix, which sets them apart from server ids in the
					// id map.
					cls.callLogId = "_L_" + callLogId;
					cls.type = CallType.VOICE;
					cls.callPartyNumber = number;
					cls.callPartyDialNumber = number;
					cls.callPartyName = "";
					cls.direction = CallDirection.UNKNOWN;
					cls.duration = Integer.parseInt(duration);
					try
					{
						cls.callStart = Long.parseLong(date);
					}
					catch (NumberFormatException ex)
					{
						ClientLog.e(LOG_TAG, "readLocal: cannot parse date: " + date);
						// An unparsable date becomes 0, which sorts to the end under
						// TimeComparator.
						cls.callStart = (long) 0;
					}

					// Missed calls become incoming with zero duration; any other type code leaves
					// the direction UNKNOWN.
					switch (Integer.parseInt(type))
					{
					case android.provider.CallLog.Calls.INCOMING_TYPE:
						cls.direction = CallDirection.INCOMING;
						break;

					case android.provider.CallLog.Calls.OUTGOING_TYPE:
						cls.direction = CallDirection.OUTGOING;
						break;

					case android.provider.CallLog.Calls.MISSED_TYPE:
						cls.direction = CallDirection.INCOMING;
						cls.duration = 0;
						break;
					}

					cls.markAsSeen();
					callLogList.add(cls);
				}
				cursor.close();
			}
			else
			{
				ClientLog.e(LOG_TAG, "readLocal: null cursor");
			}
		}
		catch (Exception ex)
		{
			ClientLog.e(LOG_TAG, "Exception * : " + ex.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return callLogList;
	}

	/**
	 * Orders groups newest first by the start time of their first entry; Collections.sort is
	 * stable, so groups with equal times keep their order.
	 */
	private static class GroupedTimeComparator implements Comparator<GroupedCallLog>
	{
		@Override
		public int compare(GroupedCallLog o1, GroupedCallLog o2)
		{
			CallLog cl1 = o1.getFirstCallLog();
			CallLog cl2 = o2.getFirstCallLog();

			if (cl1.callStart > cl2.callStart)
				return -1;

			if (cl1.callStart < cl2.callStart)
				return 1;

			return 0;
		}
	}

	/**
	 * Orders entries by callStart, newest first; equal times compare as 0 and keep their order
	 * under the stable Collections.sort.
	 */
	private static class TimeComparator implements Comparator<CallLog>
	{
		@Override
		public int compare(CallLog o1, CallLog o2)
		{
			if (o1.callStart > o2.callStart)
				return -1;

			if (o1.callStart < o2.callStart)
				return 1;

			return 0;
		}
	}

}
