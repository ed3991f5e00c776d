/*
 * InnerWebviewClient extends WebViewClient and hooks the page lifecycle WebView reports: URL
 * loads, page start and finish, load errors with a code and failing URL, and HTTP authentication
 * requests.
 */
package com.base.Webkit;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InnerWebviewClient extends WebViewClient {
    
    public InnerWebviewClient() {
	throw new RuntimeException("Stub!");
    }
    
    /**
     * Returning true keeps WebView from loading urlText itself; returning false lets WebView load
     * it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlText) {
    	throw new RuntimeException("Stub!");
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	throw new RuntimeException("Stub!");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
	throw new RuntimeException("Stub!");	
    }

	@Override
    public void onReceivedError(WebView view, int errorCode,
	    String description, String failingUrl) {
        throw new RuntimeException("Stub!");
    }

	@Override
    public void onReceivedHttpAuthRequest(WebView view,
	    HttpAuthHandler handler, String host, String realm) {
	throw new RuntimeException("Stub!");
    }
}
