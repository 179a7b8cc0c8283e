/*
 * Base error of the network layer. Only the NetworkResponse constructor fills networkResponse;
 * every other constructor leaves it null, so callers must check for null.
 */
package com.pelronor.bcpcs.http;

/**
 * Exception style class encapsulating Volley errors
 */
public class VolleyError extends Exception {
	/** The server's response, when there was one. */
	public final NetworkResponse networkResponse;

	public VolleyError() {
		networkResponse = null;
	}

	public VolleyError(NetworkResponse response) {
		networkResponse = response;
	}

	public VolleyError(String exceptionMessage) {
		super(exceptionMessage);
		networkResponse = null;
	}

	public VolleyError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
