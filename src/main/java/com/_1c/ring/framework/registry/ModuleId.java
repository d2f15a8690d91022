/*
 * Immutable value identifying a module by name, version, architecture and the registry type it
 * came from. Two ids are equal only when all four match, so the same module listed in two
 * registries yields two distinct ids; the hash uses the same four fields.
 */
package com._1c.ring.framework.registry;

import com._1c.chassis.gears.env.Architecture;

import java.util.Objects;

/**
 * Identifies a module registered in a command registry.
 */
public final class ModuleId {

	private final String name;
	private final Version version;
	private final Architecture architecture;
	private final CommandRegistryType registryType;

	public ModuleId(String name, Version version, Architecture architecture, CommandRegistryType registryType) {
		this.name = name;
		this.version = version;
		this.architecture = architecture;
		this.registryType = registryType;
	}

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}

	public Architecture getArchitecture() {
		return architecture;
	}

	public CommandRegistryType getRegistryType() {
		return registryType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ModuleId)) {
			return false;
		}
		final ModuleId other = (ModuleId)obj;
		// Versions compare numerically, so "1.01" and "1.1" count as the same version here.
		return name.equals(other.name) && version.equals(other.version) && architecture == other.architecture
				&& registryType == other.registryType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, version, architecture, registryType);
	}

	@Override
	public String toString() {
		// The registry type is left out, so ids from different registries can print identically.
		return name + "@" + version + ":" + architecture.getName();
	}
}
