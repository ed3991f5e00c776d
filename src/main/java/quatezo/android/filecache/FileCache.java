package quatezo.android.filecache;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import quatezo.android.app.ClientLog;

/**
 * FileCache manages files in a cache.<p> 
 * A cache directory is used by the app on internal storage to store cache files.<br> 
 */
public class FileCache 
{
	/** Log tag. */
	private final String LOG_TAG = "FileCache";

	/** Cache directory for the ongoing sessions */
	private File mCacheDirectory;

	/** Base directory for all sessions */
	private File mBaseDirectory;
	
	/**
	 * Creates a FileCache.
	 * 
	 * @param context	the activity context
	 * @param path		the path appended to the internal storage path
	 */
	FileCache(Context context, String path)
	{
		// The directory lives under the app's internal files dir. If mkdirs fails, only an error
		// is logged; later writes will then fail and return false.
		mCacheDirectory = new File(context.getFilesDir().getPath() + File.separator + path);
		if (!mCacheDirectory.exists() && !mCacheDirectory.mkdirs())
		{
			ClientLog.e(LOG_TAG, "constructor: mkdir failed for " + mCacheDirectory.toString());
		}
	}

	/**
	 * Creates a FileCache.
	 * 
	 * @param context	the activity context
	 * @param path		the base path appended to the internal storage path
	 * @param vssId		the sub directory appended to the base path
	 */
	FileCache(Context context, String path, String vssId)
	{
		mBaseDirectory = new File(context.getFilesDir().getPath() + File.separator + path);
		if (!mBaseDirectory.exists() && !mBaseDirectory.mkdirs())
		{
			ClientLog.e(LOG_TAG, "constructor: mkdir failed for " + mBaseDirectory.toString());
		}

		// With this constructor, the cache directory is a subdirectory of the base directory.
		// Session data goes in the subdirectory, and getBaseDirectory() exposes the parent.
		mCacheDirectory = new File(context.getFilesDir().getPath() + File.separator + path + File.separator + vssId);
		if (!mCacheDirectory.exists() && !mCacheDirectory.mkdirs())
		{
			ClientLog.e(LOG_TAG, "constructor: mkdir failed for " + mCacheDirectory.toString());
		}
	}

	/**
	 * Returns a file instance for the cache dir and the given name and extension.
	 * @param name			filename
	 * @param extension		file extension
	 * @return file instance
	 */
	public File getFile(String name, String extension) 
	{
		return new File(mCacheDirectory, name + "." + extension);
	}
	
	/**
	 * Returns the directory path of the cache directory.
	 * @return directory path
	 */
	public String getDirectory()
	{
		return mCacheDirectory.getAbsolutePath();
	}

	/**
	 * Returns the base directory path for all sessions.
	 * @return base directory path
	 */
	public String getBaseDirectory() 
	{
		// mBaseDirectory is set only by the three-argument constructor. Otherwise the cache
		// directory is returned in its place.
		if (null != mBaseDirectory)
		{
			return mBaseDirectory.getAbsolutePath();
		}

		return getDirectory();
	}

	/**
	 * Removes all cache files.
	 */
	public void deleteFiles() 
	{
		this.deleteRecursiveFiles(mCacheDirectory);
	}

	/**
	 * Deletes any files within directory and all sub-directories.
	 * @param directory the directory to process
	 */
	private void deleteRecursiveFiles(File directory)
	{
		File files[] = directory.listFiles();
		// listFiles() returns null when the directory is missing or unreadable; that case is
		// treated as empty.
		if (files == null)
			return;

		for (File temp: files)
		{
			if (temp.isDirectory())
			{
				this.deleteRecursiveFiles(temp);
				// A subdirectory is emptied before it is deleted, because File.delete() fails on
				// directories that are not empty.
				temp.delete();
			}

			// This deletes directories a second time; after line 460 has already removed a
			// directory, this call returns false and logs an error.
			if (!temp.delete())
			{
				ClientLog.e(LOG_TAG, "deleteFiles failed for " + temp.toString());
			}
		}
	}

	/**
	 * Removes a file from the cache
	 * @param mFile	the file to delete
	 */
	void deleteFile(File mFile) 
	{
		if (mFile == null) return;
		
		if (!mFile.delete())
		{
			ClientLog.e(LOG_TAG, "deleteFile failed for " + mFile.toString());
		}
	}

	/**
	 * Writes data to the file
	 * @param name		file name to write to
	 * @param extension	file extension
	 * @param data		data to write to the file
	 * @return			true on success, false on error
	 */
	boolean writeFile(String name, String extension, byte[] data)
	{
		try
		{
			int bytesRead;
			InputStream in = new ByteArrayInputStream(data);
			// An existing file with this name is overwritten.
			OutputStream out = new FileOutputStream(getFile(name, extension));
			byte[] buf = new byte[1024];
			
			while ((bytesRead = in.read(buf)) != -1)
			{
				out.write(buf, 0, bytesRead);
			}
			
			in.close();
			out.flush();
			out.close();
		}
		catch (FileNotFoundException e)
		{
			ClientLog.e(LOG_TAG, e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			// On any failure the streams are not closed here, and a partial file may remain on
			// disk.
			ClientLog.e(LOG_TAG, e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the total file size for all files and folder in the cache directory,
	 * calculated recursively.
	 * @return 	totalsize in byte 
	 */
	public long getFileStorageSize() 
	{
		Statistics statistics = new Statistics();
		this.getRecursiveStorageSize(mCacheDirectory, statistics);
		return statistics.size;
	}

	/**
	 * Returns the total number of files for all files and folder in the cache directory,
	 * calculated recursively.
	 * @return 	total number of files
	 */
	public long getFileCount()
	{
		Statistics statistics = new Statistics();
		this.getRecursiveStorageSize(mCacheDirectory, statistics);
		return statistics.count;
	}

	/**
	 * Adds size and number of all files below the given directory to the statistics.
	 */
	private void getRecursiveStorageSize(File directory, Statistics statistics)
	{
		File [] files = directory.listFiles();
		if (files == null)
			return;

		for (File temp: files)
		{
			// Directories add only the files they contain; they are not counted themselves.
			if (temp.isDirectory())
				this.getRecursiveStorageSize(temp, statistics);

			else
			{
				statistics.size  += temp.length();
				statistics.count += 1;
			}
		} 
	}

	private class Statistics {
		/**
		 * An int counter, so file counts above Integer.MAX_VALUE would overflow before being
		 * widened to long.
		 */
		int count;
		long size;
	}
}
