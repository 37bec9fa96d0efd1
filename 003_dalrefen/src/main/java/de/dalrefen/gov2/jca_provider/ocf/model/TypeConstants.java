package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

/**
 * Type of an object without (or no longer with) a type.
 */
public interface TypeConstants
{
	public static final Type NO_TYPE = new TypeImpl(TypedTypeConstants.NO_TYPED_TYPE, NamedConstants.NO_NAME, 0, TypedConstants.NO_TYPE_INTERFACES_LIST_DOUBLE);
}
