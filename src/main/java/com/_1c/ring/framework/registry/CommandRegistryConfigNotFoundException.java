/*
 * Command registry error subtype that carries only a message.
 */
package com._1c.ring.framework.registry;

public class CommandRegistryConfigNotFoundException extends CommandRegistryException {

	public CommandRegistryConfigNotFoundException(String message) {
		super(message);
	}
}
