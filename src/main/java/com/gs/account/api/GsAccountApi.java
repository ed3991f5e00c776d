/*
 * Static front end, marked deprecated, to the service registered under the name in API. Methods
 * fetch the ApiClient singleton per call, throw ApiUninitializedException when it is null, and
 * otherwise cast the looked-up object to IGsAccountApi, forward the arguments and return the
 * result unchanged. Every account returned here is typed as the general GsAccount, including those
 * from the per-kind getters for Bluetooth, multicast, FXO, Lync, Skype and Hangouts accounts.
 */
package com.gs.account.api;

import com.gs.account.entity.GsAccount;
import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;

import java.util.List;

/**
 * Callers compiling against this class get deprecation warnings; BaseAccountApi in this package
 * offers getBluetoothAccount and getMulticastAccount, which return BluetoothAccount and
 * MulticastAccount instead.
 */
@Deprecated
public class GsAccountApi {

    /**
     * Lookup name passed to ApiClient.getApi; it differs from BaseAccountApi.API, so the two
     * classes look up different names.
     */
    public static final String API = "GsAccountApi";

	public static List<GsAccount> getAllGsAccounts() {

		// A null ApiClient is reported as ApiUninitializedException, and a registered object that
		// is not an IGsAccountApi makes the cast throw ClassCastException.
		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getAllGsAccounts();
        }
	}

	public static GsAccount getBluetoothAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getBluetoothAccount();
        }
	}

	public static GsAccount getMulticastAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getMulticastAccount();
        }
	}
	
	public static GsAccount getFxoAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getFxoAccount();
        }
	}
	
	public static GsAccount getLyncAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getLyncAccount();
        }
	}
	
	public static GsAccount getSkypeAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getSkypeAccount();
        }
	}
	
	public static GsAccount getHangoutsAccount() {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getHangoutsAccount();
        }
	}

	/**
	 * The int named accountType is forwarded unchanged to the interface method of the same name
	 * and parameter.
	 */
	public static GsAccount getGsAccountById(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).getGsAccountById(accountType);
        }
	}

	/**
	 * The three type checks forward the int as given and return the service's answer; no check is
	 * done locally.
	 */
	public static boolean isBluetoothAccount(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).isBluetoothAccount(accountType);
        }
	}

	public static boolean isFXOAccount(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).isFXOAccount(accountType);
        }
	}

	public static boolean isMulticastAccount(int accountType) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).isMulticastAccount(accountType);
        }
	}

	/**
	 * Forwards the GsAccount and returns the service's boolean result unchanged.
	 */
	public static boolean updateGsAccount(GsAccount account) {

		ApiClient Client = ApiClient.getInstance();
        if (Client == null) {
            throw new ApiUninitializedException();
        } else {
    		return ((IGsAccountApi)Client.getApi(API)).updateGsAccount(account);
        }
	}

    /**
     * Contract that the object registered under API must implement for the casts above; each
     * static wrapper calls the member of the same name.
     */
    public interface IGsAccountApi extends IApi {

		public List<GsAccount> getAllGsAccounts();

		public GsAccount getBluetoothAccount();

		public GsAccount getMulticastAccount();

		public GsAccount getFxoAccount();

		public GsAccount getLyncAccount();

		public GsAccount getSkypeAccount();

		public GsAccount getHangoutsAccount();

		public GsAccount getGsAccountById(int accountType);

        public boolean isBluetoothAccount(int accountType);

        public boolean isFXOAccount(int accountType);

        public boolean isMulticastAccount(int accountType);

		public boolean updateGsAccount(GsAccount account);
    }
}
