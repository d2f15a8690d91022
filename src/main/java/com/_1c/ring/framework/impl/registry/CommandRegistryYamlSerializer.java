package com._1c.ring.framework.impl.registry;

import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.env.UnsupportedOsException;
import com._1c.ring.framework.registry.CommandRegistryException;
import com._1c.ring.framework.registry.CommandRegistryFormatException;
import com._1c.ring.framework.registry.CommandRegistryStoreException;
import com._1c.ring.framework.registry.CommandRegistryType;
import com._1c.ring.framework.registry.DuplicatedModuleException;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.Version;
import com._1c.ring.framework.registry.VersionFormatException;
import com.e1c.annotations.WillNotClose;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes a registry file as a YAML map. Each module name maps to a list of entries, each
 * with "version", "arch" and "file" keys.
 */
@NotThreadSafe
public class CommandRegistryYamlSerializer {

	private final static String ARCH = "arch";
	private final static String FILE = "file";
	private final static String VERSION = "version";

	private final Logger logger;

	public CommandRegistryYamlSerializer() {
		//noinspection LoggerInitializedWithForeignClass
		this.logger = LoggerFactory.getLogger(getClass());
	}

	public CommandRegistryYamlSerializer(Logger logger) {
		this.logger = logger;
	}

	public Map<ModuleId, URI> read(CommandRegistryType registryType, @WillNotClose InputStream input) throws CommandRegistryException  {
		Preconditions.checkArgument(input != null, "input must not be null");

		Map<ModuleId, URI> modules;
		try {
			// SafeConstructor builds only standard YAML types, so the document cannot create
			// arbitrary Java objects.
			final Yaml yaml = new Yaml(new SafeConstructor());
			final Object rawData = yaml.load(input);

			// An empty or comment-only document loads as null and gives an empty registry.
			if (rawData != null) {
				//noinspection unchecked
				final Map<String, List<Map<String, String>>> data = (Map<String, List<Map<String, String>>>)rawData;
				modules = parseConfiguration(data, registryType);
			} else {
				modules = Collections.emptyMap();
			}
		} catch (ClassCastException | YAMLException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CommandRegistryFormatException(IMessagesList.Messages.invalidRegistryFormat());
		}

		return modules;
	}

	/**
	 * Malformed names, entries or attributes are logged and skipped. Only a duplicate module
	 * aborts the read.
	 */
	private Map<ModuleId, URI> parseConfiguration(Map<String, List<Map<String, String>>> data, CommandRegistryType registryType) {
		final Map<ModuleId, URI> modules = new HashMap<>();

		for (Map.Entry<String, List<Map<String, String>>> e : data.entrySet()) {
			final String moduleName = parseModuleName(e.getKey());
			if (moduleName == null) {
				// Invalid module name
				continue;
			}

			final List<Map<String, String>> moduleDefs = e.getValue();
			if (moduleDefs == null) {
				// Invalid module defs
				logger.warn(IMessagesList.Messages.invalidModuleDef(moduleName));
				continue;
			}

			for (Map<String, String> attrs : moduleDefs) {
				if (attrs == null) {
					// Invalid module def
					logger.warn(IMessagesList.Messages.invalidModuleDef(moduleName));
					continue;
				}

				final Version version = parseVersion(moduleName, attrs);
				final Architecture architecture = parseArchitecture(moduleName, attrs);
				final URI file = parseFile(moduleName, attrs);

				if (version != null && architecture != null && file != null) {
					final ModuleId moduleId = new ModuleId(moduleName, version, architecture, registryType);
					// Names are lowercased before this point, so keys "Foo" and "foo" with the
					// same version and architecture collide here.
					if (modules.put(moduleId, file) != null) {
						throw new DuplicatedModuleException(IMessagesList.Messages.duplicateModule(moduleId), moduleId);
					}
				}
			}
		}

		return modules;
	}

	private String parseModuleName(final String n) {
		// Example: " My-Cmd " becomes "my-cmd". A name must start with a-z and contain only a-z,
		// 0-9, '-' or '_', so "1cmd" is rejected.
		String name = n.trim().toLowerCase();

		if (name.isEmpty()) {
			return null;
		}

		final CharMatcher startsWith = CharMatcher.inRange('a', 'z');
		final CharMatcher accepted = startsWith.or(CharMatcher.inRange('0','9')).or(CharMatcher.anyOf("-_"));

		if (startsWith.indexIn(name) == 0 && accepted.matchesAllOf(name)) {
			return name;
		} else {
			logger.warn(IMessagesList.Messages.invalidModuleName(name));
			return null;
		}
	}

