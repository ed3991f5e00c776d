/*
 * Replaces the call-mode menu item with a custom action view that shows the active device's name
 * or call mode, a status line and, for VoIP with encryption, a lock icon. Tapping the view opens a
 * PopupContainer for choosing a call mode, but only when at least one selectable device has a call
 * mode. updateViews() recomputes everything from Data.getDevices() and the VoIP interface. It runs
 * at construction, after device data changes and after VoIP registration changes, each time on the
 * main activity's UI thread. prepareDestroy() unregisters the VoIP listener.
 */
package quatezo.android.dialer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;

/**
 * Controls behaviour of menu item with call mode.
 */
public class DeviceMenu implements DialogInterface.OnClickListener {

    private static final String LOG_TAG = DeviceMenu.class.getSimpleName();

    private Context mContext;

    private View mStatusLayout;
    private ImageView mCallmodeImage;
    private TextView mTitleText;
    private TextView mStatusText;

    /**
     * Create pulldown list of call modes in action bar
     *
     * @param menu     The options menu
     * @param inflater Layount inflater
     */
    public DeviceMenu(Menu menu, LayoutInflater inflater) {
        // The application context, not an activity, is used for string lookups in updateViews().
        mContext = MobileClientApp.getInstance().getApplicationContext();
        MenuItem item = menu.findItem(R.id.menuCallModeSelector);
        View view = inflater.inflate(R.layout.dialermenuspinner_mainview, null);
        mTitleText = (TextView) view.findViewById(R.id.actionbarCallmodeTitleTextView);
        mStatusLayout = view.findViewById(R.id.callModeStatusLayout);
        mStatusText = (TextView) view.findViewById(R.id.actionbarCallmodeStatusTextView);
        mCallmodeImage = (ImageView) view.findViewById(R.id.actionbarCallmodeImage);
        view.findViewById(R.id.deviceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts selectable devices that have a call mode. With zero, a warning is logged
                // and no popup appears.
                int deviceCount = 0;
                for (Device device : Data.getDevices().getForCallModeSelection()) {
                    if (device.hasCallMode()) {
                        deviceCount++;
                    }
                }
                if (deviceCount == 0) {
                    ClientLog.w(LOG_TAG, "no device for selection: don't show dialog");
                    return;
                }
                Bundle args = new Bundle();
                // The popup type and fragment tag tell PopupContainer which popup to build.
                args.putInt("popupType", 9);
                PopupContainer popup = new PopupContainer();
                popup.setArguments(args);
                popup.show(MobileClientApp.sMainActivity.getSupportFragmentManager(), "callModePopup");
            }
        });
        MenuItemCompat.setActionView(item, view);
        // The action view is always shown in the action bar, never moved to the overflow menu.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Passing null in prepareDestroy() unregisters this listener.
        ModuleManager.getModuleManager().getVoipInterface().setOnVoIPStatusListener(new VoIPStatusListener());
        updateViews();

        // The listener is registered under LOG_TAG as its key.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onDevicesChange() {
                // Without a main activity there is no UI thread to post to, so the change is
                // ignored.
                if (MobileClientApp.sMainActivity != null) {
                    MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-registers a VoIP listener whenever the current call mode is VOIP,
                            // so registration changes keep refreshing the view after a device
                            // switch.
                            if (Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP) {
                                ModuleManager.getModuleManager().getVoipInterface().setOnVoIPStatusListener(new VoIPStatusListener());
                            }
                            updateViews();
                        }
                    });
                }
            }
        });
    }

    public void prepareDestroy() {
        ModuleManager.getModuleManager().getVoipInterface().setOnVoIPStatusListener(null);
    }

    public void updateViews() {
        VoipInterface voipInterface = ModuleManager.getModuleManager().getVoipInterface();
        Device active = Data.getDevices().getActive();
        // With no active device the views keep their previous contents.
        if (active == null) {
            ClientLog.e(LOG_TAG, "updateViews: no active device");
            return;
        }
        CallMode.Type callMode = active.getCallMode();
        String status = "";
        // The lock icon is hidden by default and shown only in the VOIP case with encryption on.
        mCallmodeImage.setVisibility(View.GONE);
        switch (callMode) {
            case VOIP:
                status = voipInterface.getVoIPRegistrationStatusString();
                ClientLog.d(LOG_TAG, "call mode voip: status=" + status);
                // Green lock means registered over TLS, yellow means registered without TLS, and
                // grey means not registered.
                if (SettingsView.getEncryptionStatus()) {
                    if (status.trim().equals(mContext.getString(R.string.voip_account_reg_status3))) {
                        boolean isTLS = SettingsView.getTLSStatus();
                        if (isTLS) {
                            mCallmodeImage.setImageResource(R.drawable.encryption_green_lock);
                        } else {
                            mCallmodeImage.setImageResource(R.drawable.encryption_yellow_unlock);
                        }
                    } else {
                        mCallmodeImage.setImageResource(R.drawable.encryption_grey_unlock);
                    }
                    mCallmodeImage.setVisibility(View.VISIBLE);
                }
                if (status.trim().equals(mContext.getString(R.string.voip_account_reg_status3))) {
                    mStatusText.setText(mContext.getString(R.string.voip_account_registered));
                } else if (status.trim().equals(mContext.getString(R.string.voip_account_reg_status1))) {
                    if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                        status = mContext.getString(R.string.voip_account_error_no_internet);
                    } else if (MobileClientApp.isMobileNetwork() && !SettingsView.isVoipfor3gActive()) {
                        status = mContext.getString(R.string.voip_account_error_no_wifi);
                    }
                } else if (status.trim().contains(mContext.getString(R.string.voip_account_reg_status1)) && status.contains("(")) {
                    // Otherwise a status containing reg_status1 and "(" is cut to its
                    // parenthesised tail. Example: "<reg_status1> (detail)" becomes "(detail)".
                    status = status.substring(status.indexOf("("));
                }
                voipInterface.getVoIPRegistrationStatusString();
                break;
            case CTI:
                status = voipInterface.getCTIRegistrationStatusString();
                break;
            case DIRECTCALL:
            // These modes have no registration status, so status stays empty.
            case CALLTHROUGH:
            case CALLBACK:
                break;
            default:
                ClientLog.e(LOG_TAG, "unknown call mode " + UserInfo.getCallMode());
        }
        String title = active.getName();
        // The this device with a valid call mode shows the localized mode name as its title, and
        // status stays as computed. Other devices show their name, with the mode prefixed to
        // status. Example: CTI with status "S" gives "<CTI name>: S", and an empty status gives
        // just the mode name.
        if (active.isThisDevice() && active.getCallMode() != CallMode.Type.INVALID) {
            title = callMode.getLocalizedString(mContext);
        } else if (status.isEmpty()) {
            status = callMode.getLocalizedString(mContext);
        } else {
            status = callMode.getLocalizedString(mContext) + ": " + status;
        }
        mTitleText.setText(title);
        mStatusText.setText(status);
        // An empty status hides the text but keeps its space, and removes the whole status layout.
        mStatusText.setVisibility(status.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        mStatusLayout.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        mTitleText.requestLayout();
        mStatusText.requestLayout();
    }

    /**
     * Required by DialogInterface.OnClickListener; it does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Listener for VoIP status changes
     */
    private class VoIPStatusListener extends GenericListener {
        @Override
        public boolean invoke(boolean registered) {
            ClientLog.i(LOG_TAG, "voip status listener " + registered);
            if (MobileClientApp.sMainActivity == null) {
                return false;
            }
            MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClientLog.v(LOG_TAG, "VoIPStatusListener invoked");
                    updateViews();
                    MobileClientApp.sMainActivity.invalidateOptionsMenu();
                }
            });
            return false;
        }
    }

}
