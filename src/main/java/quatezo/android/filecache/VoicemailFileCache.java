package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

/**
 * VoicemailFileCache manages voicemail files.
 */
public class VoicemailFileCache extends FileCache 
{
	/** Log tag. */
	@SuppressWarnings("unused")
	private final String LOG_TAG = "VoicemailFileCache";
	
	/**
	 * Creates a VoicemailFileCache.
	 * 
	 * @param context	the activity context
	 */	
    public VoicemailFileCache(Context context) 
    {
    	super(context, "Voicemail");
    }

	/**
	 * Returns a voicemail file for the given id.
	 * @param name	name of the voicemail
	 * @return 		the file instance
	 */
	public File getFile(String name) 
	{
		// Voicemail files are named voicemail_<name>.wav in the "Voicemail" directory.
		return super.getFile("voicemail_" + name, "wav");
	}
}
