/*
 * Holds the identifier of a loaded module, fixed when the context is constructed.
 */
package com._1c.ring.framework.context;

import com._1c.ring.framework.registry.ModuleId;

/**
 * Context of a loaded module.
 */
public class ModuleContext {

	private final ModuleId moduleId;

	public ModuleContext(ModuleId moduleId) {
		this.moduleId = moduleId;
	}

	public ModuleId getModuleId() {
		return moduleId;
	}
}
