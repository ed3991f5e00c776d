/*
 * Collects the phone's shared codes as constants grouped into nested static classes, one class per
 * domain such as line status, audio route, video layout or listener masks, so callers pass plain
 * ints and strings and compare them against these names. Nearly every field is a compile-time
 * constant that the compiler copies into each class that uses it, so a changed value reaches a
 * caller only after that caller is recompiled. PhoneLimit is the exception: its limits are read
 * from NvramManager once, when PhoneLimit is first used, and stay fixed after that.
 */
package com.gs.phone.context;

import com.gs.nvram.NvramManager;

public final class PhoneContext {
  // Global.
  public static final int UNKNOWN_ID = -1;
  public static final String HEADSET_SOFT_KEY_EVENT = "com.gs.headset.softkey.event";

  // Call events reported to the CPE.
  public static class CPECallEvent {
    /**
     * Event codes start at 1, so 0 is never a valid event; the sequence runs without gaps up to
     * TOTAL_CALL_TIME at 9.
     */
    public static final int INCOMING_RCV = 1;
    public static final int INCOMING_ANSWER = 2;
    public static final int INCOMING_CONNECT = 3;
    public static final int INCOMING_FAILED = 4;
    public static final int OUTGOING_ATTEMPTED = 5;
    public static final int OUTGOING_ANSWER = 6;
    public static final int OUTGOING_CONNECT = 7;
    public static final int OUTGOING_FAILED = 8;
    public static final int TOTAL_CALL_TIME = 9;
  }

  // Constants for intent actions and extras.
  public static class PhoneAction {
    public static final String ACTION_MPK = "com.base.module.phone.mpk";
    /**
     * ACTION_CALL, ACTION_DIAL and ACTION_VIEW hold the same strings as Android's standard
     * Intent.ACTION_CALL, Intent.ACTION_DIAL and Intent.ACTION_VIEW, so intents built with either
     * form match the same filters.
     */
    public static final String ACTION_CALL = "android.intent.action.CALL";
    public static final String ACTION_DIAL = "android.intent.action.DIAL";
    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_EMERGENCY_DIAL = "com.android.phone.EmergencyDialer.DIAL";
    /**
     * The KEY_ strings name intent extras rather than actions; a read must use exactly the key
     * that was used to put the value, since Android returns no value for a key that is absent.
     */
    public static final String KEY_DIAL_INFO = "dialInfo";
    public static final String KEY_DIAL_INFO_LIST = "dialInfoList";
    public static final String KEY_MEDIA_TYPE = "mediaType";
  }

  // Some default values of phone.
  public static class PhoneDefault {
    /**
     * Each timeout is seconds times 1000, so 30 * 1000 gives 30000 ms here and 4 * 1000 gives 4000
     * ms below; the ints carry no unit of their own.
     */
    public static final int OFFHOOK_EXIT_TIMEOUT = 30 * 1000; // Millisecond, go normal mode after no
                                                              // info in offhook.
    public static final int OFFHOOK_DIAL_TIMEOUT = 10 * 1000; // Millisecond, restart timeout from
                                                              // last key.
    public static final int NO_KEY_DIAL_TIMEOUT = 4 * 1000; // Millisecond, some dial key behaviors
                                                            // are same with offhook.
  }

  // -- Some Basic Config. --
  public static class PhoneLimit {
    /**
     * These fields call NvramManager, so they are not compile-time constants and are set when
     * PhoneLimit is initialized on first use. If one of these calls throws, PhoneLimit fails to
     * initialize and every later access raises NoClassDefFoundError.
     */
    public static final int MAX_LINE_NUM = NvramManager.instance().getMaxLineCount(); // Limit the
                                                                                      // max
                                                                                      // number of
                                                                                      // lines.
    public static final int MAX_SIP_LINE_NUM = MAX_LINE_NUM;
    /**
     * Each limit comes from its own NvramManager call and is never read again, so a changed stored
     * value takes effect only in a new process.
     */
    public static final int MAX_CONF_SEAT_NUM = NvramManager.instance().getMaxConfSeatCount();
    public static final int MAX_VIDEO_LINE_NUM = NvramManager.instance().getMaxVideoLineCount();
  }

