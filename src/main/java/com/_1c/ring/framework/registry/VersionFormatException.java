/*
 * Unchecked error that Version.valueOf throws for null or malformed text.
 */
package com._1c.ring.framework.registry;

public class VersionFormatException extends IllegalArgumentException {

	public VersionFormatException(String message) {
		super(message);
	}
}
