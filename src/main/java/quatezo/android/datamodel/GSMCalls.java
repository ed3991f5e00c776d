/*
 * Tracks mobile calls reported by the server, together with their transfer status. merge
 * reconciles the list with a server response: it adds new mobile calls, updates known ones and
 * deletes those the response does not confirm as mobile. add, delete, clear, merge and
 * Call.setStatus report changes through Data.onGSMCallsChanged. Lookups scan the synchronized list
 * for a call id, a position or a status.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.service.ResponseDataList;

public class GSMCalls {
    private static final String LOG_TAG = GSMCalls.class.getSimpleName();

    private final List<Call> mCallList = Collections.synchronizedList(new ArrayList<Call>());

    public void merge(ResponseDataList callsData) {
        // Starts with every known call id. Ids confirmed by a mobile entry in the response are
        // removed, and the ones left are deleted after the loop.
        HashSet<String> cleanupCallIds = new HashSet<>();
        synchronized (mCallList) {
            for (Call call : mCallList) {
                cleanupCallIds.add(call.getCallId());
            }
        }

        for (int i = 0; i < callsData.length(); i++) {
            String dialogId = callsData.getValueAtIndex(i, "dialogId");
            String peerUri = callsData.getValueAtIndex(i, "peerUri");
            // A missing mobile flag counts as false. Non-mobile entries are logged and never
            // added, and a known non-mobile call stays in the cleanup set, so it is deleted below.
            boolean mobile = callsData.getBoolValueAtIndexOrDefault(i, "mobile", false);
            if(!mobile){
                ClientLog.w(LOG_TAG, "ignore call " + peerUri + " (" + dialogId + ")");
            }

            // Reduces a SIP URI to its user part, so sip:1234@host becomes 1234; a plain number
            // passes through unchanged.
            if (peerUri.startsWith("sip:")) {
                peerUri = peerUri.substring(4);
            }
            if (peerUri.contains("@")) {
                peerUri = peerUri.substring(0, peerUri.indexOf("@"));
            }

            Call call = getCallById(dialogId);
            if (call != null) {
                // update call details
                call.setCallId(dialogId);
                call.setNumber(peerUri);
                // call is current -> don't need cleanup
                if(mobile) {
                    cleanupCallIds.remove(dialogId);
                }
            } else {
                // add new a unknown call
                if (mobile) {
                    add(new Call(dialogId, peerUri));
                }
            }
        }

        // clean old calls without updated
        for (String callId : cleanupCallIds) {
            Call call = getCallById(callId);
            if (call != null) {
                delete(call);
            }
        }

        // Notifies when the response had entries or some call was up for deletion, on top of the
        // notifications that add and delete already sent.
        if (callsData.length() > 0 || cleanupCallIds.size() > 0) {
            Data.onGSMCallsChanged();
        }
    }

    public Call getCallById(String id) {
        for (Call call : mCallList) {
            if (call.getCallId().equals(id))
                return call;
        }
        return null;
    }
    public Call getCallByPos(int position) {
        Call callRet = null;
        synchronized (mCallList) {
            try {
                // A position outside the list yields null instead of an exception.
                return mCallList.get(position);
            } catch (IndexOutOfBoundsException e) {
                // let it return null
            }
        }
        return callRet;
    }


    public Call getCallPendingTransfer() {
        // Only TRANSFER_SENT counts, so this returns the first call in list order whose transfer
        // is under way.
        final Set<Call.Status> FILTER_STATUS = new HashSet<>(Arrays.asList(Call.Status.TRANSFER_SENT));
        for (Call call : mCallList) {
            if (FILTER_STATUS.contains(call.getStatus()))
                return call;
        }
        return null;
    }




    public List<Call> getCallListPendingConnect(){
        ArrayList<Call> arrayList = new ArrayList<Call>();
        for(Call call:mCallList){
            if(call.getStatus() == Call.Status.TRANSFER_SENT){
                arrayList.add(call);
            }
        }
        // Returns the calls only when exactly two are in TRANSFER_SENT; with one or three it
        // returns an empty list.
        if (arrayList.size() == 2)
            return arrayList;
        else
            return new ArrayList<Call>();
    }

    public boolean isTransferPossible() {
        // True when at least one call exists and none has a transfer pending.
        if (size() > 0 && getCallPendingTransfer() == null)
            return true;
        else
            return false;
    }

    public void add(Call call) {
        // Replaces any call with the same id by removing the old entry and appending the new one
        // at the end.
        Call item = getCallById(call.getCallId());

        if (item != null) {
            ClientLog.d(LOG_TAG, "add call already in list: id=" + call.getCallId());
            synchronized (mCallList) {
                mCallList.remove(item);
            }
        }

        synchronized (mCallList) {
            mCallList.add(call);
        }

        Data.onGSMCallsChanged();
    }

    public void delete(Call call) {
        synchronized (mCallList) {
            mCallList.remove(call);
        }

        Data.onGSMCallsChanged();
    }

    public void clear() {
        mCallList.clear();

        Data.onGSMCallsChanged();
    }

    public int size() {
        return mCallList.size();
    }

    public static class Call {
        public enum Status {UNKNOWN, TRANSFER_SENT, SUCCESS, FAILED}

        private Status mStatus;
        private String mCallId;
        private String mNumber;

        public Call(String callId, String number){
            this.mCallId = callId;
            this.mNumber = number;
            this.mStatus = Status.UNKNOWN;
        }

        public String getCallId() {
            return mCallId;
        }

        public String getNumber() {return mNumber;}

        public String getNameOrNumber(){
            // Uses the full name of the address-book contact whose number matches, and otherwise
            // the number itself.
            Contact contact = Data.getAddressBook().getContactByNumber(this.mNumber);
            if (contact != null){
                return contact.getFullName();
            }else {
                return this.mNumber;
            }
        }

        private void setCallId(String id) {mCallId = id;}
        public void setNumber(String number) {mNumber = number;}

        /**
         * Every status change notifies Data, even when the new status equals the old one.
         */
        public void setStatus(Status status) {
            mStatus = status;
            Data.onGSMCallsChanged();
        }

        public Status getStatus() {
            return mStatus;
        }

        public int getLocalizedStatusId() {
            int ret;

            switch (mStatus) {
                case TRANSFER_SENT: ret = R.string.transfer_status_initiated; break;
                // The success text depends on whether the server has a GSM call monitor.
                case SUCCESS: ret = ServerInfo.hasGSMCallMonitor() ? R.string.transfer_status_success : R.string.transfer_status_answer_success; break;
                case FAILED: ret = R.string.transfer_status_failure; break;
                default: ret = R.string.transfer_status_unknown;
            }
            return ret;
        }
    }
}
