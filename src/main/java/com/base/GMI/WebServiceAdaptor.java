/*
 * Declares an adaptor built from a Context whose methods all return String and take String or
 * boxed Integer arguments. Every constructor and method body throws RuntimeException with the
 * message "Stub!", so it keeps no state and imposes no call order.
 */
package com.base.GMI;

import android.content.Context;

public class WebServiceAdaptor {
    public WebServiceAdaptor(Context context) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Parameters run lineID, type, delay, number, language, while GMIInstance.dial puts number
     * second and adds mode. Match arguments by name, not position.
     */
    public String originateCall(Integer lineID, Integer type, Integer delay, String number, String language) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Boxed Integer arguments here and in endCall, getMessage, getLastCall, removeMessage and
     * removeCall accept null at compile time, unlike the primitive int lineID of
     * SimpleGMI.endCall.
     */
    public String getLineStatus(Integer lineID) {
        throw new RuntimeException("Stub!");
    }

    public String endCall(Integer lineID) {
        throw new RuntimeException("Stub!");
    }

    public String getGroupCount() {
        throw new RuntimeException("Stub!");
    }

    public String getGroup(String fromIndex) {
        throw new RuntimeException("Stub!");
    }

    public String setGroup(String name) {
        throw new RuntimeException("Stub!");
    }

    public String removeGroup(String id) {
        throw new RuntimeException("Stub!");
    }

    public String clearGroup(String id) {
        throw new RuntimeException("Stub!");
    }

    public String getContactCount() {
        throw new RuntimeException("Stub!");
    }

    /**
     * All three arguments are Strings, so any numeric value must be passed as text, for example
     * "0" rather than 0.
     */
    public String getContact(String filter, String skip, String take) {
        throw new RuntimeException("Stub!");
    }

    public String setContact(String name) {
        throw new RuntimeException("Stub!");
    }

    public String removeContact(String id) {
        throw new RuntimeException("Stub!");
    }

    public String moveToDefault(String id) {
        throw new RuntimeException("Stub!");
    }

    public String getMessage(Integer folderID) {
        throw new RuntimeException("Stub!");
    }

    /**
     * folderID is a String here but an Integer in getMessage, so the same folder must be given as
     * text to one method and as a boxed number to the other.
     */
    public String setNewMessage(String folderID, String flag, String account, Integer type) {
        throw new RuntimeException("Stub!");
    }

    public String sendDraftMessage(String id) {
        throw new RuntimeException("Stub!");
    }

    public String removeMessage(String id, Integer type) {
        throw new RuntimeException("Stub!");
    }

    public String saveMessage(String address) {
        throw new RuntimeException("Stub!");
    }

    public String getLastCall(Integer name) {
        throw new RuntimeException("Stub!");
    }

    public String removeCall(String id, Integer type) {
        throw new RuntimeException("Stub!");
    }

    public String saveCallhistory(String number) {
        throw new RuntimeException("Stub!");
    }

    public String exportPhonebook(String data) {
        throw new RuntimeException("Stub!");
    }

    public String importPhonebook(String number) {
        throw new RuntimeException("Stub!");
    }

    public String downloadPhonebook(String count) {
        throw new RuntimeException("Stub!");
    }

    public String launchService(String serviceName, String action) {
        throw new RuntimeException("Stub!");
    }

    public String getTimeZoneList() {
        throw new RuntimeException("Stub!");
    }
}
