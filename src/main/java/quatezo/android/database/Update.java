/*
 * Adjusts in-memory app data; start ignores its Context and only runs updateDevices. A custom
 * callback number is looked up among the stored my-numbers, first by description and then by
 * number. The match becomes a user device in callback mode, which is added to the device list and
 * made active.
 */
package quatezo.android.database;

import android.content.Context;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.MyNumber;

public class Update
{
    static final String LOG_TAG = "Update";

    public static void start(Context context)
    {
        ClientLog.d(LOG_TAG, "Update start");

        updateDevices();
    }

    private static void updateDevices()
    {
        // a callback to a custom number is turned into a user device in callback mode
        if (UserInfo.getCallMode() == UserInfo.CALLMODE_CALLBACK && UserInfo.getCallbackType() == UserInfo.CALLBACK_CUSTOM) {
            String custom_cfu = UserInfo.getCallbackCustomNumber();
            MyNumber cfunumber = Data.getMyNumberFromDescription(custom_cfu);
            if (cfunumber == null) {
                cfunumber = Data.getMyNumberFromNumber(custom_cfu);
                // With no matching entry, no device is added and the active device stays as it
                // was.
                if (cfunumber == null) {
                    return;
                }
            }
            Device device = new Device(Device.Type.USER, cfunumber.getDescription());
            device.setNumber(cfunumber.getNumber());
            device.setCallMode(CallMode.Type.CALLBACK);
            Data.getDevices().add(device);
            Data.getDevices().setActive(device);
        }

    }
}
