/*
 * A call-log entry for a queue call, adding state, queue, release and number fields to CallLog. It
 * redefines missed as an incoming call in state ABANDONED or OVERFLOW, ignoring duration. Seen
 * becomes the raw flag or not missed, so only missed calls can appear unseen. Grouping is further
 * limited to entries from the same queue. getContentValues flattens the entry into named column
 * values.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;

import quatezo.android.app.commmuni5.R;

public class CallLogAcd extends CallLog {
    private static final String LOG_TAG = CallLogAcd.class.getSimpleName();

    /**
     * The state field is a String compared against these names as literals; it does not use this
     * enum.
     */
    public static enum State {ABANDONED, ANSWERED, HELD, INITIATED, OFFERED, OVERFLOW, QUEUED, RELEASED, RETRIEVED, TRANSFERRED }

    /**
     * Must be non-null, since isMissed, isOverflow and isTransferred call equals on it.
     */
    public String state;
    public String queueId;
    public String releaseCause;
    public String orgNumber;
    public String destNumber;
    public String transNumber;
    public Long released;

    @Override
    public boolean isMissed() {
        return ((direction == CallDirection.INCOMING) && (state.equals("ABANDONED") ||
                state.equals("OVERFLOW")));
    }

    @Override
    public boolean isSeen() {
        // Reads the raw flag, skipping CallLog's message- and duration-based rules.
        return super.getSeen() || !isMissed();
    }

    public boolean isOverflow() {
        return state.equals("OVERFLOW");
    }

    public boolean isTransferred() {
        return state.equals("TRANSFERRED");
    }

    @Override
    public int getLocalizedDescriptionId() {
        // The overflow check comes first, so an OVERFLOW call, which also counts as missed, shows
        // the overflow text.
        if (isOverflow()) return R.string.calllog_detail_overflow_call;
        if (isTransferred()) return R.string.calllog_detail_transferred_call;
        return super.getLocalizedDescriptionId();
    }

    @Override
    public boolean canBeGrouped(CallLog cmp) {
        // A plain CallLog never groups with this entry. cmp's queueId is dereferenced, so a null
        // queueId there throws.
        if (!(cmp instanceof CallLogAcd)) return false;
        final CallLogAcd cmpac = (CallLogAcd) cmp;

        if (!(cmpac.queueId.equals(this.queueId)))
            return false;
        return super.canBeGrouped(cmp);
    }

    public String getTransferredNumber() {
        return (transNumber == null) ? "" : transNumber;
    }

    /**
     * An id of 0 writes no _id column. seen is stored as 1 or 0 from the derived isSeen value, not
     * the raw flag.
     */
    protected ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (this.id != 0)
            values.put("_id", id);
        values.put("calllogid", callLogId);
        values.put("calltype", getCallTypeString());
        values.put("orgnumber", orgNumber);
        values.put("destnumber", destNumber);
        values.put("transnumber", transNumber);
        values.put("started", callStart);
        values.put("released", released);
        values.put("direction", getDirectionString());
        values.put("state", state);
        values.put("queueid", queueId);
        values.put("releasecause", releaseCause);
        values.put("seen", this.isSeen() ? 1 : 0);
        return values;
    }

}
