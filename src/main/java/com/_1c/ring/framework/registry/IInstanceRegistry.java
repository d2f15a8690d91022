/*
 * Contract for server instances that can be added, removed, looked up by type or name, or listed
 * in full, with write failures reported as store exceptions.
 */
package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.CommandFailedException;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * Registry of server instances.
 */
public interface IInstanceRegistry {

	void add(Instance instance) throws CommandFailedException;

	void remove(String name) throws InstanceNotExistException;

	@Nonnull
	List<Instance> findByType(String type);

	/**
	 * The only finder that may return null.
	 */
	@Nullable
	Instance findByName(String name);

	@Nonnull
	Collection<Instance> findAll();

	void write() throws InstanceRegistryStoreException;
}
