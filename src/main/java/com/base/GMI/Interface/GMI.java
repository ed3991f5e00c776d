package com.base.GMI.Interface;

import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;

/**
 * 
 * GMI operation in wired program
 *
 */
public interface GMI {
    /**
     * get GMI version
     * 
     * @return
     */
    public String version();

    /**
     * go back to the previous action
     * 
     * @param id
     * @param context
     */
    public void exit(int id, Class<?> context);

    /**
     * go to the destination action
     * 
     * @param id
     * @param context
     * @param params
     */
    public void gotoURL(int id, Class<?> context, String params);

    /**
     * Reloads the current page of the instance identified by id; it sits with exit, gotoURL and
     * historypage, which the WEBVIEW_* action names below mirror.
     */
    public void refresh(int id, Class<?> context);

    /**
     * jump to GMI index activity
     * 
     * @param id
     * @param context
     */
    public void historypage(int id, Class<?> context);

    /**
     * open application
     * 
     * @param packageName
     *            application package name
     */
    public void openApplication(String packageName);

    /**
     * @return application information JSON
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws NameNotFoundException
     */
    public String queryAppInfoByMarketDB() throws PackageManager.NameNotFoundException,
	    InstantiationException, ClassNotFoundException,
	    NoSuchMethodException, InvocationTargetException,
	    IllegalAccessException;

    /**
     * 
     * @param packageName
     * @return
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws NameNotFoundException
     */
    public String queryAppInfoByMarketDBConditonPackagename(String packageName)
	    throws PackageManager.NameNotFoundException, InvocationTargetException,
	    IllegalAccessException, InstantiationException,
	    NoSuchMethodException, ClassNotFoundException;

    /**
     * @param packageName
     * @return
     */
    public String queryAppInfoByPackageManager(String packageName);

    /**
     * Action names a page passes to select the matching navigation method; changing a value breaks
     * pages that still send the old string.
     */
    public final static String WEBVIEW_REFRESH = "refresh";
    public final static String WEBVIEW_GOTO_URL = "gotoURL";
    public final static String WEBVIEW_EXIT = "exit";
    /**
     * Key under which a navigation request carries its target address.
     */
    public final static String URL = "url";
    public final static String WEBVIEW_HISTORYPAGE = "historypage";
    /**
     * Key carrying the instance id that exit, gotoURL, refresh and historypage take as their first
     * argument.
     */
    public final static String INSTANCE_ID = "id";

    /**
     * The group, contact, message, call history and draft methods take and return JSON text, so
     * every result crosses to the page as a string.
     */
    String getGroups(String data);

    String setGroups(String data);

    String deleteGroups(String data);

    String clearGroups(String data);

    String getGroupsCount();

    String getContacts(String data);

    String getContactsCount();

    String setContacts(String data);

    String deleteContacts(String data);

    String exportPhonebook(String data);

    String importPhonebook(String data);

    String downloadPhonebook(String data);

    String setMessages(String data);

    String getMessages(String data);

    String deleteMessages(String data);

    String exportMessages(String data);

    /**
     * Takes a boxed Integer, so a caller may pass null for the sender where the primitive isRead
     * cannot be null.
     */
    public String deleteMessagesNews(int isRead, Integer messageSender);

    public String getCallhistorys(String data);

    public String deleteCallhistorys(String data);

    /**
     * export call history to designated path. <br>
     * {"filePath":"/sdcard/callHistory.xml"}
     */
    public String exportCallhistorys(String data);

    public String setDrafts(String data);

    public String getDrafts(String data);

    public String deleteDrafts(String data);

    /**
     * Boxed like deleteMessagesNews, so null is a legal argument here too.
     */
    public String getLineStatus(Integer isRead);

    /**
     * make a call
     * 
     * @param name
     * @param number
     * @param id
     * @param callingParty
     *            : "sip"
     * @param photo
     * @param lookupKey
     */
    public void dial(String name, String number, int id, int callingParty,
	    String photo, String lookupKey);

    /**
     * The id is the same call id that dial was given.
     */
    public void endCall(int id);

    /**
     * start intent service
     * @param clazz class`s name
     * @param data
     * @return 
     */
    int launchService(String clazz,String data);
}
