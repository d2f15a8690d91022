/*
 * In-memory instance registry that keeps instances in a sorted map keyed by name and offers add,
 * remove and lookups by name or component type. findByName and remove lowercase the given name,
 * while the constructors and add store each instance under getName() exactly as returned. write()
 * is unsupported here; PlatformFileInstanceRegistry overrides it to save the map to a file.
 */
package com._1c.ring.framework.impl.registry;

import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.registry.IInstanceRegistry;
import com._1c.ring.framework.registry.Instance;
import com._1c.ring.framework.registry.InstanceAlreadyExistsException;
import com._1c.ring.framework.registry.InstanceNotExistException;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class SimpleInstanceRegistry implements IInstanceRegistry {

    /**
     * Protected so the subclass logs through the same logger that was passed in or created here.
     */
    protected Logger logger;

    /**
     * A TreeMap keeps the keys sorted, which fixes the order of findAll and of the subclass's file
     * output.
     */
    protected SortedMap<String, Instance> instances = new TreeMap<String, Instance>();

    public SimpleInstanceRegistry()
    {
        logger = LoggerFactory.getLogger(getClass());
    }

    public SimpleInstanceRegistry(Set<Instance> instances)
    {
        Preconditions.checkArgument(instances != null, "instances must not be null");
        logger = LoggerFactory.getLogger(getClass());
        // If two instances in the set share a name, the one iterated later replaces the earlier.
        instances.forEach(i -> this.instances.put(i.getName(), i));
    }

    public SimpleInstanceRegistry(Set<Instance> instances, Logger logger) {
        Preconditions.checkArgument(instances != null, "instances must not be null");
        Preconditions.checkArgument(logger != null, "logger must not be null");
        this.logger = logger;
        instances.forEach(i -> this.instances.put(i.getName(), i));
    }

    @Override
    public void add(@Nonnull Instance instance) throws CommandFailedException {
        Preconditions.checkArgument(instance != null, "Instance must not be null");

        String name = instance.getName();
        // The duplicate check uses the name exactly as returned, with no lowercasing.
        if (instances.get(name) != null) {
            throw new InstanceAlreadyExistsException(
                    InstanceRegistryYamlSerializer.IMessagesList.Messages.instanceAlreadyExist(name));
        }

        instances.put(name, instance);
    }

    @Override
    public void remove(@Nonnull String name) throws InstanceNotExistException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Instance name must not be null or empty");

        // Existence is checked through findByName, so both the lookup and the removal use the
        // lowercased name.
        if (findByName(name) == null) {
            throw new InstanceNotExistException(
                    InstanceRegistryYamlSerializer.IMessagesList.Messages.instanceMustExist(name));
        }
        instances.remove(name.toLowerCase());
    }

    @Override
    public @Nonnull List<Instance> findByType(@Nonnull String type) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type must not be null or empty");

        List<Instance> list = new ArrayList<>();
        for (Instance instance : findAll()) {
            // type.equals is evaluated on the argument, so an instance with a null component never
            // matches.
            if (type.equals(instance.getComponent())) {
                list.add(instance);
            }
        }
        return list;
    }

    @Nullable
    @Override
    public Instance findByName(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "instance name");
        // Only an entry stored under the lowercased form of the argument is found.
        return instances.get(name.toLowerCase());
    }

    @SuppressWarnings("null")
    @Override
    public @Nonnull Collection<Instance> findAll() {
        // Returns an immutable snapshot; later adds and removes do not change a collection already
        // handed out.
        return ImmutableSet.copyOf(instances.values());
    }

    @Override
    public void write() {
        // The in-memory registry has no store; subclasses that persist must override this.
        throw new UnsupportedOperationException("write is not supported");
    }
}
