/*
 * Static facade over a phone service held by the ApiClient singleton, covering the phone list, the
 * selected phone, setting a phone number and showing the calling view. Each method fetches the
 * client, throws ApiUninitializedException when it is absent, fetches the object registered under
 * API, casts it to IGsPhoneApi and delegates.
 */
package com.gs.phone.api.service;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.PhoneInfo;

import java.util.List;

public class GsPhoneApi {
	
	public final static String API = "GsPhoneApi";

	public interface IGsPhoneApi extends IApi {
		
		public void setPhone(String phoneNum);		
		
		public List<PhoneInfo> getPhoneList();
		
		public PhoneInfo getSelectedPhone();
		
		public void showCallingView();
	}
	
	public static List<PhoneInfo> getPhoneList(){
		ApiClient mApiClient = ApiClient.getInstance();
		// A null client fails here with ApiUninitializedException, instead of with a
		// NullPointerException at getApi.
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IGsPhoneApi mIApiWrapper = (IGsPhoneApi) mApiClient.getApi(API);
		return mIApiWrapper.getPhoneList();
	}
	
	public static PhoneInfo getSelectedPhone(){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IGsPhoneApi mIApiWrapper = (IGsPhoneApi) mApiClient.getApi(API);
		return mIApiWrapper.getSelectedPhone();
	}
	
	/**
	 * phoneNum is forwarded without any check, so the registered implementation decides how null
	 * or empty values are handled.
	 */
	public static void setPhone(String phoneNum){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IGsPhoneApi mIApiWrapper = (IGsPhoneApi) mApiClient.getApi(API);
		mIApiWrapper.setPhone(phoneNum);
	}
	
	public static void showCallingView(){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IGsPhoneApi mIApiWrapper = (IGsPhoneApi) mApiClient.getApi(API);
		mIApiWrapper.showCallingView();
	}
}
