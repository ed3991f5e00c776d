/*
 * Holds one call-log entry as public mutable fields and derives what the app shows from them: a
 * party label, a description resource, an icon and a date-plus-duration line. The classification
 * methods build on each other. isMissed and isIncoming split incoming calls by whether the
 * duration is zero, and isSeen, canBeGrouped, getDrawable and getLocalizedDescriptionId are built
 * on those tests. A fax or voicemail entry links to a UMS message by messageId. That message is
 * looked up through Data on every access rather than kept here, so the seen state and the fax page
 * count follow it. The seen and deleted flags change only through the mark methods.
 */
package quatezo.android.datamodel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;

public class CallLog {
    private static final String LOG_TAG = CallLog.class.getSimpleName();

    public enum CallDirection {UNKNOWN, INCOMING, OUTGOING}

    public enum CallType {UNKNOWN, FAX, RECORDING, VOICE, VOICE_MAIL}

    // common properties
    public int id = 0; // SQLite id, _id
    /**
     * isLocal and isTmp test this id for the prefixes "_L_" and "_TMP_". The empty default matches
     * neither.
     */
    public String callLogId = "";
    public CallDirection direction = CallDirection.UNKNOWN;
    public CallType type = CallType.UNKNOWN;
    /**
     * These strings default to "" because several methods call length() or equals on them. Setting
     * one to null makes getCallPartyString, isAnonymous or canBeGrouped throw a
     * NullPointerException.
     */
    public String callPartyNumber = "";
    public String callPartyDialNumber = "";
    public String callPartyName = "";
    public String additionalCallInfo = "";
    /**
     * Unlike the strings above, this may be null. hasUmsMessage treats null and empty the same
     * way.
     */
    public String messageId;
    private boolean seen;
    private boolean deleted = false;
    public boolean ldapLookupDone = false;
    /**
     * The call length in seconds. Zero on an incoming call marks it as missed, and on an outgoing
     * call it is shown as cancelled.
     */
    public int duration;
    /**
     * getFormattedString unboxes this into DateUtils.formatDateTime as epoch milliseconds, so it
     * must be set before that call.
     */
    public Long callStart;
    public int status;
    /**
     * An empty value means the entry is not a meeting.
     */
    public String meetingId = "";

    /**
     * Falls back from the number to the dial number to the name, then to the localized anonymous
     * text. For example, an empty number with dial number "123" gives "123".
     */
    public String getCallPartyString() {
        if (callPartyNumber.length() > 0) return callPartyNumber;
        if (callPartyDialNumber.length() > 0) return callPartyDialNumber;
        if (callPartyName.length() > 0) return callPartyName;
        return MobileClientApp.getInstance().getString(R.string.calllog_anonymous);
    }

    /**
     * Prefers the name. Otherwise it uses the same fallback chain, so a fully anonymous entry
     * yields the localized anonymous text.
     */
    public String getContactName() {
        if (callPartyName.length() > 0) return callPartyName;
        return getCallPartyString();
    }

    /**
     * Both entries must agree on missed state, direction, type and number. Because the types must
     * be equal, a fax or voicemail entry on either side blocks grouping. If this entry is a
     * meeting, cmp must be a meeting with the same id.
     */
    public boolean canBeGrouped(CallLog cmp) {
        return (this.isMissed() == cmp.isMissed()) &&
                (this.direction == cmp.direction) &&
                (this.type == cmp.type) &&
                (!this.isFax()) &&
                (!this.isVoicemail()) &&
                this.callPartyNumber.equals(cmp.callPartyNumber) &&
                (!this.isMeeting() || this.isMeeting() && cmp.isMeeting() && this.meetingId.equals(cmp.meetingId));
    }

    public boolean isAnonymous() {
        return callPartyNumber.length() == 0 &&
                callPartyName.length() == 0 &&
                callPartyDialNumber.length() == 0;
    }

    /**
     * An incoming call with zero duration is missed and not incoming, so exactly one of isMissed
     * and isIncoming holds for any INCOMING entry.
     */
    public boolean isMissed() {
        return direction == CallDirection.INCOMING && duration == 0;
    }

