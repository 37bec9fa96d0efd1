package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.model.impl.NamedIDTypedMap;

/**
 * Helpers of the card object model.
 */
public final class Util
{
	private Util()
	{
	}

	/**
	 * @return the types of the values given, in their order, as an unmodifiable collection
	 */
	public static Collection<Type> createUnmodifiableTypeCollection(Typed[] values)
	{
		final List<Type> types = new ArrayList<Type>(values.length);
		for (Typed value : values)
		{
			types.add(value.getType());
		}
		return Collections.unmodifiableList(types);
	}

	/**
	 * Views a map of card objects as a map of the class given (the class must be the map's entry
	 * class or a super type of it).
	 */
	@SuppressWarnings("unchecked")
	public static <S extends Named & ID & Disposeable> NamedIDTypedMap<S> castNamedIDMap(Class<S> clazz, NamedIDTypedMap<?> map)
	{
		return (NamedIDTypedMap<S>) map;
	}
}
