/*
 * Tests the file-backed command registry and its YAML serializer against two temporary files, a
 * central one and a user one, written afresh before each test. Each registry test opens a new
 * registry over both files through PlatformFileCommandRegistry.create with a Linux test
 * environment, then checks listing, lookup, module sources, writing back and the lookup errors.
 * The serializer tests feed YAML from a string and read every entry as belonging to the central
 * registry.
 */
package com._1c.ring.framework.impl.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.env.OsType;
import com._1c.ring.framework.registry.CommandRegistryFormatException;
import com._1c.ring.framework.registry.CommandRegistryType;
import com._1c.ring.framework.registry.DuplicatedModuleException;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.ModuleArchitectureNotRegisteredException;
import com._1c.ring.framework.registry.ModuleArchitectureRequiredException;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleNotRegisteredException;
import com._1c.ring.framework.registry.ModuleQuery;
import com._1c.ring.framework.registry.ModuleRegistryRequiredException;
import com._1c.ring.framework.registry.ModuleVersionNotRegisteredException;
import com._1c.ring.framework.registry.ModuleVersionRequiredException;
import com._1c.ring.framework.registry.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandRegistryTest {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommandRegistryTest.class);

	/**
	 * JUnit gives each test a new temporary folder and deletes it afterwards, so one test's writes
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path central;
	private Path user;

	@Before
	public void writeFiles() throws IOException {
		// edt has four entries: 2021.3.5 at two architectures, plus 2021.10.1 and 2021.9.1 listed
		// out of version order, which the error message test relies on.
		central = write("central.cfg", "edt:\n"
				+ "    - {version: 2021.3.5, arch: x86_64, file: /opt/edt-3.jar}\n"
				+ "    - {version: 2021.3.5, arch: x86, file: /opt/edt-3-32.jar}\n"
				+ "    - {version: 2021.10.1, arch: x86_64, file: /opt/edt-10.jar}\n"
				+ "    - {version: 2021.9.1, arch: x86_64, file: /opt/edt-9.jar}\n"
				+ "ras:\n"
				+ "    - {version: 1.0.0, arch: x86_64, file: /opt/ras.jar}\n");
		// The version carries build metadata after "+", which must survive reading and lookup.
		user = write("user.cfg", "ring:\n    - {version: 0.11.10+12, arch: x86_64, file: /home/u/ring.jar}\n");
	}

	private Path write(String name, String text) throws IOException {
		return Files.write(tmp.getRoot().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads both files anew on each call, so opening again after write() shows what was actually
	 * stored.
	 */
	private ICommandRegistry open() {
		return PlatformFileCommandRegistry.create(new TestEnvironment(OsType.LINUX), LOGGER, central, user);
	}

	private static ModuleId id(String name, String version, Architecture arch, CommandRegistryType type) {
		return new ModuleId(name, Version.valueOf(version), arch, type);
	}

	/**
	 * Every entry read this way is tagged CENTRAL, which is why the expected ids in the serializer
	 * tests use CENTRAL.
	 */
	private static Map<ModuleId, URI> read(String text) {
		return new CommandRegistryYamlSerializer(LOGGER).read(CommandRegistryType.CENTRAL,
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void opensFromExplicitFilesWithModulesOfBoth() {
		final ICommandRegistry registry = open();

		// Four edt entries plus one ras from central and one ring from user give 6.
		assertEquals(6, registry.getModules().size());
		assertTrue(registry.getModules().contains(id("ring", "0.11.10+12", Architecture.X86_64, CommandRegistryType.USER)));
		assertTrue(registry.getModules().contains(id("ras", "1.0.0", Architecture.X86_64, CommandRegistryType.CENTRAL)));
	}

	@Test
	public void findsModuleByNameAloneOrByVersionAndArchitecture() {
		final ICommandRegistry registry = open();

		// A name alone is enough when that name has exactly one version, architecture and
		// registry.
		assertEquals(id("ring", "0.11.10+12", Architecture.X86_64, CommandRegistryType.USER),
				registry.findModule(new ModuleQuery("ring", null, null, null)));
		// "EDT" still finds the entry stored as edt, so the test expects name lookup to ignore
		// case.
		assertEquals(id("edt", "2021.3.5", Architecture.X86, CommandRegistryType.CENTRAL),
				registry.findModule(new ModuleQuery("EDT", Version.valueOf("2021.3.5"), Architecture.X86, null)));
	}

	@Test
	public void givesModuleSource() {
		// The file path from the entry comes back as a file URI.
		assertEquals(Paths.get("/opt/edt-3-32.jar").toUri(),
				open().getModuleSource(id("edt", "2021.3.5", Architecture.X86, CommandRegistryType.CENTRAL)));
	}

	@Test
	public void writesOnlyTheChangedRegistry() throws IOException {
		// The user file's bytes are kept so the test can show that write() leaves it untouched
		// when only central entries changed.
		final byte[] userBefore = Files.readAllBytes(user);
		final ICommandRegistry registry = open();
		final ModuleId added = id("ras", "2.0.0", Architecture.X86, CommandRegistryType.CENTRAL);
		registry.update(added, Paths.get("/opt/ras-2.jar").toUri());
		registry.remove(id("ras", "1.0.0", Architecture.X86_64, CommandRegistryType.CENTRAL));
		registry.write();

		final ICommandRegistry reopened = open();
		assertEquals(Paths.get("/opt/ras-2.jar").toUri(), reopened.getModuleSource(added));
		// After the swap, ras has only 2.0.0 on x86, so a query by name alone is no longer
		// ambiguous.
		assertEquals(added, reopened.findModule(new ModuleQuery("ras", null, null, null)));
		// One entry added and one removed leave 6 - 1 + 1 = 6.
		assertEquals(6, reopened.getModules().size());
		assertEquals(new String(userBefore, StandardCharsets.UTF_8),
				new String(Files.readAllBytes(user), StandardCharsets.UTF_8));
	}

	@Test
	public void serializerReadsBackWhatItWrites() {
		final Map<ModuleId, URI> modules = new HashMap<>();
		modules.put(id("edt", "1.0", Architecture.X86_64, CommandRegistryType.CENTRAL), Paths.get("/opt/edt.jar").toUri());
		// A path with a space and a version with build metadata must come back unchanged from the
		// round trip.
		modules.put(id("edt", "2.0.1+3", Architecture.X86, CommandRegistryType.CENTRAL), Paths.get("/opt/edt 2.jar").toUri());
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CommandRegistryYamlSerializer(LOGGER).write(modules, out);

		assertEquals(modules, read(out.toString()));
	}

	@Test
	public void findModuleErrors() {
		final ICommandRegistry registry = open();

		// ring exists only in the user registry, so restricting the query to CENTRAL finds
		// nothing.
		assertThrows(ModuleNotRegisteredException.class, () -> registry.findModule(new ModuleQuery("ring", null, null,
				CommandRegistryType.CENTRAL)));
		// The versions are listed by version order, 2021.9.1 before 2021.10.1, not in file order
		// and not in string order, where "2021.10.1" would sort before "2021.3.5".
		assertEquals("Specify version for module \"edt\". Available versions: 2021.3.5, 2021.9.1, 2021.10.1.",
				assertThrows(ModuleVersionRequiredException.class,
						() -> registry.findModule(new ModuleQuery("edt", null, null, null))).getMessage());
		assertThrows(ModuleVersionNotRegisteredException.class,
				() -> registry.findModule(new ModuleQuery("edt", Version.valueOf("9.9.9"), null, null)));
		// 2021.3.5 exists at both x86 and x86_64, so the architecture must be given.
		assertThrows(ModuleArchitectureRequiredException.class,
				() -> registry.findModule(new ModuleQuery("edt", Version.valueOf("2021.3.5"), null, null)));
		// 2021.9.1 is registered only for x86_64.
		assertThrows(ModuleArchitectureNotRegisteredException.class,
				() -> registry.findModule(new ModuleQuery("edt", Version.valueOf("2021.9.1"), Architecture.X86, null)));

		// Adding ras to the user registry puts it in both registries, so a query that names no
		// registry type becomes ambiguous.
		registry.update(id("ras", "1.0.0", Architecture.X86_64, CommandRegistryType.USER), Paths.get("/u/ras.jar").toUri());
		assertThrows(ModuleRegistryRequiredException.class, () -> registry.findModule(new ModuleQuery("ras", null, null, null)));
	}

	@Test
	public void readingSkipsInvalidEntriesAndRejectsBadFiles() {
		// Only the first edt entry is valid: the others have an unreadable version, an
		// architecture outside the known ones, and no file. The key "1bad" is rejected as a module
		// name, so its entry is dropped too.
		final Map<ModuleId, URI> modules = read("edt:\n"
				+ "    - {version: 1.0.0, arch: x86, file: /opt/edt.jar}\n"
				+ "    - {version: bad, arch: x86_64, file: /opt/edt.jar}\n"
				+ "    - {version: 2.0.0, arch: arm, file: /opt/edt.jar}\n"
				+ "    - {version: 3.0.0, arch: x86}\n"
				+ "1bad:\n"
				+ "    - {version: 1.0.0, arch: x86, file: /opt/bad.jar}\n");
		assertEquals(1, modules.size());
		assertTrue(modules.containsKey(id("edt", "1.0.0", Architecture.X86, CommandRegistryType.CENTRAL)));

		// Two entries with the same version and architecture throw rather than one replacing the
		// other.
		assertThrows(DuplicatedModuleException.class, () -> read("edt:\n"
				+ "    - {version: 1.0.0, arch: x86, file: /a.jar}\n"
				+ "    - {version: 1.0.0, arch: x86, file: /b.jar}\n"));
		// Text that is not a YAML mapping is a format error, while empty input just gives no
		// modules.
		assertThrows(CommandRegistryFormatException.class, () -> read("just some text"));
		assertTrue(read("").isEmpty());
	}
}
