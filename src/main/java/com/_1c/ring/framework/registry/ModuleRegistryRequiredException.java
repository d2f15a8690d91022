/*
 * Command registry error subtype holding only its message text.
 */
package com._1c.ring.framework.registry;

public class ModuleRegistryRequiredException extends CommandRegistryException {

	public ModuleRegistryRequiredException(String message) {
		super(message);
	}
}
