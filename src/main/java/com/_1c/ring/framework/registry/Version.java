/*
 * Parses and orders module versions. valueOf checks the text against a pattern, splits off an
 * optional build after '+', and converts the dotted parts to ints, keeping the original text for
 * toString. Comparison, equality and hashing use only the parts and the build.
 */
package com._1c.ring.framework.registry;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Module version: numbers separated by dots, optionally followed by {@code +} and a build number,
 * e.g. {@code 2021.3.5} or {@code 0.11.10+12}. Versions compare numerically, part by part.
 */
public final class Version implements Comparable<Version> {

	/**
	 * Each number is capped at nine digits, so Integer.parseInt can never overflow.
	 */
	private static final Pattern FORMAT = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*(\\+\\d{1,9})?");

	private final String text;
	private final int[] parts;
	private final int build;

	private Version(String text, int[] parts, int build) {
		this.text = text;
		this.parts = parts;
		this.build = build;
	}

	public static Version valueOf(String text) throws VersionFormatException {
		if (text == null || !FORMAT.matcher(text).matches()) {
			throw new VersionFormatException("Invalid version: " + text);
		}
		final String[] versionAndBuild = text.split("\\+");
		final int[] parts = Arrays.stream(versionAndBuild[0].split("\\.")).mapToInt(Integer::parseInt).toArray();
		// A missing build is stored as -1, so "1.2" sorts before "1.2+0".
		return new Version(text, parts, versionAndBuild.length > 1 ? Integer.parseInt(versionAndBuild[1]) : -1);
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.min(parts.length, other.parts.length); i++) {
			if (parts[i] != other.parts[i]) {
				return Integer.compare(parts[i], other.parts[i]);
			}
		}
		// When one part list is a prefix of the other, the shorter sorts first, so "1.2" is less
		// than "1.2.0"; the build decides only when lengths match.
		return parts.length != other.parts.length ? Integer.compare(parts.length, other.parts.length)
				: Integer.compare(build, other.build);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows compareTo, so "01.2" equals "1.2" even though their toString differs.
		return obj instanceof Version && compareTo((Version)obj) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(parts) + build;
	}

	@Override
	public String toString() {
		return text;
	}
}
