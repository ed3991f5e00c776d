package com.gs.phone.context;

/**
 * 事件代码定义
 * 
 *
 */
public class PhoneEventCode {
    
    /**
     * Codes are plain ints and stay unique across every group in this class, so a handler can
     * switch on one value. A new code needs a number that no other group here uses.
     */
    public static final int CODE_RESERVE	= 0;
    /**
     * Codes 1 to 24 are small local indexes. Where the name carries a SIP status, the status lives
     * in the name, and the value is only its position. For example 404 maps to 6.
     */
    public static final int CODE_TRANSFER_SUCCESS	= 1;
    public static final int CODE_TRANSFER_FAIL	= 2;
    public static final int CODE_SRTP_ENFORCE_FAILED	= 3;
    //最后一次呼叫没有得到回应
    public static final int CODE_NO_RESPONSE = 4;
    
    //403
    public static final int CODE_403_FORBIDDEN	= 5;
    //404
    public static final int CODE_404_NOT_FOUND	= 6;
    //408
    public static final int CODE_408_TIME_OUT = 7;
    //486
    public static final int CODE_486_BUSY	= 8;
    //488
    public static final int CODE_488_NOT_ACCEPTABLE	= 9;
    
    //拨号
    public static final int CODE_DIAL_NUMBER	= 10;
    //选线
    public static final int CODE_SELECT_LINE	= 11;
    //transffering call
    public static final int CODE_TRANSFERRING	= 12;
    //传线到会议
    public static final int CODE_SELECT_LINE2CONF	= 13;
    //号码未加拨号规则前缀
    public static final int CODE_DISMATCH_DIAL_PLAN	= 14;
    //503
    public static final int CODE_503_SERVICE_UNAVAILABLE	= 15;
    //500
    public static final int CODE_500_SERVER_INTERNAL_ERROR	= 16;
    //501
    public static final int CODE_501_NOT_IMPLEMENTED	= 17;
    //502
    public static final int CODE_502_BAD_GATEWAY	= 18;
    //504
    public static final int CODE_504_SERVER_TIME_OUT	= 19;
    //513
    public static final int CODE_513_CODE_TOO_LARGE	= 20;
    //600
    public static final int CODE_600_BUSY_EVERYWHERE	= 21;
    //603
    public static final int CODE_603_DECLINE	= 22;
    //604
    public static final int CODE_604_DOES_NOT_EXIST_ANYWHERE	= 23;
    //606
    public static final int CODE_606_SERVER_NOT_ACCEPTABLE	= 24;
    
    
    /**
     * IPVT的错误码
     */
    public static final int IPVT_ERROR_CODE = 7000;
    
    /**
     * IPVT提示信息
     */
    public static final int IPVT_ROLE_TIP = 7001;
    
    /**
     * 远端要求关闭摄像头
     */
    public static final int IPVT_CLOSE_CAMERA = 7002;

    /**
     * 需要放下举手
     */
    public static final int IPVT_HAND_DOWN = 7003;

    /**
     * 发送会议中参会人消息
     */
    public static final int IPVT_MEMBER_JOIN_INFO = 7004;

    
    /******************** skypeout alerts *****************************/
    public static final int CODE_CONNECT2SKYPE_FAILED	= 1000;
    
    /******************** 不能接通目标模块，需要台号重试 ***********************/
    //Could not connect to recipient,please try again. 
    public static final int CODE_COULD_NOT_CONNECT	= 10408;
    
    //Could not connect to recipient,please try again. 2
    public static final int CODE_COULD_NOT_CONNECT2	= 10504;
    
    /******************** 号码无效，可直接提示用户 ***********************/
    //Invalid number, please re-enter the number and try again. 1
    public static final int CODE_INVALID_NUMBER1	= 6009;
    //Invalid number, please re-enter the number and try again. 2
    public static final int CODE_INVALID_NUMBER2	= 10484;
    //Invalid number, please re-enter the number and try again. 3
    public static final int CODE_INVALID_NUMBER3	= 10604;
    //Invalid number
    public static final int CODE_INVALID_SKYPE_NUMBER	= 10404;
    
    /******************** skypeout 状态未完成，需要拒绝接听重试 ***********************/
    //Phone network error 1
    public static final int CODE_PHONE_NETWORK_ERROR1	= 10480;
    //Phone network error 2
    public static final int CODE_PHONE_NETWORK_ERROR2	= 10482;
    //Phone network error 3
    public static final int CODE_PHONE_NETWORK_ERROR3	= 10500;
    
    /******************** skypeout 网络忙，重试 ***********************/
    //The network is busy right now, please try again 1
    public static final int CODE_NETWORK_BUSY1	= 10600;
    //The network is busy right now, please try again 2
    public static final int CODE_NETWORK_BUSY2	= 10686;
    
    /******************** skypeout 号码忙，重试 ***********************/
    //The line is busy right now, please try again 1
    public static final int CODE_NUMBER_BUSY1	= 10486;
    //The line is busy right now, please try again 2
    public static final int CODE_NUMBER_BUSY2	= 10603;
    //All lines are busy
    public static final int CODE_ALL_LINES_BUSY	= 10700;
    
