package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.service.ResponseDataList;

public class CallLogsAcd extends CallLogs
{
    final private static String LOG_TAG = "CallLogsAcd";

    /**
     * Creates empty CallLogs.
     */
    public CallLogsAcd()
    {
        super();
    }

    /**
     * represents the call log history.
     *
     * @param acdCallLogs - the acd call logs from the backend
     */
    public CallLogsAcd(ResponseDataList acdCallLogs)
    {
        // Entries are collected into a plain list first and wrapped as a synchronized list only
        // after the loop, so the wrapper never sees partial construction.
        List<CallLog> list = new ArrayList<CallLog>();
        mMap = new HashMap<String, CallLog>();

        for (int i = 0; i < acdCallLogs.length(); i++)
        {
            CallLogAcd callLog = new CallLogAcd();
            callLog.callLogId = acdCallLogs.getValueAtIndex(i, "callId");
            callLog.queueId = acdCallLogs.getValueAtIndex(i, "queueId");
            // A missing callType defaults to "VOICE", so every entry gets a type even when the
            // backend omits the field.
            callLog.type = CallLogs.callTypeFromString(acdCallLogs.getValueAtIndexOrDefault(i, "callType", "VOICE"));
            callLog.callStart = Long.parseLong(acdCallLogs.getValueAtIndexOrDefault(i, "startedAtMillis", "0"));
            callLog.released = acdCallLogs.getISO8601TimeAtIndex(i, "releasedAt");
            callLog.duration = acdCallLogs.getIntValueAtIndex(i, "talkTime");

            callLog.direction = callDirectionFromString(acdCallLogs.getValueAtIndex(i, "direction"));

            callLog.status = acdCallLogs.getIntValueAtIndex(i, "status");
            callLog.additionalCallInfo = acdCallLogs.getValueAtIndex(i, "additionalCallInfo");

            callLog.callPartyNumber = acdCallLogs.getValueAtIndex(i, "originatingNumber");
            callLog.callPartyDialNumber = acdCallLogs.getValueAtIndex(i, "callPartyDialNumber");
            callLog.callPartyName = acdCallLogs.getValueAtIndex(i, "callPartyName");
            callLog.messageId = acdCallLogs.getValueAtIndex(i, "messageId");
            String mid = acdCallLogs.getValueAtIndex(i, "meetingId");
            // a meeting id of 0 is stored as empty
            if (mid.equals("0"))
                mid = "";
            callLog.meetingId = mid;

            // in the acd version the callpartynumber is actually the orgNumber
            callLog.orgNumber = callLog.callPartyNumber;

            callLog.state = acdCallLogs.getValueAtIndex(i, "state");
            callLog.destNumber = acdCallLogs.getValueAtIndex(i, "destinationNumber");
            callLog.transNumber = acdCallLogs.getValueAtIndex(i, "transferNum");
            callLog.releaseCause = acdCallLogs.getValueAtIndex(i, "releaseCause");

            // When the server reports a seen attribute it is taken per entry; otherwise every ACD
            // entry is marked seen, so none of them counts as unseen.
            if (ServerInfo.hasCallLogSeenAttribute())
                callLog.markAsSeen(acdCallLogs.getBoolValueAtIndex(i, "seen"));
            else
                callLog.markAsSeen();

            // an outgoing voicemail is treated as a normal voice call
            if (callLog.type == CallLog.CallType.VOICE_MAIL && callLog.direction == CallLog.CallDirection.OUTGOING)
                callLog.type = CallLog.CallType.VOICE;

            list.add(callLog);
            // The map is keyed by callLogId, so a duplicate id keeps only the last entry in the
            // map while both stay in the list; the constructor log then shows different sizes.
            mMap.put(callLog.callLogId, callLog);
        }

        mCallLogList = Collections.synchronizedList(list);

        // newest is first
        sort();
        ClientLog.v(LOG_TAG, "CallLogsCallQueue constructor: calllogs=" + mCallLogList.size() + " map=" + mMap.size());
    }

    /**
     * Collapses the real unseen count to 0 or 1, for example 5 unseen entries report 1, so callers
     * can only tell whether any unseen entry exists.
     */
    @Override
    public int getUnseenCount()
    {
        // only signals whether there are any unseen calls at all
        return super.getUnseenCount() > 0 ? 1 : 0;
    }

