/*
 * Implements FeatureInterface by routing calls to the static state of the feature screens:
 * FeaturePanel.featurePanelInstance, its feature lists, and the FeatureDetailsFragment instance.
 * When the target is absent, each call does nothing or returns a default. The class also turns
 * named features from Data.getFeatures() into ServerInfo availability flags and persists them. It
 * keeps a static list of pending transaction ids and sends call queue agent login and logout
 * commands through the PAL API, recording each transaction id before the command is invoked.
 * Parallel ringing destinations live on a FeatureInfo as numbered parameters destinationUri1..20,
 * each with a matching destinationActive1..20.
 */
package quatezo.android.features;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import java.util.ArrayList;
import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.FeatureInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;

public class FeatureUtility implements FeatureInterface
{

    private static final String LOG_TAG = "FeatureUtility";

    /**
     * Static list shared by every FeatureUtility instance. Duplicates are allowed, and
     * removeTransIds drops only one occurrence per call.
     */
    public static ArrayList<Long> transIds = new ArrayList<Long>();
    public static boolean bPRNGEnabledWithMobilePhone = false;


    @Override
    public void FeaturePanelchandeModeTo(String mode)
    {
        // The active panel is updated directly. Otherwise the panel is still updated when a
        // FeatureGroup exists, covering a global mode change made while the panel is not active.
        if (FeaturePanel.featurePanelInstance != null
                && FeaturePanel.isFeaturePanelActive)
        {
            FeaturePanel.featurePanelInstance.changeModeTo(mode);
        } else if (FeaturePanel.featurePanelInstance != null
                && FeatureGroup.featureGroup != null
                && FeaturePanel.featurePanelInstance != null)
        { // global mode update
            FeaturePanel.featurePanelInstance.changeModeTo(mode);
        }
    }

    @Override
    public ArrayList<String> getFeaturesWithNumber(String number)
    {
        ArrayList<String> arrFeatureName = new ArrayList<String>();
        // When no panel exists, the result is an empty list.
        if (FeaturePanel.featurePanelInstance != null)
            arrFeatureName = FeaturePanel.featurePanelInstance.getFeaturesWithNumber(number);
        return arrFeatureName;
    }

    @Override
    public String updateFeaturesWithNumber(String oldNumber,
                                           String newNumber)
    {
        // Returned as is when no panel exists to do the update.
        String strFeatureUpdateStatus = "FAILED";
        if (FeaturePanel.featurePanelInstance != null)
            strFeatureUpdateStatus = FeaturePanel.featurePanelInstance.updateFeaturesWithNumber(
                    oldNumber, newNumber);
        return strFeatureUpdateStatus;
    }

    @Override
    public boolean isFeaturesAffected(String oldNumber)
    {
        if (FeaturePanel.featurePanelInstance != null)
            return FeaturePanel.featurePanelInstance.isFeaturesAffected(oldNumber);
        return false;
    }

    @Override
    public void clearFeatureDetailsInThread()
    {
        // The static server list is cleared only while a panel instance exists.
        if (FeaturePanel.featurePanelInstance != null)
            FeaturePanel.featureInfoListFromServer.clear();
    }

    @Override
    public void updateOfflineFeatureList()
    {
        Features features = Data.getFeatures();
        // CSTA, presence and rich presence only need to exist. Mobile office, IM, video and
        // collaboration must also report isActive().
        Feature cstaFeature = features.getFeatureByName("CSTA_THIRD_PARTY_CALL_CONTROL");
        ServerInfo.setCSTAThirdPartyControlFeatureAvailibility(cstaFeature != null);

        Feature moFeature = features.getFeatureByName("MOBILE_OFFICE");
        ServerInfo.setMobileofficeAvailability(moFeature != null && moFeature.isActive());

        Feature presenceFeature = features.getFeatureByName("PRESENCE");
        ServerInfo.setPresenceAvailability(presenceFeature != null);

        Feature richPresenceFeature = features.getFeatureByName("RICH_PRESENCE");
        ServerInfo.setRichPresenceAvailability(richPresenceFeature != null);

        Feature imFeature = features.getFeatureByName("UC_INSTANT_MESSAGING");
        ServerInfo.setInstantMessagingAvailability(imFeature != null && imFeature.isActive());

        Feature videoFeature = features.getFeatureByName("UC_VIDEO");
        ServerInfo.setVideoAvailability(videoFeature != null && videoFeature.isActive());

        Feature collabFeature = features.getFeatureByName("UC_COLLABORATION");
        ServerInfo.setCollaborationAvailability(collabFeature != null && collabFeature.isActive());

        // Persisted once, after all seven flags have been set.
        ServerInfo.makePersistant();
    }

