/*
 * Groups constants for account handling into nested holder classes: account limits and per-type
 * account ids read from NvramManager, type name strings, listener bit flags, register states and
 * the Sca flag, state, action, seize-result and notify codes. The NvramManager-backed fields are
 * static finals, so each is read once, when its nested class is first initialised, and later
 * changes to the stored values are not seen. AccountId looks up each id with the same strings that
 * AccountTypes holds, so the two stay paired only while those strings match.
 */
package com.gs.account.context;

import com.gs.nvram.NvramManager;

/**
 * @PackageName: com.gs.account.context.
 * @Description: 账号管理的上下文环境.
 */
public class AccountContext {
    /**
     * 环境变量-----------------------------------账号限制------------------------------.
     */
    public static class AccountLimit {
    /**
     * Read once from NvramManager; the group constants derive from it. If 6 SIP accounts are
     * reported, GROUP_NUM is 7 and GROUP_ID_MAX is 5, so group ids run from GROUP_ID_MIN -1 to 5,
     * which is seven values, matching GROUP_NUM. MAX_ACCOUNT_NUM adds this count to the external
     * account count.
     */
    public static final int MAX_ACCOUNT_NUM_SIP = NvramManager.instance().getMaxSipAccountCount();
    /**
     * GS账号数量最大个数.
     */
    public static final int MAX_ACCOUNT_NUM_GS = NvramManager.instance().getMaxExtAccountCount();
    /**
     * 最大账号数量.
     */
    public static final int MAX_ACCOUNT_NUM = MAX_ACCOUNT_NUM_GS + MAX_ACCOUNT_NUM_SIP;
    /**
     * GroupId最小Id.
     */
    public static final int GROUP_ID_MIN = -1;
    /**
     * Group数量.
     */
    public static final int GROUP_NUM = MAX_ACCOUNT_NUM_SIP + 1;
    /**
     * Group最大Id.
     */
    public static final int GROUP_ID_MAX = MAX_ACCOUNT_NUM_SIP - 1;
    }

    /**
     * UNKNOWN is the only fixed value here; every other id is whatever NvramManager returns for
     * the type string, which is why these cannot be used as switch case labels.
     */
    public static class AccountId {
        public static final int UNKNOWN = -1;
        public static final int SIP = NvramManager.instance().getAccountId("SIP");
        public static final int IPVT = NvramManager.instance().getAccountId("IPVideoTalk");
        public static final int BLUETOOTH = NvramManager.instance().getAccountId("Bluetooth");
        public static final int MULTICAST = NvramManager.instance().getAccountId("Multicast");
        public static final int FXO = NvramManager.instance().getAccountId("FXO");
        public static final int H323 = NvramManager.instance().getAccountId("H.323");
        public static final int SKYPE = NvramManager.instance().getAccountId("Skype");
        public static final int LYNC = NvramManager.instance().getAccountId("Lync");
        public static final int HANGOUTS = NvramManager.instance().getAccountId("Hangouts");
        public static final int BLUE_JEANS = NvramManager.instance().getAccountId("BlueJeans");
    }

    /**
     * The strings match the keys AccountId passes to NvramManager.getAccountId, so a type name can
     * be used to pair an account with its id.
     */
    public static class AccountTypes {
        public static final String SIP = "SIP";
        public static final String IPVT = "IPVideoTalk";
        public static final String BLUETOOTH = "Bluetooth";
        public static final String MULTICAST = "Multicast";
        public static final String FXO = "FXO";
        public static final String H323 = "H.323";
        public static final String SKYPE = "Skype";
        public static final String LYNC = "Lync";
        public static final String HANGOUTS = "Hangouts";
        public static final String BLUE_JEANS = "BlueJeans";
    }

    /**
     * Bit values meant to be OR-ed into a listener mask. SCA_STATUS is 2 | 16 = 18, which is the
     * GS_ACCOUNT_STATUS bit plus the bit DEFAULT_ACCOUNT_CHANGE uses, not a bit of its own.
     */
    public static class ListenType {
        public static final int SIP_ACCOUNT_STATUS = 1;
        public static final int GS_ACCOUNT_STATUS = 1 << 1;
        public static final int VOICE_MAIL_STATUS = 1 << 2;
        public static final int ALL_ACCOUNT_STATUS = 1 << 3;
        public static final int DEFAULT_ACCOUNT_CHANGE = 1 << 4;
        public static final int SCA_STATUS = GS_ACCOUNT_STATUS | 1 << 4;
    }

    /**
     * @Description:账号类型.
     */
    @Deprecated
    public static class AccountType {
        /**
         * SIP账号.
         */
        public static final int SIP = 0;
        /**
         * GS账号.
         */
        public static final int GS = 1;
        /**
         * 未知.
         */
        public static final int UNKNOW = -1;
    }

    /**
     * @Description:账号注册状态.
     */
    public static class AccountStatus {
        /**
         * 已注册.
         */
        public static final int REGISTERED = 2;
        /**
         * 未注册.
         */
        public static final int UNREGISTERED = 3;
        /**
         * 正在注册.
         */
        public static final int REGISTERING = 4;
    }

    /**
     * SCA_FLAG_END is -1, outside the 0 and 1 values of the other two flags.
     */
    public static class ScaFlag {
        public static final int SCA_FLAG_END = -1;
        public static final int SCA_FLAG_CONTROLLER = 0;
        public static final int SCA_FLAG_SUPERVISOR = 1;
    }

    /**
     * Codes run from -1 for unknown up to 8; 0 is idle, so an unset int field reads as
     * SCA_STATE_IDLE.
     */
    public static class ScaState {
        public static final int SCA_STATE_UNKNOW = -1;
        public static final int SCA_STATE_IDLE = 0;
        public static final int SCA_STATE_SEIZED = 1;
        public static final int SCA_STATE_PROGRESSING = 2;
        public static final int SCA_STATE_ALERTING = 3;
        public static final int SCA_STATE_ACTIVE = 4;
        public static final int SCA_STATE_HELD_PRIVATE = 5;
        public static final int SCA_STATE_HELD = 6;
        public static final int SCA_STATE_BRIDGE_ACTIVE = 7;
        public static final int SCA_STATE_BRIDGE_HELD = 8;
    }

    /**
     * String action names, unlike the int codes of the other Sca holders.
     */
    public static class ScaAction {
        public static final String SEIZE_LINE = "seize-line";
        public static final String SEIZE_LINE_REFRESH = "seize-line-refresh";

        public static final String PRIVATE_HOLD = "private-hold";
    }

    /**
     * Zero means failure, so an int left at its default reads as SEIZE_LINE_FAILED.
     */
    public static class ScaSeizeResult {
        public static final int SEIZE_LINE_FAILED = 0;
        public static final int SEIZE_LINE_SUCCESS = 1;
        public static final int SEIZE_LINE_TIMEOUT = 2;
    }

    public static class ScaNotifyType {
        public static final int SCA_STATE_CHANGED = 0;
        public static final int SCA_SEIZE_RESULT_CHANGED = 1;
    }
}
