package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * Kind of an object without a type.
 */
public interface TypedTypeConstants
{
	public static final TypedType.TypedTypeEnum NO_TYPED_TYPE = null;
}
