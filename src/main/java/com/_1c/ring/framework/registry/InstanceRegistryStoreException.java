/*
 * Instance registry error subtype; serializer write failures and registry write use it.
 */
package com._1c.ring.framework.registry;

public class InstanceRegistryStoreException extends InstanceRegistryException {

	public InstanceRegistryStoreException(String message) {
		super(message);
	}
}
