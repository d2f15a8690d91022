// Stand-in for 1C's chassis gears library, which can't be had: measures elapsed time in the given unit.
package com._1c.chassis.gears.time;

import java.time.temporal.ChronoUnit;

public final class StopWatch {

	private final ChronoUnit unit;
	private final long start = System.nanoTime();
	private long stop = -1;

	private StopWatch(ChronoUnit unit) {
		this.unit = unit;
	}

	public static StopWatch newStartedInstance(ChronoUnit unit) {
		return new StopWatch(unit);
	}

	public void stop() {
		stop = System.nanoTime();
	}

	public long getElapsed() {
		final long end = stop < 0 ? System.nanoTime() : stop;
		return (end - start) / unit.getDuration().toNanos();
	}
}
