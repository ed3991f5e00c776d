package quatezo.android.filecache;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * InstantMessagingFileCache manages image, audio/voice and
 * other files locally for instant messaging chats.
 */
public class InstantMessagingFileCache extends FileCache 
{
	/** Log tag. */
	@SuppressWarnings("unused")
	private final String LOG_TAG = "InstantMessagingFileCache";
	
	/**
	 * Creates a InstantMessagingFileCache.
	 * 
	 * @param context	the activity context
	 */	
    public InstantMessagingFileCache(Context context) 
    {
    	super(context, "IM");
    }

    /**
	 * Creates a InstantMessagingFileCache.
	 * 
	 * @param context	the activity context
	 * @param vssId		the sub directory name below the IM directory
	 */
    public InstantMessagingFileCache(Context context, String vssId)
    {
    	super(context, "IM", vssId);
    }

	/**
	 * Returns a file instance for the given key and filename.
	 * <p>
	 * The key is used if there are potentially multiple file with the same filename,
	 * e.g. multiple image1.jpg, only one can be stored within the working directory.
	 * The key will be prepended.
	 *  
	 * @param downloadKey	the key
	 * @param filename		the filename, containing also the file extension
	 * @return The downloaded file is downloaded like <downloadKey>_<filename>,
	 *         e.g. 1234_myimage.jpg or 1234_myfile.doc.
	 */
	@Override
	public File getFile(String downloadKey, String filename)
	{
		// The key prefix keeps downloads with the same filename apart. For example, key 1234 and
		// image1.jpg give 1234_image1.jpg.
		return new File(getDirectory(), downloadKey + "_" + filename);
	}

	/**
	 * Returns a file instance for the given key and preview filename.
	 * <br>
	 * The key is used if there are potentially multiple file with the same filename,
	 * e.g. multiple image1.jpg, only one can be stored within the working directory.
	 * The key will be prepended and extension ".jpeg" appended.
	 *  
	 * @param downloadKey	the key
	 * @param filename		the filename without file extension
	 * @return The downloaded file is downloaded like <downloadKey>_preview_<filename>.jpeg,
	 *         e.g. 1234_preview_myimage.jpeg or 1234_preview_myfile.jpeg.
	 */
	public File getPreviewFile(String downloadKey, String filename)
	{
		// The "_preview_" infix keeps a preview apart from its full file under the same key.
		return new File(getDirectory(), downloadKey + "_preview_" + filename + ".jpeg");
	}

	/**
	 * Returns a file for the upload path.
	 *
	 * @param vssChatId		the id to use in the file prefix
	 * @param filename		the filename, containing also the file extension
	 * @return 				the generated file
	 */
	public File getUploadFile(String vssChatId, String filename)
	{
		// The "_upload_" infix keeps upload files separate from download files that share the same
		// id prefix.
		return new File(getDirectory(), vssChatId + "_upload_" + filename);
	}

	/**
	 * Creates a local file for downloaded hyperlinks etc. Use
	 * <i>getUploadFile()</i>
	 * to create an upload file. Do not use this method to create a upload file.
	 *
	 * @param filename	the filename to store the file
	 * @return the generated File
	 */
	public File createLocalFile(String filename)
	{
		Date now = new Date();
		// The millisecond timestamp prefix makes names unique, but two calls within the same
		// millisecond with the same filename produce the same file.
		return new File(getDirectory(), Long.toString(now.getTime()) + "_local_" + filename);
	}

	/** Does nothing; upload files are kept. */
	public void deleteUploadFiles()
	{
	}
}
