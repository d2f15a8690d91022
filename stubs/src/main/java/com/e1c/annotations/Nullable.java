// Stand-in for 1C's com.e1c.annotations library, which can't be had: a plain marker annotation.
package com.e1c.annotations;

public @interface Nullable {
}
