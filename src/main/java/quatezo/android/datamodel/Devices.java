/*
 * Keeps the user's devices in a concurrent map keyed by device id and tracks two selected entries,
 * the 'this' device and the 'active' device. Server lists arrive through merge(), which updates a
 * matching entry in place, re-keys an attach device found by its number, or adds a new entry;
 * removeUnprovided() drops server and attach devices the server no longer lists. Lookups go by id
 * or scan the map in order, and the list getters copy the values and sort them with
 * DeviceComparator. pickActiveIfNotSet() and addAttachDevices() choose the initial 'this' and
 * 'active' devices, and the current call mode is read and written through the active device.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;

/**
 * Devices contains information about all devices for the logged in user,
 * keyed by device id, together with the 'this' and the 'active' device.
 */
public class Devices {
	static final String LOG_TAG = Devices.class.getSimpleName();

	public final static String TYPE_BUSINESS_TRUNK = "BUSINESS_TRUNK";
	public final static String TYPE_PHONE = "PHONE";

	/**
	 * Service-type strings; getDnDDevices() keeps server devices whose type is one of eight of
	 * these, and MOBILE and COLLABORATION_ are the two it leaves out.
	 */
	public final static String SERVICE_TYPE_UNKNOWN = "UNKNOWN";
	public final static String SERVICE_TYPE_MOBILE = "MOBILE";
	public final static String SERVICE_TYPE_TABLET = "TABLET";
	public final static String SERVICE_TYPE_MOBILE_OFFICE = "MOBILE_OFFICE";
	public final static String SERVICE_TYPE_MOBILE_CONTROL = "MOBILE_CONTROL";
	public final static String SERVICE_TYPE_DESKTOP_CONTROL = "DESKTOP_CONTROL";
	public final static String SERVICE_TYPE_DESKTOP_OPERATOR = "DESKTOP_OPERATOR";
	public final static String SERVICE_TYPE_WEB_CONTROL = "WEB_CONTROL";
	public final static String SERVICE_TYPE_PURE_VOIP = "MOBILE_COMMUNICATOR_WITHOUT_GSM";
	public final static String SERVICE_TYPE_COLLABORATION_ = "UC_COLLABORATION_";

	/**
	 * ConcurrentHashMap lets the scans below run while other threads add or remove entries without
	 * ConcurrentModificationException, but it rejects null keys, so a device with a null id cannot
	 * be stored or looked up.
	 */
	private ConcurrentHashMap<String, Device> mDeviceMap;	    // Device per device identifier
	/**
	 * Null until setThis() runs, and setThis() cannot take null because it calls setCallMode on
	 * its argument.
	 */
	private Device thisDevice;	// device set via setThis()
	/**
	 * Set only through setActive(), which also accepts null; getCallModeCurrent() and
	 * setCallModeCurrent() depend on it being set.
	 */
	private Device activeDevice;		// currently selected 'active' device

	// ---------------------------------------------------------------------------------------------
	public Devices() {
		// Creating the map here means mDeviceMap is never null after construction.
		removeAll();
	}

	// ---------------------------------------------------------------------------------------------
	public void removeAll()
	// ---------------------------------------------------------------------------------------------
	{
	    // Swaps in a fresh map rather than clearing the old one, so a scan already running over
	    // the previous map keeps seeing its entries; the 'this' and 'active' references are left
	    // as they are.
	    mDeviceMap = new ConcurrentHashMap<String, Device>();
	}

    // ---------------------------------------------------------------------------------------------
    public void removeUnprovided(List<String> deviceIdList)
    // ---------------------------------------------------------------------------------------------
    {
        // The values iterator of a ConcurrentHashMap removes the entry from the map itself.
        // Example: with a list of ids a and b, a server device c is dropped, while a device that
        // is neither server nor attach stays whatever its id.
        Iterator<Device> iter = mDeviceMap.values().iterator();
        while(iter.hasNext()) {
            Device device = iter.next();
            if(device.isServerDevice() || device.isAttachDevice()) { // don't remove any fixed/local devices here
                // A linear contains() per device makes this cost the map size times the list size.
                if(!deviceIdList.contains(device.getDeviceId()))
                    iter.remove();
            }
        }
    }

