/*
 * Declares an account-access API whose constructor and every method throw RuntimeException with
 * the message "Stub!", so only its constants, column-name interfaces and signatures are usable.
 * All thirteen IAccountManager methods appear here without a Context and without the throws
 * RemoteException clause. The account queries, insertAccount and updateAccount also each have a
 * twin that takes a Context first. Reads return Account arrays, or a single Account by account id
 * or order id. The BluetoothAccount and the BsCallCenter data (by int id) have their own calls.
 */
package com.base.module.account;

import android.content.ContentValues;
import android.content.Context;

public class AccountManager {
    /**
     * Six, matching the six AccountID values 0 through 5.
     */
    public static final int ACCOUNTS_MAXIMUM = 6;


    /**
     * Static accessor; the constructor is package-private, so code outside com.base.module.account
     * has only this path, and both throw.
     */
    public static AccountManager instance() {
        throw new RuntimeException("Stub!");
    }

    AccountManager() {
        throw new RuntimeException("Stub!");
    }


    public Account[] getAccounts() {
        throw new RuntimeException("Stub!");
    }

    public Account[] getAccountsByOrder() {
        throw new RuntimeException("Stub!");
    }

    public Account[] getRegAccounts() {
        throw new RuntimeException("Stub!");
    }

    public Account[] getRegAccountsByOrder() {
        throw new RuntimeException("Stub!");
    }

    public Account[] getActiveAccounts() {
        throw new RuntimeException("Stub!");
    }

    public Account[] getActiveAccountsByOrder() {
        throw new RuntimeException("Stub!");
    }

    public Account getAccountByAccountID(int id) {
        throw new RuntimeException("Stub!");
    }

    public Account getAccountByOrderID(int id) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Deprecated; it takes a long order id with raw ContentValues rather than an Account, and its
     * Context overload further down is deprecated too.
     */
    @Deprecated
    public void insertAccount(long orderID, android.content.ContentValues v) {
        throw new RuntimeException("Stub!");
    }

    public void updateAccount(int id, Account a) {
        throw new RuntimeException("Stub!");
    }
    
    public Account[] getAccounts(Context _context) {
        throw new RuntimeException("Stub!");
    }

    public Account[] getAccountsByOrder(Context _context) {
        throw new RuntimeException("Stub!");
    }

    public Account[] getRegAccounts(Context _context) {
        throw new RuntimeException("Stub!");
    }

    public Account[] getRegAccountsByOrder(Context _context) {
        throw new RuntimeException("Stub!");
    }

    public Account[] getActiveAccounts(Context _context) {
        throw new RuntimeException("Stub!");
    }

    public Account[] getActiveAccountsByOrder(Context _context) {
        throw new RuntimeException("Stub!");
    }

    public Account getAccountByAccountID(Context _context, int id) {
        throw new RuntimeException("Stub!");
    }

    public Account getAccountByOrderID(Context _context, int id) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The Bluetooth entry has its own getter and updater that take no id; BluetoothAccount is not
     * an Account subtype, so it can never appear in the Account arrays returned above.
     */
    public BluetoothAccount getBluetoothAccount() {
        throw new RuntimeException("Stub!");
    }

    public void updateBluetoothAccount(BluetoothAccount a) {
        throw new RuntimeException("Stub!");
    }

    @Deprecated
    public void insertAccount(Context _context,long orderID, android.content.ContentValues v) {
        throw new RuntimeException("Stub!");
    }

    public void updateAccount(Context _context,int id, Account a) {
        throw new RuntimeException("Stub!");
    }

    public void updateBsCallCenter(int id, BsCallCenter a) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Keyed by an int id like updateBsCallCenter; neither of the two has a Context overload.
     */
    public BsCallCenter getBsCallCenter(int id) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Column-name strings; seven of them (UNCONDITIONAL_TO, STARTING_TIME, ENDING_TIME,
     * NO_ANSWER_TO, BUSY_TO, IN_TIME_TO, OUT_TIME_TO) end in an underscore, unlike the plain names
     * around them.
     */
    public static interface AccountPreferenceColumn {

