package com.a.a;

import android.content.Context;

/**
 * Stand-in for the analytics service, which can't be had here: starting it sends nothing.
 */
public class a_2 {
	public static void a(Context context) {
	}
}
