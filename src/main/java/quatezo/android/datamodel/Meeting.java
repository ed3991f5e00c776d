/*
 * Holds one meeting's client-side state: ids, type and plan, the user's role, scheduled and
 * last-used times, dial-in numbers, tokens, PINs, URLs, passphrases and a participant map. Some
 * setters change other fields too: setMeetingId can grant OWNER, and setEndTime rewrites the plan
 * type. getToken picks one of three tokens by role. The display builders combine these fields with
 * the app's localized strings, and getDetailsString adds getTimeDetailsStringLocalized only when a
 * start time is set.
 */
package quatezo.android.datamodel;

import java.util.Collection;
import java.util.HashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.util.Utilities;

public class Meeting
{
	private static final String LOG_TAG = Meeting.class.getSimpleName();

	private boolean mHasVideo;

	private boolean mHasScreensharing;

    private boolean mVideoMode;

	private boolean mIsPinned;

	private boolean mIsActive;

	/**
	 * isAdmin counts both OWNER and ADMIN as admin, while isOwner accepts OWNER alone.
	 */
	public enum MemberRole { OWNER, ADMIN, USER}

	public enum MeetingType {TEAM, ADHOC, MYROOM};

	public enum PlanType {SCHEDULED, RECURRING, PERMANENT}

	/**
	 * Local database id, separate from the server-side mMeetingId; stays 0 until setId is called.
	 */
	private int					mId = 0;
	private String				mMeetingId = ""; 	// MDS meetingId
	private String				mName = "";
	private MeetingType			mType = MeetingType.TEAM;
	private PlanType			mPlanType = PlanType.PERMANENT;
	/**
	 * No default, so it is null until a setter runs; with null, isAdmin and isOwner return false
	 * and getToken falls through to the user token.
	 */
	private MemberRole			mMemberRole;
	/**
	 * Keyed by user id, so at most one participant per id is kept.
	 */
	private HashMap<String, Participant> mParticipants = new HashMap<String, Participant>();

	private long		mStartTimestamp = 0L; // Scheduled [ms]
	private long		mEndTimestamp = 0L;   // Scheduled [ms]
	private long		mLastUsageTimestamp = 0L;  // Last usage in this client [ms]

	private String 		mUserToken = ""; 	// token with member or lower access level
	private String 		mAdminToken = "";	// token with admin or owner access level
	private String 		mOwnToken = "";
	private String		mInternalNumber = "";
	private String		mExternalNumber = "";
	/**
	 * These four start as null, unlike the empty-string defaults around them.
	 */
	private String		mUserPIN;
	private String		mAdminPIN;
	private String		mUserUrl;
	private String		mAdminUrl;
	private String		mUserPassphrase = "";
	private String		mAdminPassphrase = "";
	private String 		mUniqueName = "";

	// ---- Functions -------------------------------------------------------------------------------------------------

	/**
	 * Constructor
	 */
	public Meeting()
	{
	}

	/**
	 * addParticipant
	 *
	 * @param participant Participant
	 */
	public void addParticipant(Participant participant)
	{
		// Adding a participant whose user id is already present replaces the earlier entry.
		mParticipants.put(participant.getUserId(), participant);
	}

	/**
	 * removeAllParticipants
	 */
	public void removeAllParticipants()
	{
		mParticipants.clear();
	}

	/**
	 * removeParticipant
	 *
	 * @param userId the [MDS] userId
	 * @return true if removed, false if it does not exist
	 */
	public boolean removeParticipant(String userId)
	{
		// Reports whether the id was present, so callers can tell a real removal from a no-op.
		boolean ret = false;
		if(mParticipants.containsKey(userId))
		{
			mParticipants.remove(userId);
			ret = true;
		}
		return ret;
	}

	/**
	 * getId
	 *
	 * @return the (local) database Id
	 */
	public int getId()
	{
		return mId;
	}

	/**
	 * getMeetingId
	 *
	 * @return the MDS's meetingId
	 */
	public String getMeetingId()
	{
		return mMeetingId;
	}

