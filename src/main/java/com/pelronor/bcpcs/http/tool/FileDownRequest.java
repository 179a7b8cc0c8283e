/*
 * Fetches a URL and turns the reply into a String for the listener, taking one of two paths in
 * parseNetworkResponse. When the response carries no data bytes, the body is streamed from the
 * HTTP entity into saveFile, with progress posted to the main thread through the handler.
 * Otherwise the bytes are read as UTF-8 text and, if the isCa flag is set, checked and decrypted
 * through IkeyManager. Either way the result is delivered as a success, so failures reach the
 * listener as a -1 info string rather than the error listener. stopDown sets a volatile flag that
 * the copy loop checks after each read.
 */
package com.pelronor.bcpcs.http.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.AuthFailureError;
import com.pelronor.bcpcs.http.NetworkResponse;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ca.IkeyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * A request that downloads a response body into a file, or returns it as a
 * {@link String} when the body is already read.
 */
public class FileDownRequest extends Request<String> {
	private Response.Listener<String> mListener;
	private Response.ProgressListener progressListener;
	private File saveFile;
	/**
	 * Volatile so that a stopDown call from another thread is seen by the copy loop in readStream.
	 */
	private volatile boolean stop;
	private Context context;
	private boolean isCa;
	/**
	 * Bound to the main looper, so onProgress runs on the main thread whatever thread reads the
	 * stream; arg1 is bytes written so far and arg2 the total length.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (progressListener != null) {
				progressListener.onProgress(msg.arg1, msg.arg2);
			}
		}
	};

	/**
	 * Creates a new GET request.
	 * 
	 * @param url
	 *            URL to fetch the file at
	 * @param saveFile
	 *            File the download is written to
	 * @param progressListener
	 *            Progress Listener to receive the loading response
	 * @param listener
	 *            Listener to receive the String response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 */
	public FileDownRequest(String url, File saveFile,
			Response.ProgressListener progressListener,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.progressListener = progressListener;
		this.saveFile = saveFile;
		this.mListener = listener;
		this.setHasInputStream(true);
		setShouldCache(false);
	}

	public FileDownRequest(Context context, String durl, File saveFile,
			RequestParam param, Response.ProgressListener progressListener,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(errorListener);
		// Must be set before the next line, because getBaseUrl reads the stored URL through this
		// context.
		this.context = context;
		super.setUrl(getBaseUrl(durl));
		super.setRequestParam(param);
		this.progressListener = progressListener;
		this.saveFile = saveFile;
		this.mListener = listener;
		this.setHasInputStream(true);
		setShouldCache(false);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return getRequestParam().getReqStringParams();
	}

	/**
	 * Every "?" in the stored URL is replaced by durl, e.g. "base/?" with durl "list" gives
	 * "base/list"; a null or empty durl returns the stored URL unchanged.
	 */
	private String getBaseUrl(String durl) {
		String url = SharedPreferenceUtil.getURL(context);
		if (!TextUtils.isEmpty(durl)) {
			return url.replace("?", durl);
		} else {
			return url;
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		// An empty data array selects the file path; both outcomes are wrapped as success,
		// carrying code 1 on a full copy and -1 otherwise.
		if (response.data.length == 0) {
			// 文件下载
			try {
				if (readStream(response.httpEntity, saveFile)) {
					return Response.success(UIHelper.crateErrorInfo(1, "文件下载成功"),
							HttpHeaderParser.parseCacheHeaders(response));
				} else {
					return Response
							.success(UIHelper.crateErrorInfo(-1, "文件下载失败"),
									HttpHeaderParser.parseCacheHeaders(response));
				}
			} catch (Exception e) {
				// 如果文件下载 发生错误，则删除文件
				if (saveFile != null) {
					if (saveFile.exists()) {
						saveFile.delete();
					}
				}
				e.printStackTrace();
				return Response.success(UIHelper.crateErrorInfo(-1, "文件下载失败"),
						HttpHeaderParser.parseCacheHeaders(response));
			}
		} else {
			// 文字下载
			String parsed;
			try {
				parsed = new String(response.data, "utf-8");
				// The body must be JSON with "sign" and "encrypt" fields, each defaulting to ""
				// when absent; a nonzero validation result yields an error string, and a null
				// decryption yields another.
				if (isCa) { // 加密
					JSONObject json = new JSONObject(parsed);
					IkeyManager ikeyManager = IkeyManager.getInstance(context);
					String signData = json.optString("sign", "");
					String originData_coded = json
							.optString("encrypt", "");
					int iReturn = ikeyManager.validateSignData(originData_coded,
							signData);
					if (iReturn != 0) {
						parsed = UIHelper.crateErrorInfo(-1, "验签出错："
								+ ikeyManager.getLastErrorInfo());
					} else {
						parsed = ikeyManager.decryptData(originData_coded);
						if (parsed == null) {
							parsed = UIHelper.crateErrorInfo(-1, "数据服务端数据错处");
						}
					}
				}
			} catch (Exception e) {
				// Bad encoding or invalid JSON lands here and is replaced by the -1 error string.
				e.printStackTrace();
				parsed = UIHelper.crateErrorInfo(-1, "数据服务端数据错处");
			}
			return Response.success(parsed,
					HttpHeaderParser.parseCacheHeaders(response));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	public boolean readStream(HttpEntity entity, File filePath)
			throws Exception {
		// Creates missing parent directories; returns false without writing when the content
		// length is unknown (-1).
		if (!filePath.getParentFile().exists()) {
			filePath.getParentFile().mkdirs();
		}
		int totalSize = (int) entity.getContentLength();
		if (totalSize == -1)
			return false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			int count = 0;
			inputStream = entity.getContent();
			byte[] buffer = new byte[5196];
			int len = 0;
			// Any existing file is removed so the copy starts from an empty file.
			if (filePath.exists()) {
				filePath.delete();
			}
			// 文件不存在，则创建
			outputStream = new FileOutputStream(filePath);
			while ((len = inputStream.read(buffer)) != -1) {
				// Checked after each read, before writing, so the chunk just read is dropped and
				// the partial file is left in place.
				if (stop) {// 下载已停止
					return false;
				}
				outputStream.write(buffer, 0, len);
				count += len;
				// One message is sent per chunk, so the listener sees a rising count that reaches
				// the total on a complete copy.
				Message msg = Message.obtain();
				msg.arg1 = count;
				msg.arg2 = totalSize;
				handler.sendMessage(msg);
			}
			return true;
		} catch (Exception e) {
			// 如果下载失败，则删除掉文件
			filePath.delete();
			// Rethrown so the catch in parseNetworkResponse turns it into the -1 result.
			throw e;
		} finally {
			// Cleanup errors are swallowed so they cannot replace the result or the exception
			// being rethrown, and each close runs even when the step before it throws.
			try {
				entity.consumeContent();
			} catch (Exception ex) {
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	public void stopDown() {
		// Never reset, so once set every later readStream on this request returns false after its
		// first read.
		stop = true;
	}

	public boolean isCa() {
		return isCa;
	}

	/**
	 * Must be set before the response is parsed to take effect.
	 */
	public void setCa(boolean isCa) {
		this.isCa = isCa;
	}
}
