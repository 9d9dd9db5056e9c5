package com.dorsaren.core.http;

import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClients {
	/**
	 * Built on first use and reused after that. Nothing synchronizes the lazy build.
	 */
	private static OkHttpClient client;

	/** Rewrites non-https requests to https. */
	private static Response intercept(Interceptor.Chain c) {
		return c.proceed(c.a().g() ?
				c.a() :
				(new Request.Builder()
						.a(c.a().c())
						.a(c.a().b(), c.a().d())
						.a(c.a().a().n().a("https").c())
						.a(c.a().f()).c()));
	}

	private static OkHttpClient.Builder configureClient(OkHttpClient.Builder builder) {
		// From API 28 on, where the platform blocks cleartext traffic by default, every client
		// gets the https-rewriting interceptor.
		if (Build.VERSION.SDK_INT >= 28)
			builder.a(c -> intercept(c));
		return builder;
	}

	public static OkHttpClient getClient() {
		if (client == null) client = buildClient();
		return client;
	}

	/**
	 * All three TimeUnit settings here use 60 seconds.
	 */
	private static OkHttpClient buildClient() {
		return configureClient(newClientBuilder()
				.a(60, TimeUnit.SECONDS)
				.c(60, TimeUnit.SECONDS)
				.b(60, TimeUnit.SECONDS)
				.a(true))
				.a();
	}

	private static OkHttpClient.Builder newClientBuilder() {
		return new OkHttpClient.Builder();
	}
}