  // -- Phone mode for user. --
  public static class PhoneMode {
    /**
     * The four modes are separate values, not flags; IN_RING_PREVIEW is its own value 3 rather
     * than IN_RING plus a bit, so it cannot be tested with a mask.
     */
    public static final int NORMAL = 0; // Not inRing and not inCall.
    public static final int IN_CALL = 1; // InCall only.
    public static final int IN_RING = 2; // InRing only.
    public static final int IN_RING_PREVIEW = 3; // InRing and previewOnHold.
  }

  // ------ Line status. ------
  public static class LineStatus {
    /**
     * UNKNOWN is -1 and the regular states run 0 to 16 without gaps; AUTO_ANSWER_RINGING at 9998
     * lies far outside that run, so a range check such as status <= TIMEOUT leaves it out.
     */
    public static final int UNKNOWN = -1;
    public static final int IDLE = 0; // No talking, no dialing and no calling..
    public static final int DIALING = 1; // Local user is dialing for new call....
    public static final int RINGING = 2; // SIP incoming call is ringing...
    public static final int CALLING = 3; // Local user is calling...
    public static final int CONNECTED = 4; // Call is connected... audio or video active...
    public static final int ONHOLD = 5; // Call is on hold... local or remote hold....
    public static final int TRANSFERED = 6; // Current call status if executing transfer....
    public static final int ENDING = 7; // Line is cleaning the call resource...
    public static final int FAILED = 8; // Line call failed to some reasons....
    public static final int TRANSFERING = 9; // Call is on transferring....
    public static final int CONFERENCE = 10; // Call is in conference....
    public static final int PAGING = 11; // Call is paging if for multicast....
    public static final int RINGBACK = 12; // local prompt for ringback....
    public static final int IPCALL = 13; // Free line use for ip call....
    public static final int PREVIEW = 14; // Incoming call on preview status....

    public static final int VERIFING = 15; // sip call verify
    public static final int TIMEOUT = 16;

    public static final int AUTO_ANSWER_RINGING = 9998;
  }

  /**
   * The SIP status in a name is not the stored value: CODE_404_NOT_FOUND is 6 and
   * CODE_503_SERVICE_UNAVAILABLE is 15, so a raw SIP response code has to be mapped to these
   * values, not stored directly.
   */
  public static class LineErrorCode {
    public static final int CODE_RESERVE = 0; // Reserve code.
    public static final int CODE_TRANSFER_SUCCESS = 1; // Blind transfer success.
    public static final int CODE_TRANSFER_FAIL = 2; // Blind transfer fail.
    public static final int CODE_SRTP_ENFORCE_FAILED = 3; // SRTP is only supported in line.
    public static final int CODE_NO_RESPONSE = 4; // Call no response.

    public static final int CODE_403_FORBIDDEN = 5;
    public static final int CODE_404_NOT_FOUND = 6;
    public static final int CODE_408_TIME_OUT = 7;
    public static final int CODE_486_BUSY = 8;
    public static final int CODE_488_NOT_ACCEPTABLE = 9;
    public static final int CODE_DIAL_NUMBER = 10;

    public static final int CODE_SELECT_LINE = 11;
    public static final int CODE_TRANSFERRING = 12;
    public static final int CODE_SELECT_LINE2CONF = 13;
    public static final int CODE_DISMATCH_DIAL_PLAN = 14;
    public static final int CODE_503_SERVICE_UNAVAILABLE = 15;
    public static final int CODE_500_SERVER_INTERNAL_ERROR = 16;
    public static final int CODE_501_NOT_IMPLEMENTED = 17;
    public static final int CODE_502_BAD_GATEWAY = 18;
    public static final int CODE_504_SERVER_TIME_OUT = 19;
    public static final int CODE_513_CODE_TOO_LARGE = 20;
    public static final int CODE_600_BUSY_EVERYWHERE = 21;
    public static final int CODE_603_DECLINE = 22;
    public static final int CODE_604_DOES_NOT_EXIST_ANYWHERE = 23;
    public static final int CODE_606_SERVER_NOT_ACCEPTABLE = 24;
  }

