/*
 * Lets the user choose which phone number this handset uses, from the user's mobile numbers and
 * the call-mode devices, then makes the matching mobile device both this device and the active
 * device. The constructor fills two parallel lists, raw numbers in mNumberList and labels in
 * mDisplayList, and preselects the entry that is already this device. show builds a single-choice
 * dialog over the labels. The choice is stored in mSelectedNumber and applied by
 * applyDeviceSelection, on dismiss from API 17 on, or directly on click below that.
 */
package quatezo.android.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;

public class ThisDeviceDialog {

    private static final String LOG_TAG = "ThisDeviceDialog";
    /**
     * Same length and order as mDisplayList, so index i names the same entry in both; labels of
     * mobile numbers end with " *".
     */
    private ArrayList<String> mNumberList = new ArrayList<>();
    private ArrayList<String> mDisplayList = new ArrayList<>();
    private DialogInterface.OnDismissListener mListener = null;
    /**
     * Index into both lists; it stays 0 when no entry belongs to this device.
     */
    private int mSelectedNumber;

    @SuppressWarnings("unused")
    public ThisDeviceDialog() {
        // initial selection is this device
        // add the user's mobile numbers
        if (!UserInfo.getMobileNumber().isEmpty()) {
            mNumberList.add(UserInfo.getMobileNumber());
            mDisplayList.add(UserInfo.getMobileNumber() + " *");
        }

        if (!UserInfo.getMobileNumber2().isEmpty()) {
            mNumberList.add(UserInfo.getMobileNumber2());
            mDisplayList.add(UserInfo.getMobileNumber2() + " *");
        }

        // add "real" devices
        for (Device device : Data.getDevices().getForCallModeSelection()) {
            String number;
            if (device.isUserDevice()) {
                number = device.getNumber();
                mNumberList.add(number);
                mDisplayList.add(number);
            } else if (device.isMobileAppDevice()) {
                number = device.getNumber();
                // Mobile-app devices are skipped when they have no number or repeat one of the
                // user's mobile numbers already added, while user devices are added without this
                // check.
                if (!number.isEmpty() && !number.equals(UserInfo.getMobileNumber()) && !number.equals(UserInfo.getMobileNumber2())) {
                    mNumberList.add(number);
                    mDisplayList.add(number + " *");
                }
            }
        }

        // set this device as default selection
        mSelectedNumber = 0;
        int counter = 0;
        // Picks the first number whose device is this device; with numbers [A, B, C] and B on this
        // device, the index is 1.
        for (String number : mNumberList) {
            Device device = Data.getDevices().getByNumberWithoutPhoneId(number);
            if (device != null && device.isThisDevice()) {
                mSelectedNumber = counter;
                break;
            }
            counter++;
        }
    }

    /**
     * Sets listener that is called when dialog is dismissed.
     * @param listener the OnDismissListener
     * @return this
     */
    @SuppressWarnings("SameParameterValue")
    public ThisDeviceDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        mListener = listener;
        // Below API 17 show registers no dismiss listener, so the stored listener is never called.
        if (Build.VERSION.SDK_INT < 17) {
            ClientLog.w(LOG_TAG, "setDismissListener will not work on API level <17");
        }
        return this;
    }

    /**
     * Shows the dialog to select the number of this device.
     * @param context the parent context
     */
    public void show(Context context) {
        // The dialog is shown only if at least one of the two licenses or the CALL_BACK server
        // feature is available.
        boolean canDisplay = !(!ServerInfo.getMobileCommunicatorLicenseAvailability()
                && !ServerInfo.getMobileOfficeLicenseAvailability()
                && !ServerInfo.isServerFeatureAvailable("CALL_BACK"));
        if (!canDisplay) {
            ClientLog.i(LOG_TAG, "don't show this device wizard as no call modes available");
            return;
        }
        if (AppUtility.isTablet() || AppUtility.isDeskphone()) {
            ClientLog.i(LOG_TAG, "don't show this device wizard for Tablets and Deskphones");
            return;
        }

        // prepare views for dialog
        LayoutInflater inflater = MobileClientApp.sMainActivity.getLayoutInflater();
        final View dialogTitleView = inflater.inflate(R.layout.device_select_this_title, null);

        // create listener for select new number button
        DialogInterface.OnClickListener newButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // create new device for telephony
                Device device = new Device();
                device.setName("Android phone");
                DeviceEditDialog dialog = (new DeviceEditDialog(device)).setAsThisDevice();
                dialog.show(MobileClientApp.sMainActivity);
            }
        };
        String[] items = new String[mDisplayList.size()];
        items = mDisplayList.toArray(items);

        // set dialog properties
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        // The dismiss listener also runs when the dialog closes through back or the neutral
        // button, so the preselected index is applied then too; the caller's listener runs
        // afterwards.
        if (Build.VERSION.SDK_INT >= 17) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    applyDeviceSelection(mSelectedNumber);
                    if (mListener != null) {
                        mListener.onDismiss(dialog);
                    }
                }
            });
        }
        builder.setCustomTitle(dialogTitleView).setSingleChoiceItems(
                items,
                mSelectedNumber,
                new LocalCallModeOnClickListener())
                .setNeutralButton(R.string.device_this_add, newButtonListener).create().show();
    }


    /**
     * Callback to handle click on the number list: stores the selection and closes the dialog.
     */
    private class LocalCallModeOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Below API 17 there is no dismiss listener, so the selection has to be applied here.
            mSelectedNumber = which;
            if (Build.VERSION.SDK_INT < 17) {
                applyDeviceSelection(mSelectedNumber);
            }
            dialog.dismiss();
        }
    }

    private void applyDeviceSelection(int item) {
        ClientLog.i(LOG_TAG, "applyDeviceSelection index=" + item);
        // Also covers an empty list, where the default index 0 is out of range.
        if ((item < 0) || (item >= mNumberList.size())) {
            ClientLog.e(LOG_TAG, "applyDeviceSelection: unexpected item. index=" + item);
            return;
        }

        Devices devices = Data.getDevices();
        // A number without a matching mobile device leaves the device data unchanged and unsaved.
        Device device = devices.getMobileByNumber(mNumberList.get(item));
        if (device != null) {
            devices.setThis(device);
            devices.setActive(device);
            device.setDefaultCallMode();
            // Written before the VoIP service starts and the call mode is applied, so the stored
            // devices already reflect the new selection.
            Data.writeDevices();
            if (device.getCallMode() == CallMode.Type.VOIP) {
                MobileClientApp.initVoipService();
            }
            DeviceSelectionFragment.setCallMode(device, device.getCallMode());
        }
    }
}
