package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's entry point, which can't be had here: starting it
 * with its kits reports nothing.
 */
public class Fabric {
	public static void with(Context context, Object... kits) {
	}
}
