package com.dorsaren.a.util;

/**
 * Sink behind TeleportLog: info, debug, and errors with an optional throwable.
 */
interface Logger {
    void info(String tag, String message);
    void logError(String tag, String message, Throwable th);
    void debug(String tag, String message);
}
