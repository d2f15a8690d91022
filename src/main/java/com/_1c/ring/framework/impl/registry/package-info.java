/**
 * Sets the package-wide default that method parameters are non-null.
 */
@ParametersAreNonnullByDefault
package com._1c.ring.framework.impl.registry;

import com.e1c.annotations.ParametersAreNonnullByDefault;
