/*
 * Instance registry backed by one machine-wide file that is read once at creation and held in
 * memory by SimpleInstanceRegistry. create resolves the path through LocationResolver (explicit
 * argument, then E1C_SERVER_INSTANCES, then the OS default directory with server-instances.cfg)
 * and parses it with InstanceRegistryYamlSerializer. Edits go through the inherited add and
 * remove, and write() rewrites the whole file from the inherited instances map. Resolver failures
 * become InstanceRegistryConfigNotFoundException and I/O failures InstanceRegistryReadException.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.time.StopWatch;
import com._1c.ring.framework.registry.CantWriteInstanceRegistryFileException;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.Instance;
import com._1c.ring.framework.registry.InstanceRegistryConfigNotFoundException;
import com._1c.ring.framework.registry.InstanceRegistryException;
import com._1c.ring.framework.registry.InstanceRegistryReadException;
import com._1c.ring.framework.registry.InstanceRegistryStoreException;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * One of {@link IInstanceRegistry} implementations. This implementation stores data in platform-specific location.
 * Data is read once. Platform-specific locations are:
 * <ul>
 *     <li>Linux: <code>/etc/1C/1CE/server-instances.cfg</code>.</li>
 *     <li>Windows: <code>%ProgramData%\1C\1CE\server-instances.cfg</code> (or
 *     <code>%ALLUSERSPROFILE%\Application Data\1C\1CE\server-instances.cfg</code>).</li>
 * </ul>
 */
@NotThreadSafe
public final class PlatformFileInstanceRegistry extends SimpleInstanceRegistry {
    public static final String ENV = "E1C_SERVER_INSTANCES";
    public static final String DEFAULT_FILE = "server-instances.cfg";

    /**
     * Stored exactly as resolved, not made absolute, so a relative explicit or environment path is
     * resolved against the working directory at each file access.
     */
    private final Path configFile;

    /**
     * Factory method. Should be used for instances creation.
     * @param environment system environment.
     * @param logger logger instance.
     * @return created instance. Never null.
     * @throws InstanceRegistryException exceptions for various reasons.
     */
    public static @Nonnull IInstanceRegistry create(IEnvironment environment, Logger logger)
            throws InstanceRegistryException {
        // A null explicit path lets resolution fall through to the environment variable and the OS
        // default.
        return create(environment, logger, null);
    }

    /**
     * Factory method with an explicit configuration file.
     * @param environment system environment.
     * @param logger logger instance.
     * @param explicitConfig explicit config file to read from.
     * @return created instance. Never null.
     * @throws InstanceRegistryException exceptions for various reasons.
     */
    public static @Nonnull IInstanceRegistry create(IEnvironment environment, Logger logger
            , @Nullable Path explicitConfig) throws InstanceRegistryException {
        final IInstanceRegistry registry;
        final StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        try {
            final LocationResolver resolver = new LocationResolver(environment, logger);
            // Only the system resolution is used; this registry has no per-user file.
            final Path config = resolver.resolveSystem(explicitConfig, ENV, DEFAULT_FILE);
            logger.debug("Instances registry configuration file: {}", config);
            InstanceRegistryYamlSerializer store = new InstanceRegistryYamlSerializer(logger);
            // A missing file yields an empty stream, so the registry starts with whatever the
            // serializer returns for empty input.
            try (@Nullable InputStream in = openConfig(logger, config)) {
                final Set<Instance> instances = store.read(in);
                // The parsed set goes to the superclass, which keys each instance by its name.
                registry = new PlatformFileInstanceRegistry(logger, config, instances);
            }

        } catch (LocationResolver.ResolverException ex) {
            // The resolver's localized message is passed on unchanged.
            throw new InstanceRegistryConfigNotFoundException(ex.getMessage());

        } catch (IOException ex) {
            // Covers read errors and errors while closing the stream; the cause is logged only at
            // debug level.
            logger.debug(ex.getMessage(), ex);
            throw new InstanceRegistryReadException(IMessagesList.Messages.cantReadInstanceRegistry(ex.getMessage()));

        } finally {
            sw.stop();
            logger.trace("time(PlatformFileInstanceRegistry#create() = {} ms.", sw.getElapsed());
        }

        return registry;
    }

    /**
     * Private; the superclass constructor rejects a null set or logger and fills the name-keyed
     * map.
     */
    private PlatformFileInstanceRegistry(Logger logger, Path configFile, Set<Instance> instances) {
        super(instances, logger);
        this.configFile = configFile;
    }

    @Override
    public void write() throws InstanceRegistryStoreException {
        try {
            final Path dir = configFile.getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }
            try (OutputStream out = Files.newOutputStream(configFile)) {
                final InstanceRegistryYamlSerializer store = new InstanceRegistryYamlSerializer(logger);
                store.write(instances.values(), out);
            }
        } catch (IOException ex) {
            logger.debug(ex.getMessage(), ex);
            String message = IMessagesList.Messages.cantWriteRegistry(configFile);
            // The exception carries the file path as well as the message, so callers can report
            // which file could not be written.
            throw new CantWriteInstanceRegistryFileException(message, configFile);
        }
    }

    private static InputStream openConfig(Logger logger, Path file) {
        try {
            // Same rule as for command files: a missing path or one that is not a regular file is
            // read as empty, and an open failure is reported as not found.
            if (!Files.isRegularFile(file) || !Files.exists(file)) {
                logger.debug("Instance registry file {} does not exist.", file);
                return new ByteArrayInputStream(new byte[0]);

            } else {
                return new FileInputStream(file.toFile());
            }

        } catch (FileNotFoundException ex) {
            logger.debug(ex.getMessage(), ex);
            throw new InstanceRegistryConfigNotFoundException(IMessagesList.Messages.instanceRegistryNotFound(file.toString()));
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Instance registry file {0} is not found.")
        String instanceRegistryNotFound(String path);

        @DefaultString("Cannot write instance registry to file {0}.")
        String cantWriteRegistry(Path file);

        @DefaultString("Cannot read component instance registry: {0}.")
        String cantReadInstanceRegistry(String message);
    }
}
