/*
 * Static logging calls with a tag and a message, each handed to one shared Logger held in a static
 * field. The field is set once at class load and has no setter, so every call goes to that same
 * instance.
 */
package com.dorsaren.a.util;

public class TeleportLog {

    /**
     * Fixed to the no-op logger, so every call through TeleportLog is discarded.
     */
    private static final Logger logger = new NoopLogger();

    public static void debug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void logError(String tag, String message, Throwable th) {
        logger.logError(tag,  message, th);
    }

    public static void info(String tag, String message) {
        logger.info(tag, message);
    }

    /**
     * Same as logError with a null throwable.
     */
    public static void error(String tag, String message) {
        logger.logError(tag,  message, null);
    }

    /**
     * All three bodies are empty, so a call returns at once, writes nothing and throws nothing,
     * even when the throwable is null.
     */
    private static class NoopLogger implements Logger {

        @Override
        public void info(String tag, String message) {
        }

        @Override
        public void logError(String tag, String message, Throwable th) {

        }

        @Override
        public void debug(String tag, String message) {
        }
    }
}
