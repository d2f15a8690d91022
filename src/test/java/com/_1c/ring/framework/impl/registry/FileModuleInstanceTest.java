/*
 * Tests FileModuleInstance with module classes nested in the test and a class loader that has no
 * URLs. getModule must create the entry class once and return that same object on later calls.
 * After close, getModule must throw IllegalStateException. A class that cannot be instantiated
 * must surface as ModuleInstantiationException.
 */
package com._1c.ring.framework.impl.registry;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com._1c.chassis.gears.env.Architecture;
import com._1c.ring.framework.context.ModuleContext;
import com._1c.ring.framework.definition.IModule;
import com._1c.ring.framework.registry.CommandRegistryType;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleInstantiationException;
import com._1c.ring.framework.registry.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class FileModuleInstanceTest {

	/**
	 * Public and static with an implicit public no-argument constructor, so it can be created
	 * reflectively.
	 */
	public static class Module implements IModule {
	}

	/**
	 * Abstract, so creating it fails and getModule must report ModuleInstantiationException.
	 */
	public abstract static class AbstractModule implements IModule {
	}

	private static FileModuleInstance instance(Class<? extends IModule> moduleClass) {
		final ModuleContext context = new ModuleContext(
				new ModuleId("edt", Version.valueOf("1.0.0"), Architecture.X86_64, CommandRegistryType.USER));
		// The module class is passed in directly rather than loaded through this empty loader.
		return new FileModuleInstance(context, new File("edt.jar"), new URLClassLoader(new URL[0]), moduleClass);
	}

	@Test
	public void instantiatesModuleOnceAndGivesNoneAfterClose() throws IOException {
		final FileModuleInstance instance = instance(Module.class);

		assertSame(instance.getModule(), instance.getModule());
		instance.close();
		assertThrows(IllegalStateException.class, instance::getModule);
	}

	@Test
	public void classThatCannotBeInstantiatedFails() {
		assertThrows(ModuleInstantiationException.class, instance(AbstractModule.class)::getModule);
	}
}
