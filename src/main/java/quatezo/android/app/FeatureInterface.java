/*
 * Contract for managing user features: updating features when a phone number changes, call queue
 * agent login state, destination numbers per feature, tracking of configuration transaction ids,
 * and syncing the server call queue from the database.
 */
package quatezo.android.app;

import SelbeBex.api.PalResult;

import java.util.ArrayList;
import java.util.HashMap;

import quatezo.android.datamodel.CallQueue;
import quatezo.android.features.FeatureInfo;

public interface FeatureInterface
{

  /**
   * Status strings for feature updates; compare against these constants rather than literal text.
   */
  public static final String FEATURE_UPDATE_SUCCESS = "SUCESS";
  public static final String FEATURE_UPDATE_FAILED = "FAILED";
  public static final String FEATURE_UPDATE_WAITING = "WAITING";
  public static final String FEATURE_UPDATE_TIMEOUT = "TIMEOUT";

  String updateFeaturesWithNumber(String old_Number,String new_Number);
  void updateOfflineFeatureList();
  FeatureInfo changeCallQueuesAgentState(CallQueue.AgentState LoginAgentstate, boolean loginAgent,FeatureInfo featureInfo, String accountName);


  /**
   * Two overloads: one takes and returns a FeatureInfo, the other names the feature by string and
   * returns nothing.
   */
  FeatureInfo putDestinationNumbersPRNG(FeatureInfo featureInfoPrng,HashMap<String,Boolean> destinations_with_no_pr);
  void putDestinationNumbersPRNG(String featureName, HashMap<String,Boolean> phoneNumbers);

  HashMap<String,Boolean> getDestinationNumbersStatus(FeatureInfo featureInfo);
  ArrayList<String> getDestinationNumbers(String featureName);
  ArrayList<String> getDestinationNumbersByFeature(FeatureInfo featureInfo);

  ArrayList<String> getFeaturesWithNumber(String PhoneNumber);

  void updateFeatureWithNewNumber(String oldOfficeNumber, String newOfficeNumber);

  /**
   * add, contains and remove keep a shared set of configuration settings transaction ids.
   */
  void removeTransIds(long configSettingsTransId);
  void addTransIds(long configSettingsTransId);
  boolean containsTransIds(long configSettingsTransId);

  void clearFeatureDetailsInThread();

  void FeaturePanelchandeModeTo(String currentRadioButtonName);

  void clearUserFeatureAvailabilities();

  boolean isFeaturesAffected(String oldOfficeNumber);

  void updateServerCallQueueFromDB(boolean updateDataFromDB, PalResult registerResult);

}
