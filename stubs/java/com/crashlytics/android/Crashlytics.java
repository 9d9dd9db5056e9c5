package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which can't be had here; it does nothing.
 */
public class Crashlytics {
}
