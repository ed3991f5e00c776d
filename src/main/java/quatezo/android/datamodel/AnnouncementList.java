/*
 * Holds a list of announcements, either built empty or built from a ResponseDataList with one
 * announcement per row. The filename and description lookups return the first visible entry that
 * matches ignoring case, or null. getAllVisible and getDescriptions build new lists from the
 * visible entries only. getIterator and size cover all entries, including hidden ones.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.service.ResponseDataList;

public class AnnouncementList
{
	private final static String LOG_TAG = "ANNOUNCEMENT";
	
	private ArrayList<Announcement> mAnnouncementList = new ArrayList<Announcement>();
	
	
	public AnnouncementList()
	{
	}
	
	/**
	 * Reads the keys id, parentId, announcementType, description, waveFileName and visibleByUser
	 * from each row; the numeric id is always set to 0 here.
	 */
	public AnnouncementList(final ResponseDataList data)
	{
		Announcement announcement;
		
		for(int i = 0; i < data.length(); i++)
		{
			announcement = new Announcement();
			announcement.setId(0);
			announcement.setAnnouncementId(data.getValueAtIndex(i, "id"));
			announcement.setDomainId(data.getValueAtIndex(i, "parentId"));
			announcement.setType(data.getValueAtIndex(i, "announcementType"));
			announcement.setDescription(data.getValueAtIndex(i, "description"));
			announcement.setFilename(data.getValueAtIndex(i, "waveFileName"));
			announcement.setVisible(data.getBoolValueAtIndex(i, "visibleByUser"));
			
			mAnnouncementList.add(announcement);
		}
		
		ClientLog.v(LOG_TAG, "AnnouncementList constructor: announcements=" + mAnnouncementList.size());
	}
	
	
	public void add(final Announcement announcement)
	{
		mAnnouncementList.add(announcement);
	}

	public int size()
	{
		return mAnnouncementList.size();
	}

	/**
	 * Covers hidden entries too, and walks the internal list itself rather than a copy.
	 */
	public Iterator<Announcement> getIterator()
	{
		return mAnnouncementList.iterator();
	}
	
	/**
	 * When several visible entries share a filename, only the first in list order is returned.
	 */
	public Announcement getByFilename(final String strFilename)
	{
		for(Announcement a : mAnnouncementList)
		{
			if(a.isVisible() && a.getFilename().equalsIgnoreCase(strFilename))
			{
				return a;
			}
		}
		return null;
	}
	
	
	/**
	 * Compares getDescription, so an entry without a description can be found by its filename.
	 */
	public Announcement getByDescription(final String strDescription)
	{
		for(Announcement a : mAnnouncementList)
		{
			if(a.isVisible() && a.getDescription().equalsIgnoreCase(strDescription))
			{
				return a;
			}
		}
		return null;
	}
	
	
	/**
	 * The returned list is new on each call, so changes to it do not touch the internal list.
	 */
	public List<Announcement> getAllVisible()
	{
		// build new list with visible announcements
		List<Announcement> visibleList = new ArrayList<Announcement>();
		for(Announcement a : mAnnouncementList)
		{
			if(a.isVisible())
			{
				visibleList.add(a);
			}			
		}
		
		return visibleList;
	}
	
	
	public ArrayList<String> getDescriptions()
	{
		ArrayList<String> strDescriptions = new ArrayList<String>();
		
		Iterator<Announcement> it = mAnnouncementList.iterator();
		
		Announcement a;
		while(it.hasNext())
		{
			a = it.next();
			if(a.isVisible())
			{
				// Uses getDescription, so entries without a description contribute their filename,
				// in list order.
				strDescriptions.add(a.getDescription());
			}
		}

		return strDescriptions;
	}

}
