/*
 * Base for filters over card objects. It holds the element class and the matching array class.
 * Both are required to be non-null at construction, and both are returned unchanged by the
 * getters.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.common.Filter;

public abstract class AbstractFilter<T extends CardObject<?>> implements Filter<T> {
	private Class<T> objectClass = null;
	private Class<T[]> objectArrayClass = null;
	
	
	public AbstractFilter(Class<T> objectClass, Class<T[]> objectArrayClass)
		throws IllegalArgumentException {
		
		if(objectClass == null) {
			throw new IllegalArgumentException();
		}
		if(objectArrayClass == null) {
			throw new IllegalArgumentException();
		}
		
		this.objectClass = objectClass;
		this.objectArrayClass = objectArrayClass;
	}
	
	
	
	public final Class<T[]> getFilterArrayClass() {
		return objectArrayClass;
	}
	
	
	@Override
	public final Class<T> getFilterClass() {
		return objectClass;
	}

	
}
