/*
 * Holds one conference participant's identity and live state: participant id, call id, user id,
 * display name, role and flags for muted, video, screen sharing, talking, connected and raised
 * hand. Conference updates these through the setters and finds entries with isSame and
 * isSameParticipantId. isMe ties a participant to the local user through UserInfo.
 */
package quatezo.android.datamodel;

import quatezo.android.app.UserInfo;

public class ConferenceParticipant extends Participant
{
    /**
     * The participant id is the main key Conference uses for lookups, and getName falls back to it
     * when no name is set.
     */
    private String          mParticipantId;
    private String          mCallId;
    private String          mUserId;
    private String          mName;
    private boolean         isMuted;
    private boolean         isSendingVideo;
    private boolean         isSharingScreen;
    private boolean         isTalking;
    private boolean         isConnected;
    private boolean         isHandRaised;
    private Meeting.MemberRole mRole;


    /**
     * The userId argument goes only to Participant; mUserId starts empty and is what getUserId,
     * isMe and user-id matching read, so setUserId must be called for those to see a user id. Role
     * starts as USER and every flag as false.
     */
    public ConferenceParticipant(String participantId, String userId)
    {
        super(userId);

        mParticipantId = participantId;
        mCallId = "";
        mUserId = "";
        mName = "";
        mRole = Meeting.MemberRole.USER;
        isMuted = false;
        isSendingVideo = false;
        isSharingScreen = false;
        isTalking = false;
        isConnected = false;
        isHandRaised = false;
    }


    public String getParticipantId()
    {
        return mParticipantId;
    }


    @Override
    public String getName()
    {
        // fallback to participantId if name is empty
        if (mName.isEmpty())
        {
            return mParticipantId;
        }

        return mName;
    }


    public String getCallId()
    {
        return mCallId;
    }


    @Override
    public String getUserId()
    {
        return mUserId;
    }


    public boolean isMuted()
    {
        return isMuted;
    }


    public boolean isConnected()
    {
        return isConnected;
    }


    public boolean isHandRaised()
    {
        return isHandRaised;
    }


    public boolean isSendingVideo()
    {
        return isSendingVideo;
    }


    public boolean isSharingScreen()
    {
        return isSharingScreen;
    }


    public boolean isTalking()
    {
        return isTalking;
    }


    /**
     * True for the OWNER or ADMIN role as set by setRole.
     */
    public boolean isAdminOrOwner()
    {
        return (mRole == Meeting.MemberRole.ADMIN || mRole == Meeting.MemberRole.OWNER);
    }


    public boolean isOwner()
    {
        return (mRole == Meeting.MemberRole.OWNER);
    }


    public boolean isAdmin()
    {
        return (mRole == Meeting.MemberRole.ADMIN);
    }


    public void setIsMuted(boolean isMuted)
    {
        this.isMuted = isMuted;
    }


    public void setIsConnected(boolean isConnected)
    {
        this.isConnected = isConnected;
    }


    public void setIsHandRaised(boolean isHandRaised)
    {
        this.isHandRaised = isHandRaised;
    }


    public void setIsSendingVideo(boolean isSendingVideo)
    {
        this.isSendingVideo = isSendingVideo;
    }


    public void setIsSharingScreen(boolean isSharingScreen)
    {
        this.isSharingScreen = isSharingScreen;
    }


    public void setIsTalking(boolean isTalking)
    {
        this.isTalking = isTalking;
    }


    public void setName(String name)
    {
        mName = name;
    }


    public void setParticipantId(String participantId)
    {
        mParticipantId = participantId;
    }


    public void setCallId(String callId)
    {
        mCallId = callId;
    }


    public void setUserId(String userId)
    {
        mUserId = userId;
    }


    /**
     * Case-insensitive, so "Owner" or "ADMIN" are recognised; anything else, including an empty
     * string, becomes USER.
     */
    public void setRole(String roleString)
    {
        if(roleString.equalsIgnoreCase("owner"))
        {
            mRole = Meeting.MemberRole.OWNER;
        }
        else if(roleString.equalsIgnoreCase("admin"))
        {
            mRole = Meeting.MemberRole.ADMIN;
        }
        else
        {
            mRole = Meeting.MemberRole.USER;
        }
    }


    /**
     * False when mUserId is null or empty; otherwise a case-insensitive comparison with the local
     * user's id from UserInfo.
     */
    @Override
    public boolean isMe()
    {
        // do not check callId
        return (mUserId != null && !mUserId.isEmpty() && mUserId.equalsIgnoreCase(UserInfo.getUserId()));
    }


    /**
     * check if participant is equal to given participant
     * @param participant the participant with which this participant should be compared
     * @return true if this participant is the same as the given participant
     */
    public boolean isSame(ConferenceParticipant participant)
    {
        // check ids that are set
        return (!participant.getParticipantId().isEmpty() && participant.getParticipantId().equals(getParticipantId())) || (!participant.getUserId().isEmpty() && participant.getUserId().equals(getUserId()));
    }


    /**
     * check if participant has the same id as the given participant
     * @param participant the participant with which this participant should be compared
     * @return true if this participant has the same id as the given participant
     */
    public boolean isSameParticipantId(ConferenceParticipant participant)
    {
        // check ids that are set
        return (!participant.getParticipantId().isEmpty() && participant.getParticipantId().equals(getParticipantId()));
    }
}
