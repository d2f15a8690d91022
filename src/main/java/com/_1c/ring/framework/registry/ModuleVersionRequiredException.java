/*
 * Command registry error subtype with just a message string.
 */
package com._1c.ring.framework.registry;

public class ModuleVersionRequiredException extends CommandRegistryException {

	public ModuleVersionRequiredException(String message) {
		super(message);
	}
}
