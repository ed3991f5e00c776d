/*
 * Holds one contact's presence as mostly string fields that start empty, filled through setters
 * and read through getters. A few setters normalise input: a "none" enhanced activity, an
 * "inactive" call-forward target and a null note all become "". Some getters turn codes into
 * localised text from the app's string resources, and isRedState looks the activity up through
 * Data. setTimestamp and isOutdated mark the object stale 8 s after it was last stamped.
 */
package quatezo.android.contacts;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.RichPresenceState;

public class PresenceInfo {

	String userId = "";
	String modifiedOn = "";
	public String activity = "";
    String validUntil = "";

	// optional
	String note = "";
	String talking = "";
	String registered = "";
	boolean ringing = false;
	String modifiedOnMillis = "";
	String validUntilMillis = "";
	String activityLabel = "";
	String activityIcon = "";
	String cfuTarget = "";
	String enhancedActivity = "";
	boolean isThirdPartyActivity = false;
	/**
	 * Set by setTimestamp; it is 0 until then, so a new object already counts as outdated.
	 */
	private long mTimestamp  = 0;
	String callStatePresence = "";


	/**
	 * Getter
	 */
	public String getUserId() {
		return this.userId;
	}

	public String getModifiedOn() {
		return this.modifiedOn;
	}

	public String getActivity() {
		return this.activity;
	}

    public String getEnhancedActivity() {
        return this.enhancedActivity;
    }

	/**
	 * Only the exact, case-sensitive values PRESENTING and IN_A_CALL are translated, the latter to
	 * the busy label; any other value is returned as stored.
	 */
	public String getEnhancedActivityLocalized()
	{
		if(this.enhancedActivity.equals("PRESENTING"))
			return MobileClientApp.getInstance().getString(R.string.contact_presence_state_presenting);
		else if(this.enhancedActivity.equals("IN_A_CALL"))
			return MobileClientApp.getInstance().getString(R.string.contact_presence_state_busy);
		else
			return this.enhancedActivity;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public String getNote() {
		return note;
	}

	public String getTalking() {
		return talking;
	}

	public boolean isRinging() {
		return ringing;
	}

	/**
	 * True only for "true" in any letter case; "" or "yes" give false.
	 */
	public boolean isTalking() {
		return talking.equalsIgnoreCase("true");
	}

	/**
	 * Red when the activity, or failing that the activity icon, names a RichPresenceState that
	 * reports a red activity; both lookups run only while the activity is non-empty, and an
	 * unknown state (null) counts as not red.
	 */
	public boolean isRedState() {

		// get state from activity
		if (PresenceInfo.this.getActivity().length() > 0) {
			RichPresenceState stateChecker = Data.getRichPresenceState(PresenceInfo.this.getActivity());
			if (stateChecker != null && stateChecker.isRedActivity()) {
				return true;
			}
		}

		// get state from activity icon
		if (PresenceInfo.this.getActivity().length() > 0) {
			RichPresenceState stateChecker2 = Data.getRichPresenceState(PresenceInfo.this.getActivityIcon());
			if (stateChecker2 != null && stateChecker2.isRedActivity()) {
				return true;
			}
		}
		return false;
	}

	public String getRegistered() {
		return registered;
	}

	public String getModifiedOnMillis() {
		return modifiedOnMillis;
	}

	public String getValidUntilMillis() {
		return validUntilMillis;
	}

	public String getActivityLabel() {
		return activityLabel;
	}

	public String getActivityIcon() {
		return activityIcon;
	}

	public String getCFUTarget() {
		return cfuTarget;
	}

	/**
	 * Maps known call-forward targets to localised labels, with synonym pairs such as vm and
	 * voicemail sharing one label; an unknown target is returned unchanged and a cleared one
	 * yields "".
	 */
	public String getCFUTargetDescription() {
		switch (cfuTarget) {
			case "mobile":
				return MobileClientApp.getInstance().getString(R.string.mobile_phone);
			case "mobile_2":
				return MobileClientApp.getInstance().getString(R.string.mobile_phone2);
			case "vm":
			case "voicemail":
				return MobileClientApp.getInstance().getString(R.string.voicemail);
			case "im_vm":
			case "announcement_voicemail":
				return MobileClientApp.getInstance().getString(R.string.contact_presence_announcement_voicemail);
			case "im":
			case "announcement":
				return MobileClientApp.getInstance().getString(R.string.contact_presence_announcement);
			default:
				return cfuTarget;
		}
	}

	public String getCallStatePresence() { return callStatePresence; }

	/**
	 * Setter
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setModifiedOn(String modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}

	public void setEnhancedActivity(String enhancedActivity) {
		// "none" in any letter case clears the value; a null argument throws NullPointerException.
		this.enhancedActivity = (enhancedActivity.equalsIgnoreCase("none")) ? "" : enhancedActivity;
	}

	public void setIsThirdPartyActivity(boolean isThirdPartyActivity) {
		this.isThirdPartyActivity = isThirdPartyActivity;
	}

	public boolean isThirdPartyActivity() {
		return isThirdPartyActivity;
	}

	public void setNote(String note) {
		if (note == null) {
			this.note = "";
		} else {
			this.note = note;
		}
	}

	public void setTalking(String talking) {
		this.talking = talking;
	}

	public void setRinging(boolean ringing) {
		this.ringing = ringing;
	}

	public void setRegistered(String registered) {
		this.registered = registered;
	}

	public void setModifiedOnMillis(String modifiedOnMillis) {
		this.modifiedOnMillis = modifiedOnMillis;
	}

	public void setValidUntilMillis(String validUntilMillis) {
		this.validUntilMillis = validUntilMillis;
	}

	public void setActivityLabel(String activityLabel) {
		this.activityLabel = activityLabel;
	}

	public void setActivityIcon(String activityIcon) {
		this.activityIcon = activityIcon;
	}

	public void setCFUTarget(String cfuTarget) {
		// A null argument throws NullPointerException; "inactive" in any case clears the target,
		// so getCFUTargetDescription returns "".
		if (cfuTarget.equalsIgnoreCase("inactive")) {
			this.cfuTarget = "";
		} else {
			this.cfuTarget = cfuTarget;
		}
	}

	public void setCallStatePresence(String callStatePresence) {
		this.callStatePresence = callStatePresence;
	}

	public void setTimestamp() {
		mTimestamp = System.currentTimeMillis();
	}

	public boolean isOutdated() {
		final long EXPIRE_INTERVAL = 8000; // in msec
		// Example: stamped at 1000 ms, the info becomes outdated once the clock passes 9000 ms; at
		// exactly 9000 it still counts as current.
		return (mTimestamp + EXPIRE_INTERVAL) < System.currentTimeMillis();
	}
}
