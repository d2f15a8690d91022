/*
 * Common unchecked base for command registry errors, beneath the framework's base exception.
 */
package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.CommandFailedException;

public class CommandRegistryException extends CommandFailedException {

	public CommandRegistryException(String message) {
		super(message);
	}
}
