package com.obnomex;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Settings that differ between debug and release builds. Debug builds log every HTTP exchange of
 * the app's OkHttp clients; release builds leave the clients as they are.
 */
public class BuildTypeSettings {

	private static final String TAG = "P4PNet";

	private static final boolean DEBUG = com.obnomex.munchenmerkur.BuildConfig.DEBUG;

	public static void addNetworkInterceptor(OkHttpClient.Builder builder) {
		if (!DEBUG) return;
		builder.addNetworkInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				long start = System.currentTimeMillis();
				Log.d(TAG, "--> " + request.method() + " " + request.url());
				Response response = chain.proceed(request);
				Log.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)");
				return response;
			}
		});
	}
}
