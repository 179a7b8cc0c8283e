package com.pelronor.bcpcs.http.tool;

import com.pelronor.bcpcs.http.AuthFailureError;

// Public interface for requesting and surrendering tokens. 安全验证:请求和吐出令牌的共有接口.
public interface Authenticator {

	public String getAuthToken() throws AuthFailureError;

	/**
	 * Receives the token to discard, so getAuthToken can hand out another one afterwards.
	 */
	public void invalidateAuthToken(String authToken);

}
