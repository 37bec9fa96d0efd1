package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.List;

/**
 * Type interface list of an object without a type.
 */
public interface TypedConstants
{
	public static final List<List<Class<?>>> NO_TYPE_INTERFACES_LIST_DOUBLE = Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE;
}