	// ---------------------------------------------------------------------------------------------
	public void add(Device dev)
	// ---------------------------------------------------------------------------------------------
	{
		ClientLog.d(LOG_TAG, "add device="+dev.getName()+"/"+dev.getDeviceId() +" number="+dev.getNumber());
		// A device already stored under the same id is replaced without a warning, and the
		// listener is called either way.
		mDeviceMap.put(dev.getDeviceId(), dev);
		Data.onDevicesChanged();
	}

	// ---------------------------------------------------------------------------------------------
	public void remove(Device dev)
	// ---------------------------------------------------------------------------------------------
	{
        ClientLog.d(LOG_TAG, "remove device="+dev.getName()+"/"+dev.getDeviceId() +" number="+dev.getNumber());
	    // Guarding here keeps Data.onDevicesChanged() from firing for a device that was never
	    // stored.
	    if(!mDeviceMap.containsKey(dev.getDeviceId())) {
            ClientLog.e(LOG_TAG, "trying to remove device that is not in list: deviceId=" + dev.getDeviceId());
            return;
        }
		// Removes whatever is stored under that id, even if it is a different object than dev.
		mDeviceMap.remove(dev.getDeviceId());
		Data.onDevicesChanged();
	}

	// ---------------------------------------------------------------------------------------------
	public void merge(Device dev)
	// ---------------------------------------------------------------------------------------------
    {
	    // Always notifies the listener when an existing entry is updated.
	    merge(dev, true);
    }

	/**
	 * callListener only controls the notification of the update path: a new device goes through
	 * add(), and setActive() or setThis() notify on their own, whatever the flag says.
	 */
	public void merge(Device dev, boolean callListener)
    // ---------------------------------------------------------------------------------------------
    {
        Device oldDev = getByDeviceId(dev.getDeviceId()); // existing device with the same id

        // The number fallback only applies to a new server device that is not a desktop app device
        // and has an empty phone id. Example: the server sends id S1, number 555; no entry has id
        // S1, but an attach device has number 555, so that entry is re-keyed to S1 and updated
        // below, unless 555 is the user's business phone and S1 is a mobile app device, in which
        // case S1 is added on its own.
        if(oldDev == null && dev.isServerDevice() && !dev.isDesktopAppDevice()) {
            if(dev.getPhoneId().isEmpty()) {
                // getByNumber() returns the first match in map order, which is not defined, so
                // with two devices of the same number either may be found.
                oldDev = getByNumber(dev.getNumber());
                if(oldDev != null) {
                    if (oldDev.isAttachDevice()) { // device id of attach device was unknown, take the server's
                        // but filter devices that were added locally by connecting the business trunk attach device
                        if(!(oldDev.getNumber().equals(UserInfo.getBusinessPhone())
                                && dev.isMobileAppDevice())) {
                            // Re-keying before the update means later merges with id S1 find this
                            // entry through getByDeviceId() directly.
                            replaceDeviceId(oldDev, dev.getDeviceId());
                        } else {
                            // Clearing oldDev makes the server device be added as its own entry
                            // next to the local one.
                            oldDev = null;
                        }
                    } else
                        oldDev = null;
                }
            }
        }

        if(oldDev == null) {
            add(dev); // add to list, sorting for UI is done in getAll()
        }
        else {
            // Copying into the existing object keeps its identity, so thisDevice and activeDevice
            // still point at the updated entry; dev itself is not stored.
            oldDev.setName(dev.getName());
            oldDev.setServerDeviceId(dev.getServerDeviceId());
            oldDev.setServerName(dev.getServerName());
            oldDev.setType(dev.getType());
            oldDev.setDeviceType(dev.getDeviceType());
            oldDev.setServiceType(dev.getServiceType());
            oldDev.setNumber(dev.getNumber());
            oldDev.setSipUri(dev.getSipUri());
            oldDev.setPhoneId(dev.getPhoneId());
            oldDev.setForCsta(dev.getForCsta());

            // The 'active' and 'this' roles are only ever granted from the incoming flags here; a
            // false flag does not take the role away.
            if (dev.isActive())
                setActive(oldDev);

            if (dev.isThisDevice())
                setThis(oldDev);

            if(callListener)
                Data.onDevicesChanged();
        }
    }


