/*
 * Declares an instance-level API that is built from a Context and a Class<?> and holds no state.
 * Every constructor and method body throws RuntimeException with the message "Stub!", so each call
 * fails at once and no order of calls changes the outcome. Four of its methods carry
 * @JavascriptInterface and the rest do not.
 */
package com.base.GMI;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class GMIInstance {

    public GMIInstance(Context context, Class<?> activity) {
        throw new RuntimeException("Stub!");
    }

    public void setInstanceID(int instanceID) {
        throw new RuntimeException("Stub!");
    }

    public void setClassName(Class<?> className) {
        throw new RuntimeException("Stub!");
    }

    public String version() {
        throw new RuntimeException("Stub!");
    }

    public void launchService(String serviceName, String action) {
        throw new RuntimeException("Stub!");
    }

    public void play(String address, int mode, int timeOut, String languageString) {
        throw new RuntimeException("Stub!");
    }

    public void dial(int lineID, String number, int type, int delay, String languageString, int mode) {
        throw new RuntimeException("Stub!");
    }

    public void refresh() {
        throw new RuntimeException("Stub!");
    }

    public void historypage(String historyURL) {
        throw new RuntimeException("Stub!");
    }

    public void exit() {
        throw new RuntimeException("Stub!");
    }

    public void gotoURL(String url) {
        throw new RuntimeException("Stub!");
    }

    @JavascriptInterface
    public void openApplication(String packageName) {
        throw new RuntimeException("Stub!");
    }

    @JavascriptInterface
    public String queryAppInfoByPackageManager(String packages) {
        throw new RuntimeException("Stub!");
    }

    @JavascriptInterface
    public String queryAppInfoByMarketDBConditonPackagename(String packages) {
        throw new RuntimeException("Stub!");
    }

    @JavascriptInterface
    public String queryAppInfoByMarketDB() {
        throw new RuntimeException("Stub!");
    }
}
