/*
 * Unchecked base of the framework's errors, so callers need not declare it; holds a message and an
 * optional cause.
 */
package com._1c.ring.framework.definition;

/**
 * Base of the framework's errors.
 */
public class CommandFailedException extends RuntimeException {

	public CommandFailedException(String message) {
		super(message);
	}

	public CommandFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
