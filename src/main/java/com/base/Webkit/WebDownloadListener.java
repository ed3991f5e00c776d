/*
 * WebDownloadListener implements DownloadListener, which WebView calls with a URL, user agent,
 * disposition, MIME type and length when a link leads to a file; an intent action string comes
 * from a constructor or setIntentAction.
 */
package com.base.Webkit;

import android.content.Context;
import android.webkit.DownloadListener;

public class WebDownloadListener implements DownloadListener {
    public WebDownloadListener(Context context) {
	   throw new RuntimeException("Stub!");
    }
    
    public WebDownloadListener(Context context, String action) {
	throw new RuntimeException("Stub!");
    }
    
    public void setIntentAction(String intentAction) {
	throw new RuntimeException("Stub!");
    }
    
    @Override
    public void onDownloadStart(String url, String userAgent,
	    String contentDisposition, String mimetype, long contentLength) {
	throw new RuntimeException("Stub!");
    }
}
