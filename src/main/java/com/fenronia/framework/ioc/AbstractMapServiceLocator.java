/*
 * Service locator that serves objects from a name-keyed map filled once at construction by the
 * subclass's createMap.
 */
package com.fenronia.framework.ioc;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMapServiceLocator implements BaseServiceLocator{
	private Map<String,Object> indexs=new HashMap<String, Object>();
	public AbstractMapServiceLocator() {
		// createMap runs from the base constructor, before the subclass's own field initializers.
		indexs.putAll(createMap());
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(String name,Class<T> clz) {
		// clz is not checked; an unknown name returns null.
		return (T)indexs.get(name);
	}
	
	abstract protected  Map<String, Object> createMap();
}
