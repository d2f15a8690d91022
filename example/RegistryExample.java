/*
 * Builds an environment from the JVM's os.name property and the process environment, then opens
 * the command registry from the first two argument paths and the instance registry from the third.
 * It prints every module and instance, then looks up the module named by the fourth argument and
 * prints where it lives. The arguments must come in that order.
 */
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.ring.framework.impl.registry.PlatformFileCommandRegistry;
import com._1c.ring.framework.impl.registry.PlatformFileInstanceRegistry;
import com._1c.ring.framework.registry.ICommandRegistry;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.Instance;
import com._1c.ring.framework.registry.ModuleId;
import com._1c.ring.framework.registry.ModuleQuery;

import java.nio.file.Paths;

import org.slf4j.LoggerFactory;

/**
 * Opens both registries from the files named on the command line, lists them and finds one module:
 * java ... example/RegistryExample.java CENTRAL_CFG USER_CFG INSTANCES_CFG MODULE
 */
public class RegistryExample {

	public static void main(String[] args) {
		final IEnvironment environment = new IEnvironment() {
			@Override
			public OsType getOsType() {
				final String os = System.getProperty("os.name").toLowerCase();
				// Matches on a lower-cased prefix, so "Mac OS X" gives MAC_OS and any name not
				// starting with windows or mac falls back to LINUX.
				return os.startsWith("windows") ? OsType.WINDOWS : os.startsWith("mac") ? OsType.MAC_OS : OsType.LINUX;
			}

			@Override
			public String getEnv(String name) {
				return System.getenv(name);
			}
		};

		final ICommandRegistry commands = PlatformFileCommandRegistry.create(environment,
				LoggerFactory.getLogger("commands"), Paths.get(args[0]), Paths.get(args[1]));
		System.out.println("Modules:");
		for (ModuleId id : commands.getModules()) {
			System.out.println("  " + id + " (" + id.getRegistryType() + ")");
		}

		final IInstanceRegistry instances = PlatformFileInstanceRegistry.create(environment,
				LoggerFactory.getLogger("instances"), Paths.get(args[2]));
		System.out.println("Instances:");
		for (Instance instance : instances.findAll()) {
			System.out.println("  " + instance.getName() + ": " + instance.getComponent());
		}

		// Only the name is set; version, architecture and registry stay null.
		final ModuleId found = commands.findModule(new ModuleQuery(args[3], null, null, null));
		System.out.println("Found " + found + " in " + commands.getModuleSource(found));
	}
}
