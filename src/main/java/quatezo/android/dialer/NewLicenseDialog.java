/*
 * Shows a dialog that offers to switch this device to VoIP calling, with a checkbox for using VoIP
 * over mobile data. show returns without a dialog on desk phones or when the current call mode is
 * already VoIP. The checkbox starts from the stored setting, and the activate button writes it
 * back and sets VoIP through DeviceSelectionFragment; cancel only closes the dialog.
 */
package quatezo.android.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;
import quatezo.android.settings.SettingsView;

public class NewLicenseDialog {

    /**
     * used for debug output
     */
    private static final String LOG_TAG = "NewLicenseDialog";

    /**
     * Default Constructor
     */
    public NewLicenseDialog() {
    }

    /**
     * Shows dialog to activate new license
     */
    public void show(Context context) {
        ClientLog.i(LOG_TAG, "show");
        if (AppUtility.isDeskphone()) {
            ClientLog.i(LOG_TAG, "don't show this device wizard for Deskphones");
            return;
        }

        Devices devices = Data.getDevices();
        if (devices.getCallModeCurrent() == CallMode.Type.VOIP) {
            // VoIP is already active, so there is nothing to offer.
            ClientLog.w(LOG_TAG, "show dialog: unexpected call mode VOIP");
            return;
        }

        // prepare views for dialog
        LayoutInflater inflater = MobileClientApp.sMainActivity.getLayoutInflater();
        // Inflated with a null parent because the AlertDialog attaches it through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_new_license, null);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.mobile_data_checkbox);
        checkBox.setChecked(SettingsView.isVoipfor3gActive());

        // set dialog properties
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Being cancelable lets back or an outside tap close the dialog without changing anything.
        final Dialog dialog = builder
                .setView(dialogView)
                .setTitle(R.string.new_license_title)
                .setPositiveButton(R.string.new_license_activate_voip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientLog.i(LOG_TAG, "active VoIP");
                        // This device is looked up at click time, and if it is unknown, neither
                        // the mobile-data setting nor the call mode changes.
                        Device thisDevice = Data.getDevices().getThis();
                        if (thisDevice != null) {
                            SettingsView.setVoipfor3g(checkBox.isChecked());
                            DeviceSelectionFragment.setCallMode(thisDevice, CallMode.Type.VOIP);
                        }
                        ClientLog.i(LOG_TAG, "active VoIP done");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ClientLog.i(LOG_TAG, "dialog canceled");
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(true)
                .create();

        // show dialog
        dialog.show();
    }
}
