/*
 * Keeps the client's meeting list, a synchronized list sorted by MeetingComparator, plus a JSON
 * object holding pinned meeting ids as keys under "items", each mapped to an empty object. The
 * response constructor builds each Meeting from one row of a ResponseDataList. It starts from the
 * pinned JSON held by the current Data.getMeetings() instance. addPinnedMeeting and
 * setPinnedMeetings work through Data.getMeetings() rather than this instance, so both depend on
 * the shared application state. Changes to the list are made under its lock, and add and update
 * re-sort afterwards.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.service.ResponseDataList;

import org.json.JSONException;
import org.json.JSONObject;

public class Meetings
{
    private static final String LOG_TAG = Meetings.class.getSimpleName();
    private List<Meeting> mMeetingList;
    private JSONObject mPinnedMeetings;

    public Meetings()
    {
        mMeetingList = Collections.synchronizedList(new ArrayList<Meeting>());
        mPinnedMeetings = new JSONObject();
    }

    public Meetings(ResponseDataList response)
    {
        // Takes the same JSONObject reference, so pins added below through addPinnedMeeting, which
        // writes via Data.getMeetings(), land in this object too.
        if(Data.getMeetings().getPinnedMeetings() != null)
        {
            mPinnedMeetings = Data.getMeetings().getPinnedMeetings();
        }
        else
        {
            mPinnedMeetings = new JSONObject();
            try
            {
                // A fresh object gets an empty "items" child so later getJSONObject("items") calls
                // find it.
                mPinnedMeetings.put("items", new JSONObject());
            }
            catch (JSONException e)
            {
                ClientLog.e(LOG_TAG, "JSON parsing error");
                e.printStackTrace();
            }
        }

        List<Meeting> newList = new ArrayList<Meeting>();
        for(int i = 0; i < response.length(); i++)
        {
            Meeting m = new Meeting();
            m.setMeetingId(response.getValueAtIndex(i, "meetingId"));
            m.setName(response.getValueAtIndex(i, "name"));
            m.setType(response.getValueAtIndex(i, "meetingType"));
            m.setPlanType(response.getValueAtIndex(i, "planType"));
            // Only the value 1 counts as pinned; any other number is false.
            m.setPinned(response.getLongAtIndex(i, "pinned") == 1 ? true : false);
            // Runs after setMeetingId, so the server's role replaces the OWNER role that
            // setMeetingId may have given the ad hoc meeting.
            m.setMemberRole(response.getValueAtIndex(i, "memberRole"));
            m.setLastUsage(response.getValueAtIndex(i, "lastUsage"));
            // [ms]: start/end
            m.setStartTime(response.getLongAtIndex(i, "startMillis"));
            // Runs after setPlanType, so the final plan type is SCHEDULED for a positive endMillis
            // and PERMANENT otherwise.
            m.setEndTime(response.getLongAtIndex(i, "endMillis"));
            m.setVideoMode(response.getBoolValueAtIndex(i, "videoMode"));
            m.setInternalNumber(response.getValueAtIndex(i, "internalDialInNumber"));
            m.setExternalNumber(response.getValueAtIndex(i, "externalDialInNumber"));
            m.setOwnToken(response.getValueAtIndex(i, "ownToken"));
            m.setUserToken(response.getValueAtIndex(i, "userToken"));
            m.setUserPIN(response.getValueAtIndex(i, "userPin"));
            m.setUserPassphrase(response.getValueAtIndex(i, "userPassphrase"));
            m.setUniqueName(response.getValueAtIndex(i, "uniqueName"));
            String userUrl = response.getValueAtIndex(i, "userUrl");
            // With a web-meet URI configured, everything before '?' is swapped for it and the
            // query is kept: "srv/p?m=7" with URI "web/" becomes "web/?m=7". A URL with no '?' is
            // kept unchanged.
            if(!ServerInfo.getWebMeetUri().isEmpty())
            {
                int pos = userUrl.indexOf("?");
                if (pos >= 0) {
                    userUrl = ServerInfo.getWebMeetUri() + userUrl.substring(pos);
                }
            }
            m.setUserUrl(userUrl);
            m.setAdminToken(response.getValueAtIndex(i, "adminToken"));
            m.setAdminPIN(response.getValueAtIndex(i, "adminPin"));
            m.setAdminPassphrase(response.getValueAtIndex(i, "adminPassphrase"));
            m.setAdminUrl(response.getValueAtIndex(i, "adminUrl"));

            // A row without an "active" value counts as inactive.
            m.setIsActive(response.getBoolValueAtIndexOrDefault(i, "active", false));

            newList.add(m);

            if(m.isPinned())
            {
                addPinnedMeeting(m);
            }
        }
        mMeetingList = Collections.synchronizedList(newList);
        // The sort runs while holding the list's lock, which keeps out other code that locks the
        // list.
        synchronized (mMeetingList)
        {
            Collections.sort(mMeetingList, new MeetingComparator());
        }
        ClientLog.v(LOG_TAG, "Meetings constructor: size=" + mMeetingList.size());
    }

    public JSONObject getPinnedMeetings()
    {
        return mPinnedMeetings;
    }

    public JSONObject getPinnedMeetingsItems()
    {
        // Returns null when there is no "items" child, after logging the JSON error.
        JSONObject list = null;
        try
        {
            list = mPinnedMeetings.getJSONObject("items");
        } catch (JSONException e)
        {
            ClientLog.e(LOG_TAG, "JSON parsing error");
            e.printStackTrace();
        }
        return list;
    }

    // Parse and set pinned meetings from a json string
    public void setPinnedMeetings(String jObject)
    {
        try
        {
            mPinnedMeetings = new JSONObject(jObject);
            // Only the exact text "{}" gets an empty "items" child; other input lacking it throws
            // in the loop below, after mPinnedMeetings has already been replaced.
            if(jObject.equals("{}"))
            {
                mPinnedMeetings.put("items", new JSONObject());
            }

            // Check all meetings if they are pinned
            for(Meeting meeting : Data.getMeetings().getMeetingList())
            {
                boolean pinned = false;

                if(mPinnedMeetings != null)
                {
                    Iterator<String> iterator = mPinnedMeetings.getJSONObject("items").keys();
                    while (iterator.hasNext())
                    {
                        String meetingid = iterator.next();
                        if (meetingid.equals(meeting.getMeetingId()))
                        {
                            pinned = true;
                        }
                    }
                    meeting.setPinned(pinned);
                }
                // Every meeting is written, whether or not its pinned flag changed.
                Data.writeMeeting(meeting);
            }

            // Re-sort first, since pinned meetings go first, then persist the list, then notify
            // listeners.
            Data.getMeetings().update();
            Data.writeMeetings();
            Data.onMeetingsChanged();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            ClientLog.e(LOG_TAG, "JSON parsing error");
        }
    }

    public void removePinnedMeeting(Meeting m)
    {
        try
        {
            // Builds a new object with every pinned id except the given one. This instance then
            // points to it, while any other holder of the old object keeps the old entries.
            JSONObject newPinnedMeetings = new JSONObject();
            newPinnedMeetings.put("items", new JSONObject());
            Iterator<String> iterator = mPinnedMeetings.getJSONObject("items").keys();
            while(iterator.hasNext())
            {
                String meetingId = iterator.next();
                if(!meetingId.equals(m.getMeetingId()))
                {
                    newPinnedMeetings.getJSONObject("items").put(meetingId, new JSONObject());
                }
            }
            mPinnedMeetings = newPinnedMeetings;
        } catch (JSONException e)
        {
            ClientLog.e(LOG_TAG, "JSON parsing error");
            e.printStackTrace();
        }
    }

    public void addPinnedMeeting(Meeting m)
    {
        // Create the "items" object if the pinned meetings are still empty
        try
        {
            // An empty object first gets an "items" child so the put below cannot throw; an id
            // already pinned is just overwritten.
            if(Data.getMeetings().getPinnedMeetings().toString().equals("{}"))
            {
                Data.getMeetings().getPinnedMeetings().put("items", new JSONObject());
            }
            Data.getMeetings().getPinnedMeetings().getJSONObject("items").put(m.getMeetingId(), new JSONObject());
        } catch (JSONException e)
        {
            ClientLog.e(LOG_TAG, "JSON parsing error");
            e.printStackTrace();
        }
    }

    public List<Meeting> getMeetingList()
    {
        return mMeetingList;
    }

    public Meeting getMeetingById(String meetingId)
    {
        Meeting m = null;
        // Linear search returning the first match, or null when no meeting has that id.
        for(Meeting meet : mMeetingList)
        {
            if(meet.getMeetingId().equals(meetingId))
            {
                m = meet;
                break;
            }
        }
        return m;
    }

    public void add(Meeting m)
    {
        // A meeting with the same meetingId is replaced, not duplicated, and the list is then
        // re-sorted.
        Meeting exist = getMeetingById(m.getMeetingId());
        if(exist != null)
        {
            ClientLog.d(LOG_TAG, "add meeting already in list: id=" + m.getMeetingId());
            synchronized (mMeetingList)
            {
                mMeetingList.remove(exist);
            }
        }
        synchronized (mMeetingList)
        {
            mMeetingList.add(m);
        }
        synchronized (mMeetingList)
        {
            Collections.sort(mMeetingList, new MeetingComparator());
        }
    }

    public void update()
    {
        synchronized (mMeetingList)
        {
            Collections.sort(mMeetingList, new MeetingComparator());
        }
    }

    public void delete(Meeting m)
    {
        synchronized (mMeetingList)
        {
            // Meeting does not override equals, so this removes only that exact instance.
            mMeetingList.remove(m);
        }
    }

    public int size()
    {
        return mMeetingList.size();
    }

    public ListIterator<Meeting> getIterator()
    {
        // The synchronized wrapper does not lock iteration, so callers walking this iterator must
        // hold the list's lock.
        return mMeetingList.listIterator();
    }

    public List<Meeting> getAsList()
    {
        // Returns a separate copy, so callers can change or iterate it without touching the shared
        // list.
        List<Meeting> meetingList = new ArrayList<Meeting>();
        meetingList.addAll(mMeetingList);
        return meetingList;
    }

    public static class MeetingComparator implements Comparator<Meeting>
    {
        // Pinned first, and active meetings on top, else most recent usage or startTime
        public int compare(Meeting m1, Meeting m2)
        {
            // Pinned meetings come first, then active ones, each decided before any timestamp.
            if(m1.isPinned() && !m2.isPinned())
            {
                return -1;
            }
            else if(!m1.isPinned() && m2.isPinned())
            {
                return 1;
            }
            else if(m1.isActive() && !m2.isActive())
            {
                return -1;
            }
            else if(!m1.isActive() && m2.isActive())
            {
                return 1;
            }
            else
            {
                // Compare by last usage or start
                long ts1 = m1.getLastUsageTimestamp() > 0 ? m1.getLastUsageTimestamp() : m1.getStartTime();
                long ts2 = m2.getLastUsageTimestamp() > 0 ? m2.getLastUsageTimestamp() : m2.getStartTime();
                if(ts1 != ts2)
                {
                    return ts2 > ts1 ? 1 : -1;
                }
                else
                {
                    // Check on name
                    return m1.getName().compareToIgnoreCase(m2.getName());
                }
            }
        }
    }
}
