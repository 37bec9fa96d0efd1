/*
 * Template for strategies that read and write Typed values held in a map keyed by integer type
 * values. The public get, getCollection, put and remove methods are final and synchronized on the
 * strategy. Each one first screens out a disposed strategy and null arguments, then delegates to
 * an abstract *Int hook. Subclass hooks can therefore assume a live strategy and non-null inputs.
 * On screened-out input, reads return null or a new empty list, and writes return without doing
 * anything.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.model.map.NamedMap;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

abstract class AbstractTypedAccessStrategy<T extends Typed & Disposeable> 
	extends AbstractDisposeableObject
	implements TypedManagementStrategy<T> {

	/**
	 * Kind of type combination this strategy handles. It is set to null on dispose.
	 */
	protected TypedType.TypedTypeEnum kind = null;
	
	
	public AbstractTypedAccessStrategy(Object lock, TypedType.TypedTypeEnum kind, 
			Collection<Type> admittedTypeValueList) {
		super(lock);
		this.kind = kind;
		// The admitted type list is only checked for being non-empty; it is not kept.
		if(admittedTypeValueList == null || admittedTypeValueList.size() == 0) {
			throw new IllegalArgumentException("at least on type expected to be admitted for strategy");
		}
	}
	
	@Override
	protected final boolean disposeInt() {
		synchronized(this) {
			kind = null;
		}
		return true;
	}

	@Override
	public final T get(Map<Integer, T> valueMap, Integer key) {
		synchronized(this) {
			if(super.isDisposed()) {
				return null;
			}
			if(key == null) {
				return null;
			}
			if(valueMap == null || key == null) {
				return null;
			}
			return getInt(valueMap, key);
		}
	}
	

	@Override
	public final Collection<T> getCollection(Map<Integer, T> valueMap, Integer key) {
		synchronized(this) {
			if(super.isDisposed()) {
				// A new list is returned on each call, so callers can modify it without touching
				// strategy state.
				return new ArrayList<T>();
			}
			if(valueMap == null || key == null) {
				return new ArrayList<T>();
			}
			return getCollectionInt(valueMap, key);
		}
	}


	@Override
	public final void put(Map<Integer, T> valueMap, Integer key, T value, 
			NamedMap<Type> typeNameTypeMap, TypeMap<Type> typeValueTypeMap) {
		synchronized(this) {
			if(super.isDisposed()) {
				return;
			}
			if(valueMap == null || value == null || key == null
					|| typeNameTypeMap == null || typeValueTypeMap == null) {
				return;
			}
			putInt(valueMap, key, value, typeNameTypeMap, typeValueTypeMap);
		}
	}

	
	@Override
	public final void remove(Map<Integer, T> valueMap, Integer key, T value, 
			NamedMap<Type> typeNameTypeMap, TypeMap<Type> typeValueTypeMap) {
		synchronized(this) {
			if(super.isDisposed()) {
				return;
			}
			if(valueMap == null || value == null || key == null
					|| typeNameTypeMap == null || typeValueTypeMap == null) {
				return;
			}		
			removeInt(valueMap, key, value, typeNameTypeMap, typeValueTypeMap);
		}
	}


	/**
	 * Hooks run while holding the strategy's lock, with the null checks above already passed.
	 */
	protected abstract T getInt(Map<Integer, T> valueMap, Integer key);
	

	protected abstract Collection<T> getCollectionInt(Map<Integer, T> valueMap, Integer key);
	
	protected abstract void putInt(Map<Integer, T> valueMap, Integer key, T value, 
			NamedMap<Type> typeNameTypeMap, TypeMap<Type> typeValueTypeMap);
	
	protected abstract void removeInt(Map<Integer, T> valueMap, Integer key, T value, 
			NamedMap<Type> typeNameTypeMap, TypeMap<Type> typeValueTypeMap);

}