  public static class LineType {
    /**
     * Line kinds are consecutive values 0 to 4, each a plain value rather than a bit.
     */
    public static final int SIP = 0;
    public static final int BLUETOOTH = 1;
    public static final int MULTICAST = 2;
    public static final int LYNC = 3;
    public static final int FXO = 4;
  }

  // ------ Line config define. ------
  public static class PhoneFlagCode {
    /**
     * The flags are single bits, so they combine with |: both set gives 0x03, and (flags &
     * FLAG_DISABLE_HOOK) != 0 reads one flag without the other.
     */
    public static final int FLAG_DISABLE_LINE = 0x01;
    public static final int FLAG_DISABLE_HOOK = 0x02;
  }

  public static class MediaType {
    /**
     * MEDIA_TYPE_AUTO is 0, so an int field that was never assigned defaults to auto rather than
     * to audio or video.
     */
    public static final int MEDIA_TYPE_AUTO = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
  }

  public static class CallDirection {
    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;
    public static final int MISSED = 2;
  }

  public static class CallMode {
    public static final int SIP_CALL = 0;
    public static final int PAGING_CALL = 1;
    public static final int IP_CALL = 2;
  }

  public static class CallSource {
    public static final int DIVERTED = 0;
    public static final int TRANSFERED = 1;
  }

  /**
   * SUCCESS is 0 and UNKNOWN_ERROR is -1; the positive codes are grouped by topic (input and
   * account, feature codes, IP call and dial plan, capacity, existing line states) and are not
   * ascending in listing order, so compare against the named constants rather than ranges.
   */
  public static class CallErrorCode {
    public static final int SUCCESS = 0;
    public static final int DIAL_INFO_NULL = 1;
    public static final int ACCOUNT_ERROR = 2;
    public static final int ANONYMOUS_NUMBER = 3;

    /**
     * Each feature has an enable and a disable result, enable on the odd code: ENABLE_SRTP is 5
     * and DISABLE_SRTP 6, up to forward-on-timeout at 15 and 16.
     */
    public static final int CALL_FEATURE_NUMBER = 4;
    public static final int CALL_FEATURE_ENABLE_SRTP = 5;
    public static final int CALL_FEATURE_DISABLE_SRTP = 6;
    public static final int CALL_FEATURE_ENABLE_ANONYMOUS_CALL = 7;
    public static final int CALL_FEATURE_DISABLE_ANONYMOUS_CALL = 8;
    public static final int CALL_FEATURE_ENABLE_CALL_WAITING = 9;
    public static final int CALL_FEATURE_DISABLE_CALL_WAITING = 10;
    public static final int CALL_FEATURE_ENABLE_CALL_FORWARD_UNCONDITIONAL = 11;
    public static final int CALL_FEATURE_DISABLE_CALL_FORWARD_UNCONDITIONAL = 12;
    public static final int CALL_FEATURE_ENABLE_CALL_FORWARD_WHEN_BUSY = 13;
    public static final int CALL_FEATURE_DISABLE_CALL_FORWARD_WHEN_BUSY = 14;
    public static final int CALL_FEATURE_ENABLE_CALL_FORWARD_WHEN_TIMEOUT = 15;
    public static final int CALL_FEATURE_DISABLE_CALL_FORWARD_WHEN_TIMEOUT = 16;
    public static final int DISABLE_IP_CALL = 17;
    public static final int IP_ADDRESS_ERROR = 18;
    public static final int DIAL_PLAN_MATCH_ERROR = 19;
    public static final int DIAL_PLAN_PARTIAL_MATCH = 20;

    public static final int DISABLE_CONFERENCE = 21;
    public static final int NO_ENOUGH_CONF_SEAT = 22;
    public static final int NO_ENOUGH_IDLE_LINE = 23;
    public static final int BT_LINE_IS_FULL = 24;

