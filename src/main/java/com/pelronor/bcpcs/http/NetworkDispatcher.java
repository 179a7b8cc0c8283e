/*
 * Runs as an executor task: it checks cancellation, performs the call, parses on the same worker
 * thread and posts the result. Every failure reaches the delivery as an error.
 */
package com.pelronor.bcpcs.http;

/**
 * Performs one request on a worker thread, parses its reply there and hands the result to the
 * delivery.
 */
public class NetworkDispatcher implements Runnable {
	private final Request<?> mRequest;
	private final Network mNetwork;
	private final ResponseDelivery mDelivery;

	public NetworkDispatcher(Request<?> request, Network network, ResponseDelivery delivery) {
		mRequest = request;
		mNetwork = network;
		mDelivery = delivery;
	}

	@Override
	public void run() {
		if (mRequest.isCanceled()) {
			return;
		}
		try {
			NetworkResponse networkResponse = mNetwork.performRequest(mRequest);
			mDelivery.postResponse(mRequest, mRequest.parseNetworkResponse(networkResponse));
		} catch (VolleyError error) {
			mDelivery.postError(mRequest, error);
		} catch (Exception e) {
			// Wraps anything else, such as a runtime exception thrown while parsing, so that such
			// failures still reach the error listener.
			mDelivery.postError(mRequest, new VolleyError(e));
		}
	}
}
