/*
 * Static facade over an IPVT line service held by the ApiClient singleton. Each static method
 * fetches the client, throws ApiUninitializedException when getInstance returns null, looks up the
 * object registered under API, casts it to IIPVTLineApi and forwards the call unchanged.
 */
package com.gs.phone.api.line;

import com.gs.common.client.ApiClient;
import com.gs.common.client.IApi;
import com.gs.common.core.ApiUninitializedException;
import com.gs.phone.entity.BaseLine;

public class IPVTLineApi {

	/**
	 * The key passed to getApi; renaming it changes which registered object the casts below
	 * receive.
	 */
	public final static String API = "IPVTLineApi";
	
	public interface IIPVTLineApi extends IApi {
		public int getIPVTActiveLineId();
		
		public int getIPVTConnectLineId();
		
		public boolean hasAnyIPVTLine();
		
		public BaseLine getIPVTActiveLine();
	}
	
	public static int getIPVTActiveLineId(){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		// The cast assumes the object registered under API implements IIPVTLineApi; any other type
		// throws ClassCastException.
		IIPVTLineApi mIApiWrapper = (IIPVTLineApi) mApiClient.getApi(API);
		return mIApiWrapper.getIPVTActiveLineId();
	}
	
	public static int getIPVTConnectLineId(){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IIPVTLineApi mIApiWrapper = (IIPVTLineApi) mApiClient.getApi(API);
		return mIApiWrapper.getIPVTConnectLineId();	
	}
	
	public static boolean hasAnyIPVTLine(){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IIPVTLineApi mIApiWrapper = (IIPVTLineApi) mApiClient.getApi(API);
		return mIApiWrapper.hasAnyIPVTLine();
	}
	
	public static BaseLine getIPVTActiveLine(){
		ApiClient mApiClient = ApiClient.getInstance();
		if(mApiClient == null){
			throw new ApiUninitializedException();
		}
		IIPVTLineApi mIApiWrapper = (IIPVTLineApi) mApiClient.getApi(API);
		return mIApiWrapper.getIPVTActiveLine();
	}
}
