/*
 * Shared vocabulary for PAL commands: each constant holds the exact method-name text. The
 * transaction helpers at the end wrap such a name, plus optional parameter text, in a
 * <transaction> block whose lines each end with TAGSEP. The end-of-line notes beside many
 * constants describe tags for that method, but nothing in this class checks them. Only the string
 * values matter where the text is compared or sent, and a constant's name may differ from its
 * value.
 */
package SelbeBex.api;

/**
 * 
 * List of most common telco tags used for commands and return values.
 * These commands should work across most of the switches that the Pal server is
 * able to interface with.
 * 
 */
public class PalCmd {
  // Separator between tags.
  public static final String TAGSEP = "\r\n";  
    
  // Abstract API
  public static final String GET_PUSH_TOKENS  = "getPushTokensForDevice"; // getPushTokens <token0><type0>...<tokenN><typeN>-see module-pal_utils::push_token
  public static final String GET_ADDRESSBOOK = "getAddressBookEntries";
  public static final String GET_AVAILABLE_ADDRESS_BOOK = "getAvailableAddressBookNames"; // getAvailableAddressBookNames <available_adressbooks><type>Local</type><domain>Local</domain><administrator_name></administrator_name><administrator_address></administrator_address></available_adressbooks>-see module-pal_utils::adress_book
  public static final String GET_ANNOUNCEMENTS = "getAnnouncements"; // getAnnouncements <announcements_events><number></number><message></message></announcements_events>-see module-pal_utils::annoucement

  /**
   * The text sent is getCallLogByUserId, which is not a form of the constant name. The same holds
   * for GET_VOICE_AND_FAX_MESSAGES below, whose value is getUmsMessages.
   */
  public static final String GET_SERVER_CALL_LOGS = "getCallLogByUserId";
  // <req_id><size>nn</size><offset>nn</offset><extension>nn</extension></req_id> -see  code 402..<callLogType><callerName><callerNumber><calleeName><calleeNumber><start><stop><duration>(sec)<callID></callID>
  public static final String PROBE_SERVER_CALL_LOGS = "probeServerLogs";
  // {'size':nn, 'offset':nn, 'extension':nn} -see  code 402..<created>nn<unread>nn>

  public static final String GET_VOICE_AND_FAX_MESSAGES = "getUmsMessages";
  // <req_id><updated_newer_than_this>nn updated_older_than_this>nn</extension></req_id> -see  code 402..<messages><message><callerName><callerNumber><subject><mime_type><message_type><updatedTs><seenTs><unseen><message_id><read_url><read_token>..<created><unread>>
  public static final String READ_UMS_MESSAGE = "readUmsMessage"; // <req_id><message_id><message_type><read_token></read_token></req_id> -see  code 402..<xml-encoded audio message...>streaming
  /**
   * Delete and mark-as-read carry the same documented parameter set, so only the method text
   * differs between commands built from these two constants.
   */
  public static final String DELETE_UMS_MESSAGE = "deleteUmsMessage"; // {'message_id','message_type','action'}-see  code 402..OK
  public static final String UMSMESSAGE_MARK_AS_READ = "markAsReadUmsMessage"; // {'message_id','message_type','action'}-see  code 402..OK

  
  /**
   * Store and delete are not symmetric in their values: storePushTokenForDevice ends in ForDevice
   * while deletePushToken does not, so neither value can be made from the other by swapping the
   * verb.
   */
  public static final String STORE_PUSH_TOKEN = "storePushTokenForDevice"; // storePushToken<userID><sipUri><type><token><message_type:VOICE_MESSAGE><call_id>..<see push notication use case>
  public static final String DELETE_PUSH_TOKEN = "deletePushToken"; // deletePushToken<userID><sipUri><type><token></token>-<see push notication use case>

  public static final String QUERY_FUNCTION_KEYS = "queryFunctionKeys"; // queryFunctionKeys<user_info></user_info><key></key>-see abstract::subscribe_progress_event>[<id><name><icon></icon><icon_present><sort_order><updated><action><value></value>
  public static final String QUERY_ENTERPRISE_SITE_NAMES = "queryEnterpriseSiteNames"; // queryEnterpriseSiteNames -see code 402..
  public static final String QUERY_CLIENT_DATA = "queryClientData"; // queryClientData [<key0><key1>..<keyN>]..key[] filters
  
