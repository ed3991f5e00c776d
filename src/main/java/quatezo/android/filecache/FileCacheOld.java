package quatezo.android.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import quatezo.android.app.Base64;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.Data;

/**
 * FileCache manages files in cache.<p> 
 * A cache directory is used by the app on internal storage to store cache files.<br> 
 */
public class FileCacheOld 
{
	/** Log tag. */
	private final String LOG_TAG = "FileCacheOld";

	/** Cache directory for ongoing connections */
	private File cacheDir;

	/**
	 * Creates a FileCacheOld using the application context.
	 */
    public FileCacheOld() 
    {
    	// Uses the application instance, so this constructor needs the app to be initialized
    	// first.
    	init(MobileClientApp.getInstance());
    }
    
	/**
	 * Creates a FileCacheOld.
	 * 
	 * @param context	the activity context
	 */	
    public FileCacheOld(Context context) 
    {
    	init(context);
	}
    
	/**
	 * Initialize the FileCacheOld
	 */
    private void init(Context context)
    {
		// we store files in an explicit directory 'ContactImages' at internal memory
		cacheDir = new File(context.getFilesDir().getPath() + File.separator + "ContactImages");
		
        // if this directory does not exist we create it
        if (!cacheDir.exists()) 
        {
       		cacheDir.mkdirs();
        }   	
    }

    /**
	 * Returns a file instance for the cache dir and the given id.
	 * @param vssId
	 * @return
	 */
	public File getFile(String vssId) 
	{
		return new File(cacheDir, vssId);
	}

	/**
	 * Returns the directory path of the cache directory.
	 * @return
	 */
	public String getDirectory()
	{
		return cacheDir.getAbsolutePath();
	}

	public void deleteFiles() 
	{
		File[] files = cacheDir.listFiles();
		if (files == null) return;
		// Only the top level is deleted; failures are ignored, and non-empty subdirectories
		// remain.
		for (File f : files) f.delete();
	}

	public boolean isPictureAvailable(String bookId)
	{
		return getFile(bookId).exists();
	}
	
	public void addPicture(String name, String imageDataRaw)
	{
		byte[] imageData;
		
		try 
		{
			// convert from BASE64 to byte data
			imageData = Base64.decode(imageDataRaw);
		} 
		catch (IOException e)
		{
			ClientLog.e(LOG_TAG, "addPicture: IOException");
			return;
		}
		
		// convert byte stream to bitmap
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		
		if (bitmap == null)
		{
			ClientLog.e(LOG_TAG, "addPicture: could not decode image data for image=" + name);
			return;
		}
		
		ClientLog.e(LOG_TAG, "got picture: size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
		
		// scale image if it's too big
		if (bitmap.getWidth() > 240)
		{
			bitmap = getResizedBitmap(bitmap, 240, Math.round(((float)240 / (float)bitmap.getWidth()) * bitmap.getHeight()));
			ClientLog.e(LOG_TAG, "resizing bitmap to " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
		
		// convert bitmap to JPEG
		ByteArrayOutputStream bytesOutPngImage = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutPngImage);
		
		// write image to cache & notify data model
		if (!writeFile(name, bytesOutPngImage.toByteArray()))
		{
			ClientLog.e(LOG_TAG, "addPicture: writeFile failed for name=" + name);
			return;
		}
		
		// notify data model
		Data.onAddressBookChanged();
	}
	
	public Bitmap getBitmap(String bookId)
	{
		File file = getFile(bookId);
		if (file.exists()) 
		{			
			// Every call decodes from disk; this class has no memory cache.
			return BitmapFactory.decodeFile(file.toString());
		}
		return null;
	}
	
	
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) 
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }
   
	private boolean writeFile(String name, byte[] data)
	{
		try
		{
			int bytesRead;
			InputStream in = new ByteArrayInputStream(data);
			OutputStream out = new FileOutputStream(getFile(name));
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
			ClientLog.e(LOG_TAG, e.getMessage());
			return false;
		}
		
		return true;
	}
}