    public boolean isIncoming() {
        return direction == CallDirection.INCOMING && duration != 0;
    }

    public boolean isOutgoing() {
        return direction == CallDirection.OUTGOING;
    }

    public boolean isVoicemail() {
        return type == CallType.VOICE_MAIL;
    }

    public boolean isRecording() {
        return type == CallType.RECORDING;
    }

    public boolean isFax() {
        return type == CallType.FAX;
    }

    public boolean isMeeting(){
        return !meetingId.isEmpty();
    }

    public boolean isLocal() {
        return callLogId.startsWith("_L_");
    }

    public boolean isTmp() {
        return callLogId.startsWith("_TMP_");
    }

    /**
     * Returns true when the flag is set, for outgoing calls, for answered plain calls, when the
     * linked message is seen, or for a fax that has no linked message. A missed call stays unseen
     * until it is marked. getUmsMessage may run the Data lookup up to three times here.
     */
    public boolean isSeen() {
        return seen || isOutgoing() ||
                (isIncoming() && !isVoicemail() && !isFax() && duration > 0) ||
                (getUmsMessage() != null && getUmsMessage().isSeen()) ||
                (isFax() && getUmsMessage() == null);
    }

    /**
     * Only this variant notifies Data. The other mark methods change the flag silently.
     */
    public void markAsSeenWithNotify() {
        seen = true;
        Data.onCallLogsSeenChanged();
    }

    /**
     * Returns the raw flag without the derived rules of isSeen. CallLogAcd builds its own isSeen
     * on this.
     */
    protected boolean getSeen()
    {
        return seen;
    }

    public void markAsSeen() {
        seen = true;
    }

