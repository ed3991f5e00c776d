/*
 * Forwards account queries, updates and status-listener registration to a remote account service,
 * which it looks up from ServiceManager by the name "gs_service_account". The service handle is
 * fetched lazily and cached, and it is cleared when the connection observer reports a disconnect
 * or the death callback fires, so the next call looks it up again. Each wrapper returns a fallback
 * value (false, null, an empty list or the caller's own group id) when the service is not ready or
 * throws RemoteException. Listeners are also kept locally and re-registered when the service
 * connects again. The full and filtered account lists are built by walking the id-to-type map from
 * NvramManager.
 */
package com.gs.account.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.account.IAccountManager;
import com.gs.account.api.BaseAccountApi;
import com.gs.account.api.GsAccountApi;
import com.gs.account.api.SipAccountApi;
import com.gs.account.entity.BaseAccount;
import com.gs.account.entity.BluetoothAccount;
import com.gs.account.entity.GsAccount;
import com.gs.account.entity.H323Account;
import com.gs.account.entity.MulticastAccount;
import com.gs.account.entity.SipAccount;
import com.gs.account.listener.IAccountStatusListener;
import com.gs.common.core.IConnectionObserver;
import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.nvram.NvramManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager class of account service
 */
public class AccountManager
        implements BaseAccountApi.IBaseAccountApi, GsAccountApi.IGsAccountApi,
                   SipAccountApi.ISipAccountApi, IConnectionObserver, IDeathCallback {

    private static final String TAG = "AccountManager";
    /**
     * Local record of every listener given to addStatusListener, at most one entry per listener by
     * equals, kept so onServiceConnected can replay them to a new service instance.
     */
    private List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    /**
     * Cached binder proxy; null means it has not been fetched yet or the connection was lost, and
     * getAccountService then fetches it again.
     */
    private IAccountManager accountService;

    /**
     * Registering this object as the connection observer is what makes onServiceConnected and
     * onServiceDisconnected reach this manager.
     */
    public AccountManager() {
        registerConnectionObserver();
    }

    @Override
    public void onServiceConnected() {
        // Replays the cached listeners so that a service which has just come up learns about them
        // again. If one remote call throws, the loop stops there, and any later entries stay
        // unregistered until the next connect.
        try {
            reregisterStatusListeners();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Dropping the handle forces the next getAccountService call to look the service up again
        // instead of using a stale proxy.
        accountService = null;
    }

    private void registerConnectionObserver() {
        ServiceManager.get().getConnectionSubject().setObserver(this);
    }

    /**
     * Returns the cached proxy if there is one. Otherwise, and only while ServiceManager reports
     * ready, it fetches and caches a new proxy. When not ready it returns null and caches nothing,
     * so every wrapper falls back to its default result.
     */
    private IAccountManager getAccountService() {
        if (accountService != null) {
            return accountService;
        }
        Log.i(TAG, "get AccountService");

        if (ServiceManager.get().isReady()) {
            // Stub.asInterface returns null for a null binder, so a failed lookup leaves the cache
            // empty and is retried on the next call.
            accountService = IAccountManager.Stub
                    .asInterface(ServiceManager.get().getService("gs_service_account"));
            return accountService;
        } else {
            return null;
        }
    }

    @Override
    public void onServiceDied() {
        // Same effect as a disconnect: the dead proxy is discarded so the next call fetches a
        // fresh one.
        accountService = null;
    }

    private void reregisterStatusListeners() throws RemoteException {
        // Does nothing when no listeners are cached or the service cannot be obtained. Each entry
        // is re-added with the package name, state and alerting flag stored when it was first
        // cached.
        if (!statusListeners.isEmpty() && (getAccountService() != null)) {
            for (StatusListener statusListener : statusListeners) {
                getAccountService().addStatusListener(statusListener.packageName, statusListener.listener,
                        statusListener.state, statusListener.alerting);
            }
        }
    }

    /**
     * Compares by calling equals on the argument, so the argument must be non-null.
     */
    private boolean hasStatusListener(IAccountStatusListener sl) {
        for (StatusListener statusListener : statusListeners) {
            if (sl.equals(statusListener.listener)) {
                return true;
            }
        }
        return false;
    }

    private void removeCachedStatusListener(IAccountStatusListener sl) {
        // Removes only the first match and returns at once. Going on with the for-each loop after
        // a remove would throw ConcurrentModificationException. Because addStatusListener never
        // caches a duplicate, one match is all there can be.
        for (StatusListener statusListener : statusListeners) {
            if (sl.equals(statusListener.listener)) {
                statusListeners.remove(statusListener);
                return;
            }
        }
    }

    /**
     * Snapshot of the arguments of the first addStatusListener call for a listener, used only for
     * the replay on reconnect.
     */
    private class StatusListener {
        String packageName;
        IAccountStatusListener listener;
        int state;
        boolean alerting;

        public StatusListener(String packageName, IAccountStatusListener listener, int state, boolean alerting) {
            this.packageName = packageName;
            this.listener = listener;
            this.state = state;
            this.alerting = alerting;
        }
    }

    @Override
    public List<BaseAccount> getAllAccounts() {
        List<BaseAccount> tempAccounts = new ArrayList<BaseAccount>();
        // The map goes from account id to a type string; the list order follows the iteration
        // order of its entry set.
        Set<Map.Entry<Integer, String>> allAccountMap =
                NvramManager.instance().getAccountMap().getAllAccountMap().entrySet();
        for (Map.Entry<Integer, String> entry : allAccountMap) {
            BaseAccount baseAccount = null;

            // SIP accounts are fetched by their id. Bluetooth and H.323 accounts are fetched as
            // single accounts that ignore the id, so two map entries of either type add the same
            // account twice. Any other type string is skipped. For example, {0:"SIP", 1:"SIP",
            // 5:"Bluetooth"} yields SIP 0, SIP 1 and the Bluetooth account.
            if ("SIP".equals(entry.getValue())) {
                baseAccount = getSipAccountById(entry.getKey());
            } else if ("Bluetooth".equals(entry.getValue())) {
                baseAccount = getBluetoothAccount();
            } else if ("H.323".equals(entry.getValue())) {
                baseAccount = getH323Account();
            }

            // Accounts the service could not return are left out, so with the service unavailable
            // the result is an empty list, not null.
            if (baseAccount != null) {
                tempAccounts.add(baseAccount);
            }
        }

        return tempAccounts;
    }

    @Override
    public List<SipAccount> getUsableSipAccounts() {
        // Starts with an empty list, so with the service down this returns an empty list. The
        // other list getters below return null in that case.
        List<SipAccount> tempAccounts = new ArrayList<SipAccount>();
        try {
            if (getAccountService() != null) {
                tempAccounts = getAccountService().getUsableSipAccounts();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return tempAccounts;
    }

    @Override
    public BaseAccount getAccountById(int accountId) {
        BaseAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                // Takes two remote calls. isSipAccount returns false when its own call fails, so
                // such an id falls through to the GS lookup rather than the SIP one.
                if (isSipAccount(accountId)) {
                    tempAccount = getAccountService().getSipAccountById(accountId);
                } else {
                    tempAccount = getAccountService().getGsAccountById(accountId);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public BaseAccount getDefaultAccount() {
        BaseAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                int accountId = getAccountService().getDefaultAccount();
                // The service reports "no default account" as -1, which leaves the result null
                // without a second lookup.
                if (accountId != -1) {
                    if (isSipAccount(accountId)) {
                        tempAccount = getAccountService().getSipAccountById(accountId);
                    } else {
                        tempAccount = getAccountService().getGsAccountById(accountId);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public boolean addStatusListener(String packageName, IAccountStatusListener callback,
            int currentState, boolean alerting) {
        // The listener is cached before the remote call, so one added while the service is down is
        // registered later by onServiceConnected. A repeated listener is not cached again, and its
        // stored state and alerting keep the values from its first call, though the new values are
        // still forwarded.
        if (!hasStatusListener(callback)) {
            statusListeners.add(new StatusListener(packageName, callback, currentState, alerting));
        }
        if (getAccountService() != null) {
            try {
                return getAccountService().addStatusListener(packageName, callback, currentState,
                        alerting);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Reports success both when the service is unavailable and when the remote call throws,
        // because the cached entry is still replayed on the next connect.
        return true;
    }

    @Override
    public boolean removeStatusListener(IAccountStatusListener callback) {
        boolean removed = false;
        try {
            // The cached entry is removed only when the service is reachable. Otherwise this
            // returns false and the listener stays cached, so a later reconnect registers it
            // again. If the remote call throws after the cache removal, the entry is gone but
            // false is returned.
            if (getAccountService() != null) {
                removeCachedStatusListener(callback);
                removed = getAccountService().removeStatusListener(callback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return removed;
    }

    @Override
    public boolean isH323Account(int accountId) {
        // Like the other type checks below, this returns false both for a negative answer and when
        // the service is unavailable or fails, so false does not prove the account is of another
        // type.
        boolean isH323Account = false;
        try {
            if (getAccountService() != null) {
                isH323Account = getAccountService().isH323Account(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isH323Account;
    }

    @Override
    public boolean isSipAccount(int accountId) {
        boolean isSipAccount = false;
        try {
            if (getAccountService() != null) {
                isSipAccount = getAccountService().isSipAccount(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSipAccount;
    }

    @Override
    public boolean updateSipAccount(SipAccount account) {
        // Like the other update methods, this returns false when the service is unavailable or
        // throws, so a false does not tell a rejected update apart from a lost connection.
        boolean result = false;
        try {
            if (getAccountService() != null) {
                result = getAccountService().updateSipAccount(account);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateSipAccounts(List<SipAccount> accounts) {
        boolean result = false;
        try {
            if (getAccountService() != null) {
                result = getAccountService().updateSipAccounts(accounts);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateH323Account(H323Account account) {
        boolean result = false;
        try {
            if (getAccountService() != null) {
                result = getAccountService().updateH323Account(account);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean isBluetoothAccount(int accountId) {
        boolean isBluetoothAccount = false;
        try {
            if (getAccountService() != null) {
                isBluetoothAccount = getAccountService().isBluetoothAccount(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isBluetoothAccount;
    }

    @Override
    public boolean isFXOAccount(int accountId) {
        boolean isFXOAccount = false;
        try {
            if (getAccountService() != null) {
                isFXOAccount = getAccountService().isFXOAccount(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isFXOAccount;
    }

    @Override
    public boolean isMulticastAccount(int accountId) {
        boolean isMulticastAccount = false;
        try {
            if (getAccountService() != null) {
                isMulticastAccount = getAccountService().isMulticastAccount(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isMulticastAccount;
    }

    @Override
    public boolean updateGsAccount(GsAccount account) {
        boolean result = false;
        try {
            if (getAccountService() != null) {
                result = getAccountService().updateGsAccount(account);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List<SipAccount> getAllSipAccounts() {
        // Returns null, not an empty list, when the service is unavailable or the call fails. The
        // same holds for the other list getters down to getAllGsAccounts, so callers must check
        // for null.
        List<SipAccount> tempAccounts = null;
        try {
            if (getAccountService() != null) {
                tempAccounts = getAccountService().getAllSipAccounts();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccounts;
    }

    @Override
    public List<SipAccount> getAllSipAccountsByGroupFilter() {
        List<SipAccount> tempAccounts = null;
        try {
            if (getAccountService() != null) {
                tempAccounts = getAccountService().getAllSipAccountsByGroupFilter();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccounts;
    }

    @Override
    public List<SipAccount> getUsableSipAccountsByGroupFilter() {
        List<SipAccount> tempAccounts = null;
        try {
            if (getAccountService() != null) {
                tempAccounts = getAccountService().getUsableSipAccountsByGroupFilter();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccounts;
    }

    @Override
    public List<SipAccount> getSipAccountsByGroupId(int gid) {
        List<SipAccount> tempAccounts = null;
        try {
            if (getAccountService() != null) {
                tempAccounts = getAccountService().getSipAccountsByGroupId(gid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccounts;
    }

    @Override
    public SipAccount getSipAccountById(int accountId) {
        SipAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getSipAccountById(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public List<GsAccount> getAllGsAccounts() {
        List<GsAccount> tempAccounts = null;
        try {
            if (getAccountService() != null) {
                tempAccounts = getAccountService().getAllGsAccounts();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccounts;
    }

    @Override
    public BluetoothAccount getBluetoothAccount() {
        // Bluetooth, multicast and H.323 accounts are fetched without an id, as one account each,
        // and are null when the service is unavailable.
        BluetoothAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getBluetoothAccount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public MulticastAccount getMulticastAccount() {
        MulticastAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getMulticastAccount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public H323Account getH323Account() {
        H323Account tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getH323Account();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public boolean setDefaultAccount(int accountId) {
        boolean result = false;
        try {
            if (getAccountService() != null) {
                result = getAccountService().setDefaultAccount(accountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public GsAccount getFxoAccount() {
        // The FXO, Lync, Skype and Hangouts getters each return a GsAccount from its own remote
        // call, or null when the service is unavailable or fails.
        GsAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getFxoAccount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public GsAccount getLyncAccount() {
        GsAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getLyncAccount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public GsAccount getSkypeAccount() {
        GsAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getSkypeAccount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public GsAccount getHangoutsAccount() {
        GsAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getHangoutsAccount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public GsAccount getGsAccountById(int gid) {
        GsAccount tempAccount = null;
        try {
            if (getAccountService() != null) {
                tempAccount = getAccountService().getGsAccountById(gid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return tempAccount;
    }

    @Override
    public boolean isIPVTAccount(int gid) {
        boolean isIPVTAccount = false;
        try {
            if (getAccountService() != null) {
                isIPVTAccount = getAccountService().isIPVTAccount(gid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isIPVTAccount;
    }

    @Override
    public boolean hasNewVoiceMail() {
        boolean hasNewVoiceMail = false;
        try {
            if (getAccountService() != null) {
                hasNewVoiceMail = getAccountService().hasNewVoiceMail();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return hasNewVoiceMail;
    }

    @Override
    public int getMainAccountForGroup(int groupId) {
        // Unlike the other getters, the fallback here is the group id itself. For example, with
        // the service down, getMainAccountForGroup(2) returns 2.
        try {
            if (getAccountService() != null) {
                return getAccountService().getMainAccountForGroup(groupId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return groupId;
    }

    @Override
    public List<BaseAccount> getAllUsableAccounts() {
        // Only the usable check applies; activation and registration are not checked.
        final boolean filterByUsable = true;
        final boolean filterByRegistered = false; // do not filter in any case
        final boolean filterByActivated = false;  // do not filter in any case
        return getFilteredAccounts(filterByUsable, filterByRegistered, filterByActivated);
    }

    @Override
    public List<BaseAccount> getAllRegisteredAccounts() {
        // Only the registration check applies.
        final boolean filterByUsable = false;      // do not filter in any case
        final boolean filterByRegistered = true;
        final boolean filterByActivated = false;   // do not filter in any case
        return getFilteredAccounts(filterByUsable, filterByRegistered, filterByActivated);
    }

    @Override
    public List<BaseAccount> getAllActivedAccounts() {
        // Only the activation check applies.
        final boolean filterByUsable = false;      // do not filter in any case
        final boolean filterByRegistered = false;  // do not filter in any case
        final boolean filterByActivated = true;
        return getFilteredAccounts(filterByUsable, filterByRegistered, filterByActivated);
    }

    @Override
    public SipAccount getNextRegisteredSipAccountFromGroup(int groupId, int groupAccountId) {
        SipAccount sipAccount = null;
        try {
            if (getAccountService() != null) {
                sipAccount =
                        getAccountService().getNextRegisteredAccountFromGroup(groupId,
                                groupAccountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sipAccount;
    }

    @Override
    public SipAccount getNextRegisteredAccountFromGroup(int groupId, int groupAccountId) {
        SipAccount sipAccount = null;
        try {
            if (getAccountService() != null) {
                sipAccount =
                        getAccountService().getNextRegisteredAccountFromGroup(groupId,
                                groupAccountId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return sipAccount;
    }

    /**
     * Result accounts are always in accordance with logical AND relation of given filters
     * @param filterByUsable if true, only usable accounts are returned
     * @param filterByRegistered if true, only registered accounts are returned
     * @param filterByActivated if true, only activated accounts are returned
     * @return list of accounts, filtered by remaining conditions
     */
    private List<BaseAccount> getFilteredAccounts(boolean filterByUsable,
                                                  boolean filterByRegistered,
                                                  boolean filterByActivated) {

        List<BaseAccount> tempAccounts = new ArrayList<BaseAccount>();

        // Walks the same id-to-type map as getAllAccounts and fetches each account the same way,
        // so the rules on duplicates, skipped types and missing accounts apply here too.
        Set<Map.Entry<Integer, String>> allAccounts =
                NvramManager.instance().getAccountMap().getAllAccountMap().entrySet();

        for (Map.Entry<Integer, String> entry : allAccounts) {
            BaseAccount account = null;

            // With all three filters false, this returns the same list as getAllAccounts.
            if ("SIP".equals(entry.getValue())) {
                account = getSipAccountById(entry.getKey());
            } else if ("Bluetooth".equals(entry.getValue())) {
                account = getBluetoothAccount();
            } else if ("H.323".equals(entry.getValue())) {
                account = getH323Account();
            }

            if (account != null) {
                boolean accountOk = true;

                // The checks run in the order activated, registered, usable, and each later one is
                // evaluated only while accountOk is still true. For example, with the registered
                // filter on and an unregistered account, accountOk becomes false and
                // isAccountUsable is never called.
                if ( filterByActivated ) {
                    accountOk = account.isActivated();
                }

                if ( accountOk && filterByRegistered ) {
                    accountOk = account.isRegistered();
                }

                if ( accountOk && filterByUsable ) {
                    accountOk = account.isAccountUsable();
                }

                if ( accountOk ) {
                    tempAccounts.add(account);
                }
            }

        }

        // Empty, never null, when the map has no entries, the service is unavailable, or no
        // account passes the filters.
        return tempAccounts;
    }

}
