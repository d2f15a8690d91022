/*
 * Pairs a module class loaded through a URLClassLoader with its module context and creates the
 * module object lazily. getModule builds the object on its first call through the no-argument
 * constructor and returns the same cached object afterwards. close closes the class loader once,
 * after which getModule fails its state check. None of the state is synchronized.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.ring.framework.context.ModuleContext;
import com._1c.ring.framework.definition.IModule;
import com._1c.ring.framework.registry.ModuleInstantiationException;
import com.e1c.annotations.Nonnull;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;

public class FileModuleInstance implements IModuleInstance {

	private final URLClassLoader loader;

	private final Class<? extends IModule> moduleClass;

	private final ModuleContext moduleContext;

	private boolean closed;

	private IModule instance;

	public FileModuleInstance(ModuleContext moduleContext, File moduleFile, URLClassLoader loader,
			Class<? extends IModule> moduleClass) {
		Preconditions.checkArgument(moduleContext != null, "moduleInfo must not be null");
		// moduleFile is checked for null but is not stored.
		Preconditions.checkArgument(moduleFile != null, "moduleFile must not be null");
		Preconditions.checkArgument(loader != null, "loader");
		Preconditions.checkArgument(moduleClass != null, "moduleClass");

		this.moduleContext = moduleContext;
		this.loader = loader;
		this.moduleClass = moduleClass;
	}

	@Override
	public IModule getModule() throws ModuleInstantiationException {
		Preconditions.checkState(!closed, "getModule() invoked after close()");

		if (instance != null) {
			return instance;
		}

		try {
			// Any Throwable from construction, errors included, is wrapped with the module name
			// and class; instance stays null after a failure, so the next call tries again.
			instance = moduleClass.newInstance();
		} catch (Throwable ex) {
			throw new ModuleInstantiationException(ex, moduleContext.getModuleId().getName(), moduleClass);
		}

		return instance;
	}

	@Override
	@Nonnull
	public ModuleContext getModuleContext() {
		return moduleContext;
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}

		// closed is set only after loader.close() returns, so if closing throws IOException, a
		// later close() tries again.
		loader.close();

		closed = true;
	}

}
