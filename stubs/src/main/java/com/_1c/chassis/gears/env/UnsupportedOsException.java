// Stand-in for 1C's chassis gears library, which can't be had.
package com._1c.chassis.gears.env;

public class UnsupportedOsException extends RuntimeException {
	public UnsupportedOsException(String message) {
		super(message);
	}
}
