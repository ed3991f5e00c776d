/*
 * Forwards each call-setting query of CallSettingApi.ICallSettingApi to a remote
 * ICallSettingManager binder service, and turns failures into fixed fallback values. Every query
 * first calls getSettingService, which looks the service up once by name and caches the interface
 * in settingService. Later calls reuse that cache until onServiceDied clears it, and the next
 * query then looks the service up again. When no service is found, or the remote call throws
 * RemoteException, the method returns a default: false for flags, 0 or a set number for integers,
 * and null for strings, arrays, lists and entity objects. No setting value is kept here, so every
 * answer comes from the service at the time of the call.
 */
package com.gs.phone.manager;

import android.os.RemoteException;
import android.util.Log;

import com.gs.common.core.ServiceManager;
import com.gs.common.death.IDeathCallback;
import com.gs.phone.ICallSettingManager;
import com.gs.phone.api.setting.CallSettingApi;
import com.gs.phone.entity.DialPlanResult;
import com.gs.phone.entity.ExternalServiceMode;
import com.gs.phone.entity.MpkMode;

import java.util.List;

/**
 * Implements two sides: the IDeathCallback side supplies onServiceDied, which resets the cached
 * interface, and the ICallSettingApi side supplies the query methods, each built on the same
 * lookup, call and fallback pattern.
 */
