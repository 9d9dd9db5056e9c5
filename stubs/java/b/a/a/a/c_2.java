package b.a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's entry point, which can't be had here: starting it
 * with its kits reports nothing.
 */
public class c_2 {
	public static void a(Context context, Object... kits) {
	}
}
