// Stand-in for 1C's chassis gears library, which can't be had: the system environment, handed in by the caller.
package com._1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

public interface IEnvironment {

	OsType getOsType();

	@Nullable
	String getEnv(String name);
}