public class CallSettingManager
	implements IDeathCallback, CallSettingApi.ICallSettingApi
{
	/**
	 * Used only by the lookup log line in getSettingService.
	 */
	private final static String logTag = "CallSettingManager";
	/**
	 * Cached service interface. It is null before the first successful lookup and again after
	 * onServiceDied. The queries reach it only through getSettingService, so a null here causes a
	 * fresh lookup rather than an immediate failure.
	 */
	private ICallSettingManager settingService;

	/**
	 * Returns the cached interface if there is one. Otherwise it asks ServiceManager for the
	 * binder registered under the call-settings name, wraps it with Stub.asInterface, stores the
	 * result and returns it. If the lookup finds nothing, asInterface yields null, so the field
	 * stays null and every later call retries the lookup and logs again.
	 */
	private ICallSettingManager getSettingService()
	{
		if(settingService != null)
			return settingService;

		// Reached only when nothing is cached, so this line repeating in the log shows that each
		// query had to look the service up again.
		Log.i(logTag, "get SettingService");

		// AIDL's asInterface returns the local object when the service lives in the same process,
		// a proxy otherwise, and null for a null binder.
		settingService = ICallSettingManager.Stub.asInterface(ServiceManager.get().getService("gs_service_call_settings"));

		return settingService;
	}

	@Override
	public void onServiceDied()
	{
		// Only the reference is dropped here; nothing reconnects now. The next query reconnects
		// through getSettingService, so code that calls no query after the service dies triggers
		// no lookup.
		settingService = null;
	}

	/**
	 * Template for every query below. getSettingService is called twice: once as a null check and
	 * once to make the call. After a successful first call, the second call returns the cached
	 * field and does no new lookup. With no service the result is false, so video reads as not
	 * disabled.
	 */
	@Override
	public boolean isDisableVideo()
	{
		// Only RemoteException is caught. Any other runtime exception thrown by the service
		// interface propagates to the caller unchanged.
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableVideo();
		}catch(RemoteException e){e.printStackTrace();}

		// Reached both when no service could be found and after a logged RemoteException, so
		// callers cannot tell these two cases apart from a real false.
		return false;
	}

	@Override
	public boolean isDisableIPCall()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableIPCall();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDisableDndRing()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableDndRing();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDisableRJ9Detect()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableRJ9Detect();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDisableTransfer()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableTransfer();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDisableConference()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableConference();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDisableInCallDtmf()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableInCallDtmf();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDisableCallWaitingTone()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisableCallWaitingTone();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	/**
	 * The isEnable flags use the same false fallback, so every enable option reads as off while
	 * the service is unreachable.
	 */
	@Override
	public boolean isEnableTpgMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableTpgMode();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableOemPhone()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableOemPhone();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableAvayaMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableAvayaMode();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableEarphoneCtrl()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableEarphoneCtrl();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableSoftKeyboard()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableSoftKeyboard();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableInCallPreview()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableInCallPreview();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableInCallForward()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableInCallForward();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableShowVideoInfo()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableShowVideoInfo();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}	

	@Override
	public boolean isEnableAutoUnholdLine()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableAutoUnholdLine();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableMultiPageWithVideo()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableMultiPageWithVideo();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableKeySound()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableKeySound();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}	

	/**
	 * Same pattern as above; a failed lookup or remote call reads as false.
	 */
	@Override
	public boolean isAutoConference()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isAutoConference();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isQuickIPCallMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isQuickIPCallMode();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isServerRecordMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isServerRecordMode();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isAlwaysRingSpeaker()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isAlwaysRingSpeaker();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isMenuOnHookDial()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isMenuOnHookDial();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isToggleHeadsetMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isToggleHeadsetMode();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	/**
	 * Same pattern; with no service the headset is reported as not connected.
	 */
	@Override
	public boolean isEHSHeadsetConnect()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEHSHeadsetConnect();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isMuteKeyFuncEnabled()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isMuteKeyFuncEnabled();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	/**
	 * First of the per-account queries. netId is passed through unchanged with no range check
	 * here, so the service decides what an unknown id returns.
	 */
	@Override
	public boolean isConfigConferenceURI(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isConfigConferenceURI(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isAnyDoorSystemFeature()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isAnyDoorSystemFeature();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	/**
	 * The three isDefaultTransfer queries each fall back to false independently, so with no
	 * service none of them reports true.
	 */
	@Override
	public boolean isDefaultTransferBlind()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDefaultTransferBlind();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isTempTrnfForRingingOpen()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isTempTrnfForRingingOpen();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDefaultTransferAttended()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDefaultTransferAttended();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isDefaultTransferAttendedOnly()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDefaultTransferAttendedOnly();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}	

	@Override
	public boolean isAutoUseHeadsetAnswerAndCall()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isAutoUseHeadsetAnswerAndCall();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isInviteMemberDirectly()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isInviteMemberDirectly();
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}	

	/**
	 * The five isRecordMode queries each fall back to false, so when the service is down, even
	 * isRecordModeUnknown reports false and no mode is reported as active.
	 */
	@Override
	public boolean isRecordModeLocal(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isRecordModeLocal(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isRecordModePortaone(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isRecordModePortaone(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isRecordModeUcm(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isRecordModeUcm(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isRecordModeRfc7866(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isRecordModeRfc7866(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isRecordModeUnknown(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isRecordModeUnknown(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	/**
	 * Integer getters mostly fall back to 0; the exceptions are getRecordMode and the three
	 * timeouts below.
	 */
	@Override
	public int getHDMIMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getHDMIMode();
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	/**
	 * Falls back to -1 instead of 0, so a failed call does not read as the value 0.
	 */
	@Override
	public int getRecordMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getRecordMode();
		}catch(RemoteException e){e.printStackTrace();}

		return -1;
	}	

	/**
	 * Falls back to 0, like getHDMIMode.
	 */
	@Override
	public int getAutoMuteType()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getAutoMuteType();
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	@Override
	public int getTpgIntervalTime()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getTpgIntervalTime();
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	@Override
	public int getIdleMuteKeyMode()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getIdleMuteKeyMode();
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	@Override
	public int getDialDtmfBtnStyle()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getDialDtmfBtnStyle();
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	/**
	 * Falls back to 30000 instead of 0, so a caller that uses the value as a timeout still gets a
	 * non-zero figure.
	 */
	@Override
	public int getOffHookExitTimeout()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getOffHookExitTimeout();
		}catch(RemoteException e){e.printStackTrace();}

		return 30000;
	}

	/**
	 * Falls back to 10000, a different fixed value from the exit timeout above.
	 */
	@Override
	public int getOffHookDialTimeout()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getOffHookDialTimeout();
		}catch(RemoteException e){e.printStackTrace();}

		return 10000;
	}

	/**
	 * Object-returning getters fall back to null, not to an empty value, so callers must check for
	 * null before use.
	 */
	@Override
	public String getOffHookAutoDialNumber()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getOffHookAutoDialNumber();
		}catch(RemoteException e){e.printStackTrace();}

		return null;
	}

	/**
	 * Returns null rather than an empty array on failure, so checking length without a null check
	 * would throw.
	 */
	@Override
	public int[] getOperatorBarBtnIds()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getOperatorBarBtnIds();
		}catch(RemoteException e){e.printStackTrace();}

		return null;	
	}

	@Override
	public String getOemPhonePackage()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getOemPhonePackage();
		}catch(RemoteException e){e.printStackTrace();}

		return null;			
	}

	@Override
	public String getOemPhoneActivity()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getOemPhoneActivity();
		}catch(RemoteException e){e.printStackTrace();}

		return null;			
	}

	/**
	 * Same null fallback as the int array above.
	 */
	@Override
	public char[] getFilterSet()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getFilterSet();
		}catch(RemoteException e){e.printStackTrace();}

		return null;			
	}

	/**
	 * Per-account dial-plan and feature flags follow; each passes netId straight to the service
	 * and falls back to false.
	 */
	@Override
	public boolean isEnablePoundDial(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnablePoundDial(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableCallFeature(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableCallFeature(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableContactDialPlan(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableContactDialPlan(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableDialViewDialPlan(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableDialViewDialPlan(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;
	}

	@Override
	public boolean isEnableInCallHistoryDialPlan(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableInCallHistoryDialPlan(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isEnableOutCallHistoryDialPlan(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableOutCallHistoryDialPlan(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isEnableMPKAndClick2DialDialPlan(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableMPKAndClick2DialDialPlan(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	/**
	 * Same per-account pattern; with no service the account reads as not disabling presentation.
	 */
	@Override
	public boolean isDisablePresentation(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDisablePresentation(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isPlayRingtoneWhenPreview(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isPlayRingtoneWhenPreview(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	/**
	 * Same false fallback; with no service, every account reads as not SCA and not using a call
	 * center.
	 */
	@Override
	public boolean isScaAccount(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isScaAccount(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isUseCallCenter(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isUseCallCenter(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isAutoStartVideo(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isAutoStartVideo(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isBroadsoftFeature(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isBroadsoftFeature(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isDoorSystemFeature(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isDoorSystemFeature(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isEnableRejectAnonymous(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isEnableRejectAnonymous(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	/**
	 * The two full-screen queries fall back to false independently, so with no service neither one
	 * reports true.
	 */
	@Override
	public boolean isFullScreen(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isFullScreen(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}	

	@Override
	public boolean isFullScreenWithoutLocal(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isFullScreenWithoutLocal(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}	

	/**
	 * The two channel-limit queries also fall back to false.
	 */
	@Override
	public boolean isOnlyG729Channel(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isOnlyG729Channel(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}

	@Override
	public boolean isOnlyLargeLineChannel(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().isOnlyLargeLineChannel(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return false;		
	}	

	/**
	 * The only per-account integer with a non-zero fallback: 4000. getCallLogType and
	 * getRemoteVideoRequestType fall back to 0.
	 */
	@Override
	public int getNoKeyDialTimeout(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getNoKeyDialTimeout(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return 4000;
	}

	@Override
	public int getCallLogType(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getCallLogType(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	@Override
	public int getRemoteVideoRequestType(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getRemoteVideoRequestType(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return 0;
	}

	/**
	 * Falls back to null rather than an empty prefix.
	 */
	@Override
	public String getDialPlanPrefix(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getDialPlanPrefix(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return null;	
	}

	/**
	 * Passes all five arguments to the service unchanged and in the same order, and returns the
	 * service's DialPlanResult. On failure it returns null, so callers must check for null before
	 * reading the result.
	 */
	@Override
	public DialPlanResult dialPlanCheck(int netId, String num, 
		int maxCount, boolean enableDialPlan, int ctx)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().dialPlanCheck(netId, num, maxCount, enableDialPlan, ctx);
		}catch(RemoteException e){e.printStackTrace();}

		return null;
	}

	/**
	 * A null result means the lookup failed, the remote call failed, or the service itself
	 * returned null. An empty list can come only from the service.
	 */
	@Override
	public List<MpkMode> getMpkModeListAll()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getMpkModeListAll();
		}catch(RemoteException e){e.printStackTrace();}

		return null;
	}

	/**
	 * Same null fallback as getMpkModeListAll.
	 */
	@Override
	public List<MpkMode> getMpkModeListForShow()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getMpkModeListForShow();
		}catch(RemoteException e){e.printStackTrace();}

		return null;		
	}

	/**
	 * The netId argument is sent as the account id of the remote method.
	 */
	@Override
	public MpkMode getMpkModeByAccountId(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getMpkModeByAccountId(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return null;		
	}

	/**
	 * Returns a list for the DTMF match, while the GDS and door-system queries below return a
	 * single ExternalServiceMode; all three fall back to null.
	 */
	@Override
	public List<ExternalServiceMode> getMatchedDialDtmfMode(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getMatchedDialDtmfMode(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return null;		
	}	

	/**
	 * Falls back to null.
	 */
	@Override
	public ExternalServiceMode getMatchedGdsMode(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getMatchedGdsMode(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return null;		
	}

	/**
	 * Falls back to null, like getMatchedGdsMode.
	 */
	@Override
	public ExternalServiceMode getMatchedDoorSystemMode(int netId)
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getMatchedDoorSystemMode(netId);
		}catch(RemoteException e){e.printStackTrace();}

		return null;		
	}	

	/**
	 * Falls back to null rather than an empty list, so callers must handle null separately from an
	 * empty list of emergency numbers.
	 */
	@Override
	public List<String> getEmergencyNumber()
	{
		try{
			if(getSettingService() != null)
				return getSettingService().getEmergencyNumber();
		}catch(RemoteException e){e.printStackTrace();}

		return null;		
	}
}
