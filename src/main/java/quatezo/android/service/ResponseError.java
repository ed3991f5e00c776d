/*
 * Maps a server result string to one ErrorValue, so callers test outcomes by enum instead of raw
 * text.
 */
package quatezo.android.service;

public class ResponseError {
	
	public enum ErrorValue { 
		SUCCESS,
		USER_AUTHENTICATION_ERROR,
		WEB_ACCOUNT_LOCKED,
		NETWORK_UNAVAILABLE,
		CONNECT_ERROR,
		UNKNOWN_ERROR
	}
	
	public ErrorValue value;
	
	public ResponseError(String serverError)
	{
		// An empty result counts as success. Only the first two checks ignore case; the rest must
		// match exactly, so "connect_error" becomes UNKNOWN_ERROR.
		if(serverError.isEmpty() || serverError.equalsIgnoreCase("SUCCESS"))
			value = ErrorValue.SUCCESS;
		else if(serverError.equalsIgnoreCase("USER_AUTHENTICATION_ERROR") || serverError.equalsIgnoreCase("USER_AUTHENTICATION_FAILED") || serverError.equalsIgnoreCase("401 Unauthorized"))
			value = ErrorValue.USER_AUTHENTICATION_ERROR;
		else if(serverError.equals("WEB_ACCOUNT_LOCKED"))
			value = ErrorValue.WEB_ACCOUNT_LOCKED;
		else if(serverError.equals("NETWORK_UNAVAILABLE"))
			value = ErrorValue.NETWORK_UNAVAILABLE;
		else if(serverError.equals("CONNECT_ERROR"))
			value = ErrorValue.CONNECT_ERROR;
		else
			value = ErrorValue.UNKNOWN_ERROR;
	}
		
	public boolean isSuccess()
	{
		return value == ErrorValue.SUCCESS;
	}
}
