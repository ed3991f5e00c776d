/*
 * Keeps the latest PresenceInfo per user id and tells Data when a user's presence changes, with an
 * extra notice when the change concerns the signed-in user. Adds, removes and the outdated scan
 * lock the map, and notification runs after the lock is released. getOutdatedPresenceUsers only
 * reports stale entries among the given ids and removes nothing itself.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.PresenceInfo;

public class Presence
{
    private static final String LOG_TAG = "Presence";

    private HashMap<String, PresenceInfo> mUsersMap;

    public Presence()
    {
        mUsersMap = new HashMap<String, PresenceInfo >();
    }

    public void addPresenceUser(PresenceInfo presence)
    {
        addPresenceInternal(presence, true);
    }

    public void addPresenceUserWithoutListener(PresenceInfo presence)
    {
        // Stores the presence without any notification.
        addPresenceInternal(presence, false);
    }

    private void addPresenceInternal(PresenceInfo presence, boolean informListeners)
    {
        String userId = presence.getUserId();
        ClientLog.d(LOG_TAG, "addPresenceUser for userId=" + userId);

        // A presence with an empty user id is dropped, and a repeated id replaces the earlier
        // entry.
        if(userId.length() > 0)
        {
            synchronized (mUsersMap)
            {
                mUsersMap.put(userId, presence);
            }

            if(informListeners)
            {
                Data.userPresenceChanged(userId);

                if (userId.equals(UserInfo.getUserId()))
                {
                    Data.ownPresenceChanged();
                }
            }
        }
    }

    public void removePresenceUser(String userId)
    {
        synchronized (mUsersMap)
        {
            mUsersMap.remove(userId);
        }
        // Listeners are notified even when the id had no entry.
        Data.userPresenceChanged(userId);
    }

    public PresenceInfo getPresenceInfo(String userId)
    {
        return mUsersMap.get(userId);
    }

    public boolean hasUserPresence(String userId)
    {
        return mUsersMap.containsKey(userId);
    }

    public List<String> getOutdatedPresenceUsers(List<String> userIdFilterList)
    {
        List<String> usersToRemove = new ArrayList<>();

        synchronized (mUsersMap)
        {
            for (Map.Entry<String, PresenceInfo> entry : mUsersMap.entrySet())
            {
                PresenceInfo presenceInfo = entry.getValue();
                // Filters on the id stored inside the PresenceInfo rather than the map key; the
                // result is an empty list when nothing matches.
                if(userIdFilterList.contains(presenceInfo.getUserId()) && presenceInfo.isOutdated())
                {
                    usersToRemove.add(presenceInfo.getUserId());
                }
            }
        }

        return usersToRemove;
    }
}
