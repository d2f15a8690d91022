package com._1c.ring.framework.registry;

/**
 * Server instance: a named instance of a component. The name is kept lower-cased, as the registry looks it up.
 */
public final class Instance {

	private final String name;
	private final String component;

	public Instance(String name, String component) {
		this.name = name.toLowerCase();
		this.component = component;
	}

	public String getName() {
		return name;
	}

	public String getComponent() {
		return component;
	}
}
