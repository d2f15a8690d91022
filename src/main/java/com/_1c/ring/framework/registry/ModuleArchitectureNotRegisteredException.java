/*
 * Command registry error subtype that carries only its message.
 */
package com._1c.ring.framework.registry;

public class ModuleArchitectureNotRegisteredException extends CommandRegistryException {

	public ModuleArchitectureNotRegisteredException(String message) {
		super(message);
	}
}
