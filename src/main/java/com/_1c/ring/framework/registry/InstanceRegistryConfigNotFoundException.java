/*
 * Instance registry error subtype holding only its message text.
 */
package com._1c.ring.framework.registry;

public class InstanceRegistryConfigNotFoundException extends InstanceRegistryException {

	public InstanceRegistryConfigNotFoundException(String message) {
		super(message);
	}
}