    public static final int LINE_EXISTS_CALLING = 25;
    public static final int LINE_EXISTS_RINGING = 26;
    public static final int LINE_EXISTS_TALKING = 27;
    public static final int LINE_EXISTS_CONFERENCE = 29;

    public static final int IN_RECOVER_BACKUP = 31;

    public static final int NOT_EMERGENCY_NUMBER = 30;
    public static final int UNKNOWN_ERROR = -1;
  }

  // ------ Phone Calling Source ------
  public static class DialSource {
    /**
     * DialSource numbers the same sources differently from DialPlanSource below: DIAL_VIEW is 2
     * here but DIAL is 0 there, and IN_CALL_HISTORY is 3 here but IN_CALLHISTORY is 2 there, so a
     * value from one class must be mapped before it is used as the other.
     */
    public static final int OTHER = 0;
    public static final int CONTACT = 1;
    public static final int DIAL_VIEW = 2;
    public static final int IN_CALL_HISTORY = 3;
    public static final int OUT_CALL_HISTORY = 4;
    public static final int MPK_OR_CLICK_TO_DIAL = 5;
  }

  // ------ Picture url type. ------
  public static class PicUrlType {
    public static final int UNKNOWN = -1;
    public static final int NORMAL = 0;
    public static final int GDS = 1;
  }

  // ------ Presentation ------
  public static class PresentationSource {
    public static final int UNKNOWN = -1;
    public static final int WIFI_DISPLAY = 0;
    public static final int HDMI_IN = 1;
  }

  public static class PresentationVideoDirection {
    /**
     * SEND_RECV is 0, so an unassigned int field means two-way video.
     */
    public static final int SEND_RECV = 0;
    public static final int SEND_ONLY = 1;
    public static final int RECV_ONLY = 2;
    public static final int INACTIVE = 3;
  }

  public static class PresentationStatus {
    /**
     * Values 0 to 6 belong to BFCP and 7 to 10 to PC mode; each send or end step is a success code
     * followed by its fail code one higher, e.g. SEND_PC_SUCCESS 7 and SEND_PC_FAIL 8.
     */
    public static final int BFCP_UNSUPPORTED = 0;
    public static final int BFCP_SUPPORTED = 1;
    public static final int RECV_BFCP = 2;
    public static final int SEND_BFCP_SUCCESS = 3;
    public static final int SEND_BFCP_FAIL = 4;
    public static final int END_BFCP_SUCCESS = 5;
    public static final int END_BFCP_FAIL = 6;

    public static final int SEND_PC_SUCCESS = 7;
    public static final int SEND_PC_FAIL = 8;
    public static final int END_PC_SUCCESS = 9;
    public static final int END_PC_FAIL = 10;
  }

  public static class PresentationMode {
    /**
     * CLOSE is -1, outside the 0 to 2 values that pick a presentation path, so code that treats
     * any value >= 0 as active skips it.
     */
    public static final int CLOSE = -1;
    public static final int BFCP = 0;
    public static final int PC = 1;
    public static final int AUTO = 2;
  }

  // ------ Video Layout ------

  public static class VideoStatus {
    /**
     * NONE is -1, so the states with video run from 0 to 5.
     */
    public static final int NONE = -1;
    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;
    public static final int RINGBACK = 2;
    public static final int PREVIEW = 3;
    public static final int CONNECTED = 4;
    public static final int HOLDING = 5;
  }

  // Special line ids passed as video layout arguments.
  public static class VideoLayoutArg {
    /**
     * All special ids are negative; LINE_ID_FOR_RESET equals UNKNOWN_ID at -1, and the others run
     * from -100 down to -103, so each target passed where a line id goes is a distinct value.
     */
    public static final int LINE_ID_FOR_RESET = -1; // Reset.
    public static final int LINE_ID_FOR_LOCAL = -100; // Local camera.
    public static final int LINE_ID_FOR_REMOTE_PRESENTATION = -101;
    public static final int LINE_ID_FOR_LOCAL_PRESENTATION = -102;
    public static final int LINE_ID_FOR_BAUDISCH_URL = -103;
  }

