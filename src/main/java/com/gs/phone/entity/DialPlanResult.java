package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * InputManage DialPlanResult encapsulation
 * 
 * define the response information from input manager's patternString
 */
public class DialPlanResult implements Parcelable {
	/**
	 * Enter input are not do dial rule
	 */
	public static final int STATE_DP_NOT_DO_DIAL_PLAN = 3;

	/**
	 * Input matching result is full matching, and there are more rules
	 */
	public static final int STATE_DP_ENTER_MORE_MATCH = 1;

	/**
	 * Input matching result is partial matching
	 */
	public static final int STATE_DP_PARTIAL_MATCH = 0;

	/**
	 * Input matching result is full matching, and don't have rules
	 */
	public static final int STATE_DP_PM_SUCCESS_MATCH = 2;

	/**
	 * Input matching error
	 */
	public static final int STATE_DP_MATCH_ERROR = -1;
    /**
     * Set timeout call function disabled
     */
    public static final int TIMEOUT_CALL_DISABLE = 0;
    /**
     * Set timeout call function enabled
     */
    public static final int TIMEOUT_CALL_ENABLE = 1;
    /**
     * Replaced input information
     */
	private String dtmfReplaced;

	/** Save the key information */
	private int key;

	/** Matching status */
	private int state;

	/**
	 * Whether to enable timeout call function.
	 * TIMEOUT_CALL_DISABLE:timeout call function disabled.
	 * TIMEOUT_CALL_ENABLE:timeout call function enabled.
	 */
	private int timeoutCallFlag;

	/**
	 * Constructor
	 *
	 * @param key
	 *            The key code
	 * @param dtmfReplaced
	 *            The replaced input information
	 */
	public DialPlanResult(int key, String dtmfReplaced) {
		// state and timeoutCallFlag are left at 0 here, which is STATE_DP_PARTIAL_MATCH and
		// TIMEOUT_CALL_DISABLE.
		this.key = key;
		this.dtmfReplaced = dtmfReplaced;
	}

	/**
	 * Set replaced input information
	 *
	 * @param dtmfReplaced
	 *            The replaced input information
	 */
	public void setDtmfReplaced(String dtmfReplaced) {
		this.dtmfReplaced = dtmfReplaced;
	}

	/**
	 * Get replaced input information
	 *
	 * @return replaced input information
	 */
	public String getDtmfReplaced() {
		return dtmfReplaced;
	}

	/**
	 * Set matching status
	 *
	 * @param state
	 *            matching status
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Get matching status
	 *
	 * @return matching status
	 */
	public int getState() {
		return state;
	}

	/**
	 * Set the key code
	 *
	 * @param key
	 *            The key code
	 */
	public void setKey(int key) {
		this.key = key;
	}

	/**
	 * Get the key code
	 *
	 * @return The key code
	 */
	public int getKey() {
		return key;
	}

	/**
	 * Set Whether to enable timeout call function.
     * TIMEOUT_CALL_DISABLE:timeout call function disabled.
     * TIMEOUT_CALL_ENABLE:timeout call function enabled.
	 *
	 * @param timeoutCallFlag timeout call flag
	 */
	public void setTimeoutCallFlag(int timeoutCallFlag) {
		this.timeoutCallFlag = timeoutCallFlag;
	}

	/**
     * Get timeout call flag.
     *
     * @return timeout call flag
     */
	public int getTimeoutCallFlag() {
		return timeoutCallFlag;
	}

	/**
	 * Parcel parameter constructor, to Parcel information to construct the
	 * DialPlanResult
	 */
	public DialPlanResult(Parcel in) {
		// Fields are read in the same order writeToParcel writes them: string, state, key, flag.
		// Changing one side alone corrupts every field after the change.
		dtmfReplaced = in.readString();
		state = in.readInt();
		key = in.readInt();
		timeoutCallFlag = in.readInt();
	}

	/**
	 * Writes the member variables to the parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor. A null dtmfReplaced is written and
		// read back as null.
		dest.writeString(dtmfReplaced);
		dest.writeInt(state);
		dest.writeInt(key);
		dest.writeInt(timeoutCallFlag);
	}

	/**
	 * CREATOR, creates DialPlanResult instances from a parcel
	 */
	public static final Parcelable.Creator<DialPlanResult> CREATOR = new Creator<DialPlanResult>() {

		@Override
		public DialPlanResult[] newArray(int size) {
			return new DialPlanResult[size];
		}

		@Override
		public DialPlanResult createFromParcel(Parcel in) {
			// This rebuilds the object through the Parcel constructor. It does not go through the
			// key and text constructor, so no defaults are applied.
			return new DialPlanResult(in);
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "DialPlanResult [dtmfReplaced=" + dtmfReplaced + ", state=" + state + ", key=" + key +
                ", mTimeoutCallFlag=" + timeoutCallFlag + "]";
	}
}
