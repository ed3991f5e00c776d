/*
 * Exposes call-setting queries as static methods that each look up an ICallSettingApi
 * implementation through the ApiClient singleton and forward the call to it. Every facade method
 * follows the same path. It fetches ApiClient.getInstance() and throws ApiUninitializedException
 * when that is null. It then fetches the object registered under the API key, casts it to
 * ICallSettingApi, calls the same-named method with the same arguments and returns the result
 * unchanged. The class keeps no state besides that key, caches nothing between calls, and does no
 * checking, defaulting or conversion of arguments or results, so ApiClient must be set up with an
 * implementation under the key before the first call.
 */
package com.gs.phone.api.setting;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.DialPlanResult;
import com.gs.phone.entity.ExternalServiceMode;
import com.gs.phone.entity.MpkMode;

import java.util.List;

/**
 * Holds only static members and adds no logic of its own, so a change to how a setting is computed
 * belongs in the ICallSettingApi implementation. A new setting needs both a forwarding method here
 * and a matching method in the nested interface.
 */
public class CallSettingApi {
    /**
     * Lookup key passed to ApiClient.getApi by every method below. Being public, it can be
     * referenced from outside the class, for example wherever the implementation is made
     * available. Its value must match the key under which getApi can find an ICallSettingApi, so
     * renaming it here alone changes the lookup for every method at once.
     */
    public static final String API = "CallSettingApi";

    /**
     * Reads the client singleton afresh on each call instead of holding it in a field. A client
     * set up after this class is loaded is therefore picked up, and a call made before it exists
     * fails rather than returning a default.
     */
    public static boolean isDisableVideo() {
        final ApiClient apiClient = ApiClient.getInstance();
        // This is the only guard in the method: a missing client raises ApiUninitializedException,
        // so the caller gets an explicit error and never a false returned in place of a real
        // answer.
        if (apiClient == null) { throw new ApiUninitializedException(); }
        // The cast is checked only at run time. If the object found under API does not implement
        // ICallSettingApi, a ClassCastException is thrown here. If getApi yields null, invoking
        // the method throws NullPointerException rather than ApiUninitializedException.
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableVideo();
    }

