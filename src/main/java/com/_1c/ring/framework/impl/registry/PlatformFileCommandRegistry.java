/*
 * Command registry that loads a machine-wide CENTRAL file and a per-user USER file into one
 * in-memory CommandRegistryData, serves lookups and edits from memory, and saves changed parts on
 * write(). create resolves both paths through LocationResolver: an explicit argument, then
 * E1C_RING_COMMANDS or E1C_RING_COMMANDS_USER, then the OS default directory with
 * ring-commands.cfg. It opens each file, or an empty stream if the file is absent, and parses both
 * with CommandRegistryYamlSerializer. Resolver failures become
 * CommandRegistryConfigNotFoundException and I/O failures CommandRegistryReadException. write()
 * stores a registry type only when the data reports it as updated.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.time.StopWatch;
import com._1c.ring.framework.registry.CommandRegistryConfigNotFoundException;
import com._1c.ring.framework.registry.CommandRegistryException;
import com._1c.ring.framework.registry.CommandRegistryReadException;
import com._1c.ring.framework.registry.CommandRegistryStoreException;
import com._1c.ring.framework.registry.CommandRegistryType;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleQuery;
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
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * One of {@link ICommandRegistry} implementations. This implementation stores data in platform-specific location.
 * Platform-specific locations are:
 * <ul>
 *     <li>Linux: <code>/etc/1C/1CE/ring-commands.cfg</code> for {@link CommandRegistryType#CENTRAL} modules.</li>
 *     <li>
 *         Linux: <code>~/.1C/1CE/ring-commands.cfg</code> for {@link CommandRegistryType#USER} modules, where
 *         the home directory is taken from the user.home property.
 *     </li>
 *     <li>Windows: <code>%ProgramData%\1C\1CE\ring-commands.cfg</code> (or
 *     <code>%ALLUSERSPROFILE%\Application Data\1C\1CE\ring-commands.cfg</code>) for
 *     {@link CommandRegistryType#CENTRAL} modules.</li>
 *     <li>Windows: <code>%LocalAppData%\1C\1CE\ring-commands.cfg</code> for {@link CommandRegistryType#USER} modules.
 *     </li>
 * </ul>
 */
@NotThreadSafe
public final class PlatformFileCommandRegistry implements ICommandRegistry {
    /**
     * One variable name per registry type, tried in LocationResolver after the explicit path; the
     * single default file name means the two defaults differ only by directory.
     */
    public static final String CENTRAL_ENV           = "E1C_RING_COMMANDS";
    public static final String USER_ENV              = "E1C_RING_COMMANDS_USER";
    public static final String DEFAULT_FILE          = "ring-commands.cfg";

    /**
     * Both paths are resolved once in create, absolute and normalized, so write() saves to exactly
     * the files that were read.
     */
    private final Path centralConfig;
    private final Path userConfig;
    /**
     * All queries and edits delegate to this shared state, and its per-type updated flags decide
     * which files write() rewrites.
     */
    private final CommandRegistryData data;
    private final Logger logger;

    /**
     * Factory method. Should be used for instances creation.
     * @param environment system environment.
     * @param logger logger instance.
     * @return created instance. Never null.
     * @throws CommandRegistryException exceptions for various reasons.
     */
    public static @Nonnull ICommandRegistry create(IEnvironment environment, Logger logger)
            throws CommandRegistryException {
        // Passing null for both explicit paths makes resolution start at the environment
        // variables.
        return create(environment, logger, null, null);
    }

    /**
     * Factory method with explicit configuration files.
     * @param environment system environment.
     * @param logger logger instance.
     * @param explicitCentralConfig explicit source for {@link CommandRegistryType#CENTRAL} commands.
     * @param explicitUserConfig explicit source for {@link CommandRegistryType#USER} commands.
     * @return created instance. Never null.
     * @throws CommandRegistryException exceptions for various reasons.
     */
    @SuppressWarnings("null")
    public static @Nonnull ICommandRegistry create(IEnvironment environment, Logger logger
            , @Nullable Path explicitCentralConfig
            , @Nullable Path explicitUserConfig)
            throws CommandRegistryException {
        final ICommandRegistry registry;
        // Started before any work and stopped in finally, so the trace timing is logged for failed
        // creations too.
        final StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        try {
            final LocationResolver resolver = new LocationResolver(environment, logger);

            // Explicit paths are normalized too; for example conf/../cmds.cfg with working
            // directory /opt/app becomes /opt/app/cmds.cfg.
            final Path centralConfig = resolver.resolveSystem(explicitCentralConfig
                    , CENTRAL_ENV, DEFAULT_FILE).toAbsolutePath().normalize();
            logger.debug("Central command registry configuration file: {}", centralConfig);

            final Path userConfig = resolver.resolveUser(explicitUserConfig
                    , USER_ENV, DEFAULT_FILE).toAbsolutePath().normalize();
            logger.debug("User command registry configuration file: {}", userConfig);

            CommandRegistryYamlSerializer store = new CommandRegistryYamlSerializer(logger);
            // openConfig hands back an empty stream for a missing file, so a fresh machine or user
            // reaches the serializer without an error; the two streams close in reverse order.
            try (@Nullable InputStream centralInput = openConfig(logger, centralConfig)) {
                try (@Nullable InputStream userInput = openConfig(logger, userConfig)) {
                    Map<ModuleId, URI> centralModules = store.read(CommandRegistryType.CENTRAL, centralInput);
                    Map<ModuleId, URI> userModules = store.read(CommandRegistryType.USER, userInput);

                    final CommandRegistryData data = new CommandRegistryData(centralModules, userModules);

                    registry = new PlatformFileCommandRegistry(centralConfig, userConfig, data, logger);
                }
            }
        } catch (LocationResolver.ResolverException ex) {
            // The resolver's localized text is reused as-is, so the caller sees which variable or
            // path could not be resolved.
            throw new CommandRegistryConfigNotFoundException(ex.getMessage());

        } catch (IOException ex) {
            // Covers read errors and errors while closing either stream; a file that cannot be
            // opened is already reported by openConfig as not found.
            logger.debug(ex.getMessage(), ex);
            throw new CommandRegistryReadException(IMessagesList.Messages.cantReadCommandRegistry(ex.getMessage()));

        } finally {
            sw.stop();
            logger.trace("time(PlatformFileCommandRegistry#create() = {} ms.", sw.getElapsed());
        }

        // registry is definitely assigned here because every failing path above throws before
        // reaching this return.
        return registry;
    }

