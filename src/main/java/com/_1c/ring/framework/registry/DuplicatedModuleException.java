package com._1c.ring.framework.registry;

public class DuplicatedModuleException extends CommandRegistryFormatException {

	private final ModuleId moduleId;

	public DuplicatedModuleException(String message, ModuleId moduleId) {
		super(message);
		this.moduleId = moduleId;
	}

	public ModuleId getModuleId() {
		return moduleId;
	}
}