    public void markAsSeen(boolean val) {
        seen = val;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void markAsDeleted() {
        deleted = true;
    }

    /**
     * Each branch returns the enum constant's name. The default is reached only by a constant that
     * is not listed here.
     */
    public String getCallTypeString() {
        switch (type) {
            case FAX:
                return "FAX";
            case RECORDING:
                return "RECORDING";
            case UNKNOWN:
                return "UNKNOWN";
            case VOICE:
                return "VOICE";
            case VOICE_MAIL:
                return "VOICE_MAIL";
            default:
                ClientLog.e(LOG_TAG, "getCallTypeString: unknown type=" + type);
                return "UNKNOWN";
        }
    }

    /**
     * RECORDING and VOICE share the call texts. UNKNOWN falls to the default, which logs an error.
     */
    public int getLocalizedDescriptionId() {
        switch (type) {
            case FAX:
                return R.string.home_tab_fax;
            case RECORDING:
            case VOICE:
                if (isMissed()) return R.string.calllog_detail_missed_call;
                return isOutgoing() ? R.string.calllog_detail_outgoing_call : R.string.calllog_detail_incoming_call;
            case VOICE_MAIL:
                return R.string.voicemail;
            default:
                ClientLog.e(LOG_TAG, "getLocalizedDescriptionId: unknown type=" + type);
                return R.string.calllog_unknown;
        }
    }

    public String getDirectionString() {
        switch (direction) {
            case INCOMING:
                return "INCOMING";
            case OUTGOING:
                return "OUTGOING";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                ClientLog.e(LOG_TAG, "getDirectionString: unknown direction=" + direction);
                return "UNKNOWN";
        }
    }

    /**
     * Returns the appropriate Drawable to display the callLog
     */
    public Drawable getDrawable() {
        // Fax and voicemail get their own icons. Any other type falls through to the
        // direction-based icon below.
        Drawable retValue = null;
        Context context = MobileClientApp.getInstance();

        // Custom Drawable
        if (type == CallType.FAX) {
            // Fax
            retValue = context.getResources().getDrawable(R.drawable.fax);
            // mutate() gives this drawable its own state, so the grey tint applied to a fax
            // without a linked message does not spread to other uses of the same resource.
            if(!this.hasUmsMessage()) {
                retValue.mutate().setColorFilter(context.getResources().getColor(R.color.darker_grey), PorterDuff.Mode.SRC_IN);
            }
        } else if (type == CallType.VOICE_MAIL) {
            retValue = context.getResources().getDrawable(R.drawable.vm);
            if(!this.hasUmsMessage()) {
                retValue.mutate().setColorFilter(context.getResources().getColor(R.color.darker_grey), PorterDuff.Mode.SRC_IN);
            }
        }

        // Android Drawable
        if (retValue != null)
            return retValue;

        // An incoming call with zero duration shows the missed icon. This repeats the rule from
        // isMissed inline, so CallLogAcd's override of isMissed does not change the icon.
        int resId = R.drawable.sym_call_unknown;
        if (direction == CallDirection.INCOMING) {
            if (duration == 0)
                resId = R.drawable.sym_call_missed;
            else
                resId = R.drawable.sym_call_incoming;
        } else if (direction == CallDirection.OUTGOING)
            resId = R.drawable.sym_call_outgoing;

        return context.getResources().getDrawable(resId);
    }

    public String getFormattedString(Context context) {
        String formattedString;
        formattedString = DateUtils.formatDateTime(context, this.callStart, DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_MONTH);

        // This local variable shadows the field; this.duration below reads the field. For example,
        // 75 seconds gives "1:15 min" and 3725 seconds gives "1:02:05 h".
        String duration = "";
        if (isFax()) {
            int pages = 0;
            if (getUmsMessage() != null)
            {
                pages = getUmsMessage().getPages();
            }
            // One page uses the singular text and any other nonzero count uses the plural. Zero
            // pages, including the case where no message is linked, shows "PDF".
            if (pages == 1) {
                duration += String.format("1 %s", MobileClientApp.getInstance().getString(R.string.fax_page));
            } else if (pages != 0) {
                duration += String.format("%d %s", pages, MobileClientApp.getInstance().getString(R.string.fax_pages));
            } else {
                duration += "PDF";
            }
        } else {
            // A zero-duration incoming call adds no duration text, so only the date remains unless
            // there is additional info.
            if (this.duration == 0) {
                if (isOutgoing())
                    duration += context.getString(R.string.calllog_call_cancelled);
            } else if (this.duration < 60) {
                duration += this.duration + " sec";
            } else if (this.duration < 3600) {
                duration += String.format("%d:%02d min", this.duration / 60, this.duration % 60);
            } else if (this.duration < 86400) {
                duration += String.format("%d:%02d:%02d h", this.duration / 3600, (this.duration % 3600) / 60, this.duration % 60);
            } else {
                duration += DateUtils.formatElapsedTime(this.duration);
            }
        }

        if (hasAdditionalCallInfo()) {
            String strAdditionalCallInfo = getAdditionalCallInfoLanguageString();
            if (!strAdditionalCallInfo.isEmpty()) duration += " " + strAdditionalCallInfo;
        }

        // The date is always present. A dash separated by tabs is appended only when there is
        // detail text.
        if (duration.isEmpty())
            return formattedString;
        else
            return formattedString + "\t\t\u2014\t\t" + duration;
    }

    public boolean hasAdditionalCallInfo() {
        return additionalCallInfo.length() > 0;
    }

    /**
     * Matches case-insensitively, but only at an index greater than 0, so a marker at the very
     * start is returned unchanged. For example, "x fwd: 123 " becomes "(Fwd: 123)".
     */
    public String getAdditionalCallInfoLanguageString() {
        int fwdIndex = additionalCallInfo.toLowerCase().indexOf("fwd:");
        if (fwdIndex > 0) {
            return "(Fwd: " + additionalCallInfo.substring(fwdIndex + 4).trim() + ")";
        }

        int cqIndex = additionalCallInfo.toLowerCase().indexOf("cq:");
        if (cqIndex > 0) {
            return "(CQ: " + additionalCallInfo.substring(cqIndex + 3).trim() + ")";
        }
        return additionalCallInfo;
    }

    public String getUmsMessageId() {
        return messageId;
    }

    public boolean hasUmsMessage() {
        return messageId != null && !messageId.isEmpty();
    }

    /**
     * Looks the message up by id in Data on every call. Returns null when no id is set.
     */
    public UmsMessage getUmsMessage() {
        if (hasUmsMessage())
            return Data.getUmsMessages().getByMessageId(messageId);
        return null;
    }
}