  public static class VideoLayoutMode {
    /**
     * CUSTOM_ modes are 1 to 3 and DEFAULT_ modes 4 to 7, with average, pop and pip in the same
     * order in both groups, so DEFAULT_X is CUSTOM_X plus 3, e.g. DEFAULT_PIP 6 equals CUSTOM_PIP
     * 3 plus 3.
     */
    public static final int CUSTOM_AVERAGE = 1;
    public static final int CUSTOM_POP = 2;
    public static final int CUSTOM_PIP = 3;
    public static final int DEFAULT_AVERAGE = 4;
    public static final int DEFAULT_POP = 5;
    public static final int DEFAULT_PIP = 6;
    public static final int DEFAULT_FULLSCREEN = 7;

    /**
     * The DBUS_ values for average, pop and pip match their CUSTOM_ and DEFAULT_ counterparts one
     * for one, 1 to 6.
     */
    public static final int DBUS_CUSTOM_AVERAGE = 1;
    public static final int DBUS_CUSTOM_POP = 2;
    public static final int DBUS_CUSTOM_PIP = 3;
    public static final int DBUS_DEFAULT_AVERAGE = 4;
    public static final int DBUS_DEFAULT_POP = 5;
    public static final int DBUS_DEFAULT_PIP = 6;
    public static final int DBUS_DEFAULT_FULLSCREEN = 4;
  }

  public static class VideoLayoutId {
    public static final int SEND_PRESENTATION = 12;
    public static final int LOCAL_CAMERA = 13;
    public static final int RECEIVE_PRESENTATION = 15;
  }

  public static class OperatorBtn {
    public static final int ID_UNKNOWN = -1;
    public static final int ID_HOLD = 0;
    public static final int ID_MUTE = 1;
    public static final int ID_KEYBOARD = 2;
    public static final int ID_TRANSFER = 3;
    public static final int ID_START_RECORD = 4;
    public static final int ID_START_VIDEO = 5;
    public static final int ID_SRTP = 6;
    public static final int ID_MPK = 7;
    public static final int ID_CALL_CENTER = 8;
    public static final int ID_CONFERENCE = 9;
    public static final int ID_UCM = 10;
    public static final int ID_AUDIO_TOUTE = 11;

    /**
     * TOTAL_NUM is 12, the count of ids 0 to 11, so an array of that length has one slot per
     * button id; ID_UNKNOWN at -1 has no slot and has to be checked before indexing.
     */
    public static final int TOTAL_NUM = 12;
  }

  public static class TransferType {
    public static final int BLIND_TRANSFER = 0;
    public static final int ATTENED_TRANSFER = 1;
  }

  public static class NotifyType {
    /**
     * General notifications use 0 to 14 and the IPVT group starts at 50, leaving 15 to 49 unused;
     * PAGING_STATUS_CHANGE and FECC_STATUS_CHANGE continue that numbering at 58 and 59.
     */
    public static final int LINE_STATUS_CHANGE = 0;
    public static final int CONF_STATUS_CHANGE = 1;
    public static final int MUTE_STATUS_CHANGE = 2;
    public static final int HOLD_STATUS_CHANGE = 3;
    public static final int RECORD_STATUS_CHANGE = 4;
    public static final int MEDIA_TYPE_CHANGE = 5;
    public static final int LINE_JOIN_TO_CONF = 6;
    public static final int LOCAL_VIDEO_STATUS_CHANGE = 7;
    public static final int DIVERSION_INFO_CHANGE = 8;
    public static final int SRTP_STATUS_CHANGE = 9;
    public static final int PRESENTATION_STATUS_CHANGE = 10;
    public static final int LINE_PIC_ADDRESS_CHANGE = 11;
    public static final int VIDEO_LAYOUT_CHANGED = 12;
    public static final int NAME_OR_NUMBER_CHANGE = 13;
    public static final int LINE_MESSAGE_CHANGE = 14;
    // [IPVT]
    public static final int IPVT_LINE_CHANGE = 50;
    public static final int IPVT_ROLE_CHANGE = 51;
    public static final int IPVT_HAND_CHANGE = 52;
    public static final int IPVT_RECORD_CHANGE = 53;
    public static final int IPVT_MUTED_CHANGE = 54;
    public static final int IPVT_MEMBER_STATE_CHANGE = 55;
    public static final int IPVT_CAMERA_CHANGE = 56;
    public static final int IPVT_CONF_INFO_CHANGE = 57;
    public static final int PAGING_STATUS_CHANGE = 58;
    public static final int FECC_STATUS_CHANGE = 59;
    // [End]
  }