  public static final String QUERY_MEETINGS = "queryMeetings"; // queryMeetings<required_participant>user_id</requierd_participant><from></from>,<to></to>><type></type>..only OWN meetings
  public static final String QUERY_MEETING_PARTICIPANTS = "queryMeetingParticipants"; // queryMeetingParticipants <meetind_id>id</meeting_id>..meeting_id from QUERY_MEETINGS
	  
  public static final String QUERY_PHONE_NUMBERS = "queryUserPhoneNumbers"; // queryUserPhoneNumbers -see code 402.. <telephoneNumbers><mainNumber></mainNumber><fax></fax><mobile></mobile><office></office><private></private>
  
  /**
   * The four presence query values, queryGroupPresence, queryUserPresence, queryUsersPresence and
   * queryRichPresence, differ by one word or one letter, so the exact singular or plural form must
   * be kept wherever the text is copied.
   */
  public static final String QUERY_GROUP_PRESENCE = "queryGroupPresence"; // queryGroupPresence <users_info><username></username></users_info><one or more>-see code 402..<users_info><presence>Offline<available>Online<dnd>DND
  public static final String QUERY_USER_PRESENCE = "queryUserPresence"; // queryUserPresence <user_info></user_info><presence>Offline<available>Online<dnd>DND
  public static final String QUERY_USERS_PRESENCE = "queryUsersPresence"; // queryUsersPresence <username_set></username><one or more>..known uri set>[<users_info><presence>Offline<available>Online<dnd>DND
  public static final String QUERY_RICH_PRESENCE = "queryRichPresence"; // queryRichPresence <user_info></user_info><presence>Offline<available>Online<dnd>DND
  /**
   * The constant name says activity list, but the text sent is queryRichPresenceDefinitions.
   */
  public static final String QUERY_RICH_PRESENCE_ACTIVITY_LIST = "queryRichPresenceDefinitions"; // queryRichPresenceDefinitions -see code 402..{"<presence><avaliability>Available<activity_key>Free<icon_key>available</icon_key>"}
  public static final String SET_USER_PRESENCE = "setUserPresence"; // setUserPresence <presence><note>note</note></presence>
  /**
   * Takes no parameters, so the one-argument helper fits. transaction(REFRESH_PRESENCE) gives
   * <transaction>, a tab-indented <method>refreshPresence</method> line and </transaction>, each
   * ending in TAGSEP.
   */
  public static final String REFRESH_PRESENCE = "refreshPresence"; // no params..
  
  public static final String GET_FEATURES = "getFeaturesForUser";
  public static final String GET_FEATURE_CODES = "getFeatureCodes";
  public static final String PROPAGATE_NETWORK_AVAILABILITY = "propagateNetworkAvailability";
  public static final String CHECK_NETWORK_CHANGE = "checkNetworkChange";
  public static final String PREPARE_BACKGROUND = "prepareBackground";
  public static final String RE_ATTACH = "reAttach";
  public static final String CHANGE_USER_PROPERTIES = "changeUserProperties";

  /**
   * Each feature from here to QUERY_CLIR has an enable, a disable and a query constant, whose
   * values are the verb followed by one shared suffix, for example enableCFU, disableCFU and
   * queryCFU. For CCB through CLIR the suffix repeats the constant's letters, while CALL_QUEUE
   * maps to CallQueue.
   */
  public static final String ENABLE_CALL_QUEUE = "enableCallQueue";
  public static final String DISABLE_CALL_QUEUE = "disableCallQueue";
  public static final String QUERY_CALL_QUEUE = "queryCallQueue";

  public static final String ENABLE_CCB = "enableCCB";
  public static final String DISABLE_CCB = "disableCCB";
  public static final String QUERY_CCB = "queryCCB";

  public static final String ENABLE_CCNR = "enableCCNR";
  public static final String DISABLE_CCNR = "disableCCNR";
  public static final String QUERY_CCNR = "queryCCNR";

  public static final String ENABLE_CDND = "enableCDND";
  public static final String DISABLE_CDND = "disableCDND";
  public static final String QUERY_CDND = "queryCDND";

  public static final String ENABLE_CFB = "enableCFB";
  public static final String DISABLE_CFB = "disableCFB";
  public static final String QUERY_CFB = "queryCFB";

