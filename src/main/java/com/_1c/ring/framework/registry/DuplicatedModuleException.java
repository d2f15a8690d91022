/*
 * Command registry format error built from a message and a module identifier.
 */
package com._1c.ring.framework.registry;

public class DuplicatedModuleException extends CommandRegistryFormatException {

	public DuplicatedModuleException(String message, ModuleId moduleId) {
		super(message);
	}
}
