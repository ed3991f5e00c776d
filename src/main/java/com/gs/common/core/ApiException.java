package com.gs.common.core;

/**
 *
 * The Api SDK throw this exception when an Api error occurs.
 */
public class ApiException extends RuntimeException {

	/**
	 * Construct the Api Exception.
	 */
	public ApiException() {
		// Unchecked, so callers are not forced to catch it.
		super();
	}

	/**
	 * Construct the Api Exception With Message
	 * @param detailMessage
	 */
	public ApiException(String detailMessage) {
		// The message explains which initialization step was missed.
		super(detailMessage);
	}

}
