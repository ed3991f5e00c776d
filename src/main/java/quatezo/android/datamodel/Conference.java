/*
 * Tracks the live state of one conference call for a Meeting: its session key, a monitor-running
 * flag and a list of ConferenceParticipant entries. Incoming state is merged by updateParticipant,
 * which appends unknown participant ids and copies changed fields onto known ones. removeAllBut
 * drops entries whose id is missing from a full list, and talking state arrives separately through
 * setParticipantTalkingState. Lookups go by participant id, by user id, or by either one through
 * ConferenceParticipant.isSame. Readers get copies of the list, but the participant objects inside
 * are shared.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.ClientLog;

public class Conference
{
    private static final String                 LOG_TAG = Conference.class.getSimpleName();

    /**
     * The meeting is read only by getMeeting and getString; the session key is empty until the
     * second constructor or setSessionKey provides one.
     */
    private Meeting                             mMeeting;
    private String                              mSessionKey;
    private ArrayList<ConferenceParticipant>	mParticipants;
	/**
	 * Set only through setMonitorRunning; nothing in this class acts on it beyond
	 * isMonitorRunning.
	 */
	private boolean                             mMonitorRunning;
	

    public Conference(Meeting meeting)
    {
        mMeeting = meeting;
        mSessionKey = "";
        init();
    }


    public Conference(Meeting meeting, String sessionKey)
    {
        mMeeting = meeting;
        mSessionKey = sessionKey;
        init();
    }


    /**
     * Shared by both constructors, so every conference starts with no participants and the monitor
     * flag off.
     */
    private void init()
    {
        mMonitorRunning = false;
        mParticipants = new ArrayList<>();
    }
    

    public Meeting getMeeting()
    {
        return mMeeting;
    }


    public String getSessionKey()
    {
        return mSessionKey;
    }


    public void setSessionKey(String sessionKey)
    {
        mSessionKey = sessionKey;
    }


	public void setMonitorRunning(boolean running)
	{
		mMonitorRunning = running;
	}


	public boolean isMonitorRunning()
	{
		return mMonitorRunning;
	}


	/**
	 * True as soon as any participant has a raised hand; false for an empty list.
	 */
	public boolean hasRaisedHand()
    {
        for (ConferenceParticipant conferenceParticipant : mParticipants)
        {
            if (conferenceParticipant.isHandRaised())
            {
                return true;
            }
        }
        return false;
    }
	

    /**
     * remove participant
     * @param participant
     */
    public void removeParticipant(ConferenceParticipant participant)
    {
        // Matches by participant id or user id through isSame and removes only the first match;
        // when nothing matches, nothing changes.
        ConferenceParticipant existingParticipant = getParticipant(participant);
        if (existingParticipant != null)
        {
            mParticipants.remove(existingParticipant);
            ClientLog.i(LOG_TAG, "removed participant " + existingParticipant.getParticipantId() + "/" + existingParticipant.getUserId());
        }
    }


    /**
     * update existing participant or add new participant
     * @param participant
     * @return true is participant was updated
     */
    public boolean updateParticipant(ConferenceParticipant participant)
    {
        boolean updated = false;
        // Lookup is by participant id only, so an incoming participant with an empty id is never
        // matched and is appended as a new entry on every call.
        ConferenceParticipant existingParticipant = getParticipant(participant.getParticipantId());
        // Only the name and the connected, hand, muted, video and screen flags are copied; role,
        // user id, call id and talking state keep their old values.
        if (existingParticipant != null)
        {
            if (!existingParticipant.getParticipantId().equals(participant.getParticipantId()))
            {
                existingParticipant.setParticipantId(participant.getParticipantId());
                updated = true;
            }
            // getName falls back to the participant id, so an incoming participant without a name
            // stores its id as the existing entry's name.
            if (!existingParticipant.getName().equals(participant.getName()))
            {
                existingParticipant.setName(participant.getName());
                updated = true;
            }
            if (existingParticipant.isConnected() != participant.isConnected())
            {
                existingParticipant.setIsConnected(participant.isConnected());
                updated = true;
            }
            if (existingParticipant.isHandRaised() != participant.isHandRaised())
            {
                existingParticipant.setIsHandRaised(participant.isHandRaised());
                updated = true;
            }
            if (existingParticipant.isMuted() != participant.isMuted())
            {
                existingParticipant.setIsMuted(participant.isMuted());
                updated = true;
            }
            if (existingParticipant.isSendingVideo() != participant.isSendingVideo())
            {
                existingParticipant.setIsSendingVideo(participant.isSendingVideo());
                updated = true;
            }
            if (existingParticipant.isSharingScreen() != participant.isSharingScreen())
            {
                existingParticipant.setIsSharingScreen(participant.isSharingScreen());
                updated = true;
            }
        }
        else
        {
            // The caller's object itself is stored, so later changes the caller makes to it show
            // up in this conference.
            mParticipants.add(participant);
            updated = true;
            ClientLog.i(LOG_TAG, "added participant " + participant.getParticipantId() + "/" + participant.getUserId());
        }
        return updated;
    }


    /**
     * remove participants that are not in the given list
     * @param participants
     * @return true is participants were removed
     */
    public boolean removeAllBut(ArrayList<ConferenceParticipant> participants)
    {
        boolean removed = false;
        // Uses the iterator's remove so entries can be dropped while the list is being walked.
        Iterator<ConferenceParticipant> iterator = mParticipants.iterator();
        while (iterator.hasNext())
        {
            ConferenceParticipant conferenceParticipant = iterator.next();
            boolean found = false;
            for(ConferenceParticipant participant : participants)
            {
                // An entry is kept only if some given participant has the same non-empty
                // participant id; user ids are not considered, so an empty list removes every
                // entry.
                if (conferenceParticipant.isSameParticipantId(participant))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                ClientLog.i(LOG_TAG, "removed participant " + conferenceParticipant.getParticipantId() + "/" + conferenceParticipant.getUserId());
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }


    /**
     * get participant with matching participantId or userId
     * @param participant participant
     * @return participant or null if not found
     */
    public ConferenceParticipant getParticipant(ConferenceParticipant participant)
    {
        for (ConferenceParticipant conferenceParticipant : mParticipants)
        {
            if (conferenceParticipant.isSame(participant))
            {
                return conferenceParticipant;
            }
        }
        return null;
    }


    /**
     * get participant with matching participantId
     * @param participantId participantId
     * @return participant or null if not found
     */
    public ConferenceParticipant getParticipant(String participantId)
    {
        // Exact, case-sensitive match; an empty id returns null before any scan.
        if (participantId.isEmpty()) return null;
        for (ConferenceParticipant conferenceParticipant : mParticipants)
        {
            if (conferenceParticipant.getParticipantId().equals(participantId))
            {
                return conferenceParticipant;
            }
        }
        return null;
    }


    /**
     * get participant with matching userId
     * @param userId userId
     * @return participant or null if not found
     */
    public ConferenceParticipant getParticipantByUserId(String userId)
    {
        // Compares with getUserId, which stays empty until setUserId is called on the participant,
        // so such entries are never found here.
        if (userId.isEmpty()) return null;
        for (ConferenceParticipant conferenceParticipant : mParticipants)
        {
            if (conferenceParticipant.getUserId().equals(userId))
            {
                return conferenceParticipant;
            }
        }
        return null;
    }


    /**
     * get list of participants
     * @return list of participants, empty list if no participants (list is a clone, changes to list will not be reflected in participants)
     */
    public List<ConferenceParticipant> getParticipantList()
    {
        // Shallow copy: adding to or removing from it leaves the conference unchanged, but changes
        // to a participant object are shared.
        return new ArrayList<>(mParticipants);
    }


    /**
     * get list of connected participants
     * @return list of connected participants, empty list if no participants
     */
    public List<ConferenceParticipant> getConnectedParticipantList()
    {
        // Includes only entries whose connected flag is set, in list order.
        List<ConferenceParticipant> list = new ArrayList<>();
        for (ConferenceParticipant participant : mParticipants)
        {
            if (participant.isConnected())
            {
                list.add(participant);
            }
        }
        return list;
    }


    /**
     * get list of participant ids
     * @return list of participant ids
     */
    public List<String> getParticipantIdList()
    {
        // Ids in list order; an entry with an empty id contributes an empty string.
        List<String> list = new ArrayList<>();
        for (ConferenceParticipant participant : mParticipants)
        {
            list.add(participant.getParticipantId());
        }
        return list;
    }


    /**
     * set the talking state for the given participant
     * @param participantId participantId
     * @param isTalking true if participant is talking
     * @return true if state was changed
     */
    public boolean setParticipantTalkingState(String participantId, boolean isTalking)
    {
        if (participantId.isEmpty())
        {
            ClientLog.e(LOG_TAG, "setParticipantTalking: no participantId");
            return false;
        }
        ConferenceParticipant participant = getParticipant(participantId);
        if (participant == null)
        {
            ClientLog.e(LOG_TAG, "setParticipantTalking: no participant for id " + participantId);
            return false;
        }
        // True is returned only when the flag actually flips, so callers can tell a real change
        // from a repeated report.
        if (participant.isTalking() == isTalking)
        {
            // no change
            return false;
        }
        // change
        participant.setIsTalking(isTalking);
        return true;
    }

	
    /**
     * Lists each meeting participant's name on its own line, then a blank gap, then one line per
     * conference participant with talking names wrapped in <b></b> and four flags, e.g. "<b>p1</b>
     * c=true m=false v=false s=false". The text is also written to the log at error level before
     * it is returned.
     */
    public String getString()
    {
        String s = "";

        Collection<Participant> meetingParticipants = mMeeting.getParticipants();
        for(Participant meetingParticipant : meetingParticipants)
        {
            String participantName = meetingParticipant.getName();
            s += participantName + "\n";
        }

        s += "\n\n";
        for(ConferenceParticipant participant : mParticipants)
        {
            if (participant.isTalking())
            {
                s += "<b>";
            }
            s += participant.getName();
            if (participant.isTalking())
            {
                s += "</b>";
            }
            s += " c=" + participant.isConnected();
            s += " m=" + participant.isMuted();
            s += " v=" + participant.isSendingVideo();
            s += " s=" + participant.isSharingScreen();
            s += "\n";
        }

		ClientLog.e(LOG_TAG, "MAWI conference " + s);

        return s;
    }
}
