package com.dorsaren.error;

import java.io.IOException;

/**
 * Allows catching a specific teleport IO exception.
 */
public class TeleportIOException extends IOException {
	String message;

	/**
	 * Constructs a new IOException and keeps the message in a field
	 *
	 * @param message - a message string describing the exception
	 */
	public TeleportIOException(String message) {
		super(message);
		this.message = message;
	}
}