    // ---------------------------------------------------------------------------------------------
    public void replaceDeviceId(Device device, String newId)
    // ---------------------------------------------------------------------------------------------
    {
        // The roles are read before the id changes and applied again afterwards, so the device
        // keeps them under the new id; the setters also fire onDevicesChanged.
        boolean isThis = device.isThisDevice();
        boolean isActive = device.isActive();
        // Removing under the old key must come before setDeviceId(), or the old key would stay in
        // the map; an entry already stored under newId is overwritten by the put.
        mDeviceMap.remove(device.getDeviceId());
        device.setDeviceId(newId);
        mDeviceMap.put(device.getDeviceId(), device);
        if(isThis)
            setThis(device);
        if(isActive)
            setActive(device);
    }

    // ---------------------------------------------------------------------------------------------
    public Device getByDeviceId(String deviceId)
	// ---------------------------------------------------------------------------------------------
	{
        // Returns null for an unknown id; a null id throws NullPointerException from
        // ConcurrentHashMap.
        return mDeviceMap.get(deviceId);
	}

	// ---------------------------------------------------------------------------------------------
	public Device getBySipUri(String sipUri)
	// ---------------------------------------------------------------------------------------------
	{
        // Linear scan returning the first match in map order; a null sipUri never matches, so the
        // result is null.
        for (Device device : mDeviceMap.values()) {
            if(device.getSipUri().equals(sipUri))
                return device;
        }
        return null;
	}

	// ---------------------------------------------------------------------------------------------
	public Device getByNumber(String number)
	// ---------------------------------------------------------------------------------------------
	{
        for (Device device : mDeviceMap.values()) {
            if(device.getNumber().equals(number))
                return device;
        }
        return null;
	}

    // ---------------------------------------------------------------------------------------------
    public Device getByNumberWithoutPhoneId(String number)
    // ---------------------------------------------------------------------------------------------
    {
        for (Device device : mDeviceMap.values()) {
            // Only devices with an empty phone id qualify, the same condition merge() puts on the
            // incoming device before matching by number.
            if(device.getPhoneId().isEmpty() && device.getNumber().equals(number))
                return device;
        }
        return null;
    }

	// ---------------------------------------------------------------------------------------------
	public Device getMobileByNumber(String number)
	// ---------------------------------------------------------------------------------------------
	{
        for (Device device : mDeviceMap.values()) {
            if(device.isMobileAppDevice() && device.getNumber().equals(number))
                return device;
        }
        return null;
	}


	// ---------------------------------------------------------------------------------------------
	//* sorted by {'this device','mobile devices','hardphones','other devices'} and alphabetically within group
	public ArrayList<Device> getAll()
	// ---------------------------------------------------------------------------------------------
	{
		// Copying the values gives the caller a snapshot list that can be changed or sorted
		// without touching the map.
		ArrayList<Device> devices = new ArrayList<Device>(mDeviceMap.values());
		Collections.sort(devices, new DeviceComparator());
		return devices;
	}

