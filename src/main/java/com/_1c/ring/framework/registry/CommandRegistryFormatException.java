/*
 * Command registry error subtype; the duplicated-module error extends it.
 */
package com._1c.ring.framework.registry;

public class CommandRegistryFormatException extends CommandRegistryException {

	public CommandRegistryFormatException(String message) {
		super(message);
	}
}
