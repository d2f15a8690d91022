/*
 * A fixed IEnvironment for tests: it reports the given OS and answers variable lookups from a map
 * built from name, value pairs. Any name that was not given gives null.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.util.HashMap;
import java.util.Map;

/** Environment of a given OS with the given variables, as name, value pairs. */
final class TestEnvironment implements IEnvironment {

	private final OsType os;
	private final Map<String, String> variables = new HashMap<>();

	TestEnvironment(OsType os, String... namesAndValues) {
		this.os = os;
		// Steps by two over name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			variables.put(namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	@Override
	public OsType getOsType() {
		return os;
	}

	@Override
	public String getEnv(String name) {
		return variables.get(name);
	}
}