    // ---------------------------------------------------------------------------------------------
    public ArrayList<Device> getDnDDevices()
    // ---------------------------------------------------------------------------------------------
    {
        final List<String> workingTypes = Arrays.asList(SERVICE_TYPE_DESKTOP_CONTROL,
                SERVICE_TYPE_DESKTOP_OPERATOR,
                SERVICE_TYPE_MOBILE_CONTROL,
                SERVICE_TYPE_MOBILE_OFFICE,
                SERVICE_TYPE_PURE_VOIP,
                SERVICE_TYPE_TABLET,
                SERVICE_TYPE_WEB_CONTROL,
                SERVICE_TYPE_UNKNOWN);
        ArrayList<Device> devices = new ArrayList<Device>(mDeviceMap.values());
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
            Device device = iterator.next();
            // A device stays only if it is a server device and its service type is in
            // workingTypes; attach and other local devices are always dropped.
            if(!device.isServerDevice() || !workingTypes.contains(device.getServiceType()))
                iterator.remove();
        }
        Collections.sort(devices, new DeviceComparator());
        return devices;
    }

	// ---------------------------------------------------------------------------------------------
	public ArrayList<Device> getForCallModeSelection()
	// ---------------------------------------------------------------------------------------------
	{
	    ArrayList<Device> devices = new ArrayList<Device>(mDeviceMap.values());
        Iterator<Device> it = devices.iterator();
        while(it.hasNext()) {
            Device device = it.next();
            // Device decides the filter itself; pickActiveIfNotSet() uses the same test as its
            // last choice.
            if(!device.isValidForCallmodeSelection())
                it.remove();
        }
        Collections.sort(devices, new DeviceComparator());
        return devices;
	}
	
   // ---------------------------------------------------------------------------------------------
    public void setActive(Device dev)
    // ---------------------------------------------------------------------------------------------
    {
        // There is no check that dev is in the map, and null clears the active device.
        activeDevice = dev;
        Data.onDevicesChanged();
    }

	// ---------------------------------------------------------------------------------------------
	public void setThis(Device dev)
	// ---------------------------------------------------------------------------------------------
	{
		thisDevice = dev;
		// The new 'this' device takes the active device's call mode, or INVALID with no active
		// device; callers that set the active device afterwards then call setDefaultCallMode().
		dev.setCallMode(getCallModeCurrent());

		// reset callmodes of other devices that had direct type selected
		for (Device otherDevice : mDeviceMap.values()) {
		    // Devices are compared by id, not by reference; only DIRECTCALL, CALLTHROUGH and VOIP
		    // are reset on the others, any other mode is kept.
		    if(!thisDevice.getDeviceId().equals(otherDevice.getDeviceId())) {
		        CallMode.Type callmode = otherDevice.getCallMode();
		        if(callmode == CallMode.Type.DIRECTCALL || callmode == CallMode.Type.CALLTHROUGH
                    || callmode == CallMode.Type.VOIP)
                    otherDevice.setDefaultCallMode();
            }
        }

        Data.onDevicesChanged();
	}

    // ---------------------------------------------------------------------------------------------
	public Device getThis()
	// ---------------------------------------------------------------------------------------------
	{
        return thisDevice;
	}

	// ---------------------------------------------------------------------------------------------
	public Device getActive()
	// ---------------------------------------------------------------------------------------------
	{
		return activeDevice;
	}

    // ---------------------------------------------------------------------------------------------
    public Device getMobileDevice()
    // ---------------------------------------------------------------------------------------------
    {
        // First match in map order, so with several mobile devices which one is returned is not
        // fixed.
        for (Device dev : mDeviceMap.values()) {
            if(dev.isMobileDevice())
                return dev;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    public Device getTabletDevice()
    // ---------------------------------------------------------------------------------------------
    {
        for (Device dev : mDeviceMap.values()) {
            if(dev.isTabletDevice())
                return dev;
        }
        return null;
    }

// -------------------------------------------------------------------------------------------------
private static class DeviceComparator implements Comparator<Device>
// -------------------------------------------------------------------------------------------------
	{
	    @Override
        public int compare(Device deviceA, Device deviceB)
        {
            // The 'this' device sorts before everything, and a call with the 'this' device as
            // deviceA returns -1 even if deviceB is also 'this'.
            if (deviceA.isThisDevice())
                return -1;
            if (deviceB.isThisDevice())
                return 1;
            // Within one group, names are compared ignoring case, e.g. two mobile devices named
            // bob and Alice sort Alice first.
            if ((deviceA.isMobileDevice() && deviceB.isMobileDevice())
                || (deviceA.isGenericDevice() && deviceB.isGenericDevice())
                || (deviceA.isPhoneDevice() && deviceB.isPhoneDevice())
                || (deviceA.isUserDevice() && deviceB.isUserDevice()))
                return deviceA.getName().compareToIgnoreCase(deviceB.getName());
            // Between groups the order is mobile, phone, generic, user, then all others; e.g. a
            // phone device against a generic one returns -1 from the phone check.
            if (deviceA.isMobileDevice())
                return -1;
            if (deviceB.isMobileDevice())
                return 1;
            if (deviceA.isPhoneDevice())
                return -1;
            if (deviceB.isPhoneDevice())
                return 1;
            if (deviceA.isGenericDevice())
                return -1;
            if (deviceB.isGenericDevice())
                return 1;
            if (deviceA.isUserDevice())
                return -1;
            // Reached when deviceA is in no group and deviceB is a user device or in no group, so
            // two ungrouped devices always give 1.
            return 1;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public Device pickActiveIfNotSet()
    // ---------------------------------------------------------------------------------------------
    {
        // A null result means either that both roles were already set or that no device qualified
        // below.
        if(getActive() != null && getThis() != null)
            return null;

        ClientLog.i(LOG_TAG, "pickActiveIfNotSet: pick a device");
        Device dev = null;

        // 1) pick tablet app device if we are a tablet
        if(dev == null && AppUtility.isTablet()) {
            // Each step scans the whole map and keeps the first match in map order, so ties
            // between several matching devices are not fixed.
            for (Device device : mDeviceMap.values()) {
                if (device.isTabletAppDevice()) {
                    dev = device;
                    ClientLog.i(LOG_TAG, "picked tablet device " + device.getName() + "/" + device.getNumber());
                    break;
                }
            }
        }

        // 2) pick mobile device by its service type
        if(dev == null) {
            for (Device device : mDeviceMap.values()) {
                if (device.isMobileDeviceFromServiceType()) {
                    dev = device;
                    ClientLog.i(LOG_TAG, "picked mobile device " + device.getName() + "/" + device.getNumber());
                    break;
                }
            }
        }

        // 3) pick first mobile device
        if(dev == null) {
            for (Device device : mDeviceMap.values()) {
                if (device.isMobileDevice()) {
                    dev = device;
                    ClientLog.i(LOG_TAG, "picked mobile device " + device.getName() + "/" + device.getNumber());
                    break;
                }
            }
        }

        // 4) pick some other device
        if(dev == null) {
            for (Device device : mDeviceMap.values()) {
                if (device.isValidForCallmodeSelection()) {
                    dev = device;
                    ClientLog.i(LOG_TAG, "picked other device " + device.getName() + "/" + device.getNumber());
                    break;
                }
            }
        }

        if(dev == null)
        {
            ClientLog.e(LOG_TAG, "no device found to pick as inital active device");
            return null;
        }

        // Only a device that can be 'this' becomes 'this', but it always becomes active, replacing
        // any active device when just the 'this' device was missing; setThis() comes first and
        // copies the old mode, then setDefaultCallMode() overwrites it.
        if(dev.canBeThis())
            setThis(dev);
        setActive(dev);
        dev.setDefaultCallMode();
        return dev;
    }

    // ---------------------------------------------------------------------------------------------
    public void addAttachDevices()
    // ---------------------------------------------------------------------------------------------
    {
        // this device as the attach knows it: the server's id of the app's device (unknown without
        // one: the server's device with its number gives it, see merge) and the user's mobile number
        String deviceId = ServerInfo.getOwnDeviceId().isEmpty() ? "__MOBILE1__" : ServerInfo.getOwnDeviceId();
        // Reusing an entry stored under this id keeps repeated calls from adding a second attach
        // device.
        Device dev = getByDeviceId(deviceId);
        if (dev == null) {
            dev = new Device(deviceId, Device.Type.ATTACH, MobileClientApp.getInstance().getString(R.string.mobile_phone));
            dev.setNumber(UserInfo.getMobileNumber());
            add(dev);
        }
        // it is the device the app runs on, unless the user chose another one
        if (getThis() == null && dev.canBeThis()) {
            // Same order as in pickActiveIfNotSet(): 'this', then active, then the default call
            // mode overwrites what setThis() copied.
            setThis(dev);
            setActive(dev);
            dev.setDefaultCallMode();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public CallMode.Type getCallModeCurrent()
    // ---------------------------------------------------------------------------------------------
    {
        // INVALID stands for no active device; setThis() copies this value into the new 'this'
        // device.
        if(activeDevice == null)
            return CallMode.Type.INVALID;

        return activeDevice.getCallMode();
    }

    // ---------------------------------------------------------------------------------------------
    public void setCallModeCurrent(CallMode.Type callmode)
    // ---------------------------------------------------------------------------------------------
    {
        // Without an active device the mode is dropped after logging, and a null callmode throws
        // in toString().
        if(activeDevice == null) {
            ClientLog.e(LOG_TAG, "setCallModeCurrent to " + callmode.toString() + " without active device");
            return;
        }

        activeDevice.setCallMode(callmode);
    }

}
