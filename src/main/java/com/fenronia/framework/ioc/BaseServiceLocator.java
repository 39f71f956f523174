/*
 * Looks up a service object by name, typed by the given class.
 */
package com.fenronia.framework.ioc;

public interface BaseServiceLocator {
	public <S> S getService(String name, Class<S>clz);
}
