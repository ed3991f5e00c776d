/*
 * InnerWebview is a WebView built from a Context alone and adds setter-style methods for script,
 * file access, zoom, cache mode, cookies, this package's two client classes and a named
 * GMIInstance bridge, plus loaders for a web or local page or image.
 */
package com.base.Webkit;

import android.content.Context;
import android.webkit.WebView;

import com.base.GMI.GMIInstance;

public class InnerWebview extends WebView {
    public InnerWebview(Context context) {
	// Passing a null AttributeSet applies no XML attributes; since the (Context, AttributeSet)
	// constructor is not declared here, layout inflation cannot build this view.
	super(context, null);
	throw new RuntimeException("Stub!");
    }
    
    public void loadWebOrLocalHtml(String url) {
    	throw new RuntimeException("Stub!");
    }
    
    public void loadWebOrLocalImage(String url) {
    	throw new RuntimeException("Stub!");
    }
    
    public void setJavaScriptEnabled(boolean enable) {
	throw new RuntimeException("Stub!");
    }
    
    public void setAllowFileAccess(boolean enable){
	throw new RuntimeException("Stub!");
    }
    
    public void setBuiltInZoomControls(boolean enable) {
	throw new RuntimeException("Stub!");
    }
    
    public void setChacheMode(boolean network) {
	throw new RuntimeException("Stub!");
    }
    
    public void setInnerWebviewClient() {
	throw new RuntimeException("Stub!");
    }
    
    public void setInnerWebchromeClient() {
	throw new RuntimeException("Stub!");
    }
    
    public void setJavascriptInterface(GMIInstance GMI,	String name) {
	throw new RuntimeException("Stub!");
    }
    
    public void enableCookies(boolean enable) {
	throw new RuntimeException("Stub!");
    }
}
