/*
 * Framework error whose message joins the module name, the class name and the cause's text,
 * keeping the cause attached.
 */
package com._1c.ring.framework.registry;

import com._1c.ring.framework.definition.CommandFailedException;

public class ModuleInstantiationException extends CommandFailedException {

	public ModuleInstantiationException(Throwable cause, String moduleName, Class<?> moduleClass) {
		super("Cannot instantiate module \"" + moduleName + "\" class " + moduleClass.getName() + ": " + cause, cause);
	}
}
