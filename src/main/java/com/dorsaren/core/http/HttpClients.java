/*
 * Supplies one shared OkHttpClient, built lazily on the first getClient call with 60-second
 * connect, write and read timeouts and redirect following. On Android 9 (API 28) and later,
 * configureClient adds an application interceptor that switches each plain request to https before
 * it is sent. The interceptor copies the headers, method, body and tag, so only the URL scheme
 * changes.
 */
package com.dorsaren.core.http;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClients {
	/**
	 * Null until the first getClient call; every caller after that gets this same instance.
	 */
	private static OkHttpClient client;

	/** Rewrites non-https requests to https. */
	private static Response intercept(Interceptor.Chain c) throws IOException {
		return c.proceed(c.request().isHttps() ?
				c.request() :
				(new Request.Builder()
						.headers(c.request().headers())
						.method(c.request().method(), c.request().body())
						.url(c.request().url().newBuilder().scheme("https").build())
						.tag(c.request().tag()).build()));
	}

	private static OkHttpClient.Builder configureClient(OkHttpClient.Builder builder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			builder.addInterceptor(c -> intercept(c));
		return builder;
	}

	public static OkHttpClient getClient() {
		if (client == null) client = buildClient();
		return client;
	}

	private static OkHttpClient buildClient() {
		return configureClient(newClientBuilder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.followRedirects(true))
				.build();
	}

	private static OkHttpClient.Builder newClientBuilder() {
		return new OkHttpClient.Builder();
	}
}
