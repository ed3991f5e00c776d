package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

/**
 * RecordingFileCache manages recording files.
 */
public class RecordingFileCache extends FileCache 
{
	/** Log tag. */
	@SuppressWarnings("unused")
	private final String LOG_TAG = "RecordingFileCache";
	
	/**
	 * Creates a RecordingFileCache.
	 * 
	 * @param context	the activity context
	 */	
    public RecordingFileCache(Context context) 
    {
    	super(context, "Recording");
    }

	/**
	 * Returns a recording file for the given id.
	 * @param name	name of the recording
	 * @return 		the file instance
	 */
	public File getFile(String name) 
	{
		// Recording files are named recording_<name>.wav in the "Recording" directory.
		return super.getFile("recording_" + name, "wav");
	}
}
