package com.pelronor.bcpcs.http.tool;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.bcpcs.http.AuthFailureError;
import com.pelronor.bcpcs.http.NetworkResponse;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.RequestParam;
import com.pelronor.bcpcs.http.Response;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.si.cd.ca.IkeyManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * A request for retrieving a {@link String} response body at a given URL.
 */
public class StringRequest extends Request<String> {

	private Context context;
	private boolean isCA;

	private final Response.Listener<String> mListener;

	/**
	 * Creates a new request with the given method.
	 * 
	 * @param method
	 *            the request method to use
	 * @param url
	 *            URL to fetch the string at
	 * @param listener
	 *            Listener to receive the String response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 */
	public StringRequest(int method, String url,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	public StringRequest(Context ctx, String durl, RequestParam param,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// Defaults to no signature check and no decryption.
		this(false, ctx, durl, param, listener, errorListener);
	}

	public StringRequest(boolean isDecodeCA, Context ctx, String durl,
                         RequestParam param, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
		super(errorListener);
		this.context = ctx;
		// context is set first because getBaseUrl reads the stored URL through it.
		super.setUrl(getBaseUrl(durl));
		this.setRequestParam(param);
		mListener = listener;
		isCA = isDecodeCA;
	}

	/**
	 * Creates a new GET request.
	 * 
	 * @param url
	 *            URL to fetch the string at
	 * @param listener
	 *            Listener to receive the String response
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 */
	public StringRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		this(Method.GET, url, listener, errorListener);
	}

	private String getBaseUrl(String durl) {
		String url = SharedPreferenceUtil.getURL(context);
		if (!TextUtils.isEmpty(durl)) {
			// Every "?" in the stored URL is replaced with durl, as in FileDownRequest.
			return url.replace("?", durl);
		} else {
			return url;
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Headers from RequestParam replace the defaults entirely instead of being merged with
		// them.
		if (null != this.getRequestParam()
				&& null != this.getRequestParam().getReqHeaders()) {
			return this.getRequestParam().getReqHeaders();
		} else
			return super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// getRequestParam() is used without a null check, so a RequestParam must be set before
		// params are read.
		return this.getRequestParam().getReqStringParams();
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	/** 解析响应，isCA 时先验签再解密 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, "utf-8");
			// The body is always parsed as JSON, even without isCA, so a non-JSON reply turns into
			// the error-info string below.
			JSONObject json = new JSONObject(parsed);
			if (isCA) { // 加密
				IkeyManager ikeyManager = IkeyManager.getInstance(context);
				String signData = json.optString("sign", "");
				String originData_coded = json
						.optString("encrypt", "");
				int iReturn = ikeyManager.validateSignData(originData_coded,
						signData);
				// Any nonzero result is delivered as a success carrying the error text, not routed
				// to the error listener.
				if (iReturn != 0) {
					parsed = UIHelper.crateErrorInfo(-1, "验签出错："
							+ ikeyManager.getLastErrorInfo());
				} else {
					parsed = ikeyManager.decryptData(originData_coded);
					// Null when the reply can't be opened, reported like any unreadable reply.
					if (parsed == null) {
						parsed = UIHelper.crateErrorInfo(-1, "解析服务端数据出错");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			parsed = UIHelper.crateErrorInfo(-1, "解析服务端数据出错");
		}
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	public boolean isCA() {
		return isCA;
	}

	public void setCA(Boolean isCA) {
		this.isCA = isCA;
	}
}
