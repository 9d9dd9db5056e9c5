package com.dorsaren.error;

/**
 * Allows catching a specific Teleport exception.
 */
@SuppressWarnings("unused")
public class TeleportException extends Exception {
	/**
	 * Constructs a new exception
	 *
	 * @param message - a message string describing the exception.
	 */
	public TeleportException(String message) {
		super(message);
	}
}