        public static final String UNCONDITIONAL = "unconditional";
        public static final String NO_ANSWER_TIMEOUT = "no_answer_timeout";
        public static final String UNCONDITIONAL_TO = "allTo_";
        public static final String BY_TIME = "by_time";
        public static final String STARTING_TIME = "starttime_";
        public static final String ENDING_TIME = "finishtime_";
        public static final String NO_ANSWER_TO = "delayedForward_";
        public static final String BUSY_TO = "busyForward_";
        public static final String BY_CONDITION = "by_condition";
        public static final String IN_TIME_TO = "inTimeForward_";
        public static final String OUT_TIME_TO = "outTimeForward_";
        public static final String CALL_FORWARD = "call_forward";
        public static final String AUTO_ANSWER = "auto_answer";
        public static final String RINGTONE = "ringtone";
    }

    /**
     * Thirteen column names mixing lower-case values such as id, active and sca_enable with
     * Capitalized_Snake ones such as Account_Name; each has a matching getter/setter pair on
     * Account, with id pairing to getAccountID.
     */
    public static interface AccountAdvanceColumn {
        public static final String ID = "id";
        public static final String ACTIVE = "active";
        public static final String REGISTERED = "registered";
        public static final String ACCOUNT_NAME = "Account_Name";
        public static final String DISPLAY_NAME = "Display_Name";
        public static final String SIP_SERVER = "SIP_Server";
        public static final String OUTBOUND_PROXY = "Outbound_Proxy";
        public static final String SIP_USER_ID = "SIP_User_ID";
        public static final String SIP_AUTH_ID = "SIP_Auth_ID";
        public static final String SIP_AUTH_PASSWORD = "SIP_Auth_Password";
        public static final String VOICE_MAIL_USER_ID = "Voice_Mail_User_ID";
        public static final String BARGEIN_ENABLE = "bargein_enable";
        public static final String SCA_ENABLE = "sca_enable";
    }

    /**
     * Zero-based: ACCOUNT_1 is 0 and ACCOUNT_6 is 5, so ACCOUNTS_MAXIMUM (6) is one past the last
     * index, and BluetoothAccount.BLUETOOTH_ACCOUND_ID takes that next value, 6.
     */
    public static interface AccountID {
        public static final int ACCOUNT_1 = 0;
        public static final int ACCOUNT_2 = 1;
        public static final int ACCOUNT_3 = 2;
        public static final int ACCOUNT_4 = 3;
        public static final int ACCOUNT_5 = 4;
        public static final int ACCOUNT_6 = 5;
    }

    /**
     * Public static, not final and with no initializer, so both arrays stay null until some code
     * assigns them.
     */
    public static String[] AccountPreferenceProperties;
    public static String[] AccountAdvanceProperties;
    /**
     * Fourteen column names, as many as BsCallCenter has getter/setter properties.
     */
    public static interface AccountBsCallCenterColumn {
        public static final String AGENT_STATUS = "agent_status";
        public static final String AGENT_CODE = "agent_code";
        public static final String HOTEL_RESULT = "hotel_result";
        public static final String HOTEL_NONCE = "hotel_nonce";
        public static final String HOTEL_TIME = "hotel_time";
        public static final String HOTEL_GUEST_ADDR = "hotel_guest_addr";
        public static final String CALL_CENTER_NUMBER = "call_center_number";
        public static final String CALL_CENTER_NAME = "call_center_name";
        public static final String CALL_CENTER_STATUS = "call_center_status";
        public static final String CALL_INFO_CENTER_NAME = "call_info_center_name";
        public static final String CALL_INFO_USER_NAME = "call_info_user_name";
        public static final String CALL_INFO_WAIT_TIME = "call_info_wait_time";
        public static final String CALL_INFO_SESSION_NUMBER = "call_info_session_number";
        public static final String CALL_INFO_MAX_TIME = "call_info_max_time";
    }
    /**
     * Also non-final and uninitialized, so it is null until assigned.
     */
    public static String[] AccountBsCallCenterProperties;
}
