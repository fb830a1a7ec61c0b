package com.obnomex.util;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.BuildTypeSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Plain HTTP helpers on OkHttp: GET and form POST returning the body as text, HTTP-digest
 * authorised clients, and a repeating connection test.
 */
public class HttpHelper {

	public static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;
	public static final int READ_TIMEOUT_MILLIS = 60 * 1000;

	private static OkHttpClient mBaseClient;
	private static final HashMap<String, OkHttpClient> mAuthorizedClients = new HashMap<>();

	/**
	 * Result of a request. commStatusOk tells that an HTTP answer arrived at all (no I/O error),
	 * httpOK that its status was 2xx.
	 */
	public static class Response<T> {
		private final int mHttpCode;
		private final T mContent;
		private final Throwable mError;

		Response(int httpCode, T content, Throwable error) {
			mHttpCode = httpCode;
			mContent = content;
			mError = error;
		}

		public boolean commStatusOk() {
			return mError == null && mHttpCode > 0;
		}

		public boolean httpOK() {
			return commStatusOk() && mHttpCode >= 200 && mHttpCode < 300;
		}

		/** The HTTP status, -1 when no answer arrived. */
		public int getHttpCode() {
			return mHttpCode;
		}

		public T getContent() {
			return mContent;
		}

		public Throwable getError() {
			return mError;
		}
	}

	/** Callback of runConnectionTest: returns the delay in ms before the next test, or -1 to stop. */
	public interface HttpConnectionTestCallback {
		int onHttpConnectionTestResult(boolean confirmed, int testCount);
	}

	static synchronized OkHttpClient baseClient() {
		if (mBaseClient == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
					.readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
					.writeTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			BuildTypeSettings.addNetworkInterceptor(builder);
			mBaseClient = builder.build();
		}
		return mBaseClient;
	}

	/** A client answering HTTP digest challenges with the given credentials; one per credential pair. */
	public static synchronized OkHttpClient getAuthorizedHttpClient(String user, String password) {
		String key = user + "\n" + password;
		OkHttpClient client = mAuthorizedClients.get(key);
		if (client == null) {
			client = baseClient().newBuilder()
					.authenticator(new DigestAuthenticator(new Credentials(user, password)))
					.build();
			mAuthorizedClients.put(key, client);
		}
		return client;
	}

	public static Response<String> RequestGet(String url) {
		return execute(baseClient(), new Request.Builder().url(url).get().build());
	}

	public static Response<String> RequestPost(String url, Map<String, String> params) {
		return RequestPost(baseClient(), url, params);
	}

	/** POSTs the parameters form-encoded; null values are left out. */
	public static Response<String> RequestPost(OkHttpClient client, String url, Map<String, String> params) {
		FormBody.Builder form = new FormBody.Builder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) form.add(e.getKey(), e.getValue());
			}
		}
		return execute(client, new Request.Builder().url(url).post(form.build()).build());
	}

	private static Response<String> execute(OkHttpClient client, Request request) {
		okhttp3.Response resp = null;
		try {
			resp = client.newCall(request).execute();
			String body = resp.body() != null ? resp.body().string() : null;
			return new Response<>(resp.code(), body, null);
		} catch (Throwable t) {
			return new Response<>(-1, null, t);
		} finally {
			if (resp != null) resp.close();
		}
	}

	/**
	 * Tests whether the URL answers over HTTP. The callback gets the result and the number of
	 * tests so far and returns the delay before the next test, or a negative value to stop. With
	 * inBackground the tests run on their own thread, otherwise on the caller's.
	 */
	public static void runConnectionTest(final String url, boolean inBackground, final HttpConnectionTestCallback callback) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int count = 0;
				while (true) {
					count++;
					boolean confirmed;
					try {
						Response<String> resp = execute(baseClient(), new Request.Builder().url(url).head().build());
						confirmed = resp.commStatusOk();
					} catch (Throwable t) {
						// an invalid URL
						confirmed = false;
					}
					int delay = callback.onHttpConnectionTestResult(confirmed, count);
					if (delay < 0) return;
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		if (inBackground) {
			Thread t = new Thread(r, "HttpConnectionTest");
			t.setDaemon(true);
			t.start();
		} else {
			r.run();
		}
	}
}
