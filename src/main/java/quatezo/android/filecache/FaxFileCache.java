package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

/**
 * FaxFileCache manages fax files.
 */
public class FaxFileCache extends FileCache 
{
	/** Log tag. */
	@SuppressWarnings("unused")
	private final String LOG_TAG = "FaxFileCache";
	
	/**
	 * Creates a FaxFileCache.
	 * 
	 * @param context	the activity context
	 */	
    public FaxFileCache(Context context) 
    {
    	super(context, "Fax");
    }

	/**
	 * Returns a fax file for the given id.
	 * @param name	name of the fax
	 * @return 		the file instance
	 */
	public File getFile(String name) 
	{
		// Fax files are named fax_<name>.pdf in the "Fax" directory.
		return super.getFile("fax_" + name, "pdf");
	}
}
