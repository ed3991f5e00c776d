/*
 * Models one telephony endpoint of the user and decides which call modes it can use. Device kinds
 * come from three sources: the Type enum, and the free-text service and device type strings. Most
 * answers also read global state: the devices held by Data (the current "this" and active device),
 * the server features in ServerInfo, the user's settings in UserInfo, and whether a SIM slot is
 * present. setCallMode and the fallback and widget helpers pick modes from these checks, and every
 * accepted change is reported through Data.onDevicesChanged.
 */
package quatezo.android.datamodel;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;

public class Device {
    private final static String LOG_TAG = "Device";

    /**
     * Key compared by isSame, which decides whether this object is the "this" or the active
     * device.
     */
    private String mDeviceId;
    /**
     * Stays null with the no-argument and id-only constructors until setType is called, so every
     * isXxxDevice check on mType returns false until then.
     */
    private Type mType;
    /**
     * Free-text kind, separate from mType; only isBusinessTrunkDevice reads it.
     */
    private String mDeviceType = "";
    private String mName;
    private String mServerDeviceId;
    private String mServerName;
    /**
     * Free-text kind that most classification methods compare against, for example
     * "MOBILE_OFFICE", "TABLET", "UNKNOWN" or a "UC_COLLABORATION_" prefix.
     */
    private String mServiceType = "";
    private String mNumber;
    private String mPhoneId = "";
    /**
     * Only isCallModeCTIAvailable reads this flag, as one of its conditions.
     */
    private boolean mForCsta;
    private boolean mIsGeneric = false;
    private String mSipUri = "";
    /**
     * The two-argument and three-argument constructors set this to INVALID; the other two leave it
     * null.
     */
    private CallMode.Type mCallMode;

    public static enum Type {
        ATTACH,
        SERVER,
        USER,
        TABLET,
        INVALID;

        @Override
        public String toString() {
            switch (this) {
                case ATTACH:
                    return "ATTACH";
                case SERVER:
                    return "SERVER";
                case  USER:
                    return "USER";
                case TABLET:
                    return "TABLET";
            }
            return "INVALID";
        }

        /**
         * Compares without regard to case, so "server" gives SERVER. Unmatched text and null both
         * give INVALID, because equalsIgnoreCase(null) returns false.
         */
        public static Type fromString(String type) {
            for (Type eachType : values()) {
                if(eachType.toString().equalsIgnoreCase(type)) {
                    return eachType;
                }
            }
            return INVALID;
        }

    }

    /***** construction and initialization *************************************************************************/
    public Device() {
        mDeviceId="";
        mName="";
        mServerDeviceId="";
        mServerName="";
        mNumber = "";
    }
    public Device(String deviceId) {
        mDeviceId=deviceId;
        mName="";
        mServerDeviceId="";
        mServerName="";
        mNumber = "";
    }
    public Device(String deviceId, Type type, String name) {
        mDeviceId=deviceId;
        mType=type;
        mName=name;
        mCallMode = CallMode.Type.INVALID;
    }
    public Device(Type type, String name) {
        if(type != Type.USER) {
            // Only logs the error: the device is still built, with a generated id.
            ClientLog.e(LOG_TAG, "Device constructor for non user device without deviceId");
        }
        // The "_U_" prefix plus a random UUID gives a locally created device an id that should not
        // clash with ids from the server.
        mDeviceId = "_U_" + UUID.randomUUID().toString();
        mType=type;
        mName=name;
        mCallMode = CallMode.Type.INVALID;
    }


    /***** device control *************************************************************************/

    public String getName() {
        return mName;
    }

