/*
 * Instance registry error subtype; the YAML serializer's read throws it for bad format.
 */
package com._1c.ring.framework.registry;

public class InstanceRegistryReadException extends InstanceRegistryException {

	public InstanceRegistryReadException(String message) {
		super(message);
	}
}
