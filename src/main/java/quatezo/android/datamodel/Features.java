/*
 * Holds the user's server-side features, keyed by feature name, and builds Feature objects from a
 * server response list. The parsing constructor turns each named row into a Feature and registers
 * it through add, which notifies Data. For central DND and collaboration rows it also copies the
 * DND mode, the DND devices and the web meet number into UserInfo, and persists UserInfo once at
 * the end. merge and mergeFeatures fold newer data into an existing instance. mergeFeatures also
 * drops features the newer set lacks, except the call queue feature.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.service.ResponseDataList;

public class Features {
    public static final String FEATURE_RECORDING = "VOICE_RECORDING";
    public static final String FEATURE_COLLABORATION = "UC_COLLABORATION";
    public static final String FEATURE_MOBILE_CONTROL = "MOBILE_CONTROL";
    public static final String FEATURE_MOBILE_OFFICE = "MOBILE_OFFICE";
    public static final String FEATURE_VOICE_MAIL = "VOICE_MAIL";
    public static final String FEATURE_CALLBACK_NUMBER = "CALL_BACK_NUMBER";
    public static final String FEATURE_SERVICE_NUMBER = "SERVICE_NUMBER";
    public static final String FEATURE_CALL_QUEUE = "CALL_QUEUE";
    public static final String FEATURE_CENTRALDND = "CENTRALDND";
    public static final String FEATURE_PARALLEL_RINGING = "PARALLEL_RINGING";
    public static final String FEATURE_INSTANT_MESSAGING = "UC_INSTANT_MESSAGING";
    public static final String FEATURE_RICH_PRESENCE = "RICH_PRESENCE";
    public static final String FEATURE_PRESENCE = "PRESENCE";
    public static final String FEATURE_VIDEO = "UC_VIDEO";
    public static final String FEATURE_NIGHT_MODE = "NIGHT_MODE";
    public static final String FEATURE_CALL_FORWARD_NOT_REACHABLE = "CALL_FORWARD_NOT_REACHABLE";
    public static final String FEATURE_CALL_FORWARD_BUSY = "CALL_FORWARD_BUSY";
    public static final String FEATURE_CALL_FORWARD_UNCONDITIONAL = "CALL_FORWARD_UNCONDITIONAL";
    public static final String FEATURE_CALL_FORWARD_SELECTIVE = "CALL_FORWARD_SELECTIVE";
    public static final String FEATURE_CALL_FORWARD_BUSINESS_NUMBER = "CALL_FORWARD_BUSINESS_NUMBER";
    public static final String FEATURE_CALL_COMPLETION_NOT_REACHABLE = "CALL_COMPLETION_NOT_REACHABLE";
    public static final String FEATURE_CALL_COMPLETION_BUSY_SUBSCRIBER = "CALL_COMPLETION_BUSY_SUBSCRIBER";
    public static final String FEATURE_THIRD_PARTY_CALL_CONTROL = "CSTA_THIRD_PARTY_CALL_CONTROL";
    public static final String FEATURE_CALLING_LINE_IDENTIFICATION_RESTRICTION = "CALLING_LINE_IDENTIFICATION_RESTRICTION";
    public static final String FEATURE_FAX_MAIL = "FAX_MAIL";
    public static final String FEATURE_TEAMS_PRESENCE = "MS_365_PRESENCE";

    static final String LOG_TAG = Features.class.getSimpleName();
    /**
     * Holds one Feature per name, because add and merge both key by getFeatureName: a second
     * feature with the same name replaces the first in add and updates it in merge.
     */
    private ConcurrentHashMap<String, Feature> mFeatureMap = new ConcurrentHashMap<>();

    /**
     * Contructs an Features object out of a ResponseDataList object.
     */
    public Features(ResponseDataList responseDataList) {
        // variable to store if the userInfo data have changed and need update
        boolean isUserInfoChanged = false;

        for (int i = 0; i < responseDataList.length(); i++) {
            String featureName = responseDataList.getValueAtIndex(i, "featureName");
            String featureCode = responseDataList.getValueAtIndex(i, "status");
            // Copies the row's map so the additions and removals below leave the response data
            // alone; afterwards it holds only the feature's extra attributes.
            HashMap featureDataBundle = new HashMap(responseDataList.getHashMapAtIndex(i));

            if (featureName.equals(FEATURE_CENTRALDND)) {
                // DND device ids arrive as a list under dndDevIds.devId and are stored under
                // devId, which getFeatureDataList reads back further down; an empty list adds no
                // key.
                List<String> deviceIdsList = responseDataList.getArray("dndDevIds.devId");
                if (deviceIdsList.size() > 0) {
                    featureDataBundle.put("devId", deviceIdsList);
                }
            }

            if (featureName.equals(FEATURE_CALL_FORWARD_BUSINESS_NUMBER)) {
                List<String> numberList = responseDataList.getArray("whiteList.number");
                if (numberList.size() > 0) {
                    featureDataBundle.put("whiteList", numberList);
                }
            }

            // extract the feature data elements
            featureDataBundle.remove("featureName");
            // The Feature object keeps the name and status itself, so they are dropped from its
            // data map.
            featureDataBundle.remove("status");

            // set feature
            if (!featureName.isEmpty()) {
                Feature feature = new Feature(featureName, featureCode);
                feature.setFeatureData(featureDataBundle);
                add(feature);
                ClientLog.i(LOG_TAG, "feature " + featureName + " status=" + featureCode);

                // extract central DND deviceIds
                if (featureName.equals(FEATURE_CENTRALDND)) {
                    ClientLog.i(LOG_TAG, "read DND mode and devices");
                    String dndMode = feature.getFeatureData("mode");
                    // An empty mode leaves the previous DND mode in UserInfo unchanged, while the
                    // device list below is always replaced.
                    if (!dndMode.isEmpty())
                        UserInfo.setDndMode(dndMode);

                    // clear DND devices
                    UserInfo.clearDndDevices();

                    // The device list was cleared just before this loop, so UserInfo ends up with
                    // exactly this response's devices, or none.
                    for (String deviceId : feature.getFeatureDataList("devId")) {
                        UserInfo.addDndDevice(deviceId);
                    }
                    isUserInfoChanged = true;
                }

                // extract web meet number
                if (featureName.equals(FEATURE_COLLABORATION)) {
                    String webMeetNumber = feature.getFeatureData("webMeet");
                    if (!webMeetNumber.isEmpty()) {
                        int number = 0;
                        // convert to number
                        try {
                            // A value that is not an integer, such as "abc", is logged and leaves
                            // number at 0, and 0 is still stored as the web meet number.
                            number = Integer.parseInt(webMeetNumber);
                        } catch (NumberFormatException e) {
                            ClientLog.e(LOG_TAG, "unknown webmeet number " + webMeetNumber);
                        }
                        ClientLog.i(LOG_TAG, "webMeet number=" + number);

                        // set webMeet number in userInfo
                        UserInfo.setWebMeet(number);
                        isUserInfoChanged = true;
                    }
                }
            }
        }

        // store userInfo data if changed
        if (isUserInfoChanged) {
            // Persists at most once per response, even when both the DND data and the web meet
            // data changed.
            UserInfo.makePersistant();
        }
    }

    /**
     * Constructs an empty Features object.
     */
    public Features() {

    }

    /**
     * Replaces any feature with the same name and fires Data.onFeaturesChanged on every call, so
     * the parsing constructor notifies once per feature.
     */
    public void add(Feature feature) {
        ClientLog.d(LOG_TAG, "add feature=" + feature.getFeatureName() + "/" + feature.getFeatureCode());
        mFeatureMap.put(feature.getFeatureName(), feature);
        Data.onFeaturesChanged();
    }

    public void merge(Feature feature) {
        ClientLog.d(LOG_TAG, "merge feature " + feature.getFeatureName() + "/" + feature.getFeatureCode());

        // Only the code is merged. If the stored feature has code X and the incoming code is
        // empty, X stays, and the incoming feature data is never copied.
        Feature targetFeature = mFeatureMap.get(feature.getFeatureName());
        if (targetFeature == null) {
            // feature is not in the list -> add the whole feature
            add(feature);
        } else {
            // feature exists -> merge value
            if (!feature.getFeatureCode().isEmpty()) {
                targetFeature.setFeatureCode(feature.getFeatureCode());
            }
        }
    }

    /**
     * Unlike add, removal sends no change notification to Data.
     */
    public void remove(String featureName) {
        if (mFeatureMap.containsKey(featureName)) {
            mFeatureMap.remove(featureName);
        }
    }

    public ArrayList<Feature> getAll() {
        // Returns a copy in no defined order, so callers can change the list without affecting the
        // map.
        return new ArrayList<>(mFeatureMap.values());
    }

    /**
     * Merge features from given Features object
     */
    public void mergeFeatures(Features features) {
        // delete features that are no longer available
        for (String name : getFeatureNameList()) {
            // we preserve queue features and keep it
            if (name.equals(FEATURE_CALL_QUEUE)) {
                continue;
            }

            // Names come from the snapshot list of getFeatureNameList, so removing entries here
            // does not disturb the loop; CALL_QUEUE was skipped above and survives even when the
            // incoming set lacks it.
            if (features.getFeatureByName(name) == null) {
                mFeatureMap.remove(name);
            }
        }

        // update or add features
        for (Feature feature : features.getAll()) {
            // Updates existing Feature objects in place, so references held elsewhere see the new
            // status and data. These updates fire no Data notification; only add in the else
            // branch does.
            if (mFeatureMap.containsKey(feature.getFeatureName())) {
                Feature targetFeature = mFeatureMap.get(feature.getFeatureName());
                targetFeature.setStatus(feature.getStatus());
                targetFeature.setFeatureData(feature.getFeatureData());
            } else {
                add(feature);
            }
        }
    }

    public Feature getFeatureByName(String name) {
        return mFeatureMap.get(name);
    }

    public List<String> getFeatureNameList() {
        // Collections.list copies the key enumeration into a new ArrayList, a snapshot of the
        // names at call time.
        return Collections.list(mFeatureMap.keys());
    }

    /**
     * Looks up the Features held by Data.getFeatures() and is true only when the unconditional
     * forward feature exists and its timeTableActive data equals the string true.
     */
    public boolean isCFUTimeTableActive() {
        Features features = Data.getFeatures();
        Feature cfuFeature = features.getFeatureByName(FEATURE_CALL_FORWARD_UNCONDITIONAL);
        if (cfuFeature != null) {
            return cfuFeature.getFeatureData("timeTableActive").equals("true");
        }
        return false;
    }
}