  public static class ListenType {
    /**
     * Each listen type is one bit, so a listener mask combines several with |: LINE_ID |
     * LINE_STATUS is 1 | 2 = 3, and HOOK_EVENT_STATUS is 1 << 10 = 1024. No constant uses bit 6,
     * value 64.
     */
    public static final int LINE_ID = 1 << 0;
    public static final int LINE_STATUS = 1 << 1;
    public static final int CONF_STATUS = 1 << 2;
    public static final int CFG_STATUS = 1 << 3;
    public static final int CALL_DETAIL_STATUS = 1 << 4;
    public static final int AUDIO_ROUTE_STATUS = 1 << 5;
    public static final int UCM_CEI_STATUS = 1 << 7;
    public static final int TOAST_EVENT = 1 << 8;
    public static final int HDMI_STATUS = 1 << 9;
    public static final int HOOK_EVENT_STATUS = 1 << 10;
    public static final int MPK_LIST_STATUS = 1 << 11;
    public static final int FOCUS_LINE_STATUS = 1 << 12;
    public static final int WIFIDISPLAY_STATUS = 1 << 13;
  }

  public static class AudioRouteType {

    /**
     * 0 means handset. 1 means hdmi, currently not for telephony. 2 means speaker, if exists handset
     * should hang up at first, if not exists handset, just use speaker. 3 means bluetooth headset
     * 4 means bluetooth a2dp earphone. 5 means earphone. 6 means usbphone. 7 means headset. 8 means
     * usbphone AND speaker. 9 means headset AND speaker 10 means earphone AND speaker 11 means
     * b.bluetooth a2dp earphone AND speaker, actually speaker. 12 means hdmi AND speaker, actually
     * speaker.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_HANDSET = 0;
    public static final int TYPE_HDMI = 1;
    public static final int TYPE_SPEAKER = 2;
    public static final int TYPE_BLUETOOTH_HEADSET = 3;
    public static final int TYPE_BLUETOOTH_A2DP = 4;
    public static final int TYPE_EARPHONE = 5;
    public static final int TYPE_USB_HEADSET = 6;
    public static final int TYPE_RJ9_HEADSET = 7;
    public static final int TYPE_USB_HEADSET_SPEAKER = 8;
    public static final int TYPE_RJ9_HEADSET_SPEAKER = 9;
    public static final int TYPE_EARPHONE_SPEAKER = 10;
    public static final int TYPE_BLUETOOTH_SPEAKER = 11;
    public static final int TYPE_HDMI_SPEAKER = 12;

    /**
     * The headset range is inclusive, 3 to 7, covering the bluetooth headset, a2dp, earphone, USB
     * and RJ9 types; every speaker combination from 8 to 12 lies outside it.
     */
    public static final int HEADSET_ID_MIN = TYPE_BLUETOOTH_HEADSET;
    public static final int HEADSET_ID_MAX = TYPE_RJ9_HEADSET;

    public static final int TOTAL_NUM = 8;

    /**
     * The 13 entries line up in order with TYPE_HANDSET through TYPE_HDMI_SPEAKER, so the array
     * indexed by a type gives its name. TYPE_NONE at -1 has no entry, and types 3 and 4 share the
     * name bluetooth, so a name cannot be turned back into one type.
     */
    public static final String[] TYPE_TO_STRINGS = new String[] {
        "handset",
        "hdmi",
        "speaker",
        "bluetooth",
        "bluetooth",
        "earphone",
        "usbphone",
        "headset",
        "usbphone_and_speaker",
        "headset_and_speaker",
        "earphone_and_speaker",
        "bluetooth_and_speaker",
        "hdmi_and_speaker",
    };
  }

