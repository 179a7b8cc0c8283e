/*
 * Base of every request: it holds the method, URL, parameters and flags, and builds the body that
 * HurlStack sends. A post whose RequestParam has files becomes multipart/form-data; otherwise its
 * getParams fields are form-encoded. Parsing and success delivery are left to subclasses.
 */
package com.pelronor.bcpcs.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all network requests.
 * 
 * @param <T>
 *            The type of parsed response this request expects.
 */
public abstract class Request<T> {
	/** Supported request methods. */
	public interface Method {
		/**
		 * HurlStack sends POST only for this value, and GET for anything else.
		 */
		int GET = 0;
		int POST = 1;
	}

	private static final String PARAMS_ENCODING = "UTF-8";
	private static final String BOUNDARY = "----BcpcsFormBoundary7MA4YWxkTrZu0gW";

	private final int mMethod;
	private String mUrl;
	private final Response.ErrorListener mErrorListener;
	private RequestParam mRequestParam;
	/** When set, a reply that is not text is left unread in NetworkResponse.httpEntity. */
	private boolean mHasInputStream;
	private boolean mShouldCache = true;
	/**
	 * Volatile because it is read on the worker in NetworkDispatcher and on the main thread in
	 * ExecutorDelivery, whichever thread sets it.
	 */
	private volatile boolean mCanceled;
	private Response.ProgressListener mProgressListener;

	public Request(int method, String url, Response.ErrorListener listener) {
		mMethod = method;
		mUrl = url;
		mErrorListener = listener;
	}

	/** A post; the url is set afterwards. */
	public Request(Response.ErrorListener listener) {
		// The url starts null and must be set before dispatch. Otherwise new URL(null) fails with
		// an IOException, which BasicNetwork reports as a NoConnectionError.
		this(Method.POST, null, listener);
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public RequestParam getRequestParam() {
		return mRequestParam;
	}

	public void setRequestParam(RequestParam param) {
		mRequestParam = param;
	}

	public boolean hasInputStream() {
		return mHasInputStream;
	}

	public void setHasInputStream(boolean hasInputStream) {
		mHasInputStream = hasInputStream;
	}

	/** Kept for the callers; the layer has no cache. */
	public void setShouldCache(boolean shouldCache) {
		mShouldCache = shouldCache;
	}

	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public Response.ProgressListener getmProgressListerner() {
		return mProgressListener;
	}

	/** Listener of the upload progress of the body. */
	public void setmProgressListerner(Response.ProgressListener listener) {
		mProgressListener = listener;
	}

	public Map<String, String> getHeaders() throws AuthFailureError {
		return Collections.emptyMap();
	}

	/** The text fields of a post; null for none. */
	protected Map<String, String> getParams() throws AuthFailureError {
		return null;
	}

	/**
	 * Only files make the body multipart; text fields in the RequestParam alone do not.
	 */
	private boolean isMultipart() {
		return mRequestParam != null && mRequestParam.hasFiles();
	}

	public String getBodyContentType() {
		if (isMultipart()) {
			// The boundary here must match the one getBody writes between parts.
			return "multipart/form-data; boundary=" + BOUNDARY;
		}
		return "application/x-www-form-urlencoded; charset=" + PARAMS_ENCODING;
	}

	/** The body of a post: the fields form-encoded, or multipart with the files. */
	public byte[] getBody() throws AuthFailureError, IOException {
		// Text fields come from getParams, which subclasses override; here the RequestParam adds
		// only its files.
		Map<String, String> params = getParams();
		if (!isMultipart()) {
			// A null body makes HurlStack send the post with no body and no Content-Type.
			return params == null ? null : encodeParameters(params);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// A null field value becomes an empty part; it is not skipped.
				writePart(out, e.getKey(), null, e.getValue() == null ? new byte[0]
						: e.getValue().getBytes(PARAMS_ENCODING));
			}
		}
		// Single file fields go first, then each name that has several paths, one part per path.
		// Each file is read whole into memory.
		for (Map.Entry<String, String> e : mRequestParam.getReqFileParams().entrySet()) {
			writeFile(out, e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Set<String>> e : mRequestParam.getReqFileSameName().entrySet()) {
			for (String path : e.getValue()) {
				writeFile(out, e.getKey(), path);
			}
		}
		// The closing delimiter is the boundary with two trailing dashes, which ends the form.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(PARAMS_ENCODING));
		return out.toByteArray();
	}

	private void writeFile(ByteArrayOutputStream out, String name, String path) throws IOException {
		File file = new File(path);
		writePart(out, name, file.getName(), Files.readAllBytes(file.toPath()));
	}

	private void writePart(ByteArrayOutputStream out, String name, String fileName, byte[] data)
			throws IOException {
		StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			head.append("; filename=\"").append(fileName).append("\"\r\n")
					.append("Content-Type: application/octet-stream");
		} else {
			head.append("\r\nContent-Type: text/plain; charset=").append(PARAMS_ENCODING);
		}
		head.append("\r\n\r\n");
		out.write(head.toString().getBytes(PARAMS_ENCODING));
		out.write(data);
		out.write("\r\n".getBytes(PARAMS_ENCODING));
	}

	private byte[] encodeParameters(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder encoded = new StringBuilder();
		// For {a: "x y", b: null} this produces a=x+y&b=. URLEncoder turns spaces into plus signs,
		// a null value becomes empty, and the order follows the map's iteration.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			encoded.append(URLEncoder.encode(e.getKey(), PARAMS_ENCODING)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), PARAMS_ENCODING));
		}
		return encoded.toString().getBytes(PARAMS_ENCODING);
	}

	/** Parses the raw network response on the worker thread. */
	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	/** Delivers the parsed response on the main thread. */
	protected abstract void deliverResponse(T response);

	public void deliverError(VolleyError error) {
		// Without an error listener, the error is dropped.
		if (mErrorListener != null) {
			mErrorListener.onErrorResponse(error);
		}
	}
}
