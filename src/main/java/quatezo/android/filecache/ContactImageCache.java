package quatezo.android.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;

/**
 * ContactImageCache manages image files cached for the contact integration.
 */
public class ContactImageCache extends FileCache 
{
	/** Log tag. */
	private final String LOG_TAG = "ContactImageCache";
	
	/** Maximum number of pending picture requests */
	private static final int MAX_PENDING_REQUESTS = 4;
	
	/** Image cache in memory */
	private LruCache<String, Bitmap> mMemoryCache;

	/** Pending picture requests */
	private ConcurrentHashMap<String, Boolean> mPendingRequests = new ConcurrentHashMap<String, Boolean>();
	
	/** Queued picture requests */
	private ConcurrentHashMap<String, Boolean> mQueuedRequests = new ConcurrentHashMap<String, Boolean>();
	
	/**
	 * Creates an instance of ContactImageCache
	 * @param context
	 */	
    public ContactImageCache(Context context) 
    {
    	super(context, "ContactImages");
    	
        // maxMemory() is in bytes, so this gives the heap limit in KB. For example, a 64 MB heap
        // gives 65536 KB and a cache of 8192 KB.
        final int memClass = (int)(Runtime.getRuntime().maxMemory()/1024);
        final int cacheSize = memClass / 8;
        ClientLog.i(LOG_TAG, "creating memory cache with size=" + cacheSize + "KB");
           
        // The capacity and sizeOf() must use the same unit. Both use KB, so the cache holds about
        // one eighth of the heap's worth of bitmaps.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) 
        {
        	/**
        	 * Returns the size in KB of given cache entry.
        	 * @param key		map key
        	 * @param bitmap	map entry
        	 */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) 
            {
                // Bitmaps under 1 KB count as size 0 here, so they do not add to the cache limit.
                return bitmap.getByteCount() / 1024;
            }
        };
    }
    
	/**
	 * Adds a new picture to the file cache
	 * @param name			key value for the new picture
	 * @param imageDataRaw	data as byte array
	 * @return			true:success false:error occurred
	 */
	public boolean addImage(String name, byte[] imageDataRaw)
	{	
		// convert byte stream to bitmap
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageDataRaw, 0, imageDataRaw.length);
		
		if (bitmap == null)
		{
			ClientLog.e(LOG_TAG, "addPicture: could not decode image data for image=" + name);
			return false;
		}
		
		ClientLog.i(LOG_TAG, "got picture: size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
		
		// scale image if it's too big
		if (bitmap.getWidth() > 240)
		{
			// The height is scaled by the same ratio as the width, which keeps the aspect ratio.
			// For example, 480x640 becomes 240x320.
			bitmap = getResizedBitmap(bitmap, 240, Math.round(((float)240 / (float)bitmap.getWidth()) * bitmap.getHeight()));
			ClientLog.i(LOG_TAG, "resizing bitmap to " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
		
		// convert bitmap to JPEG
		ByteArrayOutputStream bytesOutPngImage = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
		// The bitmap is written as JPEG at quality 100, whatever format the input bytes had. The
		// initial buffer size of width*height is only a capacity hint.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytesOutPngImage);
		
		// write image to cache
		if (!writeFile(name, "jpeg", bytesOutPngImage.toByteArray()))
		{
			ClientLog.e(LOG_TAG, "addPicture: writeFile failed for name=" + name);
			// The memory cache is left unchanged when the write fails, so memory and disk stay
			// consistent.
			return false;
		}
		
	    // add bitmap to memory cache
	    delBitmapFromMemoryCache(name);
	    // The old entry is removed first because addBitmapToMemoryCache() skips keys already
	    // present. Without the removal, a replaced picture would keep showing the stale bitmap.
	    addBitmapToMemoryCache(name, bitmap);

	    return true;
	}
	
	/**
	 * Removes an image from the cache
	 * @param bookId	key of the image
	 */	
	public void removeImage(String bookId) 
	{
		// remove file
		deleteFile(getFile(bookId, "jpeg"));
		
		// remove bitmap
		delBitmapFromMemoryCache(bookId);
	}

	/**
	 * Returns true if an image for the given bookId is available.
	 * @param bookId	key of the image
	 */			
	public boolean isImageAvailable(String bookId)
	{
		return getFile(bookId, "jpeg").exists();
	}

	/**
	 * Returns an image bitmap for the given bookId.
	 * @param bookId	key of the image
	 */	
	public Bitmap getBitmap(String bookId)
	{
		Bitmap bitmap = getBitmapFromMemoryCache(bookId);
		
		if (bitmap == null)
		{
			if (isImageAvailable(bookId)) 
			{
				ClientLog.v(LOG_TAG, "read image from store for bookId=" + bookId);
				// A decode failure returns null and nothing is cached, so the next call tries the
				// file again.
				bitmap = BitmapFactory.decodeFile(getFile(bookId, "jpeg").toString());
				ClientLog.v(LOG_TAG, "read image done");
				
				if (bitmap != null)
					addBitmapToMemoryCache(bookId, bitmap);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Adds an image request to the queue.
	 * @param id	BookId
	 */
	public void queueImageRequest(String id)
	{
		// send request
		if (!mPendingRequests.containsKey(id) && !mQueuedRequests.containsKey(id))
		{
			// queue if there are too many pending requests
			ClientLog.d(LOG_TAG, "queueImageRequest " + mPendingRequests.size()  + " pending, " + mQueuedRequests.size() + " queued");
			// At most MAX_PENDING_REQUESTS ids are in flight; any further ids wait in
			// mQueuedRequests. The size check and the put are not atomic, so concurrent callers
			// may go slightly over the limit.
			if (mPendingRequests.size() < MAX_PENDING_REQUESTS)
			{
				// The id counts as pending only once it is sent; without a service it is not kept,
				// so the next call for it asks again.
				if (MobileClientApp.sPalService != null)
				{
					mPendingRequests.put(id, true);
					ClientLog.d(LOG_TAG, "send request for id=" + id);
					MobileClientApp.sPalService.palReadUserPicture(id, new ReadUserPictureListener());
				}
			}
			else
			{
				ClientLog.d(LOG_TAG, "queue request for id=" + id);
				mQueuedRequests.put(id, true);
			}
		}
		else
			ClientLog.d(LOG_TAG, "queueImageRequest ignored for id=" + id);
	}
	
    /** Resizes a bitmap.
     * @param bm			the bitmap to resize
     * @param newWidth		the new width
     * @param newHeight		the new height
     * @return				the new bitmap
	 */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) 
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The source bitmap is recycled, so callers must not use the bitmap they passed in after
        // this call.
        bm.recycle();
        return resizedBitmap;
    }
    
	/**
	 * Adds a bitmap to the bitmap cache
	 * @param key
	 * @param bitmap
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) 
	{
	    if (getBitmapFromMemoryCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	/**
	 * Removes a bitmap from the bitmap cache
	 * @param key
	 */
	private void delBitmapFromMemoryCache(String key) 
	{
	    mMemoryCache.remove(key);
	}
	
	/**
	 * Returns a bitmap from the bitmap cache
	 * @param key
	 * @return	bitmap
	 */
	private Bitmap getBitmapFromMemoryCache(String key) 
	{
	    return mMemoryCache.get(key);
	}

	
	/////////////////////// PICTURE REQUEST LISTENER ////////////////////////////
	
	/**
	 * Picture request callback implementation
	 */
	private class ReadUserPictureListener extends PalServiceListener
	{
		/**
		 * Called when a response to a picture request is available.
		 * <p>See <i>userId</i> to determine the user whose picture this is.
		 * <p>
		 * @param userId	BookId
		 * @param data		response data
		 */		
		@Override
		public void onReadUserPictureResponse(String userId, ResponseData data) 
		{
			super.onReadUserPictureResponse(userId, data);

			// check if this image was pending
			if (!mPendingRequests.containsKey(userId))
			{
				ClientLog.e(LOG_TAG, "got user picture for non-pending id " + userId);
				return;
			}
			
			mPendingRequests.remove(userId);

			// remove first queued request, add it to pending requests and send it
			Set<String> queued = mQueuedRequests.keySet();
			if (queued.size() > 0)
			{
				// ConcurrentHashMap has no defined order, so the "first" queued id is arbitrary
				// and is not FIFO.
				String id = (String) queued.toArray()[0];
				mQueuedRequests.remove(id);
				// The queued id takes the slot just freed, which keeps the pending count at or
				// below the limit; without a service it is dropped and asked for again later.
				if (MobileClientApp.sPalService != null)
				{
					mPendingRequests.put(id, true);
					ClientLog.d(LOG_TAG, "send pending request for id=" + id);
					MobileClientApp.sPalService.palReadUserPicture(id, new ReadUserPictureListener());
				}
			}
		}		
	}

	/**
	 * Removes all image files. And the cache.
	 */
	@Override
	public void deleteFiles() 
	{
		super.deleteFiles();
		// Files are deleted first and then the memory cache is cleared, so getBitmap() cannot
		// return bitmaps whose files are gone.
		mMemoryCache.evictAll();
	}

	/**
	 * Clears the image cache in memory.
	 */
	public void clearCache() 
	{
		mMemoryCache.evictAll();
	}
}
