/*
 * Checked exception that TeleportSdk.start throws when setup or startup fails.
 */
package com.dorsaren.core;

public class SdkException extends Exception {
    public SdkException() {
        super();
    }

    public SdkException(String message) {
        super(message);
    }
}
