/*
 * Client-side proxy for a phone-selection service looked up as gs_service_phone. It forwards list,
 * selection and view calls, and returns null or does nothing when the service is unavailable or a
 * RemoteException occurs. Unlike the death-callback managers, it registers itself as the
 * connection observer when constructed and drops its cached proxy on disconnect, so the next call
 * looks the service up again.
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.IConnectionObserver;
import com.gs.common.core.ServiceManager;
import com.gs.phone.IPhoneManager;
import com.gs.phone.api.service.GsPhoneApi;
import com.gs.phone.entity.PhoneInfo;

import java.util.List;

public class PhoneManager implements IConnectionObserver, GsPhoneApi.IGsPhoneApi {
    private static final String TAG = "PhoneManager";
    private IPhoneManager phoneService;

    /**
     * Registration happens at construction, so the instance gets connection events before any
     * lookup is made.
     */
    public PhoneManager(){
        ServiceManager serviceManager = ServiceManager.get();
        serviceManager.getConnectionSubject().setObserver(this);
    }

    private IPhoneManager getPhoneService() {
        if (phoneService != null) {
            return phoneService;
        }
        Log.i(TAG, "get PhoneManagerService");
        phoneService = IPhoneManager.Stub
                .asInterface(ServiceManager.get().getService("gs_service_phone"));
        return phoneService;
    }
    /**
     * Nothing is fetched on connect; the proxy is still looked up lazily on the next call.
     */
    @Override
    public void onServiceConnected() {
    }
    @Override
    public void onServiceDisconnected() {
        // Clearing the proxy forces getPhoneService to look the service up again on the next call.
        phoneService = null;
    }

    @Override
    public List<PhoneInfo> getPhoneList() {
        try {
            if (getPhoneService() != null) {
                return getPhoneService().getPhoneList();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PhoneInfo getSelectedPhone() {
        try {
            if (getPhoneService() != null) {
                return getPhoneService().getSelectedPhone();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * phone is forwarded unchanged as a string; how null or unknown values are handled is up to
     * the service.
     */
    @Override
    public void setPhone(String phone) {
        try {
            if (getPhoneService() != null) {
                getPhoneService().setPhone(phone);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showCallingView() {
        try {
            if (getPhoneService() != null) {
                getPhoneService().showCallingView();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
