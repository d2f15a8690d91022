/*
 * Command registry error subtype; ICommandRegistry.write declares it for failures.
 */
package com._1c.ring.framework.registry;

public class CommandRegistryStoreException extends CommandRegistryException {

	public CommandRegistryStoreException(String message) {
		super(message);
	}
}
