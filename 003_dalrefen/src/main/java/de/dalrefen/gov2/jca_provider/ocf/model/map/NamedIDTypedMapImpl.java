/*
 * Extends the named-ID map with a name, an id, a kind and a collection of admitted types. Here
 * these four values feed only toString. Storing and looking up the entries is left to the
 * superclass.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.map;

import java.util.Collection;

import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.ID;
import de.dalrefen.gov2.jca_provider.ocf.model.Named;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.NamedIDMapImpl;

/**
 * A named map of named objects with ids, whose entries are of the types admitted (of one
 * {@link TypedType.TypedTypeEnum kind}).
 */
public class NamedIDTypedMapImpl<T extends Named & ID & Disposeable> extends NamedIDMapImpl<T>
{
	private final String name;

	private final long id;

	private final TypedType.TypedTypeEnum kind;

	private final Collection<Type> admittedTypes;

	public NamedIDTypedMapImpl(Object disposeLock, String name, long id, Type unknownType, TypedType.TypedTypeEnum kind,
			Collection<Type> admittedTypes, Class<T> typeClass, Class<T[]> typeArrayClass)
	{
		// Same as the full constructor, with entries passed as null.
		this(disposeLock, name, id, unknownType, kind, admittedTypes, typeClass, typeArrayClass, null);
	}

	public NamedIDTypedMapImpl(Object disposeLock, String name, long id, Type unknownType, TypedType.TypedTypeEnum kind,
			Collection<Type> admittedTypes, Class<T> typeClass, Class<T[]> typeArrayClass, T[] entries)
	{
		super(disposeLock, entries, typeClass, typeArrayClass);
		this.name = name;
		this.id = id;
		this.kind = kind;
		this.admittedTypes = admittedTypes;
	}

	@Override
	public String toString()
	{
		// Example: name "slots", id 3, kind BIT and two admitted types give "slots[3, BIT, 2
		// types]" followed by the superclass text. admittedTypes must not be null here.
		return name + "[" + id + ", " + kind + ", " + admittedTypes.size() + " types]" + super.toString();
	}
}
