/*
 * Value object for a Type: a kind, name, int value and interface list, fixed at construction.
 * Nothing is validated, and equals is not overridden, so instances compare by identity.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.map;

import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;

/**
 * An immutable {@link Type}.
 */
public class TypeImpl implements Type
{
	private final TypedType.TypedTypeEnum typedType;

	private final String name;

	private final int value;

	private final List<List<Class<?>>> typeInterfaceList;

	/**
	 * The list reference is kept as given, so the type stays fixed only if the caller leaves that
	 * list unchanged.
	 */
	public TypeImpl(TypedType.TypedTypeEnum typedType, String name, int value, List<List<Class<?>>> typeInterfaceList)
	{
		this.typedType = typedType;
		this.name = name;
		this.value = value;
		this.typeInterfaceList = typeInterfaceList;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getType()
	{
		return value;
	}

	@Override
	public TypedType.TypedTypeEnum getTypedType()
	{
		return typedType;
	}

	@Override
	public List<List<Class<?>>> getTypeInterfaceList()
	{
		return typeInterfaceList;
	}

	@Override
	public String toString()
	{
		// Example: name "UNKNOWN" with value 0 prints as UNKNOWN(0).
		return name + "(" + value + ")";
	}
}