    /**
     * From here on, each method repeats the three steps of isDisableVideo. Only the interface
     * method called and the arguments forwarded differ, so a change to the lookup pattern has to
     * be made in every method.
     */
    public static boolean isDisableIPCall() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableIPCall();
    }

    public static boolean isDisableDndRing() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableDndRing();
    }

    public static boolean isDisableRJ9Detect() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableRJ9Detect();
    }

    public static boolean isDisableTransfer() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableTransfer();
    }

    public static boolean isDisableConference() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableConference();
    }

    public static boolean isDisableInCallDtmf() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableInCallDtmf();
    }

    public static boolean isDisableCallWaitingTone() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisableCallWaitingTone();
    }

    /**
     * The value is read from the implementation on every call and never remembered here, so two
     * consecutive calls can disagree if the underlying setting changes between them.
     */
    public static boolean isEnableTpgMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableTpgMode();
    }

    public static boolean isEnableOemPhone() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableOemPhone();
    }

    public static boolean isEnableAvayaMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableAvayaMode();
    }

    public static boolean isEnableEarphoneCtrl() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableEarphoneCtrl();
    }

    public static boolean isEnableSoftKeyboard() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableSoftKeyboard();
    }

    public static boolean isEnableInCallPreview() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableInCallPreview();
    }

    public static boolean isEnableInCallForward() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableInCallForward();
    }

    public static boolean isEnableShowVideoInfo() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableShowVideoInfo();
    }

    public static boolean isEnableAutoUnholdLine() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableAutoUnholdLine();
    }

    public static boolean isEnableMultiPageWithVideo() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableMultiPageWithVideo();
    }

    public static boolean isEnableKeySound() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableKeySound();
    }

    /**
     * Like the other no-argument flags, this one depends only on the implementation's global
     * state; there is no per-id variant in this class.
     */
    public static boolean isAutoConference() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isAutoConference();
    }

    public static boolean isQuickIPCallMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isQuickIPCallMode();
    }

    public static boolean isServerRecordMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isServerRecordMode();
    }

    public static boolean isAlwaysRingSpeaker() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isAlwaysRingSpeaker();
    }

    public static boolean isMenuOnHookDial() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isMenuOnHookDial();
    }

    public static boolean isToggleHeadsetMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isToggleHeadsetMode();
    }

    public static boolean isEHSHeadsetConnect() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEHSHeadsetConnect();
    }

    public static boolean isMuteKeyFuncEnabled() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isMuteKeyFuncEnabled();
    }

    /**
     * First method that takes an argument. The id is handed to the implementation unchanged, with
     * no range or sign check, so an id of 0, a negative id or an out-of-range id is handled
     * however the implementation handles it.
     */
    public static boolean isConfigConferenceURI(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isConfigConferenceURI(id);
    }

    /**
     * Takes no id, unlike isDoorSystemFeature(int id) further down. Any link between the two
     * answers, such as this one being true whenever some id gives true there, is decided by the
     * implementation and not enforced here.
     */
    public static boolean isAnyDoorSystemFeature() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isAnyDoorSystemFeature();
    }

    /**
     * The three isDefaultTransfer methods are separate lookups. Nothing here makes their answers
     * mutually exclusive, and a caller checking all three performs three getInstance and getApi
     * round trips.
     */
    public static boolean isDefaultTransferBlind() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDefaultTransferBlind();
    }

    public static boolean isDefaultTransferAttended() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDefaultTransferAttended();
    }

    public static boolean isDefaultTransferAttendedOnly() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDefaultTransferAttendedOnly();
    }

    public static boolean isTempTrnfForRingingOpen() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isTempTrnfForRingingOpen();
    }

    public static boolean isAutoUseHeadsetAnswerAndCall() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isAutoUseHeadsetAnswerAndCall();
    }

    public static boolean isInviteMemberDirectly() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isInviteMemberDirectly();
    }

    /**
     * The five isRecordMode methods each forward the same id to their own interface method. Any
     * relation between their answers for one id, such as exactly one being true, comes from the
     * implementation, not from this class.
     */
    public static boolean isRecordModeLocal(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isRecordModeLocal(id);
    }

    public static boolean isRecordModePortaone(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isRecordModePortaone(id);
    }

    public static boolean isRecordModeUcm(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isRecordModeUcm(id);
    }

    public static boolean isRecordModeRfc7866(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isRecordModeRfc7866(id);
    }

    public static boolean isRecordModeUnknown(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isRecordModeUnknown(id);
    }

    /**
     * Unlike the isRecordMode checks, this takes no id. The int is returned as reported, so its
     * meaning and valid range are set by the implementation.
     */
    public static int getRecordMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getRecordMode();
    }

    public static int getHDMIMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getHDMIMode();
    }

    public static int getAutoMuteType() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getAutoMuteType();
    }

    /**
     * No unit conversion or bounds check is applied; the interval is returned exactly as the
     * implementation gives it.
     */
    public static int getTpgIntervalTime() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getTpgIntervalTime();
    }

    public static int getIdleMuteKeyMode() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getIdleMuteKeyMode();
    }

    public static int getDialDtmfBtnStyle() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getDialDtmfBtnStyle();
    }

    /**
     * Returns the implementation's array reference directly. No copy is made here, so whether
     * writing to it affects later results depends on the implementation.
     */
    public static int[] getOperatorBarBtnIds() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getOperatorBarBtnIds();
    }

    /**
     * The two off-hook timeouts are fetched by separate calls with no clamping, so zero or
     * negative values reach the caller as reported.
     */
    public static int getOffHookExitTimeout() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getOffHookExitTimeout();
    }

    public static int getOffHookDialTimeout() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getOffHookDialTimeout();
    }

    /**
     * The String is not null-checked, trimmed or validated here; a caller that dials it must
     * handle null or empty values itself.
     */
    public static String getOffHookAutoDialNumber() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getOffHookAutoDialNumber();
    }

    /**
     * The package and activity strings come from two independent calls, each with its own lookup,
     * so nothing here guarantees that both reflect the same configuration state if it changes
     * between them.
     */
    public static String getOemPhonePackage() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getOemPhonePackage();
    }

    public static String getOemPhoneActivity() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getOemPhoneActivity();
    }

    /**
     * The char array is passed through uncopied, as with getOperatorBarBtnIds, so its contents and
     * length are entirely the implementation's.
     */
    public static char[] getFilterSet() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getFilterSet();
    }

    /**
     * The per-id flags from here through isOnlyLargeLineChannel share one shape: the id is
     * forwarded unchanged and the boolean is returned unchanged, with no caching keyed by id.
     */
    public static boolean isEnablePoundDial(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnablePoundDial(id);
    }

    public static boolean isEnableCallFeature(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableCallFeature(id);
    }

    /**
     * The five dial-plan flags are separate lookups for the same id. A caller that needs several
     * of them for one id pays one full lookup per flag, since no combined query exists in this
     * class.
     */
    public static boolean isEnableContactDialPlan(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableContactDialPlan(id);
    }

    public static boolean isEnableDialViewDialPlan(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableDialViewDialPlan(id);
    }

    public static boolean isEnableInCallHistoryDialPlan(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableInCallHistoryDialPlan(id);
    }

    public static boolean isEnableOutCallHistoryDialPlan(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableOutCallHistoryDialPlan(id);
    }

    public static boolean isEnableMPKAndClick2DialDialPlan(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableMPKAndClick2DialDialPlan(id);
    }

    public static boolean isDisablePresentation(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDisablePresentation(id);
    }

    public static boolean isPlayRingtoneWhenPreview(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isPlayRingtoneWhenPreview(id);
    }

    /**
     * Forwarded as is. Callers that combine this with other per-id flags should pass the same id
     * to each, because this class does not remember the last id used.
     */
    public static boolean isScaAccount(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isScaAccount(id);
    }

    public static boolean isUseCallCenter(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isUseCallCenter(id);
    }

    public static boolean isAutoStartVideo(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isAutoStartVideo(id);
    }

    public static boolean isBroadsoftFeature(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isBroadsoftFeature(id);
    }

    public static boolean isDoorSystemFeature(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isDoorSystemFeature(id);
    }

    public static boolean isEnableRejectAnonymous(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isEnableRejectAnonymous(id);
    }

    /**
     * isFullScreen and isFullScreenWithoutLocal are independent calls. Nothing here prevents both
     * from being true for one id.
     */
    public static boolean isFullScreen(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isFullScreen(id);
    }

    public static boolean isFullScreenWithoutLocal(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isFullScreenWithoutLocal(id);
    }

    public static boolean isOnlyG729Channel(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isOnlyG729Channel(id);
    }

    public static boolean isOnlyLargeLineChannel(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).isOnlyLargeLineChannel(id);
    }

    /**
     * Returns the per-id int unchanged; the mapping from values to log types lives in the
     * implementation.
     */
    public static int getCallLogType(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getCallLogType(id);
    }

    /**
     * No default timeout is substituted here when the implementation reports zero or a negative
     * value.
     */
    public static int getNoKeyDialTimeout(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getNoKeyDialTimeout(id);
    }

    public static int getRemoteVideoRequestType(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getRemoteVideoRequestType(id);
    }

    /**
     * The prefix String is returned without a null check or normalisation, so concatenating it
     * with a number requires the caller to handle null itself.
     */
    public static String getDialPlanPrefix(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getDialPlanPrefix(id);
    }

    /**
     * Widest signature in the class. All five arguments are forwarded positionally in declared
     * order. Because type and mode are both int, swapping them would still compile, so the order
     * here must stay aligned with the interface declaration. The number is not null-checked, and
     * the returned DialPlanResult is not checked for null before being returned.
     */
    public static DialPlanResult dialPlanCheck(int id, String number, int type, boolean enabled, int mode) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).dialPlanCheck(id, number, type, enabled, mode);
    }

    /**
     * The full list and the display list come from separate interface calls. The facade neither
     * derives one from the other nor filters either list.
     */
    public static List<MpkMode> getMpkModeListAll() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getMpkModeListAll();
    }

    /**
     * The List reference is returned as received, not wrapped or copied, so whether it may be
     * modified or is shared between calls is up to the implementation.
     */
    public static List<MpkMode> getMpkModeListForShow() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getMpkModeListForShow();
    }

    /**
     * The MpkMode for the id is returned without a null check, so a caller must be ready for
     * whatever the implementation returns when no mode matches.
     */
    public static MpkMode getMpkModeByAccountId(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getMpkModeByAccountId(id);
    }

    /**
     * Returns a List, while the Gds and door-system lookups below return single
     * ExternalServiceMode objects. The facade converts neither form into the other.
     */
    public static List<ExternalServiceMode> getMatchedDialDtmfMode(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getMatchedDialDtmfMode(id);
    }

    public static ExternalServiceMode getMatchedGdsMode(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getMatchedGdsMode(id);
    }

    public static ExternalServiceMode getMatchedDoorSystemMode(int id) {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getMatchedDoorSystemMode(id);
    }

    /**
     * Last forwarding method. The List of numbers is handed back exactly as the implementation
     * returns it, with no copying, filtering or ordering applied here.
     */
    public static List<String> getEmergencyNumber() {
        final ApiClient apiClient = ApiClient.getInstance();
        if (apiClient == null) { throw new ApiUninitializedException(); }
        return ((ICallSettingApi) apiClient.getApi(API)).getEmergencyNumber();
    }

    /**
     * Contract that every facade method casts the looked-up object to. Each method here has a
     * same-named facade method above with an identical parameter list, and any class implementing
     * this interface must provide all of them, so adding a method here breaks compilation of
     * existing implementations until they add it too.
     */
    public interface ICallSettingApi extends IApi {
        boolean isDisableVideo();

        boolean isDisableIPCall();

        boolean isDisableDndRing();

        boolean isDisableRJ9Detect();

        boolean isDisableTransfer();

        boolean isDisableConference();

        boolean isDisableInCallDtmf();

        boolean isDisableCallWaitingTone();

        boolean isEnableTpgMode();

        boolean isEnableOemPhone();

        boolean isEnableAvayaMode();

        boolean isEnableEarphoneCtrl();

        boolean isEnableSoftKeyboard();

        boolean isEnableInCallPreview();

        boolean isEnableInCallForward();

        boolean isEnableShowVideoInfo();

        boolean isEnableAutoUnholdLine();

        boolean isEnableMultiPageWithVideo();

        boolean isEnableKeySound();

        boolean isAutoConference();

        boolean isQuickIPCallMode();

        boolean isServerRecordMode();

        boolean isAlwaysRingSpeaker();

        boolean isMenuOnHookDial();

        boolean isToggleHeadsetMode();

        boolean isEHSHeadsetConnect();

        boolean isMuteKeyFuncEnabled();

        /**
         * First interface method taking an id, in the middle of otherwise argument-free queries;
         * the facade forwards its id without validation, so any range check must happen in the
         * implementation.
         */
        boolean isConfigConferenceURI(int id);

        boolean isAnyDoorSystemFeature();

        boolean isDefaultTransferBlind();

        boolean isDefaultTransferAttended();

        boolean isDefaultTransferAttendedOnly();

        boolean isTempTrnfForRingingOpen();

        boolean isAutoUseHeadsetAnswerAndCall();

        boolean isInviteMemberDirectly();

        boolean isRecordModeLocal(int id);

        boolean isRecordModePortaone(int id);

        boolean isRecordModeUcm(int id);

        boolean isRecordModeRfc7866(int id);

        boolean isRecordModeUnknown(int id);

        int getRecordMode();

        int getHDMIMode();

        int getAutoMuteType();

        int getTpgIntervalTime();

        int getIdleMuteKeyMode();

        int getDialDtmfBtnStyle();

        /**
         * Implementations decide whether to return a fresh array or a shared one; the facade hands
         * out whatever reference this returns.
         */
        int[] getOperatorBarBtnIds();

        int getOffHookExitTimeout();

        int getOffHookDialTimeout();

        String getOffHookAutoDialNumber();

        String getOemPhonePackage();

        String getOemPhoneActivity();

        /**
         * Same as getOperatorBarBtnIds: the returned array reaches callers of the facade directly,
         * with no copy in between.
         */
        char[] getFilterSet();

        boolean isEnablePoundDial(int id);

        boolean isEnableCallFeature(int id);

        boolean isEnableContactDialPlan(int id);

        boolean isEnableDialViewDialPlan(int id);

        boolean isEnableInCallHistoryDialPlan(int id);

        boolean isEnableOutCallHistoryDialPlan(int id);

        boolean isEnableMPKAndClick2DialDialPlan(int id);

        boolean isDisablePresentation(int id);

        boolean isPlayRingtoneWhenPreview(int id);

        boolean isScaAccount(int id);

        boolean isUseCallCenter(int id);

        boolean isAutoStartVideo(int id);

        boolean isBroadsoftFeature(int id);

        boolean isDoorSystemFeature(int id);

        boolean isEnableRejectAnonymous(int id);

        boolean isFullScreen(int id);

        boolean isFullScreenWithoutLocal(int id);

        boolean isOnlyG729Channel(int id);

        boolean isOnlyLargeLineChannel(int id);

        int getCallLogType(int id);

        int getNoKeyDialTimeout(int id);

        int getRemoteVideoRequestType(int id);

        String getDialPlanPrefix(int id);

        /**
         * Parameter order must stay in step with the facade's dialPlanCheck call, since both int
         * parameters accept each other's values without a compiler error.
         */
        DialPlanResult dialPlanCheck(int id, String number, int type, boolean enabled, int mode);

        List<MpkMode> getMpkModeListAll();

        List<MpkMode> getMpkModeListForShow();

        MpkMode getMpkModeByAccountId(int id);

        List<ExternalServiceMode> getMatchedDialDtmfMode(int id);

        ExternalServiceMode getMatchedGdsMode(int id);

        ExternalServiceMode getMatchedDoorSystemMode(int id);

        /**
         * The implementation's List is returned to callers untouched, so any copying or
         * immutability has to be applied here if callers must not share it.
         */
        List<String> getEmergencyNumber();
    }
}
