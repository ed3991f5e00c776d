// Stand-in for the desk phone's AIDL interface com.gs.account.IAccountManager: its account service
// ("gs_service_account"), a system service of the phone, not served by any registry. Only the methods
// that AccountManager (under src/main/java/com/gs) calls. There is no marshalling here: a service
// registered in this process (e.g. with Robolectric's ShadowServiceManager) is used directly, another
// binder gives null.
package com.gs.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.account.entity.BluetoothAccount;
import com.gs.account.entity.GsAccount;
import com.gs.account.entity.H323Account;
import com.gs.account.entity.MulticastAccount;
import com.gs.account.entity.SipAccount;
import com.gs.account.listener.IAccountStatusListener;
import java.util.List;

public interface IAccountManager extends IInterface {
    boolean addStatusListener(String packageName, IAccountStatusListener callback, int currentState, boolean alerting) throws RemoteException;
    List<SipAccount> getUsableSipAccounts() throws RemoteException;
    SipAccount getSipAccountById(int accountId) throws RemoteException;
    GsAccount getGsAccountById(int accountId) throws RemoteException;
    int getDefaultAccount() throws RemoteException;
    boolean removeStatusListener(IAccountStatusListener callback) throws RemoteException;
    boolean isH323Account(int accountId) throws RemoteException;
    boolean isSipAccount(int accountId) throws RemoteException;
    boolean updateSipAccount(SipAccount account) throws RemoteException;
    boolean updateSipAccounts(List<SipAccount> accounts) throws RemoteException;
    boolean updateH323Account(H323Account account) throws RemoteException;
    boolean isBluetoothAccount(int accountId) throws RemoteException;
    boolean isFXOAccount(int accountId) throws RemoteException;
    boolean isMulticastAccount(int accountId) throws RemoteException;
    boolean updateGsAccount(GsAccount account) throws RemoteException;
    List<SipAccount> getAllSipAccounts() throws RemoteException;
    List<SipAccount> getAllSipAccountsByGroupFilter() throws RemoteException;
    List<SipAccount> getUsableSipAccountsByGroupFilter() throws RemoteException;
    List<SipAccount> getSipAccountsByGroupId(int gid) throws RemoteException;
    List<GsAccount> getAllGsAccounts() throws RemoteException;
    BluetoothAccount getBluetoothAccount() throws RemoteException;
    MulticastAccount getMulticastAccount() throws RemoteException;
    H323Account getH323Account() throws RemoteException;
    boolean setDefaultAccount(int accountId) throws RemoteException;
    GsAccount getFxoAccount() throws RemoteException;
    GsAccount getLyncAccount() throws RemoteException;
    GsAccount getSkypeAccount() throws RemoteException;
    GsAccount getHangoutsAccount() throws RemoteException;
    boolean isIPVTAccount(int gid) throws RemoteException;
    boolean hasNewVoiceMail() throws RemoteException;
    int getMainAccountForGroup(int groupId) throws RemoteException;
    SipAccount getNextRegisteredAccountFromGroup(int groupId, int groupAccountId) throws RemoteException;

    /**
     * Binder's default onTransact is kept, so calls arriving from another process reach none of
     * these methods, whereas a Stub generated by AIDL unmarshals them and dispatches each to its
     * method.
     */
    abstract class Stub extends Binder implements IAccountManager {
        private static final String DESCRIPTOR = "com.gs.account.IAccountManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAccountManager ? (IAccountManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
