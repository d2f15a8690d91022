/*
 * Command registry error subtype that carries only a message.
 */
package com._1c.ring.framework.registry;

public class ModuleNotRegisteredException extends CommandRegistryException {

	public ModuleNotRegisteredException(String message) {
		super(message);
	}
}
