/*
 * Static facade over a SIP account service that is registered with the shared ApiClient under the
 * name held in API. Each static method gets the ApiClient singleton and throws
 * ApiUninitializedException when it is null. It then looks up the service by name, casts it to
 * ISipAccountApi, forwards its arguments unchanged and returns the result as is. No state is kept
 * here, so the ApiClient must be set up before any call. The object registered under API must
 * implement ISipAccountApi, or the cast throws ClassCastException.
 */
package com.gs.account.api;

import com.gs.account.entity.SipAccount;
import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;

import java.util.List;

@Deprecated
public class SipAccountApi {

    /**
     * Lookup key passed to ApiClient.getApi; the service must be registered under exactly this
     * string for any method below to reach it.
     */
    public static final String API = "SipAccountApi";

    /**
     * Contract the registered service implements. The static methods map one to one onto it,
     * except that the list overload updateSipAccount(List) forwards to updateSipAccounts.
     */
    public interface ISipAccountApi extends IApi {
        List<SipAccount> getSipAccountsByGroupId(int groupId);

        SipAccount getNextRegisteredAccountFromGroup(int groupId, int currentId);

        boolean updateSipAccount(SipAccount account);

        boolean updateSipAccounts(List<SipAccount> accounts);

        SipAccount getSipAccountById(int accountId);

        List<SipAccount> getAllSipAccountsByGroupFilter();

        List<SipAccount> getAllSipAccounts();

        List<SipAccount> getUsableSipAccountsByGroupFilter();

        List<SipAccount> getUsableSipAccounts();

        boolean isSipAccount(int accountId);

        boolean isIPVTAccount(int accountId);

        boolean hasNewVoiceMail();
    }

    /**
     * Every static method repeats this shape; the null check turns a missing client into
     * ApiUninitializedException rather than a NullPointerException on getApi.
     */
    public static List<SipAccount> getAllSipAccounts() {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getAllSipAccounts();
    }

    public static List<SipAccount> getAllSipAccountsByGroupFilter() {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getAllSipAccountsByGroupFilter();
    }

    public static List<SipAccount> getUsableSipAccountsByGroupFilter() {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getUsableSipAccountsByGroupFilter();
    }

    public static List<SipAccount> getUsableSipAccounts() {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getUsableSipAccounts();
    }

    public static List<SipAccount> getSipAccountsByGroupId(int groupId) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getSipAccountsByGroupId(groupId);
    }

    public static SipAccount getSipAccountById(int accountId) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getSipAccountById(accountId);
    }

    /**
     * Both ids pass straight through; which account counts as the next one after currentId in
     * groupId is decided by the service, not here.
     */
    public static SipAccount getNextRegisteredAccountFromGroup(int groupId, int currentId) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).getNextRegisteredAccountFromGroup(groupId, currentId);
    }

    public static boolean isSipAccount(int accountId) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).isSipAccount(accountId);
    }

    public static boolean updateSipAccount(SipAccount account) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).updateSipAccount(account);
    }

    /**
     * Overloads the single-account name, but it calls updateSipAccounts on the service, not
     * updateSipAccount.
     */
    public static boolean updateSipAccount(List<SipAccount> accounts) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).updateSipAccounts(accounts);
    }

    /**
     * Despite the field-style prefix, the parameter is just the account id forwarded to
     * isIPVTAccount.
     */
    public static boolean isIPVTAccount(int mAccountId) {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).isIPVTAccount(mAccountId);
    }

    public static boolean hasNewVoiceMail() {
        ApiClient client = ApiClient.getInstance();
        if (client == null) {
            throw new ApiUninitializedException();
        }
        return ((ISipAccountApi) client.getApi(API)).hasNewVoiceMail();
    }
}