  public static final String ENABLE_CFNR = "enableCFNR";
  public static final String DISABLE_CFNR = "disableCFNR";
  public static final String QUERY_CFNR = "queryCFNR";

  public static final String ENABLE_CFU = "enableCFU";
  public static final String DISABLE_CFU = "disableCFU";
  public static final String QUERY_CFU = "queryCFU";

  public static final String ENABLE_CFS = "enableCFS";
  public static final String DISABLE_CFS = "disableCFS";
  public static final String QUERY_CFS = "queryCFS";

  public static final String ENABLE_CFBN = "enableCFBN";
  public static final String DISABLE_CFBN = "disableCFBN";
  public static final String QUERY_CFBN = "queryCFBN";

  public static final String ENABLE_CLIR = "enableCLIR";
  public static final String DISABLE_CLIR = "disableCLIR";
  public static final String QUERY_CLIR = "queryCLIR";

  /**
   * Only the enable command of this feature stands here. Its query counterpart,
   * QUERY_CSTA_CONTROL, appears further down as queryCTI, and both values say CTI rather than
   * CSTA.
   */
  public static final String ENABLE_CSTA_CONTROL = "enableCTI";

  public static final String ENABLE_TLS = "enableTLS";
  public static final String DISABLE_TLS = "disableTLS";

  /**
   * Follows the same three-verb pattern, but the value spells out ParallelRinging where the
   * constant names shorten it to PRING.
   */
  public static final String ENABLE_PRING = "enableParallelRinging";
  public static final String DISABLE_PRING = "disableParallelRinging";
  public static final String QUERY_PRING = "queryParallelRinging";

  /**
   * NightMode, CallbackNumber and ServiceNumber follow the three-verb pattern, using camel-case
   * suffixes built from the constant names.
   */
  public static final String ENABLE_NIGHT_MODE = "enableNightMode";
  public static final String DISABLE_NIGHT_MODE = "disableNightMode";
  public static final String QUERY_NIGHT_MODE = "queryNightMode";

  public static final String ENABLE_CALLBACK_NUMBER = "enableCallbackNumber";
  public static final String DISABLE_CALLBACK_NUMBER = "disableCallbackNumber";
  public static final String QUERY_CALLBACK_NUMBER = "queryCallbackNumber";

  public static final String ENABLE_SERVICE_NUMBER = "enableServiceNumber";
  public static final String DISABLE_SERVICE_NUMBER = "disableServiceNumber";
  public static final String QUERY_SERVICE_NUMBER = "queryServiceNumber";

  public static final String DEFLECTCALL = "deflectCall";

  public static final String ENABLE_RICH_PRESENCE = "enableRichPresence";

  /**
   * The value contains the word Dialling, which the constant name drops.
   */
  public static final String NORMALIZE_NUMBER = "normalizeDiallingNumber";

  public static final String ADMIT_CONFERENCE_PARTICIPANT = "admitConferenceParticipant";
  	  
  
  
  public static final String QUERY_CSTA_CONTROL = "queryCTI";
  public static final String GET_DEVICE_AUDIO = "getDeviceAudio";
  public static final String SET_DEVICE_AUDIO = "setDeviceAudio"; // tagList = { "statusCode", "deviceName",
                                                                  // "inputGain", "outputVolume" };
  public static final String GET_DEVICE_VIDEO = "getDeviceVideo";
  public static final String SET_DEVICE_VIDEO = "setDeviceVideo";
  /**
   * Start and pause use the values transmitCallVideo and pauseCallVideo, so the start command's
   * text does not contain the word start.
   */
  public static final String STARTVIDEO       = "transmitCallVideo";
  public static final String PAUSEVIDEO       = "pauseCallVideo";
  public static final String READ_USER_PICTURE = "readUserPicture";
  public static final String UPLOAD_USER_PICTURE = "uploadUserPicture";
  public static final String UPDATE_CONFIGURATION_PARAMETERS = "updateConfigurationParameters";
  
  public static final String AGENT_LOGIN        = "agentLogin"; // agentID skill reason workmode fromdevice
  public static final String AGENT_LOGOUT        = "agentLogout"; // agendid reason onDevice
  
