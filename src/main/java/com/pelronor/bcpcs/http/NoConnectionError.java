package com.pelronor.bcpcs.http;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
public class NoConnectionError extends NetworkError {

	/**
	 * Extends NetworkError, so code that handles NetworkError also receives this error.
	 */
	public NoConnectionError() {
		super();
	}

	public NoConnectionError(Throwable cause) {
		super(cause);
	}
}
