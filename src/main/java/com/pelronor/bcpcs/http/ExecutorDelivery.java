/*
 * Posts each result to the main looper, then hands it to the request's success or error path and
 * runs the optional runnable.
 */
package com.pelronor.bcpcs.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers responses and errors on the main thread.
 */
public class ExecutorDelivery implements ResponseDelivery {

	@Override
	public void postResponse(Request<?> request, Response<?> response) {
		postResponse(request, response, null);
	}

	@Override
	public void postResponse(final Request<?> request, final Response<?> response,
			final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// Cancellation is checked when the result is delivered, so a request cancelled
				// after its network call gets no callback, and the runnable is skipped as well.
				if (request.isCanceled()) {
					return;
				}
				if (response.isSuccess()) {
					((Request<Object>) request).deliverResponse(response.result);
				} else {
					request.deliverError(response.error);
				}
				if (runnable != null) {
					runnable.run();
				}
			}
		});
	}

	@Override
	public void postError(Request<?> request, VolleyError error) {
		postResponse(request, Response.error(error));
	}
}
