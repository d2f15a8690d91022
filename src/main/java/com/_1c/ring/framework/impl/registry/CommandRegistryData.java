/*
 * Holds one in-memory map from module IDs to source URIs, merged from a central and a user
 * registry, and tracks for each registry whether it changed since its flag was last cleared. The
 * constructor rejects any ID filed under the wrong registry and then merges both maps. findModule
 * narrows the IDs by case-insensitive name, optional registry type, version and architecture. It
 * infers a missing version or architecture only when exactly one value is present, and throws a
 * distinct exception for each kind of failure. update and remove change the map and set the flag
 * of the ID's registry, which resetUpdated clears and isUpdated reads.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.chassis.gears.env.Architecture;
import com._1c.ring.framework.registry.CommandRegistryType;
import com._1c.ring.framework.registry.ModuleArchitectureNotRegisteredException;
import com._1c.ring.framework.registry.ModuleArchitectureRequiredException;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleNotRegisteredException;
import com._1c.ring.framework.registry.ModuleQuery;
import com._1c.ring.framework.registry.ModuleRegistryRequiredException;
import com._1c.ring.framework.registry.ModuleVersionNotRegisteredException;
import com._1c.ring.framework.registry.ModuleVersionRequiredException;
import com._1c.ring.framework.registry.Version;
import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class CommandRegistryData {

	/**
	 * Modules from all registries.
	 */
	private Map<ModuleId, URI> modules;

	/**
	 * Dirty flags, set by markUpdated and cleared only by resetUpdated; the constructor leaves
	 * them false, so a freshly built instance reports no updates for either registry.
	 */
	private boolean centralRegistryUpdated;
	private boolean userRegistryUpdated;

	CommandRegistryData(Map<ModuleId, URI> centralModules, Map<ModuleId, URI> userModules) {
		if (centralModules == null) {
			throw new IllegalArgumentException("centralModules must not be null");
		}
		if (userModules == null) {
			throw new IllegalArgumentException("userModules must not be null");
		}

		// Each input map may hold only IDs of its own registry type; for example, one USER ID
		// among centralModules makes the constructor throw, naming every offending ID.
		ModuleId[] userModulesInCentral = centralModules.keySet().stream()
				.filter(id -> id.getRegistryType().equals(CommandRegistryType.USER))
				.toArray(ModuleId[]::new);
		if (userModulesInCentral.length > 0) {
			throw new IllegalArgumentException("Central registry modules must not contain user registry modules: " +
					Arrays.toString(userModulesInCentral));
		}

		ModuleId[] centralModulesInUser = userModules.keySet().stream()
				.filter(id -> id.getRegistryType().equals(CommandRegistryType.CENTRAL))
				.toArray(ModuleId[]::new);
		if (centralModulesInUser.length > 0) {
			throw new IllegalArgumentException("User registry modules must not contain central registry modules: " +
					Arrays.toString(centralModulesInUser));
		}

		// A new HashMap is built, so later update and remove calls change this copy and not the
		// caller's maps.
		modules = new HashMap<>(centralModules);
		modules.putAll(userModules);
	}

	/**
	 * Gets IDs of all modules in registry.
	 * @return IDs of all modules in registry.
	 */
	@Nonnull
	Set<ModuleId> getAllModuleIds() {
		// Returns a snapshot, so later update or remove calls do not show up in a set already
		// returned.
		return ImmutableSet.copyOf(modules.keySet());
	}

	@Nonnull
	Map<ModuleId, URI> getModules(CommandRegistryType registryType) {
		// Builds a new map on each call holding only entries of the given registry type; the
		// result is empty when that registry has none.
		return modules.entrySet().stream()
				.filter(entry -> entry.getKey().getRegistryType().equals(registryType))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}


	/**
	 * Finds module in the specified registry by module name.
	 * @param query module finding query
	 * @return module ID
	 * @throws ModuleVersionRequiredException if more then one version of the module is registered and given
	 * query does not contain version.
	 * @throws ModuleArchitectureRequiredException if more then one architecture is registered for module version,
	 * which matches query version, and given query does not contain architecture.
	 */
	@Nonnull
	ModuleId findModule(ModuleQuery query) {
		// Filter modules by name
		final Collection<ModuleId> all = modules.keySet();
		final String name = query.getName();
		// Names match ignoring case, and a query without a registry type searches both registries,
		// so the same name, version and architecture can match two IDs here, which the last step
		// reports.
		final List<ModuleId> byName = all.stream()
				.filter(id -> id.getName().equalsIgnoreCase(name))
				.filter(id -> query.getRegistryType() == null || id.getRegistryType().equals(query.getRegistryType()))
				.collect(Collectors.toList());
		if (byName.isEmpty()) {
			throw new ModuleNotRegisteredException(IMessagesList.Messages.moduleNotRegistered(name));
		}

		// Determine version to search for.
		Version version;
		if (query.getVersion() == null) {
			// Version not specified. Check that only single version is registered
			final Set<Version> distinctVersions = byName.stream().map(ModuleId::getVersion).collect(Collectors.toSet());
			// Example: with versions 1.0 and 2.0 registered and no version in the query, the set
			// has two elements, so the exception lists both, sorted in Version's natural order and
			// joined with ", ".
			if (distinctVersions.size() == 1) {
				version = distinctVersions.iterator().next();
			} else {
				// More that one version is registered
				final String versionsString = distinctVersions.stream().sorted().map(Objects::toString).collect(Collectors.joining(", "));
				throw new ModuleVersionRequiredException(IMessagesList.Messages.moduleVersionRequired(name, versionsString));
			}
		} else {
			// Version  specified
			version = query.getVersion();
		}

		// Filter modules by version
		final List<ModuleId> byNameVersion = byName.stream()
				.filter(id -> version.equals(id.getVersion()))
				.collect(Collectors.toList());
		// This can only be empty when the query gave a version, since an inferred version was
		// taken from byName itself.
		if (byNameVersion.isEmpty()) {
			throw new ModuleVersionNotRegisteredException(IMessagesList.Messages.moduleVersionNotRegistered(name, version));
		}

		// Determine architecture to search for.
		final Architecture arch;
		if (query.getArchitecture() == null) {
			// Architecture not specified. Check that only single architecture is registered
			final Set<Architecture> distinctArchs = byNameVersion.stream().map(ModuleId::getArchitecture).collect(Collectors.toSet());
			// Example: version 1.0 registered for two architectures and none in the query throws,
			// while a single registered architecture is taken as the answer.
			if (distinctArchs.size() == 1) {
				arch = distinctArchs.iterator().next();
			} else {
				throw new ModuleArchitectureRequiredException(IMessagesList.Messages.moduleArchRequired(name, version));
			}
		} else {
			// Architecture specified
			arch = query.getArchitecture();
		}

		// Filter modules by architecture
		final List<ModuleId> byNameVersionArch = byNameVersion.stream()
				.filter(id -> arch.equals(id.getArchitecture()))
				.collect(Collectors.toList());
		final int modulesFound = byNameVersionArch.size();

		// Zero matches happen only when the architecture came from the query; more than one match
		// means the same name, version and architecture exist in both registries and the query
		// named neither.
		if (modulesFound == 0) {
			throw new ModuleArchitectureNotRegisteredException(IMessagesList.Messages.moduleArchNotRegistered(name, version, arch));
		} else if (modulesFound == 1) {
			return byNameVersionArch.get(0);
		} else {
			throw new ModuleRegistryRequiredException(IMessagesList.Messages.moduleInBothRegistries(name, version, arch));
		}
	}

	/**
	 * Gets the source of the specified module.
	 */
	@Nonnull
	URI getModuleSource(ModuleId moduleId) {
		// Filter modules by name
		final Collection<ModuleId> all = modules.keySet();
		// Unlike findModule, every part comes from moduleId and the registry type is always
		// filtered on; since the name still matches ignoring case, the stored ID found here is
		// used for the final map lookup.
		final String name = moduleId.getName();
		final List<ModuleId> byName = all.stream()
				.filter(id -> id.getName().equalsIgnoreCase(name))
				.filter(id -> id.getRegistryType().equals(moduleId.getRegistryType()))
				.collect(Collectors.toList());
		if (byName.isEmpty()) {
			throw new ModuleNotRegisteredException(IMessagesList.Messages.moduleNotRegistered(name));
		}

		// Filter modules by version
		final Version version = moduleId.getVersion();
		final List<ModuleId> byNameVersion = byName.stream()
				.filter(id -> version.equals(id.getVersion()))
				.collect(Collectors.toList());
		if (byNameVersion.isEmpty()) {
			throw new ModuleVersionNotRegisteredException(IMessagesList.Messages.moduleVersionNotRegistered(name, version));
		}

		// Filter modules by architecture
		final Architecture arch = moduleId.getArchitecture();
		final List<ModuleId> byNameVersionArch = byNameVersion.stream()
				.filter(id -> arch.equals(id.getArchitecture()))
				.collect(Collectors.toList());
		// More than one match also falls into this branch and is reported as an architecture not
		// registered.
		if (byNameVersionArch.size() != 1) {
			throw new ModuleArchitectureNotRegisteredException(IMessagesList.Messages.moduleArchNotRegistered(name, version, arch));
		}

		final ModuleId id = byNameVersionArch.iterator().next();
		return modules.get(id);
	}

	void update(ModuleId moduleId, URI moduleSource) {
		Preconditions.checkArgument(moduleId != null, "moduleId must not be null");
		Preconditions.checkArgument(moduleSource != null, "moduleSource must not be null");

		// The previous source is read before put replaces it, so the flag is set only for a new ID
		// or a changed URI; registering the same URI again leaves the flags unchanged.
		final URI previousModuleSource = modules.get(moduleId);

		modules.put(moduleId, moduleSource);

		if (previousModuleSource == null || !previousModuleSource.equals(moduleSource)) {
			markUpdated(moduleId);
		}
	}

	void remove(ModuleId moduleId) {
		Preconditions.checkArgument(moduleId != null, "moduleId must not be null");

		// Removing an ID that is not present returns null and leaves the flags unchanged.
		URI old = modules.remove(moduleId);
		if (old != null) {
			markUpdated(moduleId);
		}
	}

	private void markUpdated(ModuleId moduleId) {
		// Any registry type other than CENTRAL counts as user, here and in resetUpdated and
		// isUpdated.
		if (moduleId.getRegistryType().equals(CommandRegistryType.CENTRAL)) {
			centralRegistryUpdated = true;
		} else {
			userRegistryUpdated = true;
		}
	}

	void resetUpdated(CommandRegistryType registryType) {
		if (registryType.equals(CommandRegistryType.CENTRAL)) {
			centralRegistryUpdated = false;
		} else {
			userRegistryUpdated = false;
		}
	}

	boolean isUpdated(CommandRegistryType registryType) {
		return registryType.equals(CommandRegistryType.CENTRAL) ? centralRegistryUpdated : userRegistryUpdated;
	}

	@Localizable
	interface IMessagesList {

		/**
		 * A single message instance is created by LocalizableFactory; in each default string, the
		 * placeholders {0}, {1} and {2} refer to the method arguments in order.
		 */
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Module \"{0}\" is not registered in the command registry.")
		String moduleNotRegistered(String moduleName);

		@DefaultString("Version {1} is not registered for module \"{0}\".")
		String moduleVersionNotRegistered(String moduleName, Version version);

		@DefaultString("Architecture \"{2}\" is not registered for module \"{0}\" with version {1}.")
		String moduleArchNotRegistered(String moduleName, Version version, Architecture arch);

		@DefaultString("Specify version for module \"{0}\". Available versions: {1}.")
		String moduleVersionRequired(String moduleName, String versions);

		@DefaultString("Architecture required for module \"{0}\" with version {1}.")
		String moduleArchRequired(String moduleName, Version version);

		@DefaultString("Module {0}@{1}:{2} registered in both user and central command registry.")
		String moduleInBothRegistries(String moduleName, Version version, Architecture arch);

	}

}