	private Version parseVersion(String moduleName, Map<String, String> attrs) {
		final String versionString = attrs.get(VERSION);
		try {
			return Version.valueOf(versionString);
		} catch (VersionFormatException ex) {
			logger.debug(ex.getMessage());
			logger.warn(IMessagesList.Messages.invalidVersion(moduleName, versionString));
			return null;
		}
	}

	private Architecture parseArchitecture(String moduleName, Map<String, String> attrs) {
		final String archString = attrs.get(ARCH);
		if (!Strings.isNullOrEmpty(archString)) {
			final Architecture architecture = Architecture.findByName(archString);
			if (architecture != null) {
				return architecture;
			}
		}
		logger.warn(IMessagesList.Messages.invalidArch(moduleName, archString));
		return null;
	}

	private URI parseFile(String moduleName, Map<String, String> attrs) {
		final String file = attrs.get(FILE);
		if (Strings.isNullOrEmpty(file)) {
			logger.warn(IMessagesList.Messages.invalidLocation(moduleName, file));
			return null;
		} else {
			// A relative path resolves against the current directory. The privileged block runs
			// with this code's own permissions under a security manager.
			return AccessController.doPrivileged((PrivilegedAction<URI>) () -> Paths.get(file).toUri());
		}
	}

	public void write(Map<ModuleId, URI> modules, @WillNotClose OutputStream out) {
		Preconditions.checkArgument(out != null, "output stream must not be null");

		final Writer pw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		try {
			writeHeader(pw);
			// An empty map writes only the header. read turns that back into an empty map.
			if (!modules.isEmpty()) {
				YamlDumper.writeYaml(generateData(modules), pw);
			}
			// Flushes the writer's buffer into the stream without closing the caller's stream.
			pw.flush();
		} catch (IOException | YAMLException | UnsupportedOsException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CommandRegistryStoreException(IMessagesList.Messages.unexpectedException(ex.getMessage()));
		}
	}

	private void writeHeader(Writer pw) throws IOException {
		// The timestamp makes each write's output differ, even for the same modules.
		pw.write("# ring-commands.cfg generated at: " + new Date());
		pw.write(System.lineSeparator());
		pw.write(System.lineSeparator());
	}

	private Object generateData(Map<ModuleId, URI> modules) {
		final Map<String, List<Map<String, String>>> data = new HashMap<>();

		for (Map.Entry<ModuleId, URI> reg : modules.entrySet()) {
			final ModuleId moduleId = reg.getKey();
			final URI source = reg.getValue();

			// Groups the entries by module name, matching the layout read expects.
			final List<Map<String, String>> regsForModule = data.computeIfAbsent(moduleId.getName(), x -> new ArrayList<>(2));

			regsForModule.add(ImmutableMap.of(
					FILE, localPathPrivileged(source),
					ARCH, moduleId.getArchitecture().getName(),
					VERSION, moduleId.getVersion().toString()
			));
		}

		return data;
	}

	private String localPathPrivileged(URI uri) {
		// new File(URI) accepts only an absolute, hierarchical file: URI.
		return AccessController.doPrivileged((PrivilegedAction<String>) () -> new File(uri).getAbsolutePath());
	}

	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Invalid command registry file format.")
		String invalidRegistryFormat();

		@DefaultString("Invalid module name: \"{0}\".")
		String invalidModuleName(String name);

		@DefaultString("Invalid or empty version for module \"{0}\": {1}.")
		String invalidVersion(String moduleName, String versionString);

		@DefaultString("Invalid or empty architecture for module \"{0}\": \"{1}\".")
		String invalidArch(String moduleName, String archString);

		@DefaultString("Invalid or empty file location for module \"{0}\": {1}.")
		String invalidLocation(String moduleName, String file);

		@DefaultString("The command registry contains multiple entries for module \"{0}\".")
		String duplicateModule(ModuleId moduleId);

		@DefaultString("Invalid command registry entry for module \"{0}\".")
		String invalidModuleDef(String moduleName);

		@DefaultString("Unexpected exception: {0}")
		String unexpectedException(String message);
	}
}