  public static class HdmiType {
    /**
     * IN and OUT are separate bits, so both together are 0x03.
     */
    public static final int IN = 0x01;
    public static final int OUT = 0x02;
  }

  public static class HdmiMode {
    /**
     * DEFAULT aliases NONE at 0, so an unassigned int field and the default mode agree.
     */
    public static final int NONE = 0;
    public static final int ORIGINAL = 1; // Show upon/above other layers.
    public static final int OVERLAP = 2; // Show based on current size.
    public static final int PEER = 3; // Replace model. Two windows keep same size and locate in
                                        // center one above other.
    public static final int DEFAULT = NONE;
  }

  public static class CallLogType {
    /**
     * DEFAULT is ENABLE_ALL at 0, and UNKNOWN at -1 lies outside the four real settings.
     */
    public static final int UNKNOWN = -1;
    public static final int ENABLE_ALL = 0;
    public static final int ENABLE_IN_OUT = 1;
    public static final int DISABLE_ALL = 2;
    public static final int DISABLE_PROMPT = 3;
    public static final int DEFAULT = ENABLE_ALL;
  }

  public static class MuteKeyMode {
    /**
     * DEFAULT and DND share the value 0, so a switch cannot list both as cases and any check for
     * DND also matches DEFAULT.
     */
    public static final int DEFAULT = 0;
    public static final int DND = 0;
    public static final int IDLE_MUTE = 1;
    public static final int PERMANENT_MUTE = 2;
  }

  public static class AutoMuteType {
    public static final int DISABLE = 0;
    /**
     * Incoming and outgoing are separate bits; ALL_MUTE is 1 | 2 = 3, and DEFAULT, DISABLE at 0,
     * has neither bit set.
     */
    public static final int INCOMING_MUTE = 1 << 0;
    public static final int OUTGOING_MUTE = 1 << 1;
    public static final int ALL_MUTE = INCOMING_MUTE | OUTGOING_MUTE;
    public static final int DEFAULT = DISABLE;
  }

  public static class HandsetMode {
    /**
     * Modes start at 1, so 0 matches none of them.
     */
    public static final int PHONE_MODE_ENABLE = 1;
    public static final int PHONE_MODE_DISABLE = 2;
    public static final int PHONE_MODE_AUTO = 3;
  }

  public static class RemoteRequestType {
    /**
     * DEFAULT is PROMPT at 0, so an unassigned int field asks the user.
     */
    public static final int PROMPT = 0;
    public static final int ACCEPT = 1;
    public static final int DENY = 2;
    public static final int DEFAULT = PROMPT;
  }

  public static class DialPlanSource {
    /**
     * DEFALUT_ENABLE is -1, outside the 0 to 4 source values.
     */
    public static final int DEFALUT_ENABLE = -1;
    public static final int DIAL = 0;
    public static final int CONTACT = 1;
    public static final int IN_CALLHISTORY = 2;
    public static final int OUT_CALLHISTORY = 3;
    public static final int MPK_OR_CLICK2DIAL = 4;
  }

  public static class CallParkStatus {
    public static final int OFF = 0;
    public static final int ON = 1;
  }

  public static class BlfStatus {
    /**
     * OFFLINE is 0 and every online state is 1 to 4, so status > OFFLINE marks all online states.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE_BUSY = 1;
    public static final int ONLINE_IDLE = 2;
    public static final int ONLINE_OUTGOING = 3;
    public static final int ONLINE_INCOMING = 4;
  }

  public static class RecordMode {
    /**
     * UNKNOWN is -1 though listed last, so the known modes stay 0 to 3.
     */
    public static final int LOCAL = 0;
    public static final int PORTAONE = 1;
    public static final int UCM_SERVER = 2;
    public static final int RFC7866_SERVER = 3;
    public static final int UNKNOWN = -1;
  }

