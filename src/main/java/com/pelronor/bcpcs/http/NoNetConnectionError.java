package com.pelronor.bcpcs.http;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
public class NoNetConnectionError extends NetworkError {

	/**
	 * Has the same parent as NoConnectionError, but callers can still tell the two apart with
	 * instanceof.
	 */
	public NoNetConnectionError() {
		super();
	}

	public NoNetConnectionError(Throwable cause) {
		super(cause);
	}
}
