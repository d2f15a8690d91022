// Stand-in for 1C's chassis gears library, which can't be had.
package com._1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

public enum Architecture {
	X86("x86"), X86_64("x86_64");

	private final String name;

	Architecture(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public static Architecture findByName(String name) {
		for (Architecture arch : values()) {
			if (arch.name.equals(name)) {
				return arch;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
