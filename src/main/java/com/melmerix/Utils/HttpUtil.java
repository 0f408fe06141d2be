package com.melmerix.Utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static List<RequestHandle> requestList = new ArrayList<RequestHandle>();

	public static synchronized void get(String url, AsyncHttpResponseHandler handler) {
		keep(client.get(url, handler));
	}

	public static synchronized void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		keep(client.post(url, params, handler));
	}

	public static synchronized void stop(Context context, boolean mayInterruptIfRunning) {
		for (RequestHandle handle : requestList) {
			handle.cancel(mayInterruptIfRunning);
		}
		requestList.clear();
	}

	private static void keep(RequestHandle handle) {
		Iterator<RequestHandle> it = requestList.iterator();
		while (it.hasNext()) {
			if (it.next().isFinished()) {
				it.remove();
			}
		}
		requestList.add(handle);
	}
}