  /**
   * The conference id 9999 is above TEMP_LINE_ID_START, 1000, so a check such as id >=
   * TEMP_LINE_ID_START is also true for the conference id.
   */
  public static final int LINE_ID_OF_CONF = 9999;
  public static final int TEMP_LINE_ID_START = 1000;

  public static class DiagnosisCode {
    /**
     * CODE_DIAGNOSIS has the same text as FactoryFeatureType.ENTER_DIAGNOSIS, so either constant
     * matches that dialed string.
     */
    public static final String CODE_DIAGNOSIS = "***3424*";
    public static final String CODE_OQC = "***672*";
  }

  /**
   * Types are listed out of numeric order and the values have gaps (0, 1, 4, 5, 8, 9, 10, 13, 15,
   * 17), so they cannot index a dense array; compare against the names.
   */
  public static class MpkType {
    public static final int UNKNOWN = -1;
    public static final int SPEED_DIAL = 0;
    public static final int MULTI_PAGE = 13;
    public static final int BLF = 1;
    public static final int DIAL_DTMF = 5;
    public static final int SPEED_DIAL_EXT = 4;
    public static final int CALLPARK = 9;
    public static final int INTERCOM = 10;
    public static final int TRANSFER = 8;
    public static final int ACCOUNT = 17;
    public static final int SPEED_CONF = 15;
  }

  public static class FactoryFeatureType {
    public static final String ENTER_DIAGNOSIS = "***3424*";
    public static final String OQC_MODE = "***762*";
  }

  public static class CallFeatureType {
    /**
     * The enable code is not always the lower number: ENABLE_SRTP is *16 and DISABLE_SRTP *17,
     * while DISABLE_CALL_WAITING is *50 and ENABLE_CALL_WAITING *51.
     */
    public static final String DISABLE_SRTP = "*17";
    public static final String ENABLE_SRTP = "*16";
    public static final String DISABLE_ANONYMOUS_CALL = "*31";
    public static final String ENABLE_ANONYMOUS_CALL = "*30";
    public static final String DISABLE_CALL_WAITING = "*50";
    public static final String ENABLE_CALL_WAITING = "*51";
    public static final String DIRECT_IP_CALL = "*47";

    /**
     * Each set code is followed by its unset code one higher, e.g. *72 and *73 for unconditional
     * forward.
     */
    public static final String SET_UNCONDITIONAL_FORWARD = "*72";
    public static final String UNSET_UNCONDITIONAL_FORWARD = "*73";
    public static final String SET_DELAY_FORWARD = "*92";
    public static final String UNSET_DELAY_FORWARD = "*93";
    public static final String SET_BUSY_FORWARD = "*90";
    public static final String UNSET_BUSY_FORWARD = "*91";
  }

  public static class UCMCallFeatureType {
    public static final int RECORD = 0;
    public static final int CALLPARK = 1;
  }

  public static class DtmfBtnStyle {
    /**
     * The style is size times 3 plus color: LARGE 0, MIDDLE 3, SMALL 6, with RED, GRAY and YELLOW
     * adding 0, 1 and 2, e.g. MIDDLE_YELLOW is 3 + 2 = 5.
     */
    public static final int LARGE_RED = 0;
    public static final int LARGE_GRAY = 1;
    public static final int LARGE_YELLOW = 2;

    public static final int MIDDLE_RED = 3;
    public static final int MIDDLE_GRAY = 4;
    public static final int MIDDLE_YELLOW = 5;

    public static final int SMALL_RED = 6;
    public static final int SMALL_GRAY = 7;
    public static final int SMALL_YELLOW = 8;

    public static final int DEFAULT = LARGE_RED;
  }

  // ------ Multicast status. ------
  public static class MulticastStatus {
    /**
     * STOP at -1 and END at 1 are distinct values, so a check for one does not catch the other.
     */
    public static final int STOP = -1; // Multicast status: Stop.
    public static final int LISTENING = 0; // Multicast status: Listening.
    public static final int END = 1; // Multicast status: End.
    public static final int SPEAKING = 2;
  }
}
