/*
 * Static front end to the account service: methods fetch the ApiClient singleton on every call,
 * throw ApiUninitializedException when it is null, and otherwise look up the object registered
 * under the name in API. The arguments are forwarded unchanged and the result is returned as is.
 * Queries cover account lists (all, usable, activated, registered, SIP only, filtered by group),
 * single accounts by id or kind, and type checks; updates and listener registration go the same
 * way. IBaseAccountApi is the contract that the registered object has to meet for the casts to
 * succeed.
 */
package com.gs.account.api;

import com.gs.account.entity.BaseAccount;
import com.gs.account.entity.BluetoothAccount;
import com.gs.account.entity.H323Account;
import com.gs.account.entity.MulticastAccount;
import com.gs.account.entity.SipAccount;
import com.gs.account.listener.IAccountStatusListener;
import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;

import java.util.List;

public class BaseAccountApi {

    /**
     * Name under which the account service object is looked up through ApiClient.getApi.
     */
    public static final String API = "BaseAccountApi";

	public static List<BaseAccount> getAllAccounts() {

		// The client is fetched on each call rather than kept in a field, so calls made while
		// getInstance yields null fail with ApiUninitializedException, and later calls use the
		// client once it exists.
		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		// If the object registered under API does not implement IBaseAccountApi, the cast
    		// throws ClassCastException; if getApi returns null, the method call throws
    		// NullPointerException.
    		return ((IBaseAccountApi)Client.getApi(API)).getAllAccounts();
        }
	}

	public static List<BaseAccount> getAllUsableAccounts() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getAllUsableAccounts();
        }
	}

	public static List<BaseAccount> getAllActivedAccounts() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getAllActivedAccounts();
        }
	}
	
	public static List<BaseAccount> getAllRegisteredAccounts() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getAllRegisteredAccounts();
        }
	}

	/**
	 * Returns SipAccount elements rather than BaseAccount, so callers need no casting.
	 */
	public static List<SipAccount> getAllSipAccounts() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getAllSipAccounts();
        }
	}
	
	/**
	 * SIP-only counterpart of getAllUsableAccounts, with SipAccount elements.
	 */
	public static List<SipAccount> getUsableSipAccounts() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getUsableSipAccounts();
        }
	}
	
	public static BaseAccount getDefaultAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getDefaultAccount();
        }
	}

	public static BaseAccount getAccountById(int accountId) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getAccountById(accountId);
        }
	}

	/**
	 * No group id is passed, so any group filtering happens in the service, unlike
	 * getSipAccountsByGroupId, which names the group.
	 */
	public static List<SipAccount> getAllSipAccountsByGroupFilter() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getAllSipAccountsByGroupFilter();
        }
	}

	public static List<SipAccount> getUsableSipAccountsByGroupFilter() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getUsableSipAccountsByGroupFilter();
        }
	}

    /**
     * groupId is passed unchanged; the same int group id is taken by
     * getNextRegisteredSipAccountFromGroup, getMainAccountForGroup and addStatusListener.
     */
    public static List<SipAccount> getSipAccountsByGroupId(int groupId) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getSipAccountsByGroupId(groupId);
        }
    }

	/**
	 * accountId is passed as the interface parameter preId, and groupId and accountId keep their
	 * order.
	 */
	public static SipAccount getNextRegisteredSipAccountFromGroup(int groupId,
			int accountId) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getNextRegisteredSipAccountFromGroup(groupId, accountId);
        }
	}

	/**
	 * The single-account form forwards to updateSipAccount, and its boolean result comes back
	 * unchanged from the service.
	 */
	public static boolean updateSipAccount(SipAccount account) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).updateSipAccount(account);
        }
	}

	/**
	 * Overloads updateSipAccount by argument type but forwards to the differently named
	 * updateSipAccounts, so implementers of IBaseAccountApi supply two separate methods.
	 */
	public static boolean updateSipAccount(List<SipAccount> accounts) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).updateSipAccounts(accounts);
        }
	}

	/**
	 * H323 accounts have their own update call, separate from the SIP ones, taking an H323Account.
	 */
	public static boolean updateH323Account(H323Account account) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).updateH323Account(account);
        }
	}

	public static boolean hasNewVoiceMail() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((SipAccountApi.ISipAccountApi)Client.getApi(API)).hasNewVoiceMail();
        }
	}

    /**
     * Returns the service's int result directly; no account object is built here.
     */
    public static int getMainAccountForGroup(int groupId) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getMainAccountForGroup(groupId);
        }
    }

	/**
	 * The four arguments go through in the same order, and the boolean result from the service is
	 * returned unchanged.
	 */
	public static boolean addStatusListener(String statusType, IAccountStatusListener listener, int groupId, boolean isUdp) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).addStatusListener(statusType, listener, groupId, isUdp);
        }
	}

	/**
	 * Takes the listener alone; the statusType, groupId and isUdp given to addStatusListener are
	 * not passed here.
	 */
	public static boolean removeStatusListener(IAccountStatusListener listener) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).removeStatusListener(listener);
        }
	}

	/**
	 * These three type checks take an account type code, whereas isIPVTAccount below takes an
	 * account id.
	 */
	public static boolean isH323Account(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).isH323Account(accountType);
        }
	}

	public static boolean isBluetoothAccount(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).isBluetoothAccount(accountType);
        }
	}

	public static boolean isSipAccount(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).isSipAccount(accountType);
        }
	}

	/**
	 * Takes an account id, unlike the type checks above, so the question is asked about one
	 * specific account.
	 */
	public static boolean isIPVTAccount(int accountId) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).isIPVTAccount(accountId);
        }
	}

	/**
	 * These three getters return concrete entity types (BluetoothAccount, MulticastAccount,
	 * H323Account) instead of BaseAccount.
	 */
	public static BluetoothAccount getBluetoothAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getBluetoothAccount();
        }
	}

	public static MulticastAccount getMulticastAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getMulticastAccount();
        }
	}

	public static H323Account getH323Account() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).getH323Account();
        }
	}

	/**
	 * Forwards id unchanged; the boolean result is the service's own.
	 */
	public static boolean setDefaultAccount(int id) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IBaseAccountApi)Client.getApi(API)).setDefaultAccount(id);
        }
	}
	
    /**
     * Contract that the object registered under API must implement. Its method names mirror the
     * static wrappers above, except updateSipAccounts, which backs the list overload of
     * updateSipAccount.
     */
    public interface IBaseAccountApi extends IApi {

		public List<BaseAccount> getAllAccounts();

		public List<BaseAccount> getAllUsableAccounts();

		public List<BaseAccount> getAllActivedAccounts();

		public List<BaseAccount> getAllRegisteredAccounts();

		public List<SipAccount> getAllSipAccounts();

		public List<SipAccount> getUsableSipAccounts();
		
		public BaseAccount getDefaultAccount();

		public BaseAccount getAccountById(int id);

		public List<SipAccount> getAllSipAccountsByGroupFilter();

		public List<SipAccount> getUsableSipAccountsByGroupFilter();

        public List<SipAccount> getSipAccountsByGroupId(int groupId);

		/**
		 * preId receives the accountId given to the static wrapper.
		 */
		public SipAccount getNextRegisteredSipAccountFromGroup(int groupId,
				int preId);

		public boolean updateSipAccount(SipAccount account);

		public boolean updateSipAccounts(List<SipAccount> accounts);

		public boolean updateH323Account(H323Account account);

		public boolean hasNewVoiceMail();

        public int getMainAccountForGroup(int groupId);

		public boolean addStatusListener(String statusType,
				IAccountStatusListener listener, int groupId, boolean isUdp);

		public boolean removeStatusListener(IAccountStatusListener listener);

        public boolean isH323Account(int accountType);

        public boolean isBluetoothAccount(int accountType);

        public boolean isSipAccount(int accountType);

		public boolean isIPVTAccount(int accountId);

		public BluetoothAccount getBluetoothAccount();

		public MulticastAccount getMulticastAccount();

		public H323Account getH323Account();
		
        public boolean setDefaultAccount(int id);
    }
}
