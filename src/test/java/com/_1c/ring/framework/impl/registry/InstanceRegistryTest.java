/*
 * Tests the file-backed server instance registry and the in-memory SimpleInstanceRegistry. Files
 * are written into a temporary folder, and the file registry is opened either from an explicit
 * path or from the path held in the PlatformFileInstanceRegistry.ENV variable of a test
 * environment. Names are expected to match regardless of case, since Instance lower-cases them.
 * The tests cover add, find, remove and write followed by a reopen, the error cases, and reading a
 * file that has a bad entry or is not a mapping.
 */
package com._1c.ring.framework.impl.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com._1c.chassis.gears.env.OsType;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.Instance;
import com._1c.ring.framework.registry.InstanceAlreadyExistsException;
import com._1c.ring.framework.registry.InstanceNotExistException;
import com._1c.ring.framework.registry.InstanceRegistryReadException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceRegistryTest {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceRegistryTest.class);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path write(String text) throws IOException {
		return Files.write(tmp.getRoot().toPath().resolve("server-instances.cfg"), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void opensFromExplicitFileAndFromVariable() throws IOException {
		// The key is "Main" in the file but is found as "main".
		final Path file = write("Main:\n    component: 1c-cs\n");

		assertEquals("1c-cs", PlatformFileInstanceRegistry.create(new TestEnvironment(OsType.LINUX), LOGGER, file)
				.findByName("main").getComponent());
		// No explicit path is passed here, so the variable alone decides which file is read.
		assertEquals("1c-cs", PlatformFileInstanceRegistry.create(new TestEnvironment(OsType.LINUX,
				PlatformFileInstanceRegistry.ENV, file.toString()), LOGGER).findByName("main").getComponent());
	}

	@Test
	public void addsFindsRemovesAndWritesInstances() {
		// The "new" folder does not exist yet: the registry starts empty, and the test expects
		// write() to create the file so that a reopen can read it back.
		final Path file = tmp.getRoot().toPath().resolve("new/server-instances.cfg");
		final IInstanceRegistry registry = PlatformFileInstanceRegistry.create(new TestEnvironment(OsType.LINUX), LOGGER, file);
		registry.add(new Instance("Main", "1c-cs"));
		registry.add(new Instance("aux", "ras"));
		registry.add(new Instance("other", "ras"));

		// "MAIN" finds the instance added as "Main".
		assertEquals("1c-cs", registry.findByName("MAIN").getComponent());
		// findByType matches on the component, and two instances have ras.
		assertEquals(2, registry.findByType("ras").size());
		assertEquals(3, registry.findAll().size());
		// Removing by "AUX" removes the instance added as "aux", leaving 2.
		registry.remove("AUX");
		registry.write();

		final IInstanceRegistry reopened = PlatformFileInstanceRegistry.create(new TestEnvironment(OsType.LINUX), LOGGER, file);
		assertEquals(2, reopened.findAll().size());
		assertEquals("ras", reopened.findByName("other").getComponent());
		assertNull(reopened.findByName("aux"));
	}

	@Test
	public void instanceErrors() {
		// This registry has no file behind it, so write() is unsupported.
		final SimpleInstanceRegistry registry = new SimpleInstanceRegistry(Collections.singleton(new Instance("main", "1c-cs")));

		// "Main" clashes with the existing "main" because Instance lower-cases names.
		assertThrows(InstanceAlreadyExistsException.class, () -> registry.add(new Instance("Main", "ras")));
		assertThrows(InstanceNotExistException.class, () -> registry.remove("missing"));
		assertThrows(UnsupportedOperationException.class, registry::write);
	}

	@Test
	public void readingSkipsEntriesWithoutComponentAndRejectsBadFiles() throws IOException {
		// "broken" has no component, so it is skipped and only main is kept.
		final Path file = write("main:\n    component: 1c-cs\nbroken: {}\n");
		assertEquals(1, PlatformFileInstanceRegistry.create(new TestEnvironment(OsType.LINUX), LOGGER, file).findAll().size());

		// A YAML list instead of a mapping makes create itself throw.
		write("- main\n- aux\n");
		assertThrows(InstanceRegistryReadException.class,
				() -> PlatformFileInstanceRegistry.create(new TestEnvironment(OsType.LINUX), LOGGER, file));
	}
}
