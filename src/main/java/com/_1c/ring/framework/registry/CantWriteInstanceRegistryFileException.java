/*
 * Instance registry store error built from a message and a file path.
 */
package com._1c.ring.framework.registry;

import java.nio.file.Path;

public class CantWriteInstanceRegistryFileException extends InstanceRegistryStoreException {

	public CantWriteInstanceRegistryFileException(String message, Path file) {
		super(message);
	}
}
