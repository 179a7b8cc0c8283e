/*
 * Runs requests on a pool of four daemon threads through BasicNetwork over HurlStack, and
 * ExecutorDelivery posts the results to the main thread. One shared instance holds the pool.
 * getInstance must be called before doPostRequest, because the connectivity check needs the stored
 * context.
 */
package com.pelronor.bcpcs.http.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelronor.bcpcs.http.BasicNetwork;
import com.pelronor.bcpcs.http.ExecutorDelivery;
import com.pelronor.bcpcs.http.Network;
import com.pelronor.bcpcs.http.NetworkDispatcher;
import com.pelronor.bcpcs.http.NoNetConnectionError;
import com.pelronor.bcpcs.http.Request;
import com.pelronor.bcpcs.http.ResponseDelivery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests off the main thread and delivers their results on it.
 */
public class HttpService {
	private static final int THREAD_POOL_SIZE = 4;
	private static HttpService sInstance;

	private Context mContext;
	private final Network mNetwork = new BasicNetwork(new HurlStack());
	private final ResponseDelivery mDelivery = new ExecutorDelivery();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "HttpService");
					// Daemon threads do not keep the process alive on their own.
					thread.setDaemon(true);
					return thread;
				}
			});

	public static synchronized HttpService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HttpService();
		}
		// Each call replaces the stored context with the application context, which outlives any
		// activity passed in.
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	public void doPostRequest(Request<?> request) {
		// With no active connection, the request never reaches the pool, and its error listener
		// gets a NoNetConnectionError on the main thread.
		if (!isNetworkConnected()) {
			mDelivery.postError(request, new NoNetConnectionError());
			return;
		}
		mExecutor.execute(new NetworkDispatcher(request, mNetwork, mDelivery));
	}

	private boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// A missing ConnectivityManager or a missing active network counts as offline.
		return info != null && info.isConnected();
	}
}