	public String getName()
	{
    	// An empty stored name is left as is; only the returned value falls back to the app's
    	// localized generic meeting label.
    	return mName.isEmpty() ?
    			MobileClientApp.getInstance().getString(R.string.meeting) : mName;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public void setMeetingId(String meetingId)
	{
		mMeetingId = meetingId;

		// Only raises the role to OWNER for the ad hoc meeting id and never lowers it, so a later
		// setMemberRole call overrides it.
		if(meetingId.equals(UserInfo.getAdhocMeetingId()))
		{
			mMemberRole = MemberRole.OWNER;
		}
	}

	public void setName(String name)
	{
		mName = name;
	}

    public boolean getVideoMode()
    {
        return mVideoMode;
    }

    public void setVideoMode(boolean videoMode)
    {
        mVideoMode = videoMode;
    }

	public void setType(String type)
	{
		// Enum valueOf needs an exact constant name: other text throws IllegalArgumentException,
		// and null throws NullPointerException.
		mType = MeetingType.valueOf(type);
	}

    public String getMeetingTypeString()
    {
        // Starts as TEAM so the result is never null; the default branch only logs and keeps that
        // value.
        String type = "TEAM";
        switch(mType)
        {
		case TEAM:
            type = "TEAM";
            break;
		case ADHOC:
            type = "ADHOC";
            break;
		case MYROOM:
			type = "MYROOM";
			break;
		default:
            ClientLog.e(LOG_TAG, "getMeetingTypeString: unknown type=" + mType);
            break;
        }
        return type;
    }

	public void setPlanType(String type)
	{
		mPlanType = PlanType.valueOf(type);
	}

	public String getPlanTypeString()
	{
		// Starts as PERMANENT so the result is never null; the default branch only logs.
		String type = "PERMANENT";
		switch(mPlanType)
		{
		case PERMANENT:
			type = "PERMANENT";
			break;
		case SCHEDULED:
			type = "SCHEDULED";
			break;
        case RECURRING:
            type = "RECURRING";
            break;
		default:
			ClientLog.e(LOG_TAG, "getPlanTypeString: unknown type=" + mPlanType);
			break;
		}
		return type;
	}

	public boolean isPinned()
	{
		return mIsPinned;
	}

	public void setPinned(boolean pinned)
	{
		this.mIsPinned = pinned;
	}

	public boolean isScheduled()
	{
		// RECURRING also counts as scheduled.
		return mPlanType == PlanType.SCHEDULED || mPlanType == PlanType.RECURRING;
	}

	public boolean isAdmin()
	{
		return mMemberRole == MemberRole.OWNER || mMemberRole == MemberRole.ADMIN;
	}

    public boolean isOwner()
    {
        return mMemberRole == MemberRole.OWNER;
    }

    /**
     * Start time in ms
     */
    public long getStartTime()
	{
		return mStartTimestamp;
	}

    public void setStartTime(long startTime)
    {
        mStartTimestamp = startTime;
    }

    public long getEndTime()
    {
        return mEndTimestamp;
    }

    public void setEndTime(long endTime)
    {
        mEndTimestamp = endTime;
        // Overwrites any plan type set before, including RECURRING: a positive end time gives
        // SCHEDULED, zero or a negative value gives PERMANENT.
        if(endTime > 0)
        {
            mPlanType = PlanType.SCHEDULED;
        }
        else
        {
            mPlanType = PlanType.PERMANENT;
        }
    }

    public void setLastUsage(String sTime)
    {
        // An empty string keeps the previous timestamp; anything else is parsed as an ISO 8601
        // date into milliseconds.
        if(!sTime.equals(""))
        {
            mLastUsageTimestamp = Utilities.getDateFromISO8601String(sTime).getTime();
        }
    }

    public void setLastUsageTimestamp(long lastUsageTimeStamp)
    {
        mLastUsageTimestamp = lastUsageTimeStamp;
    }

	public void setMemberRole(String memberRole)
	{
		// Case-insensitive; any value other than owner or admin, including unknown text, maps to
		// USER.
		if(memberRole.equalsIgnoreCase("owner"))
		{
			mMemberRole = MemberRole.OWNER;
		}
		else if(memberRole.equalsIgnoreCase("admin"))
		{
			mMemberRole = MemberRole.ADMIN;
		}
		else
		{
			mMemberRole = MemberRole.USER;
		}
	}

	public void setMemberRole(MemberRole memberRole)
	{
		mMemberRole = memberRole;
	}

	public MemberRole getMemberrole()
	{
		return mMemberRole;
	}

	public String getInternalNumber()
	{
		return mInternalNumber;
	}

	public void setInternalNumber(String internalNumber)
	{
		mInternalNumber = internalNumber;
	}

	public String getExternalNumber()
	{
		return mExternalNumber;
	}

	public void setExternalNumber(String externalNumber)
	{
		mExternalNumber = externalNumber;
	}

	public String getOwnToken()
	{
		return mOwnToken;
	}

	public void setOwnToken(String ownToken)
	{
		mOwnToken = ownToken;
	}

	public String getUserToken()
	{
		return mUserToken;
	}

	public void setUserToken(String userToken)
	{
		this.mUserToken = userToken;
	}

	public String getUserPIN()
	{
		return mUserPIN;
	}

	public void setUserPIN(String userPIN)
	{
		this.mUserPIN = userPIN;
	}

	public String getUserUrl()
	{
		return mUserUrl;
	}

	public void setUserUrl(String userUrl)
	{
		mUserUrl = userUrl;
	}

	public String getUserPassphrase()
	{
		return mUserPassphrase;
	}

	public void setUserPassphrase(String userPassphrase)
	{
		mUserPassphrase = userPassphrase;
	}

	public void setUniqueName(String uniqueName)
	{
		mUniqueName = uniqueName;
	}

	public String getUniqueName()
	{
		return mUniqueName;
	}

	public String getUniqueUrl()
	{
		// A configured web-meet URI takes precedence over the meeting's user URL.
		String url = ServerInfo.getWebMeetUri();
		if(url.isEmpty())
		{
			// Use url from server without query part
			url = getUserUrl();
			int pos = url.indexOf("?");
			// The check is pos > 0, so a '?' at index 0 leaves the URL uncut.
			if (pos > 0)
			{
				url = url.substring(0, pos);
			}
		}
		// Example: user URL "host/room?k=1" with unique name "abc" is cut to "host/room", gets a
		// slash, and gives "host/room/abc".
		if(!url.endsWith("/"))
		{
			url = url + "/";
		}
		url = url + mUniqueName;
		ClientLog.d(LOG_TAG, "unique url=" + url);
		return url;
	}

	public String getAdminToken()
	{
		return mAdminToken;
	}

	public void setAdminToken(String adminToken)
	{
		mAdminToken = adminToken;
	}

	public String getAdminPIN()
	{
		return mAdminPIN;
	}

	public void setAdminPIN(String adminPIN)
	{
		mAdminPIN = adminPIN;
	}

	public String getAdminUrl()
	{
		return mAdminUrl;
	}

	public void setAdminUrl(String adminUrl)
	{
		mAdminUrl = adminUrl;
	}

	public String getAdminPassphrase()
	{
		return mAdminPassphrase;
	}

	public void setAdminPassphrase(String adminPassphraasse)
	{
		mAdminPassphrase = adminPassphraasse;
	}

	public void setIsActive(boolean isActive)
	{
		mIsActive = isActive;
	}

	public boolean isActive()
	{
		return mIsActive;
	}

	public boolean isScheduledNow()
	{
		boolean active = false;
		// Needs both times set; the window is strict, so the exact start or end millisecond does
		// not count.
		if(mEndTimestamp != 0 && mStartTimestamp != 0)
		{
			// Scheduled meeting
			long now = System.currentTimeMillis();
			if(now > mStartTimestamp && now < mEndTimestamp)
			{
				active = true;
			}
		}
		return active;
	}

	public String getToken()
	{
		// Priority: a non-empty own token always wins, then the admin token for OWNER or ADMIN,
		// else the user token.
		if(!mOwnToken.isEmpty())
		{
			return mOwnToken;
		}
		else if(mMemberRole == MemberRole.OWNER || mMemberRole == MemberRole.ADMIN)
		{
			return mAdminToken;
		}
		return mUserToken;
	}

	public long getLastUsageTimestamp()
	{
		return mLastUsageTimestamp;
	}

	public Collection<Participant> getParticipants()
	{
		// A view of the map's values, not a copy, in no defined order.
		return mParticipants.values();
	}

	public String getParticipantsString()
	{
		String str = "";
		// Zero participants gives "-", more than two gives a count with a label, and one or two
		// gives their names joined by ", ".
		if(mParticipants.size() == 0)
		{
			str = "-";
		}
		else if(mParticipants.size() > 2)
		{
			// Show number of attendees
        	str = mParticipants.size() + " " + MobileClientApp.getInstance().getString(R.string.meeting_participants);
        }
        else
        {
        	// Show names of persons
        	for(Participant p: mParticipants.values())
        	{
        		if(!str.isEmpty())
        		{
        			str += ", ";
        		}
        		str += p.getName();
        	}
        }

		return str;
	}

	public String getDetailsString()
	{
		// Details (type / plan type / scheduling date)
        String str = getMeetingTypeString() + "/" + getPlanTypeString();
        // Time details are added only when a start time exists, even though
        // getTimeDetailsStringLocalized would prefer last usage.
        if(mStartTimestamp > 0)
        {
        	str += " " + getTimeDetailsStringLocalized();
		}
		return str;
	}

	public String getStatusStringLocalized()
	{
		String str = "";
		// Being active beats any schedule-based status; with no start time and not active, the
		// result is empty.
		if(isActive())
		{
			// Active
			str = Utilities.getString(R.string.meeting_status_active);
		}
		else if(mStartTimestamp > 0)
		{
			long now = System.currentTimeMillis();
			// With no end time set, now < 0 is false, so this branch needs a real end time.
			if(now > mStartTimestamp && now < mEndTimestamp)
			{
				// Scheduled now
				str = Utilities.getString(R.string.meeting_status_scheduled_now);
			}
			else if(now < mStartTimestamp)
			{
				// In a few minutes
				int minToStart = Math.round((mStartTimestamp - now) / 60000L);
				// The long division already drops the remainder, so adding one rounds up: 90 s
				// before start gives 1 then 2 minutes; exactly 15 minutes gives 16 and no text.
				minToStart++; // round upwards
				if(minToStart <= 15)
				{
					str = String.format(Utilities.getString(R.string.meeting_status_starts_in_min), minToStart);
				}
			}
		}

		return str;
	}

	public String getTimeDetailsStringLocalized()
	{
		String str = "";
        // Last usage wins over the start time; the date is followed by a trailing space.
        if(mLastUsageTimestamp > 0)
        {
        	// Last used
			str = Utilities.getString(R.string.meeting_last_used) + " ";
        	str += Utilities.formatDateTime(mLastUsageTimestamp) + " ";
        }
        else if (mStartTimestamp > 0)
        {
			str = "" + Utilities.getShortTimeOrDate(mStartTimestamp);
        	// The duration appears only when the end is after the start.
        	if(mEndTimestamp > mStartTimestamp)
        	{
        		// Show duration
        		long durationMs = mEndTimestamp - mStartTimestamp;
        		String duration = Utilities.formatDuration(durationMs);
        		str += " - " + duration;
        	}
		}
        else
        {
        	// Permanent meeting without last usage info
			str += Utilities.getString(R.string.meeting_no_date_set);
        }

    	// The recurring suffix is added after whichever branch ran above.
    	if(mPlanType == PlanType.RECURRING)
		{
			str += " " + Utilities.getString(R.string.meeting_recurring);
		}

		return str;
	}
}
