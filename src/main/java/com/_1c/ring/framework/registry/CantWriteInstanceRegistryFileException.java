package com._1c.ring.framework.registry;

import java.nio.file.Path;

public class CantWriteInstanceRegistryFileException extends InstanceRegistryStoreException {

	private final Path file;

	public CantWriteInstanceRegistryFileException(String message, Path file) {
		super(message);
		this.file = file;
	}

	public Path getFile() {
		return file;
	}
}
