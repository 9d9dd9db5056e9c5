/*
 * Sets up the demo application when its process starts: it starts crash reporting through Fabric,
 * then analytics, then the Teleport SDK with the application context.
 */
package com.dorsaren.demo;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.dorsaren.core.TeleportSdk;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

	private void initCrashlytics() {
		Fabric.with(this, new Crashlytics());
	}

	private void initAnalytics() {
		com.a.a.a_2.a(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initCrashlytics();
		initAnalytics();
		TeleportSdk.init(getApplicationContext());
	}

}
