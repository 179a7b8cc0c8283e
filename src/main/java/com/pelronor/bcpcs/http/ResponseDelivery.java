package com.pelronor.bcpcs.http;

/**
 * Interface responsible for delivering parsed responses back to the main
 * thread.
 */
public interface ResponseDelivery {
	// 请求处理成功
	public void postResponse(Request<?> request, Response<?> response);

	// 请求处理成功，并附带要执行的 runnable
	void postResponse(Request<?> request, Response<?> response,
			Runnable runnable);

	// 发生错误
	public void postError(Request<?> request, VolleyError error);
}
