package com.dorsaren.error;

/**
 * Allows catching a specific teleport runtime exception.
 */
@SuppressWarnings("unused")
public class TeleportRuntimeException extends RuntimeException {
	/**
	 * Constructs a new RuntimeException
	 *
	 * @param message - a message string describing the exception
	 */
	public TeleportRuntimeException(String message) {
		super(message);
	}
}
