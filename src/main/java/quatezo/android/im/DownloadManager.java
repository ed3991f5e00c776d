/*
 * Runs two kinds of REST downloads. Preview requests go into a queue that one worker thread drains
 * in order. Full-file downloads each start a thread of their own at once. mDownloadPending is
 * switched to true by enqueue and to false by the worker, both under the mRequestList lock. That
 * keeps at most one worker alive and means a request queued as the worker exits is never stranded.
 * Both paths report through the listener's fileDownloadComplete, with true for a preview and false
 * for a full file.
 */
package quatezo.android.im;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import quatezo.android.app.ClientLog;
import quatezo.android.im.filetransfer.FileTransferRest;
import quatezo.android.util.GenericListener;

public class DownloadManager {
  private final static String LOG_TAG = "DownloadManager";
  
  /**
   * A plain ArrayList shared between the caller and the worker thread; every access locks on it.
   */
  private final ArrayList<DownloadRequest> mRequestList = new ArrayList<>();
  /**
   * True while a preview worker thread is running or about to start.
   */
  private final AtomicBoolean mDownloadPending = new AtomicBoolean();
  private GenericListener mListener = null;
  
  // Hide it against the outside
  DownloadManager() {
  }
  
  public void setListener(GenericListener onDownloadComplete) {
    mListener = onDownloadComplete;
  }

  /**
   * Rejects a key that is still queued, including the one being downloaded now, because the worker
   * removes a request only after finishing it.
   */
  void enqueuePreviewDownloadRequest(String restPath, String key, File targetFile) {
    synchronized (mRequestList) {
      if (this.isDownloadPending(key)) {
        ClientLog.e(LOG_TAG, "enqueuePreviewDownloadRequest while already queued: key=" + key);
        return;
      }
      
      mRequestList.add(new DownloadRequest(restPath, key, targetFile));
      // Starts a worker only on a false-to-true switch, so a worker that is already running picks
      // up the new request.
      if (mDownloadPending.compareAndSet(false, true)) {
        new Thread(new DownloadRunnable()).start();
      }
    }
  }
  
  /**
   * Must be called with mRequestList locked, as enqueuePreviewDownloadRequest does.
   */
  private boolean isDownloadPending(String key) {
    for (DownloadRequest request : mRequestList) {
      if (request.getKey().equals(key)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Not queued or deduplicated: each call starts its own thread, even for a key already
   * downloading.
   */
  public void download(String restPath, String key, File targetFile) {
    new DownloadFileThread(restPath, key, targetFile).start();
  }
  
  /**
   * Drops waiting previews only. A preview in progress completes, after which the worker finds the
   * queue empty and exits. Full-file threads keep running.
   */
  void shutdown() {
    ClientLog.i(LOG_TAG, "shutdown");
    synchronized (mRequestList) {
      mRequestList.clear();
    }
  }

  private static class DownloadRequest {
    private final String mRestPath;
    private final String mKey;
    private final File   mTargetFile;
    
    DownloadRequest(String restPath, String key, File targetFile) {
      mRestPath = restPath;
      mKey = key;
      mTargetFile = targetFile;
    }
    
    public String getKey() {
      return mKey;
    }

    File getTargetFile() {
      return mTargetFile;
    }
  }

  /**
   * Takes the head without removing it, so isDownloadPending still sees the key. The download runs
   * outside the lock, so enqueue calls are not blocked. The listener is called before removal, so
   * re-enqueuing the same key from inside the callback is rejected.
   */
  private class DownloadRunnable implements Runnable {
    @Override
    public void run() {
      ClientLog.i(LOG_TAG, "downloadThread started");
      
      while (true) {
        DownloadRequest request;
        synchronized (mRequestList) {
          if (mRequestList.isEmpty()) {
            mDownloadPending.set(false);
            break;
          }
          request = mRequestList.get(0);
        }
        ClientLog.i(LOG_TAG, "initiate preview download for key=" + request.getKey()
            + " targetFile=" + request.getTargetFile());
        FileTransferRest fileTransferRest = new FileTransferRest(request.mRestPath);
        boolean successful = fileTransferRest.downloadPreview(request.getKey(), request.getTargetFile());
        if (mListener != null) {
          mListener.fileDownloadComplete(request.getKey(), true, successful);
        }
        // Removed by identity because shutdown may have cleared the queue during the download.
        synchronized (mRequestList) {
          mRequestList.remove(request);
        }
      }
      
      ClientLog.i(LOG_TAG, "downloadThread stopped");
    }
  };
  /**
   * Any exception is caught and logged. The finally block always notifies the listener, with false
   * for success if the download threw.
   */
  private class DownloadFileThread extends Thread {
    private final String mRestPath;
    private final String mKey;
    private final File mTargetFile;
    
    DownloadFileThread(String restPath, String key, File targetFile) {
      mRestPath = restPath;
      mKey = key;
      mTargetFile = targetFile;
    }

    @Override
    public void run() {
      boolean isSuccessful = false;
      try {
        ClientLog.i(LOG_TAG,"initiate file download for key=" + mKey);

        FileTransferRest ftr = new FileTransferRest(mRestPath);
        isSuccessful = ftr.downloadFile(mKey, mTargetFile);
        ClientLog.i(LOG_TAG,"file download done. success=" + isSuccessful);
      } 
      catch (Exception e) {
        ClientLog.e(LOG_TAG,"download failed for key=" + mKey + ": " + e.getMessage());
      }
      finally {
        if (mListener != null) {
          mListener.fileDownloadComplete(mKey, false, isSuccessful);
        }
      }
    }
  };
}