    /**
     * Private, so instances come only from create with paths already resolved and data already
     * loaded.
     */
    private PlatformFileCommandRegistry(Path centralConfig, Path userConfig, CommandRegistryData data, Logger logger) {
        this.centralConfig = centralConfig;
        this.userConfig = userConfig;
        this.data = data;
        this.logger = logger;
    }

    @SuppressWarnings("null")
    @Override
    public @Nonnull ModuleId findModule(ModuleQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("query must not be null");
        }
        return data.findModule(query);
    }

    @SuppressWarnings("null")
    @Override
    public @Nonnull Set<ModuleId> getModules() {
        return data.getAllModuleIds();
    }

    @SuppressWarnings("null")
    @Override
    public @Nonnull URI getModuleSource(ModuleId moduleId) {
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId must not be null");
        }
        return data.getModuleSource(moduleId);
    }

    @Override
    public void update(ModuleId moduleId, URI moduleSource) {
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId must not be null");
        }
        if (moduleSource == null) {
            throw new IllegalArgumentException("moduleSource must not be null");
        }
        // Only the in-memory data changes; nothing reaches disk until write() is called.
        data.update(moduleId, moduleSource);
    }

    @Override
    public void remove(ModuleId moduleId) {
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId must not be null");
        }
        data.remove(moduleId);
    }

    @Override
    public void write() {
        // Both types are attempted even if the first fails; when both fail, the USER exception is
        // thrown with the CENTRAL one attached as suppressed, otherwise whichever failed is
        // thrown.
        @Nullable CommandRegistryStoreException firstFailure = null;

        try {
            writeModules(CommandRegistryType.CENTRAL, centralConfig);

        } catch (CommandRegistryStoreException ex) {
            firstFailure = ex;
        }

        try {
            writeModules(CommandRegistryType.USER, userConfig);

        } catch (CommandRegistryStoreException ex) {
            if (firstFailure != null) {
                ex.addSuppressed(firstFailure);
            }
            firstFailure = ex;
        }

        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    private void writeModules(CommandRegistryType registryType, Path configFile) {
        // A type whose data is not marked updated is skipped, so its file is left untouched.
        if (!data.isUpdated(registryType)) {
            return;
        }
        try {
            Path dir = configFile.getParent();
            if (dir != null) {
                // Creates any missing parent directories, for example ~/.1C/1CE on the first user
                // write.
                Files.createDirectories(dir);
            }
            // newOutputStream with default options creates the file or truncates an existing one
            // before the serializer writes into it.
            try (OutputStream out = Files.newOutputStream(configFile)) {
                final CommandRegistryYamlSerializer store = new CommandRegistryYamlSerializer(logger);
                store.write(data.getModules(registryType), out);
                // The flag is cleared only after the serializer returns, so a serialization
                // failure leaves the type marked for the next write().
                data.resetUpdated(registryType);
            }

        } catch (IOException ex) {
            // Any I/O error, including failing to create the directory, becomes a store exception
            // naming the target file.
            logger.debug(ex.getMessage(), ex);
            throw new CommandRegistryStoreException(IMessagesList.Messages.cantWriteRegistry(configFile));
        }
    }

    private static InputStream openConfig(Logger logger, Path file) {
        try {
            // A path that is missing or is not a regular file, such as a directory, is read as an
            // empty registry; a file that still cannot be opened is reported as not found.
            if (!Files.isRegularFile(file) || !Files.exists(file)) {
                logger.debug("Command registry file {} does not exist.", file);
                return new ByteArrayInputStream(new byte[0]);

            } else {
                return new FileInputStream(file.toFile());
            }

        } catch (FileNotFoundException ex) {
            logger.debug(ex.getMessage(), ex);
            throw new CommandRegistryConfigNotFoundException(IMessagesList.Messages.commandRegistryNotFound(file.toString()));
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Command registry file {0} is not found.")
        String commandRegistryNotFound(String path);

        @DefaultString("Cannot write command registry to file {0}.")
        String cantWriteRegistry(Path file);

        @DefaultString("Cannot read command registry: {0}")
        String cantReadCommandRegistry(String message);
    }

}
