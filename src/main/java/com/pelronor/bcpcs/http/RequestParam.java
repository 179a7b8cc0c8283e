/*
 * Collects what one request sends: text fields, single files and several files under one field
 * name, each file given as a path. The getters return the live maps, so changes made through them
 * reach this object. Request reads the file maps to build a multipart body.
 */
package com.pelronor.bcpcs.http;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The parameters of a request: text fields, and files (each a path) that make the post
 * multipart/form-data.
 */
public class RequestParam {
	/**
	 * Linked maps keep insertion order, so single files are sent in the order they were added; the
	 * same-name map is a HashMap with no set order.
	 */
	private final Map<String, String> reqStringParams = new LinkedHashMap<String, String>();
	// field name -> file path
	private final Map<String, String> reqFileParams = new LinkedHashMap<String, String>();
	// field name -> several file paths sent under that one name
	private final HashMap<String, Set<String>> reqFileSameName = new HashMap<String, Set<String>>();
	private Map<String, String> reqHeaders;

	public void addStringParam(String key, String value) {
		reqStringParams.put(key, value);
	}

	public void addFileParam(String key, String path) {
		reqFileParams.put(key, path);
	}

	/** Adds the names given, keeping those set before. */
	public void setReqFileSameName(HashMap<String, Set<String>> files) {
		// A name that is already present has its whole set replaced, not merged with the new one.
		reqFileSameName.putAll(files);
	}

	public Map<String, String> getReqStringParams() {
		return reqStringParams;
	}

	public Map<String, String> getReqFileParams() {
		return reqFileParams;
	}

	public HashMap<String, Set<String>> getReqFileSameName() {
		return reqFileSameName;
	}

	/** Headers that replace the request's own, null unless set. */
	public Map<String, String> getReqHeaders() {
		return reqHeaders;
	}

	public boolean hasFiles() {
		return !reqFileParams.isEmpty() || !reqFileSameName.isEmpty();
	}
}
