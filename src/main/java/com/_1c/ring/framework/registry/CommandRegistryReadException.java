/*
 * Command registry error subtype that holds only its message text.
 */
package com._1c.ring.framework.registry;

public class CommandRegistryReadException extends CommandRegistryException {

	public CommandRegistryReadException(String message) {
		super(message);
	}
}
