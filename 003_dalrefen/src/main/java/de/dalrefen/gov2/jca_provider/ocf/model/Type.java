package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.Collections;
import java.util.List;

/**
 * A named type value of one {@link TypedType.TypedTypeEnum kind}: a plain number (NATURAL) or a
 * bit set that can be combined with others (BIT).
 */
public interface Type
{
	public String getName();

	public int getType();

	public TypedType.TypedTypeEnum getTypedType();

	public List<List<Class<?>>> getTypeInterfaceList();

	public static final class Util
	{
		public static final List<List<Class<?>>> NO_TYPE_INTERFACES_LIST_DOUBLE = Collections.emptyList();

		private Util()
		{
		}
	}
}