    @Override
    public List<GroupedCallLog> getGroupedCallLogList()
    {
        // build grouping
        super.buildGroupedCallLogs(false);

        // add the contact to all callLogs that have a reference to it
        for (GroupedCallLog call : mGroupedCallLogList)
            call.contact = Data.getAddressBook().getContactByNumber(call.getFirstCallLog().callPartyNumber);

        return mGroupedCallLogList;
    }

    /**
     * reads all CallQueue CallLogs from the database and make the result
     * available.
     */
    public void read()
    {
        ClientLog.d(LOG_TAG, "read");

        CallLogsAcd result = new CallLogsAcd();

        Cursor cur = Data.getContentResolver().query(MainContentProvider.sCallLogsAcdContentUri, //URI zum ContentProvider
                null, // alle felder
                null, // Selektion ("WHERE name = bla")
                null, // Selektionsargumente zu "WHERE"
                null); // Sortierung

        // prüfen, ob Daten vorhanden
        if (cur != null)
        {
            ClientLog.d(LOG_TAG, "readCallLogsAcd got " + cur.getCount() + "entries");

            // zum Start des Cursors wechseln
            if (cur.moveToFirst())
            {
                do
                {
                    // create a CallLogAcd from the database
                    String callLogId = cur.getString(cur.getColumnIndexOrThrow("calllogid"));
                    CallLogAcd callLog = new CallLogAcd();

                    callLog.id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
                    callLog.callLogId = callLogId;

                    callLog.type = callTypeFromString(cur.getString(cur.getColumnIndexOrThrow("calltype")));
                    callLog.orgNumber = cur.getString(cur.getColumnIndexOrThrow("orgnumber"));
                    callLog.destNumber = cur.getString(cur.getColumnIndexOrThrow("destnumber"));
                    callLog.transNumber = cur.getString(cur.getColumnIndexOrThrow("transnumber"));
                    callLog.callStart = cur.getLong(cur.getColumnIndexOrThrow("started"));
                    callLog.released = cur.getLong(cur.getColumnIndexOrThrow("released"));

                    callLog.direction = callDirectionFromString(cur.getString(cur.getColumnIndexOrThrow("direction")));
                    callLog.state = cur.getString(cur.getColumnIndexOrThrow("state"));
                    callLog.queueId = cur.getString(cur.getColumnIndexOrThrow("queueid"));
                    callLog.releaseCause = cur.getString(cur.getColumnIndexOrThrow("releasecause"));

                    // The seen flag is stored as an integer, and any value above 0 counts as seen.
                    callLog.markAsSeen(cur.getInt(cur.getColumnIndexOrThrow("seen")) > 0);

                    result.add(callLog);

                    // go to next call log
                }
                while (cur.moveToNext());
            }

            // Close only inside the null check, since a null cursor means the query returned
            // nothing to release; the empty result is still published.
            cur.close();
        }

        // build the grouping for all calldirs
        result.sort();
        result.buildGroupedCallLogs(false);

        // store this
        Data.setCallLogsAcd(result);

        ClientLog.v(LOG_TAG, "readCallLogsAcd done");
    }

    /**
     * This writes the current items in the CallLogs to the database.
     * All other items will be overwritten.
     * Also this does NOT send any seen updates to the server.
     */
    public void write()
    {
        ClientLog.d(LOG_TAG, "write size=" + size());

        // put all items to an array of contentValues
        ListIterator<CallLog> li = getIterator();
        List<ContentValues> list = new ArrayList<ContentValues>();
        while (li.hasNext())
        {
            CallLog c = li.next();
            if (c instanceof CallLogAcd)
                list.add(((CallLogAcd)c).getContentValues());
        }

        ContentValues[] values = new ContentValues[list.size()];
        int i = 0;
        for (ContentValues c : list)
        {
            values[i] = c;
            i += 1;
        }

        // clear before adding
        Data.getContentResolver().delete(MainContentProvider.sCallLogsAcdContentUri, null, null);
        int cnt = Data.getContentResolver().bulkInsert(MainContentProvider.sCallLogsAcdContentUri, values);
        ClientLog.d(LOG_TAG, "writeCallLogsAcd inserted=" + cnt);
    }
}
