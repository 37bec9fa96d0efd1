/*
 * Strategy for bit-combined type values. Each stored value is filed under every single type its
 * type splits into, and also under the kind's unknown type, which therefore collects all stored
 * values. Each map slot holds a collection proxy obtained through Util.castProxy. A positive key
 * returns the union of its bit slots, a negative key returns only values present in all its bit
 * slots, and the unknown type's value returns everything. Reads and writes take the strategy lock
 * first and the map lock second.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.model.map.NamedMap;
import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

class BitTypedAccessStrategy<T extends Typed & Disposeable> 
	extends AbstractTypedAccessStrategy<T> {
	
	public BitTypedAccessStrategy(Object lock, TypedType.TypedTypeEnum kind, 
			Collection<Type> admittedTypeValueList) {
		super(lock, kind, admittedTypeValueList);
		// The superclass has already checked the type list at this point; this check only enforces
		// the BIT kind.
		if(kind != TypedType.TypedTypeEnum.BIT) {
			throw new IllegalArgumentException("type of enum not fit to strategy");
		}
	}

	@Override
	public T getInt(Map<Integer, T> valueMap, Integer key) {
		T result = null;
		Collection<T> collection = getCollectionInt(valueMap, key);
		if(collection != null && !collection.isEmpty() && collection.size() > 0) {
			result = collection.iterator().next();
		}
		return result;
	}

	@Override
	public Collection<T> getCollectionInt(Map<Integer, T> valueMap, Integer key) {
		Collection<T> result = new ArrayList<T>();
		if(key == null) {
			return result;
		}
		synchronized(this) {
			synchronized(valueMap) {
				// The unknown-type key is tested before the sign checks, so it is never split into
				// bits.
				int unknownType = kind.getUnknownType().getType();
				if(key.intValue() == unknownType) {
					T tmp = valueMap.get(unknownType);
					CollectionTypedHolderProxy<T> proxy = Util.castProxy(tmp);
					result.addAll(proxy.getUnmodifiableCollection());
				} else if(key.intValue() > 0) {
					// positive key: union of all entries of the contained type bits
					int[] typeValues = kind.splitTypeValues(key.intValue());
					// For a key whose split yields the values 1 and 4, slot 1 is copied first and
					// slot 4 then adds only entries not yet present.
					for(int i=0;i<typeValues.length;i++) {
						T tmp = valueMap.get(typeValues[i]);
						CollectionTypedHolderProxy<T> proxy = Util.castProxy(tmp);
						for(T tmpEntry : proxy.getUnmodifiableCollection()) {
							// The contains check keeps each value once and preserves first-seen
							// order.
							if(!result.contains(tmpEntry)) {
								result.add(tmpEntry);
							}
						}
					}
				} else if(key.intValue() < 0) {
					// negative key: only entries having all of the contained type bits
					T tmp = valueMap.get(unknownType);
					CollectionTypedHolderProxy<T> proxy = Util.castProxy(tmp);
					result.addAll(proxy.getUnmodifiableCollection());
					// Starts from every stored value, taken from the unknown slot, and narrows the
					// set with retainAll for each bit slot. A value missing from any one of those
					// slots is dropped.
					int[] typeValues = kind.splitTypeValues(Math.abs(key.intValue()));
					for(int i=0;i<typeValues.length;i++) {
						T tmp2 = valueMap.get(typeValues[i]);
						CollectionTypedHolderProxy<T> proxy2 = Util.castProxy(tmp2);
						result.retainAll(proxy2.getUnmodifiableCollection());
					}
				} 
			}
		}
		// A key of 0 matches no branch and yields an empty list.
		return result;
	}

	
	@Override
	public void putInt(Map<Integer, T> valueMap, Integer key, T value,
			NamedMap<Type> typeNameTypeMap, TypeMap<Type> typeValueTypeMap) {
		// The key must equal the value's own type value. This is checked before any lock is taken.
		if(key.intValue() != value.getTypeValue()) {
			throw new IllegalArgumentException("key does not fit value of Typed and its TypeValue");
		}
		synchronized(this) {
			synchronized(valueMap) {
				Type[] types = kind.splitTypes(value.getType());
				for(int i=0;i<types.length;i++) {
					putForType(valueMap, value, types[i], typeValueTypeMap);
				}
				// Every value is also filed under the unknown type, which is what the unknown-key
				// and negative-key reads start from.
				putForType(valueMap, value, kind.getUnknownType(), typeValueTypeMap);
			}
		}
	}
	

	private void putForType(Map<Integer, T> valueMap, T value, Type type, TypeMap<Type> typeValueTypeMap) {
		// The type must be one of the values in typeValueTypeMap, otherwise
		// IllegalArgumentException is thrown.
		if(!typeValueTypeMap.values().contains(type)) {
			throw new IllegalArgumentException("illegal type value, type not admitted for this map:" 
					+ "\ntype = " + type + ",\nvalue = " + value + ",\nexpected: " + typeValueTypeMap.values());
		}
		Integer tmp = type.getType();
		CollectionTypedHolderProxy<T> proxy = Util.castProxy(valueMap.get(tmp));
		Collection<T> collection = proxy.getCollection();
		// Already-present values are not added twice, and a null collection is skipped.
		if(collection != null && !collection.contains(value)) {
			collection.add(value);
		}
	}
	
	
	@Override
	public void removeInt(Map<Integer, T> valueMap, Integer key, T value,
			NamedMap<Type> typeNameTypeMap, TypeMap<Type> typeValueTypeMap) {
		synchronized(this) {
			synchronized(valueMap) {
				// Slots are derived from the value's own type value, mirroring what putInt filed.
				int[] typeValues = kind.splitTypeValues(value.getTypeValue());
				for(int i=0;i<typeValues.length;i++) {
					removeForType(typeValueTypeMap, valueMap, value, typeValues[i]);
				}
				removeForType(typeValueTypeMap, valueMap, value, kind.getUnknownType().getType());
			}
		}
	}
	
	
	private void removeForType(TypeMap<Type> typeValueTypeMap,
			Map<Integer, T> valueMap, T value, int typeValue) {
		// Here the type value must be a key of typeValueTypeMap, whereas putForType checks the
		// map's values.
		if(!typeValueTypeMap.containsKey(Integer.valueOf(typeValue))) {
			throw new IllegalArgumentException("illegal type value, type not admitted for this map");
		}
		Integer tmp = Integer.valueOf(typeValue);
		CollectionTypedHolderProxy<T> proxy = Util.castProxy(valueMap.get(tmp));
		Collection<T> collection = proxy.getCollection();
		// Removing a value that is absent from a slot leaves that slot unchanged.
		if(collection != null && collection.contains(value)) {
			collection.remove(value);
		}
	}

}
