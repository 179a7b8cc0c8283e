package com.pelronor.bcpcs.http;

import java.util.Collections;
import java.util.Map;

/**
 * An interface for a cache keyed by a String with a byte array as data.
 */
public interface Cache {

	/**
	 * Retrieves an entry from the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @return An {@link Entry}
	 */
	public Entry get(String key);

	/**
	 * Adds or replaces an entry to the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param entry
	 *            Data to store and metadata for cache coherency, TTL, etc.
	 */
	public void put(String key, Entry entry);

	/**
	 * Removes the entry stored under the key; invalidate is the call that can keep an entry with
	 * changed expiry.
	 */
	public void remove(String key);

	/**
	 * Performs any actions needed to initialize the cache.
	 */
	public void initialize();

	/**
	 * Invalidates an entry in the cache.
	 * 
	 * @param key
	 *            Cache key
	 * @param fullExpire
	 *            True to fully invalidate the entry, false to extend its
	 *            expiration time.
	 */
	public void invalidate(String key, boolean fullExpire);

	/**
	 * Clears the cache.
	 */
	public void clear();

	/**
	 * Data and metadata for an entry returned by the cache.
	 */
	public static class Entry {
		/** The data returned from cache. */
		public byte[] data;

		/** ETag for cache coherence. */
		public String etag;

		/** Date of this response as reported by the server. */
		public long serverDate;

		/**
		 * The last modified date for the requested object. Used for cache
		 * coherence.
		 */
		public long lastModified;

		/**
		 * TTL for this record.在这个时间之内
		 */
		public long ttl;

		/**
		 * Soft TTL for this record.
		 */
		public long softTtl;

		/**
		 * Immutable response headers as received from server; must be
		 * non-null.
		 */
		public Map<String, String> responseHeaders = Collections
				.emptyMap();

		/** True if the entry is expired. */
		public boolean isExpired() {
			// ttl is an absolute time in epoch milliseconds. With ttl 1000 and now 1001 this
			// returns true; when they are equal the entry is still valid.
			return this.ttl < System.currentTimeMillis();
		}

		/** True if a refresh is needed from the original data source. */
		public boolean refreshNeeded() {
			// Same test against softTtl. When softTtl is earlier than ttl, an entry can need a
			// refresh while it is still unexpired.
			return this.softTtl < System.currentTimeMillis();
		}
	}

}
