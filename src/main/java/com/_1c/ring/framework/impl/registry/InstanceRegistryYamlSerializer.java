/*
 * Converts between YAML text and Instance objects. read parses the stream into a map from instance
 * name to attribute map and keeps only entries with a non-empty component, warning about the rest.
 * write emits a timestamped comment header and then the same map shape through YamlDumper. Both
 * leave the caller's stream open, and their messages come from a localizable interface.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.ring.framework.registry.Instance;
import com._1c.ring.framework.registry.InstanceRegistryReadException;
import com._1c.ring.framework.registry.InstanceRegistryStoreException;
import com.e1c.annotations.WillNotClose;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes <code>server-instances.cfg</code>: a map from each instance's name to its attributes.
 */
@NotThreadSafe
public class InstanceRegistryYamlSerializer {

	private final static String COMPONENT = "component";

	private final Logger logger;

	public InstanceRegistryYamlSerializer(Logger logger) {
		this.logger = logger;
	}

	public Set<Instance> read(@WillNotClose InputStream input) throws InstanceRegistryReadException {
		Preconditions.checkArgument(input != null, "input must not be null");

		final Set<Instance> instances = new HashSet<>();
		try {
			// SafeConstructor restricts loading to standard YAML types; an empty document loads as
			// null, so read then returns an empty set.
			final Object rawData = new Yaml(new SafeConstructor()).load(input);
			if (rawData != null) {
				//noinspection unchecked
				for (Map.Entry<String, Map<String, String>> e : ((Map<String, Map<String, String>>)rawData).entrySet()) {
					final String name = e.getKey();
					final Map<String, String> attrs = e.getValue();
					// An entry written as just "srv:" has a null attribute map and is treated as
					// having no component.
					final String component = attrs == null ? null : attrs.get(COMPONENT);
					// A missing or empty component is only warned about and skipped, so one bad
					// entry does not fail the whole file.
					if (Strings.isNullOrEmpty(component)) {
						logger.warn(IMessagesList.Messages.invalidInstanceDef(name));
					} else {
						// Instance lower-cases the name, so a key "SRV" is stored as "srv".
						instances.add(new Instance(name, component));
					}
				}
			}
		} catch (ClassCastException | YAMLException ex) {
			// A non-map top level, or a key or component that is not a string, fails with
			// ClassCastException while iterating; the details go to the debug log only, and the
			// caller sees a generic format error.
			logger.debug(ex.getMessage(), ex);
			throw new InstanceRegistryReadException(IMessagesList.Messages.invalidRegistryFormat());
		}

		return instances;
	}

	public void write(Collection<Instance> instances, @WillNotClose OutputStream out) {
		Preconditions.checkArgument(out != null, "output stream must not be null");

		// The writer is never closed, so the caller keeps ownership of the underlying stream.
		final Writer pw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		try {
			pw.write("# server-instances.cfg generated at: " + new Date());
			pw.write(System.lineSeparator());
			pw.write(System.lineSeparator());
			// With no instances the file holds only the header comment, which read loads back as
			// an empty set.
			if (!instances.isEmpty()) {
				final Map<String, Map<String, String>> data = new LinkedHashMap<>();
				// LinkedHashMap keeps the collection's iteration order, and a name that appears
				// twice keeps only the later instance.
				instances.forEach(i -> data.put(i.getName(), ImmutableMap.of(COMPONENT, i.getComponent())));
				YamlDumper.writeYaml(data, pw);
			}
			// Required because the writer buffers, and without a close nothing else would push the
			// bytes to the stream.
			pw.flush();
		} catch (IOException | YAMLException ex) {
			logger.debug(ex.getMessage(), ex);
			// Rethrown as an unchecked store exception, so write declares no checked exception.
			throw new InstanceRegistryStoreException(IMessagesList.Messages.unexpectedException(ex.getMessage()));
		}
	}

	/**
	 * Message texts use {0} placeholders filled from the method arguments.
	 */
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Invalid instance registry file format.")
		String invalidRegistryFormat();

		@DefaultString("Invalid instance registry entry for instance \"{0}\": no component.")
		String invalidInstanceDef(String name);

		@DefaultString("Instance \"{0}\" already exists.")
		String instanceAlreadyExist(String name);

		@DefaultString("Instance \"{0}\" does not exist.")
		String instanceMustExist(String name);

		@DefaultString("Unexpected exception: {0}")
		String unexpectedException(String message);
	}
}
