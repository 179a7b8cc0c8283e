/*
 * Builds a Cache.Entry from a response: the body, the ETag, the Date and Last-Modified times, and
 * one expiry time used as both ttl and softTtl.
 */
package com.pelronor.bcpcs.http.tool;

import com.pelronor.bcpcs.http.Cache;
import com.pelronor.bcpcs.http.NetworkResponse;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility methods for parsing HTTP headers.
 */
public class HttpHeaderParser {

	/**
	 * Extracts a {@link Cache.Entry} from a {@link NetworkResponse}: Date, ETag, Last-Modified,
	 * and the expiry from Cache-Control max-age (no-cache / no-store: now) or else Expires.
	 */
	public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
		long now = System.currentTimeMillis();
		Map<String, String> headers = response.headers == null
				? Collections.<String, String>emptyMap() : response.headers;
		long serverDate = parseDate(headers.get("Date"));
		long ttl = 0;
		String cacheControl = headers.get("Cache-Control");
		// When Cache-Control is present, only a max-age token sets the expiry, and the last such
		// token wins: max-age=60 gives now + 60000. Without a max-age token, ttl stays 0 and
		// Expires is not read.
		if (cacheControl != null) {
			for (String token : cacheControl.split(",")) {
				token = token.trim();
				if (token.startsWith("max-age=")) {
					try {
						ttl = now + Long.parseLong(token.substring(8)) * 1000;
					} catch (NumberFormatException e) {
					}
				}
			}
		} else {
			long expires = parseDate(headers.get("Expires"));
			// Expires counts only relative to the server's Date, shifted onto the local clock: an
			// Expires 300 seconds after Date gives now + 300000. With no Date, or an Expires
			// earlier than Date, ttl stays 0.
			if (serverDate > 0 && expires >= serverDate) {
				ttl = now + (expires - serverDate);
			}
		}

		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = headers.get("ETag");
		entry.serverDate = serverDate;
		entry.lastModified = parseDate(headers.get("Last-Modified"));
		entry.ttl = ttl;
		entry.softTtl = ttl;
		entry.responseHeaders = headers;
		return entry;
	}

	/** An RFC 1123 date in epoch milliseconds, 0 when absent or unreadable. */
	private static long parseDate(String value) {
		// A missing or unreadable value gives 0, which the serverDate check above treats as
		// absent.
		if (value == null) {
			return 0;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.parse(value).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
