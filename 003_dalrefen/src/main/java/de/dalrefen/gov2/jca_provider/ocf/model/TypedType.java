package de.dalrefen.gov2.jca_provider.ocf.model;

import de.dalrefen.gov2.jca_provider.ocf.model.map.TypeImpl;

/**
 * The kind of a {@link Type}: its unknown type and how types combine.
 */
public interface TypedType
{
	public Type combineTypes(Type... types);

	public Type getUnknownType();

	public enum TypedTypeEnum implements TypedType
	{
		/** Values are bit masks; combining ORs them. */
		BIT,
		/** Values are plain numbers; only one value can stand for an object. */
		NATURAL;

		private static final String UNKNOWN_NAME = "UNKNOWN";

		private Type unknownType = null;

		@Override
		public synchronized Type getUnknownType()
		{
			if (unknownType == null)
			{
				unknownType = new TypeImpl(this, UNKNOWN_NAME, 0, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
			}
			return unknownType;
		}

		@Override
		public Type combineTypes(Type... types)
		{
			if (types == null || types.length == 0)
			{
				return getUnknownType();
			}
			if (types.length == 1)
			{
				return types[0];
			}
			final StringBuilder name = new StringBuilder();
			int value = 0;
			for (Type type : types)
			{
				if (type.getTypedType() != this)
				{
					throw new IllegalArgumentException("type " + type.getName() + " is not of kind " + this);
				}
				if (this == NATURAL && type.getType() != types[0].getType())
				{
					throw new IllegalArgumentException("types of kind NATURAL can't be combined");
				}
				if (name.length() > 0)
				{
					name.append('|');
				}
				name.append(type.getName());
				value |= type.getType();
			}
			if (this == NATURAL)
			{
				return types[0];
			}
			return new TypeImpl(this, name.toString(), value, Type.Util.NO_TYPE_INTERFACES_LIST_DOUBLE);
		}
	}
}
