/*
 * Common unchecked base for instance registry errors, under the framework's base exception.
 */
package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.CommandFailedException;

public class InstanceRegistryException extends CommandFailedException {

	public InstanceRegistryException(String message) {
		super(message);
	}
}
