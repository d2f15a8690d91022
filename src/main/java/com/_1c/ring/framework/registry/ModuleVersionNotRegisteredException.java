/*
 * Command registry error subtype built from a single message.
 */
package com._1c.ring.framework.registry;

public class ModuleVersionNotRegisteredException extends CommandRegistryException {

	public ModuleVersionNotRegisteredException(String message) {
		super(message);
	}
}
