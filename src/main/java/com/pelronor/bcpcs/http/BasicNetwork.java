/*
 * Turns a Request into a NetworkResponse through the HttpStack, collecting status, headers and
 * body. Failures become VolleyError subclasses: timeouts, other I/O failures, and status codes of
 * 400 or more.
 */
package com.pelronor.bcpcs.http;

import com.pelronor.bcpcs.http.tool.HttpStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * A network performing requests over an {@link HttpStack}.
 */
public class BasicNetwork implements Network {
	private final HttpStack mHttpStack;

	public BasicNetwork(HttpStack httpStack) {
		mHttpStack = httpStack;
	}

	@Override
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		try {
			HttpResponse httpResponse = mHttpStack.performRequest(request,
					Collections.<String, String>emptyMap());
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Keys are case-insensitive, so "content-type" finds "Content-Type"; when a header
			// name repeats, the last value wins.
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (Header header : httpResponse.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}
			HttpEntity entity = httpResponse.getEntity();
			// A streaming request leaves a binary body unread; text (an error reply) is read.
			if (request.hasInputStream() && statusCode < 400 && !isText(entity)) {
				return new NetworkResponse(statusCode, new byte[0], headers, entity);
			}
			// A missing entity is treated as an empty body.
			byte[] data = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			NetworkResponse networkResponse = new NetworkResponse(statusCode, data, headers, null);
			if (statusCode >= 400) {
				// The body is read before throwing, so the error carries the server's reply.
				throw new ServerError(networkResponse);
			}
			return networkResponse;
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the IOException one, since SocketTimeoutException is a
			// subclass and would otherwise become a NoConnectionError.
			throw new TimeoutError();
		} catch (IOException e) {
			throw new NoConnectionError(e);
		}
	}

	private static boolean isText(HttpEntity entity) {
		// A null entity or a missing content type counts as not text, so a streaming request
		// leaves such a body unread.
		String type = entity == null || entity.getContentType() == null ? ""
				: entity.getContentType().getValue().toLowerCase();
		return type.startsWith("text/") || type.contains("json");
	}
}
