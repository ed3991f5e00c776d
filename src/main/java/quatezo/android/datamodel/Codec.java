/*
 * Describes one media codec by name and network type, with an enabled flag and a priority that are
 * set from outside. isEnabled reports false for H.264 whenever the device lacks H.264 support,
 * whatever enable or disable stored. NetworkType maps its values to lower-case strings and back.
 */
package quatezo.android.datamodel;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;

public class Codec {

    public enum NetworkType {
        WIFI, MOBILE, VIDEO;

        public String toString(){
            String value = "unknown";
            switch(this){
                case WIFI:
                    value = "wifi";
                    break;
                case MOBILE:
                    value = "mobile";
                    break;
                case VIDEO:
                    value = "video";
                    break;
            }
            return value;
        }
        /**
         * Matching ignores case. Unrecognized text is logged and falls back to WIFI instead of
         * failing.
         */
        public static NetworkType getFromString(String type){
            if(type.equalsIgnoreCase(NetworkType.WIFI.toString())){
                return NetworkType.WIFI;
            }
            else if(type.equalsIgnoreCase(NetworkType.MOBILE.toString())){
                return NetworkType.MOBILE;
            }
            else if(type.equalsIgnoreCase(NetworkType.VIDEO.toString())){
                return NetworkType.VIDEO;
            }

            ClientLog.e("Codec", "unknown codec type: " + type);
            return NetworkType.WIFI;

        }
    }

    private String mName;
    /**
     * Defaults to false, so a new codec stays disabled until enable is called. mPriority likewise
     * starts at 0.
     */
    private boolean isEnabled;
    private NetworkType mNetworkType;
    private int mPriority;

    public Codec(String name, NetworkType networkType) {
        mName = name;
        mNetworkType = networkType;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayName() {
        return mName;
    }

    public String getPalName() {
        // Converted through the Codecs name lookup, whereas getDisplayName returns the raw name.
        return Codecs.getPalNameFromCodecName(mName);
    }

    NetworkType getNetworkType() {
        return mNetworkType;
    }

    public void enable() {
        isEnabled = true;
    }

    public void disable() {
        isEnabled = false;
    }

    public boolean isEnabled() {
        // The exact name "H.264" is checked on every call, so the stored flag is kept but hidden
        // while support is missing.
        if (getName().equals("H.264") && !AppUtility.hasH264()) {
            return false;
        }
        return isEnabled;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    int getPriority() {
        return mPriority;
    }

    boolean isSame(Codec codec) {
        return mName.equals(codec.getName()) && !(isEnabled == codec.isEnabled()) && mNetworkType == codec.getNetworkType();
    }
}