    @Override
    public void clearUserFeatureAvailabilities()
    {
        // Only these two flags are reset. The ServerInfo availabilities set by
        // updateOfflineFeatureList are left alone.
        FeaturePanel.bCSTAThirdPartyControlFeature = false;
        FeatureUtility.bPRNGEnabledWithMobilePhone = false;
    }

    @Override
    public void updateFeatureWithNewNumber(String newNumber, String description)
    {
        if (FeatureDetailsFragment.featureDetailsFragmentInstance != null)
        {
            ClientLog.v(LOG_TAG, "FeatureDetails.featureDetailsFragmentInstance !=null");
            FeatureDetailsFragment.featureDetailsFragmentInstance.updateFeatureWithNewNumber(newNumber, description);
        }
    }

    @Override
    public void addTransIds(long tranId)
    {
        FeatureUtility.transIds.add(tranId);
    }

    @Override
    public boolean containsTransIds(long tranId)
    {
        if (FeatureUtility.transIds.contains(tranId))
            return true;
        return false;
    }

    @Override
    public void removeTransIds(long tranId)
    {
        // indexOf boxes the long, so the int index it returns selects remove(int) rather than
        // remove(Object). Only the first matching entry is removed, and an unknown id changes
        // nothing.
        final int index = FeatureUtility.transIds.indexOf(tranId);
        if (index >= 0)
        {
            FeatureUtility.transIds.remove(index);
        }
    }

    @Override
    public FeatureInfo changeCallQueuesAgentState(CallQueue.AgentState agentState, boolean isSelected,
                                                  FeatureInfo featureInfo, String callQueueId)
    {
        ClientLog.v(LOG_TAG, "changeCallQueuesAgentState() start ");
        // For an unknown queue id, featureInfo comes back unchanged and nothing is written.
        CallQueue callQueue = Data.getCallQueues().getByQueueId(callQueueId);
        if (callQueue == null)
        {
            ClientLog.e(LOG_TAG, "unknown callqueueId=" + callQueueId);
            return featureInfo;
        }
        callQueue.setAgentState(agentState);
        callQueue.setSelected(isSelected);

        // Save callQueues
        Data.getCallQueues().write();
        Data.onCallqueuesChanged();

        // featureInfo is never changed here. It is returned as passed.
        return featureInfo;
    }
    @Override
    public void updateServerCallQueueFromDB(boolean checked, PalResult palResult)
    {
        // Go through each queue and send state change request
        for (CallQueue queue : Data.getCallQueues().getQueueList())
        {
            // Queues that cannot change state are skipped entirely.
            if (!queue.canChangeState())
                continue;
            // With checked false, every changeable queue is logged out. With checked true, only
            // selected queues are logged in and the rest are logged out.
            if (!checked || !queue.isSelected())
            {
                sendCallQueueChangeRequest("agentLogout", queue.getQueueId(), palResult);
            } else
            {
                sendCallQueueChangeRequest("agentLogin", queue.getQueueId(), palResult);
            }
        }
    }
    private void sendCallQueueChangeRequest(String command, String callqueueId, PalResult palResult)
    {
        final PalApi palApi = MobileClientApp.getPalApi();
        // With no PAL API, no transaction id is recorded and no command is sent.
        if (palApi == null)
        {
            return;
        }
        final long transactionId = Home.getTransactionId();
        // The id is recorded before the call so a response can be matched with containsTransIds.
        addTransIds(transactionId);
        // Example: queue id Q and device URI U give the operation "<id>Q</id><devId>U</devId>".
        // Without a device, only the id element is sent.
        String operation = "<id>" + callqueueId + "</id>";
        // The tablet device is used on tablets and the mobile device otherwise.
        Device device = AppUtility.isTablet() ? Data.getDevices().getTabletDevice() : Data.getDevices().getMobileDevice();
        if (device != null)
        {
            operation += "<devId>" + device.getSipUri() + "</devId>";
        }
        String palCmd = PalCmd.transaction(command, operation);
        palApi.invokeCommand(Home.PAL_USER_ID, transactionId, palCmd, palResult);
    }
    @Override
    public ArrayList<String> getDestinationNumbers(String strFeatureName)
    {
        ArrayList<String> arrDestinationNumbers = new ArrayList<String>();

        // A null or empty feature name means every non-header row contributes.
        boolean isAllFeatures = true;

        if (strFeatureName != null && !strFeatureName.equals(""))
            isAllFeatures = false;

        for (int i = 0; i < FeaturePanel.featureInfoList.size(); i++)
        {
            FeatureInfo featureInfo = FeaturePanel.featureInfoList.get(i);
            // Header rows are skipped. Rows match on their featureName parameter.
            if (!featureInfo.isSectionHeader() && (isAllFeatures ||
                    featureInfo.getParameter("featureName").equals(strFeatureName)))
            {
                arrDestinationNumbers.addAll(getDestinationNumbersByFeature(featureInfo));
            }
        }

        return arrDestinationNumbers;
    }

