package com.dorsaren.demo;

import android.app.Application;

import b.a.a.a.c_2;

import com.dorsaren.core.TeleportSdk;

public class App extends Application {

	private void initCrashlytics() {
		c_2.a(this, new com.crashlytics.android.a_2());
	}

	private void initAnalytics() {
		com.a.a.a_2.a(this);
	}

	/**
	 * Runs the two setup calls before TeleportSdk.init, which gets the application context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initCrashlytics();
		initAnalytics();
		TeleportSdk.init(getApplicationContext());
	}

}
