/*
 * Holds one HTTP reply as the network layer returns it, in fields fixed by the constructor.
 * BasicNetwork sets either data or httpEntity as the body, never both: an entity comes only with
 * an empty array.
 */
package com.pelronor.bcpcs.http;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Data and headers returned from {@link Network#performRequest(Request)}.
 */
public class NetworkResponse {
	/** The HTTP status code. */
	public final int statusCode;

	/** Raw data from this response; empty when the body is left unread in httpEntity. */
	public final byte[] data;

	/** Response headers. */
	public final Map<String, String> headers;

	/** The unread body of a streaming request, else null. */
	public final HttpEntity httpEntity;

	public NetworkResponse(int statusCode, byte[] data,
			Map<String, String> headers, HttpEntity httpEntity) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
		this.httpEntity = httpEntity;
	}
}
