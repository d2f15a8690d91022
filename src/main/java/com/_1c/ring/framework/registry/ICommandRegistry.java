package com._1c.ring.framework.registry;

import com.e1c.annotations.Nonnull;

import java.net.URI;
import java.util.Set;

/**
 * Registry of modules: which module, at which version and architecture, lives in which file.
 */
public interface ICommandRegistry {

	@Nonnull
	ModuleId findModule(ModuleQuery query);

	@Nonnull
	Set<ModuleId> getModules();

	@Nonnull
	URI getModuleSource(ModuleId moduleId);

	void update(ModuleId moduleId, URI moduleSource);

	void remove(ModuleId moduleId);

	void write() throws CommandRegistryStoreException;
}
