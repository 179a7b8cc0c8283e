/*
 * Performs one request over HttpURLConnection and wraps the outcome as an Apache HttpResponse
 * whose entity streams the reply body. The request headers are merged with the extra ones. A post
 * writes its body in chunks and reports progress on the main thread. Error replies are read from
 * the error stream, so their bodies stay available.
 */
package com.pelronor.bcpcs.http.tool;

import android.os.Handler;
import android.os.Looper;

import com.pelronor.bcpcs.http.AuthFailureError;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An {@link HttpStack} based on {@link HttpURLConnection}.
 */
public class HurlStack implements HttpStack {
	private static final int TIMEOUT_MS = 30 * 1000;
	private static final int CHUNK = 4096;

	@Override
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError {
		HashMap<String, String> map = new HashMap<String, String>(request.getHeaders());
		// Extra headers override request headers with the same name.
		map.putAll(additionalHeaders);
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// Caching is turned off, so every call goes to the server.
		connection.setUseCaches(false);
		connection.setDoInput(true);
		for (Map.Entry<String, String> header : map.entrySet()) {
			connection.addRequestProperty(header.getKey(), header.getValue());
		}
		if (request.getMethod() == Request.Method.POST) {
			connection.setRequestMethod("POST");
			byte[] body = request.getBody();
			if (body != null) {
				connection.setDoOutput(true);
				connection.addRequestProperty("Content-Type", request.getBodyContentType());
				// Fixed-length streaming sends the body as it is written, without buffering it
				// first, so the progress callbacks follow the actual upload.
				connection.setFixedLengthStreamingMode(body.length);
				writeBody(connection.getOutputStream(), body, request.getmProgressListerner());
			}
		} else {
			connection.setRequestMethod("GET");
		}

		int responseCode = connection.getResponseCode();
		// getResponseCode returns -1 when the reply is not valid HTTP.
		if (responseCode == -1) {
			throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		}
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
		BasicHttpEntity entity = new BasicHttpEntity();
		InputStream inputStream;
		try {
			// For status codes of 400 and above, getInputStream throws and the body is on the
			// error stream. When both streams are absent, an empty stream is used.
			inputStream = connection.getInputStream();
		} catch (IOException ioe) {
			inputStream = connection.getErrorStream();
		}
		entity.setContent(inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]));
		// This is -1 when the length is unknown, as with chunked replies.
		entity.setContentLength(connection.getContentLengthLong());
		entity.setContentEncoding(connection.getContentEncoding());
		entity.setContentType(connection.getContentType());
		response.setEntity(entity);
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// The status line comes under a null key and is skipped. For a repeated header, only
			// its first value is kept.
			if (header.getKey() != null) {
				response.addHeader(header.getKey(), header.getValue().get(0));
			}
		}
		return response;
	}

	/** Writes the body in chunks, telling the listener on the main thread how far it got. */
	private void writeBody(OutputStream out, byte[] body,
			final Response.ProgressListener listener) throws IOException {
		Handler handler = new Handler(Looper.getMainLooper());
		final int max = body.length;
		// A 10000-byte body is written as 4096, 4096 and 1808 bytes, reporting 4096, 8192 and
		// 10000 out of 10000.
		for (int offset = 0; offset < max; offset += CHUNK) {
			int len = Math.min(CHUNK, max - offset);
			out.write(body, offset, len);
			// Copied into a final local so that each posted Runnable reports the end of its own
			// chunk.
			final int progress = offset + len;
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onProgress(progress, max);
					}
				});
			}
		}
		out.close();
	}
}
