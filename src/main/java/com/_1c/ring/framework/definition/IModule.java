package com._1c.ring.framework.definition;

/**
 * Entry class of a ring module. Instantiated by the framework through its no-argument constructor.
 */
public interface IModule {
}
