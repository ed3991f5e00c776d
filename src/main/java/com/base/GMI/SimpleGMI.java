/*
 * Declares an implementation of the GMI interface together with public String and int constants.
 * Every constructor and method body throws RuntimeException with the message "Stub!", so nothing
 * is stored and no call order changes the result. The constants are compile-time values, so
 * reading them never runs any of the throwing code. The constructor is package-private, so code
 * outside com.base.GMI cannot call it and must use instance().
 */
package com.base.GMI;

import android.content.Context;
import android.content.pm.PackageManager;

import com.base.GMI.Interface.GMI;

import java.lang.reflect.InvocationTargetException;

public class SimpleGMI implements GMI {
    /**
     * TAG and the key strings below are static final compile-time constants, so other classes get
     * them inlined and can use them without creating an object.
     */
    public static final String TAG = "SimpleGMI";
    public static final String ACCOUNT = "account";
    public static final String CONTENT = "message";
    public static final String FLAG = "flag";
    public static final String NUMBER = "number";
    public static final String SIMPLEGMI = "simpleGMI";
    /**
     * The status codes are String values, so compare them with equals rather than as numbers. The
     * values are 0, 1, 4 and 99, with no 2 or 3 defined.
     */
    public static final String STATUS_SUCCESS = "0";
    public static final String STATUS_BUSY = "1";
    public static final String STATUS_FAILED = "4";
    public static final String STATUS_IDLE = "99";

    /**
     * GMI_VERSION is text, not a number, so ordering versions as strings misleads:
     * "10".compareTo("9") is negative even though 10 is greater than 9.
     */
    public static final String GMI_VERSION = "9";

    /**
     * The four receiver flags are the consecutive ints 0 to 3, the same int type that
     * setBroadcastReceiverFlag takes and getBroadcastReceiverFlag returns.
     */
    public static final int IDLE_BROADCAST_RECEIVER = 0;
    public static final int BUSY_BROADCAST_RECEIVER = 1;
    public static final int CONTACTS_BROADCAST_RECEIVER_SUCCESS = 2;
    public static final int CONTACTS_BROADCAST_RECEIVER_FAILED = 3;

    /**
     * 通讯录导入导出标志位存储
     */
    public static final String PHONEBOOK_STATUS_NVRAM = "phonebook_status";

    /**
     * 应用市场APPSTORE包名路径
     */
    public static final String MARKET_PACKAGENAME = "com.base.module.pack";
    /**
     * Holds a fully qualified class name, MARKET_PACKAGENAME followed by ".dao.PackDao", in the
     * dotted form that Class.forName accepts.
     */
    public static final String MAEKET_PACKAGTE_PACKDAO = "com.base.module.pack.dao.PackDao";

    /**
     * Package-private, so only classes in com.base.GMI can call it, and like every body in this
     * class it throws RuntimeException.
     */
    SimpleGMI() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Static accessor typed to return SimpleGMI. Its body throws, so no object is handed out.
     */
    public static SimpleGMI instance() {
        throw new RuntimeException("Stub!");
    }

    public void setContext(Context context) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Takes the same Context and Class<?> pair that the GMIInstance constructor takes.
     */
    public void setSimpleGMI(Context context, Class<?> cls) {
        throw new RuntimeException("Stub!");
    }

    public void bindPhoneService() {
        throw new RuntimeException("Stub!");
    }

    public void unbindPhoneService() {
        throw new RuntimeException("Stub!");
    }

    public String getAccountName(String id) {
        throw new RuntimeException("Stub!");
    }

    public String getAccountID(String name) {
        throw new RuntimeException("Stub!");
    }

    public void setBroadcastReceiverFlag(int receiver) {
        throw new RuntimeException("Stub!");
    }

    public int getBroadcastReceiverFlag() {
        throw new RuntimeException("Stub!");
    }

    /**
     * delayTime is a long, so a delay such as 3000000000 fits even though it is above
     * Integer.MAX_VALUE.
     */
    public void quickCommand(long delayTime, String input) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String version() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Returns int here, while GMIInstance.launchService returns void and
     * WebServiceAdaptor.launchService returns String for the same two String parameters.
     */
    @Override
    public int launchService(String serviceName, String action) {
        throw new RuntimeException("Stub!");
    }

    public void sendMessage(String text) {
        throw new RuntimeException("Stub!");
    }

    public void sendMMS(String address, String subject, String body) {
        throw new RuntimeException("Stub!");
    }

    public void playAudio(String url) {
        throw new RuntimeException("Stub!");
    }

    public void playVideo(String url) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Parameters run name, number, lineID, repeats, language, account, which is a different order
     * and set from GMIInstance.dial. Arguments cannot be moved between the two by position.
     */
    @Override
    public void dial(String name, String number, int lineID, int repeats, String language, String account) {
        throw new RuntimeException("Stub!");
    }

    /**
     * lineID is a boxed Integer, so null compiles here. The body throws before any unboxing could
     * happen.
     */
    @Override
    public String getLineStatus(Integer lineID) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void endCall(int lineID) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getGroupsCount() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getGroups(String accountID) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String setGroups(String groups) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String clearGroups(String comments) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String deleteGroups(String comments) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getContactsCount() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getContacts(String accountID) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String setContacts(String name) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String deleteContacts(String name) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String exportPhonebook(String format) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String importPhonebook(String format) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String downloadPhonebook(String url) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getDrafts(String drafts) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String setDrafts(String drafts) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Mixes a primitive int with a boxed Integer id, so only id can be passed as null.
     */
    @Override
    public String deleteMessagesNews(int randomNum, Integer id) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String deleteDrafts(String drafts) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getMessages(String messages) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String setMessages(String messages) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String deleteMessages(String messages) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String exportMessages(String messages) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getCallhistorys(String callhistorys) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String deleteCallhistorys(String callhistorys) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String exportCallhistorys(String callhistorys) {
        throw new RuntimeException("Stub!");
    }

    /**
     * refresh, historypage, exit and gotoURL each take an int func and a Class<?> here. The
     * GMIInstance methods with the same names take nothing or a single String.
     */
    @Override
    public void refresh(int func, Class<?> cls) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void historypage(int func, Class<?> cls) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void exit(int func, Class<?> cls) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void gotoURL(int func, Class<?> cls, String url) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void openApplication(String packageName) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String queryAppInfoByPackageManager(String packages) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Declares six checked exceptions, PackageManager.NameNotFoundException plus five from
     * reflective class loading and invocation. Every caller must catch or rethrow them, although
     * the body actually throws the unchecked RuntimeException.
     */
    @Override
    public String queryAppInfoByMarketDBConditonPackagename(String pkgs) throws PackageManager.NameNotFoundException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException, ClassNotFoundException {
        throw new RuntimeException("Stub!");
    }

    /**
     * Declares the same six checked exceptions in another order. The order inside a throws clause
     * has no effect on callers.
     */
    @Override
    public String queryAppInfoByMarketDB() throws PackageManager.NameNotFoundException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        throw new RuntimeException("Stub!");
    }

    public String getTimeZoneList() {
        throw new RuntimeException("Stub!");
    }
}
