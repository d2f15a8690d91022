// Stand-in for 1C's com.e1c.g5.i18n library, which can't be had: the default text of a localizable message.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {
	String value();
}
