/*
 * Holds one announcement: its ids, type, description, wave file name and a visibility flag. Every
 * string field starts empty and an announcement starts visible. getDescription falls back to the
 * filename, so lookups and listings by description still have text for entries that lack one.
 */
package quatezo.android.datamodel;

public class Announcement
{
	/**
	 * TYPE_UNKNOWN is the empty string and is also the default type of a new announcement.
	 */
	public static final String TYPE_UNKNOWN = "";
	public static final String TYPE_DOMAIN = "DOMAIN";
	
	private int mId = 0;
	private String mAnnouncementId = "";
	private String mType = TYPE_UNKNOWN;
	private String mDomainId = "";
	private String mDescription = "";
	private String mFilename = "";
	private boolean mVisible = true;
	
	
	public int getId()
	{
		return mId;
	}

	public String getAnnouncementId()
	{
		return mAnnouncementId;
	}

	public void setAnnouncementId(String strAnnouncementId)
	{
		mAnnouncementId = strAnnouncementId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public String getType()
	{
		return mType;
	}

	public void setType(String type)
	{
		mType = type;
	}

	public String getDomainId()
	{
		return mDomainId;
	}

	public void setDomainId(String domainId)
	{
		mDomainId = domainId;
	}

	/**
	 * For example, with an empty description and filename "greeting.wav", this returns
	 * "greeting.wav".
	 */
	public String getDescription()
	{
		// fallback to filename if description is missing
		if(mDescription.isEmpty())
		{
			return mFilename;
		}
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public void setFilename(String filename)
	{
		mFilename = filename;
	}
	
	public boolean isVisible()
	{
		return mVisible;
	}

	public void setVisible(boolean visible)
	{
		mVisible = visible;
	}


}