  public static final String MONITORCALLS = "monitorCalls";
  public static final String STOPMONITOR = "stopMonitor";

  /**
   * Most call-control values down to ACCEPT_TRANSFER end in Call. Their constant names mostly run
   * the words together without underscores, for example HOLDCALL for holdCall.
   */
  public static final String ALTERNATECALL      = "alternateCall";
  public static final String PUT_HOCIS_EVENT      = "putHocisEvent";
  public static final String ANSWERCALL = "answerCall";
  public static final String CANCELCALL         = "cancelCall";
  public static final String CLEARCALL          = "clearCall";
  public static final String CONFERENCE         = "conferenceCall";
  public static final String CONSULTATIONCALL   = "consultationCall";
  public static final String HOLDCALL           = "holdCall";
  public static final String MAKECALL           = "makeCall";
  public static final String MIGRATE_CALL_TO_CONFERENCE = "migrateToConferenceCall";
  public static final String MUTE_CALL          = "muteCall";
  public static final String PICKUPCALL         = "pickupCall";
  public static final String RECONNECTCALL      = "reconnectCall";
  public static final String RETRIEVECALL       = "retrieveCall";
  /**
   * The value rotateCallVideoInput contains Call, which the constant name omits.
   */
  public static final String ROTATEVIDEOINPUT = "rotateCallVideoInput";
  public static final String TRANSFERCALL       = "transferCall";
  /**
   * QUERY_GSM_CALL and TRANSFER_GSM_CALL keep GSM in upper case inside their values, queryGSMCall
   * and transferGSMCall, and that exact case must be kept wherever the text is compared.
   */
  public static final String QUERY_GSM_CALL       = "queryGSMCall";
  public static final String TRANSFER_GSM_CALL       = "transferGSMCall";
  public static final String ACCEPT_TRANSFER     = "acceptTransfer";
  
  public static final String MONITOR_MEETINGS   = "monitorMeetings";
  public static final String MONITOR_PRESENCE   = "monitorPresence";
  public static final String MONITOR_CONFERENCE = "monitorConference";
  public static final String STOP_CONFERENCE_MONITOR = "stopConferenceMonitor";
  /**
   * Both recording values end in Call, startRecordingCall and stopRecordingCall, unlike the
   * constant names.
   */
  public static final String START_RECORDING    = "startRecordingCall";
  public static final String STOP_RECORDING     = "stopRecordingCall";
  public static final String READ_CONFERENCE_PARTICIPANT_PICTURE = "readConferenceParticipantPicture";
  public static final String QUERY_CONFERENCE   = "queryConference";
  public static final String QUERY_CONFERENCE_SESSION   = "queryConferenceSession";
  public static final String QUERY_CONFERENCE_PARTICIPANTS = "queryConferenceParticipants";
  public static final String PIN_CONFERENCE_PARTICIPANT        = "pinConferenceParticipant";
  public static final String UNPIN_CONFERENCE_PARTICIPANT      = "unpinConferenceParticipant";
  /**
   * Meeting and conference participants use separate values, such as addMeetingParticipant here
   * versus inviteToConferenceCall and dropConferenceParticipant below.
   */
  public static final String ADD_MEETING_PARTICIPANT            = "addMeetingParticipant";
  public static final String REMOVE_MEETING_PARTICIPANT         = "removeMeetingParticipant";

  /**
   * The value withdrawRequestForAttention has no Conference in it, unlike
   * REQUEST_CONFERENCE_ATTENTION two lines down, whose value is requestConferenceAttention.
   */
  public static final String WITHDRAW_REQUEST_FOR_ATTENTION         = "withdrawRequestForAttention";
  
  public static final String REQUEST_CONFERENCE_ATTENTION         = "requestConferenceAttention";
  public static final String MUTE_CONFERENCE_PARTICIPANT         = "muteConferenceParticipant";
  public static final String UNMUTE_CONFERENCE_PARTICIPANT         = "unmuteConferenceParticipant";
  public static final String INVITE_TO_CONFERENCE_CALL         = "inviteToConferenceCall";
  public static final String DROP_CONFERENCE_PARTICIPANT         = "dropConferenceParticipant";
  public static final String GENERATE_DIGITS       = "generateDigits";
  
