/*
 * Models one server feature: id, name, code, an ACTIVE, INACTIVE or UNKNOWN status, and a map of
 * extra data. Display resources are not stored: each resource getter looks up FeatureDefinitions
 * by the feature name, so a name not in that table falls back to its UNKNOWN entry.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Feature {
    private static final String LOG_TAG = Feature.class.getSimpleName();

    public enum Status {
        UNKNOWN, ACTIVE, INACTIVE;

        @Override
        public String toString() {
            switch (this) {
                case ACTIVE:
                    return "ACTIVE";
                case INACTIVE:
                    return "INACTIVE";
                default:
                    return "UNKNOWN";
            }
        }

        /**
         * Matching ignores case, so "active" gives ACTIVE; null or any other text gives UNKNOWN.
         */
        static public Status fromString(String status)
        {
            for (Status mode : values()) {
                if (mode.toString().equalsIgnoreCase(status)) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    private String mFeatureName;
    private Status mStatus;
    private String mFeatureCode;
    private String mId;
    private HashMap<String, Object> mFeatureData;    // additional feature data from server, e.g. destination number or busylamp/shortcode users

    public Feature(String id, String featureName, String featureCode, Status status) {
        mId = id;
        mFeatureName = featureName;
        mFeatureCode = featureCode;
        mStatus = status;
        mFeatureData = new HashMap<String, Object>();
    }

    /**
     * The status text is parsed with Status.fromString(), so an unexpected value becomes UNKNOWN
     * instead of failing.
     */
    public Feature(String featureName, String statusString) {
        mId = "";
        mFeatureCode = "";
        mStatus = Status.fromString(statusString);
        mFeatureName = featureName;
        mFeatureData = new HashMap<String, Object>();
    }

    public Feature(String featureName) {
        mId = "";
        mFeatureCode = "";
        mStatus = Status.UNKNOWN;
        mFeatureName = featureName;
        mFeatureData = new HashMap<String, Object>();
    }

    public String getId() {
        return mId;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    public boolean isActive() {
        return (mStatus == Status.ACTIVE);
    }

    public String getFeatureCode() {
        return mFeatureCode;
    }

    public String getStatusString() {
        return mStatus.toString();
    }

    public Status getStatus() {
        return mStatus;
    }


    public void setStatus(Status status) {
        mStatus = status;
    }

    public void setFeatureCode(String featureCode) {
        mFeatureCode = featureCode;
    }

    /**
     * Stores the given map itself; a null map makes getFeatureData(name) and getFeatureDataList()
     * throw.
     */
    public void setFeatureData(HashMap<String, Object> features) {
        mFeatureData = features;
    }

    public HashMap<String, Object> getFeatureData() {
        return mFeatureData;
    }

    /**
     * Strings are returned as they are and lists are joined with commas and no spaces, e.g. 100
     * and 200 give "100,200"; a missing key or any other value type gives an empty string.
     */
    public String getFeatureData(String name) {
        String result = "";

        if(mFeatureData.containsKey(name)) {
            Object object = mFeatureData.get(name);
            if(object instanceof String) {
                result = (String)object;
            }
            else if(object instanceof List) { // toString method of list would add some [] which we dont want for showing in card
                List<String> entries = (List<String>)object;
                for (String number : entries) {
                    if(!result.isEmpty())
                        result += ",";
                    result += number;
                }
            }
        }
        return result;
    }

    public List<String> getFeatureDataList(String name) {
        List<String> result = new ArrayList<>();

        if(mFeatureData.containsKey(name)) {
            // The stored list is returned itself, so changes by the caller show in the feature
            // data; a missing key gives a new empty list.
            result = (List<String>) mFeatureData.get(name);
        }

        return result;
    }



    /**
     * Each call runs FeatureDefinitions.get(), so the CENTRALDND resources follow the current
     * UserInfo.isDndModeClient() and a null name throws.
     */
    public int getNameResource() {
        return FeatureDefinitions.get(mFeatureName).getName();
    }

    public int getDescriptionResource() {
        return FeatureDefinitions.get(mFeatureName).getDescription();
    }

    public int getDrawableOn() {
        return FeatureDefinitions.get(mFeatureName).getDrawableOn();
    }

    public int getDrawableOff() {
        return FeatureDefinitions.get(mFeatureName).getDrawableOff();
    }

    public int getDrawableOffline() {
        return FeatureDefinitions.get(mFeatureName).getDrawableOffline();
    }
}
