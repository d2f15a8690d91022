// Stand-in for 1C's com.e1c.g5.i18n library, which can't be had: each message is its @DefaultString text
// formatted by MessageFormat with the call's arguments.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

	public static <T> T create(Class<T> messagesList) {
		return messagesList.cast(Proxy.newProxyInstance(messagesList.getClassLoader(), new Class<?>[] { messagesList },
				(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
						args == null ? new Object[0] : args)));
	}

	private LocalizableFactory() {
	}
}
