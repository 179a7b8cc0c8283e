package com.pelronor.bcpcs.http;

/**
 * Indicates that the server responded with an error response.
 */
public class ServerError extends VolleyError {

	/**
	 * Passes the server's response up to VolleyError along with the error.
	 */
	public ServerError(NetworkResponse networkResponse) {
		super(networkResponse);
	}

	public ServerError() {
		super();
	}
}
