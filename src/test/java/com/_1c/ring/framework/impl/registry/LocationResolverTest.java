/*
 * Tests LocationResolver, which picks a configuration file path for the system scope or the user
 * scope. An explicit path always wins. Next comes the value of the named environment variable.
 * Last is a per-OS default folder with the file name appended. A TestEnvironment supplies the OS
 * and variables, so the real environment plays no part, except that the Linux and macOS user
 * defaults come from the JVM's user.home.
 */
package com._1c.ring.framework.impl.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com._1c.chassis.gears.env.OsType;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LocationResolverTest {

	private static LocationResolver resolver(OsType os, String... variables) {
		return new LocationResolver(new TestEnvironment(os, variables), LoggerFactory.getLogger(LocationResolverTest.class));
	}

	@Test
	public void explicitPathComesBeforeVariableBeforeDefault() {
		final Path explicit = Paths.get("/tmp/explicit.cfg");
		final LocationResolver withVariable = resolver(OsType.LINUX, "VAR", "/tmp/var.cfg");

		assertEquals(explicit, withVariable.resolveSystem(explicit, "VAR", "f.cfg"));
		assertEquals(explicit, withVariable.resolveUser(explicit, "VAR", "f.cfg"));
		assertEquals(Paths.get("/tmp/var.cfg"), withVariable.resolveSystem(null, "VAR", "f.cfg"));
		assertEquals(Paths.get("/tmp/var.cfg"), withVariable.resolveUser(null, "VAR", "f.cfg"));
		// An empty variable value counts as unset, so the Linux default /etc/1C/1CE is used.
		assertEquals(Paths.get("/etc/1C/1CE/f.cfg"), resolver(OsType.LINUX, "VAR", "").resolveSystem(null, "VAR", "f.cfg"));
	}

	@Test
	public void windowsDefaults() {
		// On Windows the system scope prefers ProgramData when both ProgramData and
		// ALLUSERSPROFILE are set.
		assertEquals(Paths.get("C:\\PD").resolve("1C\\1CE").resolve("f.cfg"),
				resolver(OsType.WINDOWS, "ProgramData", "C:\\PD", "ALLUSERSPROFILE", "C:\\AU").resolveSystem(null, null, "f.cfg"));
		// Without ProgramData, it falls back to ALLUSERSPROFILE plus "Application Data".
		assertEquals(Paths.get("C:\\AU").resolve("Application Data").resolve("1C\\1CE").resolve("f.cfg"),
				resolver(OsType.WINDOWS, "ALLUSERSPROFILE", "C:\\AU").resolveSystem(null, null, "f.cfg"));
		// The Windows user scope comes from LocalAppData.
		assertEquals(Paths.get("C:\\LAD").resolve("1C\\1CE").resolve("f.cfg"),
				resolver(OsType.WINDOWS, "LocalAppData", "C:\\LAD").resolveUser(null, null, "f.cfg"));

		// With none of those variables set there is no default, so resolving throws.
		assertThrows(LocationResolver.ResolverException.class,
				() -> resolver(OsType.WINDOWS).resolveSystem(null, null, "f.cfg"));
		// ProgramData serves only the system scope, so the user scope still fails without
		// LocalAppData.
		assertThrows(LocationResolver.ResolverException.class,
				() -> resolver(OsType.WINDOWS, "ProgramData", "C:\\PD").resolveUser(null, null, "f.cfg"));
	}

	@Test
	public void linuxAndMacDefaults() {
		final Path home = Paths.get(System.getProperty("user.home"));
		assertEquals(Paths.get("/etc/1C/1CE/f.cfg"), resolver(OsType.LINUX).resolveSystem(null, null, "f.cfg"));
		assertEquals(home.resolve(".1C/1CE/f.cfg"), resolver(OsType.LINUX).resolveUser(null, null, "f.cfg"));
		assertEquals(Paths.get("/Library/Application Support/1C/1CE/f.cfg"),
				resolver(OsType.MAC_OS).resolveSystem(null, null, "f.cfg"));
		assertEquals(home.resolve("Library/Application Support/1C/1CE/f.cfg"),
				resolver(OsType.MAC_OS).resolveUser(null, null, "f.cfg"));
	}
}
