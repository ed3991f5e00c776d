/*
 * Static facade that forwards each audio routing call to an IAudioRouteApi implementation looked
 * up from the ApiClient singleton under the key API. Every static method follows the same path:
 * fetch ApiClient.getInstance(), throw ApiUninitializedException when it is null, otherwise call
 * getApi(API), cast the result to IAudioRouteApi, pass the arguments through unchanged and return
 * the implementation's result as is. The class holds no state of its own, so every call depends on
 * ApiClient having been created and an implementation registered under API beforehand. If getApi
 * returns null the method call throws NullPointerException, and an object of another type fails
 * the cast with ClassCastException.
 */
package com.gs.phone.api.audio;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.IDispatchHeadsetState;

import java.util.List;

/**
 * Static entry points that forward to the registered audio route API.
 * Each call throws ApiUninitializedException when no ApiClient exists.
 */
public class AudioRouteApi {


	/**
	 * Lookup key shared by every forwarder; it must equal the key the implementation was
	 * registered under in ApiClient.
	 */
	public static final String API = "AudioRouteApi";
	
	public static boolean setPhoneMode(int mode) {
		// The singleton is fetched on every call rather than cached, so calls start working as
		// soon as ApiClient exists.
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			// No method declares a throws clause, so ApiUninitializedException is necessarily
			// unchecked; callers must catch it explicitly if ApiClient may be missing.
			throw new ApiUninitializedException();
		}
		// The boolean comes straight from the implementation; this facade adds no checks on mode.
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.setPhoneMode(mode);
	}

	public static void requestAudioFocus() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.requestAudioFocus();
	}

	public static void releaseAudioFocus() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.releaseAudioFocus();
	}

	/**
	 * The flag is passed positionally to the interface parameter named isSameVolume, so only its
	 * position links the two.
	 */
	public static void adjustStreamVolume(int streamType, boolean isCallStream) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.adjustStreamVolume(streamType, isCallStream);
	}

	/**
	 * index is passed through as the interface's streamVolume with no range check here.
	 */
	public static void setStreamVolume(int streamType, int index) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.setStreamVolume(streamType, index);
	}

	/**
	 * Both volume queries return the implementation's int unchanged; no caching happens in this
	 * class.
	 */
	public static int getStreamMaxVolume(int streamType) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.getStreamMaxVolume(streamType);
	}

	public static int getStreamCurrentVolume(int streamType) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.getStreamCurrentVolume(streamType);
	}

	/**
	 * Returns the implementation's list object itself; this method makes no copy.
	 */
	public static List<AudioRoute> getAllUsableAudioRoutes() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.getAllUsableAudioRoutes();
	}

	public static AudioRoute getInUseAudioRoute() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.getInUseAudioRoute();
	}

	/**
	 * routeType is handed on as audioRouteType unchanged; what an unknown type returns depends on
	 * the implementation.
	 */
	public static AudioRoute getAudioRouteByType(int routeType) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.getAudioRouteByType(routeType);
	}

	public static AudioRoute getUsableHeadset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.getUsableHeadset();
	}

	/**
	 * Each switch method below takes no arguments and only forwards; which route results is
	 * decided by the implementation.
	 */
	public static void switchVoiceAfterHookEvent() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceAfterHookEvent();
	}

	public static void switchVoiceToAuto() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToAuto();
	}

	public static void switchVoiceToIdle() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToIdle();
	}

	public static void switchVoiceToSpeaker() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToSpeaker();
	}

	public static void switchVoiceToHandset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToHandset();
	}

	public static void switchVoiceToUsbHeadset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToUsbHeadset();
	}

	public static void switchVoiceToRJ9Headset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToRJ9Headset();
	}

	public static void switchVoiceToEarphone() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToEarphone();
	}

	public static void switchVoiceToBlueToothHeadset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToBlueToothHeadset();
	}

	public static void switchVoiceToHdmi() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchVoiceToHdmi();
	}

	/**
	 * Forwards like the other switches; no local route state is read or changed here.
	 */
	public static void switchCurrentVoiceWithSpeaker() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.switchCurrentVoiceWithSpeaker();
	}

	/**
	 * routeType is passed to the interface's type parameter unchanged.
	 */
	public static void setLastSelectHeadset(int routeType) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.setLastSelectHeadset(routeType);
	}

	public static void setIsEnableHeadsetSoftKey(boolean enable) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.setIsEnableHeadsetSoftKey(enable);
	}

	/**
	 * Both arguments are forwarded in order; audioRoute is passed even when isUse is false.
	 */
	public static void setIsUseHeadsetAlways(boolean isUse,
			AudioRoute audioRoute) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.setIsUseHeadsetAlways(isUse, audioRoute);
	}

	/**
	 * The mode and voice queries below each make a separate call, so two queries in a row can see
	 * different states if the route changes between them.
	 */
	public static boolean isModeInNormal() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isModeInNormal();
	}

	public static boolean isModeInCall() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isModeInCall();
	}

	public static boolean isModeInRing() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isModeInRing();
	}

	public static boolean isVoiceOnSpeaker() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnSpeaker();
	}

	public static boolean isVoiceOnHandset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnHandset();
	}

	public static boolean isVoiceOnUsbHeadset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnUsbHeadset();
	}

	public static boolean isVoiceOnRJ9Headset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnRJ9Headset();
	}

	public static boolean isVoiceOnEarphone() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnEarphone();
	}

	public static boolean isVoiceOnBlueToothHeadset() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnBlueToothHeadset();
	}

	public static boolean isVoiceOnHdmi() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceOnHdmi();
	}

	public static boolean isVoiceUnknown() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isVoiceUnknown();
	}

	/**
	 * isOnHook and isOffHook are separate calls to the implementation; neither is computed from
	 * the other here.
	 */
	public static boolean isOnHook() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API)).isOnHook();
	}

	public static boolean isOffHook() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isOffHook();
	}

	public static boolean isEnableHeadsetSoftKey() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isEnableHeadsetSoftKey();
	}

	public static boolean isAnyHeadsetConnected() {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		return ((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.isAnyHeadsetConnected();
	}

	/**
	 * isPluggedIn is an int, not a boolean, and goes through unchanged, so the implementation
	 * defines which values count as plugged in.
	 */
	public static void handleHeadsetState(int isPluggedIn, int audioRouteType) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.handleHeadsetState(isPluggedIn, audioRouteType);
	}

	/**
	 * The callback is stored by the implementation, not here; unregisterCallback must be given the
	 * same object to remove it.
	 */
	public static void registerCallback(IDispatchHeadsetState eventHandle) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.registerCallback(eventHandle);
	}

	public static void unregisterCallback(IDispatchHeadsetState eventHandle) {
		ApiClient instance = ApiClient.getInstance();

		if (instance == null) {

			throw new ApiUninitializedException();
		}
		((AudioRouteApi.IAudioRouteApi) instance.getApi(API))
				.unregisterCallback(eventHandle);
	}

	/**
	 * Audio route operations provided by the registered implementation.
	 */
	public interface IAudioRouteApi extends IApi {
		/**
		 * Each method here is the target of exactly one static forwarder above, with the same
		 * arguments in the same order.
		 */
		public boolean setPhoneMode(int phoneMode);

		public void requestAudioFocus();

		public void releaseAudioFocus();

		public void adjustStreamVolume(int streamType, boolean isSameVolume);

		public void setStreamVolume(int streamType, int streamVolume);

		public int getStreamMaxVolume(int streamType);

		public int getStreamCurrentVolume(int streamType);

		public List<AudioRoute> getAllUsableAudioRoutes();

		public AudioRoute getInUseAudioRoute();

		public AudioRoute getAudioRouteByType(int audioRouteType);

		public AudioRoute getUsableHeadset();

		public void switchVoiceAfterHookEvent();

		public void switchVoiceToAuto();

		public void switchVoiceToIdle();

		public void switchVoiceToSpeaker();

		public void switchVoiceToHandset();

		public void switchVoiceToUsbHeadset();

		public void switchVoiceToRJ9Headset();

		public void switchVoiceToEarphone();

		public void switchVoiceToBlueToothHeadset();

		public void switchVoiceToHdmi();

		public void switchCurrentVoiceWithSpeaker();

		public void setLastSelectHeadset(int type);

		public void setIsEnableHeadsetSoftKey(boolean isEnable);

		public void setIsUseHeadsetAlways(boolean isUse, AudioRoute audioRoute);

		public boolean isModeInNormal();

		public boolean isModeInCall();

		public boolean isModeInRing();

		public boolean isVoiceOnSpeaker();

		public boolean isVoiceOnHandset();

		public boolean isVoiceOnUsbHeadset();

		public boolean isVoiceOnRJ9Headset();

		public boolean isVoiceOnEarphone();

		public boolean isVoiceOnBlueToothHeadset();

		public boolean isVoiceOnHdmi();

		public boolean isVoiceUnknown();

		public boolean isOnHook();

		public boolean isOffHook();

		public boolean isEnableHeadsetSoftKey();

		public boolean isAnyHeadsetConnected();

		/**
		 * Called by the handleHeadsetState forwarder with the plug state and route type exactly as
		 * the caller supplied them.
		 */
		public void handleHeadsetState(int isPluggedIn, int audioRouteType);

		public void registerCallback(IDispatchHeadsetState eventHandle);

		/**
		 * Counterpart to registerCallback; both reach the same implementation because both look it
		 * up with API.
		 */
		public void unregisterCallback(IDispatchHeadsetState eventHandle);
	}
}
