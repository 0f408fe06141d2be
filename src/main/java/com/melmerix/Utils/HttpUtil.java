/*
 * A static front for one shared AsyncHttpClient, so every GET and POST made through it uses the
 * same client. stop cancels the requests tied to a context. The methods are synchronized on the
 * class.
 */
package com.melmerix.Utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static synchronized void get(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}

	public static synchronized void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(url, params, handler);
	}

	public static synchronized void stop(Context context, boolean mayInterruptIfRunning) {
		client.cancelRequests(context, mayInterruptIfRunning);
	}
}
