/*
 * Groups call log entries under one contact and derives the group's seen state and description
 * from them. Entries are kept in insertion order, and the first entry alone decides the
 * description text. Marking as seen or as deleted applies to every entry and is then reported to
 * Data.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.commmuni5.R;

public class GroupedCallLog {
    public Contact contact;
    public ArrayList<CallLog> callLogList = new ArrayList<>();

    void addCallLog(CallLog callLog) {
        callLogList.add(callLog);
    }

    public CallLog getFirstCallLog() {
        if (callLogList.size() > 0)
            return callLogList.get(0);
        else
            return null;
    }

    boolean containsCallLog(String callLogId) {
        for (CallLog callLog : callLogList) {
            if (callLog.callLogId.equals(callLogId))
                return true;
        }
        return false;
    }

    public boolean isGrouped() {
        return size() > 1;
    }

    public boolean isSeen() {
        for (CallLog callLog : callLogList) {
            // Order matters here. A seen UMS message on an entry makes the group seen at once,
            // even if a later entry is unseen. Otherwise the first unseen entry makes the group
            // unseen, and an empty group counts as seen.
            if (callLog.getUmsMessage() != null && callLog.getUmsMessage().isSeen()) {
                return true;
            }
            if (!callLog.isSeen()) {
                return false;
            }
        }
        return true;
    }

    public List<CallLog> getList() {
        return callLogList;
    }

    /**
     * Returns only the entries it changed, yet Data.onCallLogsSeenChanged fires even when that
     * list is empty.
     */
    public List<CallLog> markAsSeenWithNotify() {
        List<CallLog> notify_list = new ArrayList<>();
        for (CallLog callLog : callLogList) {
            if (!callLog.isSeen()) {
                callLog.markAsSeen();
                notify_list.add(callLog);
            }
        }
        Data.onCallLogsSeenChanged();
        return notify_list;
    }

    public void markAsDeleted() {
        for (CallLog callLog : callLogList) {
            callLog.markAsDeleted();
        }
        Data.onCallLogsChanged();
    }

    public int size() {
        return callLogList.size();
    }

    public int getDescriptionId() {
        // Checks voicemail, fax, missed, incoming and outgoing in that order, using plural texts
        // for groups of more than one. An empty group, or a first entry that matches none of
        // these, gives the unknown text.
        CallLog firstCallLog = getFirstCallLog();
        if (firstCallLog != null) {
            if (firstCallLog.isVoicemail()) {
                return R.string.calllog_voicemail;
            } else if (firstCallLog.isFax()) {
                return R.string.calllog_incoming_fax;
            } else if (firstCallLog.isMissed()) {
                if (size() > 1) {
                    return R.string.calllog_missed_calls;
                } else {
                    return R.string.calllog_detail_missed_call;
                }
            } else if (firstCallLog.isIncoming()) {
                if (size() > 1) {
                    return R.string.calllog_incoming_calls;
                } else {
                    return R.string.calllog_detail_incoming_call;
                }
            } else if (firstCallLog.isOutgoing()) {
                if (size() > 1) {
                    return R.string.calllog_outgoing_calls;
                } else {
                    return R.string.calllog_detail_outgoing_call;
                }
            }
        }

        return R.string.calllog_unknown;
    }
}
