/*
 * Contract for model objects that carry a Type along with a name and disposal. The default method
 * reads the interface list from whatever type is current.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.List;

/**
 * An object with a {@link Type}.
 */
public interface Typed extends Named, Disposeable
{
	public Type getType();

	public int getTypeValue();

	public void initType(Type type);

	public TypedType.TypedTypeEnum getTypedType();

	public default List<List<Class<?>>> getTypeInterfaceList()
	{
		return getType().getTypeInterfaceList();
	}
}