  public static final String ADD_ADDRESS_BOOK_ENTRY = "addAddressBookEntry";
  public static final String MODIFY_ADDRESS_BOOK_ENTRY = "modifyAddressBookEntry";
  public static final String DELETE_ADDRESS_BOOK_ENTRY = "deleteAddressBookEntry";
  /**
   * The value ends in ForUser, which the constant name leaves out.
   */
  public static final String QUERY_DEVICES = "queryDevicesForUser";
  public static final String QUERY_VOICE_MAIL     = "queryVoiceMail";
  public static final String QUERY_MOBILE_OFFICE     = "queryMobileOffice";
  public static final String STORE_CLIENT_DATA     = "storeClientData";
  /**
   * The call-log values order their words differently: markAcdCallLogAsSeen puts CallLog in the
   * middle, while markAsReadCallLog puts it last.
   */
  public static final String MARK_ACD_CALL_LOG_AS_SEEN        = "markAcdCallLogAsSeen";
  public static final String READ_ACD_CALL_LOG       = "readAcdCallLog";
  public static final String DELETE_SERVER_CALL_LOG       = "deleteServerCallLog";
  public static final String MARK_AS_READ_CALL_LOG       = "markAsReadCallLog";
  public static final String REGISTER_CLIENT       = "registerClient";
  public static final String SCHEDULE_MEETING      = "scheduleMeeting";
  /**
   * Only this constant and PALCMD_STOP_PRESENCE_MONITOR carry a PALCMD_ prefix; their values,
   * modifyMeeting and stopPresenceMonitor, do not.
   */
  public static final String PALCMD_MODIFY_MEETING        = "modifyMeeting";
  public static final String DELETE_MEETING        = "deleteMeeting";
  public static final String STOP_MEETINGS_MONITOR = "stopMeetingsMonitor";
  public static final String MODIFY_FUNCTION_KEYS = "modifyFunctionKeys";
  public static final String PALCMD_STOP_PRESENCE_MONITOR = "stopPresenceMonitor";
  /**
   * Holds the same text as CANCELCALL above, so commands built from either constant are identical.
   */
  public static final String CANCEL_CALL = "cancelCall";
  public static final String SET_SRTP = "setSRTP";

  /**
   * Client data has store, query and delete values in three separate places in this class:
   * storeClientData, queryClientData and deleteClientData.
   */
  public static final String DELETE_CLIENT_DATA = "deleteClientData";

  // group handling
  public static final String DELETE_CONTACT_GROUP = "deleteContactGroup";
  public static final String MODIFY_CONTACT_GROUP = "modifyContactGroup";
  public static final String QUERY_CONTACT_GROUPS = "queryContactGroups";
  
  public static final String CONFIGURE_LOGGING="configureLogging";
  
  /**
   * Builds a block with no parameters element. For makeCall the result is <transaction>, then a
   * tab and <method>makeCall</method>, then </transaction>, each followed by a carriage return and
   * line feed. A null method is concatenated as the text null.
   */
  public static String transaction(String method)
  {
    return "<transaction>" + TAGSEP + "\t<method>" + method + "</method>" + TAGSEP + "</transaction>" + TAGSEP;
  }

  /**
   * Inserts parameters unchanged between a <parameters> line and a tab-indented </parameters>. No
   * separator is added after them, so parameters should end with TAGSEP to put the closing tag on
   * its own line. No escaping is done, so a < inside parameters becomes markup. Example: method m
   * with parameters tab tab <a>1</a> plus TAGSEP gives six lines: <transaction>,
   * <method>m</method>, <parameters>, the <a> line, </parameters> and </transaction>.
   */
  public static String transaction(String method, String parameters)
  {
    return "<transaction>" + TAGSEP + "\t<method>" + method + "</method>" + TAGSEP + "\t<parameters>" +TAGSEP + parameters + "\t</parameters>" + TAGSEP + "</transaction>" + TAGSEP;
  }
  
  /**
   * Places parameters directly after the method line, with no <parameters> wrapper and no
   * indentation, so the caller supplies its own tags and a trailing TAGSEP. With empty parameters
   * the output equals the one-argument form.
   */
  public static String transaction(String method, String parameters, boolean noParamTag)
  {
    return "<transaction>" + TAGSEP +"\t<method>" + method + "</method>" + TAGSEP + parameters + "</transaction>" + TAGSEP;
  }
}