    @Override
    public ArrayList<String> getDestinationNumbersByFeature(FeatureInfo featureInfo)
    {
        ArrayList<String> arrDestinationNumbers = new ArrayList<String>();

        // The unnumbered destinationUri comes first, then slots 1 to 20 in order. Example:
        // destinationUri A and destinationUri3 B give [A, B].
        String strDestinationUri = featureInfo.getParameter("destinationUri");
        if (strDestinationUri != null && !strDestinationUri.equals(""))
        {
            arrDestinationNumbers.add(strDestinationUri);
        }
        // PRNG
        for (int i = 1; i <= 20; i++)
        {
            String destUri = featureInfo.getParameter("destinationUri" + i);
            if (destUri != null && !destUri.isEmpty())
                arrDestinationNumbers.add(destUri);
        }
        return arrDestinationNumbers;
    }

    @Override
    public HashMap<String, Boolean> getDestinationNumbersStatus(FeatureInfo featureInfo)
    {
        HashMap<String, Boolean> numberStatus = new HashMap<>();
        for (int i = 1; i <= 20; i++)
        {
            String number = featureInfo.getParameter("destinationUri" + i);
            if (number != null && !number.isEmpty())
            {
                String status = featureInfo.getParameter("destinationActive" + i);
                // Only the text "true", in any case, enables a number. A missing or other value
                // gives false.
                boolean isEnabled = status != null && !status.isEmpty() && status.equalsIgnoreCase("true");
                // If the same number sits in two slots, the later slot's status wins.
                numberStatus.put(number, isEnabled);
            }

        }
        return numberStatus;
    }

    @Override
    public void putDestinationNumbersPRNG(String strFeatureName, HashMap<String, Boolean> numberStatus)
    {
        // Nothing is updated for a null or empty name.
        if (strFeatureName == null || strFeatureName.equals(""))
        {
            return;
        }

        for (int i = 0; i < FeaturePanel.featureInfoList.size(); i++)
        {
            FeatureInfo featureInfo = FeaturePanel.featureInfoList.get(i);
            // Only the name PARALLEL_RINGING has any effect, and only the first matching
            // non-header row is updated.
            if (!featureInfo.isSectionHeader() &&
                    featureInfo.getParameter("featureName").equals(strFeatureName)
                    && strFeatureName.equals("PARALLEL_RINGING"))
            {
                putDestinationNumbersPRNG(featureInfo, numberStatus);
                return;
            }
        }
    }

    @Override
    public FeatureInfo putDestinationNumbersPRNG(FeatureInfo featureInfo, HashMap<String, Boolean> numberStatus)
    {
        // Existing numbers from featureinfo
        ArrayList<String> existingNumbers = new ArrayList<String>();

        // Check the status for each existing number
        // and write it to its corresponding parameter
        for (int i = 1; i <= 20; i++)
        {
            String number = featureInfo.getParameter("destinationUri" + i);
            if (number != null && !number.isEmpty())
            {
                existingNumbers.add(number);
                // Precondition: every number already in a slot must be a key in numberStatus,
                // because the Boolean is unboxed directly.
                boolean status = numberStatus.get(number);
                featureInfo.putParameter("destinationActive" + i, status ? "true" : "false");
            }
        }

        // Check for the new numbers whose status is true
        // and add them to the parameters
        for (String number : numberStatus.keySet())
        {
            // A new number with true status goes into the first slot whose destinationUri is null.
            // Example: with slots 1 and 2 used, it takes slot 3 and is marked active. A number
            // with false status that is not already present is not added. When all 20 slots are
            // used, the number is dropped. HashMap order decides which new number gets which slot.
            if (numberStatus.get(number) && !existingNumbers.contains(number))
            {
                for (int i = 1; i <= 20; i++)
                {
                    if (featureInfo.getParameter("destinationUri" + i) == null)
                    {
                        featureInfo.putParameter("destinationUri" + i, number);
                        featureInfo.putParameter("destinationActive" + i, "true");
                        break;
                    }
                }
            }
        }

        // The same FeatureInfo is changed in place and returned.
        return featureInfo;
    }
}