    public int getImageResourceId() {
        // Tablet checks run first, so a tablet that is also the current device shows the tablet
        // icon. Whichever branch matches, the "selected" drawable is used while the device is the
        // active one.
        if (isTabletDevice() || isTabletAppDevice()) {
            return isActive() ? R.drawable.device_tablet_selected : R.drawable.device_tablet;
        } else if (isMobileDevice() || isThisDevice() || isAttachDevice()) {
            return isActive() ? R.drawable.device_mobile_selected : R.drawable.device_mobile;
        } else if (isUserDevice()) {
            return isActive() ? R.drawable.device_user_selected : R.drawable.device_user;
        } else {
            return isActive() ? R.drawable.device_server_selected : R.drawable.device_server;
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public boolean isEmpty(){
        return(mDeviceId.isEmpty());
    }

    public void setCallMode(CallMode.Type newCallMode) {
        // DTMF variants are refused and only logged; the stored mode stays unchanged and no change
        // is reported.
        if (newCallMode.isCallthroughDtmf() || newCallMode.isCallbackDtmf() ) {
            ClientLog.e(LOG_TAG,"setCallMode to " + newCallMode.toString() + " not allowed");
        } else {
            mCallMode = newCallMode;
            // Reports every accepted change, even when the new mode equals the old one.
            Data.onDevicesChanged();
        }
    }

    /*
     Check if device has callmode
     */
    public boolean hasCallMode() {
        // True when at least one of the five per-device availability checks passes; this is the
        // same set of modes that getAvailableCallModes collects.
        return isCallModeVoipAvailable() || isCallModeCTIAvailable() || isCallModeCallthroughAvailable() || isCallModeCallbackAvailable() || isCallModeDirectCallAvailable();
    }

    /*
     check available callmodes and set favorite (or defined) mode
     */
    public void setDefaultCallMode() {
        ClientLog.d(LOG_TAG, "setDefaultCallMode");
        // Read once up front, but only the last branch uses it.
        boolean hasSimCard = ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability();
        // Device-level modes are tried in this order: VOIP, CALLTHROUGH, CTI, CALLBACK,
        // DIRECTCALL. The order differs from getAvailableCallModes, which lists CTI second.
        if(isCallModeVoipAvailable()) {
            setCallMode(CallMode.Type.VOIP);
        } else if (isCallModeCallthroughAvailable()) {
            setCallMode(CallMode.Type.CALLTHROUGH);
        } else if (isCallModeCTIAvailable()) {
            setCallMode(CallMode.Type.CTI);
        } else if (isCallModeCallbackAvailable()) {
            setCallMode(CallMode.Type.CALLBACK);
        } else if (isCallModeDirectCallAvailable()) {
            setCallMode(CallMode.Type.DIRECTCALL);
        } else if (ServerInfo.isServerFeatureAvailable("VOIP") ) {
            UserInfo.setCallMode(UserInfo.CALLMODE_VOIP);
        } else if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH")) {
            UserInfo.setCallMode(UserInfo.CALLMODE_CALLTHROUGH);
        } else if (ServerInfo.isServerFeatureAvailable("CALL_BACK")) {
            UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
            UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
        } else if (hasSimCard) {
            UserInfo.setCallMode(UserInfo.CALLMODE_DIRECTCALL);
            // The device mode is set only when no mode is chosen yet. A device that already has a
            // mode keeps it.
            if (mCallMode == CallMode.Type.INVALID) {
                setCallMode(CallMode.Type.DIRECTCALL);
            }
        }
    }

    public CallMode.Type getCallMode() {
        return(mCallMode);
    }

    public Type getType() {
        return(mType);
    }

    public boolean isServerDevice() {
        return(mType == Device.Type.SERVER);
    }
    public boolean isDesktopAppDevice() {
        List<String> desktopDevices = Arrays.asList(
                "DESKTOP_CONTROL",
                "DESKTOP_OPERATOR");
        // Exact, case-sensitive match. The isMobile… checks below ignore case.
        return desktopDevices.contains(mServiceType);
    }

    public boolean isMobileAppDevice() {
        List<String> mobileAppDevices = Arrays.asList(
                "MOBILE_CONTROL",
                "MOBILE_OFFICE",
                "MOBILE_COMMUNICATOR_WITHOUT_GSM");
        return mobileAppDevices.contains(mServiceType);
    }

    public boolean isUnknownDevice() {
        return mServiceType.equalsIgnoreCase("UNKNOWN");
    }

    public boolean isBusinessTrunkDevice() {
        return mDeviceType.equalsIgnoreCase("BUSINESS_TRUNK");
    }

    public boolean isCollaborationDevice() {
        return mServiceType.startsWith("UC_COLLABORATION_");
    }

    public boolean isTabletAppDevice() {
        return mServiceType.equalsIgnoreCase("TABLET");
    }

    public boolean isTabletDevice() {
        return mType == Device.Type.TABLET;
    }

    /**
     * Decides whether this entry may be the handset the app is running on. On a tablet, only
     * tablet entries qualify. On a phone, user and mobile-app devices qualify, and so does any
     * other device whose number equals one of the user's two non-empty mobile numbers and that has
     * no phone id.
     */
    public boolean canBeThis() {
        if (AppUtility.isTablet()) {
            return isTabletAppDevice() || isTabletDevice();
        } else if (isUserDevice()) {
            return true;
        } else if (isMobileAppDevice()) {
            return true;
        } else {
            List<String> myNumbers = new ArrayList<String>();
            myNumbers.add(UserInfo.getMobileNumber());
            myNumbers.add(UserInfo.getMobileNumber2());
            for(String myNumber : myNumbers) {
                if ( !myNumber.isEmpty() && myNumber.equals(getNumber()) && getPhoneId().isEmpty() ) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAttachDevice() {
        return mType == Type.ATTACH;
    }

    public boolean isUserDevice() {
        return(mType == Device.Type.USER);
    }

    public boolean isMobileDevice() {
        return(
                getServiceType().equalsIgnoreCase("MOBILE_OFFICE") ||
                getServiceType().equalsIgnoreCase("MOBILE_CONTROL") ||
                getServiceType().equalsIgnoreCase("MOBILE_COMMUNICATOR_WITHOUT_GSM") ||
                (getServiceType().equalsIgnoreCase("UNKNOWN") && ("+" + getSipUri()).contains(getNumber()))
        );
    }

    /**
     * Unlike isMobileDevice, this also accepts the plain "MOBILE" service type and does not look
     * at the number or SIP URI.
     */
    public boolean isMobileDeviceFromServiceType() {
        return(
                getServiceType().equalsIgnoreCase("MOBILE_OFFICE") ||
                        getServiceType().equalsIgnoreCase("MOBILE_CONTROL") ||
                        getServiceType().equalsIgnoreCase("MOBILE_COMMUNICATOR_WITHOUT_GSM") ||
                        getServiceType().equalsIgnoreCase("MOBILE")
        );
    }

    public boolean isGenericDevice() {
        return(mIsGeneric);
    }

    public boolean isPhoneDevice() {
        // A phone device is a server device that is neither mobile by isMobileDevice nor marked
        // generic.
        return isServerDevice() && !isMobileDevice() && !isGenericDevice();
    }

    public boolean canEdit() {
        // An entry with an empty id is treated as new, so it can be edited whatever its type.
        if (isEmpty()) {
            return(true);
        } else if(isUserDevice()) {
            return(true);
        } else {
            return(false);
        }
    }

    protected void setType(Type type) {
        mType=type;
    }
    protected void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceType(String deviceType) { mDeviceType=deviceType; }

    /**
     * This getter and the ones below turn a stored null into "", so callers can compare the result
     * without checking for null.
     */
    public String getDeviceType() { return(mDeviceType == null ? "" : mDeviceType); }

    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }
    public String getServiceType() { return(mServiceType == null ? "" : mServiceType); }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber() { return(mNumber == null ? "" : mNumber); }

    public void setSipUri(String sipUri) {
        mSipUri = sipUri;
    }

    public String getSipUri() { return(mSipUri == null ? "" : mSipUri); }

    public void setPhoneId(String id) {
        mPhoneId = id;
    }
    public String getPhoneId() { return(mPhoneId == null ? "" : mPhoneId); }


    public void setName(String name) {
        if(isUserDevice()) {
            mName.equals(name);
        }
        mName=name;
    }

    public void setIsGeneric(boolean isGeneric) {
        mIsGeneric = isGeneric;
    }

    public boolean isGeneric() {
        return(mIsGeneric);
    }

    public void setForCsta(boolean forCsta) { mForCsta = forCsta; }
    public boolean getForCsta(){ return mForCsta; }

    public void setServerDeviceId(String serverDeviceId) {
        mServerDeviceId = serverDeviceId;
    }
    public String getServerDeviceId() { return(mServerDeviceId == null ? "" : mServerDeviceId); }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }
    public String getServerName() { return(mServerName == null ? "" : mServerName); }

    public boolean isCallModeVoipAvailable() {
        // VOIP is offered only for the device the app runs on, and only when the server has the
        // VOIP feature.
        if (isThisDevice() && ServerInfo.isServerFeatureAvailable("VOIP")) {
            return true;
        }
        return false;
    }

    public boolean isCallModeCallbackAvailable() {
        // Callback does not depend on which device this is; only the server feature and the tablet
        // checks decide it.
        return ServerInfo.isServerFeatureAvailable("CALL_BACK") && !isTabletDevice() && !isTabletAppDevice();
    }

    public boolean isCallModeCallthroughAvailable() {
        boolean hasSimCard = ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability();
        // Call-through needs a SIM slot, must be on this device, and needs the CALL_THROUGH server
        // feature.
        if (!hasSimCard) {
            return(false);
        }

        if (isThisDevice() && ServerInfo.isServerFeatureAvailable("CALL_THROUGH")) {
            return(true);
        } else {
            return(false);
        }
    }

    public boolean isCallModeDirectCallAvailable() {
        if (isThisDevice() && ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() ) {
            return(true);
        } else {
            return(false);
        }
    }

    public boolean isCallModeCTIAvailable() {
        // CTI is the opposite case: it is offered only for devices other than this one that are
        // flagged for CSTA, and only when the app reports it is ready for CTI.
        return !isThisDevice() && mForCsta && ModuleManager.getModuleManager().getAppInterface().isReadyForCTIMode();
    }

    /**
     * The result lists modes in the order VOIP, CTI, CALLTHROUGH, CALLBACK, DIRECTCALL. It is
     * empty when no check passes.
     */
    public ArrayList<CallMode.Type> getAvailableCallModes() {
        ArrayList<CallMode.Type> availableCallModes = new ArrayList<CallMode.Type>();
        if (isCallModeVoipAvailable()) {
            availableCallModes.add(CallMode.Type.VOIP);
        }
        if (isCallModeCTIAvailable()) {
            availableCallModes.add(CallMode.Type.CTI);
        }
        if (isCallModeCallthroughAvailable()) {
            availableCallModes.add(CallMode.Type.CALLTHROUGH);
        }
        if (isCallModeCallbackAvailable()) {
            availableCallModes.add(CallMode.Type.CALLBACK);
        }
        if (isCallModeDirectCallAvailable()) {
            availableCallModes.add(CallMode.Type.DIRECTCALL);
        }
        return(availableCallModes);
    }


    public boolean isSame(Device other) {
        // Compares ids only, so two separate objects with the same id count as the same device.
        // The argument must not be null.
        return mDeviceId.equals(other.getDeviceId());
    }
    public boolean isThisDevice() {
        /*
        for appcomm on tablet: mServiceType == TABLET -> when it is theDevice -> show as selected
         */
        if (isTabletAppDevice() && AppUtility.isTablet()) {
            return true;
        }
        if (Data.getDevices().getThis() == null) {
            return false;
        }
        return (isSame(Data.getDevices().getThis()));
    }

    public boolean isActive() {
        if (Data.getDevices().getActive() == null) {
            return false;
        }
        return (isSame(Data.getDevices().getActive()));
    }

    public String getLocalizedCallMode(Context ctx) {
        String result = mCallMode.getLocalizedString(ctx);
        if (mCallMode == CallMode.Type.CALLBACK) {
            // For callback, the device number is added after the localized mode name, giving
            // "<mode name>: <number>".
            result += ": " + getNumber();
        }
        return result;
    }

    /**
     * Picks the mode to try after currentCallMode, using the user's fallback list. For example,
     * from VOIP with the list [CALLBACK, DIRECTCALL], CALLTHROUGH is missing, so the result is
     * CALLBACK. On a deskphone, VOIP has no fallback, and any mode other than the three handled
     * ones gives INVALID. setCallMode would reject the DTMF results.
     */
    public CallMode.Type getNextAvailableFallBackCallMode(CallMode.Type currentCallMode) {
        CallMode.Type result = CallMode.Type.INVALID;
        List<CallMode.Type>fallBackModes = UserInfo.getFallbackModesAsCallModes();
        switch (currentCallMode) {
            case VOIP:
                if (AppUtility.isDeskphone()) {
                    break;
                } else {
                    if (fallBackModes.contains(CallMode.Type.CALLTHROUGH)) {
                        result = CallMode.Type.CALLTHROUGH;
                    } else if (fallBackModes.contains(CallMode.Type.CALLBACK)) {
                        result = CallMode.Type.CALLBACK;
                    } else if (fallBackModes.contains(CallMode.Type.DIRECTCALL)) {
                        result = CallMode.Type.DIRECTCALL;
                    }
                }
                break;
            case CALLTHROUGH:
                // Falling back from call-through to the same mode means the DTMF variant of
                // call-through.
                if (fallBackModes.contains(CallMode.Type.CALLTHROUGH)) {
                    result = CallMode.Type.CALLTHROUGH_DTMF;
                } else if (fallBackModes.contains(CallMode.Type.DIRECTCALL)) {
                    result = CallMode.Type.DIRECTCALL;
                }
                break;
            case CALLBACK:
                // The callback DTMF variant also needs its own server feature. Without it,
                // DIRECTCALL is tried.
                if (fallBackModes.contains(CallMode.Type.CALLBACK) && ServerInfo.isServerFeatureAvailable("CALL_BACK_DTMF") ) {
                    result = CallMode.Type.CALLBACK_DTMF;
                } else if (fallBackModes.contains(CallMode.Type.DIRECTCALL)) {
                    result = CallMode.Type.DIRECTCALL;
                }
                break;
            default:
                break;
        }
        ClientLog.d(LOG_TAG, "getNextAvailableFallbackCallMode: " + currentCallMode.toString() + " -> " + result.toString());
        return result;
    }

    public CallMode.Type getNextAvailableCallModeForWidget() {
        // The cases fall through on purpose, so the widget moves along VOIP → CALLTHROUGH →
        // CALLBACK → VOIP. For example, with VOIP set and no call-through, the next step is
        // CALLBACK if it is available, otherwise VOIP again. Any other current mode goes straight
        // to the VOIP check.
        switch (mCallMode) {
            case VOIP:
                if (isCallModeCallthroughAvailable()) {
                    return CallMode.Type.CALLTHROUGH;
                }
            case CALLTHROUGH:
                if (isCallModeCallbackAvailable()) {
                    return CallMode.Type.CALLBACK;
                }
            default:
                if (isCallModeVoipAvailable()) {
                    return CallMode.Type.VOIP;
                } else {
                    ClientLog.e(LOG_TAG, "getNextAvailableCallModeForWidget: no next mode for " + mCallMode.toString());
                    return CallMode.Type.INVALID;
                }
        }
    }

    public boolean isValidForCallmodeSelection() {
        // A business trunk is excluded first, even when it would also match one of the kinds
        // below.
        if (isBusinessTrunkDevice()) {
            return false;
        }
        return (
                isUserDevice() || isGenericDevice() || isUnknownDevice() || isMobileAppDevice() ||
                isAttachDevice() || (isTabletAppDevice() && AppUtility.isTablet())
        );
    }

}
