package com.gs.common.core;

/**
 *
 * The Api SDK throw this exception when Api Uninitialized error occurs.
 */
public class ApiUninitializedException extends ApiException {

	/**
	 * Construct the Api Uninitialized Exception.
	 */
	public ApiUninitializedException() {
        // Thrown when the ApiClient is used before it has been built in the application.
        super("Api Uninitialized. Should initialize the ApiClient in application.");
    }
}
