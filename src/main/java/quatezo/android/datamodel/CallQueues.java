/*
 * Holds the user's call queues in an ordered list and a map keyed by queue id, and answers lookups
 * and selection queries over them. Queues come from a web-service response (the constructor), from
 * the content provider (read), or from merging a newer collection into this one (merge); write
 * stores the whole list back. _add and _remove change the list and the map together and can call
 * Data.onCallqueuesChanged. clear and the WithoutListener variants skip that notification, so read
 * and merge can make many changes and notify once at the end.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import quatezo.android.app.ClientLog;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.service.ResponseDataList;

/**
    to manage call queues
 */
public class CallQueues {
    private static final String LOG_TAG = CallQueues.class.getSimpleName();

    /**
     * Iteration order for every query and for write; the queues are kept in the order they were
     * added.
     */
    private ArrayList<CallQueue> mQueueList = new ArrayList<CallQueue>();
    /**
     * Points to the same CallQueue objects as mQueueList, keyed by queue id; it gives
     * constant-time lookup and the duplicate check in _add.
     */
    private HashMap<String, CallQueue> mQueueMap = new HashMap<String, CallQueue>();


    /**
     * Starts empty; read, add or merge fill it later.
     */
    public CallQueues() {
    }

    /**
        constructor from web service response data

     * @param dataList data from web service response list
     */
    public CallQueues( ResponseDataList dataList) {
        // get values of each set from data model list
        for (int i=0; i < dataList.length(); i++) {
            // The string fields are copied as the response gives them, and the three boolean
            // fields pass a default: true for all-devices and state change, false for master.
            String id = dataList.getValueAtIndex(i, "id");
            String name = dataList.getValueAtIndex(i, "name");
            CallQueue callQueue = new CallQueue(id,name);
            callQueue.setAgentState(dataList.getValueAtIndex(i, "agentState"));
            callQueue.setDevice(dataList.getValueAtIndex(i, "agentDevice"));
            callQueue.setAllDevices(dataList.getBoolValueAtIndexOrDefault(i, "agentAllDevices", true));
            callQueue.setCanChangeState(dataList.getBoolValueAtIndexOrDefault(i, "allowStateChange", true));
            callQueue.setAgentRole(dataList.getValueAtIndex(i, "agentRole"));
            callQueue.setDescription(dataList.getValueAtIndex(i, "description"));
            callQueue.setCallCenterId(dataList.getValueAtIndex(i, "callCenterId"));
            callQueue.setUserId(dataList.getValueAtIndex(i, "userId"));
            callQueue.setIsMaster(dataList.getBoolValueAtIndexOrDefault(i, "masterAgent", false));
            // Fills list and map directly rather than through _add, so there is no duplicate check
            // and no notification. A repeated id would put two entries in the list but leave only
            // the later one in the map.
            mQueueList.add(callQueue);
            mQueueMap.put(id, callQueue);
        }
        // The two sizes differ only when the response repeats an id.
        ClientLog.v(LOG_TAG,"CallQueues constructor: list="+mQueueList.size()+" map="+mQueueMap.size());
    }

    /**
     * Makes this collection match list2 while keeping the existing CallQueue objects. Ids in both
     * have their fields overwritten from list2, ids only in list2 are added, and ids only here are
     * removed. The selected flag and the database id are not copied, so the local selection and
     * the local database id survive a merge.
     */
    public void merge( CallQueues list2) {
        // copy the queueIds from this map with old entires
        HashSet<String> notFoundInList2 = getQueueIdSet();

        // Only additions and removals set this flag; overwriting fields on an existing queue does
        // not, so a merge that only changes states sends no notification.
        boolean changed = false;
        // for each entry at list2 ...
        for (CallQueue callqueue2 : list2.getQueueList()) {
            // if the entry from list2 is not in list1 add it
            notFoundInList2.remove(callqueue2.getQueueId());

            CallQueue callqueue1 = getByQueueId(callqueue2.getQueueId());
            if ( callqueue1 == null ) {
                // list2's own object is stored, so after the merge that CallQueue is shared by
                // both collections.
                addWithoutListener(callqueue2);
                changed = true;
            }
            else {
                callqueue1.setName(callqueue2.getName());
                callqueue1.setUserId(callqueue2.getUserId());
                callqueue1.setAllDevices( callqueue2.isAllDevices() );
                callqueue1.setDevice( callqueue2.getDevice() );
                callqueue1.setCallCenterId( callqueue2.getCallCenterId() );
                callqueue1.setAgentState( callqueue2.getAgentState() );
                callqueue1.setCanChangeState( callqueue2.canChangeState() );
                callqueue1.setAgentRole( callqueue2.getAgentRole() );
                callqueue1.setDescription( callqueue2.getDescription() );
                callqueue1.setIsMaster( callqueue2.isMaster() );
            }
        }

        // remove entries from list1 which are not found at list2
        for (String uriKey : notFoundInList2) {
            // Removing here is allowed because the loop runs over the separate set from
            // getQueueIdSet, not over mQueueList.
            removeWithoutListener(uriKey);
            changed = true;
        }

        if ( changed ) {
            // One notification covers all additions and removals of the merge.
            Data.onCallqueuesChanged();
        }
        ClientLog.i(LOG_TAG, "callqueues merge "+this.size());
    }



