package com._1c.ring.framework.registry;

import com._1c.chassis.gears.env.Architecture;
import com.e1c.annotations.Nullable;

/**
 * Query to find a module in a command registry: a name, and optionally its version, architecture and registry.
 */
public final class ModuleQuery {

	private final String name;
	private final Version version;
	private final Architecture architecture;
	private final CommandRegistryType registryType;

	public ModuleQuery(String name, @Nullable Version version, @Nullable Architecture architecture,
			@Nullable CommandRegistryType registryType) {
		this.name = name;
		this.version = version;
		this.architecture = architecture;
		this.registryType = registryType;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public Version getVersion() {
		return version;
	}

	@Nullable
	public Architecture getArchitecture() {
		return architecture;
	}

	@Nullable
	public CommandRegistryType getRegistryType() {
		return registryType;
	}
}
