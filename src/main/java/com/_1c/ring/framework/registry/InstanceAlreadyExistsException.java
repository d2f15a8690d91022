/*
 * Instance registry error subtype that carries only a message.
 */
package com._1c.ring.framework.registry;

public class InstanceAlreadyExistsException extends InstanceRegistryException {

	public InstanceAlreadyExistsException(String message) {
		super(message);
	}
}