    public boolean exists(String queueId) {
        return mQueueMap.containsKey(queueId);
    }

    public CallQueue getByQueueId(String id) {
        return mQueueMap.get(id);
    }

    /**
     * Linear scan; the first match in list order wins. equals is called on the stored user id, so
     * the argument may be null but a stored null user id would throw.
     */
    public CallQueue getByUserId(String userId) {
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.getUserId().equals(userId) ) {
                return callQueue;
            }
        }
        return null;
    }

    /**
     * Returns the internal list; changing it directly bypasses the map and the notifications.
     */
    public ArrayList<CallQueue> getQueueList() {
        return mQueueList;
    }

    /**
     * Builds a new set on each call, so the caller may modify it freely; merge relies on this.
     */
    public HashSet<String> getQueueIdSet() {
        HashSet<String> result = new HashSet<String>();
        for (CallQueue callQueue : mQueueList ) {
            result.add(callQueue.getQueueId());
        }
        return result;
    }

    /**
     * First queue in list order whose name matches, or null.
     */
    public CallQueue getByName(String name) {
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.getName().equals(name) ) {
                return callQueue;
            }
        }
        return null;
    }


    public String getNamesLoggedInSelected() {
        return _getLoggedInNames(true);
    }

    public String getNamesLoggedInNotSelected() {
        return _getLoggedInNames(false);
    }


    /**
     * Joins, separated by ", ", the names of queues whose selected flag equals getInSelected, plus
     * every logged-in queue. Example: A is selected and logged out, B is unselected and logged in,
     * C is unselected and logged out; true gives "A, B" and false gives "B, C".
     */
    private String _getLoggedInNames( boolean getInSelected) {
        String result = "";
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.isSelected() == getInSelected || callQueue.isLoggedIn()  ) {
                if ( !result.isEmpty() ) {
                    result += ", ";
                }
                result += callQueue.getName();
            }
        }
        return result;
    }

    public ArrayList<String> getNamesList() {
        ArrayList<String> result = new ArrayList<String>();
        for (CallQueue callQueue : mQueueList ) {
            result.add(callQueue.getName());
        }
        return result;
    }


    /**
     * Same condition as _getLoggedInNames, returned as a list in list order.
     */
    public ArrayList<String> getCallQueueLoggedInNames(boolean getSelected) {
        ArrayList<String> result = new ArrayList<String>();
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.isSelected() == getSelected || callQueue.isLoggedIn() ) {
                result.add(callQueue.getName());
            }
        }
        return result;
    }

    /**
     * Same condition again, returning queue ids instead of names.
     */
    public ArrayList<String> getCallQueueLoggedInQueueIds(boolean getSelected) {
        ArrayList<String> result = new ArrayList<String>();
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.isSelected() == getSelected || callQueue.isLoggedIn() ) {
                result.add(callQueue.getQueueId());
            }
        }
        return result;
    }

    /**
     * get count for changeable logged in call queues.
     * @return count of logged in call queues which can change state
     */
    public int getChangeableLoggedInCount() {
        // Counts queues that are both logged in and allowed to change state.
        int count = 0;
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.isLoggedIn() && callQueue.canChangeState() ) {
                count++;
            }
        }
        return count;
    }

    /**
     * set agent state for all selected call queues
     * @param agentState new state for selected call queues.
     */
    public void setSelectedState(CallQueue.AgentState agentState) {
        // Only queues whose selected flag is set change; without any selected queue nothing is
        // notified.
        boolean changed = false;
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.isSelected() ) {
                callQueue.setAgentState(agentState);
                changed = true;
            }
        }
        if ( changed ) {
            Data.onCallqueuesChanged();
        }
    }


    /**
     * Returns this so a call can be chained. It does not notify, which lets read clear and reload
     * before a single notification.
     */
    public CallQueues clear() {
        mQueueList.clear();
        mQueueMap.clear();
        ClientLog.i(LOG_TAG, "callqueues clear");

        // onCallqueuesChanged intentionally not called
        return this;
    }

    /**
     * A queue whose id is already present is logged and ignored, and the first object stays.
     */
    private void _add(CallQueue callqueue, boolean onListener) {
        if ( mQueueMap.containsKey(callqueue.getQueueId()) ) {
            ClientLog.e(LOG_TAG, "add callqueue already in list: queueId=" + callqueue.getQueueId());
            return;
        }
        mQueueList.add(callqueue);
        mQueueMap.put(callqueue.getQueueId(),callqueue);
        // Notifies onCallqueuesChanged, as _remove and merge do.
        if ( onListener ) Data.onCallqueuesChanged();
    }

    public void add(CallQueue callqueue) {
        _add(callqueue, true);
    }

    public void addWithoutListener(CallQueue callqueue) {
        _add(callqueue, false);
    }

    public void removeWithoutListener(String queueId) {
        _remove(queueId,false);
    }

    public void remove(String queueId) {
        _remove(queueId,true);
    }

    /**
     * An unknown id is only logged. Otherwise the map entry is dropped, and the first list element
     * equal to the mapped object is removed.
     */
    private void _remove(String queueId, boolean onListener) {
        CallQueue callqueue = mQueueMap.get(queueId);
        if ( callqueue == null ) {
            ClientLog.e(LOG_TAG,"remove: no callqueue for queueId="+queueId);
        }
        else {
            mQueueMap.remove(queueId);
            mQueueList.remove(callqueue);
            if ( onListener ) Data.onCallqueuesChanged();
        }
    }

    public int size() {
        return mQueueList.size();
    }

    /**
     * A copy of the map keys; it holds the same ids as getQueueIdSet unless the constructor saw
     * repeated ids.
     */
    public HashSet<String> getIdSet() {
        return new HashSet<String>(mQueueMap.keySet());
    }

    /**
     * True as soon as any one queue has its master flag set.
     */
    public boolean isMaster() {
        for (CallQueue callQueue : mQueueList ) {
            if ( callQueue.isMaster() ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Replaces the whole content with the provider's rows. getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is missing. Integer flag columns count as true when
     * greater than zero.
     */
    public void read() {
        String METHOD_NAME = "read";
        ClientLog.d(LOG_TAG, METHOD_NAME);

        clear();

        // A null cursor leaves the collection empty, yet listeners are still notified at the end.
        Cursor cursor = Data.getContentResolver().query(MainContentProvider.sCallqueuesContentUri, null, null, null, null);

        if ( cursor != null) {

            ClientLog.d(LOG_TAG, "callqueue read got "+cursor.getCount() + "entries");

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the body
            // never runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String queueId = cursor.getString(cursor.getColumnIndexOrThrow("queueid"));
                String userId = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
                String callCenterId = cursor.getString(cursor.getColumnIndexOrThrow("callcenterid"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                String agentStateString = cursor.getString(cursor.getColumnIndexOrThrow("agentstate"));
                // The stored state and role strings are turned back into enum values through
                // CallQueue's string parsers.
                CallQueue.AgentState agentState = CallQueue.getAgentStateFromString(agentStateString);
                int canChangeState = cursor.getInt(cursor.getColumnIndexOrThrow("canchangestate"));
                boolean allowStateChange = canChangeState > 0 ? true : false;
                String agentRoleString = cursor.getString(cursor.getColumnIndexOrThrow("agentrole"));
                CallQueue.AgentRole agentRole = CallQueue.getAgentRoleFromString(agentRoleString);
                boolean allDevices = cursor.getInt(cursor.getColumnIndexOrThrow("alldevices")) > 0 ? true : false;
                String device = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                boolean selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) > 0 ? true : false;
                boolean isMaster = cursor.getInt(cursor.getColumnIndexOrThrow("ismaster")) > 0 ? true : false;

                CallQueue info = new CallQueue(queueId, name);

                info.setId(id);
                info.setUserId(userId);
                info.setCallCenterId(callCenterId);
                info.setDescription(description);
                info.setAgentState(agentState);
                info.setCanChangeState(allowStateChange);
                info.setAgentRole(agentRole);
                info.setAllDevices(allDevices);
                info.setDevice(device);
                info.setSelected(selected);
                info.setIsMaster(isMaster);

                // Rows with a repeated queueid are dropped by _add; only the first is kept.
                addWithoutListener(info);
            } // for
            cursor.close();
        } // if not null

        // One notification after the reload, whether or not any rows were read.
        Data.onCallqueuesChanged();
    }


    /**
     * Writes the same columns that read expects, except _id. The booleans are put as Boolean
     * values, and read interprets them as integers greater than zero.
     */
    public void write() {
        ClientLog.d(LOG_TAG,"callqueue write size="+mQueueList.size());

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        for ( CallQueue callqueue: mQueueList ) {
            ContentValues value = new ContentValues();
            value.put("queueid",callqueue.getQueueId());
            value.put("userid",callqueue.getUserId());
            value.put("callcenterid",callqueue.getCallCenterId());
            value.put("name",callqueue.getName());
            value.put("description",callqueue.getDescription());
            value.put("agentstate",callqueue.getAgentStateAsString());
            value.put("canchangestate",callqueue.canChangeState());
            value.put("agentrole",callqueue.getAgentRoleAsString());
            value.put("alldevices",callqueue.isAllDevices());
            value.put("device",callqueue.getDevice());
            value.put("selected",callqueue.isSelected());
            value.put("ismaster",callqueue.isMaster());
            values.add(value);
        }

        // Copies the list into the array that bulkInsert takes.
        ContentValues[] array = new ContentValues[values.size()];
        int index = 0;
        for ( ContentValues value: values) {
            array[index++] = value;
        }

        // delete all eventually still existing entries and insert all entries from current list
        Data.getContentResolver().delete(MainContentProvider.sCallqueuesContentUri, null, null);

        // The table was emptied first, so after this the stored rows match the current list,
        // including removals; inserted is the count bulkInsert reports.
        int inserted = Data.getContentResolver().bulkInsert(MainContentProvider.sCallqueuesContentUri, array);

        ClientLog.d(LOG_TAG,"write inserted="+inserted);
    }


}
