/*
 * Resolves the path of a configuration file in three steps: a non-null explicit path wins, then
 * the value of a named environment variable, then an OS-specific default directory joined with the
 * given file name. resolveSystem uses machine-wide default directories and resolveUser per-user
 * ones. Both read environment variables through the injected IEnvironment inside a privileged
 * block. A missing base directory variable or a path string that cannot be parsed surfaces as the
 * nested unchecked ResolverException, whose text comes from the localized IMessagesList.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;

class LocationResolver {
    private IEnvironment env;
    private Logger logger;

    @SuppressWarnings("null")
    LocationResolver(IEnvironment env, Logger logger) {
        // Both collaborators are checked here, so getEnv, the OS switch and the debug logging in
        // the catch blocks can dereference them without further checks.
        if (env == null) {
            throw new IllegalArgumentException("env must not be null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }
        this.env = env;
        this.logger = logger;
    }

    @SuppressWarnings("null")
    @Nonnull Path resolveSystem(@Nullable Path param, @Nullable String envVar, String defaultFilename) {
        // This check runs before the explicit path is looked at, so even a caller that supplies a
        // path must pass a non-empty default name.
        if (defaultFilename == null || defaultFilename.isEmpty()) {
            throw new IllegalArgumentException("defaultFilename must not be null or empty");
        }
        try {
            // The explicit path is returned exactly as given and is not made absolute;
            // PlatformFileCommandRegistry normalizes the result itself,
            // PlatformFileInstanceRegistry does not.
            if (param != null) {
                return param; // explicit config takes precedence
            }
            // environment variable is next
            if (!isNullOrEmpty(envVar)) {
                @Nullable String envVarValue = getEnv(envVar);
                // A null or empty variable name skips this step, and a variable that is unset or
                // set to an empty string also falls through to the OS defaults.
                if (!isNullOrEmpty(envVarValue)) {
                    // A malformed value makes Paths.get throw InvalidPathException, which the
                    // catch at the end turns into a ResolverException naming the rejected string.
                    return Paths.get(envVarValue);
                }
            }
            // use default values at last
            OsType os = env.getOsType();
            Path fname;
            if (os.equals(OsType.WINDOWS)) {
                String etc;
                // If ProgramData is set it is used directly; otherwise ALLUSERSPROFILE is tried
                // and needs an extra "Application Data" level.
                boolean newerVariable = false;   // newer variable is ProgramData, older is ALLUSERSPROFILE

                etc = getEnv("ProgramData");    // newer
                if (isNullOrEmpty(etc)) {
                    etc = getEnv("ALLUSERSPROFILE");    // older
                } else {
                    newerVariable = true;
                }

                if (isNullOrEmpty(etc)) {
                    throw new ResolverException(IMessagesList.Messages.cantGetEtcForWindows());
                }

                fname = Paths.get(etc);
                // Example: ProgramData=C:\ProgramData gives C:\ProgramData\1C\1CE\<name>, while
                // only ALLUSERSPROFILE=C:\All Users gives C:\All Users\Application
                // Data\1C\1CE\<name>.
                if (!newerVariable) {
                    fname = fname.resolve("Application Data");
                }
                // The backslash is part of the string, so it is only split into two path segments
                // by the Windows path parser; this branch runs only when the environment reports
                // Windows.
                fname = fname.resolve("1C\\1CE").resolve(defaultFilename);

            } else if (os.equals(OsType.LINUX)) {
                fname = Paths.get("/etc/1C/1CE", defaultFilename);

            } else if (os.equals(OsType.MAC_OS)) {
                fname = Paths.get("/Library/Application Support/1C/1CE", defaultFilename);

            } else {
                // Any other OsType ends in an IllegalStateException, which is neither caught here
                // nor converted into a ResolverException.
                throw new IllegalStateException("Unsupported OsType: " + os);
            }
            return fname;

        } catch (InvalidPathException ex) {
            // getInput() is the string that failed to parse, so the user-facing message names the
            // bad value and the full stack trace goes only to the debug log.
            logger.debug(ex.getMessage(), ex);
            throw new ResolverException(IMessagesList.Messages.cantReadFile(ex.getInput()));
        }
    }

    /**
     * Same precedence as resolveSystem (explicit path, then variable, then default), but the
     * defaults point into the current user's profile or home directory.
     */
    @SuppressWarnings("null")
    @Nonnull Path resolveUser(@Nullable Path param, @Nullable String envVar, String defaultFilename) {
        if (defaultFilename == null || defaultFilename.isEmpty()) {
            throw new IllegalArgumentException("defaultFilename must not be null or empty");
        }
        try {
            if (param != null) {
                return param; // explicit config takes precedence
            }
            // environment variable is next
            if (!isNullOrEmpty(envVar)) {
                @Nullable String envVarValue = getEnv(envVar);
                if (!isNullOrEmpty(envVarValue)) {
                    return Paths.get(envVarValue);
                }
            }
            // use default values at last
            OsType os = env.getOsType();
            Path fname;
            if (os.equals(OsType.WINDOWS)) {
                // Unlike the system case there is no fallback variable: without LocalAppData the
                // lookup fails with a message naming that variable.
                @Nullable String etc = getEnv("LocalAppData");
                if (isNullOrEmpty(etc)) {
                    throw new ResolverException(IMessagesList.Messages.cantReadEnv("LocalAppData"));
                }
                fname = Paths.get(etc).resolve("1C\\1CE").resolve(defaultFilename);

            } else if (os.equals(OsType.LINUX)) {
                // The home directory comes from the user.home property; for example /home/user
                // gives /home/user/.1C/1CE/<name>.
                fname = Paths.get(getUserHome()).resolve(".1C/1CE").resolve(defaultFilename);

            } else if (os.equals(OsType.MAC_OS)) {
                fname = Paths.get(getUserHome()).resolve("Library/Application Support/1C/1CE").resolve(defaultFilename);

            } else {
                throw new IllegalStateException("Unsupported OsType: " + os);
            }
            return fname;

        } catch (InvalidPathException ex) {
            logger.debug(ex.getMessage(), ex);
            throw new ResolverException(IMessagesList.Messages.cantReadFile(ex.getInput()));
        }
    }

    @SuppressWarnings("null")
    private @Nullable String getEnv(String name) {
        // The variable is read through env.getEnv, wrapped in doPrivileged so the read uses this
        // class's own permissions when a security manager is active.
        return AccessController.doPrivileged((PrivilegedAction<String>) () -> env.getEnv(name));
    }

    @SuppressWarnings({"nullness", "null"})
    private String getUserHome() {
        // The user.home property is read the same privileged way and logged at trace level to show
        // which home directory the user defaults were built from.
        String home = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("user.home"));
        logger.trace("User home = {}", home);
        return home;
    }

    private static boolean isNullOrEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Unchecked and package-private; both registry factories catch it and rethrow their own
     * config-not-found exceptions with the same message.
     */
    static final class ResolverException extends RuntimeException {
        ResolverException(String message) {
            super(message);
        }
    }

    @Localizable
    interface IMessagesList {
        /**
         * A single shared proxy created by LocalizableFactory; each method returns the message for
         * its DefaultString template with the arguments filled in.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot read environment variable {0}.")
        String cantReadEnv(String name);

        @DefaultString("Cannot read file {0}.")
        String cantReadFile(String path);

        @DefaultString("Cannot read environment variables %ProgramData% and %ALLUSERSPROFILE%.")
        String cantGetEtcForWindows();
    }

}
