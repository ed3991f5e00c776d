/*
 * Holds one queue entry for the current agent: backend ids, display data, agent role, login state
 * and the device the entry is bound to. Several getters report filtered values rather than the
 * stored fields: getAgentState, getAgentStateAsString and isLoggedIn report a logged-out agent
 * when the entry is not for this device, isSelected reports false when the state cannot be
 * changed, and isMaster also holds for a supervisor. Role and state strings are parsed and printed
 * with exact upper-case names, falling back to AGENT and UNKNOWN.
 */
package quatezo.android.datamodel;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;

public class CallQueue
{
    final private static String LOG_TAG = "CallQueue";

    public enum AgentRole
    {
        AGENT, SUPERVISOR;
    };

    public enum AgentState
    {
        UNKNOWN, LOGGED_IN, LOGGED_OUT;

    }

    // the objectid for the backend
    private int mId;
    private String mUserId;
    private String mCallCenterId;
    private String mName;
    private String mQueueId;
    private String mDescription;
    private AgentState mAgentState;
    private AgentRole mAgentRole;
    /**
     * Raw selection flag; callers see it only through isSelected, which hides it while
     * mCanChangeState is false.
     */
    private boolean mSelected;
    private boolean mAllDevices;
    private boolean mCanChangeState;
    private boolean mIsMaster;
    /**
     * SIP URI of the bound device, consulted only when mAllDevices is false.
     */
    private String mDevice;

    /**
     * A new entry is a logged-out, unselected agent for all devices whose state may be changed, so
     * it counts as for this device until setAllDevices(false) is called.
     */
    public CallQueue(String queueID, String name)
    {
        mQueueId = queueID;
        mName = name;
        mId = 0;
        mUserId = "";
        mCallCenterId = "";
        mDescription = "";
        mAgentState = AgentState.LOGGED_OUT;
        mAgentRole = AgentRole.AGENT;
        mSelected = false;
        mAllDevices = true;
        mCanChangeState = true;
        mIsMaster = false;
        mDevice = "";
    }

    /**
     * Returns the object id for the backend of the queue.
     */
    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    /**
     * This is the name that will be displayed
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Returns the queueID
     */
    public String getQueueId()
    {
        return mQueueId;
    }

    /**
     * Sets the userId of this queue entry
     */
    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    /**
     * Returns true, when the agent is master agent or supervisor for this queue.
     */
    public boolean isMaster()
    {
        // A supervisor counts as master even when mIsMaster is false.
        if (mIsMaster || mAgentRole == AgentRole.SUPERVISOR)
            return true;

        return false;
    }

    /**
     * The queue Name
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Master agent for this queue
     */
    public void setIsMaster(boolean isMaster)
    {
        mIsMaster = isMaster;
    }

    /**
     * Sets, whether the agent is selected for this queue
     */
    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    /**
     * True, when the queue entry is used for all devices
     */
    public void setAllDevices(boolean allDevices)
    {
        mAllDevices = allDevices;
    }

    public boolean isAllDevices()
    {
        return mAllDevices;
    }

    /**
     * sets the sipuri for the device
     */
    public void setDevice(String device)
    {
        mDevice = device;
    }

    /**
     * Returns true, when the queue entry is for my own device
     */
    public boolean isForMyDevice()
    {
        // An entry for all devices skips the device lookup. Otherwise the SIP URI must match a
        // known device, and that device must fit the current hardware: a tablet device on a
        // tablet, a mobile device elsewhere. An unknown URI gives false.
        if (mAllDevices)
            return true;

        Device d = Data.getDevices().getBySipUri(mDevice);
        if (d != null)
        {
            if (AppUtility.isTablet())
                return d.isTabletDevice();
            else
                return d.isMobileDevice();
        }

        return false;
    }

    /**
     * returns the sipuri of the device
     */
    public String getDevice()
    {
        return mDevice;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    /**
     * sets the call center id of this entry
     */
    public void setCallCenterId(String id)
    {
        mCallCenterId = id;
    }

    public String getCallCenterId()
    {
        return mCallCenterId;
    }

    public boolean isSelected()
    {
        // The stored flag is masked rather than cleared, so it shows again once
        // setCanChangeState(true) is called.
        if (canChangeState())
            return mSelected;
        else
            return false;

    }

    public AgentState getAgentState()
    {
        // The stored state is left as it is; an entry bound to another device only reports
        // LOGGED_OUT while isForMyDevice is false.
        if (!isForMyDevice())
            return AgentState.LOGGED_OUT;

        return mAgentState;
    }

    public String getAgentStateAsString()
    {
        // Mirrors getAgentState as text; the default branch only logs and reports UNKNOWN.
        if (!isForMyDevice())
            return "LOGGED_OUT";

        switch (mAgentState)
        {
            case UNKNOWN:
                return "UNKNOWN";
            case LOGGED_IN:
                return "LOGGED_IN";
            case LOGGED_OUT:
                return "LOGGED_OUT";
            default:
                ClientLog.e(LOG_TAG, "getAgentStateAsString: unknown type " + mAgentState);
                return "UNKNOWN";
        }
    }

    public boolean canChangeState()
    {
        return mCanChangeState;
    }

    public void setCanChangeState(boolean canChangeState)
    {
        mCanChangeState = canChangeState;
    }

    public AgentRole getAgentRole()
    {
        return mAgentRole;
    }

    public String getAgentRoleAsString()
    {
        switch (mAgentRole)
        {
            case SUPERVISOR:
                return "SUPERVISOR";
            case AGENT:
                return "AGENT";
            default:
                ClientLog.e(LOG_TAG, "getAgentRoleAsString: unknown role " + mAgentRole);
                return "AGENT";
        }
    }

    public boolean isLoggedIn()
    {
        // Both conditions must hold, so a LOGGED_IN state on another device's entry still gives
        // false.
        return isForMyDevice() && (mAgentState == AgentState.LOGGED_IN);
    }

    public void setAgentState(AgentState state)
    {
        mAgentState = state;
    }

    /**
     * Parsed by getAgentStateFromString, so an unrecognized string stores UNKNOWN.
     */
    public void setAgentState(String state)
    {
        mAgentState = getAgentStateFromString(state);
    }

    public void setAgentRole(AgentRole role)
    {
        mAgentRole = role;
    }

    public void setAgentRole(String role)
    {
        mAgentRole = getAgentRoleFromString(role);
    }

    /**
     * Matching is exact and case-sensitive, and role must not be null because equals is called on
     * it. For example, "supervisor" matches neither name, is logged as an error and becomes AGENT.
     */
    public static AgentRole getAgentRoleFromString(String role)
    {
        if (role.equals("SUPERVISOR"))
            return AgentRole.SUPERVISOR;

        if (role.equals("AGENT"))
            return AgentRole.AGENT;

        ClientLog.e(LOG_TAG, "unknown agent role " + role);
        return AgentRole.AGENT;
    }

    /**
     * Same exact matching as for roles, but an unrecognized value such as "logged_in" becomes
     * UNKNOWN without any log entry.
     */
    public static AgentState getAgentStateFromString(String value)
    {
        if (value.equals("UNKNOWN"))
            return AgentState.UNKNOWN;

        if (value.equals("LOGGED_IN"))
            return AgentState.LOGGED_IN;

        if (value.equals("LOGGED_OUT"))
            return AgentState.LOGGED_OUT;

        return AgentState.UNKNOWN;
    }
}