    //Invalid number/phone not exists .You can call it after adding SkypeIn/SkypeOut service
    public static final int CODE_NUMBER_INVALID_OR_NOT_EXIST	= 10403;
    //Call is ended
    public static final int CODE_CALL_ENDED	= 10487;
    //Bad extension
    public static final int CODE_BAD_EXTENSION	= 10420;
    //need credit
    public static final int CODE_NEED_SKYPE_CREDIT	= 9401;
    //you have no credit for calling this number
    public static final int CODE_NOT_HAVE_SKYPE_CREDIT	= 9402;
    //your account is blocked 1
    public static final int CODE_SKYPE_ACCOUNT_BLOCKED1	= 9403;
    //need credit 2
    public static final int CODE_NEED_SKYPE_CREDIT2	= 9502;
    //your account is blocked 2
    public static final int CODE_SKYPE_ACCOUNT_BLOCKED2	= 9407;
    //your account is blocked 3
    public static final int CODE_SKYPE_ACCOUNT_BLOCKED3	= 9408;
    //more than one skypeout call at a time
    public static final int CODE_MORE_THAN_ONE_SKYPEOUT	= 9409;
    //Internal error
    public static final int CODE_INTERNAL_ERROR	= 6113;
    //skype client has temporarily lost its connection to the Internet
    public static final int CODE_INTERNET_CONNECTION_LOST	= 6519;
    //Invalid Password
    public static final int CODE_INVALID_PASSWORD	= 8401;
    //add credit
    public static final int CODE_NO_SKYPE_CREDIT	= 6423;
    
    /**
     * Codes 5001 to 5007 cover recording results. Success and failure after an overwrite are told
     * apart only by 5003 versus 5004.
     */
    public static final int CODE_RECORD_FAILED_NO_SPACE	= 5001;

    public static final int CODE_RECORD_NO_SPACE_STOP	= 5002;

    public static final int CODE_RECORD_NO_SPACE_OVERWRITE_SUCCESS	= 5003;

    public static final int CODE_RECORD_NO_SPACE_OVERWRITE_FAIL	= 5004;

    public static final int CODE_RECORD_UNSUPPORTED_BY_SERVER	= 5005;

    public static final int CODE_RECORD_FEATURE_CODE_INVALID	= 5006;

    public static final int CODE_RECORD_VIDEO_NO_EXT_STORAGE	= 5007;

    //gds
    /**连接成功*/
    public static final int CODE_GDS_OPEN_SUCCESS	= 5021;
    /**XML参数错误*/
    public static final int CODE_GDS_XML_PARAMETER_ERROR	= 5022;
    /**授权失败*/
    public static final int CODE_GDS_AUTHORIZE_FAILED	= 5023;
    /**序列错误*/
    public static final int CODE_GDS_SEQUENCE_ERROR	= 5024;
    /**算法不被允许*/
    public static final int CODE_GDS_ALGORITHM_NOT_ALLOWED	= 5025;
    //连接请求超时
    public static final int CODE_GDS_REQUEST_TIMEOUT	= 5026;
    

    //Call feature
    public static final int CODE_CALL_FEATURE_ENABLE_ANONYMOUS_CALL	= 5031;
    public static final int CODE_CALL_FEATURE_DISABLE_ANONYMOUS_CALL	= 5032;
    public static final int CODE_CALL_FEATURE_ENABLE_ANONYMOUS_CALL_ONCE	= 5033;
    public static final int CODE_CALL_FEATURE_DISABLE_ANONYMOUS_CALL_ONCE	= 5034;
    public static final int CODE_CALL_FEATURE_ENABLE_CALL_WAITING	= 5035;
    public static final int CODE_CALL_FEATURE_DISABLE_CALL_WAITING	= 5036;
    public static final int CODE_CALL_FEATURE_ENABLE_CALL_WAITING_ONCE	= 5037;
    public static final int CODE_CALL_FEATURE_DISABLE_CALL_WAITING_ONCE	= 5038;
    public static final int CODE_CALL_FEATURE_ENABLE_CALL_FORWARD_UNCONDITIONAL	= 5039;
    public static final int CODE_CALL_FEATURE_DISABLE_CALL_FORWARD_UNCONDITIONAL	= 5040;
    public static final int CODE_CALL_FEATURE_ENABLE_CALL_FORWARD_WHEN_BUSY	= 5041;
    public static final int CODE_CALL_FEATURE_DISABLE_CALL_FORWARD_WHEN_BUSY	= 5042;
    public static final int CODE_CALL_FEATURE_ENABLE_CALL_FORWARD_WHEN_TIMEOUT	= 5043;
    public static final int CODE_CALL_FEATURE_DISABLE_CALL_FORWARD_WHEN_TIMEOUT	= 5044;
    public static final int CODE_CALL_FEATURE_ENABLE_DND	= 5045;
    public static final int CODE_CALL_FEATURE_DISABLE_DND	= 5046;
    public static final int CODE_CALL_FEATURE_CALL_RETURN	= 5047;
    public static final int CODE_CALL_FEATURE_SEND_AUDIO_ONLY	= 5048;
    public static final int CODE_CALL_FEATURE_SEND_AUDIO_AND_VIDEO	= 5049;
    public static final int CODE_CALL_FEATURE_PREFER_CODEC	= 5050;
    public static final int CODE_CALL_FEATURE_FORCE_CODEC	= 5051;
    public static final int CODE_CALL_FEATURE_ENABLE_SRTP	= 5052;
    public static final int CODE_CALL_FEATURE_DISABLE_SRTP	= 5053;
    public static final int CODE_CALL_FEATURE_FORBIDDEN_DURING_CALL	= 5054;
    
    /**
     * The value 5071 sits outside the redial block 5061 to 5064 that follows, so the numbering in
     * this file is not in ascending order.
     */
    public static final int CODE_VIDEO_INVITE_FAILED	= 5071;
    
    /******************** 重拨失败原因  ***********************/
    //call log is empty
    public static final int CODE_REDIAL_FAIL_CALLLOG_EMPTY	= 5061;
    //line busy
    public static final int CODE_REDIAL_FAIL_LINE_BUSY	= 5062;
    //dial plan error
    public static final int CODE_REDIAL_FAIL_DIALPLAN_ERR	= 5063;
    //IPCall disabled
    public static final int CODE_REDIAL_FAIL_IPCALL_DISABLED	= 5064;
    
}
