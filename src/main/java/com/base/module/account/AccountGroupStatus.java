/*
 * Declares an account-grouping API in which every constructor and method throws RuntimeException
 * with the message "Stub!", including those of its two inner classes. By signature, the outer
 * class takes a Context and an Account array, maps one Account to a next or standby Account, and
 * returns AccountGroupItem lists from getGroupAccount. It also carries call details: a number, a
 * header string, an int call type and a video flag. AccountGroupItem accepts BridgeAccount entries
 * through addAccountToList and gives back Account or BridgeAccount values. None of this is
 * reachable at runtime; the declarations fix only the types and call shapes.
 */
package com.base.module.account;

import android.content.Context;

import java.util.ArrayList;

public class AccountGroupStatus {


    public AccountGroupStatus() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Static accessor returning AccountGroupStatus; like the public no-arg constructor beside it,
     * it throws, so neither path yields an instance.
     */
    public static AccountGroupStatus instance() {
        throw new RuntimeException("Stub!");
    }

    public void setContext(Context context) {
        throw new RuntimeException("Stub!");
    }
    
    /**
     * Takes the same Account[] shape that AccountManager's getAccounts family returns.
     */
    public void setAccountInfos(Account[] accounts) {
        throw new RuntimeException("Stub!");
    }
    
    public ArrayList<AccountGroupItem> getGroupAccount() {
        throw new RuntimeException("Stub!");
    }
    
    public void setAccountHasUsed(Account account) {
        throw new RuntimeException("Stub!");
    }
    
    /**
     * Takes a group id alongside the Account, while setBridgeAccountActive below takes a boolean
     * instead; neither body reads its arguments.
     */
    public void setAccountActive(Account account, int groupID){
        throw new RuntimeException("Stub!");
    }
    
    public boolean isRetryErrorCode(int errorCode){
        throw new RuntimeException("Stub!");
    }
    
    /**
     * getNextAccount and getStandbyAccount each map one Account to another, and
     * isStandbyAccountUsed answers a yes/no question about the same kind of argument; all three
     * throw before reading it.
     */
    public Account getNextAccount(Account account) {
        throw new RuntimeException("Stub!");
    }
    
    public Account getStandbyAccount(Account account) {
        throw new RuntimeException("Stub!");
    }
    
    public boolean isStandbyAccountUsed(Account account) {
        throw new RuntimeException("Stub!");
    }
    
    public void setBridgeAccountActive(Account account, boolean active) {
        throw new RuntimeException("Stub!");
    }
    
    public void reInitAllAccountToDefault() {
        throw new RuntimeException("Stub!");
    }
    
    public boolean isAllowAddLyncAccount(Account account) {
        throw new RuntimeException("Stub!");
    }
    
    public boolean isVideo() {
        throw new RuntimeException("Stub!");
    }
    
    public void setIsVideo(boolean isVideo) {
        throw new RuntimeException("Stub!");
    }
    
    public String getCallNumber() {
        throw new RuntimeException("Stub!");
    }
    
    public void setCallNumber(String callNumber) {
        throw new RuntimeException("Stub!");
    }
    
    public String getHeaderString() {
        throw new RuntimeException("Stub!");
    }

    public void setHeaderString(String headerString) {
        throw new RuntimeException("Stub!");
    }
    
    public int getCallType() {
        throw new RuntimeException("Stub!");
    }

    public void setCallType(int type) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Package-private, non-static inner class: constructing it needs an enclosing
     * AccountGroupStatus instance, and code outside com.base.module.account cannot name the type.
     */
    class BridgeAccount {
        
        public BridgeAccount() {
            throw new RuntimeException("Stub!");
        }
        
        /**
         * Its accessor pairs cover an account id, group id, SIP user id, SIP server and account
         * name, much like parts of Account, but the class declares no fields and each get and set
         * throws.
         */
        public boolean isHasUsed() {
            throw new RuntimeException("Stub!");
        }

        public void setHasUsed(boolean hasUsed) {
            throw new RuntimeException("Stub!");
        }

        public boolean isActive() {
            throw new RuntimeException("Stub!");
        }

        public void setIsActive(boolean isActive) {
            throw new RuntimeException("Stub!");
        }

        public boolean isRegistered() {
            throw new RuntimeException("Stub!");
        }

        public void setIsRegistered(boolean isRegistered) {
            throw new RuntimeException("Stub!");
        }

        public int getAccountId() {
            throw new RuntimeException("Stub!");
        }

        public void setAccountId(int accId) {
            throw new RuntimeException("Stub!");
        }

        public int getGroupId() {
            throw new RuntimeException("Stub!");
        }

        public void setGroupId(int groupId) {
            throw new RuntimeException("Stub!");
        }

        public String getSipUserId() {
            throw new RuntimeException("Stub!");
        }

        public void setSipUserId(String sipUserId) {
            throw new RuntimeException("Stub!");
        }

        public String getSipServer() {
            throw new RuntimeException("Stub!");
        }

        public void setSipServer(String sipServer) {
            throw new RuntimeException("Stub!");
        }

        public String getAccountName() {
            throw new RuntimeException("Stub!");
        }

        public void setAccountName(String accountName) {
            throw new RuntimeException("Stub!");
        }
       
    }

    /**
     * Public, non-static inner class; creating one needs an enclosing AccountGroupStatus instance,
     * as in outer.new AccountGroupItem(), and its constructor throws anyway.
     */
    public class AccountGroupItem {
        public AccountGroupItem() {
            throw new RuntimeException("Stub!");
        }
        public void addAccountToList(BridgeAccount groupAcc) {
            throw new RuntimeException("Stub!");
        }
        public int getGroupId() {
            throw new RuntimeException("Stub!");
        }
        public void setGroupId(int groupId) {
            throw new RuntimeException("Stub!");
        }
        public void reinitAccountList() {
            throw new RuntimeException("Stub!");
        }
        /**
         * getStandbyAccount returns an Account, while getStandbyBridgeAccount returns the inner
         * BridgeAccount form; both throw.
         */
        public Account getStandbyAccount() {
            throw new RuntimeException("Stub!");
        }
        public BridgeAccount getStandbyBridgeAccount() {
            throw new RuntimeException("Stub!");
        }
        public boolean isStandbyAccountUsed() {
            throw new RuntimeException("Stub!");
        }
        public boolean isAllowAddLyncAccount() {
            throw new RuntimeException("Stub!");
        }
        public Account getShowAccount() {
            throw new RuntimeException("Stub!");
        }
    }
}
