/*
 * Shows an AlertDialog that adds a new device, edits a user device or shows a device read-only,
 * choosing the mode from the state of mDevice. show() inflates the layout, fills the name and
 * number fields from the device and adds buttons to match the mode. Save validates the input and
 * merges the device into Data.getDevices() before Data.writeDevices() persists the list, and
 * Remove deletes it. The "this device" checkbox changes the this and active device right away for
 * existing devices, but for new ones it is read only on save. setAsThisDevice() must be called
 * before show() to take effect.
 */
package quatezo.android.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.util.Utilities;

/**
 * Device edit dialog
 */
class DeviceEditDialog {

    private static final String LOG_TAG = DeviceEditDialog.class.getSimpleName();

    private EditText mNameEditText;
    private EditText mNumberEditText;
    /**
     * Kept so the checkbox listener can dismiss the dialog. It is assigned at the end of show(),
     * before any click can reach the listener.
     */
    private AlertDialog mAlertDialog;
    private Context mContext;
    private Device mDevice;
    /**
     * When true, a newly added device becomes both the this and the active device, whatever the
     * checkbox says.
     */
    private boolean mAddAsThisDevice;

    /**
     * Constructor for new or existing device of specific device or empty to add a new one
     *
     * @param device device to change or add and/ or empty device to add a new one
     */
    DeviceEditDialog(Device device) {
        mDevice = device;
        mAddAsThisDevice = false;
    }

    /**
     * Returns this so the call can be chained before show().
     */
    DeviceEditDialog setAsThisDevice() {
        mAddAsThisDevice = true;
        return this;
    }

    /**
     * Show the dialog in specific activity context.
     *
     * @param context activity context.
     */
    public void show(Context context) {
        ClientLog.d(LOG_TAG, "show: context=" + context);
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.device_edit, null);
        // The server-device section is shown only for devices that can be marked as this device.
        view.findViewById(R.id.serverDeviceLayout).setVisibility(mDevice.canBeThis() ? View.VISIBLE : View.GONE);
        int title;
        if (isEditDevice() || isNewDevice()) {
            title = mDevice.isEmpty() ? R.string.device_add_title : R.string.device_edit_title;
            view.findViewById(R.id.userDeviceLayout).setVisibility(View.VISIBLE);
            mNameEditText = (EditText) view.findViewById(R.id.deviceName);
            mNumberEditText = (EditText) view.findViewById(R.id.deviceNumber);
            mNameEditText.setText(mDevice.getName());
            mNumberEditText.setText(mDevice.getNumber());
            // With a name but no number, focus goes to the number field and a leading "+" is
            // filled in. This is why save treats a lone "+" as empty.
            if (mDevice.getNumber().isEmpty() && !mDevice.getName().isEmpty()) {
                mNumberEditText.requestFocus();
                mNumberEditText.append("+");
            }
        } else {
            title = R.string.device_edit_title;
            mNameEditText = (EditText) view.findViewById(R.id.deviceName);
            mNumberEditText = (EditText) view.findViewById(R.id.deviceNumber);
            mNameEditText.setText(mDevice.getName());
            mNumberEditText.setText(mDevice.getNumber());
            // Devices that are neither new nor user devices are shown read-only.
            mNameEditText.setEnabled(false);
            mNumberEditText.setEnabled(false);
        }
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.thisCheckbox);
        checkBox.setChecked(mDevice.isThisDevice());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a new device the click does nothing here, and the checked state is applied
                // in the save handler.
                if (!isNewDevice()) {
                    if (checkBox.isChecked()) {
                        Data.getDevices().setThis(mDevice);
                        Data.getDevices().setActive(mDevice);
                    } else {
                        // Unchecking is undone, so "this device" can't be cleared directly. The
                        // dialog is replaced by ThisDeviceDialog so that another device can be
                        // picked instead.
                        checkBox.setChecked(true);
                        mAlertDialog.dismiss();
                        (new ThisDeviceDialog()).show(mContext);
                    }
                }
            }
        });
        if (AppUtility.isTablet()) {
            // On tablets the checkbox is hidden, so on save it still holds the state set from
            // isThisDevice().
            checkBox.setVisibility(View.GONE);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        alertDialogBuilder.setTitle(mContext.getString(title));
        if (isNewDevice()) {
            alertDialogBuilder.setMessage(mContext.getString(R.string.device_edit_new));
        } else if (isEditDevice()) {
            alertDialogBuilder.setMessage(mContext.getString(R.string.device_edit_edit));
        } else {
            alertDialogBuilder.setMessage(mContext.getString(R.string.device_edit_cannot_change));
        }
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientLog.d(LOG_TAG, "Close/Cancel button clicked");
            }
        });
        if (isEditDevice() || isNewDevice()) {
            alertDialogBuilder.setPositiveButton(context.getString(isNewDevice() ? R.string.device_add_button : R.string.save),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = mNameEditText.getText().toString();
                            String number = mNumberEditText.getText().toString();
                            // Example: name "Office" with the prefilled number "+" left unchanged
                            // shows device_edit_empty and saves nothing.
                            if (name.isEmpty() || number.isEmpty() || number.equals("+")) {
                                Utilities.showToast(R.string.device_edit_empty);
                                return;
                            }
                            if (isNewDevice()) {
                                // The duplicate check by number applies only to new devices. Edits
                                // can keep or change a number without this check.
                                if (Data.getDevices().getByNumber(number) != null) {
                                    Utilities.showToast(R.string.device_edit_double);
                                    return;
                                }
                                // The empty placeholder device is replaced by a new USER device,
                                // which then gets the default call mode.
                                mDevice = new Device(Device.Type.USER, name);
                                if (checkBox.isChecked()) {
                                    Data.getDevices().setThis(mDevice);
                                }
                                if (mAddAsThisDevice) {
                                    Data.getDevices().setThis(mDevice);
                                    Data.getDevices().setActive(mDevice);
                                }
                                mDevice.setDefaultCallMode();
                            }
                            mDevice.setName(name);
                            mDevice.setNumber(mNumberEditText.getText().toString());
                            // Merge, not add, is used for both new and edited devices. The device
                            // list is written to storage after every successful save.
                            Data.getDevices().merge(mDevice);
                            Data.writeDevices();
                        }
                    }
            );
        }
        if (isEditDevice()) {
            alertDialogBuilder.setNeutralButton(context.getString(R.string.device_remove_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read before removal so the follow-up prompt reflects the device's
                            // role while it was still listed.
                            boolean isThisDevice = mDevice.isThisDevice();
                            Data.getDevices().remove(mDevice);
                            Data.writeDevices();
                            Utilities.showToast(R.string.device_edit_deleted);
                            if (isThisDevice) {
                                (new ThisDeviceDialog()).show(MobileClientApp.sMainActivity);
                            }
                        }
                    }
            );
        }
        // create alert dialog and show it
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ClientLog.d(LOG_TAG, "onCancel");
            }
        });
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    private boolean isNewDevice() {
        // An empty device means the dialog adds a new one.
        return mDevice.isEmpty();
    }

    private boolean isEditDevice() {
        // Editing is allowed only for non-empty user devices. Any other device falls into the
        // read-only mode.
        return mDevice.isUserDevice() && !mDevice.isEmpty();
    }
}
