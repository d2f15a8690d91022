/*
 * Command registry error subtype holding a single message string.
 */
package com._1c.ring.framework.registry;

public class ModuleArchitectureRequiredException extends CommandRegistryException {

	public ModuleArchitectureRequiredException(String message) {
		super(message);
	}
}
