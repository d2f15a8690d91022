/*
 * Instance registry error subtype; IInstanceRegistry.remove declares it.
 */
package com._1c.ring.framework.registry;

public class InstanceNotExistException extends InstanceRegistryException {

	public InstanceNotExistException(String message) {
		super(message);
	}
}
