/*
 * Names the two registries a module can be listed in: central and user.
 */
package com._1c.ring.framework.registry;

public enum CommandRegistryType {
	CENTRAL, USER
}
