package com._1c.ring.framework.impl.registry;

import com._1c.ring.framework.context.ModuleContext;
import com._1c.ring.framework.definition.IModule;
import com._1c.ring.framework.registry.ModuleInstantiationException;
import com.e1c.annotations.Nonnull;

import java.io.Closeable;

/**
 * A loaded module: its entry class instance and context. Closing it releases the module's class loader.
 */
public interface IModuleInstance extends Closeable {

	IModule getModule() throws ModuleInstantiationException;

	@Nonnull
	ModuleContext getModuleContext();
}
