// Stand-in for 1C's chassis gears library, which can't be had.
package com._1c.chassis.gears.env;

public enum OsType {
	WINDOWS, LINUX, MAC_OS
}
