/*
 * InnerWebchromeClient extends WebChromeClient to handle two WebView callbacks: a page title
 * arriving and page script calling alert(), where a true return means the JsResult is handled
 * here.
 */
package com.base.Webkit;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class InnerWebchromeClient extends WebChromeClient {
    
    public InnerWebchromeClient() {
	throw new RuntimeException("Stub!");
    }
    
	@Override
    public void onReceivedTitle(WebView view, String title) {
	throw new RuntimeException("Stub!");
    }
    
	@Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    	throw new RuntimeException("Stub!");
    }
}
