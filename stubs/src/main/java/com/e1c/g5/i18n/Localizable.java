// Stand-in for 1C's com.e1c.g5.i18n library, which can't be had: marks an interface of localizable messages.
package com.e1c.g5.i18n;

public @interface Localizable {
}
